/*
 * Uses the same arithmetic as type 12 but is written as type 13. Each size is the larger of the
 * two children's values for the given style, and the children are stored as nested typed rules.
 */
package app.layout;

import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;
import app.style.FormatResolver;

import java.io.IOException;

public class MaxSizeVariant extends SizeRule {

    public SizeRule first;
    public SizeRule second;

    public MaxSizeVariant() {

    }

    public MaxSizeVariant(SizeRule first, SizeRule second) {
        if (first == null) {
            throw new NullPointerException();
        }

        if (second == null) {
            throw new NullPointerException();
        }

        this.first = first;
        this.second = second;
    }

    @Override
    public int minSize(FormatResolver style) {
        return computeMin(style);
    }

    @Override
    public int maxSize(FormatResolver style) {
        return computeMax(style);
    }

    /**
     * SizeRule.read yields null for type 7 or for a failed read, so either child can be null after
     * this.
     */
    @Override
    public void readFields(VersionedReader desin) {
        first = SizeRule.read(desin);
        second = SizeRule.read(desin);
    }

    @Override
    public void writeFields(VersionedWriter ser) throws IOException {
        first.write(ser);
        second.write(ser);
    }

    public int computeMin(FormatResolver style) {
        return Math.max(first.minSize(style), second.minSize(style));
    }

    /**
     * Example: child maximums 40 and 12 give 40.
     */
    public int computeMax(FormatResolver style) {
        return Math.max(first.maxSize(style), second.maxSize(style));
    }

    @Override
    public boolean equals(Object other) {
        if ((other != null) && (this.getClass() == other.getClass())) {
            MaxSizeVariant ps = (MaxSizeVariant) other;
            return first.equals(ps.first) && second.equals(ps.second);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Plain XOR is symmetric, so swapped children share a hash. equals still compares the
        // children in order, which keeps such pairs distinct.
        return first.hashCode() ^ second.hashCode();
    }

}
