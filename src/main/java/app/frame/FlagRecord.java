/*
 * Plain record of two booleans and two ints, serialized in the order active, count, index,
 * enabled; only count and enabled have getters. The stream carries no field names, so readFields
 * and writeFields must keep the same order.
 */
package app.frame;

import java.io.IOException;

import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;
import app.expr.eval.Persistable;

public class FlagRecord
    implements Persistable
{
    private boolean active;
    private int count;
    private int index;
    private boolean enabled;

    public FlagRecord()
    {
    }

    public int getCount()
    {
        return count;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    @Override
    public void readFields(VersionedReader reader)
        throws IOException
    {
        active = reader.readBoolean();
        count = reader.readInt();
        index = reader.readInt();
        enabled = reader.readBoolean();
    }

    @Override
    public void writeFields(VersionedWriter writer)
        throws IOException
    {
        writer.writeBoolean(active);
        writer.writeInt(count);
        writer.writeInt(index);
        writer.writeBoolean(enabled);
    }
}
