/*
 * Evaluates a strict greater-than test between two numeric operand nodes and leaves a BooleanValue
 * in the shared Element2. handleEvent evaluates the left child, captures out.key, then evaluates
 * the right child and captures out.key again before comparing. Both operands must be IntValue,
 * ByteValue, ShortValue, LongValue or FloatValue, in any combination. An unmatched type on either
 * side, or a null result, raises EvalException instead of producing a value.
 */
package app.expr.ops;

import app.expr.eval.Element2;
import app.expr.value.BooleanValue;
import app.expr.value.ByteValue;
import app.expr.value.FloatValue;
import app.expr.value.IntValue;
import app.expr.value.LongValue;
import app.expr.value.ShortValue;

public class GreaterThan extends BinaryOperation {

	/**
	 * The left child must run and be read first, because the right child's evaluation replaces
	 * out.key; evaluation order is therefore left then right, which also fixes the order of any
	 * side effects the children have on out.
	 */
	@Override
	public void handleEvent(Element2 out) {
		left.handleEvent(out);
		Object lhs = out.key;
		right.handleEvent(out);
		Object rhs = out.key;
		// Every supported pair is handled explicitly, and Java widens the narrower side before
		// comparing. For example, ShortValue 7 against LongValue 7 is false here because the
		// values are equal, while LongValue 8 against IntValue 7 is true.
		if (lhs instanceof IntValue) {
			if (rhs instanceof IntValue) {
				out.key = new BooleanValue(((IntValue) lhs).value > ((IntValue) rhs).value);
			} else if (rhs instanceof ByteValue) {
				out.key = new BooleanValue(((IntValue) lhs).value > ((ByteValue) rhs).value);
			} else if (rhs instanceof ShortValue) {
				out.key = new BooleanValue(((IntValue) lhs).value > ((ShortValue) rhs).value);
			} else if (rhs instanceof LongValue) {
				out.key = new BooleanValue(((IntValue) lhs).value > ((LongValue) rhs).value);
			} else if (rhs instanceof FloatValue) {
				out.key = new BooleanValue(((IntValue) lhs).value > ((FloatValue) rhs).value);
			} else {
				throw new EvalException(this, lhs, rhs);
			}
		} else if (lhs instanceof ByteValue) {
			if (rhs instanceof ByteValue) {
				out.key = new BooleanValue(((ByteValue) lhs).value > ((ByteValue) rhs).value);
			} else if (rhs instanceof IntValue) {
				out.key = new BooleanValue(((ByteValue) lhs).value > ((IntValue) rhs).value);
			} else if (rhs instanceof ShortValue) {
				out.key = new BooleanValue(((ByteValue) lhs).value > ((ShortValue) rhs).value);
			} else if (rhs instanceof LongValue) {
				out.key = new BooleanValue(((ByteValue) lhs).value > ((LongValue) rhs).value);
			} else if (rhs instanceof FloatValue) {
				out.key = new BooleanValue(((ByteValue) lhs).value > ((FloatValue) rhs).value);
			} else {
				throw new EvalException(this, lhs, rhs);
			}
		} else if (lhs instanceof LongValue) {
			if (rhs instanceof LongValue) {
				out.key = new BooleanValue(((LongValue) lhs).value > ((LongValue) rhs).value);
			} else if (rhs instanceof ByteValue) {
				out.key = new BooleanValue(((LongValue) lhs).value > ((ByteValue) rhs).value);
			} else if (rhs instanceof ShortValue) {
				out.key = new BooleanValue(((LongValue) lhs).value > ((ShortValue) rhs).value);
			} else if (rhs instanceof IntValue) {
				out.key = new BooleanValue(((LongValue) lhs).value > ((IntValue) rhs).value);
			} else if (rhs instanceof FloatValue) {
				out.key = new BooleanValue(((LongValue) lhs).value > ((FloatValue) rhs).value);
			} else {
				throw new EvalException(this, lhs, rhs);
			}
		} else if (lhs instanceof ShortValue) {
			if (rhs instanceof ShortValue) {
				out.key = new BooleanValue(((ShortValue) lhs).value > ((ShortValue) rhs).value);
			} else if (rhs instanceof ByteValue) {
				out.key = new BooleanValue(((ShortValue) lhs).value > ((ByteValue) rhs).value);
			} else if (rhs instanceof IntValue) {
				out.key = new BooleanValue(((ShortValue) lhs).value > ((IntValue) rhs).value);
			} else if (rhs instanceof LongValue) {
				out.key = new BooleanValue(((ShortValue) lhs).value > ((LongValue) rhs).value);
			} else if (rhs instanceof FloatValue) {
				out.key = new BooleanValue(((ShortValue) lhs).value > ((FloatValue) rhs).value);
			} else {
				throw new EvalException(this, lhs, rhs);
			}
		} else if (lhs instanceof FloatValue) {
			if (rhs instanceof FloatValue) {
				out.key = new BooleanValue(((FloatValue) lhs).value > ((FloatValue) rhs).value);
			} else if (rhs instanceof ByteValue) {
				out.key = new BooleanValue(((FloatValue) lhs).value > ((ByteValue) rhs).value);
			} else if (rhs instanceof ShortValue) {
				out.key = new BooleanValue(((FloatValue) lhs).value > ((ShortValue) rhs).value);
			} else if (rhs instanceof IntValue) {
				out.key = new BooleanValue(((FloatValue) lhs).value > ((IntValue) rhs).value);
			} else if (rhs instanceof LongValue) {
				out.key = new BooleanValue(((FloatValue) lhs).value > ((LongValue) rhs).value);
			} else {
				throw new EvalException(this, lhs, rhs);
			}
		} else {
			// Covers any left operand outside the five numeric wrappers; the right operand has
			// already been evaluated by this point, so its effects on out have happened even
			// though the comparison fails.
			throw new EvalException(this, lhs, rhs);
		}
	}

	/**
	 * Produces infix text joined by >, with no surrounding parentheses, so nested nodes print
	 * flat.
	 */
	@Override
	public String toString() {
		return left + ">" + right;
	}
}
