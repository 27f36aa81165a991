/*
 * A label group that paints its background itself, in a rectangle wider than the label, and then
 * lets the base group paint everything else; all other events go straight to the base group.
 */
package app.ui.widget2;

import app.expr.eval.Bounds;
import app.expr.eval.Element2;
import app.expr.eval.ClipCanvas;
import app.event.ActionCodes;
import app.format.StandardFormat;
import app.format.Style;
import app.layout.SizeRule;

public class BackedLabel extends PGroup {
    @Override
    public void handleEvent(Element2 event) {
        if (event.type == ActionCodes.ACTION_PAINT) {
            int offsetY;
            // With a scroll base set and a view present, the scroll delta is stored and added to
            // the y offset; e.g. scrollBase 100 and event offset 40 give scrollDelta 60.
            if (this.scrollBase != -1 && event.view != null) {
                this.scrollDelta = this.scrollBase - event.getOffsetY();
                offsetY = this.scrollDelta  + this.top2 + this.verticalOffset;
            } else {
                offsetY = this.top2 + this.verticalOffset;
            }
            // Draw the background wider than the label, then let the group paint without it.
            SizeRule background = this.background;
            this.background = null;
            if (background != null) {
                 ClipCanvas graphics =  event.view.screen;

                // The rectangle starts 8 px left of and 1 px above the label and is 16 px plus
                // getLeft() wider; e.g. left2 20 gives x 12.
                graphics.drawElementAtLayout(background, new Bounds(this.left2 - 8, offsetY - 1, this.width3 + this.getLeft() + 16, this.height4));
            }
            super.handleEvent(event);
            this.background = background;
        }else {
            super.handleEvent(event);
        }
    }
    @Override
    public String toString(){
    	return "CLASS{75}";
    }

    public BackedLabel() {
        this(StandardFormat.PRESET_1);
    }


    public BackedLabel(Style style) {
        super(style);
    }

}
