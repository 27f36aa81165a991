/*
 * Evaluates a compound addition-assignment. Both operand subtrees write their results into the
 * shared key field of the Element2 passed in, left first, and the left result is captured before
 * the right evaluation overwrites that field. The object produced by the left side is then changed
 * in place to hold the sum, and a separate new value object with the same sum is left in the key
 * field as the expression's result. The left operand's type fixes the result type, and the right
 * value is narrowed or converted to it. A string on the left appends any right value, and every
 * other unmatched pairing raises EvalException.
 */
package app.expr.ops;

import app.expr.eval.Element2;
import app.expr.value.ByteValue;
import app.expr.value.FloatValue;
import app.expr.value.IntValue;
import app.expr.value.LongValue;
import app.expr.value.ShortValue;
import app.expr.value.StringValue;

public class AddAssignOp extends BinaryOperation {
    // Stores the sum in the left operand and yields the updated value.
    @Override
    public void handleEvent(Element2 t) {
        // Order matters: the left result must be read from t.key before the right subtree runs,
        // because the right evaluation writes the same field and would otherwise overwrite it.
        this.left.handleEvent(t);
        Object leftValue = t.key;
        this.right.handleEvent(t);
        Object rightValue = t.key;
        if (leftValue instanceof IntValue) {
            if (rightValue instanceof IntValue) {
                // An int on the left keeps the result an int, and int addition wraps on overflow,
                // so 2147483647 plus 1 stores -2147483648.
                int sum = ((IntValue) leftValue).value + ((IntValue) rightValue).value;
                ((IntValue) leftValue).value = sum;
                // A fresh IntValue is published rather than the left object itself, so later
                // changes to the left object do not alter this result.
                t.key = new IntValue(sum);
                return;
            } else if (rightValue instanceof ByteValue) {
                int sum = ((IntValue) leftValue).value + ((ByteValue) rightValue).value;
                ((IntValue) leftValue).value = sum;
                t.key = new IntValue(sum);
                return;
            } else if (rightValue instanceof ShortValue) {
                int sum = ((IntValue) leftValue).value + ((ShortValue) rightValue).value;
                ((IntValue) leftValue).value = sum;
                t.key = new IntValue(sum);
                return;
            } else if (rightValue instanceof LongValue) {
                // The long is truncated to its low 32 bits before adding, so a right value of
                // 4294967301L (2^32 + 5) adds only 5.
                int sum = ((IntValue) leftValue).value + ((int) ((LongValue) rightValue).value);
                ((IntValue) leftValue).value = sum;
                t.key = new IntValue(sum);
                return;
            } else if (rightValue instanceof FloatValue) {
                // The float is cast toward zero before adding, so 10 += 2.9f gives 12 and 10 +=
                // -2.9f gives 8.
                int sum = ((IntValue) leftValue).value + ((int) ((FloatValue) rightValue).value);
                ((IntValue) leftValue).value = sum;
                t.key = new IntValue(sum);
                return;
            }
        } else if (leftValue instanceof ByteValue) {
            if (rightValue instanceof ByteValue) {
                // Byte addition is done in int and then cast back, so 100 + 100 stores (byte)200,
                // which is -56.
                byte sum = (byte) (((ByteValue) leftValue).value + ((ByteValue) rightValue).value);
                ((ByteValue) leftValue).value = sum;
                t.key = new ByteValue(sum);
                return;
            } else if (rightValue instanceof IntValue) {
                // The int is narrowed to a byte first and the sum is narrowed again. For 100 +=
                // 300, 300 narrows to 44, the sum is 144, and -112 is stored.
                byte sum = (byte) (((ByteValue) leftValue).value + ((byte) ((IntValue) rightValue).value));
                ((ByteValue) leftValue).value = sum;
                t.key = new ByteValue(sum);
                return;
            } else if (rightValue instanceof ShortValue) {
                byte sum = (byte) (((ByteValue) leftValue).value + ((byte) ((ShortValue) rightValue).value));
                ((ByteValue) leftValue).value = sum;
                t.key = new ByteValue(sum);
                return;
            } else if (rightValue instanceof LongValue) {
                byte sum = (byte) (((ByteValue) leftValue).value + ((byte) ((LongValue) rightValue).value));
                ((ByteValue) leftValue).value = sum;
                t.key = new ByteValue(sum);
                return;
            } else if (rightValue instanceof FloatValue) {
                byte sum = (byte) (((ByteValue) leftValue).value + ((byte) ((FloatValue) rightValue).value));
                ((ByteValue) leftValue).value = sum;
                t.key = new ByteValue(sum);
                return;
            }
        } else if (leftValue instanceof LongValue) {
            if (rightValue instanceof LongValue) {
                long sum = ((LongValue) leftValue).value + ((LongValue) rightValue).value;
                ((LongValue) leftValue).value = sum;
                t.key = new LongValue(sum);
                return;
            } else if (rightValue instanceof ByteValue) {
                long sum = ((LongValue) leftValue).value + ((long) ((ByteValue) rightValue).value);
                ((LongValue) leftValue).value = sum;
                t.key = new LongValue(sum);
                return;
            } else if (rightValue instanceof ShortValue) {
                long sum = ((LongValue) leftValue).value + ((long) ((ShortValue) rightValue).value);
                ((LongValue) leftValue).value = sum;
                t.key = new LongValue(sum);
                return;
            } else if (rightValue instanceof IntValue) {
                long sum = ((LongValue) leftValue).value + ((long) ((IntValue) rightValue).value);
                ((LongValue) leftValue).value = sum;
                t.key = new LongValue(sum);
                return;
            } else if (rightValue instanceof FloatValue) {
                // The float is truncated toward zero to a long, so its fraction is dropped before
                // adding.
                long sum = ((LongValue) leftValue).value + ((long) ((FloatValue) rightValue).value);
                ((LongValue) leftValue).value = sum;
                t.key = new LongValue(sum);
                return;
            }
        } else if (leftValue instanceof ShortValue) {
            if (rightValue instanceof ShortValue) {
                short sum = (short) (((ShortValue) leftValue).value + ((ShortValue) rightValue).value);
                ((ShortValue) leftValue).value = sum;
                t.key = new ShortValue(sum);
                return;
            } else if (rightValue instanceof ByteValue) {
                short sum = (short) (((ShortValue) leftValue).value + ((short) ((ByteValue) rightValue).value));
                ((ShortValue) leftValue).value = sum;
                t.key = new ShortValue(sum);
                return;
            } else if (rightValue instanceof IntValue) {
                short sum = (short) (((ShortValue) leftValue).value + ((short) ((IntValue) rightValue).value));
                ((ShortValue) leftValue).value = sum;
                t.key = new ShortValue(sum);
                return;
            } else if (rightValue instanceof LongValue) {
                // The long is narrowed to int and then to short, so only its low 16 bits count: a
                // right value of 65539 adds 3.
                short sum = (short) (((ShortValue) leftValue).value + ((short) ((int) ((LongValue) rightValue).value)));
                ((ShortValue) leftValue).value = sum;
                t.key = new ShortValue(sum);
                return;
            } else if (rightValue instanceof FloatValue) {
                short sum = (short) (((ShortValue) leftValue).value + ((short) ((int) ((FloatValue) rightValue).value)));
                ((ShortValue) leftValue).value = sum;
                t.key = new ShortValue(sum);
                return;
            }
        } else if (leftValue instanceof FloatValue) {
            if (rightValue instanceof FloatValue) {
                // A float on the left gives a float result. Each right integer type is converted
                // to float, which can round large values.
                float sum = ((FloatValue) leftValue).value + ((FloatValue) rightValue).value;
                ((FloatValue) leftValue).value = sum;
                t.key = new FloatValue(sum);
                return;
            } else if (rightValue instanceof ByteValue) {
                float sum = ((FloatValue) leftValue).value + ((ByteValue) rightValue).value;
                ((FloatValue) leftValue).value = sum;
                t.key = new FloatValue(sum);
                return;
            } else if (rightValue instanceof ShortValue) {
                float sum = ((FloatValue) leftValue).value + ((ShortValue) rightValue).value;
                ((FloatValue) leftValue).value = sum;
                t.key = new FloatValue(sum);
                return;
            } else if (rightValue instanceof IntValue) {
                float sum = ((FloatValue) leftValue).value + ((IntValue) rightValue).value;
                ((FloatValue) leftValue).value = sum;
                t.key = new FloatValue(sum);
                return;
            } else if (rightValue instanceof LongValue) {
                // The implicit long-to-float conversion can lose precision for magnitudes above
                // 2^24.
                float sum = ((FloatValue) leftValue).value + ((LongValue) rightValue).value;
                ((FloatValue) leftValue).value = sum;
                t.key = new FloatValue(sum);
                return;
            }
        } else if (leftValue instanceof StringValue) {
            // Any right value is accepted when the left is a string. It is appended through Java
            // string concatenation, so the text added is whatever the right object's toString
            // returns.
            StringValue stringValue = (StringValue) leftValue;
            stringValue.value = stringValue.getValue() + rightValue;
            // The result is a new StringValue built from the updated left text, not the left
            // object itself.
            t.key = new StringValue(((StringValue) leftValue).getValue());
            return;
        }
        // Reached when the left type has no branch, such as BooleanValue, or when the right type
        // has no branch under the left type, such as a StringValue right of an IntValue. In that
        // case the left object is left unchanged.
        throw new EvalException(this, leftValue, rightValue);
    }

    @Override
    public String toString() {
        // Joins the operand texts around += with no spaces and no parentheses of its own.
        return this.left + "+=" + this.right;
    }
}
