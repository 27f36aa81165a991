/*
 * Holds one int that is read and written as a single int field and compares and hashes by value,
 * so it can serve as a hash key.
 */
package app.expr.value;

import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;

import java.io.IOException;

public class IntValue extends Value {
    /**
     * Set only by readFields; both constructors leave it false, and equals and hashCode ignore it.
     */
    boolean loaded = false;
    public int value;

    public IntValue() {
        this.value = 0;
    }

    public IntValue(int value) {
        this.value = value;
    }

    @Override
    public void readFields(VersionedReader reader) throws IOException {
        this.value = reader.readInt();
        this.loaded = true;
    }

    @Override
    public void writeFields(VersionedWriter writer) throws IOException {
        writer.writeInt(this.value);
    }

    @Override
    public boolean equals(Object obj) {
        boolean z = false;
        // Requires the exact same class, so a subclass instance never equals a plain IntValue even
        // with the same number.
        if (obj != null && getClass() == obj.getClass()) {
            IntValue other = (IntValue) obj;
            if (this.value == other.value) {
                z = true;
            }
        }
        return z;
    }

    @Override
    public int hashCode() {
        return this.value;
    }

    @Override
    public String toString() {
        return "" + this.value;
    }
}
