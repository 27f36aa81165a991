/*
 * Runs the map view: it reads its settings from a versioned stream, builds the scene for the
 * chosen layer, and routes each incoming Element2 event through notification handling, slider
 * menus, a compass and the active scene. readFields fills the view fields and calls getLimit to
 * read the layer's sector table from an asset. It then waits until that layer's sprites are loaded
 * before creating a CastleScreen, WaterfallLevel or WorldScreen as input. handleEvent is
 * synchronized and, on every paint, records this screen and the default event target in statics
 * that sendSelect, sendSector and the build command methods read, so a paint must come before
 * them. The compass branches run only while isOverlay returns true.
 */
package Platform.map;

import Platform.AssetStreams;
import Platform.Browser.C_Canvas;
import Platform.Images.DecodedImage;

import app.codec.DebugUtil;
import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;
import app.event.ActionCodes;
import app.event.EventListener;
import app.expr.eval.ByteData;
import app.expr.eval.ClipCanvas;
import app.expr.eval.Element2;
import app.expr.eval.Persistable;
import app.expr.eval.Point;
import app.expr.eval.ValueList;
import app.frame.LayoutGroup;
import app.frame.StateContainer;
import app.expr.value.FloatValue;
import app.expr.value.IntValue;
import app.expr.value.StringValue;
import app.format.StandardFormat;
import app.format.Style;
import app.game.GameMain;
import protocol.PlatformInfo;
import app.proto.ChannelSet;
import app.proto.MessageCommand;
import app.proto.ScriptBlock;
import app.ui.widget2.PGroup;
import app.state.Caches;
import errorlog.ErrorFile;
import tordania.core.AppContext;
import tordania.core.ContextManager;
import tordania.scene.CastleScreen;
import tordania.scene.Scene;
import tordania.scene.WaterfallLevel;
import tordania.scene.WorldScreen;
import tordania.graphics.buffer.SpriteCatalog;
import app.font.SpriteBatch;
import app.resourcecache.ResourceCache;

import android.opengl.GLES20;
import android.util.Log;

import com.ralretro.kings_ru.PolarActivity;
import com.ralretro.kings_ru.R;

import stuffs.gcmutils.NotificationHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import start.MainActivity;

// Интерфейснй класс
public class MapScreen extends BaseScene {

    /**
     * Compass centre and radius in screen pixels, shared by all instances; onTouch and the press
     * handler test against them, and each paint that draws the compass recomputes them.
     */
    static float centerX = 100;
    static float centerY = 100;

    /**
     * Eight animation frames drawn over the compass while isHighlighting is set; a paint picks one
     * every 100 ms, so the cycle through all eight takes 800 ms.
     */
    private static final String[] compassHighlightFrames = {
            "!compass0_1.png",
            "!compass0_2.png",
            "!compass0_3.png",
            "!compass0_4.png",
            "!compass0_5.png",
            "!compass0_6.png",
            "!compass0_7.png",
            "!compass0_8.png"
    };
    /**
     * Compass images indexed by directionCode: index 0 when no quarter is pressed, 1 to 4 for the
     * quarter chosen on press.
     */
    private static final String[] compassFrames = {
            "!compass0.png",
            "!compass1.png",
            "!compass2.png",
            "!compass3.png",
            "!compass4.png"
    };
    private static int frameCount = 0;
    public static ContextManager renderContext;
    static float radius = 70;
    /**
     * Load progress of the current scene at the last paint; below 1.0 the previous scene is drawn
     * as well and the compass is not drawn.
     */
    public static float zoomScale = 1.0f;
    /**
     * Last scene that reported full load progress; it is drawn while a newly created scene is
     * still loading.
     */
    public static Scene cachedRenderer = null;

