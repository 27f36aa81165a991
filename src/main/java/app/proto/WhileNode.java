/*
 * Repeats a body node while a condition node leaves a true BooleanValue in parent.key; a body that
 * leaves an EndOfBlock in parent.key stops it. Condition and body are stored in that order.
 */
package app.proto;

import app.codec.NodeCodec;
import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;
import app.expr.eval.Element2;
import app.expr.value.BooleanValue;

import java.io.IOException;

public class WhileNode implements app.handler.EventTarget
{
    public app.handler.EventTarget condition;
    public app.handler.EventTarget body;

    /**
     * Nothing runs without a body. The condition is checked before each pass, so a false first
     * result skips the body entirely. A null condition loops until the body produces EndOfBlock.
     */
    public void handleEvent(Element2 parent) {
        if(body==null) return;
        if(condition !=null) {
            for (condition.handleEvent(parent); parent.key instanceof BooleanValue && ((BooleanValue) parent.key).value; condition.handleEvent(parent)) {
                body.handleEvent(parent);
                if (parent.key instanceof EndOfBlock)
                    return;
            }
        }
        else {
            do {
                body.handleEvent(parent);
                if (parent.key instanceof EndOfBlock) return;
            } while (true);
        }
    }

    public void readFields(VersionedReader in) throws IOException
    {
        condition = NodeCodec.readNode(in);
        body = NodeCodec.readNode(in);
    }

    public void writeFields(VersionedWriter out) throws IOException
    {
        NodeCodec.writeNode(out,condition);
        NodeCodec.writeNode(out,body);
    }

}
