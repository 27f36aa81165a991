/*
 * Combines two boolean results with AND. Both subtrees are always evaluated, left then right, so
 * there is no short-circuit.
 */
package app.expr.ops;

import app.expr.eval.Element2;
import app.expr.value.BooleanValue;

public class LogicalAndOp extends BinaryOperation {
    @Override
    public void handleEvent(Element2 t) {
        this.left.handleEvent(t);
        Object leftValue = t.key;
        // The right side runs even when the left is false, so its effects on t always happen.
        this.right.handleEvent(t);
        Object rightValue = t.key;
        if (leftValue instanceof BooleanValue) {
            if (rightValue instanceof BooleanValue) {
                t.key = new BooleanValue((((BooleanValue) leftValue).value && (((BooleanValue) rightValue).value)));
                return;
            }
        }
        // Either operand not being a BooleanValue ends here.
        throw new EvalException(this, leftValue, rightValue);
    }

    @Override
    public String toString() {
        return this.left + "&&" + this.right;
    }
}
