/*
 * Stacks up to three child widgets in a column that fills its parent: primary at the top, tertiary
 * at the bottom and secondary centered in the height left between them. On a layout pass the top
 * and bottom children measure themselves inside an adjusted area, and then the secondary measures
 * inside the area shrunk by their heights. Pointer events go to one child chosen on a qualifying
 * press and kept until the next such press; other events go to all three. The children are
 * serialized after the superclass fields and, when read, reported to the controller if one is set.
 */
package app.ui.widget2;

import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;
import app.event.ActionCodes;
import app.event.EventListener;
import app.expr.eval.Element2;
import app.expr.eval.Persistable;
import app.expr.value.ByteValue;
import app.format.StandardFormat;
import app.format.Style;
import app.serial.ObjectSerializer;
import app.ui.style.ComponentStyle;
import app.ui.style.ProgressBarStyle;

import java.io.IOException;

public class TriPaneColumnLayout extends BaseWidget implements Persistable, EventListener {

    public TriPaneColumnLayout() {
        this(StandardFormat.PRESET_1);
    }


    public TriPaneColumnLayout(Style style) {
        super( style);
        fillHorizontal(); //  fill horizontal
        fillVertical(); //  fill vertical
    }


    @Override
    public void handleEvent(Element2 element2) {
        element2.setPosition(left2, top2);
        try {
            if (element2.type == ActionCodes.ACTION_ALL) {
                width3 = alignedWidthOf(element2);
                height4 = alignedHeightOf(element2);

                int height = 0;
                int heightTop = 0;
                int heightBottom = 0;
                int y = 0;
                int x = 0;
                if ( primary !=null || tertiary !=null ) {
                    // scaleBy adjusts the area the event offers; the Runnable it returns is run in
                    // finally, so the adjustment lasts only while the top and bottom children lay
                    // out.
                    Runnable obj = element2.scaleBy(100, 40);
                    try {
                        if ( primary !=null ) {
                            primary.left2 =x;                        // place in the top
                            primary.top2 =0;
                            primary.handleEvent(element2);
                            heightTop =primary.getHeight();
                            if ( primary instanceof ComponentStyle && ((ComponentStyle)primary).visible ) {
                                heightTop = 0; // a flagged component takes no height
                            }
                            // When the visible check zeroes heightTop, no height is reserved for
                            // the primary and the secondary is placed from y 0.
                            height += heightTop;
                        }
                        if ( tertiary!=null ) {
                            tertiary.left2 =x;
                            tertiary.handleEvent(element2);
                            heightBottom = tertiary.getHeight();
                            if ( tertiary instanceof ComponentStyle && ((ComponentStyle)tertiary).visible ) {
                                heightBottom = 0; // a flagged component takes no height
                            }
                            height += heightBottom;
                            // The bottom position uses the tertiary's real height even when its
                            // reserved height was zeroed above.
                            tertiary.top2 = this.height4 -tertiary.getHeight();    // place in the bottom
                        }
                    } finally {
                        obj.run();
                    }
                }

                if ( secondary!=null ) {
                    y = heightTop;
                    // The secondary measures itself in the area reduced by the reserved heights.
                    Runnable obj2 = element2.shrinkBy(0, height);
                    try {
                        secondary.left2 =x;
                        secondary.handleEvent(element2);
                        // Example: height4 600, top and bottom 50 each and a secondary of 300 give
                        // top2 50 + (600 - 100 - 300) / 2 = 150.
                        secondary.top2 =y + (this.height4 -height-secondary.getHeight())/2;    // center
                    } finally {
                        obj2.run();
                    }
                }
            } else {
                if (element2.code == ActionCodes.ACTION_UNDERSCORE_MOS) {
                    // pick the component under the pointer
                    if (element2.type == ActionCodes.ACTION_MDOWN && element2.value!=null && element2.value.equals(ActionCodes.INT_TWO)) {
                        // Chosen by pointer y: at or above the primary's bottom picks it, at or
                        // below the tertiary's top picks that, and anything between picks the
                        // secondary.
                        if (primary != null && element2.getAvailableHeight() <= primary.getBottom()) {
                            layoutMode = 0; // 0 = primary
                        } else if (tertiary != null && tertiary.top2 <= element2.getAvailableHeight()) {
                            layoutMode = 2; // 2 = tertiary
                        } else {
                            layoutMode = 1;
                        }
                        // inside the progress bar's range the secondary gets the event
                        if ( layoutMode==2 ) {
                            if (tertiary != null && tertiary instanceof ProgressBarStyle) {
                                ProgressBarStyle progressBarStyle = (ProgressBarStyle)tertiary;
                                int x3 =element2.getAvailableWidth();
                                // Both bounds are exclusive: pointer x must lie strictly between
                                // the two getter values.
                                if ( (progressBarStyle.getSmileyOverride() <x3 && x3<progressBarStyle.getTertiary()) ) {
                                    layoutMode = 1;
                                }
                            }
                        }
                    }
                    if (layoutMode == 0 && primary != null) { // 0= primary
                        primary.handleEvent(element2);
                    } else if (layoutMode == 1 && secondary != null) {
                        secondary.handleEvent(element2);
                    } else if (layoutMode == 2 && tertiary != null) { // 2 = tertiary
                        tertiary.handleEvent(element2);
                    }
                } else {
                    // Non-pointer events reach each present child in secondary, primary, tertiary
                    // order.
                    if (secondary != null) {
                        secondary.handleEvent(element2);
                    }
                    if (primary != null) {
                        primary.handleEvent(element2);
                    }
                    if (tertiary != null) {
                        tertiary.handleEvent(element2);
                    }
                }


                // A move with no key and a byte value is read as direction bits under the instance
                // lock; bit 4 is tested first, and bit 8 only when bit 4 is clear.
                if ( element2.type==ActionCodes.ACTION_MMOVE && element2.key==null && element2.value instanceof ByteValue ) {
                    byte direction;
                    synchronized (this) {
                        direction = ((ByteValue)(ByteValue)element2.value).value;
                        int row1 = 0;
                        int row2 = 0;
                        if ( primary   !=null ) row1 = primary.getHeight();
                        if ( secondary !=null ) row2 = secondary.getHeight();
                        // Rows are the primary and secondary heights: with row1 40, row2 100 and
                        // pointer y 150, bit 4 calls placeAt with the secondary.
                        if ( (direction&4)>0 ) {
                            if ( element2.getAvailableHeight()>row1+row2 && secondary!=null ) placeAt(element2, secondary);
                            else if ( element2.getAvailableHeight()>row1 && primary!=null ) placeAt(element2, primary);
                        } else {
                            if ( (direction&8)>0 ) {
                                // With bit 8 and y below row1 the secondary is passed; otherwise y
                                // below row1 + row2 passes the tertiary.
                                if ( element2.getAvailableHeight()<row1 && secondary!=null ) placeAt(element2, secondary);
                                else if ( element2.getAvailableHeight()<row1+row2 && tertiary!=null ) placeAt(element2, tertiary);
                            }
                        }
                    }
                }


            }
        } finally {
            element2.setPosition(-left2, -top2);
        }
    }

    @Override
    public void readFields(VersionedReader versionedInputStream) throws IOException {
        // Superclass fields come first, then primary, secondary and tertiary; writeFields keeps
        // the same order, and the controller, when set, is told of the new children.
        super.readFields(versionedInputStream);
        primary = ObjectSerializer.read(versionedInputStream, container);
        this.secondary = ObjectSerializer.read(versionedInputStream, container);
        this.tertiary = ObjectSerializer.read(versionedInputStream, container);
        if ( controller!=null ) controller.onValueChanged(this.primary, this.secondary, this.tertiary);
    }

    @Override
    public void writeFields(VersionedWriter versionedOutputStream) throws IOException {
        super.writeFields(versionedOutputStream);
        ObjectSerializer.write(versionedOutputStream, primary );
        ObjectSerializer.write(versionedOutputStream, secondary );
        ObjectSerializer.write(versionedOutputStream, tertiary );
    }

    @Override
    public String toString() {
        return "CLASS{78}";
    }
}
