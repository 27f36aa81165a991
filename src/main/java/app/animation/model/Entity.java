package app.animation.model;

import g.annotation.a_2;
import g.annotation.f_2;
import g.annotation.o;

import java.util.List;

@o(a = "entity")
public class Entity {
    @a_2(a = "name")
    String name;
    @f_2(a = "animation", b = true)
    public List animations;

    /**
     * Matches on exact name and returns the first hit, or null if none; a null name throws.
     */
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
