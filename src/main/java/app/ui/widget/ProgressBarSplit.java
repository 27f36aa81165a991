/*
 * Draws a fixed-height two-part bar whose split point sits at a fraction ratio along the width,
 * with one image left of the split, another right of it and a marker image at the split. The
 * reversed flag swaps in the indicator images, with the roles of left and right exchanged. Layout
 * sets the height to 44 and the width from alignment, and painting translates the canvas to the
 * widget and restores it afterwards. Serialization stores the flag, the ratio and the five images
 * as background indices.
 */
package app.ui.widget;

import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;
import app.event.ActionCodes;
import app.event.EventListener;
import app.expr.eval.Element2;
import app.expr.eval.Persistable;
import app.format.StandardFormat;
import app.format.Style;
import app.layout.NamedSize;
import app.layout.NullSize;
import app.layout.SizeRule;
import app.serial.AlignedWidget;

import java.io.IOException;

public class ProgressBarSplit extends AlignedWidget implements Persistable, EventListener {

    public boolean reversed = false;
    /**
     * Fraction of the travel width, width3 minus height4, at which the split sits; 0.5 by default.
     */
    public float ratio;
    
    public SizeRule leftImage;
    
    public SizeRule rightImage;
    
    public SizeRule leftIndicator;
    
    public SizeRule rightIndicator;
    
    public SizeRule centerImage; 
    
    public ProgressBarSplit() {
        this(StandardFormat.PRESET_1);
        ratio = 0.5f;
    }

    public ProgressBarSplit(float ratio) {
        this();
        this.ratio = ratio;
    }

    public ProgressBarSplit(boolean rev, float ratio) {
        this(ratio);
        this.reversed = rev;
    }

    public ProgressBarSplit(Style style) {
        super(style);
        ratio = 0.5f;
        leftImage = new NullSize("!Style/ProgressBar2/left.png");
        rightImage = new NullSize("!Style/ProgressBar2/right.png");
        leftIndicator =  new NullSize("!Style/ProgressBar2/leftI.png");
        rightIndicator = new NullSize("!Style/ProgressBar2/rightI.png");
        centerImage = new NamedSize("!Style/ProgressBar2/center.png");
    }

    @Override
    public void handleEvent(Element2 e) {
        super.handleEvent(e);

        if (e.type == ActionCodes.ACTION_ALL) {
            width3 = alignedWidthOf(e);
            height4 = 44;
        }

        if (e.type == ActionCodes.ACTION_PAINT) {
            e.view.screen.translate((float) left2, (float) top2);
            try {
                // The split travels over the width minus the height and is offset by half the
                // height: width3 244, height4 44 and ratio 0.5 give 100 + 22 = 122, and ratios
                // from 0 to 1 keep it between 22 and 222.
                int center = (int) ((width3 - height4) * ratio) + height4 / 2;
                if (reversed) {
                    // Near the left end the left side is drawn as a height-sized square at 0, and
                    // the right side, drawn second from the split to the end, covers part of that
                    // square.
                    if (center < height4) {
                        e.view.screen.drawElementAt(
                            rightIndicator,
                            0, 0, height4, height4);
                        e.view.screen.drawElementAt(
                            leftIndicator,
                            center, 0, width3 - center, height4);
                    } else {
                        // Otherwise the right side runs from height4 to the end, and the left
                        // side, drawn second, spans 0 to the split and overlaps it.
                        e.view.screen.drawElementAt(
                            leftIndicator,
                            height4, 0, width3 - height4, height4);
                        e.view.screen.drawElementAt(
                            rightIndicator,
                            0, 0, center, height4);
                    }
                } else {
                    // Same placement as the reversed branch, using the plain left and right images
                    // in their own positions.
                    if (center < height4) {
                        e.view.screen.drawElementAt(
                            leftImage,
                            0, 0, height4, height4);
                        e.view.screen.drawElementAt(
                            rightImage,
                            center, 0, width3 - center, height4);
                    } else {
                        e.view.screen.drawElementAt(
                            rightImage,
                            height4, 0, width3 - height4, height4);
                        e.view.screen.drawElementAt(
                            leftImage,
                            0, 0, center, height4);
                    }
                }
                // The marker is drawn last, at the split, so it sits on top of both sides.
                e.view.screen.drawElementAt(
                    centerImage,
                    center, 0, 0, height4);
            } finally {
                // The translation is undone in finally so later widgets paint at their own
                // positions.
                e.view.screen.translate((float) -left2, (float) -top2);
            }
        }
    }

    @Override
    public void readFields(VersionedReader in) throws IOException {
        super.readFields(in);
        reversed = in.readBoolean();
        ratio = in.readFloat();
        // Images are indices into the stream's background table, read in the same order
        // writeFields writes them.
        leftImage = in.getBackground(in.readVarInt());
        rightImage = in.getBackground(in.readVarInt());
        leftIndicator = in.getBackground(in.readVarInt());
        rightIndicator = in.getBackground(in.readVarInt());
        centerImage = in.getBackground(in.readVarInt());
    }

    @Override
    public void writeFields(VersionedWriter out) throws IOException {
        super.writeFields(out);
        out.writeBoolean(reversed);
        out.writeFloat(ratio);
        out.writeVarInt(out.addBackground(leftImage));
        out.writeVarInt(out.addBackground(rightImage));
        out.writeVarInt(out.addBackground(leftIndicator));
        out.writeVarInt(out.addBackground(rightIndicator));
        out.writeVarInt(out.addBackground(centerImage));
    }
}
