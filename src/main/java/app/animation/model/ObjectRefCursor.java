/*
 * Tracks a position in one timeline's keys between calls, so each new frame only steps the index
 * forward or back from where it was.
 */
package app.animation.model;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name = "object_ref")
public class ObjectRefCursor {
    @Attribute(name = "timeline")
    private int timelineId;

    private Timeline timeline = null;

    int index = 0;

    /**
     * Looks up the timeline once and caches it. Then it moves index forward while the next key
     * starts at or before time, and back while the current key starts after it. This leaves index
     * on the last key at or before time, or on 0.
     */
    private void updateIndex(Animation animation, long time) {
        if (timeline == null) {
            timeline = animation.findTimelineById(timelineId);
        }
        while (index + 1 < timeline.getKeyCount() && (timeline.getKey(index + 1).getTime() <= time))
            index++;

        while(index > 0 && (timeline.getKey(index).getTime() > time))
            index--;
    }

    public Key getCurrentKey(Animation animation, long time) {
        updateIndex(animation, time);
        return timeline.getKey(index);
    }

    public Key getNextKey(Animation animation, long time) {
        updateIndex(animation, time);
        return timeline.getKey(index + 1);
    }
}
