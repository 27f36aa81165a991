/*
 * Contract for objects stored field by field: readFields must consume exactly what writeFields
 * produced, in the same order.
 */
package app.expr.eval;

import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;
import java.io.IOException;

/**
 * An object that ObjectCodec reads from and writes to a versioned stream, field by field.
 */
public interface Persistable {

    void readFields(VersionedReader reader) throws IOException;

    void writeFields(VersionedWriter writer) throws IOException;
}
