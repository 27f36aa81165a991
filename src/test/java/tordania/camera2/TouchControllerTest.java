package tordania.camera2;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tordania.camera.Camera;
import tordania.camera.PerspectiveCamera;
import tordania.core.AppContext;
import tordania.core.GameUtil;

import static org.junit.Assert.*;
import static tordania.scene.SceneHarness.touch;

/**
 * The scenes' touch camera, fed as CastleScreen and the tent BattleScreen feed it: real touches
 * into onTouchEvent, update(sceneCamera) once per frame, the scene camera read back.
 */
@RunWith(RobolectricTestRunner.class)
public class TouchControllerTest {
	private static final int SECOND = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
	private final PerspectiveCamera view = new PerspectiveCamera();

	@Before
	public void setUp() {
		AppContext.setActivity(Robolectric.buildActivity(Activity.class).setup().get());
		Camera.setViewport(800, 480);
		PerspectiveCamera.setupPerspective();
	}

	/** One frame: the clock moves on, then the scene hands its camera to the controller. */
	private void frame(TouchController touch) {
		SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + 16);
		GameUtil.updateDeltaTime();
		touch.update(view);
	}

	private boolean drag(TouchController touch, float x, float y, float dx, float dy) {
		touch.onTouchEvent(touch(MotionEvent.ACTION_DOWN, x, y));
		for (int i = 1; i <= 5; i++) {
			touch.onTouchEvent(touch(MotionEvent.ACTION_MOVE, x + dx * i / 5, y + dy * i / 5));
			frame(touch);
		}
		return touch.onTouchEvent(touch(MotionEvent.ACTION_UP, x + dx, y + dy));
	}

	@Test
	public void castlePinchPanAndFlingStayInsideTheTown() {
		TouchController touch = new TouchController(0.5f, 3f, 3f);
		touch.setPosition(0, 20, 0);
		touch.getCamera().up.set(0, 0, -1);
		touch.setBounds((20 + 1.25f * 2) * 0.49f, 20 * 0.49f);
		touch.setZoomSpeed(0.01f);
		touch.update(view);
		// fully zoomed out the view spans the town's width: a sideways drag is held at the edges
		assertEquals(touch.getBounds().x, touch.getProjection().x, 0.01f);
		assertFalse(drag(touch, 400, 240, -150, 0));
		for (int i = 0; i < 20; i++) {
			frame(touch);
		}
		assertEquals(0f, view.target.x, 1e-3f);

		// spreading two fingers brings the camera down to its nearest distance
		float height = view.position.y;
		float halfWidth = touch.getProjection().x;
		touch.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 300, 240));
		touch.onTouchEvent(touch(SECOND, 300, 240, 400, 240));
		touch.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 280, 240, 420, 240));
		frame(touch);
		assertTrue(view.position.y < height && touch.distance < 3f);
		for (int i = 2; i <= 20; i++) {
			touch.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 300 - 20 * i, 240, 400 + 20 * i, 240));
			frame(touch);
		}
		assertEquals(0.5f, touch.distance, 0f);
		assertEquals(20f * 0.5f, view.position.y, 1e-4f);
		assertTrue(touch.getProjection().x < halfWidth);
		touch.onTouchEvent(touch(SECOND - MotionEvent.ACTION_POINTER_DOWN + MotionEvent.ACTION_POINTER_UP, 0, 240, 800, 240));
		touch.onTouchEvent(touch(MotionEvent.ACTION_UP, 0, 240));

		// a tap is reported and moves nothing
		assertTrue(drag(touch, 400, 240, 0, 0));
		assertEquals(0f, view.target.x, 1e-3f);

		// dragging down moves the view up the town by the dragged share of its visible height,
		// keeping the camera straight overhead; the fling then carries it on and comes to rest
		float half = touch.getProjection().y;
		assertFalse(drag(touch, 400, 100, 0, 60));
		assertEquals(-60f * 2 * half / 480, view.target.z, 1e-4f);
		assertEquals(view.target.z, view.position.z, 0f);
		float last = view.target.z;
		frame(touch);
		assertTrue(view.target.z < last);
		for (int i = 0; i < 200; i++) {
			frame(touch);
		}
		last = view.target.z;
		frame(touch);
		assertEquals(last, view.target.z, 0f);

		// a long drag stops at the town's top edge
		drag(touch, 400, 0, 0, 480);
		for (int i = 0; i < 200; i++) {
			frame(touch);
		}
		assertEquals(-touch.getBounds().y + half, view.target.z, 1e-4f);
		assertEquals(view.target.z, view.position.z, 0f);

		// off the town's centre line, a pinch gives the screen's scale as its width over the
		// width in view
		drag(touch, 400, 240, -100, 0);
		assertTrue(view.target.x > 0);
		touch.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 300, 240));
		touch.onTouchEvent(touch(SECOND, 300, 240, 400, 240));
		touch.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 320, 240, 380, 240));
		frame(touch);
		assertEquals(800 / (2 * touch.getProjection().x), touch.getScale(), 1e-3f);
	}

	/** BattleScreen glides to a chosen slot; touches wait until the camera is there. */
	@Test
	public void slotFlingGlidesToItsTargetThenFreesTouch() throws Exception {
		TouchController cursor = new TouchController(1f, 1f, 1f);
		cursor.setPosition(0, 10, 0);
		cursor.getCamera().up.set(0, 0, -1);
		cursor.setBounds(12f, 8f);
		cursor.update(view);
		cursor.startFling(2f, -1.5f, 2);
		assertTrue(cursor.isAnimating());
		assertFalse(drag(cursor, 400, 240, 0, 0));
		for (int i = 0; i < 400 && cursor.isAnimating(); i++) {
			Thread.sleep(2);
			frame(cursor);
		}
		assertFalse(cursor.isAnimating());
		assertEquals(2f, view.target.x, 0f);
		assertEquals(-1.5f, view.target.z, 0f);
		assertEquals(2f, view.position.x, 0f);
		assertTrue(drag(cursor, 400, 240, 0, 0));

		// a slot past the edge: the glide ends at the edge
		cursor.startFling(40f, -1.5f, 2);
		for (int i = 0; i < 400 && cursor.isAnimating(); i++) {
			Thread.sleep(2);
			frame(cursor);
		}
		assertFalse(cursor.isAnimating());
		assertEquals(12f - cursor.getProjection().x, view.target.x, 1e-4f);
	}
}
