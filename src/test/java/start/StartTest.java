/*
 * Runs the client's start against GameServer and checks what the client shows and sends.
 * RecordingCanvas replaces C_Canvas's static screen and records the text and image keys drawn
 * through it. The test draws frames by hand until the game has a world, then checks the server log
 * and the connecting images. It then waits for the page's texts to be painted, pauses the activity
 * and waits for the event that reports the pause.
 */
package start;

import Platform.Browser.C_Canvas;
import Platform.Images.DecodedImage;

import android.os.Looper;

import app.expr.eval.ClipCanvas;
import app.game.GameMain;

import com.ralretro.kings_ru.PolarActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import stubs.server.GameServer;

/**
 * The start as the program joins it: the launcher activity, C_Canvas's three callbacks on one
 * thread, the client reaching the stand-in server through its host list, the connecting screens,
 * the first screen on the client's screen stack, and an event the client sends.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/**
	 * Keeps what the frames draw: texts and the named images.
	 */
	public static class RecordingCanvas extends ClipCanvas {
		/**
		 * Texts and image keys in drawing order, kept across frames until a caller clears the
		 * list.
		 */
		public final List<String> drawn = new ArrayList<String>();
		/** Where on the screen each image key was last drawn (its left edge). */
		public final Map<String, Integer> lefts = new HashMap<String, Integer>();

		public RecordingCanvas() {
			super(1280);
		}

		/**
		 * A new one made C_Canvas's screen, before the first surface.
		 */
		public static RecordingCanvas install() throws Exception {
			RecordingCanvas screen = new RecordingCanvas();
			// graphics is static, so the recorder becomes the screen for every C_Canvas in the
			// process until another install.
			Field graphics = C_Canvas.class.getDeclaredField("graphics");
			graphics.setAccessible(true);
			graphics.set(null, screen);
			return screen;
		}

		@Override
		public int drawText(String text, int x, int y) {
			drawn.add(text);
			// Each override records first and then passes the call on, so the drawing itself is
			// unchanged.
			return super.drawText(text, x, y);
		}

		@Override
		public void drawStringRect(String key, DecodedImage image, int x, int y, int width, int height) {
			drawn.add(key);
			super.drawStringRect(key, image, x, y, width, height);
		}

		@Override
		public void drawStringAt(String key, DecodedImage image, int x, int y) {
			drawn.add(key);
			// The stored left is the x given plus getTravelX().
			lefts.put(key, getTravelX() + x);
			super.drawStringAt(key, image, x, y);
		}
	}

	@Test
	public void clientConnectsOpensFirstScreenAndSendsEvents() throws Exception {
		GameServer server = new GameServer(0, new File("stubs/server/pages/start.page"), new File("stubs/server/files")).startThread();
		System.setProperty(MainActivity.SERVER_PROPERTY, server.getAddress());
		ExpansionFile.write(RuntimeEnvironment.getApplication());
		ActivityController<PolarActivity> controller = Robolectric.buildActivity(PolarActivity.class).setup();
		C_Canvas canvas = StartRunner.findCanvas(controller.get().getWindow().getDecorView());

		// The surface makes the game once per process: this start makes its own, on a canvas that
		// keeps what is drawn.
		Field scene = C_Canvas.class.getDeclaredField("scene");
		scene.setAccessible(true);
		scene.set(null, null);
		RecordingCanvas screen = RecordingCanvas.install();
		canvas.onSurfaceCreated(null, null);
		canvas.onSurfaceChanged(null, 720, 1280);
		// Draws at most 400 frames about 10 ms apart, stopping as soon as a game exists and its
		// world holds something.
		for (int i = 0; i < 400 && (GameMain.instance == null || GameMain.instance.world.isEmpty()); i++) {
			canvas.onDrawFrame(null);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// The server's log is the assertion message, so a failure shows what the server saw.
		assertTrue(GameServer.LOG.toString(), GameServer.LOG.toString().contains("opened the first screen"));
		// The connecting screen showed until the page came.
		assertTrue(screen.drawn.toString(), screen.drawn.contains("!fenix.jpg") || screen.drawn.contains("!fenix512.jpg"));
		assertTrue(GameMain.instance.isReady());
		assertFalse(GameMain.instance.world.isEmpty());

		// Once the window's loading reaches 100 the page's widgets are painted, and they stay
		// painted in the frames after (no file of the page is left pending).
		for (int i = 0; i < 200 && !screen.drawn.contains("Stand-in game server"); i++) {
			canvas.onDrawFrame(null);
			Thread.sleep(10);
		}
		screen.drawn.clear();
		canvas.onDrawFrame(null);
		assertTrue(screen.drawn.toString(), screen.drawn.contains("Stand-in game server"));
		assertTrue(screen.drawn.toString(), screen.drawn.contains("This page is the session's first screen."));

		// Rolling the game up tells the server, which logs the client's event.
		controller.pause();
		// Frames keep being drawn while the test waits up to about 2 s for the server to log the
		// event.
		for (int i = 0; i < 200 && !GameServer.LOG.toString().contains("event ROLL/ROLL_U true"); i++) {
			canvas.onDrawFrame(null);
			Thread.sleep(10);
		}
		assertTrue(GameServer.LOG.toString(), GameServer.LOG.toString().contains("event ROLL/ROLL_U true"));
	}
}
