/*
 * Records a form change on a dispatcher: undo asks it to reload currentForm and redo asks it to
 * reload savedForm.
 */
package app.history;

import app.event.ActionCodes;
import app.expr.eval.Element2;
import app.ui.widget2.CanvasWidget;
import app.ui.widget2.MarkupPage;

class FormCommand implements Command {

  private final CanvasWidget dispatcher;
  private       MarkupPage   currentForm;
  private       MarkupPage   savedForm;

  public FormCommand(CanvasWidget dispatcher, MarkupPage currentForm, MarkupPage savedForm) {
    this.dispatcher = dispatcher;
    this.currentForm = currentForm;
    this.savedForm = savedForm;
  }

  @Override
  public Command withValue(Object value) {
    // Other value types are ignored and the same instance is returned.
    if (value instanceof MarkupPage) {
      currentForm = (MarkupPage) value;
    }
    return this;
  }

  @Override
  public void undo() {
      dispatcher.handleEvent(new Element2(ActionCodes.ACTION_UNDERSCORE_THIS, ActionCodes.ACTION_RELOAD, currentForm));
  }

  @Override
  public boolean mergeWith(Command oc) {
    // Absorbs a later command on the same dispatcher while that command's savedForm is not closed,
    // adopting its savedForm so this entry's redo reloads the newer form.
    if (oc instanceof FormCommand && ((FormCommand) oc).dispatcher == this.dispatcher &&
        !((FormCommand) oc).savedForm.isClosed()) {
      this.savedForm = ((FormCommand) oc).savedForm;
      return true;
    }
    return false;
  }

  @Override
  public void redo() {
      dispatcher.handleEvent(new Element2(ActionCodes.ACTION_UNDERSCORE_THIS, ActionCodes.ACTION_RELOAD, savedForm));
  }

  @Override
  public String toString() {
    return "RContainerForm(" + currentForm + "," + savedForm + ")";
  }
}
