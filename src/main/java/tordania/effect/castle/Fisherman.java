/*
 * Builds one quad at a fixed spot with a looping texture animation; draw just renders it, and the
 * FrameAnimation attached to the node changes its texture.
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
 * A fisherman casting from the river bank: 10 "castleanimfisher" textures at 180 ms each on a quad
 * drawn without depth test. CastleScene makes it only outside low detail.
 */
public class Fisherman {
	private SceneNode sprite;

	public Fisherman() {
		sprite = new QuadMesh(0.45f, 0.45f, 1.0f, 1.0f, null, false, true);
		sprite.getFlags().depthTestEnabled = false;
		// Placed once here, unlike the walkers whose place comes from a PathMotion.
		sprite.setTransform(new PointRotationY(-9.0f, 0, 8.5f, 0));

		int[] frames = new int[10];
		for (int i = 0; i < frames.length; i++)
			frames[i] = AppContext.getTextures().getOrCreateId("castleanimfisher" + i);
		// Ten frames at 180 ms make one 1800 ms pass; a single effect needs no EffectChain.
		sprite.attach(new FrameAnimation(frames, 180.0f, sprite.getMaterial()));
	}

	public void draw(final AndroidGL20 gl, Camera camera, Light light) {
		sprite.render(gl, camera, light);
	}
}
