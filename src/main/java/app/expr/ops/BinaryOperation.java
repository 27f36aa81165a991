/*
 * Serves as the base for two-operand expression nodes: it holds the left and right child targets
 * and serializes them as a pair.
 */
package app.expr.ops;

import app.codec.NodeCodec;
import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;
import app.handler.ChildTarget;
import app.handler.EventTarget;
import java.io.IOException;

public abstract class BinaryOperation implements ChildTarget {
    /**
     * Both terms start null; Add treats a null left term as its unary form.
     */
    protected BinaryOperation() {
        left = null;
        right = null;
    }

    @Override
    public void readFields(VersionedReader reader) throws IOException {
        // Read order must mirror writeFields, left then right.
        left = NodeCodec.readNodeAny(reader);
        right = NodeCodec.readNodeAny(reader);
    }

    @Override
    public void writeFields(VersionedWriter writer) throws IOException {
        NodeCodec.writeNodeAny(writer, left);
        NodeCodec.writeNodeAny(writer, right);
    }

    public EventTarget left;    // left term
    public EventTarget right;   // right term
}
