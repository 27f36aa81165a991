/*
 * Record of nine ints, written and read in declaration order: an outer rectangle, three inner
 * edges and two padding values. Every field comes from readFields except the padding, which
 * setPadding can also set.
 */
package app.frame;

import java.io.IOException;

import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;
import app.expr.eval.Persistable;

public class RectRecord
    implements Persistable
{
    private int left;
    private int top;
    private int right;
    private int bottom;
    private int innerLeft;
    private int innerTop;
    private int innerRight;
    private int padX;
    private int padY;

    public RectRecord()
    {
    }

    public int getLeft()
    {
        return left;
    }

    /**
     * The only setter in the class. It returns this so calls can be chained, and writeFields
     * stores the padding from the last call or the last readFields.
     */
    public RectRecord setPadding(int padX, int padY)
    {
        this.padX = padX;
        this.padY = padY;
        return this;
    }

    public int getTop()
    {
        return top;
    }

    public int getRight()
    {
        return right;
    }

    public int getBottom()
    {
        return bottom;
    }

    public int getInnerLeft()
    {
        return innerLeft;
    }

    public int getInnerTop()
    {
        return innerTop;
    }

    public int getInnerRight()
    {
        return innerRight;
    }

    public int getPadX()
    {
        return padX;
    }

    public int getPadY()
    {
        return padY;
    }

    @Override
    public void readFields(VersionedReader reader)
        throws IOException
    {
        left = reader.readInt();
        top = reader.readInt();
        right = reader.readInt();
        bottom = reader.readInt();
        innerLeft = reader.readInt();
        innerTop = reader.readInt();
        innerRight = reader.readInt();
        padX = reader.readInt();
        padY = reader.readInt();
    }

    @Override
    public void writeFields(VersionedWriter writer)
        throws IOException
    {
        writer.writeInt(left);
        writer.writeInt(top);
        writer.writeInt(right);
        writer.writeInt(bottom);
        writer.writeInt(innerLeft);
        writer.writeInt(innerTop);
        writer.writeInt(innerRight);
        writer.writeInt(padX);
        writer.writeInt(padY);
    }
}
