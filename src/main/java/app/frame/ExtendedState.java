/*
 * Holds the fields of a StateContainer of type 2: an optional layout or property sheet, a mode
 * byte, optional text, and two long stamps with a flag byte. Like BasicState, it writes the
 * owner's flags and subtype ahead of its own data. Each later field is gated by version: 41 for
 * mode, 43 for text and 75 for the stamps. The writer and the reader apply the same gates, so the
 * byte order matches.
 */
package app.frame;

import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;
import app.expr.eval.Persistable;
import app.expr.eval.PropertyMap;
import app.expr.value.ByteValue;
import app.ui.widget2.PGroup;
import start.MainActivity;

import java.io.IOException;

public class ExtendedState
    implements Persistable
{
    public byte mode;
    public String text;
    public byte stampFlag;
    public long stampA;
    public long stampB;
    StateContainer owner;
    /**
     * readFields sets layout in edit mode and sheet otherwise, so reading sets at most one of the
     * two.
     */
    public PGroup layout;
    public PropertyMap sheet;

    public ExtendedState(StateContainer owner)
    {
        layout = null;
        sheet = null;
        mode = 0;
        text = null;
        this.owner = owner;
    }

    @Override
    public void readFields(VersionedReader reader)
        throws IOException
    {
        owner.flags = reader.readVarInt();
        ByteValue bFlags = new ByteValue(reader.readByte());
        // A single stored block is read as a PGroup in edit mode or as a PropertyMap otherwise, so
        // the same bytes must parse as either. writeFields writes whichever object is present,
        // checking layout first.
        if (bFlags.isFlag1())
        {
            if (MainActivity.getGameBridge().isEditMode())
            {
                layout = new PGroup();
                layout.readFields(reader);
            } else
            {
                sheet = new PropertyMap();
                sheet.readFields(reader);
            }
        }
        if (reader.version >= 41)
            mode = reader.readByte();
        // Text is present only when the flag byte's value 4 is set. writeFields sets that bit only
        // from version 43 and only for non-null text, so a null text reads back as null.
        if (reader.version >= 43 && bFlags.isFlag4())
            text = reader.readString();
        if (reader.version >= 75)
        {
            stampA = reader.readLong();
            stampB = reader.readLong();
            stampFlag = reader.readByte();
        }
    }

    @Override
    public void writeFields(VersionedWriter writer)
        throws IOException
    {
        writer.writeVarInt(owner.flags);
        // Here bit 0 of the flag byte marks the layout or sheet, while BasicState sets bit 1 for
        // its layout.
        byte bFlags = (byte)(owner.subtype << 2);
        bFlags = (byte)(bFlags | (layout != null || sheet != null ? 1 : 0) | (writer.version >= 43 && text != null ? 4 : 0));
        writer.writeByte(bFlags);
        if (layout != null)
            layout.writeFields(writer);
        else if (sheet != null)
            sheet.writeFields(writer);
        if (writer.version >= 41)
            writer.writeByte(mode);
        if (writer.version >= 43 && text != null)
            writer.writeString(text);
        if (writer.version >= 75)
        {
            writer.writeLong(stampA);
            writer.writeLong(stampB);
            writer.writeByte(stampFlag);
        }
    }
}
