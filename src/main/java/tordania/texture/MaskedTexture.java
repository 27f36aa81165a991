/*
 * Builds three ETC-compressed textures, a base, a mask and a third one, and binds them to texture
 * units 0, 1 and 2 as one material. prepare rebuilds all three whenever contextId differs from
 * ContextManager.getResetCount(). Before each createTexture call it sets the shared hasMipmaps and
 * mipLevels fields from that texture's own mip count, since createTexture and uploadMipmaps read
 * those fields instead of taking arguments. Mip files follow the same name_mip_k naming as in
 * CompressedTexture, but the largest level is always dropped when MaterialManager.scale exceeds 1.
 * The name, handle and owner are reported from the base texture.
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

public class MaskedTexture implements Material {
    private String currentName;
    private TextureType type;
    private boolean fileMapped;
    private boolean assetsFlag;
    private int baseTextureId;
    private int secondTextureId;
    private int thirdTextureId;
    /**
     * Mip file counts for the base, mask and third textures. Zero or less means one level loaded
     * from the plain name.
     */
    private int baseMipCount;
    private int secondMipCount;
    private int thirdMipCount;
    /**
     * Level count of the texture being built, set by prepare before each createTexture call.
     */
    private int mipLevels;
    private String baseName;
    private String maskName;
    private String thirdName;
    /**
     * Reset count at which the three textures were made. It starts at -1, and dispose lowers it.
     */
    private int contextId;
    private boolean hasMipmaps;
    private boolean wrapRepeat;
    
    public MaskedTexture(String baseName, String maskName, String thirdName, int baseMips, int maskMips, int thirdMips) {
        type = TextureType.MaskedTexture;
        fileMapped = false;
        assetsFlag = false;
        baseTextureId = 0;
        secondTextureId = 0;
        thirdTextureId = 0;
        mipLevels = 0;
        contextId = -1;
        hasMipmaps = false;
        wrapRepeat = false;
        this.baseName = baseName;
        this.maskName = maskName;
        this.thirdName = thirdName;
        baseMipCount = baseMips;
        secondMipCount = maskMips;
        thirdMipCount = thirdMips;
    }
    
    /**
     * Binds the new handle on the active unit before loading, because the loaders receive no
     * handle. Returns 0 and loads nothing if glGenTextures yields 0.
     */
    private int createTexture(String name) {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        if(textures[0] != 0) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, hasMipmaps ? GLES20.GL_LINEAR_MIPMAP_NEAREST: GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            if(wrapRepeat) {
                GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
                GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
            } else {
                GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
                GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            }
            if(hasMipmaps) {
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
     * Takes no texture handle, so it depends on createTexture having bound the target first.
     */
    private void loadMipLevel(String name, int mip) {
        BitmapManager.loadEtcTexture("com.ralretro.kings_ru:drawable/", name, mip, AppContext.getResources(), assetsFlag);
    }
    
    private void uploadMipmaps(String name) {
        // Number of leading mip levels that are not loaded
        int level = 0;
        // At scale above 1 the first file is skipped. With mipLevels 4, files _mip_1 to _mip_3
        // load as levels 0 to 2, and a single mip file at scale 2 loads nothing.
        if(MaterialManager.scale > 1) {
            level++;
        }
        if(fileMapped) {
            // Each key is a .pkm file name and its value is the level that file fills. All levels
            // go through one archive call.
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
     * Only sets assetsFlag when BitmapManager.useZipArchives is on. It applies from the next
     * rebuild and returns this for chaining.
     */
    public MaskedTexture enableAssets() {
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
     * Leaves unit 2 active afterwards, while unbind returns to unit 0.
     */
    @Override
    public void bind() {
        if(contextId != ContextManager.getResetCount()) {
            prepare();
        }
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, baseTextureId);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, secondTextureId);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, thirdTextureId);
    }
    
    @Override
    public String getName() {
        return baseName;
    }
    
    /**
     * The three builds run in a fixed order, and each one resets hasMipmaps and mipLevels first,
     * so no texture uses the previous one's mip settings. Returns the base handle whether or not
     * anything was rebuilt.
     */
    @Override
    public int prepare() {
        if(contextId != ContextManager.getResetCount()) {
            if(baseMipCount > 0) {
                hasMipmaps = true;
                mipLevels = baseMipCount;
                currentName = baseName;
            } else {
                hasMipmaps = false;
            }
            baseTextureId = createTexture(baseName);
            if(secondMipCount > 0) {
                hasMipmaps = true;
                mipLevels = secondMipCount;
                currentName = maskName;
            } else {
                hasMipmaps = false;
            }
            secondTextureId = createTexture(maskName);
            if(thirdMipCount > 0) {
                hasMipmaps = true;
                mipLevels = thirdMipCount;
                currentName = thirdName;
            } else {
                hasMipmaps = false;
            }
            thirdTextureId = createTexture(thirdName);
            contextId = ContextManager.getResetCount();
        }
        return baseTextureId;
    }
    
    @Override
    public void unbind() {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    }
    
    /**
     * Queues only non-zero handles, and only while they belong to the current context.
     */
    @Override
    public void finalize() {
        try {
            super.finalize();
            if(contextId == ContextManager.getResetCount()) {
                if(baseTextureId != 0) {
                    GlBufferUtil.queueTexture(baseTextureId);
                }
                if(secondTextureId != 0) {
                    GlBufferUtil.queueTexture(secondTextureId);
                }
                if(thirdTextureId != 0) {
                    GlBufferUtil.queueTexture(thirdTextureId);
                }
            }
        } catch(Throwable t) {
            Log.e("Material", "finalize(): " + t.getMessage());
        }
    }
    
    @Override
    public int getSize() {
        return baseTextureId;
    }
    
    @Override
    public int getOwner() {
        return contextId;
    }
    
    /**
     * Deletes all three handles in one call, including any that are 0, which glDeleteTextures
     * ignores. Then it lowers contextId so the next bind rebuilds.
     */
    @Override
    public void dispose() {
        if(contextId == ContextManager.getResetCount()) {
            GLES20.glDeleteTextures(3, new int[] { baseTextureId, secondTextureId, thirdTextureId }, 0);
            --contextId;
        }
    }
}
