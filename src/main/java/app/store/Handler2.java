/*
 * Filters events by code: handleEvent passes an event to the subclass's handle only when its code
 * equals the one fixed at construction, and drops all others silently.
 */
package app.store;

import app.event.EventListener;
import app.expr.eval.Element2;

/**
 * A store that answers the events of one code; events of any other code pass it by.
 */
public abstract class Handler2 implements EventListener {
    public final int code;

    public Handler2(int code) {
        this.code = code;
    }

    @Override
    public void handleEvent(Element2 e) {
        if (e.code == this.code) {
            handle(e);
        }
    }

    public abstract void handle(Element2 e);
}
