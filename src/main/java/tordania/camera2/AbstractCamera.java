/*
 * Holds the state shared by the touch orbit cameras: an owned PerspectiveCamera, the eye and focus
 * points, zoom distance limits, and the touch record (current and last points, pinch span, travel,
 * press time, finger count) that subclasses update from MotionEvents. setPosition keeps the owned
 * camera and eye in step, and pointerSpan measures the spread of two fingers. When a second
 * pointer cannot be read, pointerSpan falls back to one-finger state.
 */
package tordania.camera2;

import android.view.MotionEvent;

import tordania.camera.PerspectiveCamera;
import tordania.math.Vec2;
import tordania.math.Vec3;

import java.util.ArrayList;

public abstract class  AbstractCamera   {

	protected float scale;
	/**
	 * Number of fingers the gesture is tracking: 0 none, 1 one finger, 2 two fingers.
	 */
	protected byte touchState;
	protected int gestureCount;

	protected PerspectiveCamera camera;

	protected Vec2 projection;
	protected Vec3 eye;

	protected Vec3 focus;

	protected float distance;
	protected float maxDistance;

	protected float minDistance;
	protected float zoomSpeed;

	protected boolean enabled;
	/**
	 * Recent pinch span changes; the pinch zoom keeps at most three and averages them.
	 */
	protected ArrayList<Float> spanHistory;

	/**
	 * Current touch coordinates.
	 */
	protected float touchX;
	protected float touchY;
	/**
	 * Last touch coordinates.
	 */
	protected float lastX;
	protected float lastY;

	/**
	 * Distance between two touch pointers.
	 */
	protected float pinchSpan;

	/**
	 * Total moving distance during one touch
	 */
	protected float travel;
	/**
	 * Time for touch up and down.
	 */
	protected long touchTime;

	/**
	 * Touch pointer ID.
	 */
	protected int activePointer = -1;

	public AbstractCamera()    {

		touchState = 0;
		gestureCount = 0;

		camera = new PerspectiveCamera();
		projection = new Vec2();

		eye = new Vec3();
		focus = new Vec3();
		distance = 25;
		maxDistance = 100;
		minDistance = 5;
		zoomSpeed = 0.8f;

		enabled = true;
		spanHistory = new ArrayList<Float>();
		touchX = 0;
		touchY = 0;
		lastX = 0;
		lastY = 0;
		// Fallback span that pointerSpan returns if no pinch has set a real one yet.
		pinchSpan = 10;
		travel = 0;

		touchTime = 0;

		activePointer = -1;
	}

	/**
	 * Sets both values because subclasses rebuild camera.position from eye plus an offset, so a
	 * position set on the camera alone would be overwritten.
	 */
	public void setPosition(Vec3 position) {

		camera.position.set(position);
		eye.set(position);
	}

	public void setZoomSpeed(float speed) {

		zoomSpeed = speed;
	}

	public void copyTo(PerspectiveCamera out) {

		out.copyFrom(camera);
	}

	/**
	 * Straight-line distance between pointers 0 and 1. If reading either pointer throws,
	 * touchState drops to 1 and the last pinchSpan is returned, so the caller sees no span change.
	 */
	protected float pointerSpan(MotionEvent e) {

		float span;
		try {
			float dx = e.getX(0) - e.getX(1);
			float dy = e.getY(0) - e.getY(1);
			span = (float) Math.sqrt(dx * dx + dy * dy);
		} catch (Exception ex) {
			touchState = 1;
			span = pinchSpan;
		}
		return span;
	}

	/**
	 * Returns the owned instance itself, so callers that change it change this camera.
	 */
	public PerspectiveCamera getCamera() {

		return camera;
	}

	public Vec2 getProjection() {

		return projection;
	}

	/**
	 * @return 0 for portrait, 1 for landscape
	 */
	public int getOrientation() {

		Device.refreshScreen();
		// Refreshes the screen data first so a recent rotation is seen. Portrait when bounds
		// element 2 is smaller than element 3; equal values count as landscape.
		return Device.getScreenBounds()[2] < Device.getScreenBounds()[3] ? 0 : 1;
	}

	public int getActivePointer() {
		return activePointer;
	}

}
