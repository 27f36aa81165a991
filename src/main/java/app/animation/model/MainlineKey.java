/*
 * A mainline keyframe listing the object reference cursors to draw from its time on; those cursors
 * keep their state across frames.
 */
package app.animation.model;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.List;

@Root(name = "key")
public class MainlineKey {
    @Attribute(name = "time", required = false)
    long time;
    @ElementList(entry = "object_ref", inline = true, type = ObjectRefCursor.class)
    public List objectRefs;
    @Attribute(name = "spin", required = false)
    int spin = -1;
}
