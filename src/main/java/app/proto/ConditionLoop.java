/*
 * Executes a for-style loop built from init, test, step and body child nodes. Each runs against
 * the same Element2, whose key carries results between them. The test's result is read from
 * parent.key, and a body that leaves an EndOfBlock there stops the loop at once. The four children
 * are stored in init, test, step, body order.
 */
package app.proto;

import app.codec.NodeCodec;
import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;
import app.expr.eval.Element2;
import app.expr.value.BooleanValue;

import java.io.IOException;

public class ConditionLoop implements app.handler.EventTarget
{
    public app.handler.EventTarget test = null;
    public app.handler.EventTarget step = null;
    public app.handler.EventTarget init = null;
    public app.handler.EventTarget body = null;

    /**
     * Without a body nothing runs, not even init. Init runs once; the test is then evaluated
     * before each pass, and the loop continues only while parent.key is a true BooleanValue. After
     * a body pass, an EndOfBlock key returns immediately and skips step. A null test makes the
     * loop unconditional, so it ends only through EndOfBlock; a null step just skips that phase.
     */
    public void handleEvent(Element2 parent) {
        if(body==null) return;
        if(init!=null) init.handleEvent(parent);
        if(step!=null) {
            if (test != null) {
                for (test.handleEvent(parent); parent.key instanceof BooleanValue && ((BooleanValue) parent.key).value; test.handleEvent(parent)) {
                    body.handleEvent(parent);
                    if (parent.key instanceof EndOfBlock)
                        return;
                    step.handleEvent(parent);
                }
            } else {
                do {
                    body.handleEvent(parent);
                    if (parent.key instanceof EndOfBlock) return;
                    step.handleEvent(parent);
                } while (true);
            }
        }
        else {
            if (test != null) {
                for (test.handleEvent(parent); parent.key instanceof BooleanValue && ((BooleanValue) parent.key).value; test.handleEvent(parent)) {
                    body.handleEvent(parent);
                    if (parent.key instanceof EndOfBlock) return;
                }
            } else {
                do {
                    body.handleEvent(parent);
                    if (parent.key instanceof EndOfBlock) return;
                } while (true);
            }
        }
    }

    public void readFields(VersionedReader in) throws IOException
    {
        init = NodeCodec.readNode(in);
        test = NodeCodec.readNode(in);
        step = NodeCodec.readNode(in);
        body = NodeCodec.readNode(in);
    }

    public void writeFields(VersionedWriter out) throws IOException
    {
        NodeCodec.writeNode(out,init);
        NodeCodec.writeNode(out,test);
        NodeCodec.writeNode(out,step);
        NodeCodec.writeNode(out,body);
    }
}
