/*
 * Converts scores gathered by ProgressBarStack widgets into per-reward values and a gold amount,
 * then pushes them into a wrapped content group. On the recompute message, stacks add into the
 * static scores array and this widget reads and zeroes it, so stacks must handle that message
 * before the score widget in the same pass for their totals to count. Other events pass to the
 * group with the origin shifted to this widget, and layout caches the group's size as this
 * widget's size.
 */
package app.ui.widget;

import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;
import app.event.ActionCodes;
import app.expr.eval.Element2;
import app.expr.eval.PropertyMap;
import app.format.Style;
import app.proto.MessageCommand;
import app.ui.widget2.PGroup;

import java.io.IOException;

public class ProgressBarScore extends app.serial.Widget {

    public static boolean scoreUpdated = false;

    /**
     * Event type that triggers score recomputation, shared with ProgressBarStack.
     */
    public static int recomputeMessage = ActionCodes.encode("recini");

    static int goldMessage = ActionCodes.encode("gold");

    /**
     * Per-entry totals summed by stacks since the last recompute.
     */
    static int[] scores = new int[0];

    PGroup scoreState;

	/**
	 * rewards[i] is the map key for entry i, and counts[i] is its multiplier in the score sum.
	 */
	int[] rewards;

	int[] counts;

	/**
	 * thresholds[i] pairs with bonuses[i], the gold given per whole multiple of that threshold.
	 */
	int[] thresholds;
	
	int[] bonuses;

    PropertyMap scoreMap = new PropertyMap();

    /**
     * Sent to the group after each recompute, carrying scoreMap with the new values.
     */
    final MessageCommand scoreMessage = new MessageCommand('g',
            ActionCodes.ACTION_UNDERSCORE_ALL, ActionCodes.ACTION_ST1TMP, scoreMap);

    int scoreValue = 0;
    
    int scoreTotal = 0;

    public ProgressBarScore(Style context) {
        super(context);
    }

    @Override
    public int getWidth() {
        return scoreValue;
    }

    @Override
    public int getHeight() {
        return scoreTotal;
    }

    @Override
    public void handleEvent(Element2 e) {
        scoreUpdated = true;
        e.setPosition(left2, top2);
        try {
			if ((e.code == ActionCodes.ACTION_VRA3U || e.code == ActionCodes.ACTION_UNDERSCORE_THIS)
					&& (e.type == ActionCodes.ACTION_VALUE)) {
				// Expose the score map as the value
				e.key = scoreMap;
			}
			
            if (e.type == recomputeMessage) {
            	long score = 0;
            	for (int i = 0; i < scores.length; i++) {
            		// Only entries that have a reward key are recorded and summed, but every entry
            		// is zeroed.
            		if (i < rewards.length) {
            			scoreMap.putNumber(rewards[i], scores[i]);
            			score += scores[i] * counts[i];
            		}
            		scores[i] = 0;
            	}
            	long gold;
            	if (score <= 1000) {
            		gold = 1;
            	} else {
            		gold = 0;
            		long remaining = score;
            		int i = thresholds.length - 1;
            		while (i >= 0) {
            			gold += remaining / thresholds[i] * bonuses[i];
            			remaining -= (remaining / thresholds[i]) * thresholds[i];
            			i--;
            		}
            		if (remaining > 0) {
            			gold += bonuses[0];
            		}
            		if (score < 2000) {
            			gold = (int) Math.ceil(gold / 2.0);
            		}
            	}
            	scoreMap.putNumber(goldMessage, (int) gold);
                scoreState.handleEvent(scoreMessage);
            }
            super.handleEvent(e);
            scoreState.handleEvent(e);
            if (e.type == ActionCodes.ACTION_ALL) {
                scoreValue = scoreState.getWidth();
                scoreTotal = scoreState.getHeight();
            }
        } finally {
            // Restores the origin even if a handler throws.
            e.setPosition(-left2, -top2);
        }
    }

    @Override
    public void readFields(VersionedReader in) throws IOException {
        super.readFields(in);

        scoreState = new PGroup(container);
        scoreState.readFields(in);

		// Reward and count pairs, then threshold and bonus pairs, each list prefixed by its
		// length; writeFields mirrors this order.
		rewards = new int[in.readInt()];
		counts = new int[rewards.length];
		for (int i = 0; i < rewards.length; i++) {
			rewards[i] = in.readInt();
			counts[i] = in.readInt();
		}

		thresholds = new int[in.readInt()];
		bonuses = new int[thresholds.length];
		for (int i = 0; i < thresholds.length; i++) {
			thresholds[i] = in.readInt();
			bonuses[i] = in.readInt();
		}
    }

    @Override
    public void writeFields(VersionedWriter out) throws IOException {
        super.writeFields(out);
        scoreState.writeFields(out);

		out.writeInt(rewards.length);
		for (int i = 0; i < rewards.length; i++) {
			out.writeInt(rewards[i]);
			out.writeInt(counts[i]);
		}

		out.writeInt(thresholds.length);
		for (int i = 0; i < thresholds.length; i++) {
			out.writeInt(thresholds[i]);
			out.writeInt(bonuses[i]);
		}
    }
}
