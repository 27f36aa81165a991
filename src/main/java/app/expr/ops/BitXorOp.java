/*
 * Evaluates bitwise XOR over byte, short, int and long values. The left and then the right subtree
 * each write their result into the shared key field of the Element2, and the left one is copied
 * out first so the right evaluation does not lose it. The result is a new object of the wider of
 * the two operand types, and the operand objects stay unchanged. Pairs involving any type other
 * than those four raise EvalException.
 */
package app.expr.ops;

import app.expr.eval.Element2;
import app.expr.value.ByteValue;
import app.expr.value.IntValue;
import app.expr.value.LongValue;
import app.expr.value.ShortValue;

public class BitXorOp extends BinaryOperation {
    @Override
    public void handleEvent(Element2 t) {
        // The left value is taken from t.key now because the right subtree overwrites that field.
        this.left.handleEvent(t);
        Object leftValue = t.key;
        this.right.handleEvent(t);
        Object rightValue = t.key;
        if (leftValue instanceof IntValue) {
            if (rightValue instanceof IntValue) {
                t.key = new IntValue((((IntValue) leftValue).value ^ (((IntValue) rightValue).value)));
                return;
            } else if (rightValue instanceof ByteValue) {
                t.key = new IntValue((((IntValue) leftValue).value ^ (((ByteValue) rightValue).value)));
                return;
            } else if (rightValue instanceof ShortValue) {
                t.key = new IntValue((((IntValue) leftValue).value ^ (((ShortValue) rightValue).value)));
                return;
            } else if (rightValue instanceof LongValue) {
                // The int is sign-extended to long, so int -1 ^ long 0 gives long -1, not
                // 4294967295.
                t.key = new LongValue((((IntValue) leftValue).value ^ (((LongValue) rightValue).value)));
                return;
            }
        } else if (leftValue instanceof ByteValue) {
            if (rightValue instanceof ByteValue) {
                // The XOR of two sign-extended bytes stays in byte range. For example, byte -1 ^
                // byte 1 gives -2.
                t.key = new ByteValue((((ByteValue) leftValue).value ^ (((ByteValue) rightValue).value)));
                return;
            } else if (rightValue instanceof IntValue) {
                t.key = new IntValue((((ByteValue) leftValue).value ^ (((IntValue) rightValue).value)));
                return;
            } else if (rightValue instanceof ShortValue) {
                t.key = new ShortValue((((ByteValue) leftValue).value ^ (((ShortValue) rightValue).value)));
                return;
            } else if (rightValue instanceof LongValue) {
                t.key = new LongValue((((ByteValue) leftValue).value ^ (((LongValue) rightValue).value)));
                return;
            }
        } else if (leftValue instanceof ShortValue) {
            if (rightValue instanceof ShortValue) {
                t.key = new ShortValue((((ShortValue) leftValue).value ^ (((ShortValue) rightValue).value)));
                return;
            } else if (rightValue instanceof ByteValue) {
                // The byte is sign-extended before the XOR: short 255 ^ byte -1 computes ~255,
                // which is -256, stored as a ShortValue.
                t.key = new ShortValue((((ShortValue) leftValue).value ^ (((ByteValue) rightValue).value)));
                return;
            } else if (rightValue instanceof IntValue) {
                t.key = new IntValue((((ShortValue) leftValue).value ^ (((IntValue) rightValue).value)));
                return;
            } else if (rightValue instanceof LongValue) {
                t.key = new LongValue((((ShortValue) leftValue).value ^ (((LongValue) rightValue).value)));
                return;
            }
        } else if (leftValue instanceof LongValue) {
            if (rightValue instanceof LongValue) {
                t.key = new LongValue((((LongValue) leftValue).value ^ (((LongValue) rightValue).value)));
                return;
            } else if (rightValue instanceof ByteValue) {
                t.key = new LongValue((((LongValue) leftValue).value ^ (((ByteValue) rightValue).value)));
                return;
            } else if (rightValue instanceof ShortValue) {
                t.key = new LongValue((((LongValue) leftValue).value ^ (((ShortValue) rightValue).value)));
                return;
            } else if (rightValue instanceof IntValue) {
                t.key = new LongValue((((LongValue) leftValue).value ^ (((IntValue) rightValue).value)));
                return;
            }
        }
        // Thrown for unmatched pairs such as float, boolean or string operands.
        throw new EvalException(this, leftValue, rightValue);
    }

    @Override
    public String toString() {
        // Prints the operands around ^ with no spaces or parentheses added.
        return this.left + "^" + this.right;
    }
}
