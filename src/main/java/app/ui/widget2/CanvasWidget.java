/*
 * Shows content that is either loaded from a source string or set directly, and routes events to
 * it. A source starting with '@' is sent as a message once the widget has painted, '%' marks
 * content with no reloadable source, and any other source is fetched from ResourceCache.
 * handleEvent first handles camera, set-content, invalidate and reload events addressed to it. For
 * other events it loads, swaps loaded into content, paints a loading animation or the content, and
 * forwards the event. Fields shared with setSource and setContent are guarded by synchronizing on
 * the widget.
 */
package app.ui.widget2;

import Platform.Browser.C_Canvas;
import Platform.Callbacks.CameraCallback;
import Platform.Images.DecodedImage;
import Platform.camera.CameraFrameHandler;
import app.codec.DebugUtil;
import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;
import app.expr.eval.ClipCanvas;
import app.expr.eval.Element2;
import app.expr.eval.ObjectCodec;
import app.expr.eval.Persistable;
import app.expr.eval.ValueList;
import app.expr.value.IntValue;
import app.expr.value.StringValue;
import app.event.ActionCodes;
import app.event.EventListener;
import app.format.StandardFormat;
import app.format.Style;
import app.game.GameMain;
import app.handler.Sized;
import app.ui.ContentWidget;
import app.serial.Stateful;
import app.serial.Widget;
import app.resourcecache.ResourceCache;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

public class CanvasWidget extends ContentWidget implements Stateful {
    /**
     * Last timestamp handed out as a '%' source key. It is shared by all instances, so no two get
     * the same key.
     */
    static AtomicLong lastTimestamp = new AtomicLong();
    /**
     * What is drawn and receives events; it follows loaded whenever loaded is non-null.
     */
    public Persistable content;
    /**
     * True while the source still has to be resolved by load. It is set by setSource, string
     * reloads and readFields with a source.
     */
    private boolean needsLoad = true;
    public boolean changed = false;
    boolean showLoading = false;
    /**
     * Size kept across serialization, restored into width3 and height4 when those are 0.
     */
    private int storedWidth = 0;
    private int storedHeight = 0;
    public boolean checked = false;
    int lastWidth = 0;
    int lastHeight = 0;
    boolean invalidated = false;
    /**
     * Stays true after the first paint event and is passed to load as its visible flag.
     */
    boolean painted = false;
    private String source = null;
    private Persistable loaded = null;

    public CanvasWidget() {
        this(StandardFormat.PRESET_1);
    }

    public CanvasWidget(Style style) {
        super(style);
    }

    public CanvasWidget(VersionedReader reader) throws IOException {
        this();
        readFields(reader);
    }

    public CanvasWidget(String source) {
        this();
        setSource(source);
    }

    public CanvasWidget(String source, Style style) {
        this(style);
        setSource(source);
    }

