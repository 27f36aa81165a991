/*
 * Checks that CastleScene steps every figure's frames and moves only its walkers. The test gathers
 * the scene's sprite nodes by reflection and snapshots each texture handle and transform. It then
 * advances the engine clock by 450 ms, draws both passes again and compares. The list is ordered
 * so the figures that stay in place come first and `still` counts them; every node after that must
 * have moved.
 */
package tordania.effect.castle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.badlogic.gdx.backends.android.AndroidGL20;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import tordania.camera.PerspectiveCamera;
import tordania.core.GameUtil;
import tordania.graphics.buffer.SceneNode;
import tordania.light.DirectionalLight;
import tordania.scene.SceneHarness;

/** The town's ambience as CastleScreen draws it: every figure steps its frames, walkers move on. */
@RunWith(RobolectricTestRunner.class)
public class CastleAmbienceTest {

	/**
	 * Only lastFrameTime is pushed forward by ms; deltaTime is left as it was.
	 */
	private static void tick(long ms) {
		long last = ReflectionHelpers.getStaticField(GameUtil.class, "lastFrameTime");
		ReflectionHelpers.setStaticField(GameUtil.class, "lastFrameTime", last + ms);
	}

	private static SceneNode sprite(Object owner, String name) {
		// Two reflective hops: the named effect field on owner, then that effect's own "sprite"
		// field. Both fields must exist, or ReflectionHelpers throws.
		return ReflectionHelpers.getField(ReflectionHelpers.getField(owner, name), "sprite");
	}

	@Test
	public void figuresAnimateAndWalkersFollowTheirPaths() throws Exception {
		SceneHarness.start();
		CastleScene ambience = new CastleScene();
		List<SceneNode> all = new ArrayList<SceneNode>();
		all.add(sprite(ambience, "flagEffect"));
		all.add(sprite(ambience, "dustEffect"));
		// The shadow node is gathered only outside low detail, so `still` ends up as 2 or 3.
		if (!tordania.graphics.buffer.SpriteCatalog.isLowDetail()) {
			all.add(sprite(ambience, "shadowEffect"));
		}
		// Entries before this index must keep their place exactly; every entry added after it must
		// move.
		int still = all.size();
		all.add(sprite(ambience, "debrisEffect"));
		all.add((SceneNode) ReflectionHelpers.getField(ambience, "birdSprite"));
		Object walkers = ReflectionHelpers.getField(ambience, "lightEffect");
		for (String name : new String[] { "backWalkers", "frontWalkers" }) {
			for (SceneNode node : (SceneNode[]) ReflectionHelpers.getField(walkers, name)) all.add(node);
		}
		for (SceneNode node : (SceneNode[]) ReflectionHelpers.getField(ReflectionHelpers.getField(ambience, "smokeEffect"), "guards")) {
			all.add(node);
		}

		AndroidGL20 gl = new AndroidGL20();
		PerspectiveCamera camera = new PerspectiveCamera();
		DirectionalLight light = new DirectionalLight();
		// The first pair of renders sets each node's starting frame and place before the snapshot.
		ambience.render(gl, camera, light);
		ambience.renderForeground(gl, camera, light);
		int[] textures = new int[all.size()];
		float[][] places = new float[all.size()][];
		for (int i = 0; i < all.size(); i++) {
			textures[i] = all.get(i).getMaterial().getTextureHandle();
			// The clone keeps the snapshot apart from whatever array getValues hands back.
			places[i] = all.get(i).getTransform().getValues().clone();
		}
		tick(450);
		ambience.render(gl, camera, light);
		ambience.renderForeground(gl, camera, light);
		for (int i = 0; i < all.size(); i++) {
			SceneNode node = all.get(i);
			assertNotEquals("figure " + i, textures[i], node.getMaterial().getTextureHandle());
			float[] now = node.getTransform().getValues();
			// Sums the absolute change in the first and third transform values; for example,
			// changes of 0.3 and 0.1 give 0.4.
			float moved = Math.abs(now[0] - places[i][0]) + Math.abs(now[2] - places[i][2]);
			if (i < still) {
				// Zero tolerance: a still figure may change its texture but not its place.
				assertEquals(0f, moved, 0f);
			} else {
				assertNotEquals("walker " + i, 0f, moved, 1e-4f);
			}
		}
	}
}
