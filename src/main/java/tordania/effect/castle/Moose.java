/*
 * One quad at a fixed point whose texture a FrameAnimation attached to the node steps through;
 * draw only renders the node.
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
 * A moose grazing by the forest edge: 8 "castleanimmoose" textures at 150 ms each on a quad drawn
 * without depth test.
 */
public class Moose {
	private SceneNode sprite;

	public Moose() {
		// 0.6 by 0.45, wider than the walkers' 0.3 by 0.3 quads.
		sprite = new QuadMesh(0.6f, 0.45f, 1.0f, 1.0f, null, false, true);
		sprite.getFlags().depthTestEnabled = false;
		sprite.setTransform(new PointRotationY(-6.5f, 0, 4.0f, 0));

		// Eight frames at 150 ms give a 1200 ms cycle; ids castleanimmoose0 to castleanimmoose7.
		int[] frames = new int[8];
		for (int i = 0; i < frames.length; i++)
			frames[i] = AppContext.getTextures().getOrCreateId("castleanimmoose" + i);
		// The animation shows the first frame at once and then loops.
		sprite.attach(new FrameAnimation(frames, 150.0f, sprite.getMaterial()));
	}

	public void draw(final AndroidGL20 gl, Camera camera, Light light) {
		sprite.render(gl, camera, light);
	}
}
