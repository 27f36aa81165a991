/*
 * Orbit camera over the board, driven by touch and by timed moves. One finger rotates by changing
 * pitch and yaw, which place eye on a sphere of radius distance around the origin; two fingers
 * moving together pan, and spreading or closing them zooms. panOffset is added to both eye and
 * focus to slide the whole view and is clamped to ±maxPan. moveTo sets a target and per-axis
 * direction flags that updateCamera steps on each update until every flag and the zoom have
 * cleared, and onTouchEvent ignores touches while a move runs. handleEvent projects a board tile
 * through the camera matrices to place a help window over it.
 */
package tordania.camera2;

import android.opengl.GLU;
import android.opengl.Matrix;
import android.view.MotionEvent;

import app.event.ActionCodes;
import app.expr.eval.Element2;
import app.game.HelpBarrier;
import app.proto.ChannelSet;
import errorlog.ErrorFile;
import tordania.board.layout.BoardLayout;
import tordania.camera.Camera;
import tordania.camera.PerspectiveCamera;
import tordania.core.GameUtil;
import tordania.core.Log2;
import tordania.math.Axis;
import tordania.math.Point3i;
import tordania.math.Vec3;
import tordania.transform.Transform;
import Platform.map.MapScreen;

/**
	 * Camera that orbits and pans over the board by touch.
	 *
	 */
	public class TouchCamera extends AbstractCamera   {
		
		/**
		 * Destination of the timed move; non-null means a move is in progress.
		 */
		private Vec3 moveTarget;
		/**
		 * Per-axis direction of the move: x and z are -1, 0 or 1 toward moveTarget, and y is the
		 * pitch direction. Each axis is set to 0 when it is done.
		 */
		private Point3i moveFlags;
		private float[] screenPos;

	private float[] mvpMatrix;

	private ChannelSet helper;
	private MapScreen helperProvider;

	/**
	 * Last position of pointer 0, the base for pan deltas.
	 */
	protected float touchX3;
	protected float touchY3;
	/**
	 * Last position of pointer 1 during a pinch.
	 */
	protected float touchX2;
	protected float touchY2;

	/**
	 * Camera rotation around vertical axis
	 */
	private float yaw;
	/**
	 * Camera rotation around horizontal axis
	 */
	private float pitch;
	/**
	 * Minimum rotate angle against vertical axis
	 */
	private float minPitch;
	private float maxPitch;

	protected float yawSpeed;
	protected float sensitivity;

	protected Vec3 panOffset;
	protected Vec3 lastDelta;
	protected Vec3 axisX;
	protected Vec3 axisZ;
	protected float maxPan;
	//camera translation state, 0:none, 1:zoom out, -1:zoom in
	private int zoomState;

	/**
	 * Rates set by moveTo so each part finishes in the given time: amount divided by time.
	 */
	private float panStep;

	private float maxTilt;
	private float minTilt;
	private float pitchStep;

	private float maxZoomDistance;
	private float minZoomDistance;
	private float zoomStep;
	/**
	 * Copies of the view and projection matrices taken on every update.
	 */
	private float[] savedView;
	private float[] savedProjection;

	private int helperSlot;

	/**
	 * Offset applied to both eye and focus.
	 */
	protected Vec3 lookOffset;

	public TouchCamera(float minDistance, float maxDistance, float targetDistance) {

		super();

		this.minDistance = minDistance;
		this.maxDistance = maxDistance;
		distance = targetDistance;

		touchX3 = 0;
		touchY3 = 0;
		touchX2 = 0;
		touchY2 = 0;

		yaw = 1.65f;
		pitch = 60;
		minPitch = 13;
		maxPitch = 70;
		// Per-pixel rates scale with the larger screen bound, so a drag across that bound always
		// gives 240 degrees of yaw; e.g. 1920 gives 0.125 degrees per pixel.
		yawSpeed = 240.0f / Math.max(Device.getScreenBounds()[2], Device.getScreenBounds()[3]);
		zoomSpeed = 40.0f / Math.max(Device.getScreenBounds()[2], Device.getScreenBounds()[3]);
		sensitivity = 15;
		// Screens whose smaller bound is under 350 get a higher sensitivity.
		if (Math.min(Device.getScreenBounds()[2], Device.getScreenBounds()[3]) < 350) sensitivity = 20;

		panOffset = new Vec3();
		lastDelta = new Vec3();
		axisX = new Vec3(-1, 0, 0);
		axisZ = new Vec3(0, 0, 1);
		maxPan = 10;

		zoomState = 0;
		panStep = 0.001f;

		maxTilt = 45;
		minTilt = 35;
		pitchStep = 0.001f;

		maxZoomDistance = 25;
		minZoomDistance = 37.5f;
		zoomStep = 0.001f;
		savedView = new float[16];
		savedProjection = new float[16];

		helperSlot = -1;

		lookOffset = new Vec3();
	}

	/**
	 * Advances a timed move by one frame: steps pan and zoom by rate times frame delta, stops each
	 * axis at its target or at ±maxPan, and rebuilds eye only when pitch or zoom changed.
	 */
	private void updateCamera() {
		boolean zoomChange = false;
		boolean rotateChange = true;

		// Both axes share one panStep; the flag's sign sets the direction, and a zero flag holds
		// that axis.
		panOffset.x += panStep * moveFlags.x * GameUtil.getDeltaTime();
		panOffset.z += panStep * moveFlags.z * GameUtil.getDeltaTime();
			//zoom camera while zoom is active
		if (zoomState != 0) {
			distance += zoomStep * zoomState * GameUtil.getDeltaTime();
			zoomChange = true;
			if (zoomState == -1) {
				if (distance <= minZoomDistance) {
					distance = minZoomDistance;
					zoomState = 0;
				}
			} else {
				if (distance >= maxZoomDistance) {
					distance = maxZoomDistance;
					zoomState = 0;
				}
			}
		}
		//camera position by selection
		if (moveFlags.x != 0) {
			if (moveFlags.x > 0) {
				// Stops at whichever comes first, the target or the pan limit.
				if (panOffset.x >= moveTarget.x) {
					panOffset.x = moveTarget.x;
					moveFlags.x = 0;
				}
				if (panOffset.x >= maxPan) {
					panOffset.x = maxPan;
					moveFlags.x = 0;
				}
			} else {
				if (panOffset.x <= moveTarget.x) {
					panOffset.x = moveTarget.x;
					moveFlags.x = 0;
				}

				if (panOffset.x < -maxPan) {
					panOffset.x = -maxPan;
					moveFlags.x = 0;
				}
			}
		}
		if (moveFlags.y != 0) {
			if (moveFlags.y == -1) {
				pitch += pitchStep * GameUtil.getDeltaTime();
				if (pitch <= maxTilt) {
					pitch = maxTilt;
					moveFlags.y = 0;
				}
			} else {
				pitch -= pitchStep * GameUtil.getDeltaTime();
				if (pitch >= minTilt) {
					pitch = minTilt;
					moveFlags.y = 0;
				}
			}
		} else rotateChange = zoomChange;

		//new length of camera if changed
		if (rotateChange) {
			// Spherical placement with pitch measured from vertical and yaw around it; e.g. pitch
			// 60, yaw 0, distance 25 gives y 12.5, x 0, z ≈ 21.65.
			eye.y = (float) Math.cos(pitch * (float) (Math.PI / 180)) * distance;
			eye.x = (float) Math.sin(yaw * (float) (Math.PI / 180)) * (float) Math.sin(pitch * (float) (Math.PI / 180)) * distance;
			eye.z = (float) Math.cos(yaw * (float) (Math.PI / 180)) * (float) Math.sin(pitch * (float) (Math.PI / 180)) * distance;
		}

		if (moveFlags.z != 0) {
			if (moveFlags.z > 0) {
				if (panOffset.z >= moveTarget.z) {
					panOffset.z = moveTarget.z;
					moveFlags.z = 0;
				}
				if (panOffset.z >= maxPan) {
					panOffset.z = maxPan;
					moveFlags.z = 0;
				}
			} else {
				if (panOffset.z <= moveTarget.z) {
					panOffset.z = moveTarget.z;
					moveFlags.z = 0;
				}

				if (panOffset.z < -maxPan) {
					panOffset.z = -maxPan;
					moveFlags.z = 0;
				}
			}
		}

		lookOffset.set(panOffset);
		camera.position.set(
			eye.x + lookOffset.x,
			eye.y + lookOffset.y,
			eye.z + lookOffset.z);
		camera.target.set(
			focus.x + lookOffset.x,
			focus.y + lookOffset.y,
			focus.z + lookOffset.z);
		// Clearing moveTarget ends isMoving, so update stops stepping and touches are handled
		// again.
		if (moveFlags.x == 0 && moveFlags.y == 0 && moveFlags.z == 0 && zoomState == 0) {
			Log2.log(getClass(), "camera finish at " + camera.target.toString());
			moveTarget = null;
			moveFlags = null;
		}
	}

	public void setMaxPan(float maxPan) {

		this.maxPan = maxPan;
	}

	public void setHelperProvider(MapScreen provider) {
		helperProvider = provider;
	}

	public void handleEvent(Element2 event) {
		// While the help step id is in 100..150, the slot is the id minus 100.
		if (event.type == ActionCodes.ACTION_PAINT) {
			if (HelpBarrier.instance.currentId() >= 100 && HelpBarrier.instance.currentId() <= 150) {
				if (helperProvider != null) {
					int slot = HelpBarrier.instance.currentId() - 100;
					// Only on a slot change: a move to the slot's base tile starts unless one is
					// already running, and the tile command is built from cumulativeRingCount on a
					// 7-wide map.
					if (helperSlot != slot) {
						Log2.log(getClass(), "helper slot id " + slot);
						//move camera to the tile
						if (!isMoving()) {
							moveTo(BoardLayout.getBaseTile(slot), 200);
						}
						helperSlot = slot;
						helper = helperProvider.buildTileCommand(TileGrid.cumulativeRingCount(slot, 7));
					}
					// Once the help content is taken, the tile origin is projected to the screen
					// and a window is centred on it.
					if (HelpBarrier.instance.replaceContentIfCurrent(HelpBarrier.instance.currentId(), helper)) {
						if (mvpMatrix == null) {
							screenPos = new float[3];
							mvpMatrix = new float[16];
						}
						//compute tile 2d position
						Matrix.multiplyMM(mvpMatrix, 0,
							camera.getViewMatrix(), 0, BoardLayout.getBaseTile(slot).getMatrix(), 0);
						// gluProject returns 1 on success; screen y is then measured from the
						// bottom of the viewport, hence the flip below.
						if (GLU.gluProject(0, 0, 0, mvpMatrix, 0, Camera.getProjectionMatrix(), 0, Camera.getViewport(), 0, screenPos, 0) == 1) {
							int left = (int) screenPos[0];
							int top = (int) (Camera.getViewport()[3] - screenPos[1]);
							//compute help window size
							int side = Math.min(Camera.getViewport()[2], Camera.getViewport()[3]) / 5;
							int height = slot == 24 ? (int) (side * 1.7f) : side;
							HelpBarrier.instance.setTarget(left - (side / 2), top - (height/2) - (slot == 24 ? height / 5 : 0), side, height);
						}
					}
				}
			} else helperSlot = -1;
		}
	}

	public void update(PerspectiveCamera camera) {

		// Steps any timed move before the matrix refresh, so the saved view matches this frame's
		// position.
		if (moveTarget != null)
			updateCamera();
		this.camera.updateMatrix();
		System.arraycopy(this.camera.getViewMatrix(), 0, savedView, 0, 16);
		System.arraycopy(Camera.getProjectionMatrix(), 0, savedProjection, 0, 16);
	}

	/**
	 * Uses only the transform's translation as the move target.
	 */
	public void moveTo(Transform targetTran, float time) {
		moveTo(new Vec3(
			targetTran.getPosition(Axis.X),
			targetTran.getPosition(Axis.Y),
			targetTran.getPosition(Axis.Z)), time);
	}

	/**
	 * Chooses directions by comparing the target with the current focus point and sets each rate
	 * as its amount over time.
	 */
	public void moveTo(Vec3 position, float time) {
		moveTarget = position;
		Log2.log(getClass(), "move to " + position.toString());

		moveFlags = new Point3i();
		//skip z or x coordinate if no translation in z or x direction.
		if (moveTarget.x == camera.target.x) {
			moveFlags.x = 0;
		} else if (moveTarget.x > camera.target.x) {
			moveFlags.x = 1;
		} else {
			moveFlags.x = -1;
		}
		//move camera up or down
		if (pitch >= maxTilt) {
			moveFlags.y = -1;
			pitchStep = (maxTilt - pitch) / time;
		} else if (pitch <= minTilt) {
			moveFlags.y = 1;
			pitchStep = (pitch - minTilt) / time;
		} else {
			moveFlags.y = 0;
		}
		if (moveTarget.z == camera.target.z) {
			moveFlags.z = 0;
		} else if (moveTarget.z > camera.target.z) {
			moveFlags.z = 1;
		} else {
			moveFlags.z = -1;
		}
		// A distance below maxZoomDistance grows up to it, a distance above minZoomDistance
		// shrinks down to it, and one between them stays; e.g. distance 20 and time 200 give
		// zoomStep 0.025.
		if (distance < maxZoomDistance) {// zoom out
			zoomState = 1;
			zoomStep = (maxZoomDistance - distance) / time;
		} else if (distance > minZoomDistance) {//zoom in
			zoomState = -1;
			zoomStep = (distance - minZoomDistance) / time;
		} else {
			zoomState = 0;
		}
		// One rate for both axes: the straight-line distance from focus to target, divided by
		// time.
		panStep = Vec3.distance(camera.target, moveTarget) / time;
	}

	public boolean isMoving() {

		return moveTarget != null;
	}

	public boolean onTouchEvent(MotionEvent e) {
		
		boolean moved = false;
		// During a timed move every touch is dropped, touch-down included, so no gesture state
		// starts.
		if (isMoving()) return moved;
		this.recordTouch(e);
		switch (e.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				this.onTouchDown();
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				this.onPointerDown(e);
				break;
			case MotionEvent.ACTION_MOVE:
				this.onTouchMove(e);
				break;
			case MotionEvent.ACTION_POINTER_UP:
				this.cancelTouch();//two fingers
				break;
			case MotionEvent.ACTION_UP:
				moved = this.onTouchUp();
				break;
		}
		return moved;
	}

	public void onTouchDown() {

		try {
			// Rotate, pan and tap detection all take their baseline from the press point.
			lastX = touchX;
			lastY = touchY;
			touchX3 = touchX;
			touchY3 = touchY;
			travel = 0;
			touchTime = System.currentTimeMillis();
			touchState = 1;//one finger down
		} catch (Exception ex) {
			touchState = 0;
			ErrorFile.logger.log(ex);
			ex.printStackTrace();
		}
	}

	public void onPointerDown(MotionEvent e) {

		try {
			touchState = 2;//two finger down
			// Stores the starting span and both pointer positions so the first pinchZoom step
			// measures from here. A failed read leaves touchState 0, which stops two-finger
			// handling.
			pinchSpan = pointerSpan(e);
			try {
				touchX3 = e.getX();
				touchY3 = e.getY();
				touchX2 = e.getX(1);
				touchY2 = e.getY(1);
			} catch (Exception ex) {
				touchState = 0;
			}
		} catch (Exception ex) {
			touchState = 0;
			ErrorFile.logger.log(ex);
			ex.printStackTrace();
		}
	}

	public void dragRotate() {

		// Vertical motion changes pitch and horizontal motion changes yaw; e.g. sensitivity 15
		// gives 0.2 degrees of pitch per pixel. Pitch is clamped before eye is rebuilt.
		pitch += (lastY - touchY) * (sensitivity / 75);

		if (pitch > maxPitch) pitch = maxPitch;
		if (pitch < minPitch) pitch = minPitch;
		eye.y = (float) Math.cos(pitch * (float) (Math.PI / 180)) * distance;
		yaw += (lastX - touchX) * yawSpeed;

		eye.x = (float) Math.sin(yaw * (float) (Math.PI / 180)) * (float) Math.sin(pitch * (float) (Math.PI / 180)) * distance;
		eye.z = (float) Math.cos(yaw * (float) (Math.PI / 180)) * (float) Math.sin(pitch * (float) (Math.PI / 180)) * distance;
		// Only the position moves and the target stays, so the view orbits the focus.
		camera.position.set(
			eye.x + lookOffset.x,
			eye.y + lookOffset.y,
			eye.z + lookOffset.z);
		lastX = touchX;
		lastY = touchY;
	}

	public void onTouchMove(MotionEvent e) {

		travel += Math.abs(lastX - touchX) + Math.abs(lastY - touchY);
		if (touchState == 1)    //one finger
			dragRotate();
		else if (touchState == 2) //two fingers
			this.pinchZoom(e);
	}

	public void pinchZoom(MotionEvent e) {
		// Pushing touchTime back by 2000 ms keeps onTouchUp from reporting a pinch as a tap.
		touchTime -= 2000L;
		float span = pointerSpan(e);
		travel += Math.abs(pinchSpan - span);
		try {
			float ex2 = e.getX(1);
			float ey2 = e.getY(1);

			float x1 = touchX - touchX3;
			float y1 = touchY3 - touchY;
			float x2 = ex2 - touchX2;
			float y2 = touchY2 - ey2;

			boolean similar = true;
			float len1 = (float) Math.sqrt(x1 * x1 + y1 * y1);
			float len2 = (float) Math.sqrt(x2 * x2 + y2 * y2);
			// Cosine between the two pointers' motion vectors. At 0.9 or above both fingers move
			// the same way, and the step counts as a two-finger pan.
			float sim = (x1 * x2 + y1 * y2) / (len1 * len2);
			if (sim < 0.9f) similar = false;
			else {
				len1 = (float) Math.sqrt((touchX - touchX3) * (touchX - touchX3)
					+ (touchY - touchY3) * (touchY - touchY3));
				len2 = (float) Math.sqrt((ex2 - touchX2) * (ex2 - touchX2)
					+ (ey2 - touchY2) * (ey2 - touchY2));
				//avoid oscillate happened easily when the screen sample rate is low
				if (len1 > 4 * len2 || len2 > len1 * 4) similar = false;
			}

			if (similar) {
				float motionFactor = sensitivity * distance / 11000;
				lastDelta = new Vec3(
					camera.target.x - camera.position.x,
					0,
					camera.target.z - camera.position.z);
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
				// Pan uses pointer 0's motion with the same axis mapping as the one-finger pan.
				panOffset.x += (y1 * (float) Math.cos(zAngle * (float) (Math.PI / 180)) +
					x1 * (float) Math.cos(xAngle * (float) (Math.PI / 180))) * motionFactor;
				panOffset.z += (y1 * (float) Math.sin(zAngle * (float) (Math.PI / 180)) +
					x1 * (float) Math.sin(xAngle * (float) (Math.PI / 180))) * motionFactor;

				if (panOffset.x > maxPan) panOffset.x = maxPan;
				if (panOffset.x < -maxPan) panOffset.x = -maxPan;
				if (panOffset.z > maxPan) panOffset.z = maxPan;
				if (panOffset.z < -maxPan) panOffset.z = -maxPan;

				lookOffset.set(panOffset);
				camera.position.set(
					eye.x + lookOffset.x,
					eye.y + lookOffset.y,
					eye.z + lookOffset.z);
				camera.target.set(
					focus.x + lookOffset.x,
					focus.y + lookOffset.y,
					focus.z + lookOffset.z);
			}

			// Pointer baselines advance on every step, whether or not it panned.
			touchX3 = touchX;
			touchY3 = touchY;
			touchX2 = ex2;
			touchY2 = ey2;

			//if span distance changes above a threshold do zoom
			if (Math.abs(pinchSpan - span) > Device.getViewport()[3] * 0.005f) {
				float zoomAmount = pinchSpan - span;
				//smoothen zoom
				if (spanHistory.size() >= 3) {
					spanHistory.remove(0);
					spanHistory.add(pinchSpan - span);
					zoomAmount = (spanHistory.get(0) + spanHistory.get(1) + spanHistory.get(2)) / 3;

				} else {
					spanHistory.add(zoomAmount);
				}
				distance += zoomAmount * zoomSpeed;
				if (distance > maxDistance) distance = maxDistance;
				if (distance < minDistance) distance = minDistance;

				eye.y = (float) Math.cos(pitch * (float) (Math.PI / 180)) * distance;
				eye.x = (float) Math.sin(yaw * (float) (Math.PI / 180)) * (float) Math.sin(pitch * (float) (Math.PI / 180)) * distance;
				eye.z = (float) Math.cos(yaw * (float) (Math.PI / 180)) * (float) Math.sin(pitch * (float) (Math.PI / 180)) * distance;
				camera.position.set(
					eye.x + lookOffset.x,
					eye.y + lookOffset.y,
					eye.z + lookOffset.z);
				// The span is rebased only after a zoom, so small changes add up until they pass
				// the threshold.
				pinchSpan = pointerSpan(e);
			}
		} catch (Exception ex) {
			touchState = 0;
		}
	}

	public boolean onTouchUp() {

		// A tap is a release within 500 ms of the press with travel under 5% of viewport element
		// 3, e.g. under 80 px when that element is 1600.
		boolean moved = System.currentTimeMillis() - touchTime < 500 && travel < Device.getViewport()[3] * 0.05f;

		touchTime = 0;
		touchState = 0;
		return moved;
	}

	public void cancelTouch() {
		touchState = 0;
	}

	public void recordTouch(MotionEvent e) {
		// Pointer 0's coordinates; read before dispatch so every handler sees this event's point.
		touchX = e.getX();

		touchY = e.getY();
	}
}
