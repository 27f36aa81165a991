/*
 * Adds a z component to Vector2. copy and clone return new independent vectors, while scale
 * changes this one in place.
 */
package app.math;

public class Vector3 extends Vector2 {
    public float z;

    public Vector3() {
        z = 0.0f;
    }

    public Vector3(float x, float y, float z) {
        super(x, y);
        this.z = z;
    }

    public Vector3(Vector3 vector3) {
        super(vector3);
        this.z = vector3.z;
    }

    public Vector3 copy() {
        return new Vector3(x, y, z);
    }

    /**
     * Multiplies each component and returns this for chaining. For example, (1,2,3) scaled by
     * (2,2,1) becomes (2,4,3) on the same object.
     */
    public Vector3 scale(float scaleX, float scaleY, float scaleZ) {
        x *= scaleX;
        y *= scaleY;
        z *= scaleZ;

        return this;
    }

    @Override
    public Object clone() {
        return copy();
    }

    @Override
    public String toString() {
        return x + "," + y + "," + z;
    }

}
