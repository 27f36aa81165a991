/*
 * Loads one ETC-compressed colour texture through BitmapManager, plus an optional alpha texture,
 * and binds them to texture units 0 and 1. prepare rebuilds both whenever contextId differs from
 * ContextManager.getResetCount(). Before each createTexture call it sets the shared useMipmaps and
 * mipLevels fields from mipCount or alphaMipCount, because createTexture and uploadMipmaps read
 * those fields instead of taking arguments. With mipmaps, the per-level files are named name_mip_k
 * and are loaded either one by one or through a single archive call with a name-to-level map. The
 * chained enable methods and the setters take effect at the next rebuild.
 */
package tordania.texture;

import android.opengl.GLES20;
import android.util.Log;

import com.garranor.BitmapManager;

import tordania.core.AppContext;
import tordania.core.ContextManager;
import tordania.core.GlBufferUtil;
import tordania.material.Material;
import tordania.material.MaterialManager;
import tordania.material.TextureType;

import java.util.HashMap;

public class CompressedTexture implements Material {
    private String name;
    private TextureType type;
    private int textureId;
    private int alphaTextureId;
    /**
     * Reset count at which the textures were made. It starts at -1, and dispose lowers it so the
     * next bind rebuilds.
     */
    private int contextId;
    private boolean hasAlpha;
    /**
     * Number of mip files for the colour texture. Zero or less means a single level loaded from
     * the plain name.
     */
    private int mipCount;
    private int alphaMipCount;
    private String alphaName;
    /**
     * Level count of the texture currently being built, copied from mipCount or alphaMipCount by
     * prepare.
     */
    private int mipLevels;
    private boolean useMipmaps;
    private boolean wrapRepeat;
    private boolean fileMapped;
    private String mapName;
    private boolean skipFirstMip;
    private boolean highQuality;
    private boolean assetsFlag;
    
    public CompressedTexture(String name) {
        this(name, false, 0);
    }
    
    public CompressedTexture(String name, boolean hasAlpha) {
        this(name, hasAlpha, 0);
    }
    
    /**
     * Always treats the texture as having an alpha part, loaded under the given alphaName with
     * alphaMips levels.
     */
    public CompressedTexture(String name, String alphaName, int mips, int alphaMips) {
        type = TextureType.CompressedTexture;
        textureId = 0;
        alphaTextureId = 0;
        contextId = -1;
        mipLevels = 0;
        hasAlpha = false;
        useMipmaps = true;
        wrapRepeat = false;
        fileMapped = false;
        mapName = null;
        skipFirstMip = false;
        assetsFlag = false;
        this.name = name;
        this.alphaName = alphaName;
        hasAlpha = true;
        mipCount = mips;
        alphaMipCount = alphaMips;
        
        if(mipCount > 0) {
            useMipmaps = true;
        } else {
            useMipmaps = false;
        }
    }
    
    /**
     * The alpha file is expected under name followed by "alpha" and is loaded only when hasAlpha
     * is true. mipsv sets the colour mip count, while the alpha texture gets a single level.
     */
    public CompressedTexture(String name, boolean hasAlpha, int mipsv) {
        type = TextureType.CompressedTexture;
        textureId = 0;
        alphaTextureId = 0;
        contextId = -1;
        mipLevels = 0;
        this.hasAlpha = false;
        useMipmaps = true;
        wrapRepeat = false;
        fileMapped = false;
        mapName = null;
        skipFirstMip = false;
        assetsFlag = false;
        this.name = name;
        alphaName = name + "alpha";
        this.hasAlpha = hasAlpha;
        mipCount = mipsv;
        alphaMipCount = 0;
        
        if(mipCount > 0) {
            useMipmaps = true;
        } else {
            useMipmaps = false;
        }
    }
    
