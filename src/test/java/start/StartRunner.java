/*
 * Runs the client's start by hand for a chosen number of frames and prints what was drawn, without
 * asserting anything. Setup goes in this order: the server, the expansion archive, the activity, a
 * RecordingCanvas put in as the screen, then the two surface callbacks. After that, each turn of
 * the loop may hand over a tap, draws one frame, runs the main looper and sleeps 16 ms.
 */
package start;

import Platform.Browser.C_Canvas;
import Platform.Browser.DefaultBrowserHandler;
import Platform.map.BaseScene;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.ralretro.kings_ru.PolarActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

import stubs.server.GameServer;
import stubs.server.PageWriter;

/**
 * The start, run on the host: starts the game server stand-in on a free loopback port, points the
 * client at it through MainActivity.SERVER_PROPERTY, starts the launcher activity and then does
 * GLSurfaceView's part and no more: it calls C_Canvas's onSurfaceCreated, onSurfaceChanged and
 * onDrawFrame on this one thread, as the GL thread would, for the number of frames in the system
 * property "frames" (default 100), with a tap half way through at the point "tap" gives (x,y). The
 * expansion file is made from src/main/assets. The log shows the connection and the screens the
 * client opens.
 *
 *   mvn test -Dtest=StartRunner -Dframes=300
 *   mvn test -Dtest=StartRunner -Dframes=300 -Dkings.server.page=stubs/server/pages/castle.page -Dtap=600,340
 */
@RunWith(RobolectricTestRunner.class)
public class StartRunner {

	@Test
	public void start() throws Exception {
		ShadowLog.stream = System.out;
		int frames = Integer.getInteger("frames", 100);
		// When the page file is missing, PageWriter writes one at that path, so the default start
		// page exists on a first run.
		File page = new File(System.getProperty("kings.server.page", "stubs/server/pages/start.page"));
		if (!page.isFile()) {
			PageWriter.write(page);
		}
		// Port 0 lets GameServer take a free port, and getAddress gives the address the client is
		// pointed at.
		GameServer server = new GameServer(0, page, new File(System.getProperty("kings.server.files", "stubs/server/files"))).startThread();
		System.setProperty(MainActivity.SERVER_PROPERTY, server.getAddress());
		ExpansionFile.write(RuntimeEnvironment.getApplication());

		PolarActivity activity = Robolectric.buildActivity(PolarActivity.class).setup().get();
		C_Canvas canvas = findCanvas(activity.getWindow().getDecorView());
		// The screen keeps what each frame draws (and draws it), so the log shows what the last
		// frame painted.
		StartTest.RecordingCanvas screen = StartTest.RecordingCanvas.install();

		// The surface callbacks get no GL objects here, hence the nulls; 720 by 1280 is the size
		// handed to the canvas.
		canvas.onSurfaceCreated(null, null);
		canvas.onSurfaceChanged(null, 720, 1280);
		// "tap" (x,y): a finger down and up there half way through, as the view hands them on
		String[] tap = System.getProperty("tap", "").split(",");
		int mapFrames = 0;
		for (int i = 0; i < frames; i++) {
			// For 100 frames, the finger goes down before frame 50 and comes up before frame 51.
			if (tap.length == 2 && (i == frames / 2 || i == frames / 2 + 1)) {
				long now = SystemClock.uptimeMillis();
				canvas.onTouchEvent(MotionEvent.obtain(now, now, i == frames / 2 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, Float.parseFloat(tap[0]), Float.parseFloat(tap[1]), 0));
			}
			// Cleared before each frame, so after the loop drawn holds only the last frame's texts
			// and image keys.
			screen.drawn.clear();
			canvas.onDrawFrame(null);
			// each frame starts with no map screen shown; painting one shows it
			if (DefaultBrowserHandler.currentScreen != null) {
				mapFrames++;
			}
			// The UI thread's posts (keyboard, dialogs) run between frames, and the network
			// threads get about a frame's time.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(16);
		}
		System.out.println("[start] " + frames + " frames drawn; the last one drew " + screen.drawn);
		BaseScene shown = DefaultBrowserHandler.currentScreen;
		System.out.println("[start] a map screen was painted in " + mapFrames + " frames; its scene: " + (shown == null ? null : shown.input));
	}

	/**
	 * Searches the view tree depth-first in child order and returns the first C_Canvas it meets,
	 * or null when there is none.
	 */
	public static C_Canvas findCanvas(View view) {
		if (view instanceof C_Canvas) {
			return (C_Canvas) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				C_Canvas canvas = findCanvas(((ViewGroup) view).getChildAt(i));
				if (canvas != null) {
					return canvas;
				}
			}
		}
		return null;
	}
}
