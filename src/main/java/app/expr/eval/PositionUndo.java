/*
 * Takes a snapshot of an Element2 view's screenWidth and screenHeight at construction. run writes
 * them back, and for ACTION_ALL entries that hold an IntValue it also sets that value to the saved
 * width. Construction logs a message when that IntValue differs from the view width.
 */
package app.expr.eval;

import app.codec.DebugUtil;
import app.event.ActionCodes;
import app.expr.value.IntValue;
import errorlog.ErrorFile;

public class PositionUndo implements Runnable {

    final Element2 owner;

    // То что было до исполнения
    int savedX, savedY;


    public PositionUndo(Element2 pOwner) {
        owner = pOwner;
        // With a null view, the exception is logged and both saved values stay 0. run would then
        // restore zeros and set the IntValue to 0.
        try {
            savedX = pOwner.view.screenWidth;
            savedY = pOwner.view.screenHeight;
        } catch (Exception e) {
            e.printStackTrace();
            ErrorFile.logger.log(e);
        }

        if ((pOwner.type == ActionCodes.ACTION_ALL) && (pOwner.value instanceof IntValue)
                && (savedX != ((IntValue) pOwner.value).value)) {
            DebugUtil.logMessage(this,
                    "ошибка в xcP.SetRestrictions() при ALIGNMENT значения не совпали cEB.iW="
                    + savedX + "  cParametres=" + ((IntValue) pOwner.value).value);
        }

    }

    @Override
    public void run() {
        try {
            owner.view.screenWidth = savedX;
            owner.view.screenHeight = savedY;
        } catch (Exception e) {
            e.printStackTrace();
            ErrorFile.logger.log(e);
        }

        if ((owner.type == ActionCodes.ACTION_ALL) && (owner.value instanceof IntValue)) {
            ((IntValue) owner.value).value = savedX;
        }

    }


}
