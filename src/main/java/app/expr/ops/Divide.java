/*
 * Computes a quotient: the left operand is evaluated, then the right, each leaving its value in
 * the shared element's key, and a new value object holding left divided by right replaces the key.
 * Neither operand object is changed. The result kind is the wider of the two, ranking float over
 * long over int over short over byte, so byte/short gives a ShortValue and int/long a LongValue.
 * Pairs outside those five kinds throw EvalException.
 */
package app.expr.ops;

import app.expr.eval.Element2;
import app.expr.value.ByteValue;
import app.expr.value.FloatValue;
import app.expr.value.IntValue;
import app.expr.value.LongValue;
import app.expr.value.ShortValue;

public class Divide extends BinaryOperation {

    @Override
    public void handleEvent(Element2 element) {
        // The left value must be captured before the right operand runs, since both write into
        // element.key.
        left.handleEvent(element);
        Object l = element.key;
        right.handleEvent(element);
        Object r = element.key;
        if (l instanceof IntValue) {
            if (r instanceof IntValue) {
                // Integer division truncates toward zero: 7/2 gives 3 and -7/2 gives -3; a zero
                // divisor throws ArithmeticException, and Integer.MIN_VALUE / -1 wraps back to
                // Integer.MIN_VALUE.
                element.key = new IntValue(((IntValue) l).value / ((IntValue) r).value);
                return;
            }
            if (r instanceof ByteValue) {
                element.key = new IntValue(((IntValue) l).value / ((ByteValue) r).value);
                return;
            }
            if (r instanceof ShortValue) {
                element.key = new IntValue(((IntValue) l).value / ((ShortValue) r).value);
                return;
            }
            if (r instanceof LongValue) {
                element.key = new LongValue(((IntValue) l).value / ((LongValue) r).value);
                return;
            }
            if (r instanceof FloatValue) {
                // With a floating divisor the division is floating-point, so 7/2.0 gives 3.5, and
                // a zero divisor yields infinity or NaN instead of an exception.
                element.key = new FloatValue(((IntValue) l).value / ((FloatValue) r).value);
                return;
            }
        } else if (l instanceof ByteValue) {
            if (r instanceof ByteValue) {
                // Java promotes both bytes to int before dividing, so the quotient handed to the
                // ByteValue constructor is an int; -128 / -1 gives 128 here.
                element.key = new ByteValue(((ByteValue) l).value / ((ByteValue) r).value);
                return;
            }
            if (r instanceof IntValue) {
                element.key = new IntValue(((ByteValue) l).value / ((IntValue) r).value);
                return;
            }
            if (r instanceof ShortValue) {
                // The byte and short are both promoted to int for the division, and the result is
                // wrapped as the wider short kind.
                element.key = new ShortValue(((ByteValue) l).value / ((ShortValue) r).value);
                return;
            }
            if (r instanceof LongValue) {
                element.key = new LongValue(((ByteValue) l).value / ((LongValue) r).value);
                return;
            }
            if (r instanceof FloatValue) {
                element.key = new FloatValue(((ByteValue) l).value / ((FloatValue) r).value);
                return;
            }
        } else if (l instanceof LongValue) {
            if (r instanceof LongValue) {
                element.key = new LongValue(((LongValue) l).value / ((LongValue) r).value);
                return;
            }
            if (r instanceof ByteValue) {
                element.key = new LongValue(((LongValue) l).value / ((ByteValue) r).value);
                return;
            }
            if (r instanceof ShortValue) {
                element.key = new LongValue(((LongValue) l).value / ((ShortValue) r).value);
                return;
            }
            if (r instanceof IntValue) {
                element.key = new LongValue(((LongValue) l).value / ((IntValue) r).value);
                return;
            }
            if (r instanceof FloatValue) {
                // A long converted to floating point can be rounded for large magnitudes before
                // the division happens.
                element.key = new FloatValue(((LongValue) l).value / ((FloatValue) r).value);
                return;
            }
        } else if (l instanceof ShortValue) {
            if (r instanceof ShortValue) {
                element.key = new ShortValue(((ShortValue) l).value / ((ShortValue) r).value);
                return;
            }
            if (r instanceof ByteValue) {
                element.key = new ShortValue(((ShortValue) l).value / ((ByteValue) r).value);
                return;
            }
            if (r instanceof IntValue) {
                element.key = new IntValue(((ShortValue) l).value / ((IntValue) r).value);
                return;
            }
            if (r instanceof LongValue) {
                element.key = new LongValue(((ShortValue) l).value / ((LongValue) r).value);
                return;
            }
            if (r instanceof FloatValue) {
                element.key = new FloatValue(((ShortValue) l).value / ((FloatValue) r).value);
                return;
            }
        } else if (l instanceof FloatValue) {
            if (r instanceof FloatValue) {
                element.key = new FloatValue(((FloatValue) l).value / ((FloatValue) r).value);
                return;
            }
            if (r instanceof ByteValue) {
                element.key = new FloatValue(((FloatValue) l).value / ((ByteValue) r).value);
                return;
            }
            if (r instanceof ShortValue) {
                element.key = new FloatValue(((FloatValue) l).value / ((ShortValue) r).value);
                return;
            }
            if (r instanceof IntValue) {
                element.key = new FloatValue(((FloatValue) l).value / ((IntValue) r).value);
                return;
            }
            if (r instanceof LongValue) {
                element.key = new FloatValue(((FloatValue) l).value / ((LongValue) r).value);
                return;
            }
        }
        // Reached when either key is null or not one of the five kinds, after both operands have
        // already run.
        throw new EvalException(this, l, r);
    }

    @Override
    public String toString() {
        // No grouping is printed, so (a/b)/c and a/(b/c) both render as a/b/c.
        return "" +left+ '/' +right;
    }
}
