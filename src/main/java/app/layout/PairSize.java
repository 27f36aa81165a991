/*
 * Rule with two integers, stored as two ints; both size queries return 3 whatever the values or
 * the style.
 */
package app.layout;

import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;
import app.style.FormatResolver;

import java.io.IOException;

public class PairSize extends SizeRule {

    public int first;
    public int second;

    @Override
    public int minSize(FormatResolver style) {
        return 3;
    }

    @Override
    public int maxSize(FormatResolver style) {
        return 3;
    }

    @Override
    public void readFields(VersionedReader desin) throws IOException {
        first = desin.readInt();
        second = desin.readInt();
    }

    @Override
    public void writeFields(VersionedWriter ser) throws IOException {
        ser.writeInt(first);
        ser.writeInt(second);
    }

    @Override
    public boolean equals(Object other) {
        // The classes must match before the fields are compared.
        if ((other != null) && (this.getClass() == other.getClass())) {
            PairSize ps = (PairSize) other;
            return (first == ps.first) && (second == ps.second);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Example: first 5 and second 3 hash to 6. Swapped values share a hash, and equals tells
        // them apart.
        return first ^ second;
    }
    
}
