/*
 * Keeps glyphs keyed by GridSize and packs them into one GL texture. addGlyph, and getGlyph when a
 * glyph grows, mark the page dirty. layoutAndUpload then drops glyphs not marked used, sorts the
 * rest with TextureAtlas.heightOrder and places them in rows and columns. It draws them onto a
 * power-of-two bitmap and uploads that bitmap to the texture. generation ties textureId to a
 * TextRenderer cycle, so a new cycle forces a new texture, and release only deletes a texture from
 * the current cycle.
 */
package app.text.atlas;

import app.layout.GridSize;

import Platform.Images.DecodedImage;
import Platform.Images.TextRenderer;

import com.garranor.BitmapManager;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

public class AtlasPage {
    /**
     * Compared with TextRenderer.currentCycle() to tell whether textureId belongs to the current
     * cycle.
     */
    int generation = 0;
    boolean dirty = true;
    HashMap glyphs = new HashMap();
    ArrayList glyphList = new ArrayList();
    /**
     * Widest row the packer may fill, already rounded by roundUpPow2.
     */
    private final int limit;
    private final int cellSize;
    protected int textureId;
    public int useCount = 0;

    public AtlasPage(int cellSize, int limit) {
        this.limit = this.roundUpPow2(limit);
        this.cellSize = cellSize;
    }

    /**
     * Returns the smallest power of two that is at least value, starting from 16, or from 256 when
     * value exceeds 128. For example, 5 gives 16, 100 gives 128, 129 gives 256 and 300 gives 512.
     */
    private int roundUpPow2(int value) {
        int result = 16;
        if (value > 128) {
            result = 256;
        }
        while (result < value) {
            result *= 2;
        }
        return result;
    }

    /**
     * Generates one texture name, binds it and sets four parameters on it; the texture is still
     * bound on return.
     */
    private int createTexture() {
        int[] id = new int[1];
        GLES20.glGenTextures(1, id, 0);
        int textureId = id[0];
        GLES20.glBindTexture(3553, textureId);
        GLES20.glTexParameterf(3553, 10241, 9729.0f);
        GLES20.glTexParameterf(3553, 10240, 9729.0f);
        GLES20.glTexParameterf(3553, 10242, 33071.0f);
        GLES20.glTexParameterf(3553, 10243, 33071.0f);
        return textureId;
    }

    public NinePatchNode addGlyph(DecodedImage bitmap, GridSize grid, int left, int top) {
        NinePatchNode glyph = new NinePatchNode(this.cellSize, bitmap, grid, left, top);
        this.glyphs.put(grid, glyph);
        this.glyphList.add(glyph);
        // Marking the page dirty makes the next layoutAndUpload re-pack and re-upload.
        this.dirty = true;
        return glyph;
    }

    /**
     * Returns null when no NinePatchNode is stored for grid. Otherwise it marks the glyph used, so
     * layout keeps it, and flags the page dirty only when expandTo reports a change.
     */
    public NinePatchNode getGlyph(GridSize grid, int left, int top) {
        Glyph glyph = (Glyph)this.glyphs.get(grid);
        if (!(glyph instanceof NinePatchNode)) {
            return null;
        }
        glyph.used = true;
        if (((NinePatchNode)glyph).expandTo(left, top)) {
            this.dirty = true;
        }
        return (NinePatchNode)glyph;
    }

    public void release() {
        // A texture from an earlier cycle is not deleted here.
        if (this.generation == TextRenderer.currentCycle()) {
            GLES20.glDeleteTextures(1, new int[]{this.textureId}, 0);
        }
    }

