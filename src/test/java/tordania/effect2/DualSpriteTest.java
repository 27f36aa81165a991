/*
 * Runs DualSprite's two racers on the frame clock and reads their live segments and directions
 * arrays after each update. After load(1) they cross the track in opposite senses over 11 s. The
 * first then holds at its end while the second waits at X -17, and after that both head back.
 */
package tordania.effect2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.SparseArray;

import com.badlogic.gdx.backends.android.AndroidGL20;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import tordania.camera.PerspectiveCamera;
import tordania.light.DirectionalLight;
import tordania.math.Axis;
import tordania.scene.SceneHarness;
import tordania.transform.PointRotationY;

/** The land's two racers (DualSprite) on the engine's clock. */
@RunWith(RobolectricTestRunner.class)
public class DualSpriteTest {

	@Test
	public void racersRunToTheirEndsAndBack() throws Exception {
		SceneHarness.start();
		AndroidGL20 gl = new AndroidGL20();
		PerspectiveCamera camera = new PerspectiveCamera();
		DirectionalLight light = new DirectionalLight();
		DualSprite racers = new DualSprite(0, 0);
		// The arrays are held by reference, so each update shows through them without fetching
		// them again.
		PointRotationY[] at = ReflectionHelpers.getField(racers, "segments");
		int[] directions = ReflectionHelpers.getField(racers, "directions");
		// nothing moves before the track is loaded
		racers.update(gl, camera, light);
		racers.load(1);
		// load(1) puts the first racer at the outer end of its track.
		assertEquals(-17f, at[0].getPosition(Axis.X), 0f);

		// a full trip takes 11 s: half way after 5.5 s, the first out, the second back
		MotionsTest.tick(5500);
		racers.update(gl, camera, light);
		// At 5.5 of 11 s each racer sits at its midpoint: (-17 - 7.65)/2 = -12.325 for the first
		// and (-7 - 17)/2 = -12 for the second.
		assertEquals((-17f - 7.65f) / 2, at[0].getPosition(Axis.X), 1e-3f);
		assertEquals((-7f - 17f) / 2, at[1].getPosition(Axis.X), 1e-3f);
		// 5.5 + 6 = 11.5 s is past the full trip, so both racers are clamped exactly at their
		// ends.
		MotionsTest.tick(6000);
		racers.update(gl, camera, light);
		assertEquals(1, directions[0]);
		assertEquals(0, directions[1]);
		assertEquals(-7.65f, at[0].getPosition(Axis.X), 0f);
		assertEquals(15.35f, at[1].getPosition(Axis.Z), 0f);

		// the first plays its arrival while the second waits, then heads back
		for (int i = 0; i < 20 && directions[0] == 1; i++) {
			MotionsTest.tick(200);
			racers.update(gl, camera, light);
			assertEquals(-17f, at[1].getPosition(Axis.X), 0f);
		}
		// Direction 2 is the return leg, which the next second of updates must show.
		assertEquals(2, directions[0]);
		MotionsTest.tick(1000);
		racers.update(gl, camera, light);
		assertTrue(at[0].getPosition(Axis.X) < -7.65f);
		assertTrue(at[1].getPosition(Axis.X) > -17f);
	}
}
