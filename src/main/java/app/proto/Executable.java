/*
 * Listener contract for objects that execute when handed an Element2 event.
 */
package app.proto;

import app.event.EventListener;
import app.expr.eval.Element2;

public interface Executable extends EventListener
{
    void handleEvent(Element2 parent);

}
