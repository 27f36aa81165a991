/*
 * Holds one signed short, zero by default, read and written as a single short field.
 */
package app.expr.value;

import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;

import java.io.IOException;

public class ShortValue extends Value {
    public short value;

    public ShortValue() {
        this.value = (short) 0;
    }

    /**
     * Narrowing keeps the low sixteen bits, so 70000 becomes 4464 and 65535 becomes -1.
     */
    public ShortValue(int i) {
        this.value = (short) i;
    }

    public ShortValue(short us) {
        this.value = us;
    }

    @Override
    public void readFields(VersionedReader reader) throws IOException {
        this.value = reader.readShort();
    }

    @Override
    public void writeFields(VersionedWriter writer) throws IOException {
        writer.writeShort(this.value);
    }

    @Override
    public String toString() {
        return "" + this.value;
    }
}
