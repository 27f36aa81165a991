/*
 * Wraps a nested rule with four float insets. Both sizes come straight from the child, so the
 * insets affect only equality and the stored form. The child is written first with its own type
 * byte, followed by left, top, right and bottom.
 */
package app.layout;

import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;
import app.style.FormatResolver;

import java.io.IOException;

public class FloatInsetSize extends SizeRule {

    // Поля все являются дробными
    public float left = 4;
    public float top = 4;
    public float right = 0;
    public float bottom = 0;
    public SizeRule child;

    @Override
    public int minSize(FormatResolver style) {
        return computeMin(style);
    }

    @Override
    public int maxSize(FormatResolver style) {
        return computeMax(style);
    }

    @Override
    public void readFields(VersionedReader desin) throws IOException {
        child = SizeRule.read(desin);
        left = desin.readFloat();
        top = desin.readFloat();
        right = desin.readFloat();
        bottom = desin.readFloat();
    }

    @Override
    public void writeFields(VersionedWriter ser) throws IOException {
        // Needs a non-null child. Calling write on it puts its type byte first, so read can
        // rebuild the right subclass.
        child.write(ser);
        ser.writeFloat(left);
        ser.writeFloat(top);
        ser.writeFloat(right);
        ser.writeFloat(bottom);
    }

    public int computeMin(FormatResolver style) {
        return child.minSize(style);
    }

    public int computeMax(FormatResolver style) {
        return child.maxSize(style);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        if (other != null && getClass() == other.getClass()) {
            FloatInsetSize is = (FloatInsetSize) other;

            // Float.compare treats NaN as equal to NaN and 0.0 as different from -0.0, unlike ==.
            // The child comparison handles a null child on either side.
            return Float.compare(is.left, left) == 0 && Float.compare(is.top, top) == 0 && Float.compare(is.right, right) == 0 && Float.compare(is.bottom, bottom) == 0 && (child != null ? child.equals(is.child) : is.child == null);
        }

        return false;
    }

    @Override
    public int hashCode() {
        return child.hashCode();
    }

}
