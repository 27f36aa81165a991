package app.animation.model;

import g.annotation.a_2;
import g.annotation.f_2;
import g.annotation.o;

import java.util.List;

@o(a = "timeline")
public class Timeline {
    @f_2(a = "key", b = true)
    public List keys;

    @a_2(a = "id")
    private int id;

    public int getId() {
        return id;
    }

    public Key getKey(int index) {
        // The index is taken modulo the key count, so count wraps to 0; an empty list throws
        // ArithmeticException.
        return (Key) keys.get(index % keys.size());
    }

    public int getKeyCount() {
        return keys.size();
    }
}
