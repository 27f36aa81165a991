/*
 * Evaluates compound subtraction. Both children run against the same Element2, then the right
 * operand is subtracted into the left value object itself. A fresh value holding the result is
 * written to event.key. Unlike Subtract, the result always keeps the left operand's type, so wider
 * right operands are cast down first. Because the left value object is modified, anything else
 * holding a reference to it sees the new number after evaluation.
 */
package app.expr.ops;

import app.expr.eval.Element2;
import app.expr.value.ByteValue;
import app.expr.value.FloatValue;
import app.expr.value.IntValue;
import app.expr.value.LongValue;
import app.expr.value.ShortValue;

public class SubtractAssign extends BinaryOperation {
    /**
     * The result goes to event.key as a new object, separate from the modified left value.
     */
    @Override
    public void handleEvent(Element2 event) {
        // The left value is captured before the right term runs, since that run overwrites
        // event.key. The captured object is the one modified below.
        left.handleEvent(event);
        var leftValue = event.key;

        right.handleEvent(event);
        var rightValue = event.key;

// The left value is modified in place; the right operand is narrowed to the left type first
        if (leftValue instanceof IntValue) {
            if (rightValue instanceof IntValue) {
                event.key = new IntValue(((IntValue) leftValue).value -= ((IntValue) rightValue).value);
                return;
            }

            if (rightValue instanceof ByteValue) {
                event.key = new IntValue(((IntValue) leftValue).value -= ((ByteValue) rightValue).value);
                return;
            }

            if (rightValue instanceof ShortValue) {
                event.key = new IntValue(((IntValue) leftValue).value -= ((ShortValue) rightValue).value);
                return;
            }

            if (rightValue instanceof LongValue) {
                // A long right operand is cast to int before subtracting, which keeps only its low
                // 32 bits.
                event.key = new IntValue(((IntValue) leftValue).value -= (int) ((LongValue) rightValue).value);
                return;
            }

            if (rightValue instanceof FloatValue) {
                // A float right operand is truncated toward zero first. For example, IntValue 10
                // minus FloatValue 2.7 subtracts 2, leaving 8 in both the left object and the
                // result.
                event.key = new IntValue(((IntValue) leftValue).value -= (int) ((FloatValue) rightValue).value);
                return;
            }
        }

        if (leftValue instanceof ByteValue) {
            if (rightValue instanceof ByteValue) {
                event.key = new ByteValue(((ByteValue) leftValue).value -= ((ByteValue) rightValue).value);
                return;
            }

            if (rightValue instanceof IntValue) {
                // An int right operand is cut to a byte before subtracting, e.g. 300 becomes 44,
                // so ByteValue 50 minus IntValue 300 leaves 6.
                event.key = new ByteValue(((ByteValue) leftValue).value -= (byte) ((IntValue) rightValue).value);
                return;
            }

            if (rightValue instanceof ShortValue) {
                event.key = new ByteValue(((ByteValue) leftValue).value -= (byte) ((ShortValue) rightValue).value);
                return;
            }

            if (rightValue instanceof LongValue) {
                // Long and float operands pass through int before the byte cast. A float is
                // truncated toward zero, and then only its low 8 bits remain.
                event.key = new ByteValue(((ByteValue) leftValue).value -= (byte) (int) ((LongValue) rightValue).value);
                return;
            }

            if (rightValue instanceof FloatValue) {
                event.key = new ByteValue(((ByteValue) leftValue).value -= (byte) (int) ((FloatValue) rightValue).value);
                return;
            }
        }

        if (leftValue instanceof LongValue) {
            if (rightValue instanceof LongValue) {
                event.key = new LongValue(((LongValue) leftValue).value -= ((LongValue) rightValue).value);
                return;
            }

            if (rightValue instanceof ByteValue) {
                event.key = new LongValue(((LongValue) leftValue).value -= ((ByteValue) rightValue).value);
                return;
            }

            if (rightValue instanceof ShortValue) {
                event.key = new LongValue(((LongValue) leftValue).value -= ((ShortValue) rightValue).value);
                return;
            }

            if (rightValue instanceof IntValue) {
                event.key = new LongValue(((LongValue) leftValue).value -= ((IntValue) rightValue).value);
                return;
            }

            if (rightValue instanceof FloatValue) {
                // A float subtracted from a long is truncated to long first, dropping its
                // fraction.
                event.key = new LongValue(((LongValue) leftValue).value -= (long) ((FloatValue) rightValue).value);
                return;
            }
        }

        if (leftValue instanceof ShortValue) {
            if (rightValue instanceof ShortValue) {
                event.key = new ShortValue(((ShortValue) leftValue).value -= ((ShortValue) rightValue).value);
                return;
            }

            if (rightValue instanceof ByteValue) {
                event.key = new ShortValue(((ShortValue) leftValue).value -= ((ByteValue) rightValue).value);
                return;
            }

            if (rightValue instanceof IntValue) {
                // The short cast reduces an int right operand to its low 16 bits.
                event.key = new ShortValue(((ShortValue) leftValue).value -= (short) ((IntValue) rightValue).value);
                return;
            }

            if (rightValue instanceof LongValue) {
                event.key = new ShortValue(((ShortValue) leftValue).value -= (short) (int) ((LongValue) rightValue).value);
                return;
            }

            if (rightValue instanceof FloatValue) {
                event.key = new ShortValue(((ShortValue) leftValue).value -= (short) (int) ((FloatValue) rightValue).value);
                return;
            }
        }

        if (leftValue instanceof FloatValue) {
            if (rightValue instanceof FloatValue) {
                event.key = new FloatValue(((FloatValue) leftValue).value -= ((FloatValue) rightValue).value);
                return;
            }

            if (rightValue instanceof ByteValue) {
                // A float on the left accepts every integer type with no cast, since each widens
                // to floating point.
                event.key = new FloatValue(((FloatValue) leftValue).value -= ((ByteValue) rightValue).value);
                return;
            }

            if (rightValue instanceof ShortValue) {
                event.key = new FloatValue(((FloatValue) leftValue).value -= ((ShortValue) rightValue).value);
                return;
            }

            if (rightValue instanceof IntValue) {
                event.key = new FloatValue(((FloatValue) leftValue).value -= ((IntValue) rightValue).value);
                return;
            }

            if (rightValue instanceof LongValue) {
                event.key = new FloatValue(((FloatValue) leftValue).value -= ((LongValue) rightValue).value);
                return;
            }
        }

        // No value has been modified when this is reached, because each subtraction sits inside a
        // branch that returns.
        throw new EvalException(this, leftValue, rightValue);
    }

    /**
     * Renders the two children joined by -= with no parentheses.
     */
    @Override
    public String toString() {
        return left + "-=" + right;
    }
}
