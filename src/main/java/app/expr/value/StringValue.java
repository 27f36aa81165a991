/*
 * Holds one string that may be null, read and written as a single string field, with equality and
 * hashing by content.
 */
package app.expr.value;

import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;

import java.io.IOException;

public class StringValue extends Value {
    public String value;

    public StringValue() {}

    public StringValue(String value) {
        this.value = value;
    }

    public String getValue() {
        // Null reads back as an empty string here and in toString, yet equals still tells a null
        // value apart from an empty one.
        return this.value != null ? this.value : "";
    }

    @Override
    public void readFields(VersionedReader reader) throws IOException {
        this.value = reader.readString();
    }

    @Override
    public void writeFields(VersionedWriter writer) throws IOException {
        writer.writeString(this.value);
    }

    @Override
    public boolean equals(Object obj) {
        boolean z = false;
        if (obj != null && getClass() == obj.getClass()) {
            StringValue other = (StringValue) obj;
            if (this.value == null) {
                if (other.value == null) {
                    z = true;
                }
            } else if (this.value.equals(other.value)) {
                z = true;
            }
        }
        return z;
    }

    @Override
    public int hashCode() {
        // A null value hashes to 0, matching equals, which treats two null values as equal.
        return this.value != null ? this.value.hashCode() : 0;
    }

    @Override
    public String toString() {
        return this.value != null ? "" + this.value : "";
    }
}
