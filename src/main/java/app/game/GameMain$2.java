/*
 * Background loop that never exits: roughly every 50 ms it flushes all pending work of the game's
 * worker and passes any failure to the game's error handler.
 */
package app.game;

import app.codec.DebugUtil;

class GameMain$2 implements Runnable {
   final GameMain game;

   GameMain$2(GameMain game) {
      this.game = game;
   }

   @Override
   public void run() {
      while(true) {
         try {
            // A failed sleep is only logged, and the flush still runs on this pass.
            Thread.sleep(50L);
         } catch (Exception e) {
            DebugUtil.logErrorWithMessage(this, e, "ERR FILE");
         }

         try {
            this.game.worker.flushAll(true);
         } catch (Exception e) {
            this.game.handleError(e);
         }
      }
   }
}
