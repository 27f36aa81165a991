/*
 * Checks the Camera projection stack and frustum culling. Nested pushMatrix and popMatrix calls
 * restore their saved projections in reverse order. A PerspectiveCamera at (0, 10, 10) keeps
 * volumes at the origin and just ahead, and drops ones above it, 400 units ahead or 60 units to
 * the side.
 */
package tordania.camera;

import android.app.Activity;
import android.opengl.Matrix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tordania.core.AppContext;
import tordania.culling.FrustumCullVolume;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {

	/** Nested pushes each keep their own projection; culling keeps what the camera sees. */
	@Test
	public void projectionStackAndFrustumCulling() {
		AppContext.setActivity(Robolectric.buildActivity(Activity.class).setup().get());
		Camera.setViewport(800, 480);
		PerspectiveCamera.setupPerspective();
		// Cloned because getProjectionMatrix hands out the live array, which is the one
		// setIdentityM below writes into; without the copy the comparison would see the changed
		// values.
		float[] perspective = Camera.getProjectionMatrix().clone();
		Camera.pushMatrix();
		PerspectiveCamera.setupFrustum(3f);
		float[] frustum = Camera.getProjectionMatrix().clone();
		Camera.pushMatrix();
		// Overwrites the live matrix in place, so the matching popMatrix must bring back the
		// frustum values.
		Matrix.setIdentityM(Camera.getProjectionMatrix(), 0);
		Camera.popMatrix();
		assertArrayEquals(frustum, Camera.getProjectionMatrix(), 0f);
		Camera.popMatrix();
		assertArrayEquals(perspective, Camera.getProjectionMatrix(), 0f);

		PerspectiveCamera camera = new PerspectiveCamera();
		camera.position.set(0, 10, 10);
		camera.updateMatrix();
		camera.updateFrustum();
		assertTrue(new FrustumCullVolume(new float[] { 0, 0, 0 }, 0f).isVisible(camera.getFrustum()));
		assertTrue(new FrustumCullVolume(new float[] { 2, 0, -3 }, 0f).isVisible(camera.getFrustum()));
		assertFalse(new FrustumCullVolume(new float[] { 0, 20, 20 }, 0f).isVisible(camera.getFrustum()));
		assertFalse(new FrustumCullVolume(new float[] { 0, 0, -400 }, 0f).isVisible(camera.getFrustum()));
		assertFalse(new FrustumCullVolume(new float[] { 60, 0, 0 }, 0f).isVisible(camera.getFrustum()));
		// a volume reaching back into view by its offset is kept
		assertTrue(new FrustumCullVolume(new float[] { 60, 0, 0 }, 100f).isVisible(camera.getFrustum()));
	}
}
