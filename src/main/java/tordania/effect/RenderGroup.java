/*
 * Groups a fixed number of TentActor children behind one SceneNode. render forwards to each
 * non-null child's render, drawChildren forwards to renderSelect instead, and refreshChildren
 * deletes each child's mesh buffers. The attach, setTransform and update methods do nothing, and
 * the mesh, material and transform getters return null, so the group only forwards calls.
 */
package tordania.effect;

import com.badlogic.gdx.backends.android.AndroidGL20;

import errorlog.ErrorFile;
import tordania.camera.Camera;
import tordania.culling.CullVolume;
import tordania.effect2.Motion;
import tordania.graphics.buffer.MeshRenderer;
import tordania.graphics.buffer.RenderState;
import tordania.graphics.buffer.SceneNode;
import tordania.hud.TentActor;
import tordania.light.Light;
import tordania.transform.Transform;

public class RenderGroup implements SceneNode {
    protected final int count;
    protected TentActor[] children;
    
    public RenderGroup(int count) {
        this.count = count;
        this.children = new TentActor[count];
    }

    public TentActor getChild(int i) {
        // An index past the array length returns null; a negative index throws.
        return i >= children.length?null:children[i];
    }

    public void refreshChildren() {
        // One try covers the whole loop, so the first exception stops the remaining children from
        // being processed.
        try {
            for (int i = 0; i < count; i++) {
                if (children[i] != null) children[i].getFlags().deleteBuffers();
            }
        } catch (Exception e) {
            e.printStackTrace();
            ErrorFile.logger.report(e);
        }
    }

    public void setChild(int i, TentActor child) {
        // No bounds check is made; i must be within 0 to count-1.
        children[i] = child;
    }

    public void drawChildren(AndroidGL20 gl, Camera cam, Light light) {
        for (int i = 0; i < count; i++) {
            if (children[i] != null) children[i].renderSelect(gl, cam, light);
        }
    }

    @Override
    public void attach(CullVolume p_cullingVolume) {}

    @Override
    public void attach(Motion p_renderListener) {}

    @Override
    public void render(AndroidGL20 gl, Camera cam, Light light) {
        for (int i = 0; i < count; i++) {
            if (children[i] != null) children[i].render(gl, cam, light);
        }
    }

    @Override
    public void setTransform(Transform p_texture) {}

    @Override
    public MeshRenderer getFlags() {
        return null;
    }

    @Override
    public RenderState getMaterial() {
        return null;
    }

    @Override
    public void update() {}

    @Override
    public Transform getTransform() {
        return null;
    }
}
