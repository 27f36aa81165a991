/*
 * Extends the orbit camera with a one-finger gesture split. A move past a small threshold soon
 * after touch-down starts a drag that rotates. A press held still long enough lets update arm pan
 * mode, after which one-finger moves pan instead. dragging and slideDone are reset on each
 * touch-down and together choose the mode in onTouchEvent, while update drives the timing and
 * shows the hint that render draws at the current touch point. Two-finger moves pinch as in the
 * parent.
 */
package tordania.camera2;

import android.view.MotionEvent;

import com.badlogic.gdx.backends.android.AndroidGL20;

import tordania.camera.PerspectiveCamera;
import tordania.light.Light;
import tordania.hud.TouchDragHint;
import tordania.math.Vec3;

/**
	 * Touch camera where a quick drag rotates and a press-and-hold
	 * followed by a drag pans.
	 *
	 */
	public class GestureCamera extends TouchCamera   {
		
		/**
		 * True once a one-finger move passed the threshold before the hold finished; the touch
		 * then rotates until touch-down resets it.
		 */
		private boolean dragging = false;
		/**
		 * True once a still press was held long enough; the touch then pans until touch-up or
		 * resetSlide.
		 */
		private boolean slideDone = false;
		private TouchDragHint flinger = new TouchDragHint();

	public GestureCamera(float minDistance, float maxDistance, float targetDistance) {

		super(minDistance, maxDistance, targetDistance);
	}

	/**
	 * Pan the camera with one finger.
	 *
	 */
	private void pan() {

		// Screen delta since the last pan step, with y flipped so upward finger motion is
		// positive.
		float dx = touchX - touchX3;
		float dy = touchY3 - touchY;
		// Pan speed grows with orbit distance; e.g. sensitivity 15 and distance 25 give
		// 15*25/11000 ≈ 0.034 units per pixel.
		float motionFactor = sensitivity * distance / 11000;

		lastDelta = new Vec3(
			camera.target.x - camera.position.x,
			0,
			camera.target.z - camera.position.z);
		// Angles of the horizontal view direction against the -X and +Z axes. acos gives only
		// 0–180, so which side of the target the camera is on extends each angle to 0–360, letting
		// screen motion map onto world X and Z at any yaw.
		float cosX = Vec3.dot(axisX, lastDelta) / lastDelta.length();
		float cosZ = Vec3.dot(axisZ, lastDelta) / lastDelta.length();
		float xAngle, zAngle;
		if (camera.position.z > camera.target.z)
			zAngle = (float) (Math.acos(cosX) * 180 / Math.PI);
		else
			zAngle = 360 - (float) (Math.acos(cosX) * 180 / Math.PI);
		if (camera.position.x > camera.target.x)
			xAngle = (float) (Math.acos(cosZ) * 180 / Math.PI);
		else
			xAngle = 360 - (float) (Math.acos(cosZ) * 180 / Math.PI);

		panOffset.x += (dx * (float) Math.cos(xAngle * (float) (Math.PI / 180)) +
			dy * (float) Math.cos(zAngle * (float) (Math.PI / 180))) * motionFactor;
		panOffset.z += (dx * (float) Math.sin(xAngle * (float) (Math.PI / 180)) +
			dy * (float) Math.sin(zAngle * (float) (Math.PI / 180))) * motionFactor;

		//prevent stepping beyond edges
		if (panOffset.x > maxPan) panOffset.x = maxPan;
		if (panOffset.x < -maxPan) panOffset.x = -maxPan;
		if (panOffset.z > maxPan) panOffset.z = maxPan;
		if (panOffset.z < -maxPan) panOffset.z = -maxPan;

		// The same offset goes on both eye and focus, so the view slides without changing its
		// angle.
		lookOffset.set(panOffset);
		camera.position.set(
			eye.x + lookOffset.x,
			eye.y + lookOffset.y,
			eye.z + lookOffset.z);
		camera.target.set(
			focus.x + lookOffset.x,
			focus.y + lookOffset.y,
			focus.z + lookOffset.z);
		// Rebase so the next pan step uses only new motion.
		touchX3 = touchX;
		touchY3 = touchY;
	}

	public void render(AndroidGL20 gl, PerspectiveCamera camera, Light light) {
		flinger.moveTo(touchX, touchY);
		flinger.render(gl, camera, light);
	}

	@Override
	public void update(PerspectiveCamera camera) {

		super.update(camera);

		//show hint about moving
		if (!slideDone && touchTime != 0 && !dragging) {
			if (touchState == 1) {
				if (!flinger.isActive() && System.currentTimeMillis() - touchTime > 250)
					flinger.show(touchX3, touchY3);
				if (System.currentTimeMillis() - touchTime > 350 && !flinger.isAnimating())
					slideDone = true;
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		
		boolean moved = false;
		this.recordTouch(e);
		switch (e.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_POINTER_DOWN:
				this.onPointerDown(e);    //two fingers
				flinger.hide();
				break;
			case MotionEvent.ACTION_DOWN:
				this.onTouchDown();
				dragging = false;
				slideDone = false;
				break;

			case MotionEvent.ACTION_MOVE:
				//add distance to travel
				travel += Math.abs(lastX - touchX) + Math.abs(lastY - touchY);
				//start dragging once the finger moves past a threshold
				if (!dragging && !slideDone && (Math.abs(lastX - touchX) > Device.getViewport()[3] * 0.025f || Math.abs(lastY - touchY) > Device.getViewport()[3] * 0.025f)) {
					flinger.hide();
					dragging = true;
					// Rebasing here keeps the first rotate step from including the threshold
					// distance.
					lastX = touchX;
					lastY = touchY;
				}

				//1 finger
				if (touchState == 1) {
					if (dragging)
						dragRotate();
					else if (slideDone) {
						pan();
					}
				//2 fingers
				} else if (touchState == 2) {
					flinger.hide();
					this.pinchZoom(e);
				}
				break;

			case MotionEvent.ACTION_POINTER_UP:
				this.cancelTouch();//two fingers
				break;

			// Clearing slideDone means the next touch must hold again to pan; onTouchUp decides
			// whether the release was a tap.
			case MotionEvent.ACTION_UP:
				slideDone = false;
				flinger.hide();
				moved = this.onTouchUp();
				break;
		}
		return moved;
	}

	/**
	 * Lets callers leave pan mode and hide the hint outside a touch-up.
	 */
	public void resetSlide() {

		slideDone = false;
		flinger.hide();
	}
}
