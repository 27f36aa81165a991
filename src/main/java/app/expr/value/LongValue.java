/*
 * Holds one long, zero by default, read and written as a single long field, with toString giving
 * its decimal text such as "-5".
 */
package app.expr.value;

import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;

import java.io.IOException;

public class LongValue extends Value {
    public long value;

    public LongValue() {
        this.value = 0;
    }

    public LongValue(long value) {
        this.value = value;
    }

    @Override
    public void readFields(VersionedReader reader) throws IOException {
        this.value = reader.readLong();
    }

    @Override
    public void writeFields(VersionedWriter writer) throws IOException {
        writer.writeLong(this.value);
    }

    @Override
    public String toString() {
        return "" + this.value;
    }
}
