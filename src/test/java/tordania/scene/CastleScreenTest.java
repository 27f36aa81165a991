/*
 * Drives the castle screen through a map widget read from server bytes. A town update must set the
 * wall level, send one progress message and one layout message, and end the busy state, and a
 * later reset query must be answered with the active state. The ship is then moved through its
 * states by a countdown message and a stop message, with frames rendered between them. A second
 * test flushes the scene and paints one frame with the level badge flash on, turning the flash off
 * again in a finally block.
 */
package tordania.scene;

import Platform.Browser.C_Canvas;
import Platform.map.MapScreen;

import app.event.ActionCodes;
import app.expr.eval.Element2;
import app.expr.eval.ValueList;
import app.expr.value.LongValue;
import app.frame.LayoutGroup;
import app.game.GameMain;
import app.proto.MessageCommand;
import app.ui.widget2.PGroup;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static app.game.GameSetup.get;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CastleScreenTest {


	/**
	 * Counts recorded outgoing messages of the given type, so SceneHarness.record must have
	 * cleared the list first or earlier messages are counted too.
	 */
	private static int countSent(int type) {
		int n = 0;
		for (Element2 e : SceneHarness.sent) {
			if (e.type == type) {
				n++;
			}
		}
		return n;
	}

	@Test
	public void buildingSlotsShipAndServerModes() throws Exception {
		SceneHarness.start();
		int screenType = ActionCodes.encode("GT1ST0");
		MapScreen map = SceneHarness.readMap(screenType, SceneHarness.emptyTown());
		CastleScreen castle = (CastleScreen) map.input;
		// Busy is set before the update so that the isBusy check below shows the update itself
		// ended it.
		GameMain.instance.beginBusy();
		// Clears what loading sent, so the counts below see only the update's messages.
		SceneHarness.record();

		// the server's update of the town: a wall of level 12 in slot 2, the keep (140) in slot 3
		LayoutGroup town = SceneHarness.emptyTown();
		town.cells[0].items[2].flags = 22;
		town.cells[0].items[2].basicData.tagA = 12;
		town.cells[0].items[3].flags = 140;
		map.handleEvent(new Element2(ActionCodes.encode("MAP"), screenType, town));
		assertEquals(2, CastleScreen.wallLevel);
		assertEquals(1, countSent(CastleScreen.progressCode));
		assertEquals(1, countSent(Scene.ACTION_LAYOUT_CODE));
		assertTrue(!GameMain.instance.isBusy());

		// after a frame the town is the active state, which the state query answers
		castle.onRender(null);
		map.handleEvent(new Element2(Scene.SCENE_TAG, Scene.ACTION_RESET_CODE, null));
		Element2 reply = SceneHarness.sent.get(SceneHarness.sent.size() - 1);
		assertEquals(Scene.ACTION_RESET_CODE, reply.type);
		// The first value of the reply is the active state, which is 0 for the town.
		assertEquals(0, ((ValueList) reply.value).getIntValue(0));

		// the ship: a due countdown docks it with its button; the stop sends it away, and the
		// dock position stays where it was
		float[] dock = ((float[][]) get(castle, "shipPath"))[1].clone();
		ValueList countdown = new ValueList();
		// A time of 0 makes the countdown already due; the second entry is a command built from
		// the screen's build tag and key.
		countdown.add(new LongValue(0));
		countdown.add(new MessageCommand('s', CastleScreen.buildTag, CastleScreen.buildKey, null));
		castle.onMessage(new Element2(Scene.SCENE_TAG, CastleScreen.stateCode, countdown));
		castle.onRender(null);
		assertEquals((byte) 3, get(castle, "shipState"));
		assertTrue(C_Canvas.hasListener((PGroup) get(castle, "shipButton")));
		castle.onMessage(new Element2(Scene.SCENE_TAG, CastleScreen.stopCode, null));
		// Three frames after the stop are expected to bring the ship to state 4.
		for (int i = 0; i < 3; i++) {
			castle.onRender(null);
		}
		assertEquals((byte) 4, get(castle, "shipState"));
		assertArrayEquals(dock, ((float[][]) get(castle, "shipPath"))[1], 0f);
	}

	@Test
	public void emptyTownPaintsWithTheLevelsFlashOn() throws Exception {
		SceneHarness.start();
		MapScreen map = SceneHarness.readMap(ActionCodes.encode("GT1ST0"), SceneHarness.emptyTown());
		CastleScreen castle = (CastleScreen) map.input;
		castle.onMessage(new Element2(Scene.SCENE_TAG, Scene.ACTION_FLUSH_CODE, null));
		try {
			assertTrue(tordania.effect.LevelBadge.isFlash());
			GameMain game = GameMain.instance;
			castle.onMessage(new Element2(game, ActionCodes.ACTION_UNDERSCORE_VIS, ActionCodes.ACTION_PAINT, game.screen));
		} finally {
			// The flash is static, so it is turned off here whatever the assertions did.
			if (tordania.effect.LevelBadge.isFlash()) {
				tordania.effect.LevelBadge.toggleFlash();
			}
		}
	}
}
