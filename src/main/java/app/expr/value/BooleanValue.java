/*
 * Holds one boolean that defaults to false and round-trips through the versioned reader and writer
 * as a single boolean field, with toString giving the lowercase text "true" or "false".
 */
package app.expr.value;

import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;

import java.io.IOException;

public class BooleanValue extends Value {
    public boolean value = false;

    public BooleanValue() {}

    public BooleanValue(boolean value) {
        this.value = value;
    }

    public boolean getValue() {
        return this.value;
    }

    @Override
    public void readFields(VersionedReader reader) throws IOException {
        this.value = reader.readBoolean();
    }

    @Override
    public void writeFields(VersionedWriter writer) throws IOException {
        writer.writeBoolean(this.value);
    }

    @Override
    public String toString() {
        return this.value ? "true" : "false";
    }
}