    /**
     * Generates a handle, binds it on the active unit, sets filtering and wrap mode, and then
     * loads the data. Without mipmaps only the file called name itself is loaded, as level 0. If
     * glGenTextures yields 0, nothing is loaded and 0 is returned.
     */
    private int createTexture(String name) {
        int[] textures = new int[1];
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
            if(useMipmaps) {
                uploadMipmaps(name);
            } else {
                loadMipLevel(name, 0);
            }
        } else {
            Log.v("BitmapTexture", "textureHandle is 0!");
        }
        return textures[0];
    }
    
    /**
     * Takes no texture handle, so it relies on createTexture having bound the target texture
     * first.
     */
    private void loadMipLevel(String name, int mip) {
        BitmapManager.loadEtcTexture("com.ralretro.kings_ru:drawable/", name, mip, AppContext.getResources(), assetsFlag);
    }
    
    private void uploadMipmaps(String name) {
        // Number of leading mip levels that are not loaded
        int level = 0;
        // At scale above 1 the largest level is dropped and the rest shift down, unless the
        // texture is high quality. With mipLevels 5 and scale 2, files _mip_1 to _mip_4 load as
        // levels 0 to 3.
        if(MaterialManager.scale > 1 && !highQuality) {
            level++;
        }
        // skipFirstMip drops one more level on top of the scale rule. With mipLevels 5, scale 2
        // and skipping, level is 2 and files _mip_2 to _mip_4 become levels 0 to 2. When level
        // reaches mipLevels or more, no file is loaded at all.
        if(skipFirstMip) {
            level++;
        }
        // The map keys are file names ending in .pkm, and each value is the level that file fills.
        // name is passed alongside the map in one archive call.
        if(fileMapped) {
            HashMap mapping = new HashMap();
            int i = 0;
            while(i < mipLevels - level) {
                mapping.put(name + "_mip_" + (i + level) + ".pkm", i);
                i++;
            }
            BitmapManager.loadEtcTextureArchive("com.ralretro.kings_ru:drawable/", name, AppContext.getResources(), mapping);
        } else {
            int i = 0;
            while(i < mipLevels - level) {
                loadMipLevel(name + "_mip_" + (i + level), i);
                i++;
            }
        }
    }
    
    /**
     * Only takes effect when BitmapManager.useZipArchives is set. Returns this so calls can be
     * chained.
     */
    public CompressedTexture enableAssets() {
        if(BitmapManager.useZipArchives) {
            assetsFlag = true;
        }
        return this;
    }
    
    @Override
    public void setBatching(boolean batching) {
        wrapRepeat = batching;
    }
    
    /**
     * Switches uploadMipmaps to the single archive load. Returns this for chaining.
     */
    public CompressedTexture enableFileMap() {
        fileMapped = true;
        mapName = new String(name);
        return this;
    }
    
    /**
     * A high quality texture keeps its largest mip level on small screens too.
     */
    public void setHighQuality(boolean value) {
        highQuality = value;
    }
    
    /**
     * Like setHighQuality, this is read by uploadMipmaps, so it applies from the next rebuild.
     */
    public void setSkipFirstMip(boolean value) {
        skipFirstMip = value;
    }
    
    @Override
    public void bind() {
        if(contextId != ContextManager.getResetCount()) {
            prepare();
        }
        // Colour goes on unit 0 and alpha on unit 1. Unit 0 is left active, so later binds by
        // other code land there.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        if(hasAlpha) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, alphaTextureId);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        }
    }
    
    @Override
    public String getName() {
        return name;
    }
    
    /**
     * The colour texture is built with mipCount, and then the fields are overwritten for the alpha
     * texture. After prepare, useMipmaps and mipLevels therefore describe the alpha texture when
     * there is one. Returns the colour handle whether or not anything was rebuilt.
     */
    @Override
    public int prepare() {
        if(contextId != ContextManager.getResetCount()) {
            if(mipCount > 0) {
                useMipmaps = true;
                mipLevels = mipCount;
            } else {
                useMipmaps = false;
            }
            textureId = createTexture(name);
            if(hasAlpha) {
                if(alphaMipCount > 0) {
                    useMipmaps = true;
                    mipLevels = alphaMipCount;
                } else {
                    useMipmaps = false;
                }
                alphaTextureId = createTexture(alphaName);
            }
            contextId = ContextManager.getResetCount();
        }
        return textureId;
    }
    
    @Override
    public void unbind() {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        if(hasAlpha) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        }
    }
    
    /**
     * Queues each non-zero handle to GlBufferUtil only while it belongs to the current context.
     * Handles from an earlier context are left alone.
     */
    @Override
    public void finalize() {
        try {
            super.finalize();
            if(textureId != 0 && contextId == ContextManager.getResetCount()) {
                GlBufferUtil.queueTexture(textureId);
            }
            if(alphaTextureId != 0 && contextId == ContextManager.getResetCount()) {
                GlBufferUtil.queueTexture(alphaTextureId);
            }
        } catch(Throwable t) {
            Log.e("Material", "finalize(): " + t.getMessage());
        }
    }
    
    @Override
    public int getSize() {
        return textureId;
    }
    
    @Override
    public int getOwner() {
        return contextId;
    }
    
    /**
     * Includes the alpha handle in the single glDeleteTextures call only when it is non-zero, then
     * lowers contextId so the next bind rebuilds both textures.
     */
    @Override
    public void dispose() {
        if(contextId == ContextManager.getResetCount()) {
            int[] textures;
            if(alphaTextureId != 0) {
                textures = new int[] { textureId, alphaTextureId };
            } else {
                textures = new int[1];
                textures[0] = textureId;
            }
            GLES20.glDeleteTextures(textures.length, textures, 0);
            --contextId;
        }
    }
}
