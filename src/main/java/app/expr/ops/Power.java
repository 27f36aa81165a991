/*
 * Raises the left operand to the power of the right one by calling `Math.pow` in double, then
 * narrows the result. The result type is the wider of the two operand types in the order byte,
 * short, int, long, float. For example, `ByteValue ^ ShortValue` gives a `ShortValue`, and
 * `LongValue ^ FloatValue` gives a `FloatValue`. The left result is read from `element2.key`
 * before the right evaluation overwrites it. Unlike the multiply node, neither operand object is
 * changed.
 */
package app.expr.ops;

import app.expr.eval.Element2;
import app.expr.ops.EvalException;
import app.expr.value.ByteValue;
import app.expr.value.FloatValue;
import app.expr.value.IntValue;
import app.expr.value.LongValue;
import app.expr.value.ShortValue;

public class Power extends BinaryOperation {

	@Override
	public void handleEvent(Element2 element2) {
		left.handleEvent(element2);
		Object left2 = element2.key;
		right.handleEvent(element2);
		Object right2 = element2.key;
		if (left2 instanceof IntValue) {
			if (right2 instanceof IntValue) {
				// Casting the double to int truncates toward zero and saturates. So 2 ^ 40 gives
				// Integer.MAX_VALUE, 2 ^ -1 gives 0, and 0 ^ -1 gives Infinity and then
				// Integer.MAX_VALUE.
				element2.key = new IntValue((int)Math.pow(((IntValue)left2).value, ((IntValue)right2).value));;
				return;
			}			
			else if (right2 instanceof ByteValue) {
				element2.key = new IntValue((int)Math.pow(((IntValue)left2).value, ((ByteValue)right2).value));;
				return;
			}
			else if (right2 instanceof ShortValue) {
				element2.key = new IntValue((int)Math.pow(((IntValue)left2).value, ((ShortValue)right2).value));;
				return;
			}
			else if (right2 instanceof LongValue) {
				element2.key = new LongValue((long)Math.pow(((IntValue)left2).value, ((LongValue)right2).value));;
				return;
			}			
			else if (right2 instanceof FloatValue) {
				element2.key = new FloatValue((float)Math.pow(((IntValue)left2).value, ((FloatValue)right2).value));;
				return;
			}
		}
		else if (left2 instanceof ByteValue) {
			if (right2 instanceof ByteValue) {
				// The double goes to int first and then keeps its low 8 bits, so 3 ^ 5 = 243 gives
				// -13, and 2 ^ 8 gives 0.
				element2.key = new ByteValue((byte)(int)Math.pow(((ByteValue)left2).value, ((ByteValue)right2).value));
				return;
			}
			if (right2 instanceof IntValue) {
				element2.key = new IntValue((int)Math.pow(((ByteValue)left2).value, ((IntValue)right2).value));;
				return;
			}
			if (right2 instanceof ShortValue) {
				// A byte base with a short exponent yields a `ShortValue`, following the wider
				// operand type.
				element2.key = new ShortValue((short)(int)Math.pow(((ByteValue)left2).value, ((ShortValue)right2).value));;
				return;
			}			
			if (right2 instanceof LongValue) {
				element2.key = new LongValue((long)Math.pow(((ByteValue)left2).value, ((LongValue)right2).value));;
				return;
			}			
			if (right2 instanceof FloatValue) {
				element2.key = new FloatValue((float)Math.pow(((ByteValue)left2).value, ((FloatValue)right2).value));;
				return;
			}			
		}
		else if (left2 instanceof LongValue) {
			if (right2 instanceof LongValue) {
				// A double holds integers exactly only up to 2^53, so larger powers come back
				// rounded. Results beyond the long range saturate to Long.MAX_VALUE or
				// Long.MIN_VALUE.
				element2.key = new LongValue((long)Math.pow(((LongValue)left2).value, ((LongValue)right2).value));;
				return;
			}
			if (right2 instanceof ByteValue) {
				element2.key = new LongValue((long)Math.pow(((LongValue)left2).value, ((ByteValue)right2).value));;
				return;
			}
			if (right2 instanceof ShortValue) {
				element2.key = new LongValue((long)Math.pow(((LongValue)left2).value, ((ShortValue)right2).value));;
				return;
			}
			if (right2 instanceof IntValue) {
				element2.key = new LongValue((long)Math.pow(((LongValue)left2).value, ((IntValue)right2).value));;
				return;
			}
			if (right2 instanceof FloatValue) {
				// The double result is rounded to float, so precision beyond about 7 significant
				// digits is lost.
				element2.key = new FloatValue((float)Math.pow(((LongValue)left2).value, ((FloatValue)right2).value));;
				return;
			}
		}
		else if (left2 instanceof ShortValue) {
			if (right2 instanceof ShortValue) {
				// Two short operands give `(short)(int)` of the power, keeping its low 16 bits, so
				// 2 ^ 16 gives 0.
				element2.key = new ShortValue((short)(int)Math.pow(((ShortValue)left2).value, ((ShortValue)right2).value));;
				return;
			}
			if (right2 instanceof ByteValue) {
				element2.key = new ShortValue((short)(int)Math.pow(((ShortValue)left2).value, ((ByteValue)right2).value));;
				return;
			}			
			if (right2 instanceof IntValue) {
				element2.key = new IntValue((int)Math.pow(((ShortValue)left2).value, ((IntValue)right2).value));;
				return;
			}
			if (right2 instanceof LongValue) {
				element2.key = new LongValue((long)Math.pow(((ShortValue)left2).value, ((LongValue)right2).value));;
				return;
			}			
			if (right2 instanceof FloatValue) {
				element2.key = new FloatValue((float)Math.pow(((ShortValue)left2).value, ((FloatValue)right2).value));;
				return;
			}
		}		
		// With a float operand the result stays floating point, so special values pass through. A
		// negative base with a non-integer exponent, such as -8.0f ^ 0.5f, gives NaN.
		if (left2 instanceof FloatValue) {
			if (right2 instanceof FloatValue) {
				element2.key = new FloatValue((float)Math.pow(((FloatValue)left2).value, ((FloatValue)right2).value));
				return;
			}
			if (right2 instanceof IntValue) {
				element2.key = new FloatValue((float)Math.pow(((FloatValue)left2).value, ((IntValue)right2).value));
				return;
			}
			if (right2 instanceof ByteValue) {
				element2.key = new FloatValue((float)Math.pow(((FloatValue)left2).value, ((ByteValue)right2).value));
				return;
			}
			if (right2 instanceof ShortValue) {
				element2.key = new FloatValue((float)Math.pow(((FloatValue)left2).value, ((ShortValue)right2).value));
				return;
			}
			if (right2 instanceof LongValue) {
				element2.key = new FloatValue((float)Math.pow(((FloatValue)left2).value, ((LongValue)right2).value));
				return;
			}
		}
		// Non-numeric operands reach this throw.
		throw new EvalException(this, left2, right2); 
	}

	@Override
	public String toString() {
		// Renders the node as `left^right`.
		return left + "^" + right;
	}

}
