package app.animation.model;

import g.annotation.a_2;
import g.annotation.o;

@o(a = "file")
public class SpriteFile {
    @a_2(a = "id")
    int id;
    @a_2(a = "name")
    String name;
    @a_2(a = "width")
    int width;
    @a_2(a = "height")
    int height;
    @a_2(a = "pivot_x")
    float pivotX;
    @a_2(a = "pivot_y")
    float pivotY;

    public String getName() {
        return name;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * A file's default pivot, used when a key leaves its pivot at -1.
     */
    public float getPivotX() {
        return pivotX;
    }

    public float getPivotY() {
        return pivotY;
    }
}
