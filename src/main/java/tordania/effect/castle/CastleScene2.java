/*
 * Creates three walking villagers that share one array of texture ids, but each owns its own
 * FrameAnimation and PathMotion. Two walk the back street from path indices 0 and 2, and one walks
 * the front street from index 1. The two draw methods let the caller place each group at a
 * different point in its drawing order.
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
 * Villagers on the town streets, stepping through 8 "castleanimwalker" textures at 120 ms each.
 * Those on the back street are drawn with the background layers (drawWalkers); those on the front
 * street are drawn over the buildings (drawAll).
 */
public class CastleScene2 {
	private SceneNode[] backWalkers;
	private SceneNode[] frontWalkers;
	/**
	 * Filled before createWalker runs, which needs the ids.
	 */
	private int[] frames;

	public CastleScene2() {
		frames = new int[8];
		for (int i = 0; i < frames.length; i++)
			frames[i] = AppContext.getTextures().getOrCreateId("castleanimwalker" + i);

		float[][] backStreet = { { -7, 0, 0 }, { -2, 0, 0.5f }, { 2, 0, 0 }, { -2, 0, 0.5f } };
		float[][] frontStreet = { { -6, 0, 6 }, { -1, 0, 5 }, { 3, 0, 6.5f }, { -1, 0, 5 } };
		backWalkers = new SceneNode[] { createWalker(backStreet, 0), createWalker(backStreet, 2) };
		frontWalkers = new SceneNode[] { createWalker(frontStreet, 1) };
	}

	private SceneNode createWalker(float[][] street, int start) {
		SceneNode walker = new QuadMesh(0.3f, 0.3f, 1.0f, 1.0f, null, false, true);
		// Depth test is off, so drawing order alone decides what covers the walkers.
		walker.getFlags().depthTestEnabled = false;
		walker.setTransform(new PointRotationY());

		PathMotion walk = new PathMotion(street, start);
		// Half the cart's speed of 0.0006.
		walk.setSpeed(0.0003f);

		EffectChain chain = new EffectChain();
		chain.add(new FrameAnimation(frames, 120.0f, walker.getMaterial()));
		chain.add(walk);
		walker.attach(chain);
		return walker;
	}

	public void drawWalkers(final AndroidGL20 gl, Camera camera, Light light) {
		for (int i = 0; i < backWalkers.length; i++)
			backWalkers[i].render(gl, camera, light);
	}

	/**
	 * Renders only frontWalkers; the back street is left to drawWalkers.
	 */
	public void drawAll(final AndroidGL20 gl, Camera camera, Light light) {
		for (int i = 0; i < frontWalkers.length; i++)
			frontWalkers[i].render(gl, camera, light);
	}
}
