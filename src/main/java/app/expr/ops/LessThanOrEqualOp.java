/*
 * Evaluates a less-than-or-equal test between two numeric subexpressions and stores a BooleanValue
 * in the shared Element2. The left child runs first and its result is captured before the right
 * child overwrites data.key. Nested instanceof checks cover every pairing of IntValue, ByteValue,
 * ShortValue, LongValue and FloatValue. With no boolean case, a BooleanValue, null or other
 * unmatched operand raises EvalException.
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
 * value is at most the right one.
 */
public class LessThanOrEqualOp extends BinaryOperation {
    @Override
    public void handleEvent(Element2 data) {
        // The left result is held in a local because the right child's evaluation writes its own
        // result into the same data.key slot.
        left.handleEvent(data);
        var l = data.key;

        right.handleEvent(data);
        var r = data.key;

        if (l instanceof IntValue) {
            if (r instanceof IntValue) {
                // Values are compared with Java's <= after binary numeric promotion: an IntValue
                // of 5 against an IntValue of 5 gives true, and 6 against 5 gives false.
                data.key = new BooleanValue(((IntValue) l).value <= ((IntValue) r).value);
                return;
            } else if (r instanceof ByteValue) {
                // Pairs with no FloatValue write the test as the negation of >, which matches <=
                // for two ordered numbers; for 6 against 5, > is true and the stored result is
                // false.
                data.key = new BooleanValue(!(((IntValue) l).value > ((ByteValue) r).value));
                return;
            } else if (r instanceof ShortValue) {
                data.key = new BooleanValue(!(((IntValue) l).value > ((ShortValue) r).value));
                return;
            } else if (r instanceof LongValue) {
                data.key = new BooleanValue(!(((IntValue) l).value > ((LongValue) r).value));
                return;
            } else if (r instanceof FloatValue) {
                // Pairs with a FloatValue on either side use <= directly instead of the negated
                // form.
                data.key = new BooleanValue(((IntValue) l).value <= ((FloatValue) r).value);
                return;
            }
        } else if (l instanceof ByteValue) {
            if (r instanceof ByteValue) {
                data.key = new BooleanValue(!(((ByteValue) l).value > ((ByteValue) r).value));
                return;
            } else if (r instanceof IntValue) {
                data.key = new BooleanValue(!(((ByteValue) l).value > ((IntValue) r).value));
                return;
            } else if (r instanceof ShortValue) {
                data.key = new BooleanValue(!(((ByteValue) l).value > ((ShortValue) r).value));
                return;
            } else if (r instanceof LongValue) {
                data.key = new BooleanValue(!(((ByteValue) l).value > ((LongValue) r).value));
                return;
            } else if (r instanceof FloatValue) {
                data.key = new BooleanValue(((ByteValue) l).value <= ((FloatValue) r).value);
                return;
            }

        } else if (l instanceof LongValue) {
            if (r instanceof LongValue) {
                data.key = new BooleanValue(!(((LongValue) l).value > ((LongValue) r).value));
                return;
            } else if (r instanceof ByteValue) {
                data.key = new BooleanValue(!(((LongValue) l).value > ((ByteValue) r).value));
                return;
            } else if (r instanceof ShortValue) {
                data.key = new BooleanValue(!(((LongValue) l).value > ((ShortValue) r).value));
                return;
            } else if (r instanceof IntValue) {
                data.key = new BooleanValue(!(((LongValue) l).value > ((IntValue) r).value));
                return;
            } else if (r instanceof FloatValue) {
                data.key = new BooleanValue(((LongValue) l).value <= ((FloatValue) r).value);
                return;
            }
        } else if (l instanceof ShortValue) {
            if (r instanceof ShortValue) {
                data.key = new BooleanValue(!(((ShortValue) l).value > ((ShortValue) r).value));
                return;
            } else if (r instanceof ByteValue) {
                data.key = new BooleanValue(!(((ShortValue) l).value > ((ByteValue) r).value));
                return;
            } else if (r instanceof IntValue) {
                data.key = new BooleanValue(!(((ShortValue) l).value > ((IntValue) r).value));
                return;
            } else if (r instanceof LongValue) {
                data.key = new BooleanValue(!(((ShortValue) l).value > ((LongValue) r).value));
                return;
            } else if (r instanceof FloatValue) {
                data.key = new BooleanValue(((ShortValue) l).value <= ((FloatValue) r).value);
                return;
            }
        } else if (l instanceof FloatValue) {
            // With a FloatValue on the left, each right-hand numeric kind is tested with plain <=,
            // after widening the right operand.
            if (r instanceof FloatValue) {
                data.key = new BooleanValue(((FloatValue) l).value <= ((FloatValue) r).value);
                return;
            } else if (r instanceof ByteValue) {
                data.key = new BooleanValue(((FloatValue) l).value <= ((ByteValue) r).value);
                return;
            } else if (r instanceof ShortValue) {
                data.key = new BooleanValue(((FloatValue) l).value <= ((ShortValue) r).value);
                return;
            } else if (r instanceof IntValue) {
                data.key = new BooleanValue(((FloatValue) l).value <= ((IntValue) r).value);
                return;
            } else if (r instanceof LongValue) {
                data.key = new BooleanValue(((FloatValue) l).value <= ((LongValue) r).value);
                return;
            }
        }

        // Reached for any pairing not matched above, including a BooleanValue or null from either
        // child; the exception carries this node and both operands.
        throw new EvalException(this, l, r);
    }

    @Override
    public String toString() {
        // Shows the node as left<=right from the children's own text, without parentheses, so
        // grouping in nested expressions is not shown.
        return left + "<=" + right;
    }
}
