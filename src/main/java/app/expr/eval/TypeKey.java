/*
 * Wraps an int id used as a template key and serializes it as one int. Equality and hash depend on
 * the id alone. equals requires exactly the same class, so a subclass instance never equals a
 * plain TypeKey.
 */
package app.expr.eval;

import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;
import java.io.IOException;

public class TypeKey implements Persistable {

    int id;

    public TypeKey() {
        id = 0;
    }

    public TypeKey(int pId) {
        id = pId;
    }

    @Override
    public void readFields(VersionedReader i) throws IOException {
        id = i.readInt();
    }

    @Override
    public void writeFields(VersionedWriter o) throws IOException {
        o.writeInt(id);
    }

    @Override
    public boolean equals(Object pOther) {
        if ((pOther != null) && (getClass() == pOther.getClass())) {
            TypeKey other = (TypeKey) pOther;
            return other.id == id;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // The id itself is the hash, so equal ids always fall in the same bucket.
        return id;
    }

    @Override
    public String toString() {
        // Prints as tm followed by the id, for example tm7.
        return "tm" + id;
    }

}
