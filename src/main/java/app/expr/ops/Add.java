/*
 * Evaluates addition over a tree of nodes. Both child nodes run against the same Element2, and
 * each leaves its result in event.key. The two results are combined by their runtime value types
 * into a new value, which is written back to event.key. Numeric pairs produce the wider of the two
 * types in the order byte, short, int, long, float, and a StringValue on either side turns the
 * result into string concatenation. With no left term the node passes the right term's result
 * through, and with neither term it yields IntValue 0.
 */
package app.expr.ops;

import app.expr.eval.Element2;
import app.expr.value.ByteValue;
import app.expr.value.FloatValue;
import app.expr.value.IntValue;
import app.expr.value.LongValue;
import app.expr.value.ShortValue;
import app.expr.value.StringValue;

public class Add extends BinaryOperation {
    /**
     * Evaluation writes into the shared event.key rather than returning a value, so callers read
     * the sum from event.key after this call.
     */
    @Override
    public void handleEvent(Element2 event) {
        // A non-null left term selects the binary form, and the right term is then called without
        // a null check.
        if (left != null) {
            left.handleEvent(event);
            // The left result must be copied out here, because evaluating the right term
            // overwrites event.key.
            var leftValue = event.key;

            right.handleEvent(event);
            var rightValue = event.key;

            // Dispatch goes first on the left type, then on the right, and each matching pair
            // returns at once. A pair that matches nothing, such as a number with a string, drops
            // out of the chain to the string check below.
            if (leftValue instanceof IntValue) {
                if (rightValue instanceof IntValue) {
                    event.key = new IntValue(((IntValue) leftValue).value + ((IntValue) rightValue).value);
                    return;
                }

                if (rightValue instanceof ByteValue) {
                    // Byte and short operands widen to int, e.g. IntValue 7 plus ByteValue 3 gives
                    // IntValue 10.
                    event.key = new IntValue(((IntValue) leftValue).value + ((ByteValue) rightValue).value);
                    return;
                }

                if (rightValue instanceof ShortValue) {
                    event.key = new IntValue(((IntValue) leftValue).value + ((ShortValue) rightValue).value);
                    return;
                }

                if (rightValue instanceof LongValue) {
                    // Any long operand lifts an integer result to LongValue, e.g. IntValue 2 plus
                    // LongValue 5 gives LongValue 7.
                    event.key = new LongValue(((IntValue) leftValue).value + ((LongValue) rightValue).value);
                    return;
                }

                if (rightValue instanceof FloatValue) {
                    // A float operand on either side makes the result a FloatValue, computed in
                    // floating point.
                    event.key = new FloatValue(((IntValue) leftValue).value + ((FloatValue) rightValue).value);
                    return;
                }
            } else if (leftValue instanceof ByteValue) {
                if (rightValue instanceof ByteValue) {
                    // Java promotes both bytes to int before adding, and that int sum is handed to
                    // the ByteValue constructor, e.g. 3 plus 4 passes 7.
                    event.key = new ByteValue(((ByteValue) leftValue).value + ((ByteValue) rightValue).value);
                    return;
                }

                if (rightValue instanceof IntValue) {
                    event.key = new IntValue(((ByteValue) leftValue).value + ((IntValue) rightValue).value);
                    return;
                }

                if (rightValue instanceof ShortValue) {
                    // Byte with short yields the wider ShortValue.
                    event.key = new ShortValue(((ByteValue) leftValue).value + ((ShortValue) rightValue).value);
                    return;
                }

                if (rightValue instanceof LongValue) {
                    event.key = new LongValue(((ByteValue) leftValue).value + ((LongValue) rightValue).value);
                    return;
                }

                if (rightValue instanceof FloatValue) {
                    event.key = new FloatValue(((ByteValue) leftValue).value + ((FloatValue) rightValue).value);
                    return;
                }
            } else if (leftValue instanceof LongValue) {
                // With a long on the left, every integer right operand widens to long, and only a
                // float moves the result up to FloatValue.
                if (rightValue instanceof LongValue) {
                    event.key = new LongValue(((LongValue) leftValue).value + ((LongValue) rightValue).value);
                    return;
                }

                if (rightValue instanceof ByteValue) {
                    event.key = new LongValue(((LongValue) leftValue).value + ((ByteValue) rightValue).value);
                    return;
                }

                if (rightValue instanceof ShortValue) {
                    event.key = new LongValue(((LongValue) leftValue).value + ((ShortValue) rightValue).value);
                    return;
                }

                if (rightValue instanceof IntValue) {
                    event.key = new LongValue(((LongValue) leftValue).value + ((IntValue) rightValue).value);
                    return;
                }

                if (rightValue instanceof FloatValue) {
                    event.key = new FloatValue(((LongValue) leftValue).value + ((FloatValue) rightValue).value);
                    return;
                }
            } else if (leftValue instanceof ShortValue) {
                // Short with byte stays ShortValue, and only int, long or float on the right widen
                // it further.
                if (rightValue instanceof ShortValue) {
                    event.key = new ShortValue(((ShortValue) leftValue).value + ((ShortValue) rightValue).value);
                    return;
                }

                if (rightValue instanceof ByteValue) {
                    event.key = new ShortValue(((ShortValue) leftValue).value + ((ByteValue) rightValue).value);
                    return;
                }

                if (rightValue instanceof IntValue) {
                    event.key = new IntValue(((ShortValue) leftValue).value + ((IntValue) rightValue).value);
                    return;
                }

                if (rightValue instanceof LongValue) {
                    event.key = new LongValue(((ShortValue) leftValue).value + ((LongValue) rightValue).value);
                    return;
                }

                if (rightValue instanceof FloatValue) {
                    event.key = new FloatValue(((ShortValue) leftValue).value + ((FloatValue) rightValue).value);
                    return;
                }
            } else if (leftValue instanceof FloatValue) {
                // A float on the left keeps every numeric result a FloatValue.
                if (rightValue instanceof FloatValue) {
                    event.key = new FloatValue(((FloatValue) leftValue).value + ((FloatValue) rightValue).value);
                    return;
                }

                if (rightValue instanceof ByteValue) {
                    event.key = new FloatValue(((FloatValue) leftValue).value + ((ByteValue) rightValue).value);
                    return;
                }

                if (rightValue instanceof ShortValue) {
                    event.key = new FloatValue(((FloatValue) leftValue).value + ((ShortValue) rightValue).value);
                    return;
                }

                if (rightValue instanceof IntValue) {
                    event.key = new FloatValue(((FloatValue) leftValue).value + ((IntValue) rightValue).value);
                    return;
                }

                if (rightValue instanceof LongValue) {
                    event.key = new FloatValue(((FloatValue) leftValue).value + ((LongValue) rightValue).value);
                    return;
                }
            } else if (leftValue instanceof StringValue) {
// If one of the arguments is a string, the other is also converted to a string
// We use implicit toString() here - meh
                event.key = new StringValue(((StringValue) leftValue).getValue() + rightValue);
                return;
            }
            // This is reached when the left value is not a StringValue and no numeric pair
            // returned. The left value's own toString supplies its text, ahead of the right
            // string.
            if (rightValue instanceof StringValue) {
// If one of the arguments is a string, the other is also converted to a string
// We use implicit toString() here - meh
                event.key = new StringValue(leftValue + ((StringValue) rightValue).getValue());
                return;
            }

// General exception
            throw new EvalException(this, leftValue, rightValue);
        }

// Unary
        if (right == null) {
            // Neither term is set, so the node evaluates to IntValue 0 whatever the event holds.
            event.key = new IntValue(0);
            return;
        }

// Identity
        right.handleEvent(event);
    }

    /**
     * The children render through their own toString, joined by a plus sign. With a null left
     * term, Java string concatenation prints that side as the text null.
     */
    @Override
    public String toString() {
        return left + "+" + right;
    }
}
