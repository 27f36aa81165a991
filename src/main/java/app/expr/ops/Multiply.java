/*
 * Multiplies the results of two numeric operand nodes and stores the product back into the shared
 * Element2. handleEvent evaluates left then right, reading out.key after each, then picks the
 * result wrapper from the operand pair. The wider of the two types in the order byte, short, int,
 * long, float decides the wrapper. Non-numeric or null operands raise EvalException.
 */
package app.expr.ops;

import app.expr.eval.Element2;
import app.expr.value.ByteValue;
import app.expr.value.FloatValue;
import app.expr.value.IntValue;
import app.expr.value.LongValue;
import app.expr.value.ShortValue;

public class Multiply extends BinaryOperation {

	/**
	 * out.key must be captured between the two child evaluations, because the right child writes
	 * its result into the same field the left one used.
	 */
	@Override
	public void handleEvent(Element2 out) {
		left.handleEvent(out);
		Object lhs = out.key;
		right.handleEvent(out);
		Object rhs = out.key;
		// The result wrapper always follows the wider operand type. For example, IntValue 2 times
		// LongValue 5 gives LongValue 10, and ShortValue 300 times ByteValue 2 gives a ShortValue
		// built from 600.
		if (lhs instanceof IntValue) {
			if (rhs instanceof IntValue) {
				out.key = new IntValue(((IntValue) lhs).value * ((IntValue) rhs).value);
			} else if (rhs instanceof ByteValue) {
				out.key = new IntValue(((IntValue) lhs).value * ((ByteValue) rhs).value);
			} else if (rhs instanceof ShortValue) {
				out.key = new IntValue(((IntValue) lhs).value * ((ShortValue) rhs).value);
			} else if (rhs instanceof LongValue) {
				out.key = new LongValue(((IntValue) lhs).value * ((LongValue) rhs).value);
			} else if (rhs instanceof FloatValue) {
				out.key = new FloatValue(((IntValue) lhs).value * ((FloatValue) rhs).value);
			} else {
				throw new EvalException(this, lhs, rhs);
			}
		} else if (lhs instanceof ByteValue) {
			if (rhs instanceof ByteValue) {
				// Only a byte with a byte stays a ByteValue. The raw product of the two values is
				// handed to the ByteValue constructor, so how a product outside the byte range is
				// stored depends on that constructor.
				out.key = new ByteValue(((ByteValue) lhs).value * ((ByteValue) rhs).value);
			} else if (rhs instanceof IntValue) {
				out.key = new IntValue(((ByteValue) lhs).value * ((IntValue) rhs).value);
			} else if (rhs instanceof ShortValue) {
				// Byte with short yields ShortValue regardless of order, matching the ShortValue
				// with ByteValue branch further down.
				out.key = new ShortValue(((ByteValue) lhs).value * ((ShortValue) rhs).value);
			} else if (rhs instanceof LongValue) {
				out.key = new LongValue(((ByteValue) lhs).value * ((LongValue) rhs).value);
			} else if (rhs instanceof FloatValue) {
				out.key = new FloatValue(((ByteValue) lhs).value * ((FloatValue) rhs).value);
			} else {
				throw new EvalException(this, lhs, rhs);
			}
		} else if (lhs instanceof LongValue) {
			if (rhs instanceof LongValue) {
				out.key = new LongValue(((LongValue) lhs).value * ((LongValue) rhs).value);
			} else if (rhs instanceof ByteValue) {
				out.key = new LongValue(((LongValue) lhs).value * ((ByteValue) rhs).value);
			} else if (rhs instanceof ShortValue) {
				out.key = new LongValue(((LongValue) lhs).value * ((ShortValue) rhs).value);
			} else if (rhs instanceof IntValue) {
				out.key = new LongValue(((LongValue) lhs).value * ((IntValue) rhs).value);
			} else if (rhs instanceof FloatValue) {
				// Any pairing with FloatValue produces a FloatValue, even when the other side is a
				// long.
				out.key = new FloatValue(((LongValue) lhs).value * ((FloatValue) rhs).value);
			} else {
				throw new EvalException(this, lhs, rhs);
			}
		} else if (lhs instanceof ShortValue) {
			if (rhs instanceof ShortValue) {
				out.key = new ShortValue(((ShortValue) lhs).value * ((ShortValue) rhs).value);
			} else if (rhs instanceof ByteValue) {
				out.key = new ShortValue(((ShortValue) lhs).value * ((ByteValue) rhs).value);
			} else if (rhs instanceof IntValue) {
				out.key = new IntValue(((ShortValue) lhs).value * ((IntValue) rhs).value);
			} else if (rhs instanceof LongValue) {
				out.key = new LongValue(((ShortValue) lhs).value * ((LongValue) rhs).value);
			} else if (rhs instanceof FloatValue) {
				out.key = new FloatValue(((ShortValue) lhs).value * ((FloatValue) rhs).value);
			} else {
				throw new EvalException(this, lhs, rhs);
			}
		} else if (lhs instanceof FloatValue) {
			if (rhs instanceof FloatValue) {
				out.key = new FloatValue(((FloatValue) lhs).value * ((FloatValue) rhs).value);
			} else if (rhs instanceof ByteValue) {
				out.key = new FloatValue(((FloatValue) lhs).value * ((ByteValue) rhs).value);
			} else if (rhs instanceof ShortValue) {
				out.key = new FloatValue(((FloatValue) lhs).value *  ((ShortValue) rhs).value);
			} else if (rhs instanceof IntValue) {
				out.key = new FloatValue(((FloatValue) lhs).value *  ((IntValue) rhs).value);
			} else if (rhs instanceof LongValue) {
				out.key = new FloatValue(((FloatValue) lhs).value *  ((LongValue) rhs).value);
			} else {
				throw new EvalException(this, lhs, rhs);
			}
		} else {
			// Reached when the left operand is not numeric, for example a BooleanValue from a
			// comparison node or a null key; no partial result is written to out.key before the
			// throw.
			throw new EvalException(this, lhs, rhs);
		}
	}

	/**
	 * Joins the children with * and no parentheses, so operator precedence of nested nodes is not
	 * shown in the text.
	 */
	@Override
	public String toString() {
		return left + "*" + right;
	}

}
