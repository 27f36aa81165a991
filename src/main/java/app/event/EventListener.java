package app.event;

import app.expr.eval.Element2;

/**
 * Receiver of dispatched events.
 */
public interface EventListener {

  /** Handles an event.
   * @param event the event.
   */

  void handleEvent(Element2 event);
}
