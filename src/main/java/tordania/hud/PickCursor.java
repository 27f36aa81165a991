/*
 * Draws a pick marker from two full-size quads that share one transform: the back quad in
 * renderMain and the front quad in renderSecondary, while render draws nothing. Each renderMain
 * first updates a private directional light whose intensity pulses over time, and, unless
 * stopPulse was called, a scale pulse between 0.95 and 1.05. renderSecondary reuses that scale, so
 * it should follow renderMain in the same frame. Both passes set the blend function to the
 * configured source factor with one minus source alpha, and both draw with the private light
 * instead of the lighting passed in. When shader support reports lighting disabled, both meshes
 * switch to the unlit textured shader and the intensity pulse is skipped.
 */
package tordania.hud;

import android.opengl.GLES20;

import com.badlogic.gdx.backends.android.AndroidGL20;

import tordania.camera.Camera;
import tordania.core.AppContext;
import tordania.core.GameUtil;
import tordania.g.mesh.QuadMesh;
import tordania.light.DirectionalLight;
import tordania.light.Light;
import tordania.math.Axis;
import tordania.shading.ShaderSupport;
import tordania.shader2.ShaderType;
import tordania.transform.PointRotationY;
import tordania.transform.Transform;

/**
 * Renders a pulsing HUD icon to indicate the pick position.
 * Placed by world coordinates (x,z).
 */
public class PickCursor extends AbstractPickCursor {
    private final float maxScale = 1.05f;
    private final float minScale = 0.95f;
    /**
     * At 0.00015 per unit, one swing from 0.95 to 1.05 takes about 667 units.
     */
    private final float scaleRate = 0.00015f;
    private float scale = 1f;
    private boolean growing = true;
    private boolean pulsing = true;
    private QuadMesh backMesh;
    private QuadMesh frontMesh;
    private long lastScaleTime;
    private DirectionalLight lightSource;
    /**
     * Source blend factor used in both passes. The destination factor is always one minus source
     * alpha.
     */
    private int blendSource = GLES20.GL_SRC_ALPHA;
    private boolean alphaRising = false;
    private float alphaRate = 0.003f;
    /**
     * The range runs slightly below zero and intensity is clamped at zero, so each cycle holds
     * fully dark for a short span. Going from 0 to -0.05 and back at 0.003 per unit takes about 33
     * units.
     */
    private float minAlpha = -0.05f;
    private float maxAlpha = 1.0f;
    private float alpha = 1;
    private long lastPulseTime;

    /**
     * Creates the front and back quads of the cursor with the given dimensions.
     *
     * @param width  of the quad
     * @param height of the quad
     */
    public PickCursor(float width, float height) {
        // The cursor starts active even before show is called.
        active = true;

        this.backMesh = new QuadMesh(width, height, 1.0f, 1.0f, null, true, true);
        this.frontMesh = new QuadMesh(width, height, 1.0f, 1.0f, null, true, true);
        this.lightSource = new DirectionalLight();

        this.backMesh.getFlags().depthTestEnabled = false;
        this.frontMesh.getFlags().depthTestEnabled = false;

        // One rotation object is given to both meshes, so position and scale changes reach both
        // quads.
        PointRotationY rotation = new PointRotationY(0, 0, 0, 0);
        this.backMesh.setTransform(rotation);
        this.frontMesh.setTransform(rotation);

        this.backMesh.getMaterial().setName("PickingCircle2d back");
        this.frontMesh.getMaterial().setName("PickingCircle2d front");

        this.frontMesh.getFlags().clearHostCopies();
        this.backMesh.getFlags().clearHostCopies();

        this.lastScaleTime = GameUtil.getLastFrameTime();
    }

    /**
     * Moves the scale toward the current bound, clamps it there and reverses direction. For
     * example, at 1.04 and growing, 100 elapsed units give 1.055, which is clamped to 1.05 and
     * switches to shrinking.
     */
    private void updateScale() {
        long newTime = GameUtil.getLastFrameTime();
        long frame = newTime - this.lastScaleTime;

        if (this.growing) {
            this.scale += frame * this.scaleRate;
            if (this.scale >= maxScale) {
                this.growing = false;
                this.scale = maxScale;
            }
        } else {
            this.scale -= (frame * this.scaleRate);
            if (this.scale <= minScale) {
                this.growing = true;
                this.scale = minScale;
            }
        }

        this.lastScaleTime = newTime;
    }

