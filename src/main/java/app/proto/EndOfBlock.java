/*
 * Marks a loop exit: handling an event stores this instance in parent.key, which the loop nodes
 * check after each body pass.
 */
package app.proto;

import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;
import app.expr.eval.Element2;
import app.handler.EventTarget;

public class EndOfBlock implements EventTarget
{
    public void handleEvent(Element2 parent) {
        parent.key = this;
    }

    public void readFields(VersionedReader in) {
    }

    public void writeFields(VersionedWriter out) {
    }
}
