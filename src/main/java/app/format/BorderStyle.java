/*
 * Enumerates border kinds, each serialized as one byte holding its code.
 */
package app.format;

import java.io.IOException;

import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;

public enum BorderStyle {

    NULL(0),
    INNER(1),
    OUTER(2),
    SOLID(3),
    NORMAL(4);

    private static final BorderStyle[] VALUES = BorderStyle.values();
    int code;

    private BorderStyle(int code) {
        this.code = code;
    }

    public static BorderStyle read(VersionedReader in) throws IOException {
        // Looks the byte up by declaration position, so each code must match its ordinal; a byte
        // outside 0 to 4 throws.
        return VALUES[in.readByte()];
    }

    public void write(VersionedWriter out) throws IOException {
        out.writeByte(code);
    }
}
