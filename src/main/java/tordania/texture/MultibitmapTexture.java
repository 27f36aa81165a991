/*
 * Combines several materials into one, placing element i on texture unit GL_TEXTURE0 + i when
 * bound. The list always holds at least the constructor's material, which supplies the name,
 * handle and owner. prepare, setBatching and dispose are forwarded to each element in list order.
 */
package tordania.texture;

import android.opengl.GLES20;

import tordania.core.ContextManager;
import tordania.material.Material;
import tordania.material.TextureType;

import java.util.ArrayList;
import java.util.List;

public class MultibitmapTexture implements Material {
    private TextureType type;
    private List textures;
    
    public MultibitmapTexture(Material texture) {
        type = TextureType.MultibitmapTexture;
        textures = new ArrayList();
        textures.add(texture);
    }
    
    public void addTexture(Material m) {
        textures.add(m);
    }
    
    @Override
    public void setBatching(boolean batching) {
        int i = 0;
        while(i < textures.size()) {
            ((Material)textures.get(i)).setBatching(batching);
            ++i;
        }
    }
    
    /**
     * An element is prepared only when its owner differs from the reset count. Unit i is selected
     * again before binding, so the handle from getSize lands on unit i whatever the element's
     * prepare left active.
     */
    @Override
    public void bind() {
        int i = 0;
        while(i < textures.size()) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
            if(((Material)textures.get(i)).getOwner() != ContextManager.getResetCount()) {
                ((Material)textures.get(i)).prepare();
            }
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, ((Material)textures.get(i)).getSize());
            ++i;
        }
    }
    
    @Override
    public String getName() {
        return ((Material)textures.get(0)).getName();
    }
    
    /**
     * Calls every element's prepare. The texture classes in this package return early from prepare
     * when they are already current.
     */
    @Override
    public int prepare() {
        int i = 0;
        while(i < textures.size()) {
            ((Material)textures.get(i)).prepare();
            ++i;
        }
        return ((Material)textures.get(0)).getSize();
    }
    
    /**
     * Elements that switch units themselves may leave another unit active, so unit 0 is restored
     * at the end.
     */
    @Override
    public void unbind() {
        int i = 0;
        while(i < textures.size()) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
            ((Material)textures.get(i)).unbind();
            ++i;
        }
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    }
    
    @Override
    public int getSize() {
        return ((Material)textures.get(0)).getSize();
    }
    
    @Override
    public int getOwner() {
        return ((Material)textures.get(0)).getOwner();
    }
    
    @Override
    public void dispose() {
        int i = 0;
        while(i < textures.size()) {
            ((Material)textures.get(i)).dispose();
            ++i;
        }
    }
}