    /**
     * Resolves the source into loaded. With no load pending and no source, it assigns a unique '%'
     * source and shows loaded as content. With a load pending, it clears loaded for a null source,
     * dispatches an '@' message, or asks ResourceCache for the resource; '%' sources are left
     * alone. needsLoad stays set after a ResourceCache request, so the cache is asked again on
     * later calls.
     */
    private void load(int size, boolean visible) {
        if (!needsLoad) {
            if (this.source == null) {
                // reserve a timestamp no other instance has taken as a unique source key
                long now = System.currentTimeMillis();
                // Takes the larger of the clock and the last key plus one. If the last key and now
                // are both 1000, the loop retries with 1001; a compareAndSet lost to another
                // thread rereads and retries.
                for (long last = lastTimestamp.get(); last >= now || !lastTimestamp.compareAndSet(last, now); last = lastTimestamp.get(), now += 1L) {}
                this.source = "%" + now;
                content = loaded;
                return;
            }
        } else if (this.source == null) {
            loaded = null;
        } else if (this.source.charAt(0) != '%') {
            if (this.source.charAt(0) == '@') {
                // Messages are sent only once the widget has been painted; until then the load
                // stays pending.
                if (visible) {
                    // "@code.type(args)" sends a message instead of loading an image
                    int dot = this.source.indexOf('.');
                    int paren = this.source.indexOf('(');
                    if (dot == -1) {
                        DebugUtil.logMessage(this,
                                "\u041d\u0435\u043d\u0430\u0439\u0434\u0435\u043d\u0430 \u0442\u043e\u0447\u043a\u0430 \u0432 \u0438\u043c\u0435\u043d\u0438 \u0444\u0430\u0439\u043b\u0430! \u0418\u043c\u044f \u0444\u0430\u0439\u043b\u0430\"="
                                + this.source + "\"");
                    } else {
                        // Without '(' the type runs to the end of the source and the argument is
                        // null.
                        if (paren < 0) {
                            paren = this.source.length();
                        }
                        int code = ActionCodes.encode(this.source.substring(1, dot));
                        dot++;
                        int type = ActionCodes.encode(this.source.substring(dot, paren));
                        int start = paren + 1;
                        int comma = this.source.indexOf(',', start);
                        Object argument;
                        // Several comma-separated integers become a ValueList. For
                        // "@menu.open(3,4)" the loop adds 3, then the last item is cut from after
                        // the final comma up to the last character, giving 4.
                        if (comma > 0) {
                            ValueList list = new ValueList();
                            argument = list;
                            for (; comma > 0; comma = this.source.indexOf(',', start)) {
                                list.add(new IntValue(Integer.parseInt(this.source.substring(start, comma))));
                                start = comma + 1;
                            }
                            int length = this.source.length();
                            list.add(new IntValue(Integer.parseInt(this.source.substring(start, length - 1))));
                        } else {
                            int close = this.source.indexOf(')', start);
                            // A single integer ends at the first ')' after '('; with no ')' the
                            // argument is null.
                            argument = close > 0 ? new IntValue(Integer.parseInt(this.source.substring(start, close))) : null;
                        }
                        Element2.rootListener.handleEvent(new Element2(Element2.rootListener, code, type, argument));
                        // The message counts as the load, so it is sent once until setSource asks
                        // for another.
                        needsLoad = false;
                        changed = true;
                    }
                }
            } else {
                loaded = ResourceCache.instance.getResource(this.source, size, visible);
            }
        }
    }

    /**
     * Stores content produced elsewhere. If the widget has no source, the next load gives it a '%'
     * source, so the finally block in handleEvent keeps it.
     */
    public void setContent(Persistable loaded) {
        synchronized (this) {
            needsLoad = false;
            this.loaded = loaded;
            changed = true;
            return;
        }
    }

    /**
     * Shares the other widget's content reference only; source and loaded stay as they are.
     */
    public void copyFrom(CanvasWidget other) {
        if (other != null) {
            content = other.content;
        }
    }

    /**
     * Marks a load as pending; the new source is resolved by load during a later event.
     */
    public void setSource(String source) {
        synchronized (this) {
            this.source = source;
            needsLoad = true;
            changed = true;
            return;
        }
    }

    public void setActive(boolean active) {
        if (content instanceof MarkupPage) {
            ((MarkupPage) content).setActive(active);
        }
    }

    /**
     * Passed on to the page shown, if any.
     */
    public void setStickyBottom(boolean value) {
        if (content instanceof MarkupPage) {
            ((MarkupPage) content).setStickyBottom(value);
        }
    }

