/*
 * Takes up vertical room equal to one line of its style's text, with zero width. It draws nothing
 * and ignores all events.
 */
package app.widget;

import app.expr.eval.ClipCanvas;
import app.expr.eval.Element2;
import app.format.StandardFormat;
import app.format.Style;
import app.serial.Widget;

public class Spacer extends Widget {
    public Spacer() {
        this(StandardFormat.PRESET_1);
    }

    public Spacer(Style cFontAndColor) {
        super(cFontAndColor);
    }

    @Override
    public int getWidth() {
        return 0;
    }

    @Override
    public void setWidth2(int cWidth) {
    }

    @Override
    public int getHeight() {
        return ClipCanvas.getLineHeight(container);
    }

    @Override
    public void setHeight2(int cHeight) {
    }

    /**
     * Empty on purpose: the event is not passed to the superclass either, so this widget does no
     * base-class handling at all.
     */
    @Override
    public void handleEvent(Element2 event) {
    }

    @Override
    public String toString() {
        return "CLASS{23}";
    }
}
