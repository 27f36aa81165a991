/*
 * Extends BoundsRecord with eight more ints, plus a ninth value named extra for streams newer than
 * version 84, and exposes all of them through getters. readFields and writeFields first handle the
 * four base bounds through super, then the eight ints in a fixed order, then extra. Because the
 * stream carries no field names, the two methods must change together.
 */
package app.frame;

import java.io.IOException;

import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;

public class Element2 extends BoundsRecord
{
    private int sizeA;
    private int sizeB;
    private int offsetA;
    private int offsetB;
    private int offsetC;
    private int offsetD;
    private int offsetE;
    private int offsetF;
    private int extra;

    public Element2()
    {
    }

    public int getSizeA()
    {
        return sizeA;
    }

    public int getSizeB()
    {
        return sizeB;
    }

    public int getOffsetA()
    {
        return offsetA;
    }

    public int getOffsetB()
    {
        return offsetB;
    }

    @Override
    public void readFields(VersionedReader reader)
        throws IOException
    {
        super.readFields(reader);
        sizeA = reader.readInt();
        sizeB = reader.readInt();
        offsetA = reader.readInt();
        offsetB = reader.readInt();
        offsetC = reader.readInt();
        offsetD = reader.readInt();
        offsetE = reader.readInt();
        offsetF = reader.readInt();
        // Both sides test strictly greater than 84, so a version-84 stream has no extra value and
        // extra stays 0 after reading.
        if (reader.version > 84)
            extra = reader.readInt();
    }

    @Override
    public void writeFields(VersionedWriter writer)
        throws IOException
    {
        super.writeFields(writer);
        writer.writeInt(sizeA);
        writer.writeInt(sizeB);
        writer.writeInt(offsetA);
        writer.writeInt(offsetB);
        writer.writeInt(offsetC);
        writer.writeInt(offsetD);
        writer.writeInt(offsetE);
        writer.writeInt(offsetF);
        if (writer.version > 84)
            writer.writeInt(extra);
    }

    public int getOffsetC()
    {
        return offsetC;
    }

    public int getOffsetD()
    {
        return offsetD;
    }

    public int getOffsetE()
    {
        return offsetE;
    }

    public int getOffsetF()
    {
        return offsetF;
    }

    public int getExtra()
    {
        return extra;
    }
}
