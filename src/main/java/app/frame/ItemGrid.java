/*
 * Holds a sparse array of StateContainers that share one item type. For streams newer than version
 * 43 it serializes them with a bitmap of filled slots. In edit mode, fillCells puts a placeholder
 * container with a coordinate label into each empty slot, labeling a grid nine slots wide around a
 * given center. LayoutGroup reads four of these grids and calls fillCells on the third once the
 * grid position is known.
 */
package app.frame;

import java.io.IOException;

import Platform.Browser.C_Canvas;
import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;
import app.expr.eval.Persistable;
import app.format.SimpleFormat;
import app.layout.NullSize;
import app.ui.widget2.PGroup;
import start.MainActivity;

public class ItemGrid
    implements Persistable
{
    /**
     * One format instance shared by every label: createCoordinateLabel overwrites its scale and
     * text color each time and then attaches the same object.
     */
    private static SimpleFormat labelFont;
    public boolean enabled;
    public StateContainer items[];
    /**
     * Type passed to every StateContainer this grid creates. With the no-argument constructor it
     * stays -1, and a container of that type builds no state and reads or writes nothing.
     */
    private byte itemType;

    public ItemGrid()
    {
        enabled = true;
        items = null;
        itemType = -1;
    }

    public ItemGrid(byte itemType)
    {
        this();
        this.itemType = itemType;
    }

    /**
     * The label maps a slot index to coordinates in a grid nine slots wide centered on (x, y), so
     * index 40 is (x, y). With x = 100 and y = 50, index 10 gives X: 1 + 100 - 4 = 97 and Y: 1 +
     * 50 - 4 = 47. All four bounds values are one sixtieth of the screen width, which is 20 on a
     * screen 1200 wide.
     */
    private static PGroup createCoordinateLabel(int x, int y, int index)
    {
        int cellSize = C_Canvas.screenSize.x / 60;
        PGroup label = new PGroup();
        labelFont.scale = 0.7F;
        labelFont.colorText = 0xffffff;
        label.defaultStyle = labelFont;
        label.setTextStyled((new StringBuilder()).append("X: ").append((index % 9 + x) - 4).append("  Y: ").append((index / 9 + y) - 4).toString());
        label.setBounds(cellSize, cellSize, cellSize, cellSize);
        label.background = new NullSize("i7322");
        return label;
    }

    /**
     * Bits run from the least significant bit of each byte, so index 10 tests byte 1 with mask 4.
     * For index 7 the mask is 128, which becomes -128 as a byte but still selects the top bit.
     * Indices past the end of the bitmap count as unset.
     */
    private boolean isBitSet(byte data[], short index)
    {
        if (index < data.length * 8)
        {
            byte curByte = data[index / 8];
            byte testByte = (byte)(int)Math.pow(2D, index % 8);
            return (curByte & testByte) != 0;
        } else
        {
            return false;
        }
    }

    /**
     * Acts only in edit mode and only on an existing array; each null slot gets a container with
     * flags 0 and the grid's type. The label is kept only for type 2, because the three-argument
     * StateContainer constructor stores it in ExtendedState.
     */
    public void fillCells(int x, int y)
    {
        if (MainActivity.getGameBridge().isEditMode() && items != null)
        {
            for (int i = 0; i < items.length; i++)
                if (items[i] == null)
                    items[i] = new StateContainer(itemType, (byte)0, createCoordinateLabel(x, y, i));

        }
    }

    @Override
    public void readFields(VersionedReader reader)
        throws IOException
    {
        enabled = reader.readBoolean();
        short count = reader.readShort();
        // A count of zero or less leaves items untouched, which is null for a fresh grid.
        if (count > 0)
        {
            items = new StateContainer[count];
            if (reader.version > 43)
            {
                short setCount = reader.readShort();
                // When no item is set, neither the length byte nor the bitmap follows, which
                // matches writeFields.
                if (setCount > 0)
                {
                    byte bLength = reader.readByte();
                    byte bFlags[] = new byte[bLength];
                    for (byte i = 0; i < bLength; i++)
                        bFlags[i] = reader.readByte();

                    // Only items whose bit is set are present in the stream
                    short i = 0;
                    short remaining = setCount;
                    // The loop ends once setCount items have been read, so any later bits are
                    // ignored and the slots after the last item read stay null.
                    while (i < count && remaining > 0) 
                    {
                        if (isBitSet(bFlags, i))
                        {
                            items[i] = new StateContainer(itemType, reader);
                            remaining--;
                        }
                        i++;
                    }
                }
            } else
            {
                for (short i = 0; i < count; i++)
                    items[i] = new StateContainer(itemType, reader);

            }
        }
    }

    @Override
    public void writeFields(VersionedWriter writer)
        throws IOException
    {
        writer.writeBoolean(enabled);
        if (items == null)
        {
            writer.writeShort((short)0);
        } else
        {
            writer.writeShort((short)items.length);
            // Streams newer than version 43 take the sparse form that readFields expects; older
            // streams store every item, so they hold no empty slots.
            if (writer.version > 43)
            {
                // One bit per slot, rounded up to whole bytes: 10 items need (10 + 7) / 8 = 2
                // bytes, and slot 9 sets bit 1 of byte 1.
                byte bFlags[] = new byte[(items.length + 7) / 8];
                short setCount = 0;
                for (short i = 0; i < items.length; i++)
                    if (items[i] != null)
                    {
                        bFlags[i / 8] |= (byte)(1 << (i % 8));
                        setCount++;
                    }

                writer.writeShort(setCount);
                if (setCount > 0)
                {
                    writer.writeByte(bFlags.length);
                    writer.writeRaw(bFlags);
                    // Items are written in index order, the same order in which readFields walks
                    // the set bits.
                    for (short i = 0; i < items.length; i++)
                        if (items[i] != null)
                            items[i].writeFields(writer);

                }
            } else
            {
                for (short i = 0; i < items.length; i++)
                    items[i].writeFields(writer);

            }
        }
    }

    @Override
    public String toString()
    {
        return "CLASS{66}";
    }

    static 
    {
        labelFont = new SimpleFormat("georgia.ttf", false, false, false, false, 0xffe7e7, (byte)0, (byte)0);
    }
}
