/*
 * Wraps a nested rule with four integer insets that default to 0, 0, 4 and 4. Minimum and maximum
 * are taken from the child alone. The insets are stored after the child as variable-length ints.
 */
package app.layout;

import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;
import app.style.FormatResolver;

import java.io.IOException;

public class InsetSize extends SizeRule {

    public int left = 0;
    public int top = 0;
    public int right = 4;
    public int bottom = 4;
    public SizeRule child;

    @Override
    public int minSize(FormatResolver style) {
        return computeMin(style);
    }

    @Override
    public int maxSize(FormatResolver style) {
        return computeMax(style);
    }

    /**
     * The stored order is child, bottom, right, left, top, which differs from the field order.
     * writeFields must keep the same sequence or every later value shifts.
     */
    @Override
    public void readFields(VersionedReader desin) throws IOException {
        child = SizeRule.read(desin);
        bottom = desin.readVarInt();
        right = desin.readVarInt();
        left = desin.readVarInt();
        top = desin.readVarInt();
    }

    @Override
    public void writeFields(VersionedWriter ser) throws IOException {
        child.write(ser);
        ser.writeVarInt(bottom);
        ser.writeVarInt(right);
        ser.writeVarInt(left);
        ser.writeVarInt(top);
    }

    /**
     * Needs a non-null child, since the result is simply the child's minimum under the same style.
     */
    public int computeMin(FormatResolver style) {
        return child.minSize(style);
    }

    public int computeMax(FormatResolver style) {
        return child.maxSize(style);
    }

    @Override
    public boolean equals(Object other) {
        if (super.equals(other)) {
            InsetSize is = (InsetSize) other;
            return is.bottom == bottom && is.right == right && is.left == left && is.top == top;
        }

        return false;
    }

    @Override
    public int hashCode() {
        return child.hashCode();
    }

}
