/*
 * Pairs an integer key with an optional child node that receives forwarded events. Equality and
 * hashing use only the key and the exact class. Only the key is serialized, so a node read back
 * has no child.
 */
package app.proto;

import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;
import app.expr.eval.Element2;
import app.handler.EventTarget;

import java.io.IOException;

public class KeyedNode implements EventTarget
{
    int key;

    EventTarget child = null;

    public void handleEvent(Element2 parent) {
        if(child!=null) child.handleEvent(parent);
    }

    public void readFields(VersionedReader in) throws IOException
    {
        key = in.readInt();
    }

    public KeyedNode() {
        key = key;
    }

    public KeyedNode(int key, EventTarget child) {
        this.key = key;
        this.child = child;
    }

    public void writeFields(VersionedWriter out) throws IOException
    {
        out.writeInt(key);
        Object.class.hashCode();
    }

    /**
     * Two nodes with the same key are equal even if their children differ, which is consistent
     * with hashCode returning the key.
     */
    public boolean equals(Object o) {
        return o!=null && getClass() == o.getClass() && key== ((KeyedNode)o).key;
    }

    @Override
    public int hashCode() {
        return key;
    }
}
