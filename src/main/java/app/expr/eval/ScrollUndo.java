/*
 * Captures the canvas travel of an Element2's view when built. When run, it pops one clip and
 * translates back to that travel; with no view, both steps are skipped.
 */
package app.expr.eval;

public class ScrollUndo implements Runnable {

    final Element2 owner;

    int savedX, savedY;


    public ScrollUndo(Element2 pEntry) {
        owner = pEntry;
        if (pEntry.view != null) {
            savedX = pEntry.view.screen.getTravelX();
            savedY = pEntry.view.screen.getTravelY();
        }
    }

    @Override
    public void run() {
        if (owner.view != null) {
            owner.view.screen.popClip();
            // Translates by the saved travel minus the current travel: with current 30 and saved
            // 10, the move is -20.
            owner.view.screen.translate(-owner.view.screen.getTravelX() + savedX,
                    -owner.view.screen.getTravelY() + savedY);
        }
    }
}
