/*
 * Holds the keys of one timeline, addressed by id from object references.
 */
package app.animation.model;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.List;

@Root(name = "timeline")
public class Timeline {
    @ElementList(entry = "key", inline = true, type = Key.class)
    public List keys;

    @Attribute(name = "id")
    private int id;

    public int getId() {
        return id;
    }

    /**
     * The index is taken modulo the key count, so one past the last key yields key 0. An empty
     * list makes this throw ArithmeticException.
     */
    public Key getKey(int index) {
        return (Key) keys.get(index % keys.size());
    }

    public int getKeyCount() {
        return keys.size();
    }
}
