/*
 * A fixed quad whose texture is cycled by an attached FrameAnimation; draw only renders the node,
 * with no motion.
 */
package tordania.effect.castle;

import com.badlogic.gdx.backends.android.AndroidGL20;

import tordania.camera.Camera;
import tordania.core.AppContext;
import tordania.effect2.FrameAnimation;
import tordania.g.mesh.QuadMesh;
import tordania.graphics.buffer.SceneNode;
import tordania.light.Light;
import tordania.transform.PointRotationY;

/**
 * Two villagers talking in the market square: 6 "castleanimtalker" textures at 200 ms each on a
 * quad drawn without depth test.
 */
public class Talker {
	private SceneNode sprite;

	public Talker() {
		sprite = new QuadMesh(0.5f, 0.35f, 1.0f, 1.0f, null, false, true);
		sprite.getFlags().depthTestEnabled = false;
		// Fixed placement; no PathMotion moves it.
		sprite.setTransform(new PointRotationY(3.2f, 0, 2.6f, 0));

		int[] frames = new int[6];
		for (int i = 0; i < frames.length; i++)
			frames[i] = AppContext.getTextures().getOrCreateId("castleanimtalker" + i);
		// Six frames at 200 ms make a 1200 ms cycle, the slowest frame rate of the castle sprites.
		sprite.attach(new FrameAnimation(frames, 200.0f, sprite.getMaterial()));
	}

	public void draw(final AndroidGL20 gl, Camera camera, Light light) {
		sprite.render(gl, camera, light);
	}
}
