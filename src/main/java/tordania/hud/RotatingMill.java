/*
 * Draws a loaded mill model with a compressed texture and turns it continuously while it lies
 * inside the camera frustum. setTransform must run before render: it stores the transform, builds
 * a frustum cull volume from the transform's values, scales the transform by 1.5 and sets ZYX
 * rotation order on Euler transforms. Each visible render lowers the transform's value at index 5
 * by the elapsed time, capped per frame, then draws and records the time. Frames outside the
 * frustum leave the stored time alone, so the next visible frame uses the capped step.
 */
package tordania.hud;

import com.badlogic.gdx.backends.android.AndroidGL20;

import tordania.io.ModelLoader;
import tordania.camera.Camera;
import tordania.core.GameUtil;
import tordania.culling.CullVolume;
import tordania.culling.FrustumCullVolume;
import tordania.effect.Renderable;
import tordania.effect2.Motion;
import tordania.graphics.buffer.MeshRenderer;
import tordania.graphics.buffer.RenderState;
import tordania.graphics.buffer.SceneNode;
import tordania.light.Light;
import tordania.math.RotationOrder;
import tordania.texture.CompressedTexture;
import tordania.transform.EulerTransform;
import tordania.transform.Transform;

public class RotatingMill implements SceneNode {
    private Transform transform = null;
    private Renderable renderable = null;
    /**
     * Stays null until setTransform runs, and until then isVisible treats the mill as visible.
     */
    protected CullVolume cullVolume = null;

    private long lastTime;

    /**
     * Spinning mill model.
     */
    public RotatingMill() {
        this.renderable = new ModelLoader().loadModel("mill", false);
        this.renderable.getMaterial().setTexture(new CompressedTexture("mill", false, 9));
        this.renderable.getFlags().clearHostCopies();
        this.renderable.getFlags().blendEnabled = false;

        this.lastTime = GameUtil.getLastFrameTime();
    }


    @Override
    public void attach(CullVolume cullVolume) {

    }

    @Override
    public void attach(Motion animation) {

    }

    protected boolean isVisible(Camera camera) {
        if (this.cullVolume != null) {
            return this.cullVolume.isVisible(camera.getFrustum());
        }

        return true;
    }

    @Override
    public void render(AndroidGL20 _gl, Camera camera, Light lighting) {
        if (isVisible(camera)) {
            // The step is elapsed time times 0.02, so 100 units give 2. The cap of 10 stops a long
            // gap, such as time spent outside the frustum, from causing a sudden jump.
            float frame = ((float) (GameUtil.getLastFrameTime() - this.lastTime) * 0.02f);
            frame = frame > 10f ? 10f : frame;

            this.transform.getValues()[5] -= (frame);

            // Once the value passes -360 it wraps to 0, so it stays within one turn.
            if (this.transform.getValues()[5] <= -360f) {
                this.transform.getValues()[5] = 0;
            }

            this.renderable.getFlags().draw(_gl, this.renderable.getMaterial(), this.transform, camera, lighting);

            this.lastTime = GameUtil.getLastFrameTime();
        }
    }

    @Override
    public void setTransform(Transform transform) {
        // The cull volume is built from the transform's value array before the scale is set. It is
        // created again on every call, so it always matches the latest transform.
        this.cullVolume = new FrustumCullVolume(transform.getValues(), 1.5f);

        this.transform = transform;
        this.transform.setScale(1.5f);

        if (this.transform instanceof EulerTransform) {
            ((EulerTransform) this.transform).rotationOrder = RotationOrder.ZYX;
        }
    }

    @Override
    public Transform getTransform() {
        return this.transform;
    }

    @Override
    public MeshRenderer getFlags() {
        return renderable.getFlags();
    }

    @Override
    public RenderState getMaterial() {
        return renderable.getMaterial();
    }

    @Override
    public void update() {
        // Uploads the model's buffers using its material.
        this.renderable.getFlags().uploadBuffers(renderable.getMaterial());
    }
}
