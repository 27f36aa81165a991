/*
 * Boots the whole game for the scene tests and supplies their inputs. start runs the launcher and
 * waits for the models, and record routes outgoing messages into sent. readMap writes a one-entry
 * expansion archive, builds a MapScreen through the game bridge and feeds it the bytes from
 * mapBytes. emptyTown and world build the LayoutGroup payloads, and touch builds multi-pointer
 * MotionEvents. All state is static and shared in one run: the socket and the expansion folder are
 * made once, while activity, canvas and the sent list are replaced or cleared on each start.
 */
package tordania.scene;

import Platform.Browser.C_Canvas;

import android.content.ContextWrapper;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import app.event.EventListener;
import app.expr.eval.Element2;

import com.garranor.BitmapManager;
import com.ralretro.kings_ru.PolarActivity;

import Platform.map.MapScreen;

import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;
import app.event.ActionCodes;
import app.format.StandardFormat;
import app.frame.LayoutGroup;
import app.frame.StateContainer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.Robolectric;

import static org.robolectric.Shadows.shadowOf;

import start.MainActivity;
import start.StartRunner;

import stubs.server.MapWidget;

import tordania.graphics.buffer.SpriteCatalog;

/**
 * The start as the program runs it, for the scene tests: the launcher activity, then the renderer's
 * surface callbacks (which create GameMain and load the models on the background task), waiting
 * until the model groups are loaded. Messages the scenes send to the server are recorded.
 */
public class SceneHarness {

	public static PolarActivity activity;
	public static C_Canvas canvas;
	/**
	 * Filled by the listener that record installs and cleared on every record call.
	 */
	public static final List<Element2> sent = new ArrayList<Element2>();

	/**
	 * Made once and never closed, so every start in the run points the game at the same port.
	 */
	private static ServerSocket server;
	private static File obbDir;

	public static void start() throws Exception {
		// the game server's place: a loopback socket on a free port that answers nothing
		if (server == null) {
			// Port 0 lets the system choose a free port; the backlog is 50 and the socket is bound
			// to loopback only.
			server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		}
		System.setProperty(MainActivity.SERVER_PROPERTY, "127.0.0.1:" + server.getLocalPort());
		activity = Robolectric.buildActivity(PolarActivity.class).setup().get();
		canvas = StartRunner.findCanvas(activity.getWindow().getDecorView());
		// Calls the renderer's surface callbacks directly with a 720 by 1280 surface; the touch
		// tests flip y against this 1280 height.
		canvas.onSurfaceCreated(null, null);
		canvas.onSurfaceChanged(null, 720, 1280);
		// Waits up to 60 seconds for model groups 1 to 3, idling the main looper on each pass so
		// posted work runs, then sleeping 20 ms.
		long end = System.currentTimeMillis() + 60000;
		while (!(SpriteCatalog.loaded[1] && SpriteCatalog.loaded[2] && SpriteCatalog.loaded[3])) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("models not loaded");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// Installs the recorder only after loading, so sent holds only what a test causes
		// afterwards.
		record();
	}

	/** Points Element2.defaultTarget at a recorder of the messages sent to the server. */
	public static void record() {
		sent.clear();
		Element2.defaultTarget = new EventListener() {
			@Override
			public void handleEvent(Element2 event) {
				sent.add(event);
			}
		};
	}

	/** Writes the expansion file (OBB) with the given asset entries, where the program reads them. */
	public static void writeExpansion(String[] names, byte[][] contents) throws Exception {
		// the expansion folder of the device is a temp folder here; the archive, once opened, stays
		// open for the run, so every test writes the same entries to the same file
		if (obbDir == null) {
			obbDir = Files.createTempDirectory("obb").toFile();
		}
		BitmapManager.setContext(new ContextWrapper(activity) {
			@Override
			public File getObbDir() {
				return obbDir;
			}
		});
		// The file name embeds 32, the same number as VERSION, together with the activity's
		// package name.
		File obb = new File(obbDir, "main.32." + activity.getPackageName() + ".obb");
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(obb));
		for (int i = 0; i < names.length; i++) {
			ZipEntry entry = new ZipEntry("assets/" + names[i]);
			// ZipOutputStream accepts a STORED entry only when its size and CRC are set before
			// putNextEntry, which is why each content gets a CRC32 pass first.
			entry.setMethod(ZipEntry.STORED);
			entry.setSize(contents[i].length);
			java.util.zip.CRC32 crc = new java.util.zip.CRC32();
			crc.update(contents[i]);
			entry.setCrc(crc.getValue());
			zip.putNextEntry(entry);
			zip.write(contents[i]);
			zip.closeEntry();
		}
		zip.close();
	}

	/**
	 * The same version is given to the writer in mapBytes and to the reader in readMap, so the two
	 * agree.
	 */
	public static final byte VERSION = 32;

	/** The bytes the server sends for a ".map" widget of the given screen type. */
	public static byte[] mapBytes(int screenType, LayoutGroup data) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		VersionedWriter w = new VersionedWriter(out, VERSION);
		w.writeInt(ActionCodes.encode("MAP"));
		w.writeBoolean(false);
		// Four shorts of 100 - 32768 = -32668 each.
		for (int i = 0; i < 4; i++) {
			w.writeShort(100 - 32768);
		}
		w.writeString("!castle.map");
		w.writeInt(ActionCodes.encode("GT1"));
		w.writeInt(screenType);
		w.writeInt(0);
		w.writeInt(0);
		w.writeInt(ActionCodes.encode("SEL"));
		w.writeInt(ActionCodes.encode("DIR"));
		w.writeBoolean(true);
		data.writeFields(w);
		return out.toByteArray();
	}

	public static LayoutGroup emptyTown() {
		return MapWidget.slots();
	}

	/** A world map of the 9x9 cells whose top-left cell is x, y. */
	public static LayoutGroup world(int x, int y) {
		LayoutGroup group = emptyTown();
		// Gives cell 2 81 containers, one for each cell of the 9 by 9 block, each made with the
		// byte 2.
		group.cells[2].items = new StateContainer[81];
		for (int i = 0; i < 81; i++) {
			group.cells[2].items[i] = new StateContainer((byte) 2);
		}
		group.gridX = x;
		group.gridY = y;
		return group;
	}

	/** A map screen as ObjectCodec makes it for a ".map" and reads it from the stream. */
	public static MapScreen readMap(int screenType, LayoutGroup data) throws Exception {
		// Each call rewrites castle.map as three zero bytes in the expansion file before the map
		// is created.
		SceneHarness.writeExpansion(new String[] { "castle.map" }, new byte[][] { { 0, 0, 0 } });
		MapScreen map = MainActivity.getGameBridge().createMap(StandardFormat.PRESET_1);
		map.readFields(new VersionedReader(new ByteArrayInputStream(mapBytes(screenType, data)), VERSION));
		return map;
	}

	/** A touch as the view hands it on: one pointer per x, y pair. */
	public static MotionEvent touch(int action, float... xy) {
		// An odd number of coordinates drops the last one; for example, five values give two
		// pointers.
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			// Pointer ids follow the argument order, so the pointer index in an action refers to
			// the position of its pair.
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long now = SystemClock.uptimeMillis();
		// Down time and event time are both now, and each call takes its own time, so a sleep
		// between calls makes a press last that long.
		return MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0);
	}

}
