/*
 * A style widget holding two PGroup panels that slide vertically along a track. Dragging changes
 * an offset. While animationDone is false, the offset drifts toward whichever end is nearer, at
 * half a unit per elapsed millisecond. The track length comes from the end panel's height on
 * layout events, and both panels are positioned from the offset before each event is forwarded to
 * them.
 */
package app.ui.style;

import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;
import app.event.ActionCodes;
import app.expr.eval.Element2;
import app.expr.eval.Point;
import app.ui.widget2.PGroup;

import java.io.IOException;

public class AnimatedStyle extends ComponentStyle
{
    /**
     * Static and shared by all instances: the first mouse-down stops automatic drift everywhere,
     * and nothing here resets it.
     */
    public static boolean animationDone = false;

    private int trackLength=0;

    private final PGroup startPart;
    private final PGroup endPart;

    private int offset=0;
    long lastTime2 = System.currentTimeMillis();

    public void handleEvent(Element2 parent)
    {
        // A style placed above y=40 slides the other way, reversing both the drag sign and the
        // panel placement.
        boolean reverse = top2<40;

        parent.setPosition(left2, top2);
        try
        {
            attach(parent);

            if(parent.type==ActionCodes.ACTION_MDOWN) {
                animationDone = true;
            }
            if(parent.type==ActionCodes.ACTION_MMOVE && parent.value instanceof Point && parent.key==null)
            {
                Point p = (Point) parent.value;
                if(reverse) offset+=p.y;
                else offset-=p.y;
            }

            long millis = System.currentTimeMillis();
            if(!animationDone) {
                // Example: with trackLength 200 and offset 120, 40 ms later the offset becomes 140
                // and heads toward 200; at offset 100 it moves toward 0 instead.
                if (offset > trackLength / 2) offset += (millis - lastTime2) / 2;
                else offset -= (millis - lastTime2) / 2;
            }
            lastTime2 = millis;
            // Clamps the offset to 0..trackLength, so neither drift nor drags push a panel past
            // either end.
            if (offset > trackLength) offset = trackLength;
            else if (offset < 0) offset = 0;
            if(reverse) {
                endPart.top2 = offset - trackLength;
                startPart.top2 = offset;
            }
            else {
                startPart.top2 = -offset;
                endPart.top2 = trackLength - offset;
            }

            // Visible height is the offset plus the start panel's height.
            height4 = offset + startPart.height;
            if(parent.type==ActionCodes.ACTION_PAINT)
            {

            }

            startPart.handleEvent(parent);
            endPart.handleEvent(parent);

            // trackLength is updated after the panels handle the event, so a new length takes
            // effect from the next event.
            if(parent.type==ActionCodes.ACTION_ALL)
            {
                trackLength = endPart.height;
            }
        } finally {
            // Undoes the earlier setPosition shift even if a child throws.
            parent.setPosition(-left2,-top2);
        }
    }


    public AnimatedStyle()
    {
        startPart = new PGroup(container);
        endPart = new PGroup(container);
    }

    public void readFields(VersionedReader in) throws IOException
    {
        super.readFields(in);
        startPart.readFields(in);
        endPart.readFields(in);
    }

    public void writeFields(VersionedWriter out) throws IOException
    {
        super.writeFields(out);
        startPart.writeFields(out);
        endPart.writeFields(out);
    }

    public String toString()
    {
        return "CLASS{72}";
    }
}
