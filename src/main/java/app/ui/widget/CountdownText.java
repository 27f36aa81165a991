/*
 * Shows a number that moves linearly from fromValue to toValue over durationMs, timed from the
 * first event the widget receives. Paint and layout events both recompute the value, and the text
 * is re-formatted only when the integer changes. Layout sets the size from the text measured in
 * the icon style, and paint draws the text at the origin. The format, both ends, the duration and
 * the style index are serialized in that order.
 */
package app.ui.widget;

import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;
import app.event.ActionCodes;
import app.expr.eval.ClipCanvas;
import app.expr.eval.Element2;
import app.expr.eval.ScrollUndo;
import app.format.Style;
import app.serial.NamedWidget;

import java.io.IOException;

/**
 * Shows a number counting from {@code fromValue} to {@code toValue} over {@code durationMs},
 * written with {@code format}.
 */
public class CountdownText extends NamedWidget {


    String format;


    long fromValue;
    long toValue;
    long durationMs;
    /**
     * -1 means not started; the first event of any type starts the clock.
     */
    long startTime = -1;
    /**
     * A sentinel that makes the first computed value always build the text.
     */
    long lastValue = Long.MIN_VALUE;

    String text;

    public CountdownText(Style container) {

        super(container);
    }

    @Override
    public void handleEvent(Element2 event) {
        super.handleEvent(event);

        if (startTime == -1) {
            startTime = System.currentTimeMillis();
        }

        ScrollUndo undo = event.createScroller(this);
        try {
            if (event.type == ActionCodes.ACTION_PAINT || event.type == ActionCodes.ACTION_ALL) {
                long Dt = (System.currentTimeMillis() - startTime);
                // Clamped so the value stops at toValue once the duration has passed.
                if (Dt > durationMs) {
                    Dt = durationMs;
                }

                long A;
                // A zero duration would divide by zero, so fromValue is shown for good.
                if (durationMs == 0) {
                    A = fromValue;
                } else {
                    // Weighted average in long arithmetic, truncated. Example: 10 to 0 over 1000
                    // ms at Dt 250 gives (10*750 + 0)/1000 = 7.
                    long A1 = fromValue * (durationMs - Dt);
                    A = (A1 + Dt * toValue) / durationMs;
                }

                // String.format runs only on a change. format must accept one long argument.
                if (lastValue != A) {
                    lastValue = A;
                    this.text = String.format(format, lastValue);
                }
            }
            // The value step above also runs for layout events, so text is set before it is
            // measured here.
            if (event.type == ActionCodes.ACTION_ALL) {
                event.getView();
                width3 = ClipCanvas.measureText(icon, text);
                event.getView();
                height4 = ClipCanvas.getLineHeight(icon);
            }
            if (event.type == ActionCodes.ACTION_PAINT) {
                event.getView().setTarget(icon);
                event.getView().drawString(text, 0, 0);
            }
        } finally {
            if (undo != null) {
                undo.run();
            }
        }

        if (event.type == ActionCodes.ACTION_MMOVI) {
            event.key = ActionCodes.INT_TWO;
        }
    }

    public Style icon;

    @Override
    public void readFields(VersionedReader input) throws IOException {
        super.readFields(input);
        format = input.readString();
        fromValue = input.readLong();
        toValue = input.readLong();
        durationMs = input.readLong();
        // The style is stored as a varint index into the stream's style table.
        icon = input.getFont(input.readVarInt());
    }

    @Override
    public void writeFields(VersionedWriter output) throws IOException {
        super.writeFields(output);
        output.writeString(format);
        output.writeLong(fromValue);
        output.writeLong(toValue);
        output.writeLong(durationMs);
        output.writeVarInt(output.addFont(icon));
    }

}