    @Override
    public void handleEvent(Element2 event) {
        // Handles events named for this widget. Image pick and capture construct a
        // CameraFrameHandler or CameraCallback with this widget. Set-content returns the previous
        // loaded value in the event key before storing a Persistable value.
        if (nameCode == event.code) {
            if (event.type == ActionCodes.ACTION_PICK_IMAGE) {
                new CameraFrameHandler(this);
                return;
            }
            if (event.type == ActionCodes.ACTION_CAPTURE_IMAGE) {
                new CameraCallback(this);
                return;
            }
            if (event.type == ActionCodes.ACTION_SET_CONTENT) {
                event.key = this.loaded;
                if (event.value instanceof Persistable) {
                    setContent((Persistable) event.value);
                }
                return;
            }
        }
        // Invalidate only takes effect with a delegate; the flag makes the next paint draw an
        // outline.
        if (event.type == ActionCodes.ACTION_INVALIDATE && delegate != null) {
            invalidated = true;
        } else if ((event.type == ActionCodes.ACTION_RELOAD || event.type == ActionCodes.ACTION_RELOD)
                && (event.code == getCurrentViewId() || event.code == ActionCodes.ACTION_UNDERSCORE_ALL
                || event.code == ActionCodes.ACTION_UNDERSCORE_THIS || event.code == ActionCodes.ACTION_UNDERSCORE_ROOT)) {
            // A string value replaces the source and drops loaded, and the cache queues are
            // cleared. content keeps the old view until the new source loads.
            if (event.value instanceof StringValue) {
                synchronized (this) {
                    source = ((StringValue) event.value).value;
                    ResourceCache.instance.clearQueues();
                    this.loaded = null;
                    needsLoad = true;
                    return;
                }
            }
            // A page value is shown at once. A transition runs only when both the page and the
            // event have one, and it receives the previous page or null.
            if (event.value instanceof MarkupPage) {
                synchronized (this) {
                    if (((MarkupPage) event.value).hasTransition() && event.transition != null) {
                        event.transition.onReplace(this, this.loaded instanceof MarkupPage ? (MarkupPage) this.loaded : null, (MarkupPage) event.value);
                    }
                    content = this.loaded = (MarkupPage) event.value;
                    GameMain.repaintMode = 3;
                    needsLoad = false;
                    return;
                }
            }
            DebugUtil.logMessage(this,
                    "\u041d\u0435\u043f\u0440\u0430\u0432\u0435\u043b\u044c\u043d\u044b\u0439 \u0442\u0438\u043f \u043f\u043e\u0440\u0430\u043c\u0435\u0442\u0440\u0430 \u0434\u043b\u044f \u0441\u0430\u043e\u0431\u0449\u0435\u043d\u0438\u044f MSG_RELOAD. xcP.cParametres="
                    + DebugUtil.describe(event.value));
            return;
        }
        super.handleEvent(event);
        try {
            // Shifts the event into this widget's coordinates; the finally block shifts it back
            // even if handling throws.
            event.setPosition(left2, top2);
            try {
                synchronized (this) {
                    // A zero width is replaced by the size stored by readFields.
                    if (width3 == 0) {
                        width3 = storedWidth;
                        height4 = storedHeight;
                    }
                    if (event.type == ActionCodes.ACTION_PAINT) {
                        this.painted = true;
                    }
                    // Passes the painted latch as visible, so '@' messages wait for the first
                    // paint.
                    load(-1, this.painted);
                    if (this.loaded != null && content != this.loaded) {
                        content = this.loaded;
                    }
                    if (event.type == ActionCodes.ACTION_PAINT) {
                        // keep the loading animation frames cached
                        for (int i = 0; i < 9; i++) {
                            ResourceCache.instance.getImage(GameMain.styleLoader.getProgressFramePath(i), false);
                        }
                    }
                    if (content == null) {
                        if (showLoading && event.type == ActionCodes.ACTION_PAINT && event.value instanceof ClipCanvas) {
                            // The frame index advances every 50 ms through 9 frames, one cycle per
                            // 450 ms. The square is two thirds of the smaller side and centred:
                            // 300 by 150 gives size 100 drawn at (100, 25).
                            String frame = GameMain.styleLoader.getProgressFramePath((int) (System.currentTimeMillis() / 50L % 9L));
                            DecodedImage image = ResourceCache.instance.getImage(frame, false);
                            ClipCanvas graphics = event.getView();
                            int size = Math.min(width3, height4) * 2 / 3;
                            graphics.drawStringRect(frame, image, (width3 - size) / 2, (height4 - size) / 2, size, size);
                        }
                    } else {
                        if (event.type == ActionCodes.ACTION_PAINT && event.value instanceof ClipCanvas) {
                            // The outline sits one pixel outside the bounds. invalidated is
                            // cleared after every paint, so one invalidate gives one outline.
                            if (invalidated || container.isCurrent()) {
                                ClipCanvas graphics = event.getView();
                                graphics.setColor(16777130);
                                graphics.drawOutline(-1, -1, width3 + 2, height4 + 2);
                            }
                            invalidated = false;
                        }
                        // Content that reports its own size overrides the widget size.
                        if (content instanceof Sized) {
                            width3 = ((Sized) content).getX();
                            height4 = ((Sized) content).getY();
                        }
                        // Listener content handles every event itself. Otherwise only a
                        // DecodedImage is drawn, with placeholder text when it has no data.
                        if (content instanceof EventListener) {
                            ((EventListener) content).handleEvent(event);
                        } else if (event.type == ActionCodes.ACTION_PAINT && content instanceof DecodedImage) {
                            if (((DecodedImage) content).hasData()) {
                                event.getView().drawStringAt(source, (DecodedImage) content, 0, 0);
                            } else {
                                event.getView().drawString("img", 0, 0);
                            }
                        }
                    }
                    // A resize asks for repaintMode 4 unless a page is loaded.
                    if (lastWidth != width3 || lastHeight != height4) {
                        lastWidth = width3;
                        lastHeight = height4;
                        if (!(this.loaded instanceof MarkupPage)) {
                            GameMain.repaintMode = 4;
                        }
                    }
                }
                if (event.type == ActionCodes.ACTION_MMOVI && delegate != null && event.key == null) {
                    event.key = ActionCodes.INT_TWO;
                }
                if (event.code == nameCode && delegate != null) {
                    System.out.println(">>>>" + event);
                    delegate.handleEvent(event);
                }
            } finally {
                event.setPosition(-left2, -top2);
            }
        } finally {
            // plain images are not kept between events
            if (source != null && (this.loaded instanceof DecodedImage || content instanceof DecodedImage) && source.charAt(0) != '%') {
                this.loaded = null;
                content = null;
            }
        }
    }

