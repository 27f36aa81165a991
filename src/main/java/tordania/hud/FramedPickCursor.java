/*
 * Draws an animated pick marker as two half-height quads lying flat on the XZ plane: a back half
 * from minus half height to zero in z, and a front half from zero to plus half height. Both quads
 * share one transform, so show moves them together and the sweep applied to that transform affects
 * both. The frame animation attached to the back mesh switches the back texture, and each front
 * draw copies the same frame index from bottomFrames so the halves stay in step. setFrames must
 * run before render or renderSecondary, because both read bottomFrames and the animation, which
 * start out null.
 */
package tordania.hud;

import com.badlogic.gdx.backends.android.AndroidGL20;

import tordania.camera.Camera;
import tordania.core.AppContext;
import tordania.effect2.FrameAnimation;
import tordania.effect2.LinearSweep;
import tordania.g.mesh.QuadMesh;
import tordania.light.Light;
import tordania.math.Axis;
import tordania.transform.PointRotationY;
import tordania.transform.Transform;

import java.nio.Buffer;

/**
 * Renders an animated HUD icon to indicate the pick position, split into back and front halves.
 * Placed by world coordinates (x,z).
 */
public class FramedPickCursor extends AbstractPickCursor {
    private float lift;
    private QuadMesh backMesh;
    private QuadMesh frontMesh;
    private FrameAnimation animation;
    private LinearSweep sweep;
    /**
     * Texture handles for the back half, in animation order.
     */
    private int[] topFrames;
    /**
     * Front-half handles, read at the index the animation reports, so this array needs an entry
     * for every index the animation can return.
     */
    private int[] bottomFrames;

    /**
     * Creates the back and front halves of the cursor with the given dimensions.
     *
     * @param width  of the quad
     * @param height of the quad
     */
    public FramedPickCursor(float width, float height) {
        this.lift = 0.25f * height;

        float halfWidth = width * 0.5f;
        float halfHeight = height * 0.5f;

        // Each half starts as a full-width, half-height quad, and its vertex positions are then
        // overwritten below.
        this.backMesh = new QuadMesh(width, height * 0.5f, 1.0f, 1.0f, null, true, true);

        ((Buffer) this.backMesh.getFlags().vertices.buffer).position(0);
        this.backMesh.getFlags().vertices.buffer.put(new float[]{
                -halfWidth, 0, 0,
                halfWidth, 0, -halfHeight,
                -halfWidth, 0, -halfHeight,
                halfWidth, 0, 0});
        ((Buffer) this.backMesh.getFlags().vertices.buffer).position(0);

        this.backMesh.getFlags().clearHostCopies();

        this.frontMesh = new QuadMesh(width, height * 0.5f, 1.0f, 1.0f, null, true, true);

        ((Buffer) this.frontMesh.getFlags().vertices.buffer).position(0);
        this.frontMesh.getFlags().vertices.buffer.put(new float[]{
                -halfWidth, 0, halfHeight,
                halfWidth, 0, 0,
                -halfWidth, 0, 0,
                halfWidth, 0, halfHeight});
        ((Buffer) this.frontMesh.getFlags().vertices.buffer).position(0);

        this.frontMesh.getFlags().clearHostCopies();

        // With depth testing off, the halves draw over whatever is already in the frame, so which
        // pass draws them decides what covers what.
        this.backMesh.getFlags().depthTestEnabled = false;
        this.frontMesh.getFlags().depthTestEnabled = false;

        this.backMesh.setTransform(new PointRotationY(0, 0, 0, 0));
        // The front shares the back's transform object, so show positions only the back transform
        // and both halves move.
        this.frontMesh.setTransform(this.backMesh.getTransform());

        this.backMesh.getMaterial().setName("PickingCircle2d back");
        this.frontMesh.getMaterial().setName("PickingCircle2d front");

        this.frontMesh.getFlags().clearHostCopies();
        this.backMesh.getFlags().clearHostCopies();

        // Runs between 0.95 and 1.05 at rate 0.0001, and ping-pong mode reverses at either bound.
        this.sweep = new LinearSweep(0.95f, 1.05f, 0.0001f);
        this.sweep.setPingPong(true);
    }


