/*
 * Evaluates an equality test between two subexpressions and leaves a BooleanValue as the result.
 * Both children run against the same Element2 and report their results through data.key, so the
 * left result is read before the right child overwrites it. The pair of result kinds is matched by
 * nested instanceof checks over five numeric wrappers, plus a boolean-with-boolean case. Any other
 * pairing raises EvalException.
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
 * Equality node over the left and right children it inherits from BinaryOperation; it compares
 * across numeric wrapper kinds, so an IntValue and a LongValue holding the same number count as
 * equal.
 */
public class EqualOp extends BinaryOperation {
    @Override
    public void handleEvent(Element2 data) {
        // The left child runs first and its result is captured at once, because data.key is one
        // shared slot and evaluating the right child replaces it.
        left.handleEvent(data);
        var l = data.key;

        // Evaluating right after left also fixes the order of any effects the children have on
        // data.
        right.handleEvent(data);
        var r = data.key;

        // Each numeric pair compares the two value fields with Java's ==, which applies binary
        // numeric promotion, so mixed kinds are compared after widening; for example, an IntValue
        // of 7 against a ByteValue of 7 gives BooleanValue(true), and 7 against 8 gives false.
        if (l instanceof IntValue) {
            if (r instanceof IntValue) {
                data.key = new BooleanValue(((IntValue) l).value == ((IntValue) r).value);
                // Returning right after storing the result keeps control from falling through to
                // the EvalException at the end.
                return;
            } else if (r instanceof ByteValue) {
                data.key = new BooleanValue(((IntValue) l).value == ((ByteValue) r).value);
                return;
            } else if (r instanceof ShortValue) {
                data.key = new BooleanValue(((IntValue) l).value == ((ShortValue) r).value);
                return;
            } else if (r instanceof LongValue) {
                data.key = new BooleanValue(((IntValue) l).value == ((LongValue) r).value);
                return;
            } else if (r instanceof FloatValue) {
                data.key = new BooleanValue(((IntValue) l).value == ((FloatValue) r).value);
                return;
            }
        } else if (l instanceof ByteValue) {
            if (r instanceof ByteValue) {
                data.key = new BooleanValue(((ByteValue) l).value == ((ByteValue) r).value);
                return;
            } else if (r instanceof IntValue) {
                data.key = new BooleanValue(((ByteValue) l).value == ((IntValue) r).value);
                return;
            } else if (r instanceof ShortValue) {
                data.key = new BooleanValue(((ByteValue) l).value == ((ShortValue) r).value);
                return;
            } else if (r instanceof LongValue) {
                data.key = new BooleanValue(((ByteValue) l).value == ((LongValue) r).value);
                return;
            } else if (r instanceof FloatValue) {
                data.key = new BooleanValue(((ByteValue) l).value == ((FloatValue) r).value);
                return;
            }

        } else if (l instanceof LongValue) {
            if (r instanceof LongValue) {
                data.key = new BooleanValue(((LongValue) l).value == ((LongValue) r).value);
                return;
            } else if (r instanceof ByteValue) {
                data.key = new BooleanValue(((LongValue) l).value == ((ByteValue) r).value);
                return;
            } else if (r instanceof ShortValue) {
                data.key = new BooleanValue(((LongValue) l).value == ((ShortValue) r).value);
                return;
            } else if (r instanceof IntValue) {
                data.key = new BooleanValue(((LongValue) l).value == ((IntValue) r).value);
                return;
            } else if (r instanceof FloatValue) {
                data.key = new BooleanValue(((LongValue) l).value == ((FloatValue) r).value);
                return;
            }
        } else if (l instanceof ShortValue) {
            if (r instanceof ShortValue) {
                data.key = new BooleanValue(((ShortValue) l).value == ((ShortValue) r).value);
                return;
            } else if (r instanceof ByteValue) {
                data.key = new BooleanValue(((ShortValue) l).value == ((ByteValue) r).value);
                return;
            } else if (r instanceof IntValue) {
                data.key = new BooleanValue(((ShortValue) l).value == ((IntValue) r).value);
                return;
            } else if (r instanceof LongValue) {
                data.key = new BooleanValue(((ShortValue) l).value == ((LongValue) r).value);
                return;
            } else if (r instanceof FloatValue) {
                data.key = new BooleanValue(((ShortValue) l).value == ((FloatValue) r).value);
                return;
            }
        } else if (l instanceof FloatValue) {
            if (r instanceof FloatValue) {
                data.key = new BooleanValue(((FloatValue) l).value == ((FloatValue) r).value);
                return;
            } else if (r instanceof ByteValue) {
                data.key = new BooleanValue(((FloatValue) l).value == ((ByteValue) r).value);
                return;
            } else if (r instanceof ShortValue) {
                data.key = new BooleanValue(((FloatValue) l).value == ((ShortValue) r).value);
                return;
            } else if (r instanceof IntValue) {
                data.key = new BooleanValue(((FloatValue) l).value == ((IntValue) r).value);
                return;
            } else if (r instanceof LongValue) {
                data.key = new BooleanValue(((FloatValue) l).value == ((LongValue) r).value);
                return;
            }
        } else if (l instanceof BooleanValue && r instanceof BooleanValue) {
            data.key = new BooleanValue(((BooleanValue) l).value == ((BooleanValue) r).value);
            return;
        }

        // Reached for any pairing not handled above, including a null result from either child,
        // since instanceof is false for null; the exception carries this node and both operands.
        throw new EvalException(this, l, r);
    }

    @Override
    public String toString() {
        // Renders the node as left==right from each child's own text, with no parentheses, so
        // nesting is not visible in the output.
        return left + "==" + right;
    }
}
