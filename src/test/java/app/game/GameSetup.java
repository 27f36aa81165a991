/*
 * Shared start-up for Robolectric tests that need a running game. start does the full set-up once
 * per process: later calls return the existing GameMain as long as it has a screen, and the
 * GameServer thread is kept in a static field and reused. frame runs GLSurfaceView's queued
 * events, clears the recording canvas, draws one frame and idles the main looper, so drawn and
 * lefts always describe only the last frame. layout and paint send a single widget the events a
 * screen would give it, and set, get and field reach private fields by reflection, searching up
 * through superclasses.
 */
package app.game;

import Platform.Browser.C_Canvas;
import Platform.Images.TextRenderer;

import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import app.event.ActionCodes;
import app.expr.eval.ClipCanvas;
import app.expr.eval.Element2;
import app.font.SpriteBatch;
import app.serial.Widget;

import com.garranor.BitmapManager;
import com.ralretro.kings_ru.PolarActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;

import start.MainActivity;
import start.StartRunner;
import start.StartTest;

import stubs.server.GameServer;
import stubs.server.PageWriter;

import stuffs.RunningGame;

import static org.robolectric.Shadows.shadowOf;

/**
 * For the widget tests: starts the program as it starts on a device (the launcher activity, then
 * C_Canvas's surface callbacks, which create GameMain and its ClipCanvas), connected to the game
 * server stand-in on a free loopback port, and waits for the stand-in's first page. Touches and
 * frames go through C_Canvas; a single widget gets the layout and paint events that
 * GameMain.processFrame sends its screens.
 */
@SuppressWarnings("unchecked")
public class GameSetup {
	/**
	 * These statics last for the whole test process, so every test class sees the same server,
	 * canvas and recording screen.
	 */
	private static GameServer server;
	private static C_Canvas canvas;
	private static File page;
	private static StartTest.RecordingCanvas screen;

	public static GameMain start() throws Exception {
		return start(null);
	}

	/**
	 * The start with the stand-in opening the page file first, as the file holds it, and answering
	 * file requests from its own folder, stubs/server/files.
	 */
	public static GameMain start(File pageFile) throws Exception {
		// Skips the set-up while a game with a screen exists; the server check inside is separate,
		// so a server started once stays up when a new activity has to be built.
		if (GameMain.instance == null || GameMain.instance.screen == null) {
			// The style art is read from the APK's assets; an expansion file in place lets the
			// client go on from the download check to the server.
			BitmapManager.useZipArchives = false;
			RunningGame.writeExpansion("assets/probe.txt", new byte[] { 1 });
			if (server == null) {
				// The page is chosen only on the first start that creates the server; a pageFile
				// passed to a later start is ignored.
				page = pageFile;
				if (page == null) {
					// With no file, PageWriter writes a default page into a fresh temporary
					// folder, and that same folder answers file requests.
					page = new File(Files.createTempDirectory("pages").toFile(), "start.page");
					PageWriter.write(page);
				}
				// Port 0 lets the server take a free port, and getAddress then reports the one it
				// actually took.
				server = new GameServer(0, page, pageFile == null ? page.getParentFile() : new File("stubs/server/files")).startThread();
			}
			// Set before the activity is built, so its start-up connects to this server.
			System.setProperty(MainActivity.SERVER_PROPERTY, server.getAddress());
			PolarActivity activity = Robolectric.buildActivity(PolarActivity.class).setup().get();
			canvas = StartRunner.findCanvas(activity.getWindow().getDecorView());
			// the screen keeps what the last frame drew
			screen = StartTest.RecordingCanvas.install();
			// Created first and then sized, in the order Android calls a surface's callbacks.
			canvas.onSurfaceCreated(null, null);
			canvas.onSurfaceChanged(null, 720, 1280);
			// The stand-in's first page is shown before a test opens its own screens above it.
			for (int i = 0; i < 250 && GameMain.instance.world.isEmpty(); i++) {
				// About 5 s at most, 250 frames 20 ms apart; the loop does not fail if the world
				// stays empty, so start can return before the first page has arrived.
				frame();
				Thread.sleep(20);
			}
		}
		return GameMain.instance;
	}

