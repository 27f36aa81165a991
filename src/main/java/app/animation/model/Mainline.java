/*
 * Holds the mainline keys of one animation.
 */
package app.animation.model;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.List;

@Root(name = "mainline")
public class Mainline {
    @ElementList(entry = "key", inline = true, type = MainlineKey.class)
    public List keys;

    /**
     * Returns the latest key at or before the time, so keys 0, 400 and 800 at time 500 give 400;
     * on equal times the first listed wins. If the first key lies after the time, that key is
     * returned as is, and an empty list gives null.
     */
    public MainlineKey getKeyAt(long time) {
        if (keys.size() == 0)
            return null;
        MainlineKey result = (MainlineKey) keys.get(0);
        for (int i = 0; i < keys.size(); i++) {
            MainlineKey mainlineKey = (MainlineKey) keys.get(i);
            long delta = mainlineKey.time - time;
            if (delta <= 0 && delta > result.time - time) {
                result = mainlineKey;
            }
        }
        return result;
    }

}
