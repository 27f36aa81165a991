package app.ui.widget2;

import Platform.Browser.C_Canvas;
import Platform.graphics.Image;
import Platform.picker.ImagePicker;
import Platform.picker.camera.CameraPicker;
import app.Debug;
import app.core.Content;
import app.core.ContentSerializer;
import app.expr.eval.Element2;
import app.core.Graphics;
import app.expr.eval.ValueList;
import app.expr.value.IntValue;
import app.expr.value.StringValue;
import app.event.ActionCodes;
import app.event.EventHandler;
import app.format.Style;
import app.format.Styles;
import app.io.DataReader;
import app.io.DataWriter;
import app.handler.Sized;
import app.runtime.Session;
import app.ui.ContentWidget;
import app.serial.Stateful;
import app.serial.Widget;
import lib.media.ImageLoader;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

public class CanvasWidget extends ContentWidget implements Stateful {
    /**
     * Shared by every instance, so generated "%" keys never repeat within the process even when
     * the clock does not move.
     */
    static AtomicLong lastTimestamp = new AtomicLong();
    public Content content;
    private boolean needsLoad = true;
    public boolean changed = false;
    boolean showLoading = false;
    private int storedWidth = 0;
    private int storedHeight = 0;
    public boolean checked = false;
    int lastWidth = 0;
    int lastHeight = 0;
    boolean invalidated = false;
    boolean painted = false;
    private String source = null;
    private Content loaded = null;

    public CanvasWidget() {
        this(Styles.DEFAULT);
    }

    public CanvasWidget(Style style) {
        super(style);
    }

    public CanvasWidget(DataReader reader) throws IOException {
        this();
        read(reader);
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
     * Sources starting with "%" are generated keys and are never loaded; "@" sources send an
     * event; any other source is loaded as an image.
     */
    private void load(int size, boolean visible) {
        if (!needsLoad) {
            if (this.source == null) {
                // reserve a timestamp no other instance has taken as a unique source key
                long now = System.currentTimeMillis();
                // Moves the value forward one millisecond at a time until compareAndSet wins with
                // a value greater than the last one stored.
                for (long last = lastTimestamp.get(); last >= now || !lastTimestamp.compareAndSet(last, now); last = lastTimestamp.get(), now += 1L) {}
                this.source = "%" + now;
                // Content given through setContent becomes visible once it has its generated key.
                content = loaded;
                return;
            }
        } else if (this.source == null) {
            loaded = null;
        } else if (this.source.charAt(0) != '%') {
            if (this.source.charAt(0) == '@') {
                if (visible) {
                    // "@code.type(args)" sends a message instead of loading an image
                    int dot = this.source.indexOf('.');
                    int paren = this.source.indexOf('(');
                    if (dot == -1) {
                        Debug.error(this,
                                "\u041d\u0435\u043d\u0430\u0439\u0434\u0435\u043d\u0430 \u0442\u043e\u0447\u043a\u0430 \u0432 \u0438\u043c\u0435\u043d\u0438 \u0444\u0430\u0439\u043b\u0430! \u0418\u043c\u044f \u0444\u0430\u0439\u043b\u0430\"="
                                + this.source + "\"");
                    } else {
                        if (paren < 0) {
                            paren = this.source.length();
                        }
                        // Text between "@" and the first dot names the code; text from after the
                        // dot up to the opening parenthesis, or to the end, names the type.
                        int code = ActionCodes.lookup(this.source.substring(1, dot));
                        dot++;
                        int type = ActionCodes.lookup(this.source.substring(dot, paren));
                        int start = paren + 1;
                        int comma = this.source.indexOf(',', start);
                        Object argument;
                        // Comma-separated arguments become a list of ints, and the last one drops
                        // the final character, taken to be ")": "@a.b(1,2)" gives 1 and 2. A value
                        // that is not a number throws NumberFormatException.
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
                            argument = close > 0 ? new IntValue(Integer.parseInt(this.source.substring(start, close))) : null;
                        }
                        Element2.root.handleEvent(new Element2(Element2.root, code, type, argument));
                        // The message is sent only once; needsLoad stays false until the source is
                        // set again.
                        needsLoad = false;
                        changed = true;
                    }
                }
            } else {
                loaded = ImageLoader.instance.load(this.source, size, visible);
            }
        }
    }

    public void setContent(Content loaded) {
        synchronized (this) {
            needsLoad = false;
            this.loaded = loaded;
            changed = true;
            return;
        }
    }

