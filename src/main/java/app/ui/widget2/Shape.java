/*
 * Adds outline drawing to the ordinary widget event handling. Every event first goes through
 * AlignedWidget, and a paint event then draws the outline only while the container reports itself
 * current.
 */
package app.ui.widget2;

import app.event.ActionCodes;
import app.expr.eval.Element2;
import app.format.Style;
import app.serial.AlignedWidget;

/**
 * A hot-spot of an ImageGroup: a box placed by ImageGroup in the scaled image's coordinates.
 * Its style answers focus and clicks like any widget's style (a link style runs its link); the
 * focused shape is outlined when painted.
 */
public class Shape extends AlignedWidget {

    /**
     * The shape's type as read with its ControlPoint.
     */
    public final int typeId;

    /**
     * The kind of the ImageGroup that holds the shape.
     */
    public final int kind;

    public Shape(int typeId, int kind, Style style) {
        super(style);
        this.typeId = typeId;
        this.kind = kind;
    }

    @Override
    public void handleEvent(Element2 event) {
        super.handleEvent(event);
        // The null check comes first, so a shape without a container paints without an outline
        // instead of failing.
        if (event.type == ActionCodes.ACTION_PAINT && container != null && container.isCurrent()) {
            event.getView().drawOutline(left2, top2, width3, height4);
        }
    }
}
