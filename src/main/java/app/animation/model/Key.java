package app.animation.model;

import g.annotation.a_2;
import g.annotation.j;
import g.annotation.o;

@o(a = "key")
public class Key {
    @a_2(a = "time")
    long time;
    @j
    Object object;
    @a_2(a = "spin")
    int spin = 1;

    public Object getObject() {
        return object;
    }

    public long getTime() {
        return time;
    }

    public int getSpin() {
        return spin;
    }
}
