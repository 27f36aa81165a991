/*
 * Tests Device's screen-to-ground picking and the Fling scroller under an 800 by 480 viewport.
 * groundPoint takes a pixel, the camera's view matrix and the shared perspective projection, and
 * returns a ground point whose y holds the world z. Fling takes drag samples, then advances with
 * SystemClock, which the test moves by hand.
 */
package tordania.camera2;

import android.app.Activity;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tordania.camera.Camera;
import tordania.camera.PerspectiveCamera;
import tordania.core.AppContext;
import tordania.math.Vec2;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

	/** A touch at the screen centre picks the ground point the camera looks at; off-centre picks lie to that side. */
	@Test
	public void pickingFindsTheGroundUnderTheTouch() {
		AppContext.setActivity(Robolectric.buildActivity(Activity.class).setup().get());
		Camera.setViewport(800, 480);
		PerspectiveCamera.setupPerspective();
		PerspectiveCamera camera = new PerspectiveCamera();
		camera.position.set(0, 10, 10);
		camera.target.set(3, 0, -2);
		camera.updateMatrix();
		// Pixel (400, 240) is the centre of 800 by 480, so its ray meets the ground at the camera
		// target (3, 0, -2), within 0.05.
		Vec2 centre = Device.groundPoint(400, 240, camera.getViewMatrix(), PerspectiveCamera.getProjection());
		assertEquals(3f, centre.x, 0.05f);
		assertEquals(-2f, centre.y, 0.05f);
		Vec2 right = Device.groundPoint(700, 240, camera.getViewMatrix(), PerspectiveCamera.getProjection());
		assertTrue(right.x > 3.5f);
		// A touch lower on the screen lands nearer the camera, which sits at z 10, so the picked z
		// rises above -2.
		Vec2 low = Device.groundPoint(400, 400, camera.getViewMatrix(), PerspectiveCamera.getProjection());
		assertTrue(low.y > -2f);
		// At the corner pixel with a first argument of 4, no point is returned; at the centre with
		// 0 it returns the target's x of exactly 3.
		assertNull(Device.snapToGrid(4, 1f, 0, 0, camera.getViewMatrix(), PerspectiveCamera.getProjection()));
		assertEquals(3f, Device.snapToGrid(0, 1f, 400, 240, camera.getViewMatrix(), PerspectiveCamera.getProjection()).x, 0f);
	}

	/** A drag's samples start a fling that keeps moving the same way, slows down and stops. */
	@Test
	public void flingDecays() {
		AppContext.setActivity(Robolectric.buildActivity(Activity.class).setup().get());
		Camera.setViewport(800, 480);
		Fling fling = new Fling();
		// Four equal samples of 30 pixels along x only, so the fling heads toward positive x with
		// no y motion.
		for (int i = 0; i < 4; i++) {
			fling.addSample(30, 0);
		}
		fling.fling(0, 0);
		int last = 0;
		int lastStep = Integer.MAX_VALUE;
		for (int frame = 0; frame < 10; frame++) {
			// Each frame moves the clock on 50 ms. Every x step must be positive and no larger
			// than the one before, which shows the slowdown.
			SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + 50);
			assertTrue(fling.isFinished());
			int step = fling.getCurrX() - last;
			assertTrue(step > 0 && step <= lastStep);
			assertEquals(0, fling.getCurrY());
			last = fling.getCurrX();
			lastStep = step;
		}
		// Twenty seconds on, the fling has come to rest.
		SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + 20000);
		fling.isFinished();
		assertFalse(fling.isFinished());
	}
}
