/*
 * Records a change of the widget attached to a slot: undo attaches newChild and redo attaches
 * oldChild, each only when the slot reports it can attach.
 */
package app.history;

import app.views.Slot;
import app.serial.Widget;
import app.ui.widget2.PGroup;

class ChildCommand implements Command {

  private final Slot target;
  private Widget newChild;
  private Widget oldChild;

  public ChildCommand(Slot w, Widget na, Widget oa) {
    this.target = w;
    this.newChild = na;
    this.oldChild = oa;
  }

  @Override
  public Command withValue(Object value) {
    if (value instanceof Widget) newChild = (Widget) value;
    return this;
  }

  @Override
  public void undo() {
    if (target.canAttach()) {
      target.attach(newChild);
    }
  }

  @Override
  public boolean mergeWith(Command oc) {
    // Absorbs a later command on the same slot only when that command's oldChild is a locked
    // PGroup, adopting that oldChild so this entry's redo attaches it.
    if (oc instanceof ChildCommand && ((ChildCommand) oc).target == target &&
        (((ChildCommand) oc).oldChild instanceof PGroup && ((PGroup) ((ChildCommand) oc).oldChild).isLocked())) {
      this.oldChild = ((ChildCommand) oc).oldChild;
      return true;
    }
    return false;
  }

  @Override
  public void redo() {
    if (target.canAttach()) {
      target.attach(oldChild);
    }
  }

  @Override
  public String toString() {
    return "RGroup(" + newChild + "," + oldChild + ")";
  }
}
