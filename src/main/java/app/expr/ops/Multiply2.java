/*
 * Multiplies two evaluated operands for a `*=` node and writes the product back into the left
 * operand's value object. Each operand's `handleEvent` leaves its result in `element2.key`, which
 * acts as a shared result slot. The left result is therefore read before the right operand is
 * evaluated. The left operand's type picks the branch and the type of the result; the right
 * operand's value is converted to fit. Any pair outside the five numeric value types ends in
 * `EvalException`.
 */
package app.expr.ops;

import app.expr.eval.Element2;
import app.expr.ops.EvalException;
import app.expr.value.ByteValue;
import app.expr.value.FloatValue;
import app.expr.value.IntValue;
import app.expr.value.LongValue;
import app.expr.value.ShortValue;

public class Multiply2 extends BinaryOperation {
	@Override
	public void handleEvent(Element2 element2) {
		left.handleEvent(element2);
		// The left result must be copied out of `element2.key` here, because evaluating the right
		// operand overwrites that same field.
		Object left2 = element2.key;
		right.handleEvent(element2);
		Object right2 = element2.key;
		// the left operand is updated in place and the result keeps its type
		if (left2 instanceof IntValue) {
			if (right2 instanceof IntValue) {
				IntValue v1 = (IntValue) left2;
				int t1 = v1.value;
				// Int times int is done in 32 bits and wraps on overflow, so 65536 * 65536 gives
				// 0.
				int t = v1.value = t1 * ((IntValue) right2).value;					
				// A fresh `IntValue` carries the product into `key`, so the result object is
				// separate from the left operand object that was just changed.
				element2.key = new IntValue(t);
				return;
			}
			if (right2 instanceof ByteValue) {
				IntValue v1 = (IntValue) left2;
				int t1 = v1.value;
				int t = v1.value = t1 * ((ByteValue) right2).value;					
				element2.key = new IntValue(t);
				return;
			}
			if (right2 instanceof ShortValue) {
				IntValue v1 = (IntValue) left2;
				int t1 = v1.value;
				int t = v1.value = t1 * ((ShortValue) right2).value;					
				element2.key = new IntValue(t);
				return;
			}
			if (right2 instanceof LongValue) {
				IntValue v1 = (IntValue) left2;
				int t1 = v1.value;
				// The product is formed in 64 bits and then cut to its low 32 bits, so 100000 *
				// 100000L gives 1410065408, not 10000000000.
				int t = v1.value = (int) ((long) t1 * ((LongValue) right2).value);					
				element2.key = new IntValue(t);
				return;
			}
			if (right2 instanceof FloatValue) {
				IntValue v1 = (IntValue) left2;
				int t1 = v1.value;
				// The multiply is done in float and the product is narrowed to int, so 7 * 2.9f gives
				// 20.
				int t = v1.value = (int) (t1 * ((FloatValue) right2).value);					
				element2.key = new IntValue(t);
				return;
			}
		}
		else if (left2 instanceof ByteValue) {
			if (right2 instanceof ByteValue) {
				ByteValue v2 = (ByteValue) left2;
				byte t2 = v2.value;
				// Byte operands are promoted to int for the multiply and the product keeps only
				// its low 8 bits, so 16 * 16 gives 256 and then 0.
				byte t = v2.value = (byte) (t2 *((ByteValue) right2).value);
				element2.key = new ByteValue(t);
				return;				
			}
			if (right2 instanceof IntValue) {
				ByteValue v2 = (ByteValue) left2;
				byte t2 = v2.value;
				byte t = v2.value = (byte) (t2 *((IntValue) right2).value);
				element2.key = new ByteValue(t);
				return;				
			}
			if (right2 instanceof ShortValue) {
				ByteValue v2 = (ByteValue) left2;
				byte t2 = v2.value;
				byte t = v2.value = (byte) (t2 *((ShortValue) right2).value);
				element2.key = new ByteValue(t);
				return;				
			}
			if (right2 instanceof LongValue) {
				ByteValue v2 = (ByteValue) left2;
				byte t2 = v2.value;
				// The long operand is first narrowed to int; only the low 8 bits of the product
				// survive either way, so the result is the same as narrowing the full product.
				byte t = v2.value = (byte) (t2 *((int) ((LongValue) right2).value));
				element2.key = new ByteValue(t);
				return;				
			}
			if (right2 instanceof FloatValue) {
				ByteValue v2 = (ByteValue) left2;
				byte t2 = v2.value;
				// The float product is narrowed to int and then to byte, so 100 * 3.0f gives
				// 300.0, then 300, then 44.
				byte t = v2.value = (byte) (t2 * ((FloatValue) right2).value);
				element2.key = new ByteValue(t);
				return;				
			}
		}
		else if (left2 instanceof LongValue) {
			if (right2 instanceof LongValue) {
				LongValue v4 = (LongValue) left2;
				long t4 = v4.value;
				// Long times long wraps on overflow with no error.
				long t = v4.value = t4 *((LongValue) right2).value;					
				element2.key = new LongValue(t);
				return;
			}
			if (right2 instanceof ByteValue) {
				LongValue v4 = (LongValue) left2;
				long t4 = v4.value;
				long t = v4.value = t4 *((ByteValue) right2).value;					
				element2.key = new LongValue(t);
				return;
			}
			if (right2 instanceof ShortValue) {
				LongValue v4 = (LongValue) left2;
				long t4 = v4.value;
				long t = v4.value = t4 *((ShortValue) right2).value;					
				element2.key = new LongValue(t);
				return;
			}
			if (right2 instanceof IntValue) {
				LongValue v4 = (LongValue) left2;
				long t4 = v4.value;
				long t = v4.value = t4 *((IntValue) right2).value;					
				element2.key = new LongValue(t);
				return;
			}
			if (right2 instanceof FloatValue) {
				LongValue v4 = (LongValue) left2;
				long t4 = v4.value;
				// The long operand is converted to float before the multiply, which drops
				// precision above 2^24, so 16777217L * 1.0f gives 16777216.
				long t = v4.value = (long) (t4 * ((FloatValue) right2).value);					
				element2.key = new LongValue(t);
				return;
			}
		}
		else if (left2 instanceof ShortValue) {
			if (right2 instanceof ShortValue) {
				ShortValue v5 = (ShortValue) left2;
				short t5 = v5.value;
				short t = v5.value = (short) (t5 * ((ShortValue) right2).value);					
				element2.key = new ShortValue(t);
				return;
			}
			if (right2 instanceof ByteValue) {
				ShortValue v5 = (ShortValue) left2;
				short t5 = v5.value;
				short t = v5.value = (short) (t5 * ((ByteValue) right2).value);					
				element2.key = new ShortValue(t);
				return;
			}
			if (right2 instanceof IntValue) {
				ShortValue v5 = (ShortValue) left2;
				short t5 = v5.value;
				// The int is narrowed to short before multiplying; because only the low 16 bits of
				// the product are kept, 2 * 70000 gives 2 * 4464 = 8928, the same as narrowing
				// 140000.
				short t = v5.value = (short) (t5 * ((short) ((IntValue) right2).value));					
				element2.key = new ShortValue(t);
				return;
			}
			if (right2 instanceof LongValue) {
				ShortValue v5 = (ShortValue) left2;
				short t5 = v5.value;
				short t = v5.value = (short) (t5 * ((short)(int)((LongValue) right2).value));					
				element2.key = new ShortValue(t);
				return;
			}
			if (right2 instanceof FloatValue) {
				ShortValue v5 = (ShortValue) left2;
				short t5 = v5.value;
				// The float product goes to int and then to short, so a product above
				// Integer.MAX_VALUE saturates to that value before its low 16 bits are taken.
				short t = v5.value = (short) (t5 * ((FloatValue) right2).value);					
				element2.key = new ShortValue(t);
				return;
			}
		}
		else if (left2 instanceof FloatValue) {
			if (right2 instanceof FloatValue) {
				FloatValue v3 = (FloatValue) left2;
				float t3 = v3.value;
				float t = v3.value = t3 *((FloatValue) right2).value;					
				element2.key = new FloatValue(t);
				return;
			}
			if (right2 instanceof ByteValue) {
				FloatValue v3 = (FloatValue) left2;
				float t3 = v3.value;
				float t = v3.value = t3 *((ByteValue) right2).value;					
				element2.key = new FloatValue(t);
				return;
			}
			if (right2 instanceof ShortValue) {
				FloatValue v3 = (FloatValue) left2;
				float t3 = v3.value;
				float t = v3.value = t3 *((ShortValue) right2).value;					
				element2.key = new FloatValue(t);
				return;
			}
			if (right2 instanceof IntValue) {
				FloatValue v3 = (FloatValue) left2;
				float t3 = v3.value;
				float t = v3.value = t3 *((IntValue) right2).value;					
				element2.key = new FloatValue(t);
				return;
			}
			if (right2 instanceof LongValue) {
				FloatValue v3 = (FloatValue) left2;
				float t3 = v3.value;
				// The long operand is converted to float, so large longs lose their low digits
				// before the multiply.
				float t = v3.value = t3 *((LongValue) right2).value;					
				element2.key = new FloatValue(t);
				return;
			}
		}
		// This is reached when either result is not one of the five numeric types, including a
		// null `key`. On this path the left operand object has not been modified.
		throw new EvalException(this, left2, right2); 
	}
	
	@Override
	public String toString() {
		// Renders the node as the two operand strings joined by `*=`.
		return left + "*=" + right;
	}
}
