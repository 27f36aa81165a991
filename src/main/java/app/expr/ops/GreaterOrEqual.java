/*
 * Evaluates a greater-than-or-equal test between two numeric operand nodes. handleEvent runs the
 * left child, then the right child, against the same Element2 and reads each child's result from
 * its key field. It then replaces key with a BooleanValue holding the outcome of the comparison.
 * Either operand may be an IntValue, ByteValue, ShortValue, LongValue or FloatValue, in any of the
 * twenty-five pairings. Any other operand, including a null key, raises EvalException.
 */
package app.expr.ops;

import app.expr.eval.Element2;
import app.expr.value.BooleanValue;
import app.expr.value.ByteValue;
import app.expr.value.FloatValue;
import app.expr.value.IntValue;
import app.expr.value.LongValue;
import app.expr.value.ShortValue;

public class GreaterOrEqual extends BinaryOperation {

	/**
	 * Both children write into the same Element2, so the left result must be copied out of out.key
	 * before the right child runs; otherwise the right child overwrites it and the value would be
	 * compared with itself.
	 */
	@Override
	public void handleEvent(Element2 out) {
		left.handleEvent(out);
		Object lhs = out.key;
		right.handleEvent(out);
		Object rhs = out.key;
		// Dispatch is on the left type first, then on the right. Mixed pairs go through Java's
		// binary numeric promotion. For example, IntValue 3 against FloatValue 2.5 yields true,
		// and so do equal values such as ByteValue 4 against LongValue 4, since >= includes
		// equality.
		if (lhs instanceof IntValue) {
			if (rhs instanceof IntValue) {
				out.key = new BooleanValue(((IntValue) lhs).value >= ((IntValue) rhs).value);
			} else if (rhs instanceof ByteValue) {
				out.key = new BooleanValue(((IntValue) lhs).value >= ((ByteValue) rhs).value);
			} else if (rhs instanceof ShortValue) {
				out.key = new BooleanValue(((IntValue) lhs).value >= ((ShortValue) rhs).value);
			} else if (rhs instanceof LongValue) {
				out.key = new BooleanValue(((IntValue) lhs).value >= ((LongValue) rhs).value);
			} else if (rhs instanceof FloatValue) {
				out.key = new BooleanValue(((IntValue) lhs).value >= ((FloatValue) rhs).value);
			} else {
				throw new EvalException(this, lhs, rhs);
			}
		} else if (lhs instanceof ByteValue) {
			if (rhs instanceof ByteValue) {
				out.key = new BooleanValue(((ByteValue) lhs).value >= ((ByteValue) rhs).value);
			} else if (rhs instanceof IntValue) {
				out.key = new BooleanValue(((ByteValue) lhs).value >= ((IntValue) rhs).value);
			} else if (rhs instanceof ShortValue) {
				out.key = new BooleanValue(((ByteValue) lhs).value >= ((ShortValue) rhs).value);
			} else if (rhs instanceof LongValue) {
				out.key = new BooleanValue(((ByteValue) lhs).value >= ((LongValue) rhs).value);
			} else if (rhs instanceof FloatValue) {
				out.key = new BooleanValue(((ByteValue) lhs).value >= ((FloatValue) rhs).value);
			} else {
				throw new EvalException(this, lhs, rhs);
			}
		} else if (lhs instanceof LongValue) {
			if (rhs instanceof LongValue) {
				out.key = new BooleanValue(((LongValue) lhs).value >= ((LongValue) rhs).value);
			} else if (rhs instanceof ByteValue) {
				out.key = new BooleanValue(((LongValue) lhs).value >= ((ByteValue) rhs).value);
			} else if (rhs instanceof ShortValue) {
				out.key = new BooleanValue(((LongValue) lhs).value >= ((ShortValue) rhs).value);
			} else if (rhs instanceof IntValue) {
				out.key = new BooleanValue(((LongValue) lhs).value >= ((IntValue) rhs).value);
			} else if (rhs instanceof FloatValue) {
				out.key = new BooleanValue(((LongValue) lhs).value >= ((FloatValue) rhs).value);
			} else {
				throw new EvalException(this, lhs, rhs);
			}
		} else if (lhs instanceof ShortValue) {
			if (rhs instanceof ShortValue) {
				out.key = new BooleanValue(((ShortValue) lhs).value >= ((ShortValue) rhs).value);
			} else if (rhs instanceof ByteValue) {
				out.key = new BooleanValue(((ShortValue) lhs).value >= ((ByteValue) rhs).value);
			} else if (rhs instanceof IntValue) {
				out.key = new BooleanValue(((ShortValue) lhs).value >= ((IntValue) rhs).value);
			} else if (rhs instanceof LongValue) {
				out.key = new BooleanValue(((ShortValue) lhs).value >= ((LongValue) rhs).value);
			} else if (rhs instanceof FloatValue) {
				out.key = new BooleanValue(((ShortValue) lhs).value >= ((FloatValue) rhs).value);
			} else {
				throw new EvalException(this, lhs, rhs);
			}
		} else if (lhs instanceof FloatValue) {
			if (rhs instanceof FloatValue) {
				out.key = new BooleanValue(((FloatValue) lhs).value >= ((FloatValue) rhs).value);
			} else if (rhs instanceof ByteValue) {
				out.key = new BooleanValue(((FloatValue) lhs).value >= ((ByteValue) rhs).value);
			} else if (rhs instanceof ShortValue) {
				out.key = new BooleanValue(((FloatValue) lhs).value >= ((ShortValue) rhs).value);
			} else if (rhs instanceof IntValue) {
				out.key = new BooleanValue(((FloatValue) lhs).value >= ((IntValue) rhs).value);
			} else if (rhs instanceof LongValue) {
				out.key = new BooleanValue(((FloatValue) lhs).value >= ((LongValue) rhs).value);
			} else {
				throw new EvalException(this, lhs, rhs);
			}
		} else {
			// Reached when the left operand is not one of the five numeric wrappers, for example a
			// BooleanValue from a nested comparison or a null key. The exception receives this
			// node and both operands so the failing pair can be reported.
			throw new EvalException(this, lhs, rhs);
		}
	}

	/**
	 * Renders the two children in infix form with no spaces and no added parentheses, so comparing
	 * a with b prints as a>=b.
	 */
	@Override
	public String toString() {
		return left + ">=" + right;
	}
}
