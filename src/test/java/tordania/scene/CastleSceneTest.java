/*
 * Checks that after one rendered frame the castle scene's buildings badge holds the global
 * projection matrix in its projectionMatrix field and the scene camera's view matrix in its
 * modelViewMatrix field, not the other way round. The private fields are read by reflection
 * through field.
 */
package tordania.scene;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tordania.camera.Camera;
import tordania.effect.LevelBadge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class CastleSceneTest {

	/**
	 * Reads the declared field name of owner from the object of, opening access first so private
	 * fields can be read.
	 */
	private static Object field(Class<?> owner, Object of, String name) throws Exception {
		Field f = owner.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(of);
	}

	@Test
	public void buildingsTakeTheProjectionAndTheViewInTheirPlaces() throws Exception {
		SceneHarness.start();
		CastleScene castle = new CastleScene();
		castle.onLoad(SceneHarness.emptyTown(), true);
		castle.onRender(null);
		LevelBadge buildings = (LevelBadge) field(CastleScene.class, castle, "buildings");
		float[] projection = Camera.getProjectionMatrix();
		float[] view = castle.sceneCamera.getViewMatrix();
		// The two matrices must differ, or the exact-equality checks below could not tell a swap
		// apart.
		assertFalse(java.util.Arrays.equals(projection, view));
		assertArrayEquals(projection, (float[]) field(LevelBadge.class, buildings, "projectionMatrix"), 0f);
		assertArrayEquals(view, (float[]) field(LevelBadge.class, buildings, "modelViewMatrix"), 0f);
	}
}
