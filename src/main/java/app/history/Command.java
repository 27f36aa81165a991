/*
 * Undoable, redoable edit that can merge with another edit or take a new value.
 */
package app.history;

public interface Command {
  void undo();

  void redo();

  boolean mergeWith( Command oc);

  Command withValue(Object value);
}
