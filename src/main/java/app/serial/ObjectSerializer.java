/*
 * Converts widgets to and from a versioned stream as one type byte, followed by fields the widget
 * itself writes and reads, but only when that byte is positive. write() asks typeOf() for the
 * number and then lets the widget write its fields. read() reads the byte, builds an empty widget
 * through create() with the given Style, and lets that widget read its fields. typeOf() and
 * create() form a paired table: each number typeOf() can return builds the same class in create(),
 * so a round trip gives back a widget of the same type. Failures on either side are logged and
 * swallowed rather than thrown, and readOrDefault() turns a null result into a placeholder label.
 */
package app.serial;

import app.codec.DebugUtil;
import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;
import app.format.Style;
import app.widget.Box;
import app.widget.Clock;
import app.widget.Countdown;
import app.widget.Marker;
import app.widget.Spacer;
import app.widget.TextField;
import app.widget.TextLabel;
import app.overlay.FpsOverlay;
import app.overlay.MemoryOverlay;
import app.ui.widget.CarouselView;
import app.ui.widget.ChatView;
import app.ui.widget.CheckChatButton;
import app.ui.widget.CoinShower;
import app.ui.widget.ComboBox;
import app.ui.widget.CountdownText;
import app.ui.widget.DragDropWidget;
import app.ui.widget.FrameAnimator;
import app.ui.widget.ImageSwitcher;
import app.ui.widget.LazyLoadGroup;
import app.ui.widget.PaddedFrame;
import app.ui.widget.ParticleBackdrop;
import app.ui.widget.ProgressBar;
import app.ui.widget.ProgressBarBase;
import app.ui.widget.ProgressBarScore;
import app.ui.widget.ProgressBarSplit;
import app.ui.widget.ProgressBarStack;
import app.ui.widget.SlotMachine;
import app.ui.widget.SpriteAnimation;
import app.ui.widget.StyledFrame;
import app.ui.widget.StyledWidget;
import app.ui.widget.SwipeContainer;
import app.ui.widget.ToggleWidget;
import app.ui.widget.ValueSlider;
import app.ui.widget.ValueView;
import app.ui.widget.VirtualList;
import app.ui.widget.WrappedPanel;
import app.ui.widget2.BackedLabel;
import app.ui.widget2.CanvasWidget;
import app.ui.widget2.FramedView;
import app.ui.widget2.GridContainer;
import app.ui.widget2.GroupContainer;
import app.ui.widget2.ImageGroup;
import app.ui.widget2.KeyedView;
import app.ui.widget2.PGroup;
import app.ui.widget2.RatioBox;
import app.ui.widget2.ScrollBox;
import app.ui.widget2.ScrollPane;
import app.ui.widget2.SlotBox;
import app.ui.widget2.SwitchingPane;
import app.ui.widget2.TabGroup;
import app.ui.widget2.TriPaneColumnLayout;

import start.MainActivity;

/**
 * Writes and reads widgets as a type byte followed by the widget's own fields.
 */
public class ObjectSerializer {

