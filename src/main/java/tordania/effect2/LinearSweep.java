/*
 * Moves a value linearly from start toward end at speed per elapsed time unit. The value is
 * computed from the total time since startTime, not built up step by step. It is written to a
 * position axis when target is set, and to the transform's uniform scale otherwise; the
 * constructor leaves target null. Once the value read back equals end, the sweep either stops and
 * returns false, or, with ping-pong on, swaps start and end and restarts the clock.
 */
package tordania.effect2;

import tordania.core.GameUtil;
import tordania.math.Axis;
import tordania.transform.Transform;

public class LinearSweep implements Motion {
	private float start;
	private float end;
	private boolean forward;
	private float speed;
	private Axis target;
	private long startTime;

	private boolean active = true;

	private boolean pingPong = false;

	public LinearSweep(float start, float end, float speed) {
		this.start = start;
		this.end = end;
		// Equal bounds count as a backward sweep.
		if (this.start < this.end)
			forward = true;
		else
			forward = false;
		this.speed = speed;
		this.target = null;

		startTime = GameUtil.getLastFrameTime();
	}

	public void setPingPong(boolean pingPong) {
		this.pingPong = pingPong;
	}

	@Override
	public boolean isActive() {
		return active;
	}

	@Override
	public boolean apply(Transform transform) {
		// Without an axis target the X value is checked and the scale is driven.
		if (target != null) {
			// The exact equality test depends on the writes below, which store end itself once the
			// sweep overshoots.
			if (transform.getPosition(target) == end) {
				if (pingPong) {
					float temp = start;
					start = end;
					end = temp;
					forward = forward ? false : true;
					startTime = GameUtil.getLastFrameTime();
				} else {
					active = false;
					return false;
				}
			}
		} else if (transform.getScale(Axis.X) == end) {
			if (pingPong) {
				float temp = start;
				start = end;
				end = temp;
				forward = forward ? false : true;
				startTime = GameUtil.getLastFrameTime();
			} else {
				active = false;
				return false;
			}
		}

		long timeSinceStart = GameUtil.getLastFrameTime() - startTime;
		if (forward) {
			// For example, start 1, end 2 and speed 0.001 give 1.4 after 400 units. After 1500
			// units the result would be 2.5, so end (2) is written instead.
			float newPosition = start + timeSinceStart * speed;
			if (target != null) {
				if (newPosition > end)
					transform.setPosition(target, end);
				else
					transform.setPosition(target, newPosition);
			} else {
				if (newPosition > end)
					transform.setScale(end);
				else
					transform.setScale(newPosition);
			}
		} else {
			float newPosition = start - timeSinceStart * speed;
			if (target != null) {
				if (newPosition < end)
					transform.setPosition(target, end);
				else
					transform.setPosition(target, newPosition);
			} else {
				if (newPosition < end)
					transform.setScale(end);
				else
					transform.setScale(newPosition);
			}
		}

		return true;
	}
}