    public void copyFrom(CanvasWidget other) {
        if (other != null) {
            content = other.content;
        }
    }

    public void setSource(String source) {
        synchronized (this) {
            this.source = source;
            needsLoad = true;
            changed = true;
            return;
        }
    }

    public void setActive(boolean active) {
        if (content instanceof EmbeddedView) {
            ((EmbeddedView) content).setActive(active);
        }
    }

    @Override
    public void handleEvent(Element2 event) {
        if (id == event.code) {
            if (event.type == ActionCodes.ACTION_PICK_IMAGE) {
                new ImagePicker(this);
                return;
            }
            if (event.type == ActionCodes.ACTION_CAPTURE_IMAGE) {
                new CameraPicker(this);
                return;
            }
            if (event.type == ActionCodes.ACTION_SET_CONTENT) {
                // Returns the previous loaded content in key before any replacement.
                event.key = this.loaded;
                if (event.value instanceof Content) {
                    setContent((Content) event.value);
                }
                return;
            }
        }
        if (event.type == ActionCodes.ACTION_INVALIDATE && delegate != null) {
            invalidated = true;
        } else if ((event.type == ActionCodes.ACTION_RELOAD || event.type == ActionCodes.ACTION_RELOAD_ALL)
                && (event.code == getCurrentViewId() || event.code == ActionCodes.ACTION_UNDERSCORE_ALL
                || event.code == ActionCodes.ACTION_UNDERSCORE_THIS || event.code == ActionCodes.ACTION_UNDERSCORE_ROOT)) {
            if (event.value instanceof StringValue) {
                // A string value replaces the source, clears the session cache and forces a new
                // load on the next event.
                synchronized (this) {
                    source = ((StringValue) event.value).text;
                    Session.cache.clear();
                    this.loaded = null;
                    needsLoad = true;
                    return;
                }
            }
            if (event.value instanceof EmbeddedView) {
                synchronized (this) {
                    if (((EmbeddedView) event.value).hasTransition() && event.transition != null) {
                        event.transition.onReplace(this, this.loaded instanceof EmbeddedView ? (EmbeddedView) this.loaded : null, (EmbeddedView) event.value);
                    }
                    // An embedded view is used at once as both content and loaded, and replaces
                    // any earlier view after the transition is run.
                    content = this.loaded = (EmbeddedView) event.value;
                    Session.repaintMode = 3;
                    needsLoad = false;
                    return;
                }
            }
            Debug.error(this,
                    "\u041d\u0435\u043f\u0440\u0430\u0432\u0435\u043b\u044c\u043d\u044b\u0439 \u0442\u0438\u043f \u043f\u043e\u0440\u0430\u043c\u0435\u0442\u0440\u0430 \u0434\u043b\u044f \u0441\u0430\u043e\u0431\u0449\u0435\u043d\u0438\u044f MSG_RELOAD. xcP.cParametres="
                    + Debug.describe(event.value));
            return;
        }
        super.handleEvent(event);
        try {
            event.translate(offsetX, offsetY);
            try {
                synchronized (this) {
                    // Falls back to the stored size when the layout has given no width.
                    if (width == 0) {
                        width = storedWidth;
                        height = storedHeight;
                    }
                    if (event.type == ActionCodes.ACTION_PAINT) {
                        this.painted = true;
                    }
                    // Runs on every event that reaches this point; only a paint makes the load
                    // visible, and that stays true from then on.
                    load(-1, this.painted);
                    if (this.loaded != null && content != this.loaded) {
                        content = this.loaded;
                    }
                    if (event.type == ActionCodes.ACTION_PAINT) {
                        // keep the loading animation frames cached
                        for (int i = 0; i < 9; i++) {
                            ImageLoader.instance.getImage(Session.loadingFrames.getFrame(i), false);
                        }
                    }
                    if (content == null) {
                        if (showLoading && event.type == ActionCodes.ACTION_PAINT && event.value instanceof Graphics) {
                            // Picks one of 9 frames, changing every 50 ms.
                            String frame = Session.loadingFrames.getFrame((int) (System.currentTimeMillis() / 50L % 9L));
                            Image image = ImageLoader.instance.getImage(frame, false);
                            Graphics graphics = event.getGraphics();
                            int size = Math.min(width, height) * 2 / 3;
                            graphics.drawImage(frame, image, (width - size) / 2, (height - size) / 2, size, size);
                        }
                    } else {
                        if (event.type == ActionCodes.ACTION_PAINT && event.value instanceof Graphics) {
                            if (invalidated || focus.isActive()) {
                                Graphics graphics = event.getGraphics();
                                graphics.setColor(16777130);
                                graphics.drawRect(-1, -1, width + 2, height + 2);
                            }
                            invalidated = false;
                        }
                        if (content instanceof Sized) {
                            // Sized content sets the widget's size, which can cause the
                            // size-change repaint below.
                            width = ((Sized) content).getWidth();
                            height = ((Sized) content).getHeight();
                        }
                        if (content instanceof EventHandler) {
                            ((EventHandler) content).handleEvent(event);
                        } else if (event.type == ActionCodes.ACTION_PAINT && content instanceof Image) {
                            if (((Image) content).isLoaded()) {
                                event.getGraphics().drawImage(source, (Image) content, 0, 0);
                            } else {
                                event.getGraphics().drawString("img", 0, 0);
                            }
                        }
                    }
                    // A size change asks for repaint mode 4, except when the loaded content is an
                    // embedded view.
                    if (lastWidth != width || lastHeight != height) {
                        lastWidth = width;
                        lastHeight = height;
                        if (!(this.loaded instanceof EmbeddedView)) {
                            Session.repaintMode = 4;
                        }
                    }
                }
                if (event.type == ActionCodes.ACTION_QUERY_FOCUS && delegate != null && event.key == null) {
                    event.key = ActionCodes.RESULT_YES;
                }
                if (event.code == id) {
                    System.out.println(">>>>" + event);
                    delegate.handleEvent(event);
                }
            } finally {
                // Undoes the earlier translate so the caller gets the event coordinates back even
                // when a handler throws.
                event.translate(-offsetX, -offsetY);
            }
        } finally {
            // plain images are not kept between events
            if (source != null && (this.loaded instanceof Image || content instanceof Image) && source.charAt(0) != '%') {
                this.loaded = null;
                content = null;
            }
        }
    }

