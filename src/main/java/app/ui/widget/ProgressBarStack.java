/*
 * Wraps a content group and, on the recompute message, asks that group for an integer value and
 * adds it, scaled by each of its weights, into the static scores array that ProgressBarScore
 * consumes. Other events pass to the group with the origin shifted to this widget, and layout
 * caches the group's size as this widget's size.
 */
package app.ui.widget;

import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;
import app.event.ActionCodes;
import app.expr.eval.Element2;
import app.expr.value.IntValue;
import app.format.Style;
import app.proto.MessageCommand;
import app.ui.widget2.PGroup;

import java.io.IOException;

public class ProgressBarStack extends app.serial.Widget {

    PGroup frameState;

    int index;

    int[] weights;

    /**
     * Built while index is still 0, so handleEvent sets the real code before each query.
     */
    final MessageCommand labelMessage = new MessageCommand('g', index, ActionCodes.ACTION_VALUE, null);

    int stackWidth = 0;

    int stackHeight = 0;

    public ProgressBarStack(Style context) {
        super(context);
    }

    @Override
    public int getWidth() {
        return stackWidth;
    }

    @Override
    public int getHeight() {
        return stackHeight;
    }

    @Override
    public void handleEvent(Element2 e) {
        e.setPosition(left2, top2);
        try {
            super.handleEvent(e);
            frameState.handleEvent(e);
            if (e.type == ProgressBarScore.recomputeMessage) {
                labelMessage.code = index;
                frameState.handleEvent(labelMessage);
                int total = 0;
                // Only a reply whose class is exactly IntValue counts; any other reply, or none,
                // contributes a total of 0.
                if (labelMessage.key != null &&
                        labelMessage.key.getClass() == IntValue.class) {
                    total = ((IntValue) labelMessage.key).value;
                }
                // The shared array grows to fit the longest weight list; a stack with fewer
                // weights adds only to the entries it has weights for.
                if (ProgressBarScore.scores.length < weights.length) {
                    ProgressBarScore.scores = new int[weights.length];
                }
                // With weights 2 and 3 and a total of 4, scores[0] gains 8 and scores[1] gains 12.
                for (int i = 0; i < weights.length; i++) {
                    ProgressBarScore.scores[i] += weights[i] * total;
                }
            }
            if (e.type == ActionCodes.ACTION_ALL) {
                stackWidth = frameState.getWidth();
                stackHeight = frameState.getHeight();
            }
        } finally {
            e.setPosition(-left2, -top2);
        }
    }

    @Override
    public void readFields(VersionedReader in) throws IOException {
        super.readFields(in);
        frameState = new PGroup(container);
        frameState.readFields(in);
        index = in.readInt();
        // Group fields, then index, then the weight count and the weights; writeFields uses the
        // same order.
        weights = new int[in.readInt()];
        for (int i = 0; i < weights.length; i++) {
            weights[i] = in.readInt();
        }
    }

    @Override
    public void writeFields(VersionedWriter out) throws IOException {
        super.writeFields(out);
        frameState.writeFields(out);
        out.writeInt(index);
        out.writeInt(weights.length);
        for (int i = 0; i < weights.length; i++) {
            out.writeInt(weights[i]);
        }
    }
}
