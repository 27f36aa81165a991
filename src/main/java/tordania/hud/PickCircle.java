/*
 * Draws a pick marker as one quad that keeps spinning about Y, with its scale driven by a small
 * state machine held in mode. Mode 0 pulses between 0.95 and 1.05, and mode 1 grows from 0.2 after
 * the marker first appears. Mode 3 grows the marker at a new spot while a second copy, drawn
 * through pointRotation, shrinks at the old spot. Mode 2 shrinks to zero and hides, and mode 4 is
 * where the marker rests once hidden. Every step uses the time elapsed since the last advance, and
 * it runs only from render while the quad is visible.
 */
package tordania.hud;

import com.badlogic.gdx.backends.android.AndroidGL20;

import tordania.camera.Camera;
import tordania.core.GameUtil;
import tordania.effect.Renderable;
import tordania.g.mesh.QuadMesh;
import tordania.light.Light;
import tordania.math.Axis;
import tordania.transform.PointRotationY;

/**
 * Renders an HUD icon to indicate the picked position using a simple animated
 * quad that spins about the Y axis.
 */
public class PickCircle extends Renderable {
    private final float maxScale = 1.05f;
    private final float minScale = 0.95f;
    private final float scaleRate = 0.0001f;
    private final float fastScaleRate = 0.005f;
    private final float spinRate = 0.05f;
    private byte mode = 0;
    private float scale = 1f;
    private float angle = 0f;
    private float heightOffset = 0f;
    /**
     * Direction of the mode 0 pulse. Modes 1 and 3 leave it false, so the pulse starts by
     * shrinking from 1.05.
     */
    private boolean growing = true;
    private long lastUpdateTime;
    /**
     * Transform of the copy left at the previous spot during mode 3.
     */
    private PointRotationY pointRotation;

    /**
     * Creates the quad of the circle with the given dimensions.
     *
     * @param width  of the quad
     * @param height of the quad
     */
    public PickCircle(float width, float height) {
        super(new QuadMesh(width, height, 1.0f, 1.0f, null, true, true));
        this.pointRotation = new PointRotationY(0, 0, 0, 0);
        this.lastUpdateTime = GameUtil.getLastFrameTime();

        this.state.setName("PickingCircle");
    }

    private void advance() {
        long newTime = GameUtil.getLastFrameTime();
        long frame = newTime - (lastUpdateTime);

        // Spin is elapsed time times 0.05, so 20 units add 1 degree. The angle is then wrapped
        // back into the range 0 to 360.
        this.angle += ((frame * spinRate) % 360f);

        if (this.angle >= 360f) {
            this.angle = this.angle % 360f;
        }

        this.texture.setRotation(Axis.Y, this.angle);

        if (this.mode == 0) {
            if (this.growing) {
                scale += (frame * scaleRate);
                if (scale >= maxScale) {
                    growing = false;
                    scale = maxScale;
                }
            } else {
                scale -= (frame * scaleRate);
                if (scale <= minScale) {
                    growing = true;
                    scale = minScale;
                }
            }
        } else if (this.mode == 3) {
            // Mode 3 grows at 0.005 per unit, so going from 0.2 to 1.05 takes 170 units. The
            // copy's scale is 1.05 minus the main scale, which shrinks it from 0.85 to 0 over the
            // same span. Writing the angle into slot 3 keeps the copy spinning in step.
            this.scale += (frame * fastScaleRate);
            this.pointRotation.getValuesMarked(true)[3] = this.angle;

            // If the copy's value at index 1 is 2 or more, the copy also gets 0.5 plus the height
            // offset added to its scale.
            if (pointRotation.getValues()[1] < 2.0f) {
                this.pointRotation.setScale(maxScale - this.scale);
            } else {
                this.pointRotation.setScale(maxScale - this.scale + 0.5f + this.heightOffset);
            }

            if (scale >= maxScale) {
                growing = false;
                scale = maxScale;
                this.mode = 0;
            }
        } else if (this.mode == 1) {
            this.scale += (frame * fastScaleRate);
            if (scale >= maxScale) {
                growing = false;
                scale = maxScale;
                this.mode = 0;
            }
        } else if (this.mode == 2) {
            // Shrinking from 1.05 at 0.005 per unit reaches zero after 210 units. The quad is then
            // hidden, and since render advances only visible quads, mode 4 stays until the next
            // moveTo.
            this.scale -= (frame * fastScaleRate);
            if (scale <= 0) {
                growing = true;
                scale = 0;
                this.mode = 4;
                this.state.setVisible(false);
            }
        }

        // The final scale adds the height offset, plus 0.5 once the transform's value at index 1
        // is 1 or more. For example, scale 1.0 with offset 0.65 and index-1 value 1.5 gives 2.15.
        if (texture.getValues()[1] < 1.0f) {
            this.texture.setScale(scale + this.heightOffset);
        } else {
            this.texture.setScale(scale + 0.5f + this.heightOffset);
        }

        lastUpdateTime = newTime;
    }

    public void moveTo(float _x, float _y, float _z) {
        // Targets within half a unit of the origin on both x and z get a 0.65 scale boost.
        if (Math.abs(_x) < 0.5f && Math.abs(_z) < 0.5f) {
            this.heightOffset = 0.65f;
        } else {
            this.heightOffset = 0.0f;
        }

        // A hidden marker reappears growing from 0.2 in mode 1. A visible one first copies its
        // current transform into pointRotation, so the old spot can shrink away in mode 3.
        if (!state.isVisible()) {
            this.scale = 0.2f;
            mode = 1;
            state.setVisible(true);
            this.texture.setPosition(_x, _y, _z);
        } else {
            this.scale = 0.2f;
            mode = 3;
            pointRotation.copyFrom(this.texture);
            this.texture.setPosition(_x, _y, _z);
        }

        // Resetting the time stops the next advance from counting time that passed before this
        // move.
        this.lastUpdateTime = GameUtil.getLastFrameTime();
    }

    @Override
    public void render(AndroidGL20 gl, Camera camera, Light lighting) {
        if (this.state.isVisible()) {
            advance();
        }

        this.mesh.draw(gl, this.state, this.texture, camera, lighting);

        // While re-triggered, also draw the shrinking copy at the previous position.
        if (mode == 3) {
            this.mesh.draw(gl, this.state, this.pointRotation, camera, lighting);
        }
    }

    /**
     * Has an effect only while the quad is visible, because a hidden quad is not advanced. A later
     * moveTo overwrites the mode.
     */
    public void deselect() {
        this.mode = 2;
    }

    @Override
    public void update() {
        this.mesh.uploadBuffers(state);
    }
}
