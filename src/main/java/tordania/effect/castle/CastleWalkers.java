/*
 * Creates two guard sprites on one rectangular path round the wall, each with its own
 * FrameAnimation and PathMotion in an EffectChain; draw renders them in array order.
 */
package tordania.effect.castle;

import com.badlogic.gdx.backends.android.AndroidGL20;

import tordania.camera.Camera;
import tordania.core.AppContext;
import tordania.effect2.EffectChain;
import tordania.effect2.FrameAnimation;
import tordania.effect2.PathMotion;
import tordania.g.mesh.QuadMesh;
import tordania.graphics.buffer.SceneNode;
import tordania.light.Light;
import tordania.transform.PointRotationY;

/**
 * Guards patrolling the castle wall: each walks the same closed path from its own starting corner,
 * stepping through 8 "castleanimguard" textures at 110 ms each.
 */
public class CastleWalkers {
	private SceneNode[] guards;

	public CastleWalkers() {
		int[] frames = new int[8];
		for (int i = 0; i < frames.length; i++)
			frames[i] = AppContext.getTextures().getOrCreateId("castleanimguard" + i);

		// Corners of an 8 by 5 rectangle on the ground plane, x from -4 to 4 and z from -6 to -1.
		float[][] wall = { { -4, 0, -6 }, { 4, 0, -6 }, { 4, 0, -1 }, { -4, 0, -1 } };
		guards = new SceneNode[2];
		for (int i = 0; i < guards.length; i++) {
			guards[i] = new QuadMesh(0.3f, 0.3f, 1.0f, 1.0f, null, false, true);
			guards[i].getFlags().depthTestEnabled = false;
			guards[i].setTransform(new PointRotationY());

			// Each guard starts two corners after the previous one, so they walk apart.
			PathMotion patrol = new PathMotion(wall, i * 2);
			// Guard 0 starts at (-4, -6) and guard 1 at index 2, (4, -1), the opposite corner; i*2
			// stays inside the four corners only for two guards.
			patrol.setSpeed(0.0004f);

			EffectChain chain = new EffectChain();
			chain.add(new FrameAnimation(frames, 110.0f, guards[i].getMaterial()));
			chain.add(patrol);
			guards[i].attach(chain);
		}
	}

	public void draw(final AndroidGL20 gl, Camera camera, Light light) {
		for (int i = 0; i < guards.length; i++)
			guards[i].render(gl, camera, light);
	}
}
