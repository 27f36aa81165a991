/*
 * Sets up a running client for tests that need one. The constructor writes a small expansion
 * archive and writes a start page into a temporary folder that GameServer also serves files from.
 * It then starts the activity and draws frames until GameMain is ready. Finally it wraps
 * Element2.defaultTarget so that every outgoing event is recorded before it goes on.
 * writeExpansion and await are static helpers that other tests use without a running game.
 */
package stuffs;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import Platform.Browser.C_Canvas;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;

import app.event.EventListener;
import app.expr.eval.Element2;
import app.game.GameMain;

import com.garranor.BitmapManager;
import com.ralretro.kings_ru.PolarActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import start.MainActivity;
import start.StartRunner;
import stubs.server.GameServer;
import stubs.server.PageWriter;

/**
 * For the service tests: the launcher activity started on the host with an expansion file in
 * place, connected to the game server stand-in on a free loopback port (GLSurfaceView's part done
 * by hand until the client is ready). From then on what the client sends to the server is recorded
 * on its way there (Element2.defaultTarget).
 */
public class RunningGame {
	/**
	 * Filled from whatever thread sends an event, so the list is synchronized, and sent(code)
	 * copies from it under its lock.
	 */
	public final List<Element2> sent = Collections.synchronizedList(new ArrayList<Element2>());
	public final ActivityController<PolarActivity> controller;

	public RunningGame() throws Exception {
		writeExpansion("assets/probe.txt", new byte[] { 1 });
		File page = new File(Files.createTempDirectory("pages").toFile(), "start.page");
		PageWriter.write(page);
		GameServer server = new GameServer(0, page, page.getParentFile()).startThread();
		System.setProperty(MainActivity.SERVER_PROPERTY, server.getAddress());
		controller = Robolectric.buildActivity(PolarActivity.class).setup();
		C_Canvas canvas = StartRunner.findCanvas(controller.get().getWindow().getDecorView());
		canvas.onSurfaceCreated(null, null);
		canvas.onSurfaceChanged(null, 720, 1280);
		// Draws at most 500 frames about 10 ms apart, running the main looper after each. The
		// assert that follows fails the setup if the game never became ready.
		for (int i = 0; i < 500 && !GameMain.instance.isReady(); i++) {
			canvas.onDrawFrame(null);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(GameMain.instance.isReady());
		// The wrapper goes in only once the game is ready, so events sent while connecting are not
		// recorded. Each later event is recorded first and then handed to the previous target.
		EventListener target = Element2.defaultTarget;
		Element2.defaultTarget = event -> {
			sent.add(event);
			target.handleEvent(event);
		};
	}

	/**
	 * What the client sent under the code, in order.
	 */
	public List<Element2> sent(int code) {
		List<Element2> found = new ArrayList<Element2>();
		// Iterating a synchronized list needs its lock held, or a concurrent add could throw
		// ConcurrentModificationException.
		synchronized (sent) {
			for (Element2 event : sent) {
				if (event.code == code) {
					found.add(event);
				}
			}
		}
		return found;
	}

	/**
	 * Lays the main expansion file in the OBB folder, with the given entries (name, bytes, ...)
	 * stored uncompressed (as the players read them in place).
	 */
	public static File writeExpansion(Object... entries) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		File storage = ShadowEnvironment.addExternalDir("storage");
		ShadowEnvironment.setExternalStorageState(storage, Environment.MEDIA_MOUNTED);
		new File(storage, "Android/obb/" + context.getPackageName()).mkdirs();
		File file = new File(context.getObbDir(), "main." + BitmapManager.getExpansionVersion() + "." + context.getPackageName() + ".obb");
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
		// Entries alternate a name (String) and its content (byte[]). Each pair becomes one STORED
		// entry, which needs its size and CRC set before putNextEntry.
		for (int i = 0; i < entries.length; i += 2) {
			byte[] bytes = (byte[]) entries[i + 1];
			ZipEntry entry = new ZipEntry((String) entries[i]);
			CRC32 crc = new CRC32();
			crc.update(bytes);
			entry.setMethod(ZipEntry.STORED);
			entry.setSize(bytes.length);
			entry.setCrc(crc.getValue());
			zip.putNextEntry(entry);
			zip.write(bytes);
		}
		zip.close();
		// BitmapManager keeps the file it opened for the process; each test has a file of its own.
		Field opened = BitmapManager.class.getDeclaredField("expansionFile");
		opened.setAccessible(true);
		opened.set(null, null);
		return file;
	}

	/**
	 * Runs the UI thread's posts until the condition holds (work of other threads), 5 s at most.
	 */
	public static boolean await(BooleanSupplier condition) throws InterruptedException {
		// Gives up after 500 tries 10 ms apart, about 5 s, and then returns false instead of
		// failing, so each caller decides what a timeout means.
		for (int i = 0; i < 500; i++) {
			if (condition.getAsBoolean()) {
				return true;
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return false;
	}
}