    // -1 stands for null, -2 for a type that has no number
    private static byte typeOf(Widget w) {
        // Starts at -2 so that a non-null widget matching no branch falls through to the final
        // else, is logged, and is written as -2, which create() on the reading side turns into an
        // error label.
        byte n = -2;
        if (w == null) {
            n = -1;
        } else if (w instanceof TextLabel) {
            n = 1;
        } else if (w instanceof Box) {
            n = 2;
        } else if (w instanceof Spacer) {
            n = 3;
        } else if (w instanceof Marker) {
            n = 20;
        } else if (w instanceof Clock) {
            n = 23;
        } else if (w instanceof TextField) {
            n = 34;
        } else if (w instanceof Countdown) {
            n = 46;
        } else if (w instanceof ValueSlider) {
            n = 29;
        } else if (w instanceof CheckChatButton) {
            n = 6;
        } else if (w instanceof StyledWidget) {
            n = 33;
        } else if (w instanceof ToggleWidget) {
            n = 7;
        } else if (w instanceof ComboBox) {
            n = 8;
        } else if (w instanceof app.ui.widget.TextLabel) {
            n = 9;
        } else if (MainActivity.getExtensions().isTertiaryExtension(w)) {
            n = 10;
        } else if (w instanceof ProgressBar) {
            n = 22;
        } else if (w instanceof ProgressBarSplit) {
            n = 37;
        } else if (w instanceof SlotMachine) {
            n = 47;
        } else if (w instanceof ValueView) {
            n = 52;
        } else if (w instanceof ParticleBackdrop) {
            n = 53;
        } else if (w instanceof CoinShower) {
            n = 54;
        } else if (w instanceof ImageSwitcher) {
            n = 55;
        } else if (w instanceof FrameAnimator) {
            n = 56;
        } else if (w instanceof ProgressBarStack) {
            n = 57;
        } else if (w instanceof ProgressBarScore) {
            n = 58;
        } else if (w instanceof GroupContainer) {
            n = 59;
        } else if (w instanceof SpriteAnimation) {
            n = 61;
        } else if (w instanceof CarouselView) {
            n = 62;
        } else if (w instanceof LazyLoadGroup) {
            n = 63;
        } else if (w instanceof RatioBox) {
            n = 64;
        } else if (w instanceof GridContainer) {
            n = 65;
        } else if (w instanceof VirtualList) {
            n = 66;
        } else if (w instanceof DragDropWidget) {
            n = 67;
        } else if (w instanceof SwipeContainer) {
            n = 69;
        } else if (w instanceof PaddedFrame) {
            n = 70;
        } else if (w instanceof CountdownText) {
            n = 71;
        } else if (MainActivity.getExtensions().isPrimaryExtension(w)) {
            n = 25;
        } else if (MainActivity.getExtensions().isSecondaryExtension(w)) {
            n = 26;
        } else if (w.getClass() == ProgressBarBase.primaryClass) {
            n = 38;
        } else if (w.getClass() == ProgressBarBase.secondaryClass) {
            n = 39;
        } else if (w.getClass() == ProgressBarBase.tertiaryClass) {
            n = 40;
        } else if (w.getClass() == ProgressBarBase.quaternaryClass) {
            n = 41;
        } else if (w.getClass() == ProgressBarBase.quinaryClass) {
            n = 42;
        } else if (w.getClass() == ProgressBarBase.senaryClass) {
            n = 43;
        } else if (w.getClass() == ProgressBarBase.septenaryClass) {
            n = 44;
        } else if (w.getClass() == ProgressBarBase.octonaryClass) {
            n = 45;
        } else if (w instanceof ChatView) {
            n = 31;
        } else if (w instanceof StyledFrame) {
            n = 32;
        } else if (w instanceof SwitchingPane) {
            n = 28;
        } else if (w instanceof TabGroup) {
            n = 24;
        } else if (w instanceof BackedLabel) {
            n = 21;
        } else if (w instanceof PGroup) {
            n = 11;
        } else if (w instanceof WrappedPanel) {
            n = 19;
        } else if (w instanceof ScrollPane) {
            n = 12;
        } else if (w instanceof SlotBox) {
            n = 13;
        } else if (w instanceof CanvasWidget) {
            n = 5;
        } else if (w instanceof TriPaneColumnLayout) {
            n = 18;
        } else if (w instanceof FramedView) {
            n = 27;
        } else if (w instanceof ScrollBox) {
            n = 36;
        } else if (w instanceof KeyedView) {
            n = 30;
        } else if (w instanceof ImageGroup) {
            n = 35;
        } else if (w instanceof FpsOverlay) {
            n = 14;
        } else if (w instanceof MemoryOverlay) {
            n = 16;
        } else {
            // Reached only for a non-null widget that matched nothing; the message includes both
            // its class and its toString() to help diagnosis, and n stays -2.
            DebugUtil.logMessage("P_Number.class", "Неопознанный тип (" + w.getClass() + ")" + "подробнее(" + w + ")");
        }
        return n;
    }

