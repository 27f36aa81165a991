/*
 * A horizontal slider whose value is kept in a static SparseArray keyed by the widget's name code,
 * so sliders sharing a code share one value. Named events set or query the value and its bounds. A
 * mouse-down on the thumb starts a drag, and each move then shifts the value in proportion to the
 * pixel distance and notifies the attached script. Layout fixes the size and thumb inset, and
 * paint draws the bar, a track clipped at the thumb and the knob. Serialization adds images and
 * thumb scale only for newer format versions.
 */
package app.ui.widget;

import Platform.Browser.C_Canvas;

import android.util.SparseArray;

import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;
import app.event.ActionCodes;
import app.expr.eval.Element2;
import app.expr.eval.Point;
import app.expr.value.IntValue;
import app.expr.value.StringValue;
import app.format.Style;
import app.layout.BlankSize;
import app.layout.NullSize;
import app.layout.SizeRule;
import app.serial.NamedWidget;

import java.io.IOException;

public class ValueSlider extends NamedWidget {
    /**
     * Set when this widget is laid out and used when mapping value to pixels.
     */
    private int thumbInset;
    public SizeRule trackImage = new NullSize("!tb1.png");
    public SizeRule barImage = new NullSize("!tb0.png");

    public SizeRule knobImage = new BlankSize("!tb2.png");
    private int minValue = 0;
    private int maxValue;

    /**
     * Fraction of the height used as the inset at each end of the track. The thumb travels over
     * width3 minus twice that inset.
     */
    float thumbScale = 0.8f;
    // Slider values, keyed by the widget's name code
    private static final SparseArray valueStore =
            new SparseArray();
    private boolean dragging = false;
    /**
     * Stores only when the value differs, boxing the float into the shared store under this
     * widget's name code.
     */
    private void setValue(float value) {
        Float spot = (Float) valueStore.get(nameCode);
        if (spot == null || spot.floatValue() != value) {
            valueStore.put(nameCode, value);
        }
    }

    private float getValue() {
        Float spot = (Float)valueStore.get(nameCode);
        // A slider whose code has no stored value reads as 0.
        return spot == null ? 0 : spot.floatValue();
    }

    public ValueSlider(Style defaultStyle) {
        super(defaultStyle);
    }

