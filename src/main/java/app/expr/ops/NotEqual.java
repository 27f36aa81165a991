/*
 * Evaluates both operands in order and stores a `BooleanValue` that is true when their numeric
 * values differ. The left result is taken from `element2.key` before the right evaluation
 * overwrites that field. Mixed numeric types are compared after Java's usual numeric promotion, so
 * `IntValue` 5 against `LongValue` 5 gives false. Operands outside the five numeric types,
 * including two `BooleanValue`s, raise `EvalException` rather than giving a result.
 */
package app.expr.ops;

import app.expr.eval.Element2;
import app.expr.ops.EvalException;
import app.expr.value.BooleanValue;
import app.expr.value.ByteValue;
import app.expr.value.FloatValue;
import app.expr.value.IntValue;
import app.expr.value.LongValue;
import app.expr.value.ShortValue;

public class NotEqual extends BinaryOperation {
	@Override
	public void handleEvent(Element2 element2) {
		left.handleEvent(element2);
		Object left2 = element2.key;
		right.handleEvent(element2);
		Object right2 = element2.key;
		if (left2 instanceof IntValue) {
			if (right2 instanceof IntValue) {
				// This case uses != while the others negate ==; for primitive numbers the two
				// forms agree in every case, NaN included.
				element2.key = new BooleanValue(((IntValue)left2).value != ((IntValue)right2).value);
				return;
			}			
			else if (right2 instanceof ByteValue) {
				element2.key = new BooleanValue(!(((IntValue)left2).value == ((ByteValue)right2).value));
				return;
			}
			else if (right2 instanceof ShortValue) {
				element2.key = new BooleanValue(!(((IntValue)left2).value == ((ShortValue)right2).value));
				return;
			}
			else if (right2 instanceof LongValue) {
				// The int is widened to long without loss, so this comparison is exact.
				element2.key = new BooleanValue(!(((IntValue)left2).value == ((LongValue)right2).value));
				return;
			}
			else if (right2 instanceof FloatValue) {
				// The int is converted to float before comparing, so 16777217 against 16777216.0f
				// gives false: both become the same float.
				element2.key = new BooleanValue(!(((IntValue)left2).value == ((FloatValue)right2).value));
				return;
			}
		}
		else if (left2 instanceof ByteValue) {
			if (right2 instanceof ByteValue) {
				element2.key = new BooleanValue(!(((ByteValue)left2).value == ((ByteValue)right2).value));
				return;
			}
			if (right2 instanceof IntValue) {
				element2.key = new BooleanValue(!(((ByteValue)left2).value == ((IntValue)right2).value));
				return;
			}
			if (right2 instanceof ShortValue) {
				element2.key = new BooleanValue(!(((ByteValue)left2).value == ((ShortValue)right2).value));
				return;
			}
			if (right2 instanceof LongValue) {
				element2.key = new BooleanValue(!(((ByteValue)left2).value == ((LongValue)right2).value));
				return;
			}
			if (right2 instanceof FloatValue) {
				element2.key = new BooleanValue(!(((ByteValue)left2).value == ((FloatValue)right2).value));
				return;
			}
		}
		else if (left2 instanceof LongValue) {
			if (right2 instanceof LongValue) {
				element2.key = new BooleanValue(!(((LongValue)left2).value == ((LongValue)right2).value));
				return;
			}
			if (right2 instanceof ShortValue) {
				element2.key = new BooleanValue(!(((LongValue)left2).value == ((ShortValue)right2).value));
				return;
			}
			if (right2 instanceof ByteValue) {
				element2.key = new BooleanValue(!(((LongValue)left2).value == ((ByteValue)right2).value));
				return;
			}
			if (right2 instanceof IntValue) {
				element2.key = new BooleanValue(!(((LongValue)left2).value == ((IntValue)right2).value));
				return;
			}
			if (right2 instanceof FloatValue) {
				// The long is converted to float, so distinct longs above 2^24 can compare as
				// equal to a float and give false.
				element2.key = new BooleanValue(!(((LongValue)left2).value == ((FloatValue)right2).value));
				return;
			}
		}
		else if (left2 instanceof ShortValue) {
			if (right2 instanceof ShortValue) {
				element2.key = new BooleanValue(!(((ShortValue)left2).value == ((ShortValue)right2).value));
				return;
			}
			if (right2 instanceof ByteValue) {
				element2.key = new BooleanValue(!(((ShortValue)left2).value == ((ByteValue)right2).value));
				return;
			}			
			if (right2 instanceof IntValue) {
				element2.key = new BooleanValue(!(((ShortValue)left2).value == ((IntValue)right2).value));
				return;
			}
			if (right2 instanceof LongValue) {
				element2.key = new BooleanValue(!(((ShortValue)left2).value == ((LongValue)right2).value));
				return;
			}			
			if (right2 instanceof FloatValue) {
				element2.key = new BooleanValue(!(((ShortValue)left2).value == ((FloatValue)right2).value));
				return;
			}
		}
		else if (left2 instanceof FloatValue) {
			if (right2 instanceof FloatValue) {
				// A NaN operand gives true even against NaN itself, while 0.0f against -0.0f gives
				// false because they compare equal.
				element2.key = new BooleanValue(!(((FloatValue)left2).value == ((FloatValue)right2).value));
				return;
			}			
			if (right2 instanceof ByteValue) {
				element2.key = new BooleanValue(!(((FloatValue)left2).value == ((ByteValue)right2).value));
				return;
			}
			if (right2 instanceof ShortValue) {
				element2.key = new BooleanValue(!(((FloatValue)left2).value == ((ShortValue)right2).value));
				return;
			}
			if (right2 instanceof IntValue) {
				element2.key = new BooleanValue(!(((FloatValue)left2).value == ((IntValue)right2).value));
				return;
			}
			if (right2 instanceof LongValue) {
				element2.key = new BooleanValue(!(((FloatValue)left2).value == ((LongValue)right2).value));
				return;
			}
		}
		// Reached for any non-numeric or null operand, after both operands have already been
		// evaluated.
		throw new EvalException(this, left2, right2); 
	}

	@Override
	public String toString() {
		// Renders the node as `left!=right`.
		return left + "!=" + right;
	}

}