    /**
     * Time of the last select or sector message; sendSelect and sendSector share it, so within 400
     * ms of either call the other is dropped too.
     */
    private static long lastSendTime = 0;
    /**
     * Both are set on each paint; until the first paint they are null, so the send methods must
     * not run before it.
     */
    private static EventListener messageQueue;
    private static MapScreen currentScreen;
    public int viewWidth;
    public int viewHeight;
    public int mapX;
    public int screenType;
    public int boundsWidth;
    public int boundsHeight;
    public int regionId;
    public String resourcePath;
    public int currentLayer;
    public boolean isOnline = false;
    public int viewX = 0;
    public int viewY = 0;
    public int defaultCommand = ActionCodes.ACTION_EMPTY;
    public LayoutGroup mapData = null;
    public static boolean initialized = false;
    /**
     * Sector tables for up to four layers, filled by readFrom in ascending (second, first) order;
     * a layer with no sectors stays null.
     */
    public TripleValue[][] sectorsByLayer = new TripleValue[4][];

    public float rotation = 0.0f;
    /**
     * Quarter under the current press, 0 when none; it indexes compassFrames.
     */
    int directionCode = 0;

    @Override
    public boolean onTouch(float touchX, float touchY) {
        // Circle test on squared distances, with no square root; a touch exactly radius pixels
        // from the centre counts as inside.
        float dx = centerX - touchX;
        float dy = centerY - touchY;
        return dx * dx + dy * dy <= radius * radius;
    }

    public static void sendSelect(int tileIndex) {
        long now = System.currentTimeMillis();
        // Calls closer than 400 ms to the previous send are dropped, not queued.
        if (now - lastSendTime > 400) {
            lastSendTime = now;
            messageQueue.handleEvent(new Element2(currentScreen.mapX, currentScreen.regionId, new IntValue(tileIndex)));
        }
    }

    boolean isHighlighting = false;
    int activeDirection = 0;
    int reservedState = 0;
    private PGroup sceneGroup = null;

    public static void sendSector(int sectorIndex) {
        long now = System.currentTimeMillis();
        if (now - lastSendTime > 400) {
            lastSendTime = now;
            // Sends the chosen sector's two coordinates from the current layer's sorted table;
            // sectorIndex is a position in that sorted order, not the order in which the sector
            // was read.
            messageQueue.handleEvent(new Element2(currentScreen.mapX, currentScreen.regionId, new Point(currentScreen.sectorsByLayer[currentScreen.currentLayer][sectorIndex].first, currentScreen.sectorsByLayer[currentScreen.currentLayer][sectorIndex].second)));
        }
    }

    public void setCustomContent(PGroup content) {
        sceneGroup = content;
        if (content != null) {
            // Only a non-null group sets the state code; clearing the group leaves
            // GameMain.stateCode as it was.
            GameMain.stateCode = 753;
        }
    }