    @Override
    public void hide() {
        // Both materials are hidden but the shared position is kept, so the next show only needs
        // new coordinates.
        this.backMesh.getMaterial().setVisible(false);
        this.frontMesh.getMaterial().setVisible(false);

        active = false;
    }

    @Override
    public void show(float _x, float _z) {
        // Height is fixed at 0, so only x and z place the cursor.
        this.backMesh.getTransform().setPosition(_x, 0, _z);
        this.backMesh.getMaterial().setVisible(true);
        this.frontMesh.getMaterial().setVisible(true);

        active = true;
    }


    @Override
    public void renderMain(AndroidGL20 _gl, Camera camera, Light lighting) {
        if (this.sweep != null) {
            this.sweep.apply(this.backMesh.getTransform());
            // After the sweep, the front's scale is set to the back's X-axis scale, which keeps
            // both halves the same size.
            this.frontMesh.getTransform().setScale(this.backMesh.getTransform().getScale(Axis.X));
        }

        this.backMesh.render(_gl, camera, lighting);
    }

    /**
     * Supply the texture handles of the animation frames, create the animation.
     *
     * @param defaultTop    texture handles of the back half frames
     * @param defaultBottom texture handles of the front half frames
     */
    public void setFrames(int[] defaultTop, int[] defaultBottom) {
        // Element 0 of each array is the starting texture, so both arrays must hold at least one
        // handle.
        this.backMesh.getMaterial().setTextureHandle(defaultTop[0]);
        this.frontMesh.getMaterial().setTextureHandle(defaultBottom[0]);

        this.topFrames = defaultTop;
        this.bottomFrames = defaultBottom;

        // The animation runs over topFrames for the back material and is attached only to the back
        // mesh. The front half has no animation of its own and follows this one's frame index.
        this.animation = new FrameAnimation(this.topFrames, 75, this.backMesh.getMaterial());
        this.backMesh.attach(this.animation);
    }

    @Override
    public void render(AndroidGL20 _gl, Camera camera, Light lighting) {
        if (this.sweep != null) {
            this.sweep.apply(this.backMesh.getTransform());
        }

        this.backMesh.render(_gl, camera, lighting);

        // Fails with a null reference if setFrames has not been called yet.
        this.frontMesh.getMaterial().setTextureHandle(this.bottomFrames[this.animation.getFrame()]);
        this.frontMesh.render(_gl, camera, lighting);
    }

    @Override
    public void setTransform(Transform transform) {
    }

    @Override
    public Transform getTransform() {
        return null;
    }

    @Override
    public void renderSecondary(AndroidGL20 _gl, Camera camera, Light lighting) {
        this.frontMesh.getMaterial().setTextureHandle(this.bottomFrames[this.animation.getFrame()]);
        this.frontMesh.render(_gl, camera, lighting);
    }

    /**
     * Loads every frame texture, then uploads both meshes.
     */
    @Override
    public void update() {
        /**
         * Load any existing frames now.
         */
        if (this.topFrames != null) {
            // Each frame handle is loaded through the texture store before the meshes upload.
            // Arrays are null before setFrames, and the null checks skip them.
            for (int i = 0; i < this.topFrames.length; i++) {
                AppContext.getTextures().loadMaterial(this.topFrames[i]);
            }
        }

        if (this.bottomFrames != null) {
            for (int i = 0; i < this.bottomFrames.length; i++) {
                AppContext.getTextures().loadMaterial(this.bottomFrames[i]);
            }
        }

        // Uploads both meshes after their textures are loaded.
        this.backMesh.update();
        this.frontMesh.update();
    }
}
