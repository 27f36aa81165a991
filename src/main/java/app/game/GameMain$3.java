/*
 * Background loop that never exits: roughly every 50 ms it runs one receive pass of the game's
 * worker and passes any failure to the game's error handler.
 */
package app.game;

import app.codec.DebugUtil;

class GameMain$3 implements Runnable {
   final GameMain game;

   GameMain$3(GameMain game) {
      this.game = game;
   }

   @Override
   public void run() {
      while(true) {
         try {
            Thread.sleep(50L);
         } catch (Exception e) {
            DebugUtil.logErrorWithMessage(this, e, "sleep");
         }

         try {
            this.game.worker.receiveLoop();
         } catch (Exception e) {
            this.game.handleError(e);
         }
      }
   }
}