    public void readFrom(VersionedReader reader) throws IOException {
        // Holds this instance's lock so the sector tables are not replaced while handleEvent,
        // which is synchronized on the same object, runs.
        synchronized (this) {
            // Kinds 0 and 2 carry a grid that is read and discarded, kind 1 carries the sector
            // tables, and any other kind reads nothing more.
            byte kind = reader.readByte();
            switch (kind) {
                case 0:
                case 2:
                    if (kind == 2) {
                        super.readFields(reader);
                    }
                    char v = reader.readChar();
                    // The first char packs the grid size, high byte w and low byte h: 0x0304 gives
                    // w = 3, h = 4, and 12 chars are skipped.
                    int w = v >> 8;
                    int h = v & 0xFF;
                    for (int x = 0; x < h; x++) {
                        for (int y = 0; y < w; y++) {
                            reader.readChar();
                        }
                    }
                    break;
                case 1:
                    reader.readChar();
                    // The char after the kind is skipped; then each of the four layers gives a
                    // count followed by that many packed sector chars.
                    for (int layer = 0; layer < 4; layer++) {
                        char count = reader.readChar();
                        if (count != 0) {
                            sectorsByLayer[layer] = new TripleValue[count];
                            for (char i = 0; i < count; i++) {
                                char sectorCoords = reader.readChar();
                                // The high byte becomes first and the low byte second, both as
                                // signed bytes, so 0x0A05 gives first 10, second 5; the third
                                // value keeps the position at which the sector was read.
                                sectorsByLayer[layer][i] = new TripleValue((byte) (sectorCoords >>> 8), (byte) (sectorCoords & 0xFF), i);
                            }
                        } else {
                            // A zero count clears the layer, so a table from an earlier read does
                            // not survive.
                            sectorsByLayer[layer] = null;
                        }
                    }

                    for (int layer = 0; layer < 4; layer++) {
                        TripleValue[] layerSectors = sectorsByLayer[layer];

                        if (layerSectors != null) {
                            int count = layerSectors.length;

                            // Sort sectors for this layer
                            for (int i = 0; i < count; i++) {
                                // The key puts second above first, so sectors order by second,
                                // then by first: (first 3, second 1) has key 259 and comes before
                                // (first 0, second 2) with key 512.
                                int minKey = (layerSectors[i].second << 8) + layerSectors[i].first;

                                // Swap any smaller sector from the remaining elements into position i
                                for (int j = i + 1; j < count; j++) {
                                    int currentKey = (layerSectors[j].second << 8) + layerSectors[j].first;
                                    // Each swap brings a smaller key to position i, so after the
                                    // inner loop i holds the least remaining key and the table
                                    // ends up ascending.
                                    if (currentKey < minKey) {
                                        TripleValue temp = layerSectors[i];
                                        layerSectors[i] = layerSectors[j];
                                        layerSectors[j] = temp;
                                        minKey = currentKey;
                                    }
                                }
                            }
                        }
                    }
                    break;
            }
        }
    }

    @Override
    public PGroup getSmileyOverride() {
        return sceneGroup;
    }

    @Override
    public void readFields(VersionedReader reader) throws IOException {
        // Stream versions differ in the header: from 33 the base fields, from 25 to 32 only
        // alternateCode, before 25 nothing.
        if (reader.version >= 33) {
            super.readFields(reader);
        } else if (reader.version >= 25) {
            alternateCode = reader.readInt();
        }
        isOnline = reader.readBoolean();
        // Shorts are stored offset by 32768, so -32768 reads as 0 and 0 as 32768, giving the range
        // 0 to 65535.
        viewX = reader.readShort() + 32768;
        viewY = reader.readShort() + 32768;
        viewWidth = reader.readShort() + 32768;
        viewHeight = reader.readShort() + 32768;
        resourcePath = reader.readString();
        mapX = reader.readInt();
        screenType = reader.readInt();
        boundsWidth = reader.readInt();
        boundsHeight = reader.readInt();
        regionId = reader.readInt();
        defaultCommand = reader.readInt();
        // Needs resourcePath from just above; it reads the sector tables from that asset before
        // the layer scene is built.
        getLimit();
        if (reader.readBoolean()) {
            mapData = new LayoutGroup();
            mapData.readFields(reader);
            currentLayer = 0;
            // Only these three screen types choose a layer; any other type keeps layer 0 and so
            // builds a CastleScreen.
            if (screenType == ActionCodes.encode("GT1ST0")) {
                currentLayer = 0;
            }
            if (screenType == ActionCodes.encode("GT1ST1")) {
                currentLayer = 1;
            }
            if (screenType == ActionCodes.encode("GT1ST3")) {
                currentLayer = 2;
            }
            // Wait until the graphics for this layer are ready
            while (true) {
                // Runs pending canvas callbacks on every pass, then polls the catalog flag at
                // index currentLayer + 1 every 10 ms; an interrupt is logged and the wait goes on,
                // and the loop ends only through the returns below.
                C_Canvas.tickCallbacks();
                if (!SpriteCatalog.loaded[currentLayer + 1]) {
                    try {
                        Thread.sleep(10L);
                        continue;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        ErrorFile.instance.logError(e);
                        continue;
                    }
                }
                // Each branch links the new scene back to this screen with setMapScreen; the new
                // scene replaces any previous input.
                switch (currentLayer) {
                    case 0:
                        input = new CastleScreen(mapData);
                        input.setMapScreen(this);
                        return;
                    case 1:
                        input = new WaterfallLevel(mapData);
                        input.setMapScreen(this);
                        return;
                    case 2:
                        // Only the world map passes the cell items for its own layer. The other
                        // screens take the whole LayoutGroup.
                        input = new WorldScreen(mapData.cells[currentLayer].items, mapData.visible);
                        input.setMapScreen(this);
                        return;
                    default:
                        return;
                }
            }
        }
    }

