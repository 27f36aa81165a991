/*
 * Holds one signed byte that is read and written as a single byte field and can be built from a
 * raw byte, a truncated int, or eight booleans packed into bits. The isFlag accessors test single
 * bits of that same value.
 */
package app.expr.value;

import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;

import java.io.IOException;

public class ByteValue extends Value {
    public byte value;

    public ByteValue() {
        this.value = (byte) 0;
    }

    public ByteValue(byte b) {
        this.value = b;
    }

    public ByteValue(int i) {
        // Narrowing keeps only the low eight bits, so 300 becomes 44 and 255 becomes -1.
        this.value = (byte) i;
    }

    /**
     * flag1 sets bit value 1, flag2 sets 2, and so on up to flag8 setting 128; flags 1 and 3
     * together give 5, and any set flag8 makes the byte negative.
     */
    public ByteValue(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8) {
        this.value = (byte) 0;
        if (flag1) {
            this.value = (byte) (this.value | 1);
        }
        if (flag2) {
            this.value = (byte) (this.value | 2);
        }
        if (flag3) {
            this.value = (byte) (this.value | 4);
        }
        if (flag4) {
            this.value = (byte) (this.value | 8);
        }
        if (flag5) {
            this.value = (byte) (this.value | 16);
        }
        if (flag6) {
            this.value = (byte) (this.value | 32);
        }
        if (flag7) {
            this.value = (byte) (this.value | 64);
        }
        if (flag8) {
            this.value = (byte) (this.value | 128);
        }
    }

    public boolean isFlag1() {
        return (this.value & 1) != 0;
    }

    public boolean isFlag2() {
        return (this.value & 2) != 0;
    }

    @Override
    public void readFields(VersionedReader reader) throws IOException {
        this.value = reader.readByte();
    }

    @Override
    public void writeFields(VersionedWriter writer) throws IOException {
        writer.writeByte(this.value);
    }

    /**
     * From here the number in the name is the mask tested, not the constructor argument: isFlag4
     * reads the bit set by flag3.
     */
    public boolean isFlag4() {
        return (this.value & 4) != 0;
    }

    public boolean isFlag8() {
        return (this.value & 8) != 0;
    }

    public boolean isFlag16() {
        return (this.value & 16) != 0;
    }

    public boolean isFlag32() {
        return (this.value & 32) != 0;
    }

    public byte getValue() {
        return this.value;
    }

    @Override
    public String toString() {
        return "" + this.value;
    }
}
