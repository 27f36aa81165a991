/*
 * Describes one sprite image: id, name, pixel size and default pivot, all read as required
 * attributes. renderFrame scales width and height by the interpolated scale, and setSize replaces
 * the parsed size.
 */
package app.animation.model;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name = "file")
public class SpriteFile {
    @Attribute(name = "id")
    int id;
    @Attribute(name = "name")
    String name;
    @Attribute(name = "width")
    int width;
    @Attribute(name = "height")
    int height;
    @Attribute(name = "pivot_x")
    float pivotX;
    @Attribute(name = "pivot_y")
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

    public float getPivotX() {
        return pivotX;
    }

    public float getPivotY() {
        return pivotY;
    }
}
