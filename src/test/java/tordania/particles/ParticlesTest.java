/*
 * Checks three particle systems with their GL draws recorded. The waterfall fog is drawn twice and
 * reset. The map's smoke stays hidden until its emitter applies, shows for one timed puff and
 * resets on release. The spray's per-particle speeds are checked for direction and range. Private
 * fields such as phase and mesh2 are read with ReflectionHelpers.
 */
package tordania.particles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.backends.android.AndroidGL20;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import tordania.camera.PerspectiveCamera;
import tordania.core.GLRecorder;
import tordania.effect2.SmokeEmitter;
import tordania.graphics.buffer.WorldBuilder;
import tordania.light.DirectionalLight;
import tordania.scene.SceneHarness;

/**
 * The particle systems as the scenes build them: each draw emits all its particles, the frame
 * phase drives their life, and reset starts it over.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { GLRecorder.GL.class })
public class ParticlesTest {

	@Test
	public void waterfallFogAndSmokeEmitAllTheirParticles() throws Exception {
		SceneHarness.start();
		// GL calls are recorded through the GLRecorder.GL shadow named in @Config.
		AndroidGL20 gl = new AndroidGL20();
		PerspectiveCamera camera = new PerspectiveCamera();
		DirectionalLight light = new DirectionalLight();

		// the waterfall's fog (WaterfallLevel): 350 particles a frame, one phase step per frame
		WaterfallParticles fog = new WorldBuilder().createWaterFog(0, 0, 5);
		GLRecorder.clear();
		fog.render(gl, camera, light);
		fog.render(gl, camera, light);
		// Only the last recorded draw is checked: 350 particles in one call.
		assertEquals(Integer.valueOf(350), GLRecorder.drawCounts.get(GLRecorder.drawCounts.size() - 1));
		// Two renders leave phase at 2, one step each.
		assertEquals(2f, (Float) ReflectionHelpers.getField(fog, "phase"), 0f);
		fog.reset();
		// reset sets phase to 20, the same value release gives the smoke below.
		assertEquals(20f, (Float) ReflectionHelpers.getField(fog, "phase"), 0f);

		// the map's smoke (MapBuilder): hidden until the builder is enabled, then one timed puff
		SmokeEmitter emitter = new SmokeEmitter();
		TimedParticles smoke = ReflectionHelpers.getField(emitter, "particles");
		GLRecorder.clear();
		smoke.render(gl, camera, light);
		// Before apply, the smoke makes no draw at all.
		assertTrue(GLRecorder.drawCounts.isEmpty());
		emitter.apply(null);
		// At 0.01 a millisecond, 200 ms moves the phase at least 2.
		Thread.sleep(200);
		smoke.render(gl, camera, light);
		assertEquals(1, GLRecorder.drawCounts.size());
		assertEquals(100, (int) GLRecorder.drawCounts.get(0));
		// its phase follows the clock: 0.01 a millisecond
		assertTrue((Float) ReflectionHelpers.getField(smoke, "phase") >= 2f);
		// After its puff the material is hidden, so the next render adds no draw.
		assertFalse(smoke.getMaterial().isVisible());
		smoke.render(gl, camera, light);
		assertEquals(1, GLRecorder.drawCounts.size());
		emitter.release();
		// release resets the phase to 20.
		assertEquals(20f, (Float) ReflectionHelpers.getField(smoke, "phase"), 0f);

		// the spray (WorldBuilder.createWater): half the particles spread each way along X
		SpreadParticles spray = new SpreadParticles(100, false);
		float[] speeds = ReflectionHelpers.getField(ReflectionHelpers.getField(spray, "mesh2"), "data");
		// speeds holds three floats per particle. The first of each three is the X speed, checked
		// for sign; the third must lie between 0.05 and 0.15.
		for (int i = 0; i < 100; i++) {
			// The first 50 particles move toward +X and the last 50 toward -X.
			assertTrue(i < 50 ? speeds[3 * i] >= 0 : speeds[3 * i] <= 0);
			assertTrue(speeds[3 * i + 2] >= 0.05f && speeds[3 * i + 2] <= 0.15f);
		}
	}
}
