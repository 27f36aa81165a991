/*
 * One object's pose in a key: position, angle, scale, alpha and pivot, plus the folder and file
 * ids that name its sprite. Optional attributes default to identity values, and the sprite is
 * looked up lazily.
 */
package app.animation.model;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name = "object")
public class SpatialInfo {
    @Attribute(name = "folder")
    private int folderId;
    @Attribute(name = "file")
    private int fileId;

    private SpriteFile file;

    @Attribute(name = "x", required = false)
    float x = 0.f;
    @Attribute(name = "y", required = false)
    float y = 0.f;
    @Attribute(name = "angle", required = false)
    float angle = 0.f;
    @Attribute(name = "scale_x", required = false)
    float scaleX = 1.f;
    @Attribute(name = "scale_y", required = false)
    float scaleY = 1.f;
    @Attribute(name = "a", required = false)
    float alpha = 1.f;
    /**
     * -1 means unset, in which case renderFrame takes the pivot from the sprite file.
     */
    @Attribute(name = "pivot_x", required = false)
    float pivotX = -1.f;
    @Attribute(name = "pivot_y", required = false)
    float pivotY = -1.f;

    public float getX() {
        return x;
    }

    /**
     * Caches the first non-null lookup. A null result is not cached, so the search repeats on the
     * next call.
     */
    public SpriteFile resolveFile(SpriterData data) {
        if (file != null) {
            return file;
        } else {
            file = data.findFile(folderId, fileId);
            return file;
        }
    }

    public float getY() {
        return y;
    }

    public float getAngle() {
        return angle;
    }

    public float getScaleX() {
        return scaleX;
    }

    public float getScaleY() {
        return scaleY;
    }

    public float getAlpha() {
        return alpha;
    }

    public float getPivotX() {
        return pivotX;
    }

    public float getPivotY() {
        return pivotY;
    }
}