    @Override
    public void writeFields(VersionedWriter writer) {
    }

    @Override
    public int isEnabled() {
        return 1;
    }

    public MapScreen() {
        // Uses the preset style when none is given.
        this(StandardFormat.PRESET_1);
    }

    public MapScreen(Style style) {
        super(style);
        initLayout();
        initState();
        // The static flag is set by any instance and is not cleared here.
        initialized = true;
        ResourceCache.isResourceReady("i6496");
    }

    public ChannelSet buildSelectCommand(int itemIndex) {
        // Reads mapX and regionId from the screen recorded at the last paint, not from this
        // instance; the command is wrapped to run on a click.
        MessageCommand cmd = new MessageCommand('s', currentScreen.mapX, currentScreen.regionId, new IntValue(itemIndex));
        return new ChannelSet(ActionCodes.ACTION_MCLICK, new ScriptBlock(cmd));
    }

    public void isVisible() {
        // Drains GameMain's message list: the entries are copied and the list is cleared before
        // any is handled, so entries added after the clear wait for the next call.
        if ((GameMain.instance != null) && (!GameMain.instance.getMessageList().isEmpty())) {
            List queuedMessages = new ArrayList(GameMain.instance.getMessageList().size());
            queuedMessages.addAll(GameMain.instance.getMessageList());
            GameMain.instance.getMessageList().clear();

            for (int i = 0; i < queuedMessages.size(); i++) {
                // Every entry is cast to Element2; any other type throws out of this method, and
                // handleEvent catches that.
                Element2 message = (Element2) queuedMessages.get(i);
                if (message.code == ActionCodes.ACTION_ROLL) {
                    Log.i("incoming notification", "ROLLED UP = " + MainActivity.active);
                    // A notification is shown only while the main activity is not active and the
                    // message carries a ValueList.
                    if (!MainActivity.active) {
                        if ((message.type == ActionCodes.ACTION_NOTIFICATE) && ((message.value instanceof ValueList)))
                            NotificationHelper.showNotification(AppContext.getContext(), PolarActivity.class, R.drawable.icon, "Наследие Древних", (ValueList) message.value);
                    }
                } else if (message.code == ActionCodes.ACTION_GCM) {
                    // GCM entries set or clear the missing-id flag; other types under this code
                    // are ignored.
                    if (message.type == ActionCodes.ACTION_GCMID)
                        PolarActivity.setGcmIdMissing(false);
                    else if (message.type == ActionCodes.ACTION_GCMNID) {
                        PolarActivity.setGcmIdMissing(true);
                    }

                }
            }

            queuedMessages.clear();
        }
    }

    public ChannelSet buildTileCommand(int tileIndex) {
        // Same lookup as sendSector, but returned as a click command instead of being sent, and
        // with no 400 ms limit.
        MessageCommand cmd = new MessageCommand('s', currentScreen.mapX, currentScreen.regionId, new Point(currentScreen.sectorsByLayer[currentScreen.currentLayer][tileIndex].first, currentScreen.sectorsByLayer[currentScreen.currentLayer][tileIndex].second));
        return new ChannelSet(ActionCodes.ACTION_MCLICK, new ScriptBlock(cmd));
    }

