/*
 * Stores one drawable quad in mutable fields: the sprite file, four corners and an alpha. setItem
 * overwrites all of them at once, so one instance can be refilled for each sprite instead of a new
 * one being allocated. The getters only read back what the last setItem stored.
 */
package app.animation.model.draw;

import app.animation.model.SpriteFile;

/**
 * One sprite of an animation frame: its image, its four corners and its alpha. DrawBuffer reuses
 * instances through setItem.
 */
public class Part {
    /**
     * Null until setItem is first called; until then the corners and the alpha are all 0.
     */
    private SpriteFile file;
    private float x1, y1, x2, y2, x3, y3, x4, y4;
    private float alpha;

    public void setItem(SpriteFile file,
                        float x1, float y1,
                        float x2, float y2,
                        float x3, float y3,
                        float x4, float y4,
                        float alpha) {
        this.file = file;
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
        this.x3 = x3;
        this.y3 = y3;
        this.x4 = x4;
        this.y4 = y4;
        this.alpha = alpha;
    }

    public SpriteFile getFile() {
        return file;
    }

    public float getAlpha() {
        return alpha;
    }

    public float getX1() {
        return x1;
    }

    public float getY1() {
        return y1;
    }

    public float getX2() {
        return x2;
    }

    public float getY2() {
        return y2;
    }

    public float getX3() {
        return x3;
    }

    public float getY3() {
        return y3;
    }

    public float getX4() {
        return x4;
    }

    public float getY4() {
        return y4;
    }
}
