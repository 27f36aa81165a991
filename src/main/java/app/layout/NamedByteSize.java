/*
 * Named rule with an extra byte, written after the name, that takes part in equality and hashing.
 * Its sizing is the inherited image lookup.
 */
package app.layout;

import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;

import java.io.IOException;

public class NamedByteSize extends NamedSize {

    public byte kind = 0;

    @Override
    public void readFields(VersionedReader desin) throws IOException {
        super.readFields(desin);
        kind = desin.readByte();
    }

    @Override
    public void writeFields(VersionedWriter ser) throws IOException {
        super.writeFields(ser);
        ser.writeByte(kind);
    }

    @Override
    public boolean equals(Object other) {
        return super.equals(other) && ((NamedByteSize) other).kind == kind;
    }

    @Override
    public int hashCode() {
        // The byte is sign-extended: kind -1 becomes int -1 and flips every bit of the name hash.
        return super.hashCode() ^ (int) kind;
    }

}
