/*
 * Evaluates the compound remainder-assignment operator over the five numeric value wrappers. The
 * left child and then the right child are evaluated into the shared e.key slot, and the pair of
 * runtime types selects a branch that applies Java's %= to the left operand's value field. That
 * compound assignment stores the remainder back into the left operand object itself. A new wrapper
 * of the left type carrying the same number then replaces e.key. Any unsupported pair ends in
 * EvalException without changing the left object.
 */
package app.expr.ops;

import app.expr.eval.Element2;
import app.expr.value.ByteValue;
import app.expr.value.FloatValue;
import app.expr.value.IntValue;
import app.expr.value.LongValue;
import app.expr.value.ShortValue;

public class RemainderAssign extends BinaryOperation {

	/**
	 * This is the compound form. The remainder is taken in the wider of the two types and then
	 * narrowed, so the result always keeps the left type.
	 */
	@Override
	public void handleEvent(Element2 e) {
		this.left.handleEvent(e);
		Object left = e.key;

		// The left object has to be kept before the right child runs, because that child reuses
		// e.key; the later %= then updates this kept object in place.
		this.right.handleEvent(e);
		Object right = e.key;

		if (left instanceof IntValue) {
			// A zero integer divisor throws ArithmeticException before the store, so the left
			// object's value is left as it was.
			if (right instanceof IntValue) {
				e.key = new IntValue(((IntValue)left).value %= ((IntValue)right).value);
				return;
			}

			if (right instanceof ByteValue) {
				e.key = new IntValue(((IntValue)left).value %= ((ByteValue)right).value);
				return;
			}

			if (right instanceof ShortValue) {
				e.key = new IntValue(((IntValue)left).value %= ((ShortValue)right).value);
				return;
			}

			if (right instanceof LongValue) {
				// Here the remainder is taken in long and then cast to int. It always fits,
				// because its magnitude is no larger than the int dividend's, so 7 %= 5L gives 2.
				e.key = new IntValue(((IntValue)left).value %= ((LongValue)right).value);
				return;
			}

			if (right instanceof FloatValue) {
				// The remainder is taken in float and then narrowed to int, so 10 % 2.9f gives 1.
				e.key = new IntValue(((IntValue)left).value %= ((FloatValue)right).value);
				return;
			}
		}

		else if (left instanceof ByteValue) {
			if (right instanceof ByteValue) {
				e.key = new ByteValue(((ByteValue)left).value %= ((ByteValue)right).value);
				return;
			}

			if (right instanceof IntValue) {
				// The remainder is taken in int and then narrowed to byte, so a divisor of 256
				// leaves the left value.
				e.key = new ByteValue(((ByteValue)left).value %= ((IntValue)right).value);
				return;
			}

			if (right instanceof ShortValue) {
				e.key = new ByteValue(((ByteValue)left).value %= ((ShortValue)right).value);
				return;
			}

			if (right instanceof LongValue) {
				e.key = new ByteValue(((ByteValue)left).value %= ((LongValue)right).value);
				return;
			}

			if (right instanceof FloatValue) {
				e.key = new ByteValue(((ByteValue)left).value %= ((FloatValue)right).value);
				return;
			}
		}

		else if (left instanceof LongValue) {
			if (right instanceof LongValue) {
				e.key = new LongValue(((LongValue)left).value %= ((LongValue)right).value);
				return;
			}

			if (right instanceof ByteValue) {
				e.key = new LongValue(((LongValue)left).value %= ((ByteValue)right).value);
				return;
			}

			if (right instanceof ShortValue) {
				e.key = new LongValue(((LongValue)left).value %= ((ShortValue)right).value);
				return;
			}

			if (right instanceof IntValue) {
				e.key = new LongValue(((LongValue)left).value %= ((IntValue)right).value);
				return;
			}

			if (right instanceof FloatValue) {
				// The long is converted to float before the remainder is taken, so very large
				// longs lose low digits first; 7L %= 2.5f gives 2.
				e.key = new LongValue(((LongValue)left).value %= ((FloatValue)right).value);
				return;
			}
		}

		else if (left instanceof ShortValue) {
			if (right instanceof ShortValue) {
				e.key = new ShortValue(((ShortValue)left).value %= ((ShortValue)right).value);
				return;
			}

			if (right instanceof ByteValue) {
				e.key = new ShortValue(((ShortValue)left).value %= ((ByteValue)right).value);
				return;
			}

			if (right instanceof IntValue) {
				e.key = new ShortValue(((ShortValue)left).value %= ((IntValue)right).value);
				return;
			}

			if (right instanceof LongValue) {
				e.key = new ShortValue(((ShortValue)left).value %= ((LongValue)right).value);
				return;
			}

			if (right instanceof FloatValue) {
				e.key = new ShortValue(((ShortValue)left).value %= ((FloatValue)right).value);
				return;
			}
		}
		
		else if (left instanceof FloatValue) {
			if (right instanceof FloatValue) {
				// With a zero divisor NaN is stored both into the left object and into the new
				// result.
				e.key = new FloatValue(((FloatValue)left).value %= ((FloatValue)right).value);
				return;
			}

			if (right instanceof ByteValue) {
				e.key = new FloatValue(((FloatValue)left).value %= ((ByteValue)right).value);
				return;
			}

			if (right instanceof ShortValue) {
				e.key = new FloatValue(((FloatValue)left).value %= ((ShortValue)right).value);
				return;
			}

			if (right instanceof IntValue) {
				e.key = new FloatValue(((FloatValue)left).value %= ((IntValue)right).value);
				return;
			}

			if (right instanceof LongValue) {
				e.key = new FloatValue(((FloatValue)left).value %= ((LongValue)right).value);
				return;
			}

		}
		
		// No %= has run on this path, so the left object is unchanged and e.key still holds the
		// right operand.
		throw new EvalException(this, left, right); 
	}

	/**
	 * Joins the children's string forms around the compound operator without adding parentheses.
	 */
	@Override
	public String toString(){
		return left + "%=" + right;
	}
}
