/*
 * Crops a single child. The child is shifted up and left by leftRatio and topRatio of its size,
 * and the frame's size is the child's size minus all four ratios. The shift uses childWidth and
 * childHeight cached from the previous layout pass, so before the first pass it is zero. Example:
 * a 200x100 child with left 0.1 and right 0.2 is shifted 20 pixels and reports a width of 140.
 */
package app.ui.widget;

import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;
import app.event.ActionCodes;
import app.expr.eval.Element2;
import app.expr.eval.ScrollUndo;
import app.format.Style;
import app.serial.NamedWidget;
import app.serial.ObjectSerializer;
import app.serial.Widget;

import java.io.IOException;

/**
 * A {@link PaddedFrame} contains just a single child and cuts off each side
 * by a ratio of the child's size.
 */
public class PaddedFrame extends NamedWidget {

    public PaddedFrame(Style c) {
        super(c);
    }

    float leftRatio;
    float rightRatio;
    float topRatio;
    float bottomRatio;

    Widget child;

    @Override
    public void handleEvent(Element2 event)
    {
        super.handleEvent(event);
        ScrollUndo scrollUndo = event.createScroller(this);
        try {
            // Uses the cached size, not the child's current size, so layout and paint share one
            // shift.
            int shiftX = (int) (childWidth * leftRatio);
            int shiftY = (int) (childHeight * topRatio);
            // Moves the event origin by the negative shift for the child, and the call after the
            // child moves it back.
            event.setPosition(-shiftX, -shiftY);
            this.child.handleEvent(event);
            if (event.type == ActionCodes.ACTION_ALL) {
                childWidth = child.getWidth();
                childHeight = child.getHeight();
                // Each ratio is a share of the full child size, so left 0.25 and right 0.25 keep
                // the middle half.
                width3 = (int) (childWidth - (childWidth * leftRatio) - (childWidth * rightRatio));
                height4 = (int) (childHeight - (childHeight * topRatio) - (childHeight * bottomRatio));
            }
            event.setPosition(shiftX, shiftY);
        } finally {
            if (scrollUndo != null) {
                scrollUndo.run();
            }
        }

        if (event.type == ActionCodes.ACTION_MMOVI) {
            event.key = ActionCodes.INT_TWO;
        }
    }

    int childWidth;
    int childHeight;
    @Override
    public void readFields(VersionedReader input) throws IOException {
        super.readFields(input);
        leftRatio = input.readFloat();
        rightRatio = input.readFloat();
        topRatio = input.readFloat();
        bottomRatio = input.readFloat();
        // The child comes after its style index, the same layout writeFields produces.
        child= ObjectSerializer.readOrDefault(input, input.getFont(input.readVarInt()));
    }

    @Override
    public void writeFields(VersionedWriter output) throws IOException {
        super.writeFields(output);
        output.writeFloat(leftRatio);
        output.writeFloat(rightRatio);
        output.writeFloat(topRatio);
        output.writeFloat(bottomRatio);
        // Writes the child's style index first, so the reader can resolve it before reading the
        // child.
        output.writeVarInt(output.addFont(child.container));
        ObjectSerializer.write(output, child);
    }
}
