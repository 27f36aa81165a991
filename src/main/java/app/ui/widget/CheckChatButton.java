package app.ui.widget;

import Platform.Browser.C_Canvas;
import Platform.Images.DecodedImage;
import Platform.Images.TextRenderer;
import android.util.SparseBooleanArray;
import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;
import app.event.ActionCodes;
import app.event.EventListener;
import app.expr.eval.Element2;
import app.expr.value.BooleanValue;
import app.format.SimpleFormat;
import app.format.SizeStyle;
import app.format.StandardFormat;
import app.format.Style;
import app.layout.NamedSize;
import app.layout.PresetSize;
import app.layout.SizeRule;
import java.io.IOException;
import app.resourcecache.ResourceCache;

/**
 * Toggle button drawn as a check box. The checked state is kept per name code.
 */
public class CheckChatButton extends ToggleWidget implements EventListener {
    /**
     * Static and keyed by name code, so every button with the same name code shares one checked
     * state, and it survives widget re-creation.
     */
    private static final SparseBooleanArray checkStates = new SparseBooleanArray();

    protected SizeRule checkedIcon;
    protected SizeRule uncheckedIcon;
    float scale = 1; // for checkBox size. default =1
    int verticalOffset = 0;
    SimpleFormat font = new SimpleFormat("georgia.ttf", false, true, false, false, 4135182, (byte) 0, (byte) 0);

    /**
     * Default constructor using the standard preset style.
     */
    public CheckChatButton() {
        this(StandardFormat.PRESET_63);
    }

    /**
     * Constructor with a provided style.
     *
     * @param format style information to be used
     */
    public CheckChatButton(Style format) {
        super(format);
        defaultStyle = font;
        consumeEvents = true;
        // This replaces the font assigned two lines above.
        defaultStyle = StandardFormat.PRESET_56;
        setFontSize(22);
        background = normalImage = PresetSize.preset16;
        pressedImage = PresetSize.preset17;
        hoverImage = PresetSize.preset18;
        uncheckedIcon = PresetSize.preset28;
        checkedIcon = PresetSize.preset27;
    }

    /**
     * Sets the text height in pixels on the default text style and on every child: the scale of a
     * SizeStyle multiplies the renderer's base text size, so size / density gives that height.
     * Before the renderer has a view size the density is 0 and the styles are left as they are.
     */
    private void setFontSize(int size) {
        float density = TextRenderer.getDensity();
        if (density > 0) {
            defaultStyle = withScale(defaultStyle, size / density);
            for (int i = 0; i < children.getSize(); i++) {
                children.getItem(i).container = withScale(children.getItem(i).container, size / density);
            }
        }
    }

    /**
     * An outer SizeStyle is replaced rather than wrapped (its scale would be overridden anyway), so
     * repeated layouts do not stack layers; a child without a style keeps none.
     */
    private static Style withScale(Style style, float scale) {
        if (style == null) {
            return null;
        }
        if (style instanceof SizeStyle) {
            style = ((SizeStyle) style).base;
        }
        return new SizeStyle(scale, style);
    }

    private void setChecked(boolean checked) {
        checkStates.put(nameCode, checked);
    }

    private boolean isChecked() {
        // A name code that has never been set reads as unchecked.
        return checkStates.get(nameCode);
    }

