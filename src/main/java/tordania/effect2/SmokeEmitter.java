/*
 * Wraps a repeating particle system of 100 particles that uses the smoke shader and texture, sized
 * from the larger viewport dimension. The particles start hidden. placeAt positions them and adds
 * them to a scene, and apply makes them visible once MapBuilder reports enabled, always returning
 * false. release resets the particle system.
 */
package tordania.effect2;

import tordania.camera2.Device;
import tordania.core.AppContext;
import tordania.particles.TimedParticles;
import tordania.scene.Scene;
import tordania.board.layout.MapBuilder;
import tordania.transform.PointRotationY;
import tordania.transform.Transform;

public class SmokeEmitter implements Motion {
	private TimedParticles particles;
	private Scene target;

	public SmokeEmitter() {
		// Viewport entries 2 and 3 of 1280 and 720 give 1280, so the particle size is 1280 * 0.40
		// = 512.
		int screenSize = Math.max(Device.getViewport()[2],
				Device.getViewport()[3]);

		particles = new TimedParticles(100);
		particles.setRepeat(true);
		particles.getMaterial().setVisible(false);

		particles.getMaterial().shaderId = AppContext.getShaders()
				.getShaderId("smokeparticles");
		particles.setModel(AppContext.getShaders().getShaderByName(
				"smokeparticles"));
		particles.setSize(screenSize * 0.40f);
		particles.setScale(5.0f);
		particles.getMaterial().setTextureName("smokeparticle");
	}

	public void placeAt(Scene scene, float x, float y, float z) {
		particles.setTransform(new PointRotationY(x, y, z, 0));
		// The placement coordinates are also copied into the first three entries of the start
		// color array.
		particles.getStartColor()[0] = x;
		particles.getStartColor()[1] = y;
		particles.getStartColor()[2] = z;
		scene.addObject(particles);
		target = scene;
	}

	@Override
	public boolean isActive() {
		return true;
	}

	@Override
	public boolean apply(Transform transform) {
		if (MapBuilder.isEnabled())
			particles.getMaterial().setVisible(true);
		return false;
	}

	public void release() {
		particles.reset();
	}

}
