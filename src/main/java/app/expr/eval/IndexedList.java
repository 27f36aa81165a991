/*
 * Maps int indexes to persisted values in a Hashtable and reads and writes them as a count
 * followed by index and value pairs, each value through ObjectCodec. Entries whose value reads as
 * null are dropped, so the count written back can be smaller than the count that was read.
 */
package app.expr.eval;

import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Values kept under int indexes: the count, then each index and its value through ObjectCodec.
 */
public class IndexedList implements Persistable {

    /**
     * Raw Hashtable with Integer keys and, as values, the Persistable objects that ObjectCodec
     * read.
     */
    private Hashtable entries;

    public IndexedList() {
        entries = new Hashtable();
    }

    @Override
    public void readFields(VersionedReader i) throws IOException {
        // Clears first so reading into a reused list does not keep old entries.
        entries = new Hashtable();
        int count = i.readInt();
        for (int n = 0; n < count; n++) {
            Integer index = Integer.valueOf(i.readInt());
            Persistable value = ObjectCodec.read(i);
            // Hashtable takes no null values, so an index read with a null value stays absent.
            if (value != null) {
                entries.put(index, value);
            }
        }
    }

    @Override
    public void writeFields(VersionedWriter o) throws IOException {
        o.writeInt(entries.size());
        // Hashtable order is not fixed, so pairs may come out in a different order than they were
        // read; readFields does not depend on that order.
        for (Enumeration e = entries.keys(); e.hasMoreElements();) {
            Integer index = (Integer) e.nextElement();
            o.writeInt(index.intValue());
            ObjectCodec.write(o, (Persistable) entries.get(index));
        }
    }

    @Override
    public String toString() {
        return entries.toString();
    }
}
