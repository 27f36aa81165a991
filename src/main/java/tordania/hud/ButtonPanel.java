/*
 * Manages two columns of PGroup widgets. activeButtons are stacked down the left edge and
 * pendingButtons are right-aligned against panelWidth, and both columns start at the game's
 * primary offset. New lists arrive through setNewButtonsLeft and setNewButtonsRight but are only
 * swapped in at the start of the next handleEvent. Each swap unregisters the old widgets from
 * C_Canvas and registers the new ones. handleEvent removes the screen's travel translation while
 * dispatching. It runs a full layout on ACTION_ALL or on the first paint after a swap, and
 * otherwise forwards the event to every widget.
 */
package tordania.hud;

import Platform.Browser.C_Canvas;
import app.event.ActionCodes;
import app.expr.eval.Element2;
import app.expr.eval.ValueList;
import app.game.GameMain;
import app.ui.widget2.PGroup;
import tordania.camera.Camera;
import tordania.core.ContextManager;
import tordania.core.GameUtil;
import tordania.core.Log2;

import java.util.ArrayList;
import java.util.List;

public class ButtonPanel {

    /**
     * Both are raw lists of PGroup. activeButtons is filled from the left-side list and
     * pendingButtons from the right-side list.
     */
    private List activeButtons, pendingButtons;
    /**
     * Compared with ContextManager's size-change count so the viewport is read again only after
     * that count moves.
     */
    private int screenVersion = -1;
    private int panelWidth, panelHeight;
    private float buttonScale;
    private boolean skipNextDraw = false;
    private boolean hasNewButtons = false;
    private ValueList newButtonsLeft, newButtonsRight;
    private long startTime;

    public ButtonPanel() {
        activeButtons = new ArrayList();
        pendingButtons = new ArrayList();
        startTime = GameUtil.getLastFrameTime();
    }

    /**
     * Each stored list is consumed once. The left list replaces activeButtons and the right list
     * replaces pendingButtons, and hasNewButtons records that a layout pass is owed.
     */
    private void applyPending() {
        if (newButtonsLeft != null) {
            hasNewButtons = true;
            setPendingButtons(newButtonsLeft);
            newButtonsLeft = null;
        }

        if (newButtonsRight != null) {
            hasNewButtons = true;
            setActiveButtons(newButtonsRight);
            newButtonsRight = null;
        }
    }

    /**
     * Clearing first removes the old widgets' canvas listeners, so replaced buttons stop receiving
     * input. Every element of cells must be a PGroup, or the cast throws.
     */
    private void addButtons(ValueList cells, List into) {
        clearButtons(into);
        for(int index = 0; index < cells.size();index++) {
            into.add((PGroup)cells.get(index));
        }
        for(int index = 0; index < into.size();index++) {
            C_Canvas.addListener((PGroup)into.get(index));
        }
        startTime = GameUtil.getLastFrameTime();
    }

    private void clearButtons(List from) {
        for(int index = 0;index < from.size();index++) {
            C_Canvas.removeListener((PGroup)from.get(index));
        }
        from.clear();
    }

    /**
     * The scale is 15% of the larger viewport side divided by 150. For example, a 1920x1080
     * viewport gives 1920 * 0.15 / 150 = 1.92.
     */
    private void refreshSizes() {
        if (screenVersion != ContextManager.getSizeChangeCount()) {
            panelWidth = Camera.getViewport()[2];
            panelHeight = Camera.getViewport()[3];

            screenVersion = ContextManager.getSizeChangeCount();
            buttonScale = Math.max(panelWidth, panelHeight) * 0.15f / 150;
        }
    }

    /**
     * The left column starts at the primary offset and stacks by height4 at left 0. The right
     * column, tracked separately in end, starts at the same offset. For example, heights 40 and 50
     * from offset 100 give tops of 100 and 140. Each widget is positioned first and then handles
     * the event.
     */
    private void layoutActive(Element2 h_) {
        int end = GameMain.instance.getPrimaryOffset();
        int value = end;
        for (int index = 0; index < activeButtons.size(); index++) {
            ((PGroup)activeButtons.get(index)).top2 = value;
            value += ((PGroup)activeButtons.get(index)).height4;
            ((PGroup)activeButtons.get(index)).left2 = 0;
            ((PGroup)activeButtons.get(index)).handleEvent(h_);
        }
        for (int index = 0; index < pendingButtons.size(); index++) {
            ((PGroup)pendingButtons.get(index)).top2 = end;
            end += ((PGroup)pendingButtons.get(index)).height4;
            ((PGroup)pendingButtons.get(index)).left2 = panelWidth -
                ((PGroup)pendingButtons.get(index)).width3;
            ((PGroup)pendingButtons.get(index)).handleEvent(h_);
        }
    }

