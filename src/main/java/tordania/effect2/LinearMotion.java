package tordania.effect2;

import tordania.core.GameUtil;
import tordania.math.Axis;
import tordania.transform.Transform;

/**
 * Moves an object along one axis from the start coordinate towards the end coordinate,
 * jumping back to the start once the end is passed.
 */
public class LinearMotion implements Motion {

    /**
     * Speed is stored per millisecond; the constructor divides the given value by 1000.
     */
    private float speed;
    private boolean active;
    private float start;
    private float end;
    private Axis axis;
    /**
     * interval is never assigned here, so it stays 0; stepped is always false as shown, so the
     * time-based branch is the one that runs.
     */
    private long interval;
    private long lastTime;
    private boolean stepped;

    public LinearMotion(Axis axis, float start, float end, float speed) {
        super();
        active = true;
        this.start = start;
        this.end = end;
        this.axis = axis;
        this.speed = speed / 1000f;
        this.lastTime = GameUtil.getLastFrameTime();
        this.stepped = false;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public boolean apply(Transform transform) {
        if (transform == null) {
            return false;
        }
        long time = GameUtil.getLastFrameTime();
        float freeze = 0;
        if (stepped) {
            // Update every interval
            if (time - lastTime > interval) {
                freeze = this.speed;
                lastTime = time;
            }
        } else {
            // Distance follows elapsed time: at speed 0.002 per ms, a 16 ms frame moves 0.032.
            freeze = (time - lastTime) * speed;
            lastTime = time;
        }

        if (axis == Axis.Z) {
            float value = transform.getValuesMarked(true)[2] + freeze;
            // The wrap test follows the sign of the step, so the end may lie either above or below
            // the start; a zero step never wraps.
            if (freeze > 0) {
                // Restart from the start once the end is reached.
                if (value >= end) {
                    // Jumps straight to start without carrying any overshoot past the end.
                    value = start;
                }
            } else if (freeze < 0) {
                // Restart from the start once the end is reached.
                if (value <= end) {
                    value = start;
                }
            }
            transform.getValuesMarked(true)[2] = value;
        } else if (axis == Axis.Y) {
            float value = transform.getValuesMarked(true)[1] + freeze;
            if (freeze > 0) {
                // Restart from the start once the end is reached.
                if (value >= end) {
                    value = start;
                }
            } else if (freeze < 0) {
                // Restart from the start once the end is reached.
                if (value <= end) {
                    value = start;
                }
            }
            transform.getValuesMarked(true)[1] = value;
        } else if (axis == Axis.X) {
            float value = transform.getValuesMarked(true)[0] + freeze;
            if (freeze > 0) {
                // Restart from the start once the end is reached.
                if (value >= end) {
                    value = start;
                }
            } else if (freeze < 0) {
                // Restart from the start once the end is reached.
                if (value <= end) {
                    value = start;
                }
            }
            transform.getValuesMarked(true)[0] = value;
        }
        return true;
    }
}
