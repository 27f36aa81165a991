/*
 * Draws one line of text at its position and sizes itself from the text's measured extent. The
 * width and height are measured only when the renderer's cycle differs from the one recorded at
 * the last measurement, and both getters share that cache. A missing style is replaced with a
 * default preset before painting. Serialization covers only the text.
 */
package app.widget;

import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;
import app.event.ActionCodes;
import app.event.EventListener;
import app.expr.eval.ClipCanvas;
import app.expr.eval.Element2;
import app.expr.eval.Persistable;
import app.format.StandardFormat;
import app.format.Style;
import app.serial.Widget;
import Platform.Images.TextRenderer;

import java.io.IOException;

public class TextLabel extends Widget implements Persistable, EventListener {
    /**
     * The width is kept as a char, so values above 65535 wrap.
     */
    char cachedWidth = 0;
    int cachedHeight = 0;
    /**
     * The renderer cycle of the last successful measurement; a mismatch with the current cycle
     * makes both getters measure again.
     */
    byte cacheState = 0;
    private String text;

    public TextLabel() {
        this(StandardFormat.PRESET_1);
    }

    public TextLabel(Style cFontAndColor) {
        super(cFontAndColor);
    }

    public TextLabel(String text) {
        this();
        this.text = text;
    }

    public TextLabel(String cText2, Style cFontAndColor) {
        this(cFontAndColor);
        this.text = cText2;
    }

    /**
     * Caches the text's width and line height and records the renderer cycle they were measured
     * in. If measuring throws, cacheState becomes 0 and the old sizes are kept.
     */
    private void measureText() {
        try {
            cachedWidth = (char) ClipCanvas.measureText(container, text);
            cachedHeight = ClipCanvas.getLineHeight(container);
            cacheState = TextRenderer.currentCycle();
        } catch (Exception e) {
            cacheState = 0;
        }
    }

    @Override
    public int getWidth() {
        if (cacheState != TextRenderer.currentCycle())
            measureText();
        return cachedWidth;
    }

    @Override
    public void setWidth2(int cWidth) {
    }

    @Override
    public int getHeight() {
        if (cacheState != TextRenderer.currentCycle())
            measureText();
        return cachedHeight;
    }

    public String getSmileyOverride() {
        return text;
    }

    @Override
    public void setHeight2(int cHeight) {
    }

    @Override
    public void handleEvent(Element2 e) {
        super.handleEvent(e);
        if (this.container == null) {
            this.container = StandardFormat.PRESET_1;
            // Resetting the cycle marker makes the next size query measure again with the
            // replacement style.
            cacheState = -1;
            try {
                // Thrown and caught at once just to print a stack trace that shows where the
                // missing style was hit; handling continues with the default.
                throw new RuntimeException("cFontAndColor==null");
            } catch (Exception ex) {
                ex.printStackTrace();

            }
        }
        // A null text is never drawn, although the label still takes part in layout and event
        // handling.
        if (text != null && e.type == ActionCodes.ACTION_PAINT && e.value instanceof ClipCanvas) {
            ClipCanvas g = e.getView();
            g.setTarget(container);
            g.drawString(text, left2, top2);
        }
    }

    @Override
    public void readFields(VersionedReader buffer)
            throws IOException {
        // Only the text is stored; the style and cached sizes are not read, and the getters
        // re-measure as needed.
        text = buffer.readString();
    }

    @Override
    public void writeFields(VersionedWriter buffer)
            throws IOException {
        buffer.writeString(text);
    }

    @Override
    public String toString() {
        return "CLASS{54t}" + text;
    }
}
