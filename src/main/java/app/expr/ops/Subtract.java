/*
 * Evaluates subtraction of the right term from the left. Both children run against the same
 * Element2, and each result is read from event.key in turn. The result type comes from the runtime
 * types of both operands, taking the wider one in the order byte, short, int, long, float. There
 * is no string case and no check for a missing term, so both children must be set before
 * evaluation. Any pair outside the numeric types ends in an EvalException.
 */
package app.expr.ops;

import app.expr.eval.Element2;
import app.expr.value.ByteValue;
import app.expr.value.FloatValue;
import app.expr.value.IntValue;
import app.expr.value.LongValue;
import app.expr.value.ShortValue;

public class Subtract extends BinaryOperation {
    /**
     * The difference is left in event.key, replacing the right term's result.
     */
    @Override
    public void handleEvent(Element2 event) {
        // The left term runs first and its value is captured before the right term reuses
        // event.key. Children such as SubtractAssign change values when evaluated, so this order
        // also fixes which change happens first.
        left.handleEvent(event);
        var leftValue = event.key;

        right.handleEvent(event);
        var rightValue = event.key;

        // Each outer block handles one left type. If no right type matches, control falls past the
        // remaining blocks to the throw.
        if (leftValue instanceof IntValue) {
            if (rightValue instanceof IntValue) {
                event.key = new IntValue(((IntValue) leftValue).value - ((IntValue) rightValue).value);
                return;
            }

            if (rightValue instanceof ByteValue) {
                event.key = new IntValue(((IntValue) leftValue).value - ((ByteValue) rightValue).value);
                return;
            }

            if (rightValue instanceof ShortValue) {
                event.key = new IntValue(((IntValue) leftValue).value - ((ShortValue) rightValue).value);
                return;
            }

            if (rightValue instanceof LongValue) {
                // Mixing int and long gives a long, e.g. IntValue 10 minus LongValue 3 gives
                // LongValue 7.
                event.key = new LongValue(((IntValue) leftValue).value - ((LongValue) rightValue).value);
                return;
            }

            if (rightValue instanceof FloatValue) {
                event.key = new FloatValue(((IntValue) leftValue).value - ((FloatValue) rightValue).value);
                return;
            }
        }

        if (leftValue instanceof ByteValue) {
            if (rightValue instanceof ByteValue) {
                // Java promotes byte operands to int before subtracting, so ByteValue 5 minus
                // ByteValue 9 passes -4 as an int to the ByteValue constructor.
                event.key = new ByteValue(((ByteValue) leftValue).value - ((ByteValue) rightValue).value);
                return;
            }

            if (rightValue instanceof IntValue) {
                event.key = new IntValue(((ByteValue) leftValue).value - ((IntValue) rightValue).value);
                return;
            }

            if (rightValue instanceof ShortValue) {
                // Byte with short yields ShortValue.
                event.key = new ShortValue(((ByteValue) leftValue).value - ((ShortValue) rightValue).value);
                return;
            }

            if (rightValue instanceof LongValue) {
                event.key = new LongValue(((ByteValue) leftValue).value - ((LongValue) rightValue).value);
                return;
            }

            if (rightValue instanceof FloatValue) {
                event.key = new FloatValue(((ByteValue) leftValue).value - ((FloatValue) rightValue).value);
                return;
            }
        }

        if (leftValue instanceof LongValue) {
            if (rightValue instanceof LongValue) {
                event.key = new LongValue(((LongValue) leftValue).value - ((LongValue) rightValue).value);
                return;
            }

            if (rightValue instanceof ByteValue) {
                event.key = new LongValue(((LongValue) leftValue).value - ((ByteValue) rightValue).value);
                return;
            }

            if (rightValue instanceof ShortValue) {
                event.key = new LongValue(((LongValue) leftValue).value - ((ShortValue) rightValue).value);
                return;
            }

            if (rightValue instanceof IntValue) {
                event.key = new LongValue(((LongValue) leftValue).value - ((IntValue) rightValue).value);
                return;
            }

            if (rightValue instanceof FloatValue) {
                // Long minus float is done in floating point and returned as FloatValue.
                event.key = new FloatValue(((LongValue) leftValue).value - ((FloatValue) rightValue).value);
                return;
            }
        }

        if (leftValue instanceof ShortValue) {
            if (rightValue instanceof ShortValue) {
                event.key = new ShortValue(((ShortValue) leftValue).value - ((ShortValue) rightValue).value);
                return;
            }

            if (rightValue instanceof ByteValue) {
                event.key = new ShortValue(((ShortValue) leftValue).value - ((ByteValue) rightValue).value);
                return;
            }

            if (rightValue instanceof IntValue) {
                event.key = new IntValue(((ShortValue) leftValue).value - ((IntValue) rightValue).value);
                return;
            }

            if (rightValue instanceof LongValue) {
                event.key = new LongValue(((ShortValue) leftValue).value - ((LongValue) rightValue).value);
                return;
            }

            if (rightValue instanceof FloatValue) {
                event.key = new FloatValue(((ShortValue) leftValue).value - ((FloatValue) rightValue).value);
                return;
            }
        }

        // A float on the left keeps every result a FloatValue.
        if (leftValue instanceof FloatValue) {
            if (rightValue instanceof FloatValue) {
                event.key = new FloatValue(((FloatValue) leftValue).value - ((FloatValue) rightValue).value);
                return;
            }

            if (rightValue instanceof ByteValue) {
                event.key = new FloatValue(((FloatValue) leftValue).value - ((ByteValue) rightValue).value);
                return;
            }

            if (rightValue instanceof ShortValue) {
                event.key = new FloatValue(((FloatValue) leftValue).value - ((ShortValue) rightValue).value);
                return;
            }

            if (rightValue instanceof IntValue) {
                event.key = new FloatValue(((FloatValue) leftValue).value - ((IntValue) rightValue).value);
                return;
            }

            if (rightValue instanceof LongValue) {
                event.key = new FloatValue(((FloatValue) leftValue).value - ((LongValue) rightValue).value);
                return;
            }
        }

        // Strings, nulls, other value types and numeric types with no matching pair end here. The
        // exception carries this node and both operands.
        throw new EvalException(this, leftValue, rightValue);
    }

    /**
     * Renders the two children joined by a minus sign, with no parentheses added.
     */
    @Override
    public String toString() {
        return left + "-" + right;
    }
}