    @Override
    public void handleEvent(Element2 event) {
        // The superclass handles the event first. Everything below works in widget-relative
        // coordinates, set on the next line and undone in the finally block.
        super.handleEvent(event);
        event.setPosition(left2,top2);
        try {
            if (event.code == nameCode || event.code == ActionCodes.ACTION_UNDERSCORE_THIS) {
                // Set-or-query. An IntValue or a numeric string replaces the value, a string that
                // fails to parse gives 0, and any other value leaves it unchanged. The result is
                // clamped to [minValue, maxValue] and returned rounded, so a dragged 7.6 is
                // reported as 8.
                if (event.type == ActionCodes.ACTION_VALUE || event.type == ActionCodes.ACTION_DEF) {
                    if (event.value instanceof IntValue) setValue(((IntValue) event.value).value);
                    if (event.value instanceof StringValue) {
                        try {
                            setValue(Integer.parseInt(((StringValue) event.value).value));
                        } catch (Exception e) {
                            setValue(0);
                        }
                    }
                    if (getValue() < minValue) setValue(minValue);
                    if (getValue() > maxValue) setValue(maxValue);
                    event.key = new IntValue((int) (getValue() + 0.5));
                    return;
                }
                // Each bound event changes the bound only when given an IntValue and always
                // reports the current bound. The stored value is not clamped again until the next
                // set or drag.
                if (event.type == ActionCodes.ACTION_MAX) {
                    if (event.value instanceof IntValue) maxValue = ((IntValue) event.value).value;
                    event.key = new IntValue(maxValue);
                    return;
                }
                if (event.type == ActionCodes.ACTION_MIN) {
                    if (event.value instanceof IntValue) minValue = ((IntValue) event.value).value;
                    event.key = new IntValue(minValue);
                    return;
                }

            }
            if(event.type == ActionCodes.ACTION_MDOWN){
                int x = event.getAvailableWidth();
                int y = event.getAvailableHeight();
                // The hit test uses the same thumb geometry as paint. With width3 200, height4 40,
                // thumbInset 32, value 50 and maxValue 100, v is 136 * 50 / 100 = 68, thumbPos is
                // 100 and thumbSize is 40 + 4 * 2 = 48. A press with x in [76, 124) and y in [0,
                // 40] therefore starts a drag.
                int v = (int)(((width3 - thumbInset * 2) * getValue()) / maxValue);
                int thumbPos = thumbInset + v;
                if (thumbPos < height4 / 2) {
                    thumbPos = height4 / 2;
                }
                int thumbSize = height4 + ((height4 / 9) * 2);
                // Dragging also requires the global ToggleWidget.animationsEnabled flag.
                if ((thumbPos - thumbSize / 2) <= x && (x < (thumbPos - thumbSize / 2) + thumbSize) && y >= 0 && y <= height4 && ToggleWidget.animationsEnabled)     {
                    dragging = true;
                } else {
                    dragging = false;
                }
            }
            if(event.type == ActionCodes.ACTION_MMOVI) {
                event.key = ActionCodes.INT_TWO;
            } else if (event.type == ActionCodes.ACTION_MON)           {
                // Dragging continues only while the global flag stays on.
                dragging = (dragging && ToggleWidget.animationsEnabled);
            } else if (event.type == ActionCodes.ACTION_MMOVE) {
                if(dragging) {
                    if (event.value instanceof Point) {
                        float oldValue = getValue();
                        // Converts the pixel movement to value units, so an x of 34 across a
                        // 136-pixel travel with maxValue 100 adds 25. The value stays a float, so
                        // small moves accumulate.
                        setValue(oldValue
                                + ((float) (((Point) event.value).x * maxValue)) / (width3 - thumbInset * 2));
                        if (getValue() < minValue) setValue(minValue);
                        if (getValue() > maxValue) setValue(maxValue);
                        // The script is told about the change only after clamping.
                        if (script != null) {
                            script.handleEvent(new Element2(ActionCodes.ACTION_UNDERSCORE_ALL, ActionCodes.ACTION_CHANG, null));
                        }
                    }
                    event.key = ActionCodes.INT_TWO;
                }
            } else
            if (event.type == ActionCodes.ACTION_ALL) {
                // Minimum height from the screen size
                int size = (int) (Math.max(C_Canvas.screenSize.getX(), C_Canvas.screenSize.getY()) * 0.048F);

                width3 = super.alignedWidthOf(event);
                height4 = super.alignedHeightOf(event);

                // Enforce reasonable lower bounds on the widget's size
                if (width3 < 40) width3 = 40;
                // Minimum height is 4.8% of the larger screen side, for example 92 on a 1920-pixel
                // screen.
                if (height4 < size) height4 = size;

                // Recomputed on every layout so the thumb mapping follows the current height; a
                // height of 40 with scale 0.8 gives 32.
                thumbInset = (int) (height4 * thumbScale);
            } else if (event.type == ActionCodes.ACTION_PAINT) {
                event.view.screen.drawElementAt(barImage,0,0,width3,height4);
                int v = (int) (((width3 - thumbInset * 2) * getValue()) / maxValue);
                int thumbPos = thumbInset + v;
                // The thumb center is held at least half the height from the left edge, the same
                // clamp the hit test uses.
                if (thumbPos < height4 / 2) {
                    thumbPos = height4 / 2;
                }
                // The track is drawn over the full bar only up to the thumb. popClip runs in
                // finally so the clip stack stays balanced if drawing throws.
                event.view.screen.pushClip(0,0,thumbPos,height4);
                try {
                    event.view.screen.drawElementAt(trackImage, 0, 0, width3, height4);
                } finally {
                    event.view.screen.popClip();
                }
                int thumbSize = height4 + ((height4 / 9) * 2);
                // The knob is a square 2/9 taller than the widget, counted in whole-pixel ninths,
                // centered on thumbPos and starting height4/9 above the top.
                event.view.screen.drawElementAt(knobImage, thumbPos - thumbSize/2, -(height4 / 9),
                        thumbSize , thumbSize);
            }
        } finally {
            event.setPosition(-left2,-top2);
        }
    }

    /**
     * Reads fields in the order writeFields writes them. Data before version 48 keeps minValue 0,
     * before 71 keeps the default images, and before 73 keeps the scale 0.8.
     */
    public void readFields(VersionedReader in) throws IOException {
        super.readFields(in);

        setValue(in.readInt());
        maxValue = in.readInt();
        if (in.version >= 48) {
            minValue = in.readInt();
        }
        if (in.version >= 71) {
            trackImage = in.getBackground(in.readVarInt());
            barImage = in.getBackground(in.readVarInt());
            knobImage = in.getBackground(in.readVarInt());
        }
        if (in.version >= 73) {
            thumbScale = in.readFloat();
        }
    }

    public void writeFields(VersionedWriter out) throws IOException {
        super.writeFields(out);        
        // The value is truncated to int on write, so a dragged 7.6 reloads as 7.
        out.writeInt((int) getValue());
        out.writeInt(maxValue);
        if (out.version >= 48) {
            out.writeInt(minValue);
        }
        if (out.version >= 71) {
            out.writeVarInt(out.addBackground(trackImage));
            out.writeVarInt(out.addBackground(barImage));
            out.writeVarInt(out.addBackground(knobImage));
        }
        if (out.version >= 73) {
            out.writeFloat(thumbScale);
        }
    }
}
