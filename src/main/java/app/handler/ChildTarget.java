/*
 * Extends EventTarget without adding anything; it only redeclares handleEvent with the same
 * signature.
 */
package app.handler;

import app.expr.eval.Element2;

public interface ChildTarget extends EventTarget {

  @Override
  void handleEvent(Element2 event);

}
