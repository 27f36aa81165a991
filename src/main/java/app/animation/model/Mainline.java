package app.animation.model;

import g.annotation.f_2;
import g.annotation.o;

import java.util.List;

@o(a = "mainline")
public class Mainline {
    @f_2(a = "key", b = true)
    public List keys;

    /**
     * Returns the latest key at or before time. If every key is later, the first key in the list
     * is returned. Returns null only when there are no keys.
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
