/*
 * Shows an integer. Its stored value lives in the static valuesByKey under nameCode, or in
 * localValue when nameCode is ACTION_EMPTY. setLimit stores a target and restarts the easing
 * clock. isEnabled moves the displayed number up towards the target over time and jumps straight
 * down when the target is lower. The text size is cached against TextRenderer.currentCycle().
 * KEY_VAL sets the target with count-up and KEY_VAL_NA sets it at once, and both put the stored
 * value in event.key.
 */
package app.ui.widget;

import android.util.SparseArray;

import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;
import app.event.ActionCodes;
import app.event.EventListener;
import app.expr.eval.ClipCanvas;
import app.expr.eval.Element2;
import app.expr.eval.Persistable;
import app.expr.value.IntValue;
import app.expr.value.StringValue;
import app.format.StandardFormat;
import app.format.Style;
import app.serial.NamedWidget;
import Platform.Images.TextRenderer;

import java.io.IOException;

/**
 * Shows an integer value. A rising value counts up on screen instead of jumping.
 * Values are shared per name code in {@link #valuesByKey}, unless the name code is empty.
 */
public class ValueView extends NamedWidget
    implements Persistable, EventListener {

    /**
     * Shared by every instance with the same nameCode and keyed by it; the values are boxed
     * Integers.
     */
    public static final SparseArray valuesByKey = new SparseArray();

    public ValueView() {
        this(StandardFormat.PRESET_1);
    }

    public ValueView(Style container) {

        super(container);
    }

    private int localValue = 0;
    private long lastUpdate = System.currentTimeMillis();
    private int displayed = 0;
    private String text = "0";

    /**
     * Width cannot be set; getWidth derives it from the measured text.
     */
    @Override
    public void setWidth2(int width) {

    }

    @Override
    public int getWidth() {
        // The size stays cached while the renderer cycle is unchanged; a cacheStamp of -1 forces
        // measureText to run again.
        if (cacheStamp == TextRenderer.currentCycle()) {
            return wide;
        }
        measureText();
        return wide;
    }

    /**
     * Sets the displayed number equal to the target, so isEnabled has nothing to ease.
     */
    private void applyValue(int value) {
        setLimit(value);
        this.displayed = value;
        this.text = Integer.toString(this.displayed);

    }

    /**
     * Stores the value and restarts the count-up animation.
     *
     * @param value
     */
    public void setLimit(int value) {
        // Restarting the clock makes the count-up begin again from the current displayed number.
        this.lastUpdate = System.currentTimeMillis();
        if (nameCode == ActionCodes.ACTION_EMPTY) {
            localValue = value;
        } else {
            valuesByKey.put(nameCode, value);
        }
        cacheStamp = -1;
    }


    @Override
    public void setHeight2(int height) {

    }

    @Override
    public int getHeight() {
        if (cacheStamp == TextRenderer.currentCycle()) {
            return high;
        }
        measureText();
        return high;
    }

    public int getSmileyOverride() {
        // Reads the stored target, with 0 for a key that has no entry, not the number on screen.
        return this.nameCode == ActionCodes.ACTION_EMPTY ? localValue : (Integer) valuesByKey.get(nameCode, 0);
    }

    public static final int KEY_VAL = ActionCodes.encode("val");
    public static final int KEY_VAL_NA = ActionCodes.encode("valNa");

    @Override
    public void handleEvent(Element2 event) {
        super.handleEvent(event);


        // Reacts to its own nameCode and to the this/all codes.
        if (event.code == this.nameCode || event.code == ActionCodes.ACTION_UNDERSCORE_THIS || event.code == ActionCodes.ACTION_UNDERSCORE_ALL) {

            if (event.type == KEY_VAL) {

                if(event.value !=null) {
                    if (event.value.getClass() == IntValue.class) {
                        setLimit(((IntValue) event.value).value);
                    } else if (event.value.getClass() == StringValue.class) {
                        // Integer.parseInt throws NumberFormatException for non-numeric text.
                        // Value classes other than these two are ignored.
                        setLimit(Integer.parseInt(((StringValue) event.value).value));
                    }
                }

                // Always replies with the stored value, so an event with a null value works as a
                // read.
                event.key = new IntValue(getSmileyOverride());

            }
            if (event.type == KEY_VAL_NA) {
                if(event.value !=null) {
                    if (event.value.getClass() == IntValue.class) {
                        applyValue(((IntValue) event.value).value);
                    } else if (event.value.getClass() == StringValue.class) {
                        applyValue(Integer.parseInt(((StringValue) event.value).value));
                    }
                }

                event.key = new IntValue(getSmileyOverride());
            }

        }

        // Paints only when the event carries a ClipCanvas. Calling isEnabled here also moves the
        // animation forward.
        if (event.type == ActionCodes.ACTION_PAINT && event.value instanceof ClipCanvas) {
            ClipCanvas clip = event.getView();
            clip.setTarget(this.container);
            clip.drawString(isEnabled(), left2, top2);

        }
    }


    @Override
    public void readFields(VersionedReader input) throws IOException {
        super.readFields(input);
        // With displayed above any target, the first isEnabled call jumps straight to the loaded
        // value instead of counting up from 0.
        displayed = Integer.MAX_VALUE;
        setLimit(input.readVarInt());
    }

    @Override
    public void writeFields(VersionedWriter output) throws IOException {
        super.writeFields(output);
        // Writes the stored target, not the number being shown.
        output.writeVarInt(getSmileyOverride());
    }

    // Returns the text to show, moving the shown number towards the stored value over time
    public String isEnabled() {



        long A = System.currentTimeMillis() - this.lastUpdate;
        int a2 = getSmileyOverride();

        if (this.displayed < a2) {
            // Weighted towards the target with an 800 ms constant and rounded up, so a rising
            // value grows by at least 1 per call. Example: displayed 0, target 100 and 200 ms give
            // (20000+0)/1000 = 20. Displayed 99 and target 100 reach 100 after 1 ms.
            a2 = (int) ((a2 * (double) A + this.displayed * 800d) / (A + 800d) + 0.999d);
        }
        if (a2 != this.displayed) {
            this.displayed = a2;
            this.text = Integer.toString(this.displayed);
            this.cacheStamp = -1;
        }

        return this.text;
    }

    /**
     * Width is held as a char (0 to 65535) and height as an int.
     */
    char wide = '\0';
    int high = 0;
    byte cacheStamp = 0;

    // Measures the text; the size stays valid while the renderer cycle is unchanged
    private void measureText()
    {
        try
        {
            // measureText calls isEnabled, which can reset cacheStamp to -1 before the new stamp
            // is stored.
            wide=(char)ClipCanvas.measureText(this.container,isEnabled());
            high=ClipCanvas.getLineHeight(this.container);
            cacheStamp=TextRenderer.currentCycle();
        }
        catch(Exception failed)
        {
            // Setting the stamp to 0 keeps the earlier size; wide may already hold the new width.
            cacheStamp=0;
        }
    }

}
