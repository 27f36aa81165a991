/*
 * Wraps one drawable resource, looked up by name, as a GL ES 2.0 texture that is rebuilt whenever
 * its stored context id differs from ContextManager.getResetCount(). bind and prepare both make
 * that check. The first bind decodes the image with loadBitmap, uploads it with filters, a wrap
 * mode and optional mipmaps, records the current reset count and recycles the bitmap. Later binds
 * only bind textureId, until the count changes or dispose lowers contextId; then the image is
 * decoded from the resource again. GroupTexture also uses loadBitmap, getBitmap and releaseBitmap
 * to copy pixels into its atlas.
 */
package tordania.texture;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import com.garranor.BitmapManager;

import errorlog.ErrorFile;

import tordania.core.AppContext;
import tordania.core.ContextManager;
import tordania.core.GlBufferUtil;
import tordania.core.Log2;
import tordania.material.Material;
import tordania.material.MaterialManager;
import tordania.material.TextureType;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class BitmapTexture implements Material {
    protected String name;
    private TextureType type;
    private int resourceId;
    private int textureId;
    /**
     * Reset count at which textureId was made. It starts at -1, and dispose lowers it, so in both
     * cases the next bind rebuilds.
     */
    private int contextId;
    protected Bitmap bitmap;
    private boolean wrapRepeat;
    /**
     * When true, prepare copies the pixels one by one into an RGBA byte buffer instead of handing
     * the Bitmap to GLUtils.
     */
    private boolean manualPixelCopy;
    private boolean useMipmaps;
    protected boolean downsample;
    private int minFilter;
    private int magFilter;
    
    public BitmapTexture(String name) {
        this(name, false, true);
    }
    
    public BitmapTexture(String name, boolean manualPixelCopy) {
        this(name, manualPixelCopy, true);
    }
    
    public BitmapTexture(String name, boolean manualPixelCopy, boolean useMipmaps) {
        type = TextureType.BitmapTexture;
        textureId = 0;
        contextId = -1;
        bitmap = null;
        wrapRepeat = false;
        this.manualPixelCopy = false;
        this.useMipmaps = true;
        downsample = true;
        minFilter = GLES20.GL_LINEAR;
        magFilter = GLES20.GL_LINEAR;
        this.name = name;
        // getIdentifier returns 0 when no drawable has this name. loadBitmap then fails in
        // openRawResource and only logs the error.
        resourceId = AppContext.getResources().getIdentifier("com.ralretro.kings_ru:drawable/" + name, null, null);
        this.manualPixelCopy = manualPixelCopy;
        this.useMipmaps = useMipmaps;
    }
    
    /**
     * prepare calls this after every upload, so the next rebuild decodes the image from the
     * resource again.
     */
    public void releaseBitmap() {
        BitmapManager.recycleBitmap(bitmap);
        bitmap = null;
    }
    
    /**
     * prepare uploads this bitmap as is and then passes it to BitmapManager.recycleBitmap through
     * releaseBitmap.
     */
    public void setBitmap(Bitmap b) {
        bitmap = b;
    }
    
    @Override
    public void setBatching(boolean batching) {
        wrapRepeat = batching;
    }
    
    /**
     * Decodes only when no bitmap is held. With downsample on, inSampleSize takes
     * MaterialManager.scale, so at scale 2 a 512 by 256 drawable decodes to 256 by 128. Any decode
     * failure is logged and leaves bitmap null.
     */
    public void loadBitmap() {
        if(bitmap == null) {
            InputStream inputStream = null;
            try {
                try {
                    inputStream = AppContext.getResources().openRawResource(resourceId);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    if(downsample) {
                        options.inSampleSize = MaterialManager.scale;
                    } else {
                        options.inSampleSize = 1;
                    }
                    bitmap = BitmapManager.decodeStream(inputStream, null, options);
                } catch(Exception ex2) {
                    ErrorFile.logger.log(ex2);
                    try {
                        throw new Exception("Bitmap not found. Bitmap name: " + name);
                    } catch(Exception ex) {
                        ex.printStackTrace();
                        ErrorFile.logger.log(ex2);
                    }
                }
            } finally {
                try {
                    inputStream.close();
                } catch(IOException e) {
                    Log.e("Material", "Failed to create texture from bitmap " + name);
                    e.printStackTrace();
                    ErrorFile.logger.log(e);
                }
            }
        }
    }
    
    @Override
    public void bind() {
        // Rebuilds lazily when the GL context has been reset since the last upload, or when
        // dispose has run.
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
     * Returns textureId unchanged when it is current. Otherwise it builds a new texture and
     * returns its handle, which is 0 when glGenTextures yields 0 or when any step throws.
     */
    @Override
    public int prepare() {
        if(contextId != ContextManager.getResetCount()) {
            int[] textures = new int[1];
            try {
                loadBitmap();
                GLES20.glGenTextures(1, textures, 0);
                if(textures[0] != 0) {
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
                    // With mipmaps the minifying filter is forced to GL_LINEAR_MIPMAP_NEAREST and
                    // minFilter is ignored. The mipmap chain is generated only after level 0 has
                    // been uploaded.
                    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, useMipmaps ? GLES20.GL_LINEAR_MIPMAP_NEAREST: minFilter);
                    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, magFilter);
                    if(wrapRepeat) {
                        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
                        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
                    } else {
                        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
                        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
                    }
                    if(manualPixelCopy) {
                        int width = bitmap.getWidth();
                        int height = bitmap.getHeight();
                        // Four bytes per pixel in R, G, B, A order, matching GL_RGBA with
                        // GL_UNSIGNED_BYTE. A 64 by 32 bitmap needs 8192 bytes, filled row by row
                        // from the top.
                        ByteBuffer buf = ByteBuffer.allocateDirect(height * width * 4);
                        buf.order(ByteOrder.nativeOrder());
                        byte[] row = new byte[4];
                        int i = 0;
                        while(i < bitmap.getHeight()) {
                            int j = 0;
                            while(j < bitmap.getWidth()) {
                                int color = bitmap.getPixel(j, i);
                                row[0] = (byte)Color.red(color);
                                row[1] = (byte)Color.green(color);
                                row[2] = (byte)Color.blue(color);
                                row[3] = (byte)Color.alpha(color);
                                buf.put(row);
                                ++j;
                            }
                            ++i;
                        }
                        // Rewinds after the puts, because glTexImage2D reads from the buffer's
                        // current position.
                        buf.position(0);
                        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, bitmap.getWidth(), bitmap.getHeight(), 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buf);
                    } else {
                        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
                    }
                    if(useMipmaps) {
                        GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
                    }
                } else {
                    Log.v("BitmapTexture", "textureHandle is 0!");
                }
                // The reset count and handle are stored even when the handle is 0, so a failed
                // glGenTextures is not retried until the next reset. The bitmap is freed only
                // after the upload.
                contextId = ContextManager.getResetCount();
                releaseBitmap();
                textureId = textures[0];
            } catch(Exception e) {
                if(textures[0] != 0) {
                    GLES20.glDeleteTextures(1, textures, 0);
                    textures[0] = 0;
                }
                Log2.error(this.getClass(), "Error creating material " + name);
                e.printStackTrace();
                ErrorFile.logger.log(e);
            }
            return textures[0];
        }
        return textureId;
    }
    
    @Override
    public void unbind() {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }
    
    /**
     * Runs on the finalizer thread. A texture that still belongs to the current context is
     * therefore handed to GlBufferUtil.queueTexture instead of being deleted here with GLES calls.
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
     * Returns the GL texture handle, not a byte size. MultibitmapTexture binds whatever this
     * returns.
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
     * Deletes the texture only if it was made in the current context. Lowering contextId makes it
     * differ from the reset count, so a later bind rebuilds from the resource.
     */
    @Override
    public void dispose() {
        if(contextId == ContextManager.getResetCount()) {
            GLES20.glDeleteTextures(1, new int[]{ textureId }, 0);
            --contextId;
        }
    }
    
    public Bitmap getBitmap() {
        return bitmap;
    }
}
