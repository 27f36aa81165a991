/*
 * Abstract base type for codec values, marking them Persistable without adding members.
 */
package app.codec;

import app.expr.eval.Persistable;

public abstract class AbstractValue implements Persistable {
}
