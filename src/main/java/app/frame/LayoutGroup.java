/*
 * Groups four ItemGrids, with item types 0, 1, 2 and 2, plus a visible flag and, from version 42,
 * a grid position. readFields reads the flag, then the four grids in array order, then the
 * position, and writeFields writes in the same order.
 */
package app.frame;

import java.io.IOException;

import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;
import app.expr.eval.Persistable;

public class LayoutGroup
    implements Persistable
{
    public boolean visible;
    /**
     * The array is final and built at construction, so readFields fills the existing grids in
     * place. Each grid's item type comes from here, not from the stream.
     */
    public final ItemGrid cells[] = {
        new ItemGrid((byte) 0), new ItemGrid((byte) 1), new ItemGrid((byte) 2), new ItemGrid((byte) 2)
    };
    public int gridX;
    public int gridY;

    public LayoutGroup()
    {
        visible = true;
    }

    @Override
    public void readFields(VersionedReader reader)
        throws IOException
    {
        visible = reader.readBoolean();
        for (int i = 0; i < 4; i++)
            cells[i].readFields(reader);
        if (reader.version >= 42)
        {
            gridX = reader.readInt();
            gridY = reader.readInt();
            // Placeholder cells are filled only after the position is read, because their labels
            // are computed from gridX and gridY. Streams older than version 42 get no
            // placeholders.
            cells[2].fillCells(gridX, gridY);
        }
    }

    @Override
    public void writeFields(VersionedWriter writer)
        throws IOException
    {
        writer.writeBoolean(visible);
        for (int i = 0; i < 4; i++)
            cells[i].writeFields(writer);
        if (writer.version >= 42)
        {
            writer.writeInt(gridX);
            writer.writeInt(gridY);
        }
    }

    @Override
    public String toString()
    {
        return "CLASS{35}";
    }
}
