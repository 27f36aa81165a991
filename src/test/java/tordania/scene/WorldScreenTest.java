/*
 * Reads a world map for the block at 0,0, then sends a second map for 9,0 and polls until the
 * screen holds two sectors, checking that busy ends at once and that the new block has those
 * coordinates. A drag and a tap are then compared: only the tap activates the pick manager and
 * leaves a load pending, with the cursor over the alternate sector once the origin is added back.
 */
package tordania.scene;

import Platform.map.MapScreen;

import android.view.MotionEvent;

import app.event.ActionCodes;
import app.expr.eval.Element2;
import app.game.GameMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tordania.hud.AnchorOffset;
import tordania.math.Axis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The world map: its ground blocks built through the SectorManager, and a tap picking a cell. */
@RunWith(RobolectricTestRunner.class)
public class WorldScreenTest {

	@Test
	public void mapsBuildOnTheLoaderAndATapPicksTheCell() throws Exception {
		SceneHarness.start();
		int screenType = ActionCodes.encode("GT1ST3");
		MapScreen map = SceneHarness.readMap(screenType, SceneHarness.world(0, 0));
		WorldScreen world = (WorldScreen) map.input;
		assertSame(world, WorldScreen.getInstance());
		assertEquals(2, map.currentLayer);
		assertEquals(1, world.getSectors().size());

		// the server's next map: built on the SectorManager's loader thread, then joining the list
		GameMain.instance.beginBusy();
		// Busy must already be off when handleEvent returns, while the sector itself arrives later
		// from the loader thread.
		map.handleEvent(new Element2(ActionCodes.encode("MAP"), screenType, SceneHarness.world(9, 0)));
		assertFalse(GameMain.instance.isBusy());
		// Polls up to 200 times, 20 ms apart, which is about four seconds, for the loader to add
		// the block.
		for (int i = 0; i < 200 && world.getSectors().size() < 2; i++) {
			Thread.sleep(20);
		}
		assertEquals(2, world.getSectors().size());
		AnchorOffset block = (AnchorOffset) world.getSectors().get(1);
		assertEquals(9, block.x);
		assertEquals(0, block.y);

		// a drag picks nothing; a tap puts the cursor on the cell under it and waits for its province
		map.onMotionEvent(SceneHarness.touch(MotionEvent.ACTION_DOWN, 360, 640));
		// The finger moves 260 px down between press and lift, which counts as a drag.
		map.onMotionEvent(SceneHarness.touch(MotionEvent.ACTION_UP, 360, 900));
		assertFalse(world.getPickManager().isActive());
		map.onMotionEvent(SceneHarness.touch(MotionEvent.ACTION_DOWN, 360, 640));
		// A move of 2 px across and 1 px down still counts as a tap.
		map.onMotionEvent(SceneHarness.touch(MotionEvent.ACTION_UP, 362, 641));
		assertTrue(world.getPickManager().isActive());
		assertTrue(world.isPendingLoad());
		// The pick transform is relative to the world origin, so adding the origin back gives the
		// sector's absolute coordinates.
		assertEquals(world.getAlternateSector().x, world.getPickManager().getTransform().getPosition(Axis.X) + world.getOrigin().x, 0f);
		assertEquals(world.getAlternateSector().y, world.getPickManager().getTransform().getPosition(Axis.Z) + world.getOrigin().y, 0f);
	}
}
