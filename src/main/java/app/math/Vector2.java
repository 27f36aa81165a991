/*
 * Mutable 2D float point with public fields. The no-argument constructor gives the origin, and the
 * copy constructor duplicates another vector.
 */
package app.math;

public class Vector2 {
    public float x;
    public float y;

    public Vector2() {
        x = 0.0f;
        y = 0.0f;
    }

    public Vector2(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public Vector2(Vector2 vector2) {
        this.x = vector2.x;
        this.y = vector2.y;
    }

    @Override
    public String toString() {
        return x + "," + y;
    }

}
