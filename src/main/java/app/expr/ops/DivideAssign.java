/*
 * Performs division-assignment: evaluates the left operand and then the right, each leaving its
 * value in the shared element's key. It divides the left object's field by the right value in
 * place and leaves a new value object of the left's kind, holding the updated number, as the
 * result. Unlike the plain quotient, the result kind here always follows the left operand. Pairs
 * outside the five numeric kinds throw EvalException.
 */
package app.expr.ops;

import app.expr.eval.Element2;
import app.expr.value.ByteValue;
import app.expr.value.FloatValue;
import app.expr.value.IntValue;
import app.expr.value.LongValue;
import app.expr.value.ShortValue;

public class DivideAssign extends BinaryOperation {

    // The division is done in the wider of the two types and the quotient is narrowed to the left
    // operand's type.
    @Override
    public void handleEvent(Element2 element) {
        // Left is read before right is evaluated since both overwrite element.key; the left object
        // is changed in place, so every holder of it sees the quotient.
        left.handleEvent(element);
        Object l = element.key;
        right.handleEvent(element);
        Object r = element.key;
        if (l instanceof IntValue) {
            if (r instanceof IntValue) {
                // In integer-only branches a zero divisor throws ArithmeticException before the
                // store, leaving l unchanged; the quotient truncates toward zero, so 7 /= 2 stores
                // 3.
                element.key = new IntValue(((IntValue) l).value /= ((IntValue) r).value);
                return;
            }
            if (r instanceof ByteValue) {
                element.key = new IntValue(((IntValue) l).value /= ((ByteValue) r).value);
                return;
            }
            if (r instanceof ShortValue) {
                element.key = new IntValue(((IntValue) l).value /= ((ShortValue) r).value);
                return;
            }
            if (r instanceof LongValue) {
                // The int is widened to long for the division and the quotient narrowed back, so 7
                // /= 2L stores 3, and Integer.MIN_VALUE /= -1L computes 2147483648L, which narrows
                // back to Integer.MIN_VALUE.
                element.key = new IntValue(((IntValue) l).value /= ((LongValue) r).value);
                return;
            }
            if (r instanceof FloatValue) {
                // The division is done in float and the quotient is narrowed to int, so 0.5f
                // gives 2 * l.
                element.key = new IntValue(((IntValue) l).value /= ((FloatValue) r).value);
                return;
            }
        } else if (l instanceof ByteValue) {
            if (r instanceof ByteValue) {
                // Both bytes are promoted to int, so -128 /= -1 computes 128, which narrows back
                // to -128 in l.
                element.key = new ByteValue(((ByteValue) l).value /= ((ByteValue) r).value);
                return;
            }
            if (r instanceof IntValue) {
                element.key = new ByteValue(((ByteValue) l).value /= ((IntValue) r).value);
                return;
            }
            if (r instanceof ShortValue) {
                element.key = new ByteValue(((ByteValue) l).value /= ((ShortValue) r).value);
                return;
            }
            if (r instanceof LongValue) {
                element.key = new ByteValue(((ByteValue) l).value /= ((LongValue) r).value);
                return;
            }
            if (r instanceof FloatValue) {
                // A floating divisor never throws: a zero gives infinity or NaN, which the
                // narrowing turns into an ordinary byte, with NaN from 0 /= 0.0f storing 0.
                element.key = new ByteValue(((ByteValue) l).value /= ((FloatValue) r).value);
                return;
            }
        } else if (l instanceof LongValue) {
            if (r instanceof LongValue) {
                element.key = new LongValue(((LongValue) l).value /= ((LongValue) r).value);
                return;
            }
            if (r instanceof ByteValue) {
                element.key = new LongValue(((LongValue) l).value /= ((ByteValue) r).value);
                return;
            }
            if (r instanceof ShortValue) {
                element.key = new LongValue(((LongValue) l).value /= ((ShortValue) r).value);
                return;
            }
            if (r instanceof IntValue) {
                element.key = new LongValue(((LongValue) l).value /= ((IntValue) r).value);
                return;
            }
            if (r instanceof FloatValue) {
                // The division is done in float and the quotient is narrowed to long, so a
                // fraction below 1 in magnitude scales the value up.
                element.key = new LongValue(((LongValue) l).value /= ((FloatValue) r).value);
                return;
            }
        } else if (l instanceof ShortValue) {
            if (r instanceof ShortValue) {
                element.key = new ShortValue(((ShortValue) l).value /= ((ShortValue) r).value);
                return;
            }
            if (r instanceof ByteValue) {
                element.key = new ShortValue(((ShortValue) l).value /= ((ByteValue) r).value);
                return;
            }
            if (r instanceof IntValue) {
                element.key = new ShortValue(((ShortValue) l).value /= ((IntValue) r).value);
                return;
            }
            if (r instanceof LongValue) {
                element.key = new ShortValue(((ShortValue) l).value /= ((LongValue) r).value);
                return;
            }
            if (r instanceof FloatValue) {
                element.key = new ShortValue(((ShortValue) l).value /= ((FloatValue) r).value);
                return;
            }
        } else if (l instanceof FloatValue) {
            if (r instanceof FloatValue) {
                // The division is floating-point in place, so a zero divisor stores infinity or
                // NaN in l rather than throwing.
                element.key = new FloatValue(((FloatValue) l).value /= ((FloatValue) r).value);
                return;
            }
            if (r instanceof ByteValue) {
                element.key = new FloatValue(((FloatValue) l).value /= ((ByteValue) r).value);
                return;
            }
            if (r instanceof ShortValue) {
                element.key = new FloatValue(((FloatValue) l).value /= ((ShortValue) r).value);
                return;
            }
            if (r instanceof IntValue) {
                element.key = new FloatValue(((FloatValue) l).value /= ((IntValue) r).value);
                return;
            }
            if (r instanceof LongValue) {
                // A long divisor of large magnitude may be rounded when converted to floating
                // point before the division.
                element.key = new FloatValue(((FloatValue) l).value /= ((LongValue) r).value);
                return;
            }
        }
        // Reached for a null key or any kind outside the five, after both operands have been
        // evaluated, so their side effects have already happened and l is left unchanged.
        throw new EvalException(this, l, r);
    }

    @Override
    public String toString() {
        // Printed without grouping, like the other operators, so a/=b/c reads the same for either
        // nesting.
        return "" +left+ "/=" +right;
    }
}
