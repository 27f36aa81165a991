/*
 * Hands every incoming event to the game's event bus and logs any exception from posting instead
 * of letting it reach the caller.
 */
package app.game;

import app.codec.DebugUtil;
import app.event.EventListener;
import app.expr.eval.Element2;

class GameMain$1 implements EventListener {
   final GameMain game;

   GameMain$1(GameMain game) {
      this.game = game;
   }

   @Override
   public void handleEvent(Element2 event) {
      try {
         this.game.eventBus.post(event);
      } catch (Exception e) {
         DebugUtil.logError(this, e);
      }
   }
}
