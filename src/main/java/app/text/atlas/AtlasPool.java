/*
 * Spreads glyph and bitmap storage over three groups of holders: 25 TextureAtlas cells used by
 * lookup, 25 TextureAtlas slots used by load, and a growing list of AtlasPage objects keyed by
 * GridSize. getTextureId maps ids 0–24 to cells, 25–49 to slots and 50 onward to pages. Ids of
 * -100 or below index a static 30-entry ring filled by pushKeyValue. rebalance chooses the cell
 * and slot with the smallest usedArea as targets for later calls, and refresh packs or uploads all
 * groups.
 */
package app.text.atlas;

import app.font.StyledText;
import app.layout.GridSize;

import Platform.Images.DecodedImage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class AtlasPool {
    final int cellCount;
    int cellIndex;
    TextureAtlas[] cells;
    final int slotCount;
    int slotIndex;
    private final TextureAtlas[] slots;
    final HashMap pagesByKey;
    final ArrayList pages;
    int pageSize;
    /**
     * Starts at -1 so that the first pushKeyValue writes position 0.
     */
    private static int cursor = -1;
    private static int[] keys = new int[30];
    private static int[] values = new int[30];

    public AtlasPool(int atlasSize) {
        this.cellCount = 25;
        this.cellIndex = 0;
        this.cells = new TextureAtlas[25];
        this.slotCount = 25;
        this.slotIndex = 0;
        this.slots = new TextureAtlas[25];
        this.pagesByKey = new HashMap();
        this.pages = new ArrayList();
        for (int i = 0; i < this.cells.length; ++i) {
            this.cells[i] = new TextureAtlas(i, atlasSize);
        }
        for (int i = 0; i < this.slots.length; ++i) {
            this.slots[i] = new TextureAtlas(i + 25, atlasSize);
        }
        this.pageSize = atlasSize;
    }

    /**
     * Writes the pair at the next ring position, overwriting the oldest pair once the ring wraps,
     * and returns that position. The first call returns 0, and the 31st returns 0 again.
     */
    public static int pushKeyValue(int key, int value) {
        cursor = (cursor + 1) % 30;
        keys[cursor] = key;
        values[cursor] = value;
        return cursor;
    }

    /**
     * Expects an encoded key of -100 or less: -100 reads position 0 and -103 reads position 3. Any
     * larger key throws RuntimeException.
     */
    public static int getValue(int key) {
        if (key > -100) {
            throw new RuntimeException();
        }
        return values[-100 - key];
    }

    public static boolean isValid(int key) {
        // False for any key above -100 and for positions whose stored value is -1.
        return key <= -100 && values[-100 - key] != -1;
    }

    public int getTextureId(int id) {
        if (id <= -100) {
            // Returns the key saved by pushKeyValue, e.g. id -102 reads keys[2].
            return keys[-100 - id];
        }
        if (id < 25) {
            return this.cells[id].getTextureId();
        }
        if (id < 50) {
            return this.slots[id - 25].getTextureId();
        }
        return ((AtlasPage)this.pages.get(id - 25 - 25)).getTextureId();
    }

    /**
     * New text goes to the cell chosen by the last rebalance, or to cell 0 before any rebalance.
     */
    public Glyph lookup(StyledText text) {
        TextureAtlas cell = this.cells[this.cellIndex];
        return cell.addText(text);
    }

    /**
     * Returns the first slot hit in index order, or null.
     */
    public Glyph find(Object key) {
        Glyph result;
        for (TextureAtlas atlas : this.slots) {
            result = atlas.get(key);
            if (result == null) continue;
            return result;
        }
        return null;
    }

    /**
     * Images with getX() or getY() of 512 or more take the first slot whose atlasSize is 0 and
     * that is not the current slot. That slot is marked with atlasSize 1 so it is not picked
     * again. Smaller images, and large ones when no such slot exists, go to the current slot.
     */
    public Glyph load(String key, DecodedImage image) {
        if (image.getX() >= 512 || image.getY() >= 512) {
            int slotIndex = 0;
            for (TextureAtlas slot : this.slots) {
                if (slot.atlasSize == 0 && slotIndex != this.slotIndex) {
                    slot.atlasSize = 1;
                    return this.slots[slotIndex].addBitmap(key, image);
                }
                ++slotIndex;
            }
        }
        return this.slots[this.slotIndex].addBitmap(key, image);
    }

    public NinePatchNode addGlyph(DecodedImage bitmap, GridSize grid, int left, int top) {
        // Page ids start at 50 and follow the page list size, so an equal grid replaces the map
        // entry while the next page still gets an id of its own.
        AtlasPage page = new AtlasPage(this.pages.size() + 25 + 25, this.pageSize);
        this.pagesByKey.put(grid, page);
        this.pages.add(page);
        return page.addGlyph(bitmap, grid, left, top);
    }

    /**
     * Returns null when no page was registered for grid.
     */
    public NinePatchNode getGlyph(GridSize grid, int left, int top) {
        AtlasPage page = (AtlasPage)this.pagesByKey.get(grid);
        if (page == null) {
            return null;
        }
        return page.getGlyph(grid, left, top);
    }

    public void clear() {
        // Each page deletes its texture only if it belongs to the current cycle.
        for (AtlasPage page : (ArrayList<AtlasPage>) this.pages) {
            page.release();
        }
        this.pagesByKey.clear();
        // With the list emptied, the next page added is reached again through id 50.
        this.pages.clear();
    }

    /**
     * Returns the first cell hit in index order, or null.
     */
    public Glyph findInCells(Object key) {
        Glyph result;
        for (TextureAtlas textureAtlas : this.cells) {
            result = textureAtlas.get(key);
            if (result == null) continue;
            return result;
        }
        return null;
    }

    public void refresh() {
        for (TextureAtlas textureAtlas : this.cells) {
            textureAtlas.pack();
        }
        for (TextureAtlas textureAtlas2 : this.slots) {
            // Slots with no used area are released instead of packed.
            if (textureAtlas2.usedArea() == 0) {
                textureAtlas2.release();
                continue;
            }
            textureAtlas2.pack();
        }
        // Only pages still in the map are uploaded, so a page whose grid was registered again by a
        // later addGlyph is skipped.
        for (AtlasPage page : (Collection<AtlasPage>) this.pagesByKey.values()) {
            page.layoutAndUpload();
        }
    }

    /**
     * Chooses as slotIndex the slot with the smallest usedArea, with the lowest index winning
     * ties, then calls resetUsage on every slot. It does the same for cells and cellIndex. Areas
     * are read before resetUsage runs, so the choice uses the usage gathered up to this call.
     */
    public void rebalance() {
        int minArea;
        this.slotIndex = 0;
        int minSlotArea = this.slots[this.slotIndex].usedArea();
        for (int i = 1; i < this.slots.length; ++i) {
            minArea = this.slots[i].usedArea();
            if (minArea >= minSlotArea) continue;
            this.slotIndex = i;
            minSlotArea = minArea;
        }
        for (int i = 0; i < this.slots.length; ++i) {
            this.slots[i].resetUsage();
        }
        this.cellIndex = 0;
        minSlotArea = this.cells[this.cellIndex].usedArea();
        for (int i = 1; i < this.cells.length; ++i) {
            minArea = this.cells[i].usedArea();
            if (minArea >= minSlotArea) continue;
            this.cellIndex = i;
            minSlotArea = minArea;
        }
        for (int i = 0; i < this.cells.length; ++i) {
            this.cells[i].resetUsage();
        }
    }

    public void resetSlots() {
        // Releases every slot but leaves cells and pages untouched.
        for (TextureAtlas slot : this.slots) {
            slot.release();
        }
    }
}
