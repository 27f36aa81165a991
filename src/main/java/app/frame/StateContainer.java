/*
 * Wraps one of two state objects picked by type: types 0 and 1 use BasicState, type 2 uses
 * ExtendedState, and any other type gets neither. readFields and writeFields forward to whichever
 * state exists, and that state also reads and writes this container's flags and subtype. The type
 * itself is never written here. The caller supplies it, as ObjectCodec does through ids 18, 30 and
 * 31 and ItemGrid does through its item type.
 */
package app.frame;

import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;
import app.expr.eval.Persistable;
import app.ui.widget2.PGroup;

import java.io.IOException;

public class StateContainer
    implements Persistable
{
    public int flags;
    public byte type = -1;
    /**
     * Set only through the state objects, which pack it into the upper bits of their flag byte.
     */
    public byte subtype;
    public ExtendedState extendedData;
    public BasicState basicData;

    public StateContainer(byte type)
    {
        extendedData = null;
        basicData = null;
        this.type = type;
        switch (type)
        {
        case 0: // '\0'
        case 1: // '\001'
            basicData = new BasicState(this);
            break;

        case 2: // '\002'
            extendedData = new ExtendedState(this);
            break;
        }
    }

    /**
     * The layout is kept only for type 2 and dropped for types 0 and 1. The flags byte widens to
     * int with its sign, so (byte)-1 becomes -1.
     */
    public StateContainer(byte type, byte flags, PGroup layout)
    {
        this(type);
        if (extendedData != null)
            extendedData.layout = layout;
        this.flags = flags;
    }

    public StateContainer(byte type, VersionedReader reader)
        throws IOException
    {
        this(type);
        readFields(reader);
    }

    @Override
    public void readFields(VersionedReader reader)
        throws IOException
    {
        switch (type)
        {
        case 0: // '\0'
        case 1: // '\001'
            basicData.readFields(reader);
            break;

        case 2: // '\002'
            extendedData.readFields(reader);
            break;
        }
    }

    @Override
    public void writeFields(VersionedWriter writer)
        throws IOException
    {
        switch (type)
        {
        case 0: // '\0'
        case 1: // '\001'
            basicData.writeFields(writer);
            break;

        case 2: // '\002'
            extendedData.writeFields(writer);
            break;
        }
    }

    @Override
    public String toString()
    {
        return "CLASS{62}";
    }
}
