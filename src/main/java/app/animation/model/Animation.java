/*
 * Interpolates one animation's sprites at a given time into a DrawBuffer. renderFrame picks the
 * mainline key in effect at that time. It then asks each object reference cursor for the timeline
 * keys on either side of the time and blends position, scale, alpha and angle between them. For
 * each visible sprite it emits four rotated corner points. Sprite sizes and default pivots come
 * from SpriterData through SpatialInfo.resolveFile.
 */
package app.animation.model;

import app.animation.model.draw.DrawBuffer;
import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.List;

@Root(name = "animation")
public class Animation {
    @Attribute(name = "name")
    String name;
    @Attribute(name = "length")
    long length;
    @Element(name = "mainline")
    Mainline mainline;
    @ElementList(entry = "timeline", inline = true, type = Timeline.class)
    public List timelines;

    public long getLength() {
        return length;
    }

    public MainlineKey getMainlineKey(long time) {
        return mainline.getKeyAt(time);
    }

    /**
     * Linear scan returning the first timeline whose id matches, or null when none does.
     */
    public Timeline findTimelineById(int id) {
        for (Object timeline : timelines) {
            Timeline tl = (Timeline) timeline;
            if (tl.getId() == id) {
                return tl;
            }
        }
        return null;
    }

    /**
     * Clears the buffer, then appends one quad per drawable object, so afterwards the buffer holds
     * only this frame's items.
     */
    public void renderFrame(DrawBuffer resultCollector, SpriterData data, long time) {
        MainlineKey mainlineKey = getMainlineKey(time);
        resultCollector.reset();
        if (mainlineKey != null) {
            for (Object o : mainlineKey.objectRefs) {
                ObjectRefCursor objectRef = (ObjectRefCursor) o;
                // Both calls move the same cursor index, so the end key is the one right after the
                // current key. Past the last key it wraps to key 0 through Timeline.getKey.
                Key startKey = objectRef.getCurrentKey(this, time);
                Key endKey = objectRef.getNextKey(this, time);

                if (startKey == null || endKey == null) {
                    continue;
                }
                Object object = startKey.getObject();
                Object nextObject = endKey.getObject();
                if (object == null || nextObject == null)
                    continue;

                // Only objects whose exact class is SpatialInfo are drawn; a subclass would be
                // skipped.
                if (object.getClass() == SpatialInfo.class
                        && nextObject.getClass() == SpatialInfo.class) {
                    SpatialInfo valueObject = (SpatialInfo) object;
                    SpatialInfo nextValueObject = (SpatialInfo) nextObject;
                    SpriteFile file = valueObject.resolveFile(data);
                    float t;

                    // t is the fraction of the way from the start key to the end key. When the end
                    // key's time is earlier, the span wraps around the animation end: with length
                    // 1000, start 800, end 200 and time 900, t = 100 / (200 + 200) = 0.25.
                    if (endKey.getTime() == startKey.getTime()) {
                        t = 0;
                    } else if (startKey.getTime() < endKey.getTime()) {
                        t = (time - startKey.getTime()) / (float) (endKey.getTime() - startKey.getTime());
                    } else {
                        t =  (time - startKey.getTime()) / (float) ((getLength() - startKey.getTime()) + endKey.getTime());
                    }

                    float v = 1 - t;

                    float cx1 = valueObject.getX() * v + nextValueObject.getX() * t;
                    float cy1 = valueObject.getY() * v + nextValueObject.getY() * t;

                    // Scale is interpolated first and then applied to the file's pixel size, so a
                    // zero scale or a zero file size gives a zero dimension and the sprite is
                    // skipped.
                    float w = file.getWidth() * (valueObject.getScaleX() * v + nextValueObject.getScaleX() * t);
                    float h = file.getHeight() * (valueObject.getScaleY() * v + nextValueObject.getScaleY() * t);

                    float a = valueObject.getAlpha() * v + nextValueObject.getAlpha() * t;

                    // we don't draw invisible item
                    if (!(a < 0.0037) && w != 0 && h != 0) {
                        // relative offset to the object image
                        float pivotX = valueObject.getPivotX() != -1 ? valueObject.getPivotX() : file.getPivotX();
                        float pivotY = valueObject.getPivotY() != -1 ? valueObject.getPivotY() : file.getPivotY();

                        float startAngle = valueObject.getAngle();
                        float endAngle = nextValueObject.getAngle();

                        float startAngleMod = startAngle % 360;
                        float endAngleMod = endAngle % 360;

                        // Non-negative spin makes the angle increase toward the end key and
                        // negative spin makes it decrease. With start 350, end 10 and spin 1, the
                        // end becomes 370, so halfway is 360 rather than 180.
                        if (startKey.getSpin() >= 0) {
                            if (startAngleMod > endAngleMod) {
                                endAngleMod += 360;
                            }
                        } else {
                            if (startAngleMod < endAngleMod) {
                                endAngleMod -= 360;
                            }
                        }

                        // Degrees are converted to radians for Math.sin and Math.cos.
                        float da = (startAngleMod * v + endAngleMod * t) / 180 * 3.14159265f;

                        // corner offsets around the pivot before rotation
                        float left = -w * pivotX;
                        float top = -h * pivotY;
                        float right = w + left;
                        float bottom = h + top;

                        float sin = (float) Math.sin(da);
                        float cos = (float) Math.cos(da);

                        // Corners are passed as left-bottom, right-bottom, left-top, right-top.
                        // Each is rotated about the pivot, moved to the interpolated position, and
                        // has its y negated.
                        resultCollector.addItem(
                                file,
                                left * cos + cx1 - bottom * sin, -(left * sin + (bottom * cos + cy1)),
                                right * cos + cx1 - bottom * sin, -(cos * bottom + cy1 + right * sin),
                                left * cos + cx1 - top * sin, -(top * cos + cy1 + left * sin),
                                right * cos + cx1 - top * sin, -(top * cos + cy1 + right * sin),
                                a);
                    }
                }
            }
        }
    }
}
