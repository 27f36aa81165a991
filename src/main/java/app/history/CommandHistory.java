/*
 * Keeps a linear undo stack whose cursor counts the applied commands; entries at or above the
 * cursor can be redone. push drops that redo tail, then merges the new command into the top entry
 * or appends it, trimming the oldest entry at the cap. undo and redo move the cursor one step
 * under the stack's lock, run the command, end the game's busy state and send a back or forward
 * event.
 */
package app.history;

import Platform.Browser.C_Canvas;

import app.views.Slot;
import app.event.ActionCodes;
import app.expr.eval.Element2;
import app.expr.value.StringValue;
import app.game.GameMain;
import app.serial.Widget;
import app.ui.widget2.CanvasWidget;
import app.ui.widget2.MarkupPage;

import java.util.Stack;

public class CommandHistory {
  private final static int       eventUndo            = ActionCodes.encode("BCK");
  private final static int       eventBack            = ActionCodes.encode("SRDBKC");
  private final static int       eventForward         = ActionCodes.encode("SRDFWC");
  /**
   * Used as the maximum number of stored commands, not as a memory amount; push raises it to at
   * least 8.
   */
  public static        int       heapLimitMb          = (int) (C_Canvas.getMaxMemory() / 1048576L);
  private              int       cursor               = 0;
  private final        Stack<Command> history   = new Stack<>();

  private void push(Command op) {
    synchronized (history) {
      while (cursor < history.size()) {
        history.pop();
      }
      if (!history.empty()) {
        Command oc = history.peek();
        // A merged command is not stored, the cursor stays put, and the method returns before
        // notifyChanged.
        if (oc.mergeWith(op)) {
          return;
        }
      }
      if (heapLimitMb < 8) {
        heapLimitMb = 8;
      }
      // At the cap the oldest entry goes and the cursor drops by one, e.g. cap 8 with cursor 8
      // ends at cursor 8 again after the push.
      if(history.size() >= heapLimitMb) {
        history.removeElementAt(0);
        cursor--;
      }
      history.push(op);
      cursor++;
    }
    notifyChanged();

  }

  private void notifyChanged() {
  }

  public void undo() {

    synchronized (history) {
      if(cursor>0) {
        cursor--;
        Command op = history.elementAt(cursor);
        op.undo();
      } else if (cursor == 0) {
        Element2.defaultView.handleEvent(new Element2(ActionCodes.ACTION_UNDERSCORE_THIS, ActionCodes.ACTION_CLOSE, null));
      }

      GameMain.instance.endBusy();
      Element2.defaultTarget.handleEvent(new Element2(eventUndo, eventBack, null));
    }
    GameMain.stateCode = 1;
  }

  public void pushGroup(Slot target, Widget newChild, Widget oldChild) {
    push(new ChildCommand(target, newChild, oldChild));
  }

  public void pushForm(CanvasWidget dispatcher, MarkupPage currentForm, MarkupPage savedForm) {
    push(new FormCommand(dispatcher, currentForm, savedForm));
  }

  /**
   * Acts on the newest stored entry whatever the cursor is; a StringValue is unwrapped to its
   * inner value first.
   */
  public void replaceTop(Object value) {
    if(history.size()!=0 && value!=null) {
      if(value instanceof StringValue) {
        value = ((StringValue)value).value;
      }
      Command c = history.pop();
      c = c.withValue(value);
      history.push(c);
    }
  }

  public void redo() {
    synchronized (history) {
      if (cursor < history.size()) {
        Command op = history.elementAt(cursor);
        op.redo();
        cursor++;
      }

      GameMain.instance.endBusy();
      Element2.defaultTarget.handleEvent(new Element2(eventUndo, eventForward, null));
    }
    GameMain.stateCode = 2;
  }

}