    private boolean usesCheckStyle(Element2 base) {
        if (checkedIcon instanceof PresetSize && base.view.screen.resolver != null) {
            SizeRule rule = base.view.screen.resolver.getImage(((PresetSize) checkedIcon).presetId);
            if (rule instanceof NamedSize && "!Style/CheckBox/a5.png".equals(((NamedSize) rule).name)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void handleEvent(Element2 base) {
        if (base.code == ActionCodes.ACTION_UNDERSCORE_MOS) {
            int x = base.getAvailableWidth();
            // Pointer events outside the bounds are dropped before any state changes; the vertical
            // test includes the scroll delta.
            if (x < left2 || left2 + getWidth() < x) {
                return;
            }
            int y = base.getAvailableHeight() + getScrollDelta();
            if (y < top2 || top2 + getHeight() < y) {
                return;
            }
        }
        if (base.type == ActionCodes.ACTION_ALL) {
            int desiredSize = isEnabled();
            // Adds 10 percent of the box size, e.g. a 60 pixel box gives 66.
            minHeight = desiredSize + desiredSize / 10;
        }
        if ((base.code == nameCode || base.code == ActionCodes.ACTION_UNDERSCORE_THIS)
                && (base.type == ActionCodes.ACTION_VALUE || base.type == ActionCodes.ACTION_DEF)) {
            if (base.value instanceof BooleanValue) {
                setChecked(((BooleanValue) base.value).value);
            }
            // The current state is written back into base.key so a query reads the value after any
            // update.
            base.key = new BooleanValue(isChecked());
        }
        if (base.type == ActionCodes.ACTION_MCLICK) {
            setChecked(!isChecked());
        }
        super.handleEvent(base);
        if (base.type == ActionCodes.ACTION_ALL) {
            if (usesCheckStyle(base)) {
                // With this check image the font is scaled to 1.2 times the box size, and layout
                // is run again so it applies.
                setFontSize((int) (isEnabled() * 1.2f));
                super.handleEvent(base);
            }
            // The row is never shorter than the box; the extra space becomes verticalOffset.
            if (height4 < isEnabled()) {
                verticalOffset = (isEnabled() - height4) / 2;
                height4 = isEnabled();
            }
        }
        if (base.type == ActionCodes.ACTION_PAINT) {
            SizeRule rule;
            if (isChecked()) {
                rule = checkedIcon;
            } else {
                rule = uncheckedIcon;
            }
            int desiredSize = isEnabled();
            if (rule != null) {
                if (rule instanceof PresetSize) {
                    // Without a resolver the preset icon cannot be resolved, so nothing is drawn.
                    if (base.view.screen.resolver == null) {
                        return;
                    }
                    rule = base.view.screen.resolver.getImage(((PresetSize) rule).presetId);
                }
                if (rule instanceof NamedSize) {
                    String n = ((NamedSize) rule).name;
                    DecodedImage image = ResourceCache.instance.getImage(n, true);
                    if (image != null) {
                        // The box is centred vertically within the widget height.
                        base.view.screen.drawStringRect(n, image, left2, top2 + (height4 - desiredSize) / 2, desiredSize, desiredSize);
                    }
                }
            }
        }

    }

    /**
     * Reads the widget state from the stream.
     *
     * @param buffer_ input stream
     * @throws IOException if an input/output error occurs
     */
    @Override
    public void readFields(VersionedReader buffer_) throws IOException {
        super.readFields(buffer_);
        setChecked(buffer_.readBoolean());
        // Overrides whatever text colour the base class has read.
        setLimit(4135182);

        // Fields are version-gated: scale from version 73, icons from 75. Older streams keep the
        // defaults, and writeFields uses the same gates.
        if (buffer_.version >= 73) {
            scale = buffer_.readFloat();
        }
        if (buffer_.version >= 75) {
            uncheckedIcon = buffer_.getBackground(buffer_.readVarInt());
            checkedIcon = buffer_.getBackground(buffer_.readVarInt());
        }
    }

    /**
     * Writes the widget state to the stream.
     *
     * @param buffer_ output stream
     * @throws IOException if an input/output error occurs
     */
    @Override
    public void writeFields(VersionedWriter buffer_) throws IOException {
        super.writeFields(buffer_);
        buffer_.writeBoolean(isChecked());
        if (buffer_.version >= 73) {
            buffer_.writeFloat(scale);
        }
        if (buffer_.version >= 75) {
            buffer_.writeVarInt(buffer_.addBackground(uncheckedIcon));
            buffer_.writeVarInt(buffer_.addBackground(checkedIcon));
        }
    }

    /**
     * @return side length of the check box, derived from the smaller screen dimension.
     */
    public int isEnabled() {
        // For example, a 1000x1600 screen at scale 1 gives 1000 * 0.11 * 0.8 = 88 pixels.
        int dimension = (int) (Math.min(C_Canvas.screenSize.x,
                C_Canvas.screenSize.y) * 0.11f * 0.8f * scale);
        return dimension;

    }

    @Override
    public String toString() {
        return "CLASS{58}";
    }

}
