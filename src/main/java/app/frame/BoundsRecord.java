/*
 * Stores four int bounds and writes and reads them in the order minX, minY, maxX, maxY.
 * NamedAmount and Element2 extend this class and call the base readFields and writeFields first,
 * so these four values lead their streams. The stream carries no field names, so the read order
 * and write order must stay identical.
 */
package app.frame;

import java.io.IOException;

import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;
import app.expr.eval.Persistable;

public class BoundsRecord
    implements Persistable
{
    protected int minX;
    protected int minY;
    protected int maxX;
    protected int maxY;

    public BoundsRecord()
    {
    }

    @Override
    public void readFields(VersionedReader reader)
        throws IOException
    {
        minX = reader.readInt();
        minY = reader.readInt();
        maxX = reader.readInt();
        maxY = reader.readInt();
    }

    @Override
    public void writeFields(VersionedWriter writer)
        throws IOException
    {
        writer.writeInt(minX);
        writer.writeInt(minY);
        writer.writeInt(maxX);
        writer.writeInt(maxY);
    }

    public int getMinX()
    {
        return minX;
    }

    public int getMinY()
    {
        return minY;
    }

    public int getMaxX()
    {
        return maxX;
    }

    public int getMaxY()
    {
        return maxY;
    }
}
