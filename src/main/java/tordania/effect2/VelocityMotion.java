/*
 * Moves a transform along one axis at a fixed rate, scaled by the time since the previous apply.
 * Each call takes the last frame time, translates by elapsed milliseconds times speed, and stores
 * that time for the next call; for example speed 0.01 over 50 ms moves 0.5 units. An optional
 * second axis moves in the same step by its own speed.
 */
package tordania.effect2;

import tordania.core.GameUtil;
import tordania.math.Axis;
import tordania.transform.Transform;

/**
 * Moves an object along an axis at a fixed speed.
 */
public class VelocityMotion implements Motion {

    private float speed;
    private float secondSpeed;
    private boolean active;
    private Axis axis;
    private Axis secondAxis = null;
    private long lastTime;

    /**
     * Creates a velocity motion along the given axis.
     *
     * @param targetAxis the axis to move along
     * @param speed the distance moved per millisecond
     */
    public VelocityMotion(Axis targetAxis, float speed) {
        super();
        active = true;
        this.axis = targetAxis;
        this.speed = speed;
        // Timing starts at construction, so the first apply covers the time since the motion was
        // made.
        this.lastTime = GameUtil.getLastFrameTime();
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public boolean apply(Transform transform) {
        if (transform == null) {
            // Returns before lastTime is updated, so the next successful apply also covers the
            // skipped time.
            return false;
        }
        long time = GameUtil.getLastFrameTime();
        float freeze = (time - lastTime) * speed;
        if (axis == Axis.Z) {
            transform.translate(Axis.Z, freeze);
        } else if (axis == Axis.Y) {
            transform.translate(Axis.Y, freeze);
        } else if (axis == Axis.X) {
            transform.translate(Axis.X, freeze);
        }

        // secondAxis starts null, and the second move reuses the same elapsed time with
        // secondSpeed.
        if (secondAxis != null) {
            freeze = (time - lastTime) * secondSpeed;
            if (secondAxis == Axis.Z) {
                transform.translate(Axis.Z, freeze);
            } else if (secondAxis == Axis.Y) {
                transform.translate(Axis.Y, freeze);
            } else if (secondAxis == Axis.X) {
                transform.translate(Axis.X, freeze);
            }
        }
        lastTime = time;
        return true;
    }
}
