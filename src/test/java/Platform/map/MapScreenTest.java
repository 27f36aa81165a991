/*
 * Starts the game on the castle page and waits until the current screen is a MapScreen whose
 * CastleScreen input has fully loaded. It then checks the screen's size and that a frame draws. A
 * tap at (600, 340) must reach the server as a selection of slot 2, and compass direction 1 must
 * arrive as 2.
 */
package Platform.map;

import Platform.Browser.DefaultBrowserHandler;

import android.view.MotionEvent;

import app.game.GameSetup;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.server.GameServer;
import tordania.core.GLRecorder;
import tordania.scene.CastleScreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The castle town from the start: the stand-in opens its page holding a map widget; the map is
 * read, laid out and painted each frame, its scene draws, a tap on a building goes to the server
 * as the scene's message, and a compass direction in the order of the server's codes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { GLRecorder.GL.class, GLRecorder.GL10.class, GLRecorder.Utils.class })
public class MapScreenTest {

	// Draws up to 100 frames, 20 ms apart, until the server log holds the line, because the event
	// may reach the server some frames after it is sent.
	private static boolean logged(String line) throws Exception {
		for (int i = 0; i < 100 && !GameServer.LOG.contains(line); i++) {
			GameSetup.frame();
			Thread.sleep(20);
		}
		return GameServer.LOG.contains(line);
	}

	@Test
	public void theServersCastlePageShowsTheTownAndTakesTaps() throws Exception {
		GameSetup.start(new File("stubs/server/pages/castle.page"));
		// Allows up to 500 frames of 16 ms each.
		for (int i = 0; i < 500 && !(DefaultBrowserHandler.currentScreen instanceof MapScreen && DefaultBrowserHandler.currentScreen.input.getLoadProgress() >= 1f); i++) {
			GameSetup.frame();
			Thread.sleep(16);
		}
		MapScreen map = (MapScreen) DefaultBrowserHandler.currentScreen;
		assertTrue(map.input instanceof CastleScreen);
		assertEquals(720, map.getWidth());
		assertEquals(1280, map.getHeight());
		// each frame starts with no screen shown; the frame's paint of the map marks it, and the
		// town draws
		GLRecorder.clear();
		GameSetup.frame();
		assertSame(map, DefaultBrowserHandler.currentScreen);
		assertFalse(GLRecorder.drawCounts.isEmpty());

		// the wall, in slot 2
		GameSetup.touch(MotionEvent.ACTION_DOWN, 600, 340);
		// A frame runs between the press and the release, so the scene sees the press before the
		// release.
		GameSetup.frame();
		GameSetup.touch(MotionEvent.ACTION_UP, 600, 340);
		assertTrue(GameServer.LOG.toString(), logged("event MAP/SEL 2"));

		// Directions are numbered apart from the server's codes: 1 goes out as MAP/DIR 2.
		map.sendDirection(1);
		assertTrue(GameServer.LOG.toString(), logged("event MAP/DIR 2"));
	}
}
