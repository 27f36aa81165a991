/*
 * Named rule with four integer edges and an optional nested rule. Both size queries return zero,
 * so these fields matter only to serialization and to the getters. The stored form is the name,
 * then left, top, right and bottom, then the child with its own type byte.
 */
package app.layout;

import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;
import app.style.FormatResolver;

import java.io.IOException;

public class BoxSize extends NamedSize {

    private int left;
    private int top;
    private int right;
    private int bottom;
    private SizeRule child;

    public BoxSize() {

    }

    public BoxSize(String fontName, int left, int top, int right, int bottom) {
        super(fontName);
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public int getLeft() {
        return left;
    }

    @Override
    public int minSize(FormatResolver style) {
        return 0;
    }

    public int getTop() {
        return top;
    }

    @Override
    public int maxSize(FormatResolver style) {
        return 0;
    }

    /**
     * This must mirror writeFields step for step, or every value after the first difference is
     * misread.
     */
    @Override
    public void readFields(VersionedReader desin) throws IOException {
        super.readFields(desin);
        left = desin.readInt();
        top = desin.readInt();
        right = desin.readInt();
        bottom = desin.readInt();
        child = SizeRule.read(desin);
    }

    @Override
    public void writeFields(VersionedWriter ser) throws IOException {
        super.writeFields(ser);
        ser.writeInt(left);
        ser.writeInt(top);
        ser.writeInt(right);
        ser.writeInt(bottom);

        // A missing child is written as the bare type byte 7, which SizeRule.read turns back into
        // null, so a null child survives a round trip.
        if (child == null) {
            ser.writeByte((byte) 7);
        } else {
            child.write(ser);
        }
    }

    public int getRight() {
        return right;
    }

    public int getBottom() {
        return bottom;
    }

    public SizeRule getChild() {
        return child;
    }

}