    @Override
    public void read(DataReader reader) throws IOException {
        super.read(reader);
        source = reader.readString();
        loaded = ContentSerializer.read(reader);
        // Content is used as it was read only when there is no source; with a source it is loaded
        // again.
        if (source == null && loaded != null) {
            needsLoad = false;
        } else {
            needsLoad = true;
        }
        // Size is present from version 17 on, and height only when the width is positive; write
        // follows the same rule.
        if (reader.version >= 17) {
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
    public void write(DataWriter writer) throws IOException {
        super.write(writer);
        writer.write(source);
        // Content is never written; null is always written in its place, so read gets no content
        // back and loads the source again.
        ContentSerializer.write(writer, null);
        if (writer.version >= 17) {
            writer.write(storedWidth);
            if (storedWidth > 0) {
                writer.write(storedHeight);
            }
        }
        if (writer.version >= 29) {
            writer.write(showLoading);
        }
    }

    public boolean isViewOpen() {
        // Open means the loaded content is an embedded view that is not closed.
        return getLoaded() instanceof EmbeddedView && !((EmbeddedView) getLoaded()).isClosed();
    }

    @Override
    public boolean isChecked() {
        return content instanceof Stateful ? ((Stateful) content).isChecked() : checked;
    }

    @Override
    public boolean isHighlighted() {
        return content instanceof Stateful ? ((Stateful) content).isHighlighted() : false;
    }

    public int getViewId() {
        return loaded instanceof EmbeddedView ? ((EmbeddedView) loaded).id : ActionCodes.ID_NONE;
    }

    public int getCurrentViewId() {
        synchronized (this) {
            int viewId;
            if (loaded != null && loaded instanceof EmbeddedView) {
                viewId = ((EmbeddedView) loaded).id;
            } else {
                viewId = ActionCodes.ID_NONE;
            }
            return viewId;
        }
    }

    public boolean isModal() {
        return content instanceof EmbeddedView ? ((EmbeddedView) content).isModal() : false;
    }

    public Widget getTitleWidget() {
        Widget widget = null;
        synchronized (this) {
            // No title is given while the canvas is open.
            if (!C_Canvas.isOpen() && content instanceof EmbeddedView) {
                widget = ((EmbeddedView) content).titleWidget;
            }
            return widget;
        }
    }

    public Widget getMenuWidget() {
        synchronized (this) {
            Widget widget;
            if (content instanceof EmbeddedView) {
                widget = ((EmbeddedView) content).menuWidget;
            } else {
                widget = null;
            }
            return widget;
        }
    }

    public Content getLoaded() {
        return loaded;
    }

    @Override
    public String toString() {
        return super.toString();
    }
}
