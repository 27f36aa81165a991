/*
 * Record of a short count, a kind byte, a position and a nested type-0 StateContainer, serialized
 * in that order. BasicState builds one through the reading constructor when its flag byte has the
 * layout bit. The nested container's BasicState may in turn hold another PairedState.
 */
package app.frame;

import java.io.IOException;

import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;
import app.expr.eval.Persistable;

public class PairedState
    implements Persistable
{
    public short count;
    public byte kind;
    public int posX;
    public int posY;
    public StateContainer state;

    public PairedState()
    {
    }

    public PairedState(VersionedReader reader)
        throws IOException
    {
        readFields(reader);
    }

    @Override
    public void readFields(VersionedReader reader)
        throws IOException
    {
        count = reader.readShort();
        kind = reader.readByte();
        posX = reader.readInt();
        posY = reader.readInt();
        // The nested container is always built with type 0, so reading parses a BasicState
        // whatever value kind holds.
        state = new StateContainer((byte)0, reader);
    }

    @Override
    public void writeFields(VersionedWriter writer)
        throws IOException
    {
        writer.writeShort(count);
        writer.writeByte(kind);
        writer.writeInt(posX);
        writer.writeInt(posY);
        state.writeFields(writer);
    }

    @Override
    public String toString()
    {
        return "CLASS{53}";
    }
}
