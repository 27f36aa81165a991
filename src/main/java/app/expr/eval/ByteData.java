/*
 * Persists an optional byte array as an int count followed by that many raw bytes, with a count of
 * 0 standing for no data.
 */
package app.expr.eval;

import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;
import java.io.IOException;

public class ByteData implements Persistable {

    public byte[] bytes;

    public ByteData() {
        bytes = null;
    }

    public ByteData(byte[] buffer) {
        bytes = buffer;
    }

    @Override
    public void readFields(VersionedReader input) throws IOException {
        int count = input.readInt();
        // A count of zero or less leaves bytes null. An empty array written by writeFields
        // therefore comes back as null, not as an empty array.
        if (count > 0) {
            bytes = input.readBytes(count);
        } else {
            bytes = null;
        }
    }

    @Override
    public void writeFields(VersionedWriter output) throws IOException {
        // Null and empty arrays both write a bare 0 count with no payload.
        if ((bytes != null) && (bytes.length > 0)) {
            int count = bytes.length;
            output.writeInt(count);
            output.writeBytes(bytes);
        } else {
            output.writeInt(0);
        }
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();

        b.append("(");
        // Bytes are appended as signed decimals with no separator, so {1,2} and {12} both print as
        // (12).
        for (int i = 0; bytes != null && i < bytes.length; i++) {
            b.append(bytes[i]);
        }

        b.append(")");
        return b.toString();
    }
}
