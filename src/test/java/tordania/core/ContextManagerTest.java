/*
 * Checks ContextManager's GL start-up and context-loss handling, with the GL calls answered by
 * GLRecorder's shadows. setUp builds an activity and a fresh ContextManager, which fills
 * AppContext with models, textures, a frame handler and shaders. The tests match registered shader
 * names against literals found in the main sources, and each program's looked-up names and sampler
 * units against its recorded shader text. They also check that a reset clears the active shader
 * and that onSurfaceCreated rebuilds every program.
 */
package tordania.core;

import android.app.Activity;

import com.garranor.BitmapManager;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import tordania.shader.ShaderProgram;
import tordania.shader2.ShaderManager;
import tordania.shader2.ShaderType;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { GLRecorder.GL.class, GLRecorder.GL10.class, GLRecorder.Etc.class, GLRecorder.Utils.class })
public class ContextManagerTest {
	// Kept so the reset test can call onSurfaceCreated on the same manager that setUp built.
	private ContextManager context;

	@Before
	public void setUp() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AppContext.setActivity(activity);
		BitmapManager.setContext(activity);
		context = new ContextManager();
	}

	/** Every shader name that a line of the program asks for is registered at start-up. */
	@Test
	public void startRegistersEveryShaderTheCodeAsksFor() throws Exception {
		assertNotNull(AppContext.getModels());
		assertNotNull(AppContext.getTextures());
		assertNotNull(AppContext.getFrameHandler());
		ShaderManager shaders = AppContext.getShaders();
		// Scans the main sources relative to the working directory. The two known names guard
		// against a scan that finds nothing and passes without checking anything.
		Set<String> names = namesAskedFor(new File("src/main/java"), new HashSet<String>());
		assertTrue(names.contains("keawaves") && names.contains("WorldMapBuildingsPolarityBack"));
		for (String name : names) {
			// The assert treats -1 as a name with no registered program.
			assertNotEquals("shader " + name, -1, shaders.getShaderId(name));
		}
		// a type with no program of its own is answered with the stored default
		int id = shaders.ensureShader(ShaderType.None);
		assertSame(shaders.getShaderByType(ShaderType.PerPixelTexturedShaderNoLight), shaders.getShader(id));
	}

	/**
	 * Each program, once used, looks up only names its sources declare, keeps u_MVPMatrix and
	 * a_Position in the slots the draw reads, and gives each of its samplers its own unit.
	 */
	@Test
	public void everyProgramBindsWhatItsSourcesDeclare() {
		ShaderManager shaders = AppContext.getShaders();
		ContextManager.onContextReset(); // every program builds again, under the recorder
		for (ShaderType type : ShaderType.values()) {
			shaders.ensureShader(type);
		}
		int checked = 0;
		// Probes ids 0 to 199; getShader throws RuntimeException for unused ids, which are
		// skipped.
		for (int id = 0; id < 200; id++) {
			ShaderProgram program;
			try {
				program = shaders.getShader(id);
			} catch (RuntimeException notThere) {
				continue;
			}
			// Using the program makes its location lookups reach the recorder before its maps are
			// read.
			shaders.useShader(id);
			// Holds the text of every attached shader, so a name declared in either stage counts.
			String source = GLRecorder.sources.get(program.getProgram()).toString();
			Map<String, Integer> looked = GLRecorder.locations.get(program.getProgram());
			String shader = program.getClass().getSimpleName();
			for (String name : looked.keySet()) {
				assertTrue(shader + " looks up " + name, source.contains(name));
			}
			if (source.contains("u_MVPMatrix")) {
				assertEquals(shader, looked.get("u_MVPMatrix").intValue(), program.getHandles().mvpMatrixLocation);
			}
			if (source.contains("a_Position")) {
				assertEquals(shader, looked.get("a_Position").intValue(), program.getHandles().positionHandle);
			}
			// A sampler that was never looked up has a null location and adds no unit.
			Matcher samplers = Pattern.compile("uniform sampler2D (\\w+);").matcher(source);
			Set<Integer> units = new HashSet<Integer>();
			int count = 0;
			while (samplers.find()) {
				count++;
				Integer location = looked.get(samplers.group(1));
				if (location != null && GLRecorder.uniform1i.containsKey(location)) {
					units.add(GLRecorder.uniform1i.get(location));
				}
			}
			// Only with two or more samplers must the units differ; a lone sampler may stay on its
			// default unit.
			if (count > 1) {
				assertEquals(shader + " sampler units", count, units.size());
			}
			checked++;
		}
		// Guards against the loop finding too few programs to mean anything.
		assertTrue(checked > 25);
	}

	/** After a context loss the surface's start builds every program again. */
	@Test
	public void contextResetRebuildsThePrograms() {
		ShaderManager shaders = AppContext.getShaders();
		int id = shaders.getShaderId("maskworld");
		shaders.useShader(id);
		int before = shaders.getShader(id).getProgram();
		int resets = ContextManager.getResetCount();
		ContextManager.onContextReset();
		assertEquals(resets + 1, ContextManager.getResetCount());
		// After the reset the active shader is None's id, so the next use has to bind again.
		assertEquals(ShaderType.None.getId(), shaders.getActiveShader());
		context.onSurfaceCreated();
		assertTrue(ContextManager.initialized);
		// The recorder's name counter only grows, so a rebuilt program gets a new name, and its
		// source is recorded under that name.
		assertNotEquals(before, shaders.getShader(id).getProgram());
		assertTrue(GLRecorder.sources.containsKey(shaders.getShader(id).getProgram()));
	}

	private static Set<String> namesAskedFor(File dir, Set<String> names) throws Exception {
		// Matches the three calls when a string literal is the first argument; names built at run
		// time are not collected.
		Pattern call = Pattern.compile("(getShaderId|getShaderByName|setTextureByName)\\(\\s*\"([^\"]+)\"");
		for (File file : dir.listFiles()) {
			if (file.isDirectory()) {
				namesAskedFor(file, names);
			} else if (file.getName().endsWith(".java")) {
				Matcher m = call.matcher(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
				while (m.find()) {
					names.add(m.group(2));
				}
			}
		}
		return names;
	}
}
