/*
 * Evaluates an arithmetic right shift where the shifted operand is a byte, short, int or long
 * wrapper and the distance may be any of the five numeric wrappers. The left child and then the
 * right child are evaluated into the shared e.key slot, and the runtime types of the pair choose
 * the branch and the wrapper for the result. A long or float distance is cast to int. The shift
 * copies the sign bit into the vacated bits, so negative values stay negative. A FloatValue left
 * operand, or any other unmatched pair, ends in EvalException.
 */
package app.expr.ops;

import app.expr.eval.Element2;
import app.expr.value.ByteValue;
import app.expr.value.FloatValue;
import app.expr.value.IntValue;
import app.expr.value.LongValue;
import app.expr.value.ShortValue;

public class ShiftRight extends BinaryOperation {

	@Override
	public void handleEvent(Element2 e) {
		this.left.handleEvent(e);
		Object left = e.key;

		this.right.handleEvent(e);
		Object right = e.key;

		if (left instanceof IntValue) {
			if (right instanceof IntValue) {
				// Because the sign bit is copied, -8 >> 1 gives -4, and -1 stays -1 for every
				// distance. The distance wraps modulo 32.
				e.key = new IntValue(((IntValue)left).value >> ((IntValue)right).value);
				return;
			}

			if (right instanceof ByteValue) {
				e.key = new IntValue(((IntValue)left).value >> ((ByteValue)right).value);
				return;
			}

			if (right instanceof ShortValue) {
				e.key = new IntValue(((IntValue)left).value >> ((ShortValue)right).value);
				return;
			}

			if (right instanceof LongValue) {
				// The shift happens in int width before widening to LongValue, so a distance of 40
				// acts as 8 and 256 gives 1.
				e.key = new LongValue(((IntValue)left).value >> (int)((LongValue)right).value);
				return;
			}

			if (right instanceof FloatValue) {
				e.key = new FloatValue(((IntValue)left).value >> (int)((FloatValue)right).value);
				return;
			}
		}

		else if (left instanceof ByteValue) {
			if (right instanceof ByteValue) {
				// The byte is sign-extended to int and an arithmetic right shift never grows its
				// magnitude, so the result stays in byte range; -128 >> 1 gives -64.
				e.key = new ByteValue(((ByteValue)left).value >> ((ByteValue)right).value);
				return;
			}

			if (right instanceof IntValue) {
				e.key = new IntValue(((ByteValue)left).value >> ((IntValue)right).value);
				return;
			}

			if (right instanceof ShortValue) {
				e.key = new ShortValue(((ByteValue)left).value >> ((ShortValue)right).value);
				return;
			}

			if (right instanceof LongValue) {
				e.key = new LongValue(((ByteValue)left).value >> (int)((LongValue)right).value);
				return;
			}

			if (right instanceof FloatValue) {
				e.key = new FloatValue(((ByteValue)left).value >> (int)((FloatValue)right).value);
				return;
			}
		}


		else if (left instanceof LongValue) {
			if (right instanceof LongValue) {
				// The int cast keeps the low six bits that a long shift reads, so a distance of 65
				// acts as 1.
				e.key = new LongValue(((LongValue)left).value >> (int)((LongValue)right).value);
				return;
			}

			if (right instanceof ByteValue) {
				e.key = new LongValue(((LongValue)left).value >> ((ByteValue)right).value);
				return;
			}

			if (right instanceof ShortValue) {
				e.key = new LongValue(((LongValue)left).value >> ((ShortValue)right).value);
				return;
			}

			if (right instanceof IntValue) {
				e.key = new LongValue(((LongValue)left).value >> ((IntValue)right).value);
				return;
			}

			if (right instanceof FloatValue) {
				// The float distance truncates toward zero, so -1.5f becomes -1, which a long
				// shift treats as 63.
				e.key = new FloatValue(((LongValue)left).value >> (int)((FloatValue)right).value);
				return;
			}
		}

		else if (left instanceof ShortValue) {
			if (right instanceof ShortValue) {
				e.key = new ShortValue(((ShortValue)left).value >> ((ShortValue)right).value);
				return;
			}

			if (right instanceof ByteValue) {
				e.key = new ShortValue(((ShortValue)left).value >> ((ByteValue)right).value);
				return;
			}

			if (right instanceof IntValue) {
				e.key = new IntValue(((ShortValue)left).value >> ((IntValue)right).value);
				return;
			}

			if (right instanceof LongValue) {
				e.key = new LongValue(((ShortValue)left).value >> (int)((LongValue)right).value);
				return;
			}

			if (right instanceof FloatValue) {
				e.key = new FloatValue(((ShortValue)left).value >> (int)((FloatValue)right).value);
				return;
			}
		}



		// Reached for a FloatValue or any other non-integral left operand, and for a right operand
		// that matches no branch.
		throw new EvalException(this, left, right); 
	}

	@Override
	public String toString(){
		return left + "<<" + right;
	}
}
