/*
 * Holds one float, 0.0 by default, that is read and written as a single float field; toString uses
 * Java's float text, so 1.0f prints as "1.0".
 */
package app.expr.value;

import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;

import java.io.IOException;

public class FloatValue extends Value {
    public float value;

    public FloatValue() {
        this.value = 0.0f;
    }

    public FloatValue(float value) {
        this.value = value;
    }

    @Override
    public void readFields(VersionedReader reader) throws IOException {
        this.value = reader.readFloat();
    }

    @Override
    public void writeFields(VersionedWriter writer) throws IOException {
        writer.writeFloat(this.value);
    }

    @Override
    public String toString() {
        return "" + this.value;
    }
}
