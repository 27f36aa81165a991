/*
 * Runs one of two child nodes depending on a condition node's result, and stores or loads its
 * three children in a fixed order. The condition writes its result into parent.key, which this
 * node then inspects.
 */
package app.proto;

import app.codec.NodeCodec;
import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;
import app.expr.eval.Element2;
import app.expr.value.BooleanValue;
import app.handler.ChildTarget;

import java.io.IOException;

public class BranchNode implements ChildTarget
{
    public app.handler.EventTarget condition;
    public app.handler.EventTarget trueBranch;
    public app.handler.EventTarget falseBranch;

    /**
     * The condition leaves its result in parent.key. Only a BooleanValue holding true selects
     * trueBranch, so any other key, including null or a non-boolean value, takes falseBranch. With
     * no condition, neither branch runs.
     */
    public void handleEvent(Element2 parent) {
        if(condition!=null) {
            condition.handleEvent(parent);
            if (parent.key instanceof BooleanValue && ((BooleanValue) parent.key).value) {
                if (trueBranch != null) trueBranch.handleEvent(parent);

            } else {
                if (falseBranch != null) falseBranch.handleEvent(parent);
            }
        }
    }

    /**
     * Reads condition, true branch and false branch in the same order that writeFields emits them,
     * so changing either order breaks existing streams.
     */
    public void readFields(VersionedReader in) throws IOException
    {
        condition = NodeCodec.readNode(in);
        trueBranch = NodeCodec.readNode(in);
        falseBranch = NodeCodec.readNode(in);
    }

    public void writeFields(VersionedWriter out) throws IOException
    {
        NodeCodec.writeNode(out,condition);
        NodeCodec.writeNode(out,trueBranch);
        NodeCodec.writeNode(out,falseBranch);
    }

}