	/**
	 * A touch on the game's view, as Android delivers it (MotionEvent.ACTION_DOWN, _MOVE, _UP).
	 */
	public static void touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// The down time and the event time are both now, and metaState is 0, so each touch stands
		// as its own gesture.
		canvas.onTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	/**
	 * One frame as GLSurfaceView's thread draws it, then the UI thread's posts.
	 */
	public static void frame() throws Exception {
		runQueuedEvents();
		// Cleared before the draw, so drawn holds only what this frame drew.
		screen.drawn.clear();
		canvas.onDrawFrame(null);
		// Runs whatever the frame posted to the main looper before the test looks at the results.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The texts and named images that the last frame drew.
	 */
	public static List<String> drawn() {
		return screen.drawn;
	}

	/**
	 * The screen's left edge where each named image was last drawn.
	 */
	public static Map<String, Integer> lefts() {
		return screen.lefts;
	}

	/**
	 * GLSurfaceView's thread runs the events queued with queueEvent (the keyboard's text) before
	 * it draws; on the host that thread stops when a test's window is taken down, so the frame
	 * runs them.
	 */
	private static void runQueuedEvents() throws Exception {
		// Reads GLSurfaceView's private fields by name: the view's GL thread, its event queue, and
		// the static thread manager it locks.
		Field threadField = GLSurfaceView.class.getDeclaredField("mGLThread");
		threadField.setAccessible(true);
		Object thread = threadField.get(canvas);
		Field managerField = GLSurfaceView.class.getDeclaredField("sGLThreadManager");
		managerField.setAccessible(true);
		Field queueField = thread.getClass().getDeclaredField("mEventQueue");
		queueField.setAccessible(true);
		List<Runnable> queue = (List<Runnable>) queueField.get(thread);
		List<Runnable> events = new ArrayList<Runnable>();
		// Takes the events under the same lock the GL thread uses, then runs them outside it; an
		// event that queues another leaves it for the next frame instead of running it now.
		synchronized (managerField.get(null)) {
			events.addAll(queue);
			queue.clear();
		}
		for (Runnable event : events) {
			event.run();
		}
	}

	/**
	 * Lays the widget out as a window (app.view.BackgroundWindow) lays out its page: the window's
	 * style set on the screen and the window's height in the event's tag.
	 */
	public static void layout(Widget widget) {
		// Puts style 0 from the session timer on the screen as the window's texture before the
		// widget lays itself out.
		GameMain.instance.screen.setTexture(GameMain.instance.sessionTimer.getStyle(0), 0);
		Element2 event = new Element2(GameMain.instance, ActionCodes.ACTION_UNDERSCORE_ALL, ActionCodes.ACTION_ALL, null);
		// The window's height goes in the tag, here the full screen height.
		event.tag = C_Canvas.screenSize.y;
		widget.handleEvent(event);
	}

	/**
	 * Paints the widget and gives the number of primitives it added to the screen's sprite batch.
	 */
	public static int paint(Widget widget) throws Exception {
		ClipCanvas screen = GameMain.instance.screen;
		// The count before and after the paint event, so anything already in the batch is not
		// counted.
		int before = primitives(screen);
		widget.handleEvent(new Element2(GameMain.instance, ActionCodes.ACTION_UNDERSCORE_VIS, ActionCodes.ACTION_PAINT, screen));
		return primitives(screen) - before;
	}

	private static int primitives(ClipCanvas screen) throws Exception {
		// Reads TextRenderer's private batch from the screen, which relies on ClipCanvas being a
		// TextRenderer.
		Field batch = TextRenderer.class.getDeclaredField("batch");
		batch.setAccessible(true);
		Field count = SpriteBatch.class.getDeclaredField("primitiveCount");
		count.setAccessible(true);
		return count.getInt(batch.get(screen));
	}

	/**
	 * Sets fields the server fills in before it writes a widget.
	 */
	public static <T> T set(T owner, Object... fieldsAndValues) throws Exception {
		// Takes name and value pairs; an odd count throws ArrayIndexOutOfBoundsException, and each
		// value has to match its field's type exactly, such as (byte) 6 for a byte field.
		for (int i = 0; i < fieldsAndValues.length; i += 2) {
			field(owner, (String) fieldsAndValues[i]).set(owner, fieldsAndValues[i + 1]);
		}
		return owner;
	}

	public static Object get(Object owner, String name) throws Exception {
		return field(owner, name).get(owner);
	}

	private static Field field(Object owner, String name) {
		// The most derived declaration wins; there is no exit when the name is missing, so the
		// search runs past Object and throws NullPointerException.
		for (Class<?> c = owner.getClass(); ; c = c.getSuperclass()) {
			try {
				Field field = c.getDeclaredField(name);
				field.setAccessible(true);
				return field;
			} catch (NoSuchFieldException e) {
				// on to the superclass
			}
		}
	}

}
