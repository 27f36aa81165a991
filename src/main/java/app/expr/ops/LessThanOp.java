/*
 * Evaluates a strict less-than test between two numeric subexpressions and stores a BooleanValue
 * in the shared Element2. The left child runs first and its result is saved before the right child
 * overwrites data.key. Each combination of IntValue, ByteValue, ShortValue, LongValue and
 * FloatValue is dispatched through nested instanceof checks. There is no boolean case, so a
 * BooleanValue operand, like any other unmatched kind, ends in EvalException.
 */
package app.expr.ops;

import app.expr.eval.Element2;
import app.expr.value.BooleanValue;
import app.expr.value.ByteValue;
import app.expr.value.FloatValue;
import app.expr.value.IntValue;
import app.expr.value.LongValue;
import app.expr.value.ShortValue;

/**
 * Ordering node over the children inherited from BinaryOperation; the result says whether the left
 * value is below the right one.
 */
public class LessThanOp extends BinaryOperation {
    @Override
    public void handleEvent(Element2 data) {
        // The left result must be captured before the right call because both children report
        // through the same data.key field.
        left.handleEvent(data);
        var l = data.key;

        right.handleEvent(data);
        var r = data.key;

        if (l instanceof IntValue) {
            if (r instanceof IntValue) {
                // Values are compared with Java's < after binary numeric promotion: an IntValue of
                // 3 against an IntValue of 5 yields true, and 5 against 5 yields false.
                data.key = new BooleanValue(((IntValue) l).value < ((IntValue) r).value);
                return;
            } else if (r instanceof ByteValue) {
                // Pairs with no FloatValue write the test as the negation of >=, which gives the
                // same answer as < for two ordered numbers; for 4 against 4, >= is true, so the
                // stored result is false. Pairs with a FloatValue on either side use < directly.
                data.key = new BooleanValue(!(((IntValue) l).value >= ((ByteValue) r).value));
                return;
            } else if (r instanceof ShortValue) {
                data.key = new BooleanValue(!(((IntValue) l).value >= ((ShortValue) r).value));
                return;
            } else if (r instanceof LongValue) {
                // A mixed pair such as IntValue 3 and LongValue 5 is widened before comparing, so
                // >= is false and the result is true.
                data.key = new BooleanValue(!(((IntValue) l).value >= ((LongValue) r).value));
                return;
            } else if (r instanceof FloatValue) {
                data.key = new BooleanValue(((IntValue) l).value < ((FloatValue) r).value);
                return;
            }
        } else if (l instanceof ByteValue) {
            if (r instanceof ByteValue) {
                data.key = new BooleanValue(!(((ByteValue) l).value >= ((ByteValue) r).value));
                return;
            } else if (r instanceof IntValue) {
                data.key = new BooleanValue(!(((ByteValue) l).value >= ((IntValue) r).value));
                return;
            } else if (r instanceof ShortValue) {
                data.key = new BooleanValue(!(((ByteValue) l).value >= ((ShortValue) r).value));
                return;
            } else if (r instanceof LongValue) {
                data.key = new BooleanValue(!(((ByteValue) l).value >= ((LongValue) r).value));
                return;
            } else if (r instanceof FloatValue) {
                data.key = new BooleanValue(((ByteValue) l).value < ((FloatValue) r).value);
                return;
            }

        } else if (l instanceof LongValue) {
            if (r instanceof LongValue) {
                data.key = new BooleanValue(!(((LongValue) l).value >= ((LongValue) r).value));
                return;
            } else if (r instanceof ByteValue) {
                data.key = new BooleanValue(!(((LongValue) l).value >= ((ByteValue) r).value));
                return;
            } else if (r instanceof ShortValue) {
                data.key = new BooleanValue(!(((LongValue) l).value >= ((ShortValue) r).value));
                return;
            } else if (r instanceof IntValue) {
                data.key = new BooleanValue(!(((LongValue) l).value >= ((IntValue) r).value));
                return;
            } else if (r instanceof FloatValue) {
                data.key = new BooleanValue(((LongValue) l).value < ((FloatValue) r).value);
                return;
            }
        } else if (l instanceof ShortValue) {
            if (r instanceof ShortValue) {
                data.key = new BooleanValue(!(((ShortValue) l).value >= ((ShortValue) r).value));
                return;
            } else if (r instanceof ByteValue) {
                data.key = new BooleanValue(!(((ShortValue) l).value >= ((ByteValue) r).value));
                return;
            } else if (r instanceof IntValue) {
                data.key = new BooleanValue(!(((ShortValue) l).value >= ((IntValue) r).value));
                return;
            } else if (r instanceof LongValue) {
                data.key = new BooleanValue(!(((ShortValue) l).value >= ((LongValue) r).value));
                return;
            } else if (r instanceof FloatValue) {
                data.key = new BooleanValue(((ShortValue) l).value < ((FloatValue) r).value);
                return;
            }
        } else if (l instanceof FloatValue) {
            // With a FloatValue on the left, every right-hand numeric kind is tested with plain <,
            // matching the form used wherever a FloatValue appears.
            if (r instanceof FloatValue) {
                data.key = new BooleanValue(((FloatValue) l).value < ((FloatValue) r).value);
                return;
            } else if (r instanceof ByteValue) {
                data.key = new BooleanValue(((FloatValue) l).value < ((ByteValue) r).value);
                return;
            } else if (r instanceof ShortValue) {
                data.key = new BooleanValue(((FloatValue) l).value < ((ShortValue) r).value);
                return;
            } else if (r instanceof IntValue) {
                data.key = new BooleanValue(((FloatValue) l).value < ((IntValue) r).value);
                return;
            } else if (r instanceof LongValue) {
                data.key = new BooleanValue(((FloatValue) l).value < ((LongValue) r).value);
                return;
            }
        }

        // Reached when either operand is a BooleanValue, is null, or is any other unmatched kind;
        // the exception carries this node and both operands.
        throw new EvalException(this, l, r);
    }

    @Override
    public String toString() {
        // Shows the node as left<right from the children's own text, with no parentheses added.
        return left + "<" + right;
    }
}
