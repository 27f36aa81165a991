/*
 * Record of six ints followed by a nested ValueList that goes through ObjectCodec, so the list
 * carries its own type byte in the stream. A null list is written as id -1 and read back as null.
 */
package app.frame;

import java.io.IOException;

import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;
import app.expr.eval.ObjectCodec;
import app.expr.eval.Persistable;
import app.expr.eval.ValueList;

public class StatusRecord
    implements Persistable
{
    private int width;
    private int originX;
    private int originY;
    private int extent;
    private int inner;
    private int outer;
    private ValueList values;

    public StatusRecord()
    {
    }

    public int getWidth()
    {
        return width;
    }

    public int getOriginX()
    {
        return originX;
    }

    public int getOriginY()
    {
        return originY;
    }

    @Override
    public void readFields(VersionedReader reader)
        throws IOException
    {
        width = reader.readInt();
        originX = reader.readInt();
        originY = reader.readInt();
        extent = reader.readInt();
        inner = reader.readInt();
        outer = reader.readInt();
        // ObjectCodec.read returns null for tag -1, and the cast passes null through, so a list
        // that was null when written stays null after reading.
        values = (ValueList)ObjectCodec.read(reader);
    }

    @Override
    public void writeFields(VersionedWriter writer)
        throws IOException
    {
        writer.writeInt(width);
        writer.writeInt(originX);
        writer.writeInt(originY);
        writer.writeInt(extent);
        writer.writeInt(inner);
        writer.writeInt(outer);
        // Written after the six ints to match the read order; ObjectCodec puts the type byte ahead
        // of the list's fields.
        ObjectCodec.write(writer, values);
    }

    public int getExtent()
    {
        return extent;
    }

    public ValueList getValues()
    {
        return values;
    }
}
