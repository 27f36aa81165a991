/*
 * Lays out up to three child widgets in a row that fills its parent horizontally: primary at the
 * left, tertiary at the right and secondary centered between them but kept clear of both. The
 * row's height is its tallest child and never less than the height of a sample ToggleWidget,
 * measured once and cached for all instances. Outside layout, side events become clicks on the
 * outer children, pointer events go to one child chosen on a qualifying press, and other events go
 * to every present child, with the secondary skipped in compact mode unless a canvas check passes.
 * Only the three children are serialized.
 */
package app.ui.widget2;

import Platform.Browser.C_Canvas;
import app.event.ActionCodes;
import app.expr.eval.Element2;
import app.expr.eval.ObjectCodec;
import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;
import app.format.StandardFormat;
import app.format.Style;
import app.overlay.FpsOverlay;
import app.serial.Widget;
import app.ui.widget.ToggleWidget;

import java.io.IOException;

public class TriPaneRowLayout extends BaseWidget {

    FpsOverlay spacer=new FpsOverlay();

    public boolean compact = false;
    /**
     * Shared by every instance: -1 until the first layout pass with a view measures it, then kept
     * for later passes.
     */
    private static int cachedHeight = -1;
    /**
     * Lays out a throwaway ToggleWidget holding sample text with a full layout event on the same
     * view, and returns the height it settles on.
     */
    private int measureHeight(Element2 element2) {
        ToggleWidget leftPage = new ToggleWidget();


        leftPage.setText("str");
        leftPage.setTop(0);
        leftPage.setHeight(0);


        leftPage.handleEvent(new Element2(element2.view, ActionCodes.ACTION_UNDERSCORE_ALL, ActionCodes.ACTION_ALL, null));
        return leftPage.height4;
    }

    public TriPaneRowLayout() {
        this(StandardFormat.PRESET_1);
    }

    public TriPaneRowLayout(Style style) {
        super( style);
        fillHorizontal();   // this ui fills the parent horizontally
    }

    public TriPaneRowLayout(Widget primary, Widget secondary, Widget tertiary) {
        this();
        this.primary = primary;
        this.secondary = secondary;
        this.tertiary = tertiary;
        // Children passed in here are reported to the controller when one is set, as readFields
        // also does.
        if (controller != null) controller.onValueChanged(this.primary, this.secondary, this.tertiary);
    }


