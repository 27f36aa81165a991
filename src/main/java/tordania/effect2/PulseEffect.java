/*
 * Makes a transform throb. Its uniform scale rises from 1 to maxValue and falls back at 0.0005 per
 * unit of delta time, and its Y rotation is set from how far the scale has progressed, plus 25.
 * Before the first rise, and after each return to 1, it waits pauseDuration and returns false
 * while waiting. The scale is read back from the transform on each step, so the transform carries
 * the state between calls.
 */
package tordania.effect2;

import tordania.core.GameUtil;
import tordania.math.Axis;
import tordania.transform.Transform;

public class PulseEffect implements Motion {
	private boolean rising = true;
	private float maxValue = 1.3f;
	private boolean pausing = true;
	private float pauseDuration = 2000f;
	private boolean looping = true;

	private long lastTime = GameUtil.getLastFrameTime();

	// Maps the scale's progress between 1 and maxValue to an offset.
	private float computeAlpha(Transform transform, float value) {
		float alpha = 0.0f;
		// With maxValue 1.3, scale 1.075 gives range1 0.25, so alpha is 50 * 0.5 = 25, halved to
		// 12.5. Scale 1.225 gives range1 0.75, so alpha is 50 - sin(π/2) * 50 = 0, which makes the
		// rotation dip in the middle of the top half.
		float range1 = (value - 1) / (maxValue - 1);
		float range2 = 0;

		if (range1 < 0.5f) {
			range2 = range1 * 2;
			alpha = 50 * range2;
		} else {
			range2 = (range1 - 0.5f) * 2;
			alpha = 50 - Math.abs((float) Math.sin(Math.PI * range2) * 50);
		}

		alpha *= 0.5f;

		return alpha;
	}

	private float stepValue(Transform transform) {
		float value = 1.0f;
		float currentValue = transform.getScale(Axis.X);

		// ===============================OVER TIME====================================================
		if (rising) {
			value = currentValue + GameUtil.getDeltaTime() * 0.0005f;
			if (value >= maxValue) {
				value = maxValue;
				rising = false;
			}
		} else {
			value = currentValue - GameUtil.getDeltaTime() * 0.0005f;
			if (value <= 1) {
				rising = true;
				pausing = true;
				value = 1;
			}
		}

		return value;
	}

	@Override
	public boolean isActive() {
		return true;
	}

	@Override
	public boolean apply(Transform transform) {
		long currentTime = GameUtil.getLastFrameTime();

		if (pausing) {
			if (currentTime - lastTime < pauseDuration)
				return false;
			lastTime = currentTime;
			pausing = false;
		}

		float value = stepValue(transform);
		float alpha = computeAlpha(transform, value);
		transform.setScale(value);
		transform.setRotation(Axis.Y, alpha + 25);

		// Because the time is stamped on every step, a pause that stepValue starts is measured
		// from this step.
		lastTime = currentTime;

		return true;
	}
}
