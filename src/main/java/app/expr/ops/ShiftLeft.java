/*
 * Evaluates a left shift where the shifted operand is a byte, short, int or long wrapper and the
 * distance may be any of the five numeric wrappers. The left child and then the right child are
 * evaluated into the shared e.key slot, and the pair's runtime types pick the branch. A long or
 * float distance is first cast to int. For a left operand of int width or smaller, only the low
 * five bits of the distance count, and for a long only the low six. A FloatValue left operand has
 * no branch, so it throws EvalException like any other unmatched pair.
 */
package app.expr.ops;

import app.expr.eval.Element2;
import app.expr.value.ByteValue;
import app.expr.value.FloatValue;
import app.expr.value.IntValue;
import app.expr.value.LongValue;
import app.expr.value.ShortValue;

public class ShiftLeft extends BinaryOperation {

	@Override
	public void handleEvent(Element2 e) {
		this.left.handleEvent(e);
		Object left = e.key;

		this.right.handleEvent(e);
		Object right = e.key;

		if (left instanceof IntValue) {
			if (right instanceof IntValue) {
				// The distance wraps modulo 32, so 1 << 33 gives 2 and a distance of -1 acts as
				// 31.
				e.key = new IntValue(((IntValue)left).value << ((IntValue)right).value);
				return;
			}

			if (right instanceof ByteValue) {
				e.key = new IntValue(((IntValue)left).value << ((ByteValue)right).value);
				return;
			}

			if (right instanceof ShortValue) {
				e.key = new IntValue(((IntValue)left).value << ((ShortValue)right).value);
				return;
			}

			if (right instanceof LongValue) {
				// The shift runs in int width before the result is wrapped as a LongValue. A
				// distance of 40 therefore acts as 8, and 1 gives 256 rather than 2 to the 40th.
				e.key = new LongValue(((IntValue)left).value << (int)((LongValue)right).value);
				return;
			}

			if (right instanceof FloatValue) {
				// The cast truncates the float distance toward zero, so 2.9f shifts by 2. The int
				// result is then stored as a FloatValue.
				e.key = new FloatValue(((IntValue)left).value << (int)((FloatValue)right).value);
				return;
			}
		}

		else if (left instanceof ByteValue) {
			if (right instanceof ByteValue) {
				// The byte is promoted to int before the shift. For example, 64 << 1 computes 128
				// in int, and that int is what the ByteValue constructor receives.
				e.key = new ByteValue(((ByteValue)left).value << ((ByteValue)right).value);
				return;
			}

			if (right instanceof IntValue) {
				e.key = new IntValue(((ByteValue)left).value << ((IntValue)right).value);
				return;
			}

			if (right instanceof ShortValue) {
				e.key = new ShortValue(((ByteValue)left).value << ((ShortValue)right).value);
				return;
			}

			if (right instanceof LongValue) {
				e.key = new LongValue(((ByteValue)left).value << (int)((LongValue)right).value);
				return;
			}

			if (right instanceof FloatValue) {
				e.key = new FloatValue(((ByteValue)left).value << (int)((FloatValue)right).value);
				return;
			}
		}

		else if (left instanceof LongValue) {
			if (right instanceof LongValue) {
				// Casting the long distance to int keeps its low six bits, which are all a long
				// shift reads, so 1L shifted by 64 gives 1.
				e.key = new LongValue(((LongValue)left).value << (int)((LongValue)right).value);
				return;
			}

			if (right instanceof ByteValue) {
				e.key = new LongValue(((LongValue)left).value << ((ByteValue)right).value);
				return;
			}

			if (right instanceof ShortValue) {
				e.key = new LongValue(((LongValue)left).value << ((ShortValue)right).value);
				return;
			}

			if (right instanceof IntValue) {
				e.key = new LongValue(((LongValue)left).value << ((IntValue)right).value);
				return;
			}

			if (right instanceof FloatValue) {
				e.key = new FloatValue(((LongValue)left).value << (int)((FloatValue)right).value);
				return;
			}
		}

		else if (left instanceof ShortValue) {
			if (right instanceof ShortValue) {
				e.key = new ShortValue(((ShortValue)left).value << ((ShortValue)right).value);
				return;
			}

			if (right instanceof ByteValue) {
				e.key = new ShortValue(((ShortValue)left).value << ((ByteValue)right).value);
				return;
			}

			if (right instanceof IntValue) {
				e.key = new IntValue(((ShortValue)left).value << ((IntValue)right).value);
				return;
			}

			if (right instanceof LongValue) {
				e.key = new LongValue(((ShortValue)left).value << (int)((LongValue)right).value);
				return;
			}

			if (right instanceof FloatValue) {
				e.key = new FloatValue(((ShortValue)left).value << (int)((FloatValue)right).value);
				return;
			}
		}
		
		
		
		// Reached for a FloatValue or any other non-integral left operand, and for a right operand
		// that matches no branch.
		throw new EvalException(this, left, right); 
	}

	@Override
	public String toString(){
		return left + ">>" + right;
	}
}