    @Override
    public void handleEvent(Element2 element2) {
        element2.setPosition(left2, top2);
        try {

            {
                // The rest of the pass works on these locals, so it uses one set of children
                // throughout.
                Widget primary = this.primary;
                Widget secondary = this.secondary;
                Widget tertiary = this.tertiary;

                if (element2.type == ActionCodes.ACTION_ALL) {
                    if (element2.view == null) {
                        // With no view there is nothing to lay out; the outer finally still undoes
                        // the position shift.
                        return;
                    }
                    width3 = alignedWidthOf(element2);

                    int xPrimary = 0;              // the x-position of the primary, secondary, tertiary component
                    int xSecondary = 0;
                    int xTertiary = 0;
                    int width = 0;
                    if ( primary!=null || tertiary!=null ) {
                        // The outer children measure inside an area adjusted by scaleBy and
                        // restored by the returned Runnable; their widths are summed to narrow the
                        // secondary's area next.
                        Runnable obj = element2.scaleBy(40, 100);
                        try {
                            if ( primary!=null ) {
                                primary.handleEvent(element2);
                                width += primary.getWidth();
                            }
                            if ( tertiary!=null ) {
                                tertiary.handleEvent(element2);
                                width += tertiary.getWidth();
                            }
                        } finally {
                            obj.run();
                        }
                    }

                    if ( secondary!=null ) {
                        // The secondary measures itself in an area reduced by the summed outer
                        // widths.
                        Runnable obj2 = element2.shrinkBy(width, 0);
                        try {
                            secondary.handleEvent(element2);
                        } finally {
                            obj2.run();
                        }
                    }


                    // The height starts from the tallest child and is then raised to the cached
                    // ToggleWidget height if that is larger.
                    this.height4 = 0;
                    if ( primary !=null && this.height4 <primary.getHeight() ) {
                        this.height4 =primary.getHeight();
                    }
                    if ( secondary !=null && this.height4 <secondary.getHeight() ) {
                        this.height4 =secondary.getHeight();
                    }
                    if ( tertiary !=null && this.height4 <tertiary.getHeight() ) {
                        this.height4 =tertiary.getHeight();
                    }

                    // you normally cannot have the all controls smaller than the measured ToggleWidget-height
                    if (cachedHeight ==-1) {
                        cachedHeight = measureHeight(element2);
                    }
                    if ( this.height4 <cachedHeight) {
                        this.height4 =cachedHeight;
                    }
                    if (primary != null) {
                        xPrimary = 0;
                                primary.left2 =xPrimary; // place at the left
                            primary.top2 =(this.height4  -primary.getHeight())/2;
                    }
                    if (secondary != null) {
                        // Example with width3 800, primary 100 and tertiary 200: a secondary of
                        // 300 stays centered at 250, while one of 500 first centers at 150 and
                        // then, since it overlaps the tertiary at 600, moves to 800 - 200 - 500 =
                        // 100.
                        xSecondary = (this.width3 -secondary.getWidth())/2;    // place at the center
                        if (primary!=null &&primary.left2+primary.getWidth() >xSecondary) {
                            xSecondary =primary.left2+primary.getWidth();      // move right if primary is too wide
                        }
                        // The tertiary is placed only below, so its new x is computed here from
                        // the row width.
                        if (tertiary!=null && this.width3 -tertiary.getWidth() <xSecondary+secondary.getWidth()) {
                            xSecondary =this.width3 -tertiary.getWidth() -secondary.getWidth();      // move left if it overlaps the tertiary
                        }
                        secondary.left2 =xSecondary;
                                // Each child is centered vertically: height4 40 and a child of
                                // height 30 give top2 5.
                                secondary.top2 =(height4 -secondary.getHeight())/2;
                    }
                    if (tertiary != null) {
                        xTertiary = this.width3 -tertiary.getWidth();             // place at the right
                                tertiary.left2 =xTertiary;
                            tertiary.top2 =(this.height4 -tertiary.getHeight())/2;
                    }
                } else {
                    if (element2.type == ActionCodes.ACTION_SL && primary != null) {
                        // Side-left and side-right events reach the primary and tertiary as
                        // clicks; the type is set back afterwards, so the checks below see the
                        // original type.
                        element2.type = ActionCodes.ACTION_MCLICK;
                        primary.handleEvent(element2);
                        element2.type = ActionCodes.ACTION_SL;
                    } else if (element2.type == ActionCodes.ACTION_SR && tertiary != null) {
                        element2.type = ActionCodes.ACTION_MCLICK;
                        tertiary.handleEvent(element2);
                        element2.type = ActionCodes.ACTION_SR;
                    }

                    if (element2.code == ActionCodes.ACTION_UNDERSCORE_MOS) {
                        // pick the component under the pointer
                        if (element2.type == ActionCodes.ACTION_MDOWN && element2.value != null && element2.value.equals(ActionCodes.INT_TWO)) {
                            // Chosen by pointer x: at or left of the primary's right edge picks
                            // it, at or right of the tertiary's left edge picks that, and anything
                            // between picks the secondary. The choice persists in layoutMode for
                            // later pointer events.
                            if (primary != null && element2.getAvailableWidth() <= primary.getRight()) {
                                layoutMode = 0; // 0= primary
                            } else if (tertiary != null && tertiary.left2 <= element2.getAvailableWidth()) {
                                layoutMode = 2; // 2 = tertiary
                            } else {
                                layoutMode = 1;
                            }
                        }

                        if (layoutMode == 0 && primary != null) { // 0= primary
                            primary.handleEvent(element2);
                        } else if (layoutMode == 1 && secondary != null) { // 1 = secondary
                            // In compact mode the secondary gets pointer events only when
                            // C_Canvas.checkState returns true.
                            if (!compact || C_Canvas.checkState()) {
                                secondary.handleEvent(element2);
                            }
                        } else if (layoutMode == 2 && tertiary != null) { // 2 = tertiary
                            tertiary.handleEvent(element2);
                        }
                    } else {

                        // The screen's view size is captured before dispatch and compared
                        // afterwards, and any change is printed to standard output.
                        int oldWidth = 0;
                        int oldHeight = 0;
                        if (element2.view != null) {
                            oldWidth =element2.view.screen.getViewWidth();
                            oldHeight =element2.view.screen.getViewHeight();
                        }

                        if (primary != null) {
                            primary.handleEvent(element2);
                        }

                        // Other events go to primary, secondary and tertiary in that order.
                        if (secondary != null && (!compact || C_Canvas.checkState())) {
                            secondary.handleEvent(element2);
                        }
                        if (tertiary != null) {
                            tertiary.handleEvent(element2);
                        }
                        if (element2.view != null) {
                            int newWidth =element2.view.screen.getViewWidth();
                            int newHeight =element2.view.screen.getViewHeight();
                            if (oldWidth != newWidth || oldHeight != newHeight) {
                                System.out.println("xxxx =" + oldWidth + "*" + newWidth + " y=" + oldHeight + "*" + newHeight);
                            }
                        }
                    }
                }
            }
        } finally {
            element2.setPosition(-left2, -top2);
        }
    }

    // --     IO     --
    @Override
    public void readFields(VersionedReader versionedInputStream) throws IOException {
        // Unlike the column layout, no superclass fields are read here, so the stream holds just
        // the three children in this order; writeFields writes the same.
        primary = (Widget) ObjectCodec.read(versionedInputStream);
        this.secondary = (Widget) ObjectCodec.read(versionedInputStream);
        this.tertiary = (Widget) ObjectCodec.read(versionedInputStream);
        if ( controller!=null ) controller.onValueChanged(this.primary, this.secondary, this.tertiary);
    }

    @Override
    public void writeFields(VersionedWriter versionedOutputStream) throws IOException {
        ObjectCodec.write(versionedOutputStream, primary);
        ObjectCodec.write(versionedOutputStream, secondary);
        ObjectCodec.write(versionedOutputStream, tertiary);
    }

    @Override
    public String toString() {
        return "CLASS{65}";
    }

    /**
     * Width of the primary, or 0 with none; since the primary sits at x 0, this is where the space
     * after the left child begins.
     */
    public int getLimit() {
        return primary!=null ?primary.getWidth() :0;
    }

    /**
     * The tertiary's getX value, or the full width with none, marking where the right child
     * begins.
     */
    public int getRightWidth() {
        return this.tertiary!=null ?this.tertiary.getX() :this.width3;
    }
}
