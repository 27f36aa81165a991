/*
 * Computes logical OR and always stores a new `BooleanValue`. An operand counts as true only when
 * it is a `BooleanValue` holding true; anything else counts as false and never raises an error.
 */
package app.expr.ops;

import app.expr.eval.Element2;
import app.expr.value.BooleanValue;

public class Or extends BinaryOperation {
	@Override
	public void handleEvent(Element2 element2) {
		left.handleEvent(element2);
		Object left2 = element2.key;
		// short-circuit: the right side is only evaluated when the left is not true
		if (left2 instanceof BooleanValue && ((BooleanValue)left2).value) {
			element2.key = new BooleanValue(true);
			return;
		}
		right.handleEvent(element2);
		Object right2 = element2.key;
		if (right2 instanceof BooleanValue && ((BooleanValue)right2).value) {
			element2.key = new BooleanValue(true);
			return;
		}
		// For example, `IntValue` 1 on both sides gives false.
		element2.key = new BooleanValue(false);
	}

	@Override
	public String toString() {
		return left + "||" + right;
	}

}