    private void updateIntensity() {
        if (!ShaderSupport.isLightingEnabled()) {
            // The shader is set again on every frame while lighting is off, and the early return
            // leaves alpha and the light unchanged.
            setShader(ShaderType.PerPixelTexturedShaderNoLight.getId());

            return;
        }

        long newTime = GameUtil.getLastFrameTime();

        if (this.alphaRising) {
            // The change is elapsed time times 0.003, so 100 units move alpha by 0.3.
            this.alpha = this.alpha + ((newTime - lastPulseTime) * this.alphaRate);

            if (this.alpha >= this.maxAlpha) {
                this.alpha = this.maxAlpha;
                this.alphaRising = false;
            }
        } else {
            this.alpha = this.alpha - ((newTime - lastPulseTime) * this.alphaRate);

            if (this.alpha <= this.minAlpha) {
                this.alpha = this.minAlpha;
                this.alphaRising = true;
            }
        }

        // Only the light's intensity is clamped. Alpha itself stays negative so the cycle can
        // finish its dark span.
        if (this.alpha < 0) {
            this.lightSource.intensity = 0;
        } else {
            this.lightSource.intensity = this.alpha;
        }

        lastPulseTime = newTime;
    }

    @Override
    public void hide() {
        this.backMesh.getMaterial().setVisible(false);
        this.frontMesh.getMaterial().setVisible(false);

        active = false;
    }

    @Override
    public void show(float _x, float _z) {
        // Only X and Z are set, and Y keeps whatever value the shared transform already holds.
        this.backMesh.getTransform().setPosition(Axis.X, _x);
        this.backMesh.getTransform().setPosition(Axis.Z, _z);

        this.backMesh.getMaterial().setVisible(true);
        this.frontMesh.getMaterial().setVisible(true);

        active = true;
    }

    public void setBlendSource(int blendSource) {
        this.blendSource = blendSource;
    }

    /**
     * @param backTexture  back texture handle
     * @param frontTexture front texture handle
     */
    public void setTextureHandles(int backTexture, int frontTexture) {
        this.backMesh.getMaterial().setTextureHandle(backTexture);
        this.frontMesh.getMaterial().setTextureHandle(frontTexture);
    }

    @Override
    public void renderMain(AndroidGL20 _gl, Camera camera, Light lighting) {
        updateIntensity();

        if (this.pulsing) {
            updateScale();
        }

        // Set right before the draw, so this pass uses the configured factor whatever blend state
        // earlier draws left.
        GLES20.glBlendFunc(this.blendSource, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        // Writes the pulsed scale to the shared transform before drawing.
        this.backMesh.getTransform().setScale(this.scale);
        this.backMesh.render(_gl, camera, this.lightSource);
    }

    public void setShaderName(String name) {
        // Looks up the shader id by name in the app's shader registry and applies it to both
        // quads.
        setShader(AppContext.getShaders().getShaderId(name));
    }

    public void setShader(int shaderId) {
        frontMesh.getMaterial().shaderId = shaderId;
        backMesh.getMaterial().shaderId = shaderId;
    }

    /**
     * Draws nothing, because this cursor is drawn only through renderMain and renderSecondary.
     */
    @Override
    public void render(AndroidGL20 _gl, Camera camera, Light lighting) {
    }

    @Override
    public void setTransform(Transform transform) {
        // Both meshes receive the same transform, which keeps the two halves positioned together.
        this.backMesh.setTransform(transform);
        this.frontMesh.setTransform(transform);
    }

    @Override
    public Transform getTransform() {
        return this.backMesh.getTransform();
    }

    @Override
    public boolean isActive() {
        return active;
    }

    /**
     * Freezes the size at 1. Nothing shown sets pulsing back to true, so the pulse does not
     * resume.
     */
    public void stopPulse() {
        this.pulsing = false;
        this.scale = 1.0f;
    }

    @Override
    public void renderSecondary(AndroidGL20 _gl, Camera camera, Light lighting) {
        // Sets the blend again so this pass does not depend on what was drawn between the two
        // passes.
        GLES20.glBlendFunc(this.blendSource, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        this.frontMesh.getTransform().setScale(this.scale);

        this.frontMesh.render(_gl, camera, this.lightSource);
    }

    @Override
    public void update() {
        this.backMesh.update();
        this.frontMesh.update();
    }
}