    @Override
    public void readFields(VersionedReader reader) throws IOException {
        super.readFields(reader);
        source = reader.readString();
        loaded = ObjectCodec.read(reader);
        // Persistable is used as it was read only when there is no source; with a source it is loaded
        // again.
        if (source == null && loaded != null) {
            needsLoad = false;
        } else {
            needsLoad = true;
        }
        if (reader.version >= 17) {
            // lastWidth and lastHeight take the stored size, so restoring it alone does not count
            // as a resize. The height is present only when the width is positive.
            lastWidth = storedWidth = reader.readInt();
            if (storedWidth > 0) {
                lastHeight = storedHeight = reader.readInt();
            } else {
                storedHeight = 0;
                lastHeight = 0;
            }
        }
        if (reader.version >= 29) {
            showLoading = reader.readBoolean();
        }
    }

    @Override
    public void writeFields(VersionedWriter writer) throws IOException {
        super.writeFields(writer);
        writer.writeString(source);
        // Persistable is never written; null is always written in its place, so read gets no content
        // back and loads the source again.
        ObjectCodec.write(writer, null);
        // Each version gate mirrors readFields: a writer below version 17 writes no size, and one
        // below 29 writes no showLoading flag.
        if (writer.version >= 17) {
            writer.writeInt(storedWidth);
            if (storedWidth > 0) {
                writer.writeInt(storedHeight);
            }
        }
        if (writer.version >= 29) {
            writer.writeBoolean(showLoading);
        }
    }

    public boolean isViewOpen() {
        return getLoaded() instanceof MarkupPage && !((MarkupPage) getLoaded()).isClosed();
    }

    /**
     * Defers to Stateful content; otherwise the checked field decides.
     */
    @Override
    public boolean isEnabled() {
        return content instanceof Stateful ? ((Stateful) content).isEnabled() : checked;
    }

    @Override
    public boolean isVisible() {
        return content instanceof Stateful ? ((Stateful) content).isVisible() : false;
    }

    /**
     * Name code of the loaded page, or ACTION_EMPTY. getCurrentViewId does the same under the
     * lock, and reload events addressed to that id reach this widget.
     */
    public int getViewId() {
        return loaded instanceof MarkupPage ? ((MarkupPage) loaded).nameCode : ActionCodes.ACTION_EMPTY;
    }

    public int getCurrentViewId() {
        synchronized (this) {
            int viewId;
            if (loaded != null && loaded instanceof MarkupPage) {
                viewId = ((MarkupPage) loaded).nameCode;
            } else {
                viewId = ActionCodes.ACTION_EMPTY;
            }
            return viewId;
        }
    }

    public boolean isModal() {
        return content instanceof MarkupPage ? ((MarkupPage) content).isVisible() : false;
    }

    /**
     * Gives the page's left softkey only while C_Canvas reports it is not ready; otherwise null.
     */
    public Widget getTitleWidget() {
        Widget widget = null;
        synchronized (this) {
            if (!C_Canvas.isReady() && content instanceof MarkupPage) {
                widget = ((MarkupPage) content).leftSoftkey;
            }
            return widget;
        }
    }

    public Widget getMenuWidget() {
        synchronized (this) {
            Widget widget;
            if (content instanceof MarkupPage) {
                widget = ((MarkupPage) content).rightSoftkey;
            } else {
                widget = null;
            }
            return widget;
        }
    }

    public Persistable getLoaded() {
        return loaded;
    }

    @Override
    public String toString() {
        return super.toString();
    }
}
