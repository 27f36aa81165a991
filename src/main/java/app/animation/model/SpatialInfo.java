package app.animation.model;

import g.annotation.a_2;
import g.annotation.o;

@o(a = "object")
public class SpatialInfo {
    @a_2(a = "folder")
    private int folderId;
    @a_2(a = "file")
    private int fileId;

    /**
     * Cached after the first lookup and never refreshed, so later changes to the folders are not
     * seen.
     */
    private SpriteFile file;

    @a_2(a = "x")
    float x = 0.f;
    @a_2(a = "y")
    float y = 0.f;
    @a_2(a = "angle")
    float angle = 0.f;
    @a_2(a = "scale_x")
    float scaleX = 1.f;
    @a_2(a = "scale_y")
    float scaleY = 1.f;
    @a_2(a = "a")
    float alpha = 1.f;
    @a_2(a = "pivot_x")
    float pivotX = -1.f;
    @a_2(a = "pivot_y")
    float pivotY = -1.f;

    public float getX() {
        return x;
    }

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
