/*
 * Checks loading against the real assets under Robolectric, with GL shadowed. One test loads the
 * mill model and checks its vertex, normal and texture-coordinate arrays and its material. The
 * other scans every Java source under src/main/java for getNamedSprite calls with a literal name
 * and asserts that the loaded catalog holds each one.
 */
package tordania.io;

import android.app.Activity;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.garranor.BitmapManager;

import tordania.core.AppContext;
import tordania.core.ContextManager;
import tordania.core.GLRecorder;
import tordania.effect.Renderable;
import tordania.graphics.buffer.SpriteCatalog;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { GLRecorder.GL.class, GLRecorder.GL10.class, GLRecorder.Etc.class, GLRecorder.Utils.class })
public class ModelLoaderTest {

	/** A raw model lands with its normals and texture coordinates each in their own buffer. */
	@Test
	public void modelKeepsNormalsAndUvsApart() {
		AppContext.setActivity(Robolectric.buildActivity(Activity.class).setup().get());
		// The ContextManager is created for its side effects and not kept.
		new ContextManager();
		Renderable mill = new ModelLoader().loadModel("mill");
		// 12 floats of positions and 8 of texture coordinates fit four vertices at three and two
		// floats each. The normals repeat 0, 1, 0 four times.
		assertEquals(12, mill.getFlags().vertices.data.length);
		assertArrayEquals(new float[] { 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0 }, mill.getFlags().normals.data, 0f);
		assertEquals(8, mill.getFlags().texCoords.data.length);
		assertEquals(6, mill.getMaterial().getFlags());
		// The material's texture is registered under the model's own name.
		assertEquals("mill", AppContext.getTextures().getName(mill.getMaterial().getTextureHandle()));
	}

	/** After the catalog loads, every sprite name that a line of the program reads is there. */
	@Test
	public void catalogRegistersEverySpriteTheCodeReads() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AppContext.setActivity(activity);
		// BitmapManager also needs the activity before loadAll runs.
		BitmapManager.setContext(activity);
		new ContextManager();
		SpriteCatalog catalog = AppContext.getModels();
		catalog.loadAll();
		catalog.initProgressSprites();
		Set<String> names = namesRead(new File("src/main/java"), new HashSet<String>());
		// Two known names must be present, so the scan cannot pass by finding nothing.
		assertTrue(names.contains("worldrank1") && names.contains("willager"));
		if (SpriteCatalog.isLowDetail()) {
			// low detail leaves these water quads out, and their readers expect that
			names.removeAll(java.util.Arrays.asList("castlewater1", "castlewater3", "castlewater4"));
		}
		for (String name : names) {
			assertNotNull("sprite " + name, catalog.getNamedSprite(name));
		}
	}

	private static Set<String> namesRead(File dir, Set<String> names) throws Exception {
		// Only calls whose argument is a single string literal are matched; names built at run
		// time are not seen.
		Pattern call = Pattern.compile("getNamedSprite\\(\\s*\"([^\"]+)\"\\s*\\)");
		// listFiles returns null for a path that is not a directory, so the test must run from the
		// project root.
		for (File file : dir.listFiles()) {
			if (file.isDirectory()) {
				namesRead(file, names);
			} else if (file.getName().endsWith(".java")) {
				// Each file is read as UTF-8 text and every match is added; the set drops
				// duplicates.
				Matcher m = call.matcher(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
				while (m.find()) {
					names.add(m.group(1));
				}
			}
		}
		return names;
	}
}