    // Returns null for -1 and 68
    private static Widget create(byte n, Style style) {
        // Maps a type byte to a new, empty widget built with the given style, and read() fills in
        // its fields afterwards when the byte is positive.
        try {
            Widget w = null;
            switch (n) {
                case -1:
                case 68:
                    break;
                // -2 comes from a writer whose typeOf() found no number for the widget; a labelled
                // placeholder is returned instead of null, and read() skips readFields because -2
                // is not positive, which matches the writer writing no fields.
                case -2:
                    DebugUtil.logMessage("P_Number.class", "Ошибка на другой стороне!");
                    w = new TextLabel("Error" + "НаДругойСтороне", style);
                    break;
                // typeOf() never returns 0, so this value is logged and replaced by a placeholder
                // label, and no fields are read after it.
                case 0:
                    DebugUtil.logMessage("P_Number.class", "Запрещённое состояние!");
                    w = new TextLabel("Error" + "000", style);
                    break;
                case 1:
                    w = new TextLabel(style);
                    break;
                case 2:
                    w = new Box(style);
                    break;
                case 3:
                    w = new Spacer(style);
                    break;
                case 5:
                    w = new CanvasWidget(style);
                    break;
                case 6:
                    w = new CheckChatButton(style);
                    break;
                case 7:
                    w = new ToggleWidget(style);
                    break;
                case 8:
                    w = new ComboBox(style);
                    break;
                case 9:
                    w = new app.ui.widget.TextLabel(style);
                    break;
                case 10:
                    // Numbers 10, 25 and 26 are built by the extension registry rather than a
                    // constructor, mirroring the isTertiaryExtension, isPrimaryExtension and
                    // isSecondaryExtension checks in typeOf().
                    w = MainActivity.getExtensions().createTertiaryExtension(style);
                    break;
                case 11:
                    w = new PGroup(style);
                    break;
                case 12:
                    w = new ScrollPane(style);
                    break;
                case 13:
                    w = new SlotBox(style);
                    break;
                case 14:
                    w = new FpsOverlay(style);
                    break;
                case 16:
                    w = new MemoryOverlay(style);
                    break;
                case 18:
                    w = new TriPaneColumnLayout(style);
                    break;
                case 19:
                    w = new WrappedPanel(style);
                    break;
                case 20:
                    w = new Marker(style);
                    break;
                case 21:
                    w = new BackedLabel(style);
                    break;
                case 22:
                    w = new ProgressBar(style);
                    break;
                case 23:
                    w = new Clock(style);
                    break;
                case 24:
                    w = new TabGroup(style);
                    break;
                case 25:
                    w = MainActivity.getExtensions().createPrimaryExtension(style);
                    break;
                case 26:
                    w = MainActivity.getExtensions().createSecondaryExtension(style);
                    break;
                case 27:
                    w = new FramedView(style);
                    break;
                case 28:
                    w = new SwitchingPane(style);
                    break;
                case 29:
                    w = new ValueSlider(style);
                    break;
                case 30:
                    w = new KeyedView(style);
                    break;
                case 31:
                    w = new ChatView(style);
                    break;
                case 32:
                    w = new StyledFrame(style);
                    break;
                case 33:
                    w = new StyledWidget(style);
                    break;
                case 34:
                    w = new TextField(style);
                    break;
                case 35:
                    w = new ImageGroup(style);
                    break;
                case 36:
                    w = new ScrollBox(style);
                    break;
                case 37:
                    w = new ProgressBarSplit(style);
                    break;
                case 38:
                    // Class.newInstance() uses the no-argument constructor, so the style argument
                    // is not passed to these eight types; a missing or inaccessible constructor
                    // raises the checked exceptions caught at the end of this method.
                    w = (Widget) ProgressBarBase.primaryClass.newInstance();
                    break;
                case 39:
                    w = (Widget) ProgressBarBase.secondaryClass.newInstance();
                    break;
                case 40:
                    w = (Widget) ProgressBarBase.tertiaryClass.newInstance();
                    break;
                case 41:
                    w = (Widget) ProgressBarBase.quaternaryClass.newInstance();
                    break;
                case 42:
                    w = (Widget) ProgressBarBase.quinaryClass.newInstance();
                    break;
                case 43:
                    w = (Widget) ProgressBarBase.senaryClass.newInstance();
                    break;
                case 44:
                    w = (Widget) ProgressBarBase.septenaryClass.newInstance();
                    break;
                case 45:
                    w = (Widget) ProgressBarBase.octonaryClass.newInstance();
                    break;
                case 46:
                    w = new Countdown(style);
                    break;
                case 47:
                    w = new SlotMachine(style);
                    break;
                // 48 to 51 also build a ValueView, although typeOf() only ever writes 52 for it.
                case 48:
                case 49:
                case 50:
                case 51:
                case 52:
                    w = new ValueView(style);
                    break;
                case 53:
                    w = new ParticleBackdrop(style);
                    break;
                case 54:
                    w = new CoinShower(style);
                    break;
                case 55:
                    w = new ImageSwitcher(style);
                    break;
                case 56:
                    w = new FrameAnimator(style);
                    break;
                case 57:
                    w = new ProgressBarStack(style);
                    break;
                case 58:
                    w = new ProgressBarScore(style);
                    break;
                case 59:
                    w = new GroupContainer(style);
                    break;
                // 60 also builds a SpriteAnimation, although typeOf() writes 61 for it.
                case 60:
                case 61:
                    w = new SpriteAnimation(style);
                    break;
                case 62:
                    w = new CarouselView(style);
                    break;
                case 63:
                    w = new LazyLoadGroup(style);
                    break;
                case 64:
                    w = new RatioBox(style);
                    break;
                case 65:
                    w = new GridContainer(style);
                    break;
                case 66:
                    w = new VirtualList(style);
                    break;
                case 67:
                    w = new DragDropWidget(style);
                    break;
                case 69:
                    w = new SwipeContainer(style);
                    break;
                case 70:
                    w = new PaddedFrame(style);
                    break;
                case 71:
                    w = new CountdownText(style);
                    break;
                // Any other number, including the gaps 4, 15 and 17, is logged and becomes a
                // TextLabel naming the number. For a positive value such as 4, read() then calls
                // readFields on that TextLabel, so the label reads the bytes that follow; for a
                // negative value such as -5, no fields are read.
                default:
                    DebugUtil.logMessage("P_Number.class", "Неопознанный номер принятого класса(" + n + ")");
                    w = new TextLabel("Error" + "Тип№" + n, style);
                    break;
            }
            return w;

        } catch (InstantiationException e) {
            // Both reflective failures are rethrown unchecked, and read() catches them as
            // Exception, logs them and returns null, so a failure for 38 to 45 reaches callers as
            // a null widget.
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * For example, a byte of 22 yields a new ProgressBar whose readFields consumes its own data,
     * while -1 yields null with nothing more read from the stream.
     */
    public static Widget read(VersionedReader reader, Style style) {
        Widget widget = null;
        try {
            byte n = reader.readByte();
            widget = create(n, style);
            // A null widget or a number below 1 means no fields were written, matching write().
            if (widget != null && n > 0) {
                widget.readFields(reader);
            }
        } catch (Exception e) {
            // Failures from the reader or from a widget's readFields are logged and swallowed, and
            // the method returns whatever widget existed at that point: null if create() had not
            // finished, or a partly filled widget if readFields threw.
            DebugUtil.logErrorWithMessage("P_Number.class", e, "Ошибка ввода.");
        }
        return widget;
    }

    /**
     * Writes the type byte from typeOf() and, only for positive numbers, the widget's own fields,
     * so null writes just -1 and an unknown type writes just -2; read() handles both without
     * reading fields.
     */
    public static void write(VersionedWriter writer, Widget widget) {
        try {
            byte n = typeOf(widget);
            writer.writeByte(n);
            // n is positive only for a non-null widget that matched a branch in typeOf(), and
            // readFields in read() must consume exactly what writeFields produces here, or every
            // later value in the stream is misread.
            if (n > 0 && widget != null) {
                widget.writeFields(writer);
            }
        } catch (Exception e) {
            // Errors are logged and not rethrown, so a caller cannot tell from this method whether
            // the widget was written in full.
            DebugUtil.logErrorWithMessage("P_Number.class", e, "Ошибка вывода.");
        }
    }

    /**
     * Behaves like read() but never returns null: a null result, whether from byte -1 or 68 or
     * from a failure before create() returned, is replaced by a TextLabel with the text NULL,
     * built without a Style.
     */
    public static Widget readOrDefault(VersionedReader reader, Style style) {
        Widget result = read(reader, style);
        return result == null ? new TextLabel("NULL") : result;
    }

    @Override
    public String toString() {
        // Returns a fixed string that does not depend on any state.
        return "CLASS{56}";
    }
}
