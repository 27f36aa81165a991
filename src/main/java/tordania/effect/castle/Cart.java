/*
 * Builds one animated cart sprite whose attached EffectChain swaps its texture and moves it; draw
 * only renders the node, so all movement comes from the chain.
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
 * A horse cart driving the road from the gate to the market and back: 4 "castleanimcart" textures
 * at 120 ms each, moved along a looping path.
 */
public class Cart {
	private SceneNode sprite;

	public Cart() {
		// Depth test is off, so the cart simply covers whatever was drawn before it.
		sprite = new QuadMesh(0.6f, 0.4f, 1.0f, 1.0f, null, false, true);
		sprite.getFlags().depthTestEnabled = false;
		sprite.setTransform(new PointRotationY());

		// Textures castleanimcart0 to castleanimcart3 are looked up or created once, here.
		int[] frames = new int[4];
		for (int i = 0; i < frames.length; i++)
			frames[i] = AppContext.getTextures().getOrCreateId("castleanimcart" + i);
		FrameAnimation wheels = new FrameAnimation(frames, 120.0f, sprite.getMaterial());

		// The road runs from the gate up to the market and the cart returns the same way.
		float[][] road = { { 8, 0, 9 }, { 5, 0, 6 }, { 4, 0, 3 }, { 5, 0, 6 } };
		PathMotion drive = new PathMotion(road, 0);
		drive.setSpeed(0.0006f);

		// The frame animation is added before the path motion, so the chain holds both effects on
		// the one node.
		EffectChain chain = new EffectChain();
		chain.add(wheels);
		chain.add(drive);
		sprite.attach(chain);
	}

	public void draw(final AndroidGL20 gl, Camera camera, Light light) {
		sprite.render(gl, camera, light);
	}
}
