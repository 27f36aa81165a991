/*
 * Holds the animations parsed for one entity. findAnimation returns the first one whose name
 * equals the given name, or null; the given name must not be null, since equals is called on it.
 */
package app.animation.model;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.List;

@Root(name = "entity")
public class Entity {
    @Attribute(name = "name")
    String name;
    @ElementList(entry = "animation", inline = true, type = Animation.class)
    public List animations;

    public Animation findAnimation(String name) {
        for (Object animation : animations) {
            Animation a = (Animation) animation;
            if (name.equals(a.name)) {
                return a;
            }
        }
        return null;
    }
}
