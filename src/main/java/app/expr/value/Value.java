/*
 * Handling an event stores this value as the event's key.
 */
package app.expr.value;

import app.expr.eval.Element2;
import app.handler.EventTarget;

public abstract class Value implements EventTarget {
    @Override
    public void handleEvent(Element2 ev) {
        ev.key = this;
    }
}
