/*
 * Packs the bitmaps of many BitmapTexture sprites into one atlas bitmap and uploads it as a single
 * texture. addSprite reserves a slot in row order, records it in entries keyed by texture handle
 * and rewrites the node's texture coordinates in place. packSprites later draws each recorded
 * sprite into its slot. prepare packs on demand, uploads the atlas and then frees it, so after a
 * context reset the atlas is drawn again from the sprites' resources. The atlas bitmap, its canvas
 * and the paint are static, so every instance shares one atlas at a time, and the packing and
 * uploading of two instances must not interleave.
 */
package tordania.texture;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;
import android.util.SparseArray;

import com.garranor.BitmapManager;

import errorlog.ErrorFile;

import tordania.core.AppContext;
import tordania.core.ContextManager;
import tordania.core.GlBufferUtil;
import tordania.graphics.buffer.SceneNode;
import tordania.material.Material;
import tordania.material.MaterialManager;
import tordania.material.TextureType;

import java.util.ArrayList;

public class GroupTexture implements Material {
    private TextureType type;
    protected int textureId;
    /**
     * Reset count at which textureId was made. It is -1 before the first prepare and is lowered by
     * dispose.
     */
    protected int contextId;
    protected Bitmap.Config config;
    protected boolean wrapRepeat;
    protected boolean scaled;
    protected boolean useMipmaps;
    public String name;
    protected boolean atlasBuilt;
    private int atlasWidth;
    private int atlasHeight;
    /**
     * Pixel position where the next sprite goes. cursorY is the top of the current row.
     */
    private int cursorX;
    private int cursorY;
    /**
     * Height of the tallest sprite in the current row. It is added to cursorY when a new row
     * starts.
     */
    private int rowHeight;
    /**
     * Maps a sprite's texture handle to its AtlasEntry. addSprite also uses it to skip handles
     * that are already placed.
     */
    private SparseArray entries;
    /**
     * Scene nodes in the order they were placed. packSprites draws them in this order.
     */
    private ArrayList sprites;
    /**
     * Shared by every instance. When it is non-null, createAtlas reuses it as is, even if another
     * instance made it with a different size or config.
     */
    protected static Bitmap atlasBitmap;
    protected static Canvas atlasCanvas;
    protected static Paint paint;
    
    static {
        GroupTexture.paint = new Paint();
        GroupTexture.paint.setAntiAlias(false);
    }
    
    /**
     * The default atlas is 2048 by 1024 divided by MaterialManager.scale, so 1024 by 512 at scale
     * 2. Integer division rounds down.
     */
    public GroupTexture() {
        type = TextureType.GroupTexture;
        contextId = -1;
        config = Bitmap.Config.ARGB_4444;
        wrapRepeat = false;
        scaled = true;
        useMipmaps = true;
        name = "";
        atlasBuilt = false;
        atlasWidth = 2048;
        atlasHeight = 1024;
        cursorX = 0;
        cursorY = 0;
        rowHeight = 0;
        entries = new SparseArray();
        sprites = new ArrayList();
        if(scaled) {
            atlasWidth /= MaterialManager.scale;
            atlasHeight /= MaterialManager.scale;
        }
    }
    
    public GroupTexture(int width, int height) {
        this(width, height, Bitmap.Config.ARGB_4444);
    }
    
    /**
     * Both sizes are divided by MaterialManager.scale, so a request for 512 by 512 at scale 2
     * gives 256 by 256.
     */
    public GroupTexture(int width, int height, Bitmap.Config textureConfig) {
        type = TextureType.GroupTexture;
        contextId = -1;
        config = Bitmap.Config.ARGB_4444;
        wrapRepeat = false;
        scaled = true;
        useMipmaps = true;
        name = "";
        atlasBuilt = false;
        atlasWidth = 2048;
        atlasHeight = 1024;
        cursorX = 0;
        cursorY = 0;
        rowHeight = 0;
        entries = new SparseArray();
        sprites = new ArrayList();
        if(scaled) {
            atlasWidth = width / MaterialManager.scale;
            atlasHeight = height / MaterialManager.scale;
        } else {
            atlasWidth = width;
            atlasHeight = height;
        }
        config = textureConfig;
    }
    
    /**
     * Looks up each placed node's BitmapTexture again by its handle, decodes it, draws it at its
     * slot's pixel position and frees it at once. Only one sprite bitmap is held at a time next to
     * the atlas.
     */
    private void packSprites() {
        createAtlas();
        int i = 0;
        while(i < sprites.size()) {
            int tex = ((SceneNode)sprites.get(i)).getMaterial().getTextureHandle();
            BitmapTexture sprite = (BitmapTexture)AppContext.getTextures().getMaterial(tex);
            sprite.loadBitmap();
            AtlasEntry e = (AtlasEntry)entries.get(((SceneNode)sprites.get(i)).getMaterial().getTextureHandle());
            atlasCanvas.drawBitmap(sprite.getBitmap(), e.x, e.y, GroupTexture.paint);
            sprite.releaseBitmap();
            ++i;
        }
    }
    
    /**
     * A creation failure is logged and leaves atlasBitmap and atlasCanvas null.
     */
    public void createAtlas() {
        if(atlasBitmap == null) {
            try {
                atlasBitmap = BitmapManager.createBitmap(atlasWidth, atlasHeight, config);
                atlasCanvas = new Canvas(atlasBitmap);
            } catch(Exception e) {
                e.printStackTrace();
                ErrorFile.logger.log(e);
            }
        }
    }
    
    @Override
    public void setBatching(boolean batching) {
        wrapRepeat = batching;
    }
    
