/*
 * Holds a rectangle as a top-left corner (left, top) plus the inherited Point fields, where x
 * serves as the width and y as the height. The right and bottom edges are found by adding the two
 * together. Serialization writes left and top before Point's x and y, so reading must follow the
 * same order.
 */
package app.expr.eval;

import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;
import app.handler.Bounded;
import java.io.IOException;

public class Bounds extends Point implements Bounded {

    public int left = 0;
    public int top = 0;

    public Bounds() {
        top = 0;
        left = 0;
    }

    public Bounds(int newLeft, int newTop, int w, int h) {
        super(w, h);
        left = newLeft;
        top = newTop;
    }

    /**
     * The right edge is left plus the width: left 10 with x 30 gives 40.
     */
    public int getRight() {
        return left + x;
    }

    public void setLeft(int newLeft) {
        left = newLeft;
    }

    public int getBottom() {
        return top + y;
    }

    public void setTop(int newTop) {
        top = newTop;
    }

    public int getLeftEdge() {
        return left;
    }

    @Override
    public int getWidth() {
        return x;
    }

    @Override
    public int getHeight() {
        return y;
    }

    @Override
    public void readFields(VersionedReader i) throws IOException {
        // The order must mirror writeFields: left, top, then Point's two ints. Reordering would
        // misread streams that are already written.
        left = i.readInt();
        top = i.readInt();
        super.readFields(i);
    }

    @Override
    public void writeFields(VersionedWriter o) throws IOException {
        o.writeInt(left);
        o.writeInt(top);
        super.writeFields(o);
    }

    @Override
    public String toString() {
        return "CLASS{24}[(" + left + "," + top + ")" + x + "," + y + "]";
    }

}
