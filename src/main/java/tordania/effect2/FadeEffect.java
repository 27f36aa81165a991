/*
 * Drives a directional light's intensity between minValue and maxValue at speed per elapsed time
 * unit, and writes the result to the target on every apply. In pulsing mode, reaching maxValue
 * starts a hold phase: updatePulse swings the value between pulseLow and maxValue at pulseSpeed
 * until holdDuration has passed, and then the normal fade down resumes. One-shot mode stops
 * cycling once a fade down ends at or below zero. The elapsed time for each step is clamped to
 * 0–100.
 */
package tordania.effect2;

import tordania.core.GameUtil;
import tordania.light.DirectionalLight;
import tordania.transform.Transform;

public class FadeEffect implements Motion {
	private float minValue;
	private float maxValue;
	private float value;
	private boolean fadingIn = false;
	private boolean holding = false;
	private long holdStart;
	private boolean oneShot = false;

	private float speed;

	private DirectionalLight target;

	private boolean pulsing;
	private float pulseLow;
	private float pulseSpeed;
	private float holdDuration;

	private long lastTime;

	public FadeEffect(DirectionalLight target, float min, float max,
			float value, float speed) {
		this.minValue = min;
		this.maxValue = max;
		this.value = value;
		this.speed = speed;
		this.target = target;

		pulsing = false;

		lastTime = GameUtil.getLastFrameTime();
	}

	public FadeEffect(DirectionalLight target, float min, float max,
			float value, float speed, float pulseLow, float pulseSpeed,
			float holdDuration) {
		this.minValue = min;
		this.maxValue = max;
		this.value = value;
		this.speed = speed;
		this.target = target;

		pulsing = true;
		this.pulseLow = pulseLow;
		this.pulseSpeed = pulseSpeed;
		this.holdDuration = holdDuration;

		lastTime = GameUtil.getLastFrameTime();
	}

	/**
	 * Returns true while the hold lasts, so apply skips its own fade. On the step where the hold
	 * runs out it returns false, so that same apply call also takes a normal fade-down step.
	 */
	private boolean updatePulse(long time) {
		if (!holding)
			return false;

		if (fadingIn) {
			value += pulseSpeed * GameUtil.clampFloat(0.0f, 100.0f, time
					- lastTime);
			if (value >= maxValue) {
				value = maxValue;
				fadingIn = false;
			}
		} else {
			value -= pulseSpeed * GameUtil.clampFloat(0.0f, 100.0f, time
					- lastTime);
			if (value <= this.pulseLow) {
				value = pulseLow;
				fadingIn = true;
			}
		}

		if (time - holdStart >= holdDuration) {
			holding = false;
			fadingIn = false;
		}

		return holding;
	}

	public void setValue(float value, boolean fadingIn) {
		this.value = value;
		this.fadingIn = fadingIn;
	}

	public void setTarget(DirectionalLight target) {
		this.target = target;
	}

	public void setOneShot(boolean enabled) {
		oneShot = enabled;
	}

	public float getValue() {
		return value;
	}

	@Override
	public boolean isActive() {
		return true;
	}

	@Override
	public boolean apply(Transform transform) {
		long currentTime = GameUtil.getLastFrameTime();

		// A finished one-shot fade stays parked here. The light still gets the value, and lastTime
		// keeps moving, so a later setValue restart does not start from an old timestamp.
		if (oneShot && !fadingIn && value <= 0) {
			if (target != null)
				target.intensity = value;
			lastTime = currentTime;
			return true;
		}

		if (!updatePulse(currentTime)) {
			if (fadingIn) {
				// The step size is the elapsed time clamped to 0–100. For example, speed 0.001
				// with 16 elapsed adds 0.016, and 250 elapsed counts as 100 and adds 0.1.
				value += speed * GameUtil.clampFloat(0.0f, 100.0f, currentTime
						- lastTime);
				if (value >= maxValue) {
					value = maxValue;
					fadingIn = false;

					if (pulsing) {
						holding = true;
						holdStart = currentTime;
					}
				}
			} else {
				value -= speed * GameUtil.clampFloat(0.0f, 100.0f, currentTime
						- lastTime);
				if (value <= minValue) {
					value = minValue;
					// The value turns around to fade in again. The exception is a one-shot fade
					// whose minimum is zero or below: it stays fading out, and the check at the
					// top of apply catches it from then on.
					fadingIn = !(oneShot && value <= 0);
				}
			}
		}

		if (target != null)
			target.intensity = value;

		lastTime = currentTime;

		return true;
	}
}
