/*
 * Holds the fields of a StateContainer of type 0 or 1 and moves them to and from a stream, writing
 * the owner's flags and subtype along with its own data. The stream holds the owner's flags as a
 * var-int, then a flag byte and any nested PairedState, then two tag bytes from version 41. The
 * flag byte carries the subtype in its upper bits, and its value 2 marks the nested PairedState.
 * PairedState itself contains a type-0 StateContainer, so layouts can nest until a flag byte lacks
 * that bit.
 */
package app.frame;

import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;
import app.expr.eval.Persistable;
import app.expr.value.ByteValue;
import app.ui.widget2.PGroup;

import java.io.IOException;

public class BasicState
    implements Persistable
{
    public byte tagA;
    public byte tagB;
    public PairedState layout;
    /**
     * Back reference set once by the constructor; its flags and subtype are read and written by
     * this class.
     */
    StateContainer owner;

    public BasicState(StateContainer owner)
    {
        tagA = 0;
        tagB = 0;
        layout = null;
        this.owner = owner;
    }

    @Override
    public void readFields(VersionedReader reader)
        throws IOException
    {
        owner.flags = reader.readVarInt();
        ByteValue bFlags = new ByteValue(reader.readByte());
        if (bFlags.isFlag1())
        {
            new PGroup();
        }
        if (bFlags.isFlag2())
        {
            layout = new PairedState(reader);
        }
        // The subtype sits above the two low flag bits. For example, a written byte of 22 (subtype
        // 5 shifted left by 2, plus 2 for a layout) reads back as 22 >>> 2 = 5.
        owner.subtype = bFlags.value;
        owner.subtype >>>= 2;
        // The tags are read only from version 41 on.
        if (reader.version >= 41)
        {
            tagA = reader.readByte();
            tagB = reader.readByte();
        }
    }

    @Override
    public void writeFields(VersionedWriter writer)
        throws IOException
    {
        writer.writeVarInt(owner.flags);
        // The subtype is shifted into bits 2 and up, which leaves bits 0 and 1 free. Only bit 1 is
        // set here, and only when a layout exists.
        byte bFlags = (byte)((byte)(owner.subtype << 2) | 0);
        bFlags = (byte)(bFlags | (layout == null ? 0 : 2));
        writer.writeByte(bFlags);
        if (layout != null)
            layout.writeFields(writer);
        // Uses the same version-41 gate as readFields so the two tag bytes appear in both
        // directions or in neither.
        if (writer.version >= 41)
        {
            writer.writeByte(tagA);
            writer.writeByte(tagB);
        }
    }
}
