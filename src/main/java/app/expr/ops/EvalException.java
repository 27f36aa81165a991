/*
 * Unchecked error raised by script operations; its message names the operation and both operands
 * through their string forms.
 */
package app.expr.ops;

/**
 * Thrown while a script is evaluated when an operation gets operand values it has no rule for,
 * for example a boolean in an arithmetic operation or a null operand.
 */
public class EvalException extends RuntimeException {

    public EvalException(Object operation, Object left, Object right) {
        super("Cannot evaluate " + operation + " with operands " + left + " and " + right);
    }
}
