/*
 * Holds a message with its level, an absolute due time, a repeat frequency and a count flag. The
 * constructor turns the relative delay into a wall-clock target.
 */
package app.game;

import Platform.Browser.C_Canvas;
import app.proto.MessageCommand;

class TimedMessage {
   public final MessageCommand msg;
   public final int level;
   public long target;
   public final long frequency;
   public final boolean count;

   public TimedMessage(MessageCommand msg, int level, long delay, long frequency, boolean count) {
      if (msg == null) {
         C_Canvas.log("msg=null");
      }

      this.msg = msg;
      this.level = level;
      // Example: a delay of 500 at time T gives target T+500. The field is not final, so the time
      // can be moved later.
      this.target = System.currentTimeMillis() + delay;
      this.frequency = frequency;
      this.count = count;
   }
}