    /**
     * Clears atlasBuilt, so the next prepare packs the sprites again.
     */
    public void releaseAtlas() {
        atlasBuilt = false;
        BitmapManager.recycleBitmap(atlasBitmap);
        atlasBitmap = null;
        atlasCanvas = null;
    }
    
    /**
     * Each handle is placed once: a handle already in entries is skipped, except -1, which is
     * placed every time. The sprite's bitmap is decoded only to read its size and is released
     * before returning.
     */
    public void addSprite(SceneNode sprite) {
        int tex = sprite.getMaterial().getTextureHandle();
        final BitmapTexture t = (BitmapTexture)AppContext.getTextures().getMaterial(tex);
        if(entries.indexOfKey(tex) < 0 || tex == -1) {
            t.loadBitmap();
            int texHeight = t.getBitmap().getHeight();
            int texWidth = t.getBitmap().getWidth();
            // A sprite larger than the atlas is measured as atlas-sized, so the fit test below can
            // still succeed.
            if(texWidth > atlasWidth) {
                texWidth = atlasWidth;
            }
            if(texHeight > atlasHeight) {
                texHeight = atlasHeight;
            }
            // Start a new row when the sprite does not fit into the current one
            if(texWidth > atlasWidth - cursorX) {
                cursorX = 0;
                cursorY += rowHeight;
                rowHeight = 0;
            }
            // Example: in a 1024 by 512 atlas with cursorX 900 and rowHeight 100, a 200 by 50
            // sprite does not fit the 124 pixels left, so the row closes at cursorY 100. The slot
            // is x 0, y 100, with vOffset 100/512 ≈ 0.195, uScale 200/1024 ≈ 0.195 and vScale ≈
            // 0.098. Then cursorX becomes 200 and rowHeight 50. A sprite too tall for the
            // remaining height gets no slot and keeps its coordinates.
            if(texWidth <= atlasWidth - cursorX && texHeight <= atlasHeight - cursorY) {
                AtlasEntry e = new AtlasEntry();
                e.uOffset = cursorX / (float)atlasWidth;
                e.vOffset = cursorY / (float)atlasHeight;
                e.uScale = texWidth / (float)atlasWidth;
                e.vScale = texHeight / (float)atlasHeight;
                e.x = cursorX;
                e.y = cursorY;
                e.rowHeight = rowHeight;
                entries.put(tex, e);
                sprites.add(sprite);
                cursorX += texWidth;
                if(texHeight > rowHeight) {
                    rowHeight = texHeight;
                }
                // Remap the sprite's texture coordinates into the atlas
                float[] uv = sprite.getFlags().texCoords.data;
                int i = 0;
                // The data holds interleaved u, v pairs. A u of 1 maps to uOffset + uScale, the
                // right edge of the slot.
                while(i < uv.length) {
                    uv[i] = e.uOffset + uv[i] * e.uScale;
                    uv[i + 1] = e.vOffset + uv[i + 1] * e.vScale;
                    i += 2;
                }
            }
            t.releaseBitmap();
        }
    }
    
    @Override
    public void bind() {
        if(contextId != ContextManager.getResetCount()) {
            prepare();
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
    }
    
    @Override
    public String getName() {
        return name;
    }
    
    /**
     * When current, returns textureId without doing any work. Otherwise it packs unless atlasBuilt
     * is set, uploads the shared atlas as level 0, optionally generates mipmaps, records the reset
     * count and frees the atlas. The handle is stored even when it is 0.
     */
    @Override
    public int prepare() {
        if(contextId != ContextManager.getResetCount()) {
            if(!atlasBuilt) {
                packSprites();
            }
            final int[] textures = new int[1];
            GLES20.glGenTextures(1, textures, 0);
            if(textures[0] != 0) {
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, useMipmaps ? GLES20.GL_LINEAR_MIPMAP_NEAREST: GLES20.GL_LINEAR);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
                if(wrapRepeat) {
                    GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
                    GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
                } else {
                    GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
                    GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
                }
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, atlasBitmap, 0);
                if(useMipmaps) {
                    GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
                }
            } else {
                Log.v("BitmapTexture", "textureHandle is 0!");
            }
            contextId = ContextManager.getResetCount();
            releaseAtlas();
            textureId = textures[0];
            return textures[0];
        }
        return textureId;
    }
    
    @Override
    public void unbind() {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }
    
    /**
     * Hands a handle from the current context to GlBufferUtil.queueTexture instead of deleting it
     * with GLES calls on the finalizer thread.
     */
    @Override
    public void finalize() {
        try {
            super.finalize();
            if(textureId != 0 && contextId == ContextManager.getResetCount()) {
                GlBufferUtil.queueTexture(textureId);
            }
        } catch(Throwable t) {
            Log.e("Material", "finalize(): " + t.getMessage());
        }
    }
    
    /**
     * Returns the GL handle of the atlas texture, not a size.
     */
    @Override
    public int getSize() {
        return textureId;
    }
    
    @Override
    public int getOwner() {
        return contextId;
    }
    
    /**
     * Lowering contextId makes the next bind rebuild, which repacks the atlas from the sprites'
     * resources.
     */
    @Override
    public void dispose() {
        if(contextId == ContextManager.getResetCount()) {
            GLES20.glDeleteTextures(1, new int[] { textureId }, 0);
            --contextId;
        }
    }

    /**
     * Where one sprite sits in the atlas: its pixel offset, its normalised offset and size, and the
     * row height when it was placed.
     */
    private static class AtlasEntry {
        int x;
        int y;
        float uOffset;
        float vOffset;
        float uScale;
        float vScale;
        int rowHeight;
    }
}
