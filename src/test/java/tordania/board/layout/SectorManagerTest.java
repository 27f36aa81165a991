/*
 * Checks the SectorManager trim of tracked ground blocks on the world map. ground() adds three
 * groups of blocks, and a render loop culls them against the camera. A new map event then starts
 * the trim on the loader thread, and the test polls the tracked count. It expects exactly twenty
 * hidden far blocks to go, each with its sector entry, while every kept block stays.
 */
package tordania.board.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import Platform.map.MapScreen;

import app.event.ActionCodes;
import app.expr.eval.Element2;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tordania.culling.RectCullVolume;
import tordania.effect.Effect;
import tordania.hud.AnchorOffset;
import tordania.scene.SceneHarness;
import tordania.scene.WorldScreen;

/**
 * The world map's ground blocks past 60: the loader thread drops up to 20 per pass that are out
 * of sight and share neither grid coordinate with the origin, with their entries in the map's list.
 */
@RunWith(RobolectricTestRunner.class)
public class SectorManagerTest {

	/**
	 * Registers one block in both places the trim must keep in step: the manager's tracked objects
	 * and the world's sector list. Both use the same AnchorOffset, so a removed block's
	 * getContainer() can be looked up in the list afterwards.
	 */
	private static Effect ground(WorldScreen world, int x, int y, float cullX, float cullZ) {
		AnchorOffset key = new AnchorOffset(x, y, false);
		Effect block = new Effect(x, y, key);
		// The 9 by 9 cull rectangle is centred at cullX, cullZ: 1000, 1000 keeps it out of view,
		// and the camera target keeps it in view.
		block.attach(new RectCullVolume(cullX, cullZ, 9, 9));
		SectorManager.getInstance().addTrackedObject(block);
		world.getSectors().add(key);
		return block;
	}

	@Test
	public void theLoaderTrimsHiddenDistantGroundsPastSixty() throws Exception {
		SceneHarness.start();
		int screenType = ActionCodes.encode("GT1ST3");
		MapScreen map = SceneHarness.readMap(screenType, SceneHarness.world(0, 0));
		WorldScreen world = (WorldScreen) map.input;
		SectorManager sectors = SectorManager.getInstance();
		float cx = world.sceneCamera.target.x, cz = world.sceneCamera.target.z;
		List<Effect> far = new ArrayList<Effect>();
		List<Effect> kept = new ArrayList<Effect>(sectors.getTrackedObjects());
		// Thirty blocks that are off both the origin's row and column and out of view; these are
		// the only eligible ones, and there are more of them than the twenty one pass drops.
		for (int i = 1; i <= 30; i++) {
			far.add(ground(world, 100 + i, 100 + i, 1000, 1000));
		}
		for (int i = 1; i <= 20; i++) {
			// out of sight, but on the origin's row
			kept.add(ground(world, 100 + i, 0, 1000, 1000));
		}
		for (int i = 1; i <= 11; i++) {
			kept.add(ground(world, 1 + i, 1 + i, cx, cz));
		}
		// a frame culls the grounds against the camera
		sectors.markDirty();
		// Renders up to 200 frames until loading reports complete, then one more, so visibility
		// reflects the blocks added above.
		for (int i = 0; i < 200 && world.getLoadProgress() < 1f; i++) {
			world.onRender(null);
		}
		world.onRender(null);
		assertFalse(far.get(0).isVisible());
		assertTrue(kept.get(kept.size() - 1).isVisible());

		// the next map from the server starts the loader; its ground joins on the origin's row
		int before = sectors.getTrackedObjects().size();
		map.handleEvent(new Element2(ActionCodes.encode("MAP"), screenType, SceneHarness.world(9, 0)));
		// Expected size: the count before, plus the new map's one ground block, minus the twenty
		// trimmed. The loader runs on its own thread, so the count is polled, and the extra 300 ms
		// lets any further removal show before the asserts.
		for (int i = 0; i < 200 && sectors.getTrackedObjects().size() > before + 1 - 20; i++) {
			Thread.sleep(20);
		}
		Thread.sleep(300);
		assertEquals(before + 1 - 20, sectors.getTrackedObjects().size());
		assertEquals(before + 1 - 20, world.getSectors().size());
		assertTrue(sectors.getTrackedObjects().containsAll(kept));
		int gone = 0;
		for (Effect block : far) {
			if (!sectors.getTrackedObjects().contains(block)) {
				gone++;
				assertFalse(world.getSectors().contains(block.getContainer()));
			}
		}
		assertEquals(20, gone);
	}
}
