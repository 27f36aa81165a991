/*
 * Turns a share result into an ACTION_SOCIAL/ACTION_SOCRES event carrying the callback id and a
 * result byte, and hands it to Element2.defaultTarget; callers here pass 0 for success, 1 for
 * error and 2 for a failed login.
 */
package stuffs.share;

import app.event.ActionCodes;
import app.expr.eval.Element2;
import app.expr.eval.ValueList;
import app.expr.value.ByteValue;
import app.expr.value.IntValue;

public class StatsReporter {
    public static void report(int eventId, byte eventType) {
        try {
            ValueList list = new ValueList();
            list.add(new IntValue(eventId));
            list.add(new ByteValue(eventType));
            Element2 action = new Element2(ActionCodes.ACTION_SOCIAL, ActionCodes.ACTION_SOCRES, list);
            Element2.defaultTarget.handleEvent(action);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
