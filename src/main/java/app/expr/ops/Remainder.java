/*
 * Evaluates the remainder operator over the five numeric value wrappers in an expression tree. The
 * left and then the right child node are evaluated into the shared e.key slot, and the runtime
 * types of the two results pick a branch that computes the remainder and puts a new wrapper back
 * into e.key. The result takes the wider of the two wrappers: any FloatValue gives a FloatValue,
 * otherwise any LongValue gives a LongValue, and mixes of byte, short and int take the larger of
 * the pair. Any pair with no branch ends in EvalException.
 */
package app.expr.ops;

import app.expr.eval.Element2;
import app.expr.value.ByteValue;
import app.expr.value.FloatValue;
import app.expr.value.IntValue;
import app.expr.value.LongValue;
import app.expr.value.ShortValue;

public class Remainder extends BinaryOperation {

	@Override
	public void handleEvent(Element2 e) {
		this.left.handleEvent(e);
		Object left = e.key;

		// The left result must be held in a local before this call, because the right child writes
		// its own result into the same e.key field and overwrites it.
		this.right.handleEvent(e);
		Object right = e.key;

		// Integer remainders keep the sign of the dividend, so -7 % 3 gives -1 and 7 % -3 gives 1.
		// A zero int, short, byte or long divisor makes Java throw ArithmeticException instead of
		// reaching the assignment.
		if (left instanceof IntValue) {
			if (right instanceof IntValue) {
				e.key = new IntValue(((IntValue)left).value % ((IntValue)right).value);
				return;
			}

			if (right instanceof ByteValue) {
				e.key = new IntValue(((IntValue)left).value % ((ByteValue)right).value);
				return;
			}

			if (right instanceof ShortValue) {
				e.key = new IntValue(((IntValue)left).value % ((ShortValue)right).value);
				return;
			}

			if (right instanceof LongValue) {
				e.key = new LongValue(((IntValue)left).value % ((LongValue)right).value);
				return;
			}

			if (right instanceof FloatValue) {
				// Float remainders do not throw on a zero divisor: 5 % 0f yields NaN, while 10 %
				// 2.5f yields 0.
				e.key = new FloatValue(((IntValue)left).value % ((FloatValue)right).value);
				return;
			}
		}

		else if (left instanceof ByteValue) {
			if (right instanceof ByteValue) {
				// Java computes byte % byte in int. A remainder is smaller in magnitude than its
				// divisor, so with byte inputs the int result always lies in byte range before it
				// reaches ByteValue. The same holds for the short pairs below.
				e.key = new ByteValue(((ByteValue)left).value % ((ByteValue)right).value);
				return;
			}

			if (right instanceof IntValue) {
				e.key = new IntValue(((ByteValue)left).value % ((IntValue)right).value);
				return;
			}

			if (right instanceof ShortValue) {
				e.key = new ShortValue(((ByteValue)left).value % ((ShortValue)right).value);
				return;
			}

			if (right instanceof LongValue) {
				e.key = new LongValue(((ByteValue)left).value % ((LongValue)right).value);
				return;
			}

			if (right instanceof FloatValue) {
				e.key = new FloatValue(((ByteValue)left).value % ((FloatValue)right).value);
				return;
			}
		}

		else if (left instanceof LongValue) {
			if (right instanceof LongValue) {
				e.key = new LongValue(((LongValue)left).value % ((LongValue)right).value);
				return;
			}

			if (right instanceof ByteValue) {
				e.key = new LongValue(((LongValue)left).value % ((ByteValue)right).value);
				return;
			}

			if (right instanceof ShortValue) {
				e.key = new LongValue(((LongValue)left).value % ((ShortValue)right).value);
				return;
			}

			if (right instanceof IntValue) {
				e.key = new LongValue(((LongValue)left).value % ((IntValue)right).value);
				return;
			}

			if (right instanceof FloatValue) {
				e.key = new FloatValue(((LongValue)left).value % ((FloatValue)right).value);
				return;
			}			
		}

		else if (left instanceof ShortValue) {
			if (right instanceof ShortValue) {
				e.key = new ShortValue(((ShortValue)left).value % ((ShortValue)right).value);
				return;
			}

			if (right instanceof ByteValue) {
				e.key = new ShortValue(((ShortValue)left).value % ((ByteValue)right).value);
				return;
			}

			if (right instanceof IntValue) {
				e.key = new IntValue(((ShortValue)left).value % ((IntValue)right).value);
				return;
			}

			if (right instanceof LongValue) {
				e.key = new LongValue(((ShortValue)left).value % ((LongValue)right).value);
				return;
			}

			if (right instanceof FloatValue) {
				e.key = new FloatValue(((ShortValue)left).value % ((FloatValue)right).value);
				return;
			}
		}
		
		else if (left instanceof FloatValue) {
			if (right instanceof FloatValue) {
				e.key = new FloatValue(((FloatValue)left).value % ((FloatValue)right).value);
				return;
			}

			if (right instanceof ByteValue) {
				e.key = new FloatValue(((FloatValue)left).value % ((ByteValue)right).value);
				return;
			}

			if (right instanceof ShortValue) {
				e.key = new FloatValue(((FloatValue)left).value % ((ShortValue)right).value);
				return;
			}

			if (right instanceof IntValue) {
				e.key = new FloatValue(((FloatValue)left).value % ((IntValue)right).value);
				return;
			}

			if (right instanceof LongValue) {
				e.key = new FloatValue(((FloatValue)left).value % ((LongValue)right).value);
				return;
			}

		}
		
		// Reached when either side is not one of the five wrappers, for example a null or a
		// non-numeric value left in e.key by a child. At this point e.key still holds the right
		// operand.
		throw new EvalException(this, left, right); 
	}

	/**
	 * Joins the children's own string forms around the operator and adds no parentheses of its
	 * own.
	 */
	@Override
	public String toString(){
		return left + "%" + right;
	}
}
