/*
 * Rule holding one integer, stored as a single int, that compares and hashes by that integer. Both
 * size queries return zero whatever the value.
 */
package app.layout;

import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;
import app.style.FormatResolver;

import java.io.IOException;

public class ConstantSize extends SizeRule {

    public int value;

    @Override
    public int minSize(FormatResolver style) {
        return 0;
    }

    @Override
    public int maxSize(FormatResolver style) {
        return 0;
    }

    @Override
    public void readFields(VersionedReader desin) throws IOException {
        value = desin.readInt();
    }

    @Override
    public void writeFields(VersionedWriter ser) throws IOException {
        ser.writeInt(value);
    }

    @Override
    public boolean equals(Object other) {
        if ((other != null) && (this.getClass() == other.getClass())) {
            ConstantSize css = (ConstantSize) other;
            return (value == css.value);
        }
        return false;
    }

    /**
     * The value itself is the hash, so equal values always give equal hashes, as the read cache
     * needs before it calls equals.
     */
    @Override
    public int hashCode() {
        return value;
    }

}