    /**
     * Produces the same positions as layoutActive, but each widget handles the event before its
     * left and top are written. height4 and width3 are read after that call.
     */
    private void layoutPending(Element2 h_) {
        int end = GameMain.instance.getPrimaryOffset();
        for (int index = 0; index < activeButtons.size(); index++) {
            ((PGroup)activeButtons.get(index)).handleEvent(h_);
            ((PGroup)activeButtons.get(index)).left2 = 0;
            ((PGroup)activeButtons.get(index)).top2 = end;
            end += ((PGroup)activeButtons.get(index)).height4;
        }
        // Reset so the right column starts at the same offset as the left one.
        end = GameMain.instance.getPrimaryOffset();
        for (int index = 0; index < pendingButtons.size(); index++) {
            ((PGroup)pendingButtons.get(index)).handleEvent(h_);
            ((PGroup)pendingButtons.get(index)).left2 = panelWidth -
                ((PGroup)pendingButtons.get(index)).width3;
            ((PGroup)pendingButtons.get(index)).top2 = end;
            end += ((PGroup)pendingButtons.get(index)).height4;
        }
    }

    /**
     * Fills pendingButtons, the right-aligned column.
     */
    public void setActiveButtons(ValueList buttons) {
        addButtons(buttons, pendingButtons);
    }

    /**
     * Fills activeButtons, the left column.
     */
    public void setPendingButtons(ValueList buttons) {
        addButtons(buttons, activeButtons);
    }

    public void setNewButtonsLeft(ValueList buttons) {
        // The list is only stored here and takes effect on the next handleEvent. A null list
        // throws at the size() call in the log line.
        newButtonsLeft = buttons;
        Log2.info(getClass(), "setNewButtonsLeft " + buttons.size());
    }

    public void setNewButtonsRight(ValueList buttons) {
        newButtonsRight = buttons;
        Log2.info(getClass(), "setNewButtonsRight " + buttons.size());
    }

    public void handleEvent(Element2 h_) {
        // When the flag is set, one whole event is dropped, including any pending swap.
        if (skipNextDraw) {
            skipNextDraw = false;
            return;
        }
        applyPending();
        // The screen's travel offset is cancelled while the buttons handle the event, and the
        // finally block puts it back even if a widget throws.
        float left = 0, top = 0;
        if (h_.view != null && h_.view.screen != null) {
            left = h_.view.screen.getTravelX();
            top = h_.view.screen.getTravelY();
            h_.view.screen.translate(-left, -top);
        }
        try {
            if (h_.type == ActionCodes.ACTION_ALL) {
                refreshSizes();
                layoutPending(h_);
            }
            else if (h_.type == ActionCodes.ACTION_PAINT) {
                if (hasNewButtons) {
                    // After a swap, the first paint runs a layout pass as ACTION_ALL. The type is
                    // then restored so the normal paint pass follows.
                    h_.type = ActionCodes.ACTION_ALL;
                    refreshSizes();
                    layoutPending(h_);
                    h_.type = ActionCodes.ACTION_PAINT;
                    hasNewButtons = false;
                }
                layoutActive(h_);
            }
            else {
                // Any other event goes to every widget, the left column first.
                for (int index = 0; index < activeButtons.size(); index++) {
                    ((PGroup)activeButtons.get(index)).handleEvent(h_);
                }
                for (int index = 0; index < pendingButtons.size(); index++) {
                    ((PGroup)pendingButtons.get(index)).handleEvent(h_);
                }
            }
        }
        finally {
            if (h_.view != null && h_.view.screen != null)
                h_.view.screen.translate(left, top);
        }
    }
}
