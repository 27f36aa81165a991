/*
 * Draws a textured QuadMesh through the recording GL shadows. The first pass must upload five
 * buffers and one texture, then reuse them on a second frame. After ContextManager.onContextReset
 * the next frame must upload everything again under names that differ from the first ones. An
 * activity, the bitmap context and a surface sized 800 × 480 are set up first so rendering can
 * run.
 */
package tordania.graphics.buffer;

import android.app.Activity;

import com.garranor.BitmapManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import tordania.camera.PerspectiveCamera;
import tordania.core.AppContext;
import tordania.core.ContextManager;
import tordania.core.GLRecorder;
import tordania.g.mesh.QuadMesh;
import tordania.light.DirectionalLight;
import tordania.math.Vec4;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { GLRecorder.GL.class, GLRecorder.GL10.class, GLRecorder.Etc.class, GLRecorder.Utils.class })
public class MeshRendererTest {

	/**
	 * A quad drawn through the render loop uploads its five buffers and its texture once, draws
	 * its 6 indices each frame, and after a context loss uploads all of them again under new names.
	 */
	@Test
	public void quadDrawsAndUploadsAgainAfterContextLoss() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AppContext.setActivity(activity);
		BitmapManager.setContext(activity);
		ContextManager context = new ContextManager();
		ContextManager.onContextReset(); // nothing is left uploaded from an earlier test
		context.onSurfaceCreated();
		context.onSizeChanged(800, 480);
		PerspectiveCamera camera = new PerspectiveCamera();
		camera.updateMatrix();

		// The six indices form two triangles that share vertices 0 and 1.
		QuadMesh quad = new QuadMesh(2f, 2f, 1f, 1f, new Vec4(), true, true);
		assertArrayEquals(new char[] { 0, 1, 2, 0, 3, 1 }, quad.getFlags().indices.data);
		quad.getMaterial().setTextureName("b1");
		// With the host arrays cleared, the uploads checked below cannot come from the data
		// arrays.
		quad.getFlags().clearHostCopies();
		assertNull(quad.getFlags().colors.data);
		assertNull(quad.getFlags().texCoords.data);
		assertNull(quad.getFlags().vertices.data);

		// Clearing the recorder makes the counts below cover only these renders.
		GLRecorder.clear();
		quad.render(context.gl, camera, new DirectionalLight());
		// Two frames but five uploads: the second frame reuses what the first uploaded and only
		// adds its draw.
		quad.render(context.gl, camera, new DirectionalLight());
		List<Integer> first = names(GLRecorder.bufferUploads);
		assertEquals(5, first.size());
		// 4 vertices × 3 floats × 4 bytes = 48 for the positions, and 6 char indices × 2 bytes =
		// 12.
		assertTrue(sizes(GLRecorder.bufferUploads).contains(4 * 3 * 4));
		assertTrue(sizes(GLRecorder.bufferUploads).contains(6 * 2));
		assertEquals(2, GLRecorder.drawCounts.size());
		assertEquals(6, GLRecorder.drawCounts.get(0).intValue());
		// This value is the key the recorder files this texture's uploads under.
		int texture = AppContext.getTextures().getMaterial(quad.getMaterial().getTextureHandle()).getSize();
		assertEquals(1, GLRecorder.uploadsOf(texture).size());

		// After the reset nothing counts as uploaded, so the next render must upload everything
		// again.
		ContextManager.onContextReset();
		GLRecorder.clear();
		quad.render(context.gl, camera, new DirectionalLight());
		List<Integer> second = names(GLRecorder.bufferUploads);
		assertEquals(5, second.size());
		for (Integer name : second) {
			// None of the new names may repeat a name from before the reset.
			assertFalse(first.contains(name));
		}
		assertEquals(6, GLRecorder.drawCounts.get(0).intValue());
		int texture2 = AppContext.getTextures().getMaterial(quad.getMaterial().getTextureHandle()).getSize();
		assertNotEquals(texture, texture2);
		assertEquals(1, GLRecorder.uploadsOf(texture2).size());
	}

	// The first entry of each recorded upload is the buffer name.
	private static List<Integer> names(List<int[]> uploads) {
		List<Integer> result = new ArrayList<Integer>();
		for (int[] u : uploads) result.add(u[0]);
		return result;
	}

	// The second entry of each recorded upload is the byte size.
	private static List<Integer> sizes(List<int[]> uploads) {
		List<Integer> result = new ArrayList<Integer>();
		for (int[] u : uploads) result.add(u[1]);
		return result;
	}
}
