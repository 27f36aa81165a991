/*
 * Runs a window widget that shows canvas content over a background image, blocks it behind a
 * loading screen until a shared load percentage reaches 100, and saves its layout settings.
 * handleEvent is the hub: it picks a background for the screen orientation and lets the widgets
 * from getLeft and getRight2 set the ScrollPane's top limit and bottom margin. On paint it either
 * draws the loading image with drawTransition or applies the zoom transition to the camera. It
 * then measures, paints or forwards the event to the ScrollPane that wraps the content. The static
 * load counters are shared by every instance and reset once per frame, and readFields must read
 * fields in the same order that writeFields writes them.
 */
package app.view;

import Platform.Browser.C_Canvas;
import Platform.Images.DecodedImage;
import Platform.Images.TextRenderer;

import app.codec.DebugUtil;
import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;
import app.game.GameMain;
import app.history.CommandHistory;
import app.event.ActionCodes;
import app.expr.eval.Element2;
import app.expr.eval.ObjectCodec;
import app.expr.eval.Persistable;
import app.expr.eval.ValueList;
import app.expr.value.StringValue;
import app.format.LinkStyle;
import app.format.StandardFormat;
import app.stream.RectData;
import app.layout.BlankSize;
import app.layout.EmptySize;
import app.layout.MaxSize;
import app.layout.NamedSize;
import app.layout.SizeRule;
import app.style.CheckBoxCounts;
import app.style.DefaultStyle;
import app.store.TransitionRegistry;
import app.serial.Widget;
import app.ui.widget.ProgressBar;
import app.ui.widget2.CanvasWidget;
import app.ui.widget2.MarkupPage;
import app.ui.widget2.ScrollPane;

import app.resourcecache.ResourceCache;
import app.font.SpriteBatch;

import app.animation.AnimationPhase;
import app.animation.AnimationTrack;
import app.animation.Animator;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Persistable window with a background image set, a canvas content widget
 * and optional upper and lower child widgets.
 *
 * <p>Serialized fields are guarded by the stream version:
 * <ul>
 *   <li>&lt; v52: boolean + base background; v52+: bitmask byte + up to three backgrounds</li>
 *   <li>v34+: useOffset + offsetX/offsetY</li>
 *   <li>v35+: resourceNames array</li>
 *   <li>v37+: flipped boolean</li>
 *   <li>v56+: styleId</li>
 *   <li>v75+: clampHeight, minHeight2, maxHeight</li>
 * </ul>
 */
