package tordania.effect2;

import tordania.core.GameUtil;
import tordania.math.Axis;
import tordania.transform.Transform;

/**
 * Turns an object about one axis while it bounces between two points on a second axis.
 */
public class PingPongMotion implements Motion {

    private float speed;
    /**
     * Its sign holds the current bounce direction and flips at each turn.
     */
    private float pingSpeed;
    private float lower;
    private float upper;
    private Axis pingAxis;
    private Axis axis;
    private long lastTime;

    /**
     * @param atAxis The axis about which we turn the object.
     * @param moveSpeed The speed at which we turn the object, in degrees per millisecond.
     * @param byAxis The axis along which the object bounces.
     * @param lowerPoint one bounce point on the bounce axis
     * @param upperPoint the other bounce point, reached first
     * @param pingPongSpeed the bounce speed
     */
    public PingPongMotion(Axis atAxis, float moveSpeed, Axis byAxis, float lowerPoint,
            float upperPoint, float pingPongSpeed) {
        super();
        this.axis = atAxis;
        this.speed = moveSpeed;
        this.pingAxis = byAxis;
        this.pingSpeed = pingPongSpeed;
        this.lower = lowerPoint;
        this.upper = upperPoint;
        this.lastTime = GameUtil.getLastFrameTime();
    }

    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public boolean apply(Transform transform) {
        if (transform == null) {
            return false;
        }
        long time = GameUtil.getLastFrameTime();
        // Elapsed milliseconds since the last apply; both speeds are per millisecond.
        float freeze = (time - lastTime);

        // The first axis turns the object (the marks spin while they bob); the second moves it.
        transform.rotate(axis, speed * freeze);
        transform.translate(pingAxis, pingSpeed * freeze);
        // On reaching the target point, reverse and swap the two points.
        if (pingSpeed > 0) {
            if (transform.getPosition(pingAxis) >= upper) {
                // Clamped to the turn point so an overshoot does not build up.
                transform.setPosition(pingAxis, upper);
                pingSpeed = -pingSpeed;
                // Swap so the point just left becomes the next target.
                float l = upper;
                upper = lower;
                lower = l;
            }
        } else {
            if (transform.getPosition(pingAxis) <= upper) {
                transform.setPosition(pingAxis, upper);
                pingSpeed = -pingSpeed;
                float l = upper;
                upper = lower;
                lower = l;
            }
        }
        lastTime = time;
        return true;
    }
}
