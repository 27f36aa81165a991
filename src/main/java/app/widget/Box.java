/*
 * Draws a full-width bar whose colors and height come from items looked up through the screen's
 * resolver. On paint it fills its rectangle using item 43 when that is an IntValue, or a fixed
 * fallback color otherwise. It then uses item 52's value as the color for a box along its top
 * inner edge. On layout it takes item 53 as its height and the view's screen width as its width.
 */
package app.widget;

import app.event.ActionCodes;
import app.event.EventListener;
import app.expr.eval.ClipCanvas;
import app.expr.eval.Element2;
import app.expr.eval.Persistable;
import app.expr.value.IntValue;
import app.format.StandardFormat;
import app.format.Style;
import app.serial.Widget;
import app.codec.DebugUtil;

public class Box extends Widget implements EventListener {
    public int width = 0;
    public int height = 0;

    public Box() {
        this(StandardFormat.PRESET_1);
    }

    public Box(Style cFontAndColor) {
        super(cFontAndColor);
    }

    @Override
    public int getWidth() {
        return width;
    }

    /**
     * The size is set only by layout in handleEvent, so external size requests are ignored.
     */
    @Override
    public void setWidth2(int cWidth) {
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public void setHeight2(int cHeight) {
    }

    @Override
    public void handleEvent(Element2 e) {
        if (e.type == ActionCodes.ACTION_PAINT && e.value instanceof ClipCanvas) {
            // Only an IntValue is used; any other result, including null, selects the fallback
            // color below.
            Persistable backgroundColorOverride = e.view.screen.resolver.getItem(43);
            if (backgroundColorOverride instanceof IntValue) {
                e.getView().setColor(((IntValue) backgroundColorOverride).value);
            } else {
                e.getView().setColor(0xfaece0);
            }

            e.getView().fillRectOffset(left2 - 0, top2, width + 0, height);
            // Unlike item 43, this item is cast without a check, so it must resolve to an
            // IntValue.
            e.getView().setColor(((IntValue) e.view.screen.resolver.getItem(52)).value);
            // The coordinates run from one pixel inside the left edge to two pixels short of the
            // right edge, on the row at top2 + 1.
            e.getView().drawBox(left2 + 1 - 0, top2 + 1, left2 + width - 2 + 0, top2 + 1);
        }
        if (e.type == ActionCodes.ACTION_ALL) {
            // Layout needs the view for both the resolver and the screen width; without one, the
            // previous size is kept and only a debug message is logged.
            if (e.view != null) {
                Persistable heightOverride = e.view.screen.resolver.getItem(53);
                height = ((IntValue) heightOverride).value;
                width = e.view.screenWidth;
            } else {
                DebugUtil.logMessage(this, "xcP.cEB==null");
            }
        }
        // The superclass handles the event after this widget's own painting and sizing.
        super.handleEvent(e);
    }

    @Override
    public String toString() {
        return "CLASS{48}";
    }
}
