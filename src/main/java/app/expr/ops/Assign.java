/*
 * Carries out an assignment on the expression tree: the left operand is evaluated, then the right,
 * each leaving its value in the shared element's key. The right value is then written into the
 * field of the object the left operand produced, converted to the left's numeric kind. The left
 * kind alone picks the stored type, whatever the right kind is. The expression's own result is a
 * fresh value object of that kind holding the stored number, left in the same key. Any pairing
 * outside the five numeric value kinds ends in EvalException.
 */
package app.expr.ops;

import app.expr.eval.Element2;
import app.expr.value.ByteValue;
import app.expr.value.FloatValue;
import app.expr.value.IntValue;
import app.expr.value.LongValue;
import app.expr.value.ShortValue;

public class Assign extends BinaryOperation {

    @Override
    public void handleEvent(Element2 element) {
        // Each operand reports its value by overwriting element.key, so the left result must be
        // read before the right operand runs; the left is evaluated first, so its side effects
        // happen before the right's.
        left.handleEvent(element);
        Object l = element.key;
        right.handleEvent(element);
        Object r = element.key;
        // The store goes into l itself rather than a copy, so anything else holding that object
        // sees the new value, while the result wrapper is a separate object that does not share
        // l's field.
        if (l instanceof IntValue) {
            if (r instanceof IntValue) {
                element.key = new IntValue(((IntValue) l).value = ((IntValue) r).value);
                return;
            }
            if (r instanceof ByteValue) {
                element.key = new IntValue(((IntValue) l).value = ((ByteValue) r).value);
                return;
            }
            if (r instanceof ShortValue) {
                element.key = new IntValue(((IntValue) l).value = ((ShortValue) r).value);
                return;
            }
            if (r instanceof LongValue) {
                // The long is cut to its low 32 bits, so 4294967297L stores 1.
                element.key = new IntValue(((IntValue) l).value = (int) ((LongValue) r).value);
                return;
            }
            if (r instanceof FloatValue) {
                // Floating-point to int drops the fraction toward zero: 2.9 stores 2 and -2.9
                // stores -2.
                element.key = new IntValue(((IntValue) l).value = (int) ((FloatValue) r).value);
                return;
            }
        } else if (l instanceof ByteValue) {
            if (r instanceof ByteValue) {
                element.key = new ByteValue(((ByteValue) l).value = ((ByteValue) r).value);
                return;
            }
            if (r instanceof IntValue) {
                // Narrowing to byte keeps the low 8 bits, so 300 stores 44 and 200 stores -56.
                element.key = new ByteValue(((ByteValue) l).value = (byte) ((IntValue) r).value);
                return;
            }
            if (r instanceof ShortValue) {
                element.key = new ByteValue(((ByteValue) l).value = (byte) ((ShortValue) r).value);
                return;
            }
            if (r instanceof LongValue) {
                element.key = new ByteValue(((ByteValue) l).value = (byte) ((LongValue) r).value);
                return;
            }
            if (r instanceof FloatValue) {
                element.key = new ByteValue(((ByteValue) l).value = (byte) ((FloatValue) r).value);
                return;
            }
        } else if (l instanceof LongValue) {
            if (r instanceof LongValue) {
                element.key = new LongValue(((LongValue) l).value = ((LongValue) r).value);
                return;
            }
            if (r instanceof ByteValue) {
                element.key = new LongValue(((LongValue) l).value = ((ByteValue) r).value);
                return;
            }
            if (r instanceof ShortValue) {
                element.key = new LongValue(((LongValue) l).value = ((ShortValue) r).value);
                return;
            }
            if (r instanceof IntValue) {
                element.key = new LongValue(((LongValue) l).value = ((IntValue) r).value);
                return;
            }
            if (r instanceof FloatValue) {
                element.key = new LongValue(((LongValue) l).value = (long) ((FloatValue) r).value);
                return;
            }
        } else if (l instanceof ShortValue) {
            if (r instanceof ShortValue) {
                element.key = new ShortValue(((ShortValue) l).value = ((ShortValue) r).value);
                return;
            }
            if (r instanceof ByteValue) {
                element.key = new ShortValue(((ShortValue) l).value = ((ByteValue) r).value);
                return;
            }
            if (r instanceof IntValue) {
                element.key = new ShortValue(((ShortValue) l).value = (short) ((IntValue) r).value);
                return;
            }
            if (r instanceof LongValue) {
                element.key = new ShortValue(((ShortValue) l).value = (short) ((LongValue) r).value);
                return;
            }
            if (r instanceof FloatValue) {
                element.key = new ShortValue(((ShortValue) l).value = (short) ((FloatValue) r).value);
                return;
            }
        } else if (l instanceof FloatValue) {
            if (r instanceof FloatValue) {
                element.key = new FloatValue(((FloatValue) l).value = ((FloatValue) r).value);
                return;
            }
            if (r instanceof ByteValue) {
                element.key = new FloatValue(((FloatValue) l).value = ((ByteValue) r).value);
                return;
            }
            if (r instanceof ShortValue) {
                element.key = new FloatValue(((FloatValue) l).value = ((ShortValue) r).value);
                return;
            }
            if (r instanceof IntValue) {
                element.key = new FloatValue(((FloatValue) l).value = ((IntValue) r).value);
                return;
            }
            if (r instanceof LongValue) {
                // A long is widened to the floating kind without a cast, but values of large
                // magnitude may be rounded when stored.
                element.key = new FloatValue(((FloatValue) l).value = ((LongValue) r).value);
                return;
            }
        }
        // Reached when either key is null or not one of the five kinds, after both operands have
        // already been evaluated and their side effects done.
        throw new EvalException(this, l, r);
    }

    @Override
    public String toString() {
        // The leading empty string makes + a string concatenation; no parentheses are added, so
        // a=(b/c) and (a=b)/c print the same.
        return "" +left+ '=' +right;
    }
}
