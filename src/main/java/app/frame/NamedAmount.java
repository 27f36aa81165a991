/*
 * Extends BoundsRecord with a name and an amount, which are read and written after the four base
 * bounds that super handles. Only readFields sets the two fields, and getters expose them.
 */
package app.frame;

import java.io.IOException;

import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;

public class NamedAmount extends BoundsRecord
{
    private String name;
    private int amount;

    public NamedAmount()
    {
        name = null;
    }

    public String getName()
    {
        return name;
    }

    public int getAmount()
    {
        return amount;
    }

    @Override
    public void readFields(VersionedReader reader)
        throws IOException
    {
        super.readFields(reader);
        name = reader.readString();
        amount = reader.readInt();
    }

    @Override
    public void writeFields(VersionedWriter writer)
        throws IOException
    {
        super.writeFields(writer);
        writer.writeString(name);
        writer.writeInt(amount);
    }
}
