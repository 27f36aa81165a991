/*
 * Runs the whole app against a local GameServer serving one page: the three layers from
 * SceneLayersTest and a wall preview. The test starts the activity, drives the canvas's GL
 * callbacks by hand at 720 × 1280 and draws frames until the game's world has content. It then
 * clears the recorder and draws 100 more frames. It passes if the error log holds no exception and
 * GLRecorder saw draw calls after the clear.
 */
package Platform.map;

import Platform.Browser.C_Canvas;

import android.os.Looper;

import app.format.StandardFormat;
import app.game.GameMain;
import app.ui.widget2.MarkupPage;

import com.ralretro.kings_ru.PolarActivity;

import errorlog.ErrorFile;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import start.ExpansionFile;
import start.MainActivity;
import start.StartRunner;

import stubs.server.GameServer;
import stubs.server.PageWriter;

import tordania.core.GLRecorder;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The session's first page holds the hunt, tent level and unit battle layers (ids 38 to 40) and a
 * wall preview, opened from the start against the stand-in and drawn frame after frame: the scenes
 * find their art (drawables and the expansion file's data/) and nothing is logged, the hunt's home
 * button included, with no world map opened. GLRecorder stands for the GL driver and ETC1 library.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { GLRecorder.GL.class, GLRecorder.GL10.class, GLRecorder.Etc.class, GLRecorder.Utils.class })
public class LayersPageTest {

	@Test
	public void layersDrawFramesWithoutErrors() throws Exception {
		MarkupPage page = new MarkupPage();
		SceneData[] layers = SceneLayersTest.layers();
		FrameWidget preview = new FrameWidget(StandardFormat.PRESET_1);
		preview.kind = 22;
		page.addChild(layers[0]).addChild(layers[1]).addChild(layers[2]).addChild(preview);
		// A temporary file holds the page, and its directory is given to the server as well.
		File file = File.createTempFile("layers", ".page");
		PageWriter.write(file, page);

		// Port 0 gives the server a free port, and its address goes into
		// MainActivity.SERVER_PROPERTY before the activity starts.
		GameServer server = new GameServer(0, file, file.getParentFile()).startThread();
		System.setProperty(MainActivity.SERVER_PROPERTY, server.getAddress());
		ExpansionFile.write(RuntimeEnvironment.getApplication());
		PolarActivity activity = Robolectric.buildActivity(PolarActivity.class).setup().get();
		C_Canvas canvas = StartRunner.findCanvas(activity.getWindow().getDecorView());
		// The surface callbacks receive null GL objects, since the GL calls go through
		// GLRecorder's shadows.
		canvas.onSurfaceCreated(null, null);
		canvas.onSurfaceChanged(null, 720, 1280);
		// Waits at most 400 frames for GameMain.instance to exist and for its world to fill.
		for (int i = 0; i < 400 && (GameMain.instance == null || GameMain.instance.world.isEmpty()); i++) {
			canvas.onDrawFrame(null);
			// Idling the main looper runs the tasks posted to it during the frame before the next
			// frame starts.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// Clearing here leaves drawCounts with only the 100 frames below, not the loading ones.
		GLRecorder.clear();
		for (int i = 0; i < 100; i++) {
			canvas.onDrawFrame(null);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// the error log holds each exception caught (the models' loader also notes its start there)
		byte[] log = ErrorFile.readAndDeleteErrorFile();
		// A missing log counts as empty, so the check passes when nothing was logged.
		String logged = log == null ? "" : new String(log, "UTF-8");
		assertFalse(logged, logged.contains("Exception"));
		assertTrue(GLRecorder.drawCounts.size() > 0);
	}
}