    public void getLimit() throws IOException {
        // The first character of resourcePath is replaced by '/', so 'xmaps/a' opens '/maps/a';
        // the stream is read at the platform's highest version.
        InputStream stream = AssetStreams.openStream("/" + resourcePath.substring(1));
        VersionedReader reader = new VersionedReader(stream, PlatformInfo.maxVersion());

        readFrom(reader);

        stream.close();
    }

    @Override
    public boolean isOverlay() {
        return false;
    }

    public void sendDirection(int direction) {
        // Marks the game busy before sending; handleEvent calls resetBusy when new map data
        // arrives offline.
        GameMain.instance.beginBusy();
        // Remap the compass quarter to the order of the server's direction codes
        switch (direction) {
            case 0:
                direction = 0;
                break;
            case 1:
                direction = 2;
                break;
            case 2:
                direction = 3;
                break;
            case 3:
                direction = 1;
                break;
        }

        // Values outside 0 to 3 are sent unchanged; the message goes to the shared default target
        // with defaultCommand as read in readFields.
        Element2.defaultTarget.handleEvent(new Element2(mapX, defaultCommand, new IntValue(direction)));
    }

    @Override
    public synchronized void handleEvent(Element2 param) {
        // Records this screen in the browser handler before anything else, so it is set even if
        // later steps throw.
        if (param.type == app.game.GameMain.ftmMsgType) {
            Platform.Browser.DefaultBrowserHandler.currentScreen = this;
        }
        try {
            // Notification draining runs on every event, paint included; its errors are printed
            // and do not stop the event.
            this.isVisible();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (param.type == ActionCodes.ACTION_MON) {
                Platform.Browser.DefaultBrowserHandler.pendingScreen = this;
            }
            if (param.type == ActionCodes.ACTION_MAP3D) {
                try {
                    byte[] data = ((ByteData) param.value).bytes;
                    // Raw bytes go straight to the scene; a failure is logged and the rest of the
                    // event still runs.
                    input.onMessage(data);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    ErrorFile.instance.logError(ex);
                }
            }
            // A slider menu message is a ValueList of label strings, item ids, then floats. Six
            // entries reuse entry 2 for both top and bottom ratios, seven give them separately,
            // and longer lists also give the hit band ratios in entries 7 and 8 instead of 0.4 and
            // 0.6. The new slider replaces any current one.
            if (((param.code == ActionCodes.ACTION_UNDERSCORE_ALL) || (param.code == alternateCode)) && (param.type == ActionCodes.ACTION_SMENU)) {
                ValueList data = (ValueList) param.value;
                ValueList strings = (ValueList) data.get(0);
                ValueList nums = (ValueList) data.get(1);

                String[] stringArray = new String[strings.size()];

                for (int i = 0; i < strings.size(); i++) {
                    StringValue s = (StringValue) strings.get(i);
                    stringArray[i] = s.value;
                }

                int[] numsArray = new int[nums.size()];

                for (int i = 0; i < nums.size(); i++) {
                    IntValue v = (IntValue) nums.get(i);
                    numsArray[i] = v.value;
                }
                if (data.size() == 6) {
                    listener = new SelectionSlider(stringArray, numsArray, ((FloatValue) data.get(2)).value, ((FloatValue) data.get(2)).value, ((FloatValue) data.get(3)).value, ((FloatValue) data.get(4)).value, ((FloatValue) data.get(5)).value, script, 0.4f, 0.6f);
                } else {
                    if (data.size() == 7) {
                        listener = new SelectionSlider(stringArray, numsArray, ((FloatValue) data.get(2)).value, ((FloatValue) data.get(3)).value, ((FloatValue) data.get(4)).value, ((FloatValue) data.get(5)).value, ((FloatValue) data.get(6)).value, script, 0.4f, 0.6f);
                    } else {
                        listener = new SelectionSlider(stringArray, numsArray, ((FloatValue) data.get(2)).value, ((FloatValue) data.get(3)).value, ((FloatValue) data.get(4)).value, ((FloatValue) data.get(5)).value, ((FloatValue) data.get(6)).value, script, ((FloatValue) data.get(7)).value, ((FloatValue) data.get(8)).value);
                    }
                }
            }

            if (param.type == ActionCodes.ACTION_ALL) {
                if (listener != null) {
                    // Lays the slider out for the current view size; a_x and a_y are set only when
                    // the event carries a view.
                    listener.layout(GameMain.instance.screen.getViewWidth(), GameMain.instance.screen.getViewHeight());
                }
                if (param.view != null) {
                    a_x = param.getX() + 30;
                    a_y = C_Canvas.screenSize.y;
                }
            } else if (param.type == screenType) {
                try {
                    if ((isOnline) && ((param.value instanceof ValueList))) {
                        ValueList data = (ValueList) param.value;
                        data.get(0);
                        IntValue val0 = (IntValue) data.get(0);
                    } else if ((!isOnline) && ((param.value instanceof ValueList))) {
                        ValueList data = (ValueList) param.value;
                        Persistable val0 = data.get(0);
                        // An offline update of the form [StateContainer, cell index, item index]
                        // replaces one item; an item index of 606 skips the replacement but still
                        // reloads the scene and clears the busy state.
                        if (val0 instanceof StateContainer) {
                            IntValue idx1 = (IntValue) data.get(1);
                            IntValue idx2 = (IntValue) data.get(2);
                            if (idx2.value != 606) {
                                mapData.cells[idx1.value].items[idx2.value] = (StateContainer) val0;
                            }
                            input.onLoad(mapData, mapData.visible);
                            GameMain.instance.resetBusy();
                        } else {
                            DebugUtil.logMessage(this, "Неверные параметры сообщения ");
                        }
                    } else if ((!isOnline) && ((param.value instanceof LayoutGroup))) {
                        // A whole LayoutGroup replaces the map data before the scene reloads from
                        // it.
                        mapData = (LayoutGroup) param.value;
                        input.onLoad(mapData, mapData.visible);
                        GameMain.instance.resetBusy();
                    } else {
                        DebugUtil.logMessage(this, "Неверные параметры сообщения должно быть" + " [D_Int;D_MapSector] или D_MapSector. cParametres=" + DebugUtil.describe(param.value));
                    }
                } catch (Exception ex) {
                    DebugUtil.logErrorWithMessage(this, ex, "Ошибка.");
                }
            } else if (param.type == ActionCodes.ACTION_MDOWN) {
                if (isOverlay()) {
                    // Offsets run from the touch to the centre, centre minus touch, where the
                    // touch is the event position plus its available size.
                    float x = centerX - (param.getX() + param.getAvailableWidth());
                    float y = centerY - (param.getY() + param.getAvailableHeight());
                    if (x * x + y * y <= radius * radius) {
                        // The compass splits into quarters along two axes turned 45 degrees plus
                        // rotation; the signs of the dot product with (cos, sin) and of the cross
                        // term k_ pick codes 1 to 4. With rotation 0 and x = 10, y = 0, the dot is
                        // about 7.07 and k_ about -7.07, which gives 2.
                        float angle = 0.7853982f + rotation;

                        float z = (float) Math.sin(angle);
                        float w = (float) Math.cos(angle);

                        float k_ = y * w - x * z;
                        if (z * y + w * x > 0.0F) {
                            if (k_ > 0.0F) {
                                directionCode = 1;
                            } else {
                                directionCode = 2;
                            }
                        } else if (k_ > 0.0F) {
                            directionCode = 4;
                        } else {
                            directionCode = 3;
                        }
                        // A new press stops the highlight animation.
                        isHighlighting = false;
                    }
                }
            } else if (param.type == ActionCodes.ACTION_MCLICK) {
                if (isOverlay()) {
                    // A click sends the quarter latched by the last release, turning codes 1 to 4
                    // into directions 0 to 3; the latch is cleared either way.
                    if (activeDirection > 0) {
                        sendDirection(activeDirection - 1);
                    }
                    activeDirection = 0;
                }
            } else if (param.type == ActionCodes.ACTION_MUP) {
                if (isOverlay()) {
                    // Release latches the pressed quarter for the following click and returns the
                    // compass to its idle frame.
                    activeDirection = directionCode;
                    directionCode = 0;
                }
            } else if (param.type == ActionCodes.ACTION_PAINT) {
                try {
                    if (input != null) {
                        try {
                            input.onRender(renderContext.gl);
                        } catch (Exception e) {
                            e.printStackTrace();
                            ErrorFile.instance.logError(e);
                        }

                        // While the new scene reports progress below 1.0, the last fully loaded
                        // scene is drawn after it; once progress reaches 1.0 the new scene becomes
                        // the cached one.
                        zoomScale = input.getLoadProgress();
                        if (zoomScale < 1.0f) {
                            if (cachedRenderer != null) {
                                try {
                                    cachedRenderer.onRender(renderContext.gl);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    ErrorFile.instance.logError(e);
                                }
                            }
                        } else {
                            cachedRenderer = input;
                        }

                        Caches.clearSharedState();

                    }
                } catch (Exception e) {
                    // On a render failure, depth testing is turned off and the shared caches are
                    // cleared before logging.
                    GLES20.glDisable(GLES20.GL_DEPTH_TEST);
                    Caches.clearSharedState();
                    e.printStackTrace();
                    ErrorFile.instance.logError(e);
                }
                // Undoes the canvas travel offset so the compass is drawn in screen coordinates,
                // and turns clipping off; the finally block restores both even if drawing throws.
                float xo = param.view.screen.getTravelX();
                float yo = param.view.screen.getTravelY();
                param.view.screen.translate(-xo, -yo);
                SpriteBatch.setClipEnabled(false);
                try {
                    if (isOverlay() && (zoomScale >= 1.0f)) {

                        // On a 720 by 1280 screen the radius is 120 and the centre sits 132 pixels
                        // from the right edge, x = 588. With a slider, the centre moves left by
                        // screenWidth minus scrollPos, so it follows the panel. The y centre is
                        // also lifted by the secondary offset.
                        radius = Math.min(GameMain.instance.screenWidth, GameMain.instance.screenHeight) / 6;
                        centerX = (GameMain.instance.screenWidth - (radius * 1.1f));
                        if (listener != null) {
                            centerX -= (GameMain.instance.screenWidth - listener.scrollPos);
                        }
                        centerY = GameMain.instance.screenHeight - (radius * 1.1f) - GameMain.instance.getSecondaryOffset();

                        String image = compassFrames[directionCode];
                        if (isHighlighting) {
                            ResourceCache.instance.getImage(image, false);
                            param.view.screen.drawTextPlain(image);

                            // The frame index advances every 100 ms; all eight highlight images
                            // are also fetched and passed to drawTextPlain on each such paint.
                            int frameIndex = (int) ((System.currentTimeMillis() / 100L) % 8L);
                            image = compassHighlightFrames[frameIndex];
                            for (int i = 0; i < 8; i++) {
                                ResourceCache.instance.getImage(compassHighlightFrames[i], false);
                                param.view.screen.drawTextPlain(compassHighlightFrames[i]);
                            }
                        }
                        DecodedImage facade = ResourceCache.instance.getImage(image, false);


                        // The image is mapped onto a square of side 2 * radius, turned by
                        // rotation. Its corners lie at the half-diagonal d = radius * sqrt 2, at
                        // 225 degrees plus rotation and at +90, +270 and +180 degrees from there.
                        // With rotation 0 they come out top-left, top-right, bottom-left,
                        // bottom-right in y-down screen coordinates.
                        float angle = rotation + 3.926991F;

                        float d = (float) Math.sqrt(radius * radius + radius * radius);
                        ClipCanvas cc = param.view.screen;
                        cc.drawStringFloat(image, facade, centerX + (float) Math.cos(angle) * d, centerY + (float) Math.sin(angle) * d, centerX + (float) Math.cos(angle + 1.5707963267948966D) * d, centerY + (float) Math.sin(angle + 1.5707963267948966D) * d, centerX + (float) Math.cos(angle + 4.71238898038469D) * d, centerY + (float) Math.sin(angle + 4.71238898038469D) * d, centerX + (float) Math.cos(angle + 3.141592653589793D) * d, centerY + (float) Math.sin(angle + 3.141592653589793D) * d);
                    }
                    // Every paint, overlay or not, records the default event target and this
                    // screen for the static send and build methods.
                    messageQueue = Element2.defaultTarget;
                    currentScreen = this;
                } finally {
                    SpriteBatch.setClipEnabled(true);
                    param.view.screen.translate(xo, yo);

                }
            }
            if (sceneGroup != null) {
            }

            // The scene sees paint events after the compass and before the slider, so the slider
            // is drawn on top.
            if (param.type == ActionCodes.ACTION_PAINT && input != null) {
                input.onMessage(param);
            }
            if (listener != null) {
                if (param.type == ActionCodes.ACTION_PAINT) {
                    float xo = param.view.screen.getTravelX();
                    float yo = param.view.screen.getTravelY();
                    param.view.screen.translate(-xo, -yo);
                    try {
                        listener.draw(param);
                    } finally {
                        param.view.screen.translate(xo, yo);
                    }
                } else if (param.type == ActionCodes.ACTION_MDOWN) {
                    // A press that hits the slider starts a drag; the touch position again adds
                    // the available size to the event position.
                    int xo = param.getX() + param.getAvailableWidth();
                    int yo = param.getY() + param.getAvailableHeight();
                    if (listener.handlePress(xo, yo)) {
                        listener.setDragging(true);
                    }
                } else if (param.type == ActionCodes.ACTION_MUP) {
                    listener.setDragging(false);
                } else if (param.type == ActionCodes.ACTION_MCLICK) {
                    int xo = param.getX() + param.getAvailableWidth();
                    int yo = param.getY() + param.getAvailableHeight();
                    // A click that the slider accepts ends handling here, so the scene never
                    // receives it.
                    if (listener.handleRelease(xo, yo)) {
                        return;
                    }
                } else if ((param.type == ActionCodes.ACTION_MMOVE) && (listener.isDragging()) && ((param.value instanceof Point)) && (param.key == null)) {
                    Point diff = (Point) param.value;
                    listener.scrollBy(diff.x);
                }
            }
            // Every other event reaches the scene last, after the compass and the slider have
            // handled it.
            if (param.type != ActionCodes.ACTION_PAINT && input != null) {
                input.onMessage(param);
            }
            if (param.type == ActionCodes.ACTION_MMOVE) {
                // Move events are marked only after all handling; the slider's drag branch above
                // skips events that already carry a key.
                param.key = ActionCodes.INT_TWO;
            }
            if (param.type == ActionCodes.ACTION_MMOVI) {
                param.key = ActionCodes.INT_TWO;
            }
        } catch (Exception ex) {
            // Any other failure turns off depth testing and clears the shared caches, as the paint
            // path does, and then logs.
            GLES20.glDisable(GLES20.GL_DEPTH_TEST);
            Caches.clearSharedState();
            ex.printStackTrace();
            ErrorFile.instance.logError(ex);
        }
    }

    @Override
    public String toString() {
        return "CLASS{40}";
    }

}