    public void layoutAndUpload() {
        // Skips all work when nothing changed and the texture still belongs to the current cycle.
        if (!this.dirty && this.generation == TextRenderer.currentCycle()) {
            return;
        }
        this.dirty = false;
        if (this.generation != TextRenderer.currentCycle()) {
            // A new cycle gets a fresh texture, and its id overwrites textureId.
            this.generation = TextRenderer.currentCycle();
            this.textureId = this.createTexture();
        }
        this.dirty = false;
        // Removes glyphs whose used flag is false from both the map and the list. The removal goes
        // through the iterator so the map can change during the walk.
        Iterator it = this.glyphs.keySet().iterator();
        while (it.hasNext()) {
            Object key = it.next();
            Glyph glyph = (Glyph)this.glyphs.get(key);
            if (glyph.used) continue;
            this.glyphList.remove(this.glyphs.get(key));
            it.remove();
        }
        Collections.sort(this.glyphList, TextureAtlas.heightOrder);
        for (Glyph glyph1 : (ArrayList<Glyph>) this.glyphList) {
            // Every kept glyph starts pending, and the packer below only handles glyphs that are
            // still pending.
            glyph1.pending = true;
        }
        int canvasWidth = 0;
        int canvasHeight = 0;
        int x = 0;
        int y = 0;
        int rowHeight = 0;
        // Each pending glyph opens a new row one pixel below the previous one and sets the row
        // height. Later pending glyphs that fit the remaining width start columns to its right,
        // and each column is filled downward with glyphs that fit its remaining height.
        // nextRowHeight holds the widest glyph in a column and is taken from remainingWidth. For
        // example, with limit 256 a first 20x10 glyph opens a row at y 1, x becomes 21 and
        // remainingWidth becomes 235.
        for (int i = 0; i < this.glyphList.size(); ++i) {
            Object glyph2 = this.glyphList.get(i);
            if (((Glyph)glyph2).pending) {
                y += rowHeight + 1;
                rowHeight = ((Glyph)glyph2).height;
                ((Glyph)glyph2).setPosition(0, y);
                x = 0 + (((Glyph)glyph2).width + 1);
                int remainingWidth = this.limit - ((Glyph)glyph2).width - 1;
                int nextRowHeight = 0;
                for (int j = i + 1; j < this.glyphList.size(); ++j) {
                    Object glyph1 = this.glyphList.get(j);
                    if (!((Glyph)glyph1).pending) continue;
                    if (((Glyph)glyph1).width <= remainingWidth) {
                        ((Glyph)glyph1).setPosition(x, y);
                        nextRowHeight = ((Glyph)glyph1).width;
                        int remainingHeight = rowHeight - ((Glyph)glyph1).height - 1;
                        int newY = y + ((Glyph)glyph1).height + 1;
                        for (int k = j + 1; k < this.glyphList.size(); ++k) {
                            Object glyph3 = this.glyphList.get(k);
                            if (!((Glyph)glyph3).pending) continue;
                            if (((Glyph)glyph3).width <= remainingWidth && ((Glyph)glyph3).height <= remainingHeight) {
                                ((Glyph)glyph3).setPosition(x, newY);
                                if (((Glyph)glyph3).width > nextRowHeight) {
                                    nextRowHeight = ((Glyph)glyph3).width;
                                }
                                newY += ((Glyph)glyph3).height + 1;
                                remainingHeight -= ((Glyph)glyph3).height + 1;
                            }
                        }
                        x = x + nextRowHeight + 1;
                        remainingWidth -= nextRowHeight + 1;
                    }
                }
            }
            // canvasWidth keeps the largest x reached, less the trailing one-pixel gap.
            if (x - 1 <= canvasWidth) continue;
            canvasWidth = x - 1;
        }
        // Height is the last row's top plus its height. Both sizes are rounded by roundUpPow2, so
        // each is at least 16.
        canvasHeight = y + rowHeight;
        canvasHeight = this.roundUpPow2(canvasHeight);
        canvasWidth = this.roundUpPow2(canvasWidth);
        Bitmap canvasBitmap = null;
        try {
            canvasBitmap = BitmapManager.createBitmap(
                    canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(canvasBitmap);
            for (Glyph glyph : (ArrayList<Glyph>) this.glyphList) {
                // Each glyph learns the final atlas size before it draws, so its coordinates can
                // be scaled against it.
                glyph.setAtlasSize(canvasWidth, canvasHeight);
                glyph.draw(canvas, canvasBitmap);
            }
            GLES20.glBindTexture(3553, this.textureId);
            GLUtils.texImage2D(3553, 0, canvasBitmap, 0);
        }
        finally {
            if (canvasBitmap != null) {
                // The bitmap is recycled even when drawing or uploading throws.
                BitmapManager.recycleBitmap(canvasBitmap);
            }
        }
    }

    public int getTextureId() {
        return this.textureId;
    }
}
