/*
 * Stacks several child groups in one area, each placed by its slot's fractions of the spare space,
 * and sizes itself to its largest child. handleEvent shifts the event into local coordinates and
 * swaps in a named group on reload. It routes pointer events only to slots under the pointer and
 * all other events to every slot, and on a layout pass it recomputes the size and lays out
 * stretched slots again. readFields and writeFields keep the slots in a versioned layout in which
 * newer streams add fractions and stretch flags.
 */
package app.ui.widget2;

import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;
import app.event.ActionCodes;
import app.expr.eval.Element2;
import app.format.Style;
import app.game.GameMain;
import app.serial.Widget;

import java.io.IOException;

public class GroupContainer extends Widget {
    GroupSlot[] slots = new GroupSlot[0];
    int groupWidth=0,groupHeight=0;

    public GroupContainer(Style style) {
        super( style);
    }

    public int getWidth() {
        return groupWidth;
    }

    public int getHeight() {
        return groupHeight;
    }

    public void handleEvent(Element2 element2) {
        super.handleEvent(element2);

        // On either reload action, the first slot whose group's name code matches the event code
        // takes the group carried in the event value; later slots are not checked.
        if ( element2.type==ActionCodes.ACTION_RELOAD || element2.type==ActionCodes.ACTION_RELOD ) {
            for ( int i = 0; i< slots.length; i++ ) {
                if ( slots[i].group.nameCode==element2.code ) {
                    slots[i].group = (PGroup) element2.value;
                    GameMain.stateCode = 35632;
                    break;
                }
            }
        }

        // Shifts the event origin by this widget's offset; the matching negative shift in the
        // outer finally restores it even when a child throws.
        element2.setPosition(left2, top2);
        try {
            if ( element2.code==ActionCodes.ACTION_UNDERSCORE_MOS ) {
                // topmost slot first; only slots under the pointer get the event
                for ( int i = slots.length-1; i>=0; i-- ) {
                    GroupSlot slot = slots[i];
                    // The offset is the fraction of the spare space: groupWidth 300, group width
                    // 100 and fracX 0.5 give dx 100, which centers the slot. On a layout pass
                    // groupWidth still holds the previous pass's size, because it is recomputed
                    // only below.
                    int dx = (int) (slot.fracX * (groupWidth - slot.group.width3));
                    int dy = (int) (slot.fracY * (groupHeight - slot.group.height4));
                    int pov1X = element2.getAvailableWidth();
                    int pov1Y = element2.getAvailableHeight();
                    // Bounds are inclusive on both ends and there is no break, so every
                    // overlapping slot under the pointer gets the event.
                    if (pov1X>=dx&& slot.group.width3+dx>=pov1X && pov1Y>=dy&& slot.group.height4+dy>=pov1Y) {
                        element2.setPosition(dx, dy);
                        try {
                            slot.group.handleEvent(element2);
                        } finally {
                            element2.setPosition(-dx, -dy);
                        }
                    }
                }
            } else {
                for ( int i = 0; i< slots.length; i++ ) {
                    GroupSlot slot = slots[i];
                    int dx = (int) (slot.fracX * (groupWidth - slot.group.width3));
                    int dy = (int) (slot.fracY * (groupHeight - slot.group.height4));
                    element2.setPosition(dx, dy);
                    try {
                        slot.group.handleEvent(element2);
                    } finally {
                        element2.setPosition(-dx, -dy);
                    }
                }
            }
            // Once the children have laid themselves out, the group size becomes the largest child
            // width and the largest child height, taken separately.
            if ( element2.type== ActionCodes.ACTION_ALL) {
                this.groupWidth =0;
                this.groupHeight =0;
                for ( int i = 0; i< slots.length; i++ ) {
                    GroupSlot slot = slots[i];
                    this.groupWidth = Math.max(this.groupWidth, slot.group.getWidth());
                    this.groupHeight = Math.max(this.groupHeight, slot.group.getHeight());
                }

                // lay out stretched slots again with the group's size
                for ( int i = 0; i< slots.length; i++ ) {
                    GroupSlot slot = slots[i];
                    if ( slot.stretchX || slot.stretchY ) {
                        int align1 = slot.group.getHorizontalAlign();
                        int align2 = slot.group.getVerticalAlign();
                        try {
                            if ( slot.stretchX ) {
                                // A zero group size is passed on as 1 pixel.
                                slot.group.setHorizontalPixels(groupWidth == 0 ? 1 : groupWidth);
                            }
                            if ( slot.stretchY ) {
                                slot.group.setVerticalPixels(groupHeight == 0 ? 1 : groupHeight);
                            }
                            slot.group.handleEvent(element2);
                        } finally {
                            // The alignments read before the pixel setters are put back even on
                            // failure, so this stretch pass leaves the slot's own alignment as it
                            // was.
                            slot.group.setAlignment(align1, align2);
                        }
                    }
                }
            }
        } finally {
            element2.setPosition(-left2, -top2);
        }
    }

    // --     IO     --
    public void readFields(VersionedReader versionedInputStream) throws IOException {
        super.readFields(versionedInputStream);

        // The count is read as a plain int and sizes the array directly; each group then reads its
        // own fields from the stream.
        int count = versionedInputStream.readInt();
        slots = new GroupSlot[count];
        // Version 68 added per-slot fractions and version 69 the stretch flags; older streams give
        // every slot the top-left position without stretching.
        if ( versionedInputStream.version>=68 ) {
            for ( int i = 0; i< slots.length; i++ ) {
                float fracX = versionedInputStream.readFloat();
                float fracY = versionedInputStream.readFloat();
                boolean stretchX = false;
                boolean stretchY = false;
                if ( versionedInputStream.version>=69 ) {
                    stretchX = versionedInputStream.readBoolean();
                    stretchY = versionedInputStream.readBoolean();
                }
                PGroup group = new PGroup(container);
                group.readFields(versionedInputStream);
                slots[i] = new GroupSlot(group, fracX, fracY, stretchX, stretchY);
            }
        } else {
            for ( int i = 0; i< slots.length; i++ ) {
                PGroup group = new PGroup(container);
                group.readFields(versionedInputStream);
                slots[i] = new GroupSlot(group);
            }
        }
    }

    public void writeFields(VersionedWriter versionedOutputStream) throws IOException {
        super.writeFields(versionedOutputStream);

        versionedOutputStream.writeInt( slots.length );
        // Mirrors readFields for the stream's version, so a version 68 writer drops the stretch
        // flags and one below 68 drops the fractions too.
        if ( versionedOutputStream.version>=68 ) {
            for ( int i = 0; i< slots.length; i++ ) {
                GroupSlot slot = slots[i];
                versionedOutputStream.writeFloat( slot.fracX);
                versionedOutputStream.writeFloat( slot.fracY);
                if ( versionedOutputStream.version>=69 ) {
                    versionedOutputStream.writeBoolean(slot.stretchX);
                    versionedOutputStream.writeBoolean(slot.stretchY);
                }
                slot.group.writeFields(versionedOutputStream);
            }
        } else {
            for ( int i = 0; i< slots.length; i++ ) {
                slots[i].group.writeFields(versionedOutputStream);
            }
        }
    }
}