public class BackgroundWindow
        extends app.view.Widget
        implements Persistable {
    /**
     * Frame time of the last reset of the static counters. Because it is static, the first window
     * checked in a new frame clears the totals and every later window in that frame adds to them.
     */
    private static long lastProcessedAt = 0L;

    /**
     * Units already loaded in this frame's calculation.
     */
    static int loadHitCount = 0;

    /**
     * Units still pending in this frame's calculation.
     */
    static int pendingLoadTotal = 0;

    /**
     * [10..100].
     */
    static int loadProgress = 0;

    /**
     * One progress bar shared by all windows; each drawTransition call overwrites its images, mode
     * and position before drawing it.
     */
    public static final
    ProgressBar progressTexture = new ProgressBar();

    static {
        // Starts in determinate mode with a fixed duration of 100, the same settings
        // drawTransition uses for a known progress value.
        BackgroundWindow.progressTexture.bouncing = false;
        BackgroundWindow.progressTexture.duration = 100L;
    }
    public Widget upperChild;
    public Widget lowerChild;
    /**
     * Default background built from the two style images combined by MaxSize. readFields replaces
     * it only when the stream flags a background, and it is kept otherwise.
     */
    public RectData background = new RectData(new MaxSize(
            new BlankSize("!Style/gradient_background.png"),
            new EmptySize("!Style/texture_background.png")), 0, 0, 0, 0);
    /**
     * Replaces background whenever an event reports a screen wider than tall. The swap lasts until
     * the other orientation swaps again, and a square screen changes nothing.
     */
    public RectData tallBackground = null;
    /**
     * Replaces background whenever an event reports a screen taller than wide.
     */
    public RectData shortBackground = null;
    /**
     * Extra resource names counted by isEnabled as loaded or pending. ACTION_ADDLIN_LOWER merges
     * names into it, and it is persisted from version 35.
     */
    public String[] resourceNames = new String[0];
    /**
     * Copy of the motion alpha taken on each paint that runs the transition, and returned by
     * getScale.
     */
    public
    float animProgress = 0.0F;
    /**
     * Picks which load-screen image the style loader returns. When set, drawTransition receives
     * isBack as false, and when clear it receives true.
     */
    boolean flipped = true;
    private CanvasWidget content;
    /**
     * Scroll pane that wraps the content. This window places it through left2 and top2, and
     * getLeft and getRight2 set its top limit and bottom margin.
     */
    private final ScrollPane renderer = new ScrollPane();
    /**
     * Holds the command history: ACTION_HISTR replaces its top, each attach exposes it as
     * eb.styleSet, and ACTION_HIST0 and ACTION_HIST1 undo and redo.
     */
    private final CommandHistory inputHandler = new CommandHistory();
    /**
     * When set, the measure pass lays out twice so the window height follows the page height
     * between minHeight2 and maxHeight.
     */
    private boolean clampHeight = false;
    /**
     * Height limits: a value up to 1.0 is a fraction of the canvas height, and any larger value is
     * pixels. The default maximum of 100000 is therefore pixels.
     */
    private float minHeight2 = 0.0F;
    private float maxHeight = 100000.0F;
    /**
     * Cleared by reload events and by a change to resourceNames. isEnabled sets it when no counted
     * unit is pending.
     */
    boolean ready = false;
    /**
     * Frame time of the last isEnabled calculation, so the counting runs at most once per frame
     * for each window.
     */
    private long lastCheckFrame = 0L;
    private Animator motion = new Animator();
    /**
     * Key that selects the zoom transition from TransitionRegistry; the constructor uses 0 and
     * readFields replaces it from version 56.
     */
    private int styleId = 0;
    /**
     * When set, a landscape measure pass uses offsetX and offsetY as the alignment specs in place
     * of horizontalAlign and verticalAlign.
     */
    private boolean useOffset = false;
    private int offsetX = 0;
    public int offsetY = 0;
    private AnimationTrack zoomer;

    /**
     * Starts as a 100 by 100 widget using the transition for style 0.
     */
    public BackgroundWindow() {
        this.zoomer = TransitionRegistry.getTransition(this.styleId);
        this.width3 = 100;
        this.height4 = 100;
    }

    public BackgroundWindow(
            MarkupPage mp) {
        this();
        this.setSmileyOverride(mp);
    }

    /**
     * Loads content by name; the name must be non-empty because setContentName reads its first
     * character.
     */
    public BackgroundWindow(
            String name) {
        this();
        this.setContentName(name);
    }

    /**
     * Draws the progress bar overlay near the bottom of the screen.
     *
     * @param eb          the event buffer to draw into
     * @param progress    progress value 0..100
     * @param isBack      selects the first image pair of the style loader
     * @param indeterminate true for indeterminate (bouncing) progress bar
     */
    public static void drawTransition(
            Element2 eb,
            int progress,
            boolean isBack,
            boolean indeterminate) {

        // Select progress texture based on state
        if (isBack) {
            // isBack selects the left and fill images; otherwise the right and center images are
            // used.
            BackgroundWindow.progressTexture.image = GameMain.styleLoader.getProgressLeft();
            BackgroundWindow.progressTexture.fillImage = GameMain.styleLoader.getProgressFill();
        } else {
            BackgroundWindow.progressTexture.image = GameMain.styleLoader.getProgressRight();
            BackgroundWindow.progressTexture.fillImage = GameMain.styleLoader.getProgressCenter();
        }

        // Configure progress bar mode
        if (!indeterminate) {
            // Determinate mode: fixed duration, and the given progress value is applied.
            BackgroundWindow.progressTexture.duration = 100L;
            BackgroundWindow.progressTexture.setProgress(progress);
            BackgroundWindow.progressTexture.bouncing = false;
        } else {
            // Indeterminate mode: the duration is -1, the bar bounces and the progress argument is
            // ignored.
            BackgroundWindow.progressTexture.duration = -1L;
            BackgroundWindow.progressTexture.bouncing = true;
        }

        // Position at bottom corner
        BackgroundWindow.progressTexture.left2 = 5;
        // The top sits at 87.53 percent of the screen height, so an 800-pixel screen gives (int)
        // 700.24 = 700.
        BackgroundWindow.progressTexture.top2 = (int) (eb.view.screenHeight * 0.8753);

        // Compute size, then layout, then paint
        eb.type = ActionCodes.ACTION_ALL;
        // Measure first, then force the width to the screen width minus 10, which gives a 5-pixel
        // margin on each side with left2 at 5, then paint. The width set after measuring is the
        // one painted. The caller's eb.type is left at ACTION_PAINT.
        BackgroundWindow.progressTexture.handleEvent(eb);
        BackgroundWindow.progressTexture.width3 = eb.view.screenWidth - 10;
        eb.type = ActionCodes.ACTION_PAINT;
        BackgroundWindow.progressTexture.handleEvent(eb);
    }

    @Override
    public int getKind() {
        // A name code other than ACTION_EMPTY wins; otherwise the content's current view id is
        // used, or ACTION_EMPTY when there is no content.
        int defaultKind = ActionCodes.ACTION_EMPTY;
        int contentKind = this.content != null ? this.content.getCurrentViewId() : defaultKind;
        return this.nameCode != ActionCodes.ACTION_EMPTY ? this.nameCode : contentKind;
    }

    public void createSmileyPanel(
            CanvasWidget ip) {
        // Every content setter ends here, so the stored content and the renderer's content stay
        // the same object.
        this.content = ip;
        this.renderer.setContent(this.content);
    }

    /**
     * Wraps a markup page in a new canvas widget and uses it as content.
     */
    public void setSmileyOverride(MarkupPage mp) {
        CanvasWidget ip = new CanvasWidget();
        ip.setContent(mp);
        this.createSmileyPanel(ip);
    }

    /**
     * Loads content by resource name; a leading '^' forwards the rest
     * of the name to the default view instead.
     *
     * @param name resource name, or '^' followed by the forwarded value
     */
    public void setContentName(
            String name) {
        // Built before the prefix test; in the '^' branch it is discarded and the current content
        // stays.
        CanvasWidget ip = new CanvasWidget(
                StandardFormat.PRESET_1);
        if (name.charAt(0) == '^') {
            StringValue sv = new StringValue(name.substring(1));
            // The rest of the name goes to the default view as an ACTION_OPEN value addressed to
            // ACTION_UNDERSCORE_THIS, and this window's content is not changed.
            Element2.defaultView.handleEvent(new Element2(ActionCodes.ACTION_UNDERSCORE_THIS,
                    ActionCodes.ACTION_OPEN,
                    sv));
        } else {
            ip.setSource(name);
            this.createSmileyPanel(ip);
        }
    }

    @Override
    public void handleEvent(Element2 eb) {
        boolean isBack = true;
        // Called only to update the renderer's bottom margin from the lower widget; the returned
        // widget is discarded.
        this.getRight2();
        // A history event addressed to this window's name code or to ACTION_UNDERSCORE_THIS
        // replaces the top history entry with the event value.
        if ((eb.code == this.nameCode || eb.code == ActionCodes.ACTION_UNDERSCORE_THIS)
                && eb.type == ActionCodes.ACTION_HISTR) {
            this.inputHandler.replaceTop(eb.value);
        }
        if (eb.view != null) {
            // Orientation comes from the event's view: landscape takes tallBackground and portrait
            // takes shortBackground when those are set.
            if (eb.view.screenWidth > eb.view.screenHeight
                    && this.tallBackground != null) {
                this.background = this.tallBackground;
            }
            if (eb.view.screenWidth < eb.view.screenHeight
                    && this.shortBackground != null) {
                this.background = this.shortBackground;
            }
        }
        Widget w;
        // Reload reaches the widgets from getLeft and getRight2 before this window handles it.
        // Those calls also refresh the renderer's limit and margin.
        if (eb.type == ActionCodes.ACTION_RELOAD
                && (w = this.getLeft()) != null) {
            w.handleEvent(eb);
        }
        if (eb.type == ActionCodes.ACTION_RELOAD
                && (w = this.getRight2()) != null) {
            w.handleEvent(eb);
        }
        // Each setPosition in this method is matched by a call with negated arguments in a finally
        // block.
        eb.setPosition(0,
                0);
        try {
            // Any reload makes the window count as not ready until isEnabled recounts.
            if (eb.type == ActionCodes.ACTION_RELOAD
                    || eb.type == ActionCodes.ACTION_RELOD) {
                this.ready = false;
            }
            if (eb.type == ActionCodes.ACTION_PAINT) {
                if (this.content != null && this.content.isViewOpen()) {
                    // The loading screen is shown only while content exists, its view is open and
                    // the shared progress is below 100.
                    int progress = this.isEnabled();
                    if (progress != 100) {
                        // While loading, draw the style's loading image scaled to cover the canvas
                        float w2;
                        float h2;
                        GameMain gm = eb.view;
                        // The load-screen rule comes from the style loader. Only a NamedSize rule
                        // gives real image dimensions, and any other rule, or an image not in the
                        // cache, is treated as 128 by 128.
                        SizeRule backgroundRule = GameMain.styleLoader.getLoadScreen(
                                this.flipped);
                        if (backgroundRule instanceof NamedSize) {
                            DecodedImage sourceBitmap = ResourceCache.instance.getImage(
                                    ((NamedSize) backgroundRule).name,
                                    true);
                            if (sourceBitmap != null) {
                                w2 = sourceBitmap.getX();
                                h2 = sourceBitmap.getY();
                            } else {
                                h2 = 128.0F;
                                w2 = h2;
                            }
                        } else {
                            h2 = 128.0F;
                            w2 = h2;
                        }
                        // Cover scaling uses the larger axis ratio so the image fills the canvas,
                        // centred, with the overflow cropped. On a 1280 by 720 canvas a 1024 by
                        // 512 image gets scale max(1.25, 1.40625) = 1.40625, is drawn 1440 by 720
                        // and starts at x = -80, y = 0.
                        float scale = Math.max((float) C_Canvas.screenSize.x / w2,
                                (float) C_Canvas.screenSize.y / h2);
                        gm.screen.drawElementAt(backgroundRule,
                                (int) (((float) C_Canvas.screenSize.x - w2 * scale)
                                        / 2.0F),
                                (int) (((float) C_Canvas.screenSize.y - h2 * scale)
                                        / 2.0F),
                                (int) (w2 * scale),
                                (int) (h2 * scale));
                        // Draws the determinate bar, then returns so this paint neither draws the
                        // content nor runs the rest of the handler.
                        BackgroundWindow.drawTransition(eb,
                                progress,
                                this.flipped
                                        ? false
                                        : isBack,
                                false);
                        return;
                    }
                } else {
                    // This branch runs when there is no content or its view is closed. Modal
                    // content restarts the motion at START before the transition is applied.
                    if (this.content != null && this.content.isModal()) {
                        this.motion.setPhase(AnimationPhase.START);
                    }
                    // The transition is scaled to the canvas, written into the animator, and the
                    // animator's matrix, running flag and alpha are copied to the text camera, the
                    // sprite batch scale and animProgress.
                    this.zoomer.scale(C_Canvas.screenSize.x,
                            C_Canvas.screenSize.y,
                            Math.max(C_Canvas.screenSize.x,
                                    C_Canvas.screenSize.y));
                    this.zoomer.apply(this.motion);
                    TextRenderer.camera.matrix = this.motion.matrix;
                    TextRenderer.camera.running = this.motion.isRunning();
                    this.animProgress = SpriteBatch.scale = this.motion.alpha;
                }
            }
            super.handleEvent(eb);
            // Passes on the window height minus the background's offsetX and offsetY.
            eb.tag = this.getHeight();
            if (this.background != null) {
                eb.tag -= this.background.offsetX + this.background.offsetY;
            }
            // Merges the string items of a ValueList into resourceNames through a HashSet.
            // Duplicates are removed and other item types skipped. The array order follows the
            // set, not the input. Existing {"a","b"} plus ["b","c"] gives three names.
            if (eb.type == ActionCodes.ACTION_ADDLIN_LOWER) {
                if (eb.value instanceof ValueList) {
                    int i2;
                    ValueList list = (ValueList) eb.value;
                    HashSet<String> names = new HashSet<>();
                    for (i2 = 0; i2 < this.resourceNames.length; i2++) {
                        names.add(this.resourceNames[i2]);
                    }
                    for (i2 = 0; i2 < list.size(); i2++) {
                        Persistable item = list.get(i2);
                        if (item instanceof StringValue) {
                            names.add(((StringValue) item).value);
                        }
                    }
                    this.resourceNames = new String[names.size()];
                    Iterator<String> iterator = names.iterator();
                    for (i2 = 0; iterator.hasNext(); i2++) {
                        String s = iterator.next();
                        this.resourceNames[i2] = s;
                    }
                    // New names may not be loaded yet, so the window counts as not ready again.
                    this.ready = false;
                }
            }
            // A value addressed to this window replaces the content: a string loads by name and a
            // MarkupPage is wrapped. Either case returns before attach and the renderer.
            if ((eb.code == this.nameCode || eb.code == ActionCodes.ACTION_UNDERSCORE_THIS)
                    && eb.type == ActionCodes.ACTION_VALUE) {
                if (eb.value instanceof StringValue) {
                    this.setContentName(((StringValue) eb.value).value);
                    return;
                }
                if (eb.value instanceof MarkupPage) {
                    this.setSmileyOverride((MarkupPage) eb.value);
                    return;
                }
                // Any other value type throws. This throw is outside the inner catch, so it
                // reaches the caller; the outer finally still runs.
                throw new RuntimeException(
                        "window.value(\u043f\u0457\u0405\u043f\u0457\u0405 \u043f\u0457\u0405\u043f\u0457\u0405\u043f\u0457\u0405\u043f\u0457\u0405\u043f\u0457\u0405\u043f\u0457\u0405 \u043f\u0457\u0405\u043f\u0457\u0405\u043f\u0457\u0405 \u043f\u0457\u0405\u043f\u0457\u0405\u043f\u0457\u0405\u043f\u0457\u0405\u043f\u0457\u0405\u043f\u0457\u0405);");
            }
            // The history is handed to attach through the event, and undo and redo then return
            // without reaching the renderer.
            eb.styleSet = this.inputHandler;
            super.attach(eb);
            if (eb.type == ActionCodes.ACTION_HIST0) {
                this.inputHandler.undo();
                return;
            }
            if (eb.type == ActionCodes.ACTION_HIST1) {
                this.inputHandler.redo();
                return;
            }
            // Without content there is nothing to lay out or paint.
            if (this.renderer == null || this.content == null) {
                return;
            }
            // Shifts the event to this window's origin for the renderer; the inner finally shifts
            // it back.
            eb.setPosition(this.left2,
                    this.top2);
            try {
                if (eb.type == ActionCodes.ACTION_ALL) {
                    if (eb.view == null) {
                        DebugUtil.logMessage(this,
                                "cEB==null");
                    } else {
                        // In landscape with useOffset set, the offsets stand in as alignment specs
                        // just for measuring. The saved specs are put back straight after, so they
                        // are the values that stay stored.
                        if (this.useOffset && eb.view.screenWidth > eb.view.screenHeight) {
                            // Landscape: measure with the alternative size specs
                            int savedWidthSpec = this.horizontalAlign;
                            int savedHeightSpec = this.verticalAlign;
                            this.horizontalAlign = this.offsetX;
                            this.verticalAlign = this.offsetY;
                            this.width3 = this.alignedWidthOf(eb);
                            this.height4 = this.alignedHeightOf(eb);
                            this.horizontalAlign = savedWidthSpec;
                            this.verticalAlign = savedHeightSpec;
                        } else {
                            this.width3 = this.alignedWidthOf(eb);
                            this.height4 = this.alignedHeightOf(eb);
                        }
                        // Insets from the background: r1 and r2 shrink the width, r3 and r4 shrink
                        // the height, and r1 and r3 place the renderer. A 300-wide window with
                        // spacings 10 and 20 leaves 270 for the content.
                        int r1 = 0;
                        int r2 = 0;
                        int r3 = 0;
                        int r4 = 0;
                        if (this.background != null) {
                            r1 = this.background.spacingX;
                            r2 = this.background.spacingY;
                            r3 = this.background.offsetX;
                            r4 = this.background.offsetY;
                        }
                        // First pass: lay out at the measured size to learn the page height, then
                        // set the height to the page height plus the vertical insets and clamp it.
                        // The unconditional pass after this block then lays out again at the final
                        // height.
                        if (this.clampHeight) {
                            // moveBy returns a Runnable that undoes the resize; running it in
                            // finally restores the event even if the renderer throws.
                            Runnable runnable = eb.moveBy(this.width3 - r1 - r2,
                                    this.height4 - r3 - r4);
                            try {
                                this.renderer.left2 = r1;
                                this.renderer.top2 = r3;
                                this.renderer.handleEvent(eb);
                            } finally {
                                runnable.run();
                            }
                            MarkupPage page;
                            // Only a MarkupPage supplies a height; for other content the measured
                            // height4 is kept.
                            if (this.content != null && this.content.content instanceof MarkupPage) {
                                page = (MarkupPage) this.content.content;
                                this.height4 = r3 + r4 + page.height4;
                            }
                            // Limits up to 1.0 are fractions of the canvas height
                            int minHeightPx;
                            // A fraction of 0.25 on an 800-pixel canvas gives a 200-pixel minimum.
                            if (this.minHeight2 <= 1.0F) {
                                minHeightPx = (int) (this.minHeight2 * (float) C_Canvas.screenSize.y);
                            } else {
                                minHeightPx = (int) this.minHeight2;
                            }
                            int maxHeightPx;
                            if (this.maxHeight <= 1.0F) {
                                maxHeightPx = (int) (this.maxHeight * (float) C_Canvas.screenSize.y);
                            } else {
                                maxHeightPx = (int) this.maxHeight;
                            }
                            // The maximum is also capped at the aligned height, and it is applied
                            // after the minimum, so it wins when the two conflict. A 600-pixel
                            // page plus 20 of insets with a 500 maximum ends at 500.
                            maxHeightPx = Math.min(maxHeightPx,
                                    this.alignedHeightOf(eb));
                            if (this.height4 < minHeightPx) {
                                this.height4 = minHeightPx;
                            }
                            if (this.height4 > maxHeightPx) {
                                this.height4 = maxHeightPx;
                            }
                        }
                        Runnable restore = eb.moveBy(this.width3 - r1 - r2,
                                this.height4 - r3 - r4);
                        try {
                            this.renderer.left2 = r1;
                            this.renderer.top2 = r3;
                            this.renderer.handleEvent(eb);
                        } finally {
                            restore.run();
                        }
                    }
                } else if (eb.type == ActionCodes.ACTION_PAINT) {
                    boolean drawBackground;
                    // A loaded MarkupPage hides the background unless it is suspended, as reported
                    // by isVisible. Any other loaded content always gets the background.
                    if (this.content.getLoaded() instanceof MarkupPage) {
                        drawBackground = !this.isVisible();
                    } else {
                        drawBackground = true;
                    }
                    if (this.background != null && drawBackground) {
                        // Portrait or square windows use primaryRef and landscape windows use
                        // secondaryRef; a missing ref draws nothing.
                        if (this.width3 <= this.height4) {
                            if (this.background.primaryRef != null) {
                                eb.view.screen.drawElementIn(
                                        this.background.primaryRef,
                                        this);
                            }
                        } else if (this.background.secondaryRef != null) {
                            eb.view.screen.drawElementIn(
                                    this.background.secondaryRef,
                                    this);
                        }
                    }
                    this.renderer.handleEvent(eb);
                } else {
                    // Clears the current link before forwarding, and a string ACTION_SETDIR
                    // reloads content by name. Both cases, like every other event, then go to the
                    // renderer.
                    if (eb.type == ActionCodes.ACTION_AMON_PLACEHOLDER) {
                        LinkStyle.clearCurrentLink();
                    } else {
                        if (eb.type == ActionCodes.ACTION_SETDIR
                                && eb.value instanceof StringValue) {
                            this.setContentName(((StringValue) eb.value).value);
                        }
                    }
                    this.renderer.handleEvent(eb);
                }
            } catch (Exception exception) {
                // Errors from measuring, painting or forwarding are logged with the event and not
                // rethrown.
                DebugUtil.logErrorWithMessage(this,
                        exception,
                        "\u043f\u0457\u0405\u043f\u0457\u0405\u043f\u0457\u0405\u043f\u0457\u0405\u043f\u0457\u0405\u043f\u0457\u0405\u043f\u0457\u0405\u043f\u0457\u0405\u043f\u0457\u0405:"
                                + eb);
            } finally {
                eb.setPosition(-this.left2,
                        -this.top2);
            }
        } finally {
            eb.setPosition(-0,
                    0);
        }
    }

    /**
     * Version-guarded deserialization.
     */
    @Override
    public void readFields(
            VersionedReader data
    ) throws IOException {
        // Fields are read in exactly the order writeFields writes them, each later block only when
        // the stream version is high enough.
        super.readFields(data);
        if (data.version < 52) {
            // Before version 52, a flag says whether background data follows; it is read into the
            // existing background object, and no flag keeps the default.
            boolean assets = data.readBoolean();
            if (assets) {
                this.background.readFrom(data);
            }
        } else {
            // Bits 1, 2 and 4 flag background, tallBackground and shortBackground in that order; a
            // clear bit leaves the field at its current value.
            int fb = data.readByte();
            if ((fb & 1) == 1) {
                this.background = new RectData(data);
            }
            if ((fb & 2) == 2) {
                this.tallBackground = new RectData(data);
            }
            if ((fb & 4) == 4) {
                this.shortBackground = new RectData(data);
            }
        }
        this.upperChild = (Widget) ObjectCodec.read(
                data);
        this.lowerChild = (Widget) ObjectCodec.read(
                data);
        // A true flag is followed by the content's own fields, read into a new no-argument
        // CanvasWidget and installed through createSmileyPanel.
        if (data.readBoolean()) {
            CanvasWidget sv = new CanvasWidget();
            sv.readFields(data);
            this.createSmileyPanel(sv);
        }
        if (data.version >= 34) {
            this.useOffset = data.readBoolean();
            // The offsets follow only when useOffset is true.
            if (this.useOffset) {
                this.offsetX = data.readInt();
                this.offsetY = data.readInt();
            }
        }
        if (data.version >= 35) {
            // A varint count followed by that many strings.
            int count = data.readVarInt();
            this.resourceNames = new String[count];
            for (int i2 = 0; i2 < count; i2++) {
                this.resourceNames[i2] = data.readString();
            }
        }
        if (data.version >= 37) {
            this.flipped = data.readBoolean();
        }
        if (data.version >= 56) {
            this.styleId = data.readInt();
            // The transition is refreshed from the stored style; older streams keep the style 0
            // transition set by the constructor.
            this.zoomer = TransitionRegistry.getTransition(
                    this.styleId);
        }
        if (data.version >= 75) {
            this.clampHeight = data.readBoolean();
            this.minHeight2 = data.readFloat();
            this.maxHeight = data.readFloat();
        }
    }

    /**
     * Version-guarded serialization (reverse of readFields).
     */
    @Override
    public void writeFields(
            VersionedWriter data)
            throws IOException {
        super.writeFields(data);
        // Streams older than version 52 hold only the main background, so tallBackground and
        // shortBackground are not written.
        if (data.version < 52) {
            if (this.background != null) {
                data.writeBoolean(true);
                this.background.writeTo(data);
            } else {
                data.writeBoolean(false);
            }
        } else {
            // A flag byte says which backgrounds follow, and they are written in bit order 1, 2,
            // 4.
            int fb = 0;
            if (this.background != null) {
                fb |= 1;
            }
            if (this.tallBackground != null) {
                fb |= 2;
            }
            if (this.shortBackground != null) {
                fb |= 4;
            }
            data.writeByte(fb);
            if (this.background != null) {
                this.background.writeTo(data);
            }
            if (this.tallBackground != null) {
                this.tallBackground.writeTo(
                        data);
            }
            if (this.shortBackground != null) {
                this.shortBackground.writeTo(
                        data);
            }
        }
        ObjectCodec.write(data,
                this.upperChild);
        ObjectCodec.write(data,
                this.lowerChild);
        // A presence flag precedes the content's fields; readFields reads them back into a plain
        // CanvasWidget.
        if (this.content == null) {
            data.writeBoolean(false);
        } else {
            data.writeBoolean(true);
            this.content.writeFields(data);
        }
        if (data.version >= 34) {
            data.writeBoolean(this.useOffset);
            if (this.useOffset) {
                data.writeInt(this.offsetX);
                data.writeInt(this.offsetY);
            }
        }
        if (data.version >= 35) {
            data.writeVarInt(this.resourceNames.length);
            for (int i2 = 0; i2 < this.resourceNames.length; i2++) {
                data.writeString(this.resourceNames[i2]);
            }
        }
        if (data.version >= 37) {
            data.writeBoolean(this.flipped);
        }
        if (data.version >= 56) {
            data.writeInt(this.styleId);
        }
        if (data.version >= 75) {
            data.writeBoolean(this.clampHeight);
            data.writeFloat(this.minHeight2);
            data.writeFloat(this.maxHeight);
        }
    }

    public boolean getSmileyOverride() {
        // True only when content exists and its view is open.
        return this.content == null
                ? false
                : this.content.isViewOpen();
    }

    /**
     * Computes the load progress (10..100) of the background images,
     * resources and styles; the result is cached once per frame.
     */
    public int isEnabled() {
        // Recounts at most once per frame for this window; later calls in the same frame return
        // the shared loadProgress, which other windows may have changed since.
        if (this.lastCheckFrame != C_Canvas.frameTime) {
            int i;
            int weighted;
            this.lastCheckFrame = C_Canvas.frameTime;
            // The first window checked in a new frame resets the totals, so the percentage covers
            // every window counted in that frame.
            if (BackgroundWindow.lastProcessedAt != this.lastCheckFrame) {
                BackgroundWindow.lastProcessedAt = this.lastCheckFrame;
                BackgroundWindow.loadHitCount = 0;
                BackgroundWindow.pendingLoadTotal = 0;
            }
            if (this.background != null) {
                if (this.background.primaryRef != null) {
                    if (ResourceCache.isImageLoaded(this.background.primaryRef)) {
                        BackgroundWindow.loadHitCount++;
                    } else {
                        BackgroundWindow.pendingLoadTotal++;
                    }
                }
                if (this.background.secondaryRef != null) {
                    if (ResourceCache.isImageLoaded(this.background.secondaryRef)) {
                        BackgroundWindow.loadHitCount++;
                    } else {
                        BackgroundWindow.pendingLoadTotal++;
                    }
                }
            }
            for (i = 0; i < this.resourceNames.length; i++) {
                if (ResourceCache.isResourceReady(this.resourceNames[i])) {
                    BackgroundWindow.loadHitCount++;
                } else {
                    BackgroundWindow.pendingLoadTotal++;
                }
            }
            // Uses the shared pending total so far, including earlier windows in this frame,
            // before style and cache counts are added.
            this.ready = BackgroundWindow.pendingLoadTotal == 0;
            // The style at styleIndex must be a DefaultStyle. If the session has that style, its
            // checkbox hits count as loaded and its misses as pending; otherwise all of them count
            // as pending.
            DefaultStyle styleSet = (DefaultStyle) GameMain.instance.sessionTimer.getStyle(
                    this.styleIndex);
            CheckBoxCounts counts = styleSet.countCheckBoxes();
            if (GameMain.instance.sessionTimer.hasStyle(
                    this.styleIndex)) {
                BackgroundWindow.loadHitCount += counts.hits;
                BackgroundWindow.pendingLoadTotal += counts.misses;
            } else {
                BackgroundWindow.pendingLoadTotal += counts.hits + counts.misses;
            }
            BackgroundWindow.pendingLoadTotal += ResourceCache.instance.getPendingCount();
            // progress = (hits + 1) * 90 / (hits + pending + 1) + 10 in integer maths, so the + 1
            // terms avoid division by zero and the result stays in 10..100. With no pending units
            // it is exactly 100; 3 hits and 5 pending give 360 / 9 + 10 = 50.
            weighted = (BackgroundWindow.loadHitCount + 1) * 90;
            BackgroundWindow.loadProgress = weighted / (BackgroundWindow.loadHitCount
                    + BackgroundWindow.pendingLoadTotal + 1) + 10;
            if (BackgroundWindow.loadProgress == 100) {
                // Needs content to exist; every caller in this class checks that content is
                // non-null before calling isEnabled.
                this.content.setStickyBottom(false);
            }
        }
        return BackgroundWindow.loadProgress;
    }

    /**
     * Checks whether the content page is not suspended.
     */
    public boolean isVisible() {
        boolean bl = false;
        if (this.content != null) {
            Persistable source = this.content.getLoaded();
            if (source != null) {
                // The loaded source must be a MarkupPage or null; the paint branch calls this only
                // after checking that type.
                bl = !((MarkupPage) source).isSuspended();
            }
        }
        return bl;
    }

    /**
     * Checks whether the background is one of the load-map images.
     */
    public boolean getLimit() {
        // True only when the primary background is a NamedSize with one of the two load-map names.
        if (this.background != null && this.background.primaryRef instanceof NamedSize) {
            String name = ((NamedSize) this.background.primaryRef).name;
            if ("!LoadMap.jpg".equals(name)
                    || "!LoadMap512.jpg".equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the content's primary resource, or lowerChild when it is null.
     * Also sets the renderer's limit from that widget's height.
     */
    @Override
    public Widget getLeft() {
        Widget upperWidget = null;
        // The top limit is 0 while the canvas has pending work or the content is still loading,
        // and null is returned.
        if (C_Canvas.hasPending()) {
            this.renderer.setLimit(0);
        } else if (this.content != null && this.content.isViewOpen() && this.isEnabled() != 100) {
            this.renderer.setLimit(0);
        } else {
            upperWidget = this.content != null ? this.content.getTitleWidget() : null;
            if (upperWidget == null) {
                upperWidget = this.lowerChild;
            }
            if (upperWidget == null) {
                this.renderer.setLimit(0);
            } else {
                // The limit is the part of the widget's height below this window's top: a height
                // of 60 gives 40 with top2 at 20, 0 with top2 at 80, and 60 when top2 is 0 or
                // less.
                this.contentHeight = upperWidget.getHeight();
                if (this.top2 > 0) {
                    if (this.top2 > this.contentHeight) {
                        this.renderer.setLimit(0);
                    } else {
                        this.renderer.setLimit(this.contentHeight - this.top2);
                    }
                } else {
                    this.renderer.setLimit(this.contentHeight);
                }
            }
        }
        return upperWidget;
    }

    /**
     * Returns the content's secondary resource, or upperChild when it is null.
     * Also sets the renderer's bottom margin from the space below this window.
     */
    @Override
    public Widget getRight2() {
        Widget lowerWidget = null;
        // Runs only when there is no content, the view is closed or loading has finished;
        // otherwise no margin is set and null is returned.
        if (this.content == null || !this.content.isViewOpen() || this.isEnabled() == 100) {
            lowerWidget = this.content != null ? this.content.getMenuWidget() : null;
            if (lowerWidget == null) {
                lowerWidget = this.upperChild;
            }
            if (lowerWidget != null) {
                this.height2 = lowerWidget.getHeight();
                // The margin is the part of the lower widget's height that does not fit below this
                // window. With a view height of 800, top2 at 600 and height4 at 150, 50 pixels
                // remain, so an 80-pixel widget gives a margin of 30 and a 40-pixel widget gives
                // 0.
                int spaceBelow = GameMain.instance.screen.getViewHeight()
                        - this.top2 - this.height4;
                if (spaceBelow > 0) {
                    if (spaceBelow > this.height2) {
                        this.renderer.setBottomMargin(0);
                    } else {
                        this.renderer.setBottomMargin(this.height2 - spaceBelow);
                    }
                } else {
                    this.renderer.setBottomMargin(this.height2);
                }
            }
        }
        return lowerWidget;
    }

    @Override
    public void arrange() {
        // Starts the forward animation, and relayout starts the reverse one.
        this.motion.setPhase(AnimationPhase.START_TO_END);
    }

    @Override
    public void relayout() {
        this.motion.setPhase(AnimationPhase.END_TO_START);
    }

    @Override
    public boolean isFocusable() {
        // Focusable when the content is modal or the animation has reached its END phase.
        return this.content != null && this.content.isModal()
                || this.motion.getPhase() == AnimationPhase.END;
    }

    @Override
    public boolean isEnabled2() {
        // True only while the animator is in its START phase.
        return this.motion.getPhase() == AnimationPhase.START;
    }

    @Override
    public float getScale() {
        return this.animProgress;
    }

    @Override
    public String toString() {
        return "CLASS{21}";
    }

}
