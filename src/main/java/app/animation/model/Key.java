/*
 * One timeline keyframe: an optional time (0 if absent), an optional object, and a spin sign that
 * renderFrame uses to choose the rotation direction.
 */
package app.animation.model;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementUnion;
import org.simpleframework.xml.Root;

@Root(name = "key")
public class Key {
    @Attribute(name = "time", required = false)
    long time;
    @ElementUnion({@Element(name = "object", type = SpatialInfo.class, required = false)})
    Object object;
    /**
     * A missing spin defaults to 1, which renderFrame treats as increasing angle.
     */
    @Attribute(name = "spin", required = false)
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
