/*
 * Holds two ints, x and y, serialized as x then y; Bounds extends this class and treats them as
 * width and height.
 */
package app.expr.eval;

import app.codec.AbstractValue;
import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;
import app.handler.Sized;
import java.io.IOException;

public class Point extends AbstractValue implements Sized {

    public int x = 0;
    public int y = 0;

    public Point() {
        y = 0;
        x = 0;
    }

    public Point(int newX, int newY) {
        x = newX;
        y = newY;
    }

    @Override
    public int getX() {
        return x;
    }

    public void setX(int newX) {
        x = newX;
    }

    public void setY(int newY) {
        y = newY;
    }

    @Override
    public int getY() {
        return y;
    }

    @Override
    public void readFields(VersionedReader i) throws IOException {
        // Reads in the same order that writeFields writes: x, then y.
        x = i.readInt();
        y = i.readInt();
    }

    @Override
    public void writeFields(VersionedWriter o) throws IOException {
        o.writeInt(x);
        o.writeInt(y);
    }

    @Override
    public String toString() {
        // Prints the two values separated by a space, for example {3 4}.
        return "{" + x + " " + y + "}";
    }

}
