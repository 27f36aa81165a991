/*
 * Gives pick cursors a SceneNode base with separate renderMain and renderSecondary passes, and
 * with hide and show to toggle them. The cull-volume and motion attach hooks ignore their
 * argument. getFlags and getMaterial return null, so a subclass that exposes a mesh must override
 * them.
 */
package tordania.hud;

import com.badlogic.gdx.backends.android.AndroidGL20;

import tordania.camera.Camera;
import tordania.culling.CullVolume;
import tordania.effect2.Motion;
import tordania.graphics.buffer.MeshRenderer;
import tordania.graphics.buffer.RenderState;
import tordania.graphics.buffer.SceneNode;
import tordania.light.Light;

/**
 * Base for pick cursors that are drawn in a main and a secondary pass.
 */
public abstract class AbstractPickCursor implements SceneNode {
    /**
     * Subclasses set this in show and hide, and isActive reports it.
     */
    protected boolean active = false;

    public abstract void hide();

    public abstract void show(float x, float y);

    public abstract void renderMain(AndroidGL20 gl, Camera camera, Light lighting);

    public abstract void renderSecondary(AndroidGL20 gl, Camera camera, Light lighting);

    @Override
    public void attach(CullVolume cullVolume) {

    }

    @Override
    public void attach(Motion animation) {

    }

    @Override
    public MeshRenderer getFlags() {
        return null;
    }

    @Override
    public RenderState getMaterial() {
        return null;
    }

    public boolean isActive() {
        return active;
    }
}
