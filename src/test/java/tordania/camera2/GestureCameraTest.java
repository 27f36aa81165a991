/*
 * Drives GestureCamera the way its scene does, through one chain of gestures; each step starts
 * from the camera left by the one before. frame() advances delta time and runs update and render
 * between touches. A quick drag orbits at a fixed distance, a held press turns drags into pans
 * capped by setMaxPan, and two-finger spreads and pinches change the distance. A still tap returns
 * true from onTouchEvent, and moveTo glides the focus to a point.
 */
package tordania.camera2;

import android.app.Activity;
import android.view.MotionEvent;

import com.garranor.BitmapManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import tordania.camera.Camera;
import tordania.camera.PerspectiveCamera;
import tordania.core.AppContext;
import tordania.core.ContextManager;
import tordania.core.GameUtil;
import tordania.math.Vec3;

import static org.junit.Assert.*;
import static tordania.scene.SceneHarness.touch;

/**
 * The castle board's orbit camera as CastleScene feeds it: touches into onTouchEvent, then
 * update and render of the hint each frame.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp")
public class GestureCameraTest {
	/**
	 * ACTION_POINTER_DOWN with pointer index 1 packed above ACTION_POINTER_INDEX_SHIFT, a second
	 * finger going down. Subtracting ACTION_POINTER_DOWN and adding ACTION_POINTER_UP gives the
	 * lift of that same finger.
	 */
	private static final int SECOND = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);

	private static void frame(GestureCamera orbit) throws Exception {
		// The 10 ms sleep gives updateDeltaTime a nonzero real-clock step each frame.
		Thread.sleep(10);
		GameUtil.updateDeltaTime();
		orbit.update(orbit.getCamera());
		orbit.render(null, orbit.getCamera(), null);
	}

	private static float reach(PerspectiveCamera camera) {
		return Vec3.distance(camera.position, camera.target);
	}

	@Test
	public void orbitRotatesHeldDragPansPinchZoomsAndHelpMoves() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AppContext.setActivity(activity);
		BitmapManager.setContext(activity);
		new ContextManager();
		Device.refreshScreen();
		Camera.setViewport(800, 480);
		PerspectiveCamera.setupPerspective();
		// The asserts below expect a reach of 48 after the first orbit and a floor of 20 when
		// zooming in.
		GestureCamera orbit = new GestureCamera(20f, 48f, 48f);
		// 7 × 3 × 0.5 = 10.5, the pan bound that the later asserts check on target x and z.
		orbit.setMaxPan(7 * 3f * 0.5f);
		orbit.setPosition(new Vec3(0, 30, 30));
		PerspectiveCamera camera = orbit.getCamera();
		frame(orbit);

		// a quick drag turns the camera round the board at its distance; the focus stays put
		orbit.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 400, 240));
		orbit.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 430, 240));
		orbit.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 530, 200));
		assertFalse(orbit.onTouchEvent(touch(MotionEvent.ACTION_UP, 530, 200)));
		assertEquals(48f, reach(camera), 1e-3f);
		// Height cos 68° × 48, about 17.98, so the drag leaves the camera tilted 68° from vertical
		// at the same reach.
		assertEquals((float) Math.cos(Math.toRadians(68)) * 48f, camera.position.y, 1e-3f);
		assertTrue(camera.position.x < -1f);
		assertEquals(0f, camera.target.x, 0f);
		frame(orbit);

		// press and hold: the hint shows, then a drag moves the board under the finger
		// without turning, up to the pan limit
		Vec3 offset = new Vec3(camera.position.x - camera.target.x, camera.position.y, camera.position.z - camera.target.z);
		orbit.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 400, 240));
		long start = System.currentTimeMillis();
		// About 900 ms of real frames while the finger stays down, long enough for the hold to
		// register and the hint to render.
		while (System.currentTimeMillis() - start < 900) {
			frame(orbit);
		}
		orbit.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 420, 240));
		assertTrue(camera.target.x != 0f || camera.target.z != 0f);
		assertEquals(offset.x, camera.position.x - camera.target.x, 1e-3f);
		assertEquals(offset.z, camera.position.z - camera.target.z, 1e-3f);
		// A drag far off-screen pushes the target to the clamp, so at least one axis sits exactly
		// at ±10.5.
		orbit.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 5000, 5000));
		assertTrue(Math.abs(camera.target.x) <= 10.5f && Math.abs(camera.target.z) <= 10.5f);
		assertTrue(Math.abs(camera.target.x) == 10.5f || Math.abs(camera.target.z) == 10.5f);
		orbit.onTouchEvent(touch(MotionEvent.ACTION_UP, 5000, 5000));

		// spreading two fingers comes nearer, no nearer than the limit; pinching goes back out
		orbit.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 300, 240));
		orbit.onTouchEvent(touch(SECOND, 300, 240, 400, 240));
		// Thirty steps widen the gap from 100 to 700 pixels, enough to hit the distance floor of
		// 20; the reverse loop shrinks the gap back to 100.
		for (int i = 1; i <= 30; i++) {
			orbit.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 300 - 10 * i, 240, 400 + 10 * i, 240));
		}
		assertEquals(20f, reach(camera), 1e-3f);
		for (int i = 29; i >= 0; i--) {
			orbit.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 300 - 10 * i, 240, 400 + 10 * i, 240));
		}
		assertTrue(reach(camera) > 30f);
		orbit.onTouchEvent(touch(SECOND - MotionEvent.ACTION_POINTER_DOWN + MotionEvent.ACTION_POINTER_UP, 300, 240, 400, 240));
		orbit.onTouchEvent(touch(MotionEvent.ACTION_UP, 300, 240));

		// a tap is reported as one
		orbit.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 400, 240));
		// A down and up at the same spot with no move returns true, unlike the drags above, which
		// return false.
		assertTrue(orbit.onTouchEvent(touch(MotionEvent.ACTION_UP, 400, 240)));

		// the help's move glides the focus to a tile, tilting to 45 degrees at its zoom distance
		orbit.moveTo(new Vec3(3, 0, -2), 200);
		for (int i = 0; i < 200 && orbit.isMoving(); i++) {
			frame(orbit);
		}
		assertFalse(orbit.isMoving());
		assertEquals(3f, camera.target.x, 0f);
		assertEquals(-2f, camera.target.z, 0f);
		assertEquals(37.5f, reach(camera), 1e-3f);
		assertEquals((float) Math.cos(Math.toRadians(45)) * 37.5f, camera.position.y, 1e-3f);
	}
}
