package tordania.scene;

import Platform.map.MapScreen;

import android.view.MotionEvent;

import app.event.ActionCodes;
import app.game.GameMain;

import tordania.effect.BatchGroup;
import tordania.graphics.buffer.SceneNode;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WaterfallLevelTest {

	@Test
	public void pinchZoomsTheCameraWithinItsLimits() throws Exception {
		SceneHarness.start();
		MapScreen map = SceneHarness.readMap(ActionCodes.encode("GT1ST1"), SceneHarness.emptyTown());
		WaterfallLevel land = (WaterfallLevel) map.input;
		GameMain.instance.resetBusy();
		land.onRender(null);
		assertEquals(1, Scene.getActiveState());

		float far = land.getZoomTarget();
		float height = land.sceneCamera.position.y;
		map.onMotionEvent(SceneHarness.touch(MotionEvent.ACTION_DOWN, 300, 600));
		map.onMotionEvent(SceneHarness.touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 300, 600, 400, 700));
		for (int i = 1; i <= 8; i++) {
			map.onMotionEvent(SceneHarness.touch(MotionEvent.ACTION_MOVE, 300 - 20 * i, 600 - 20 * i, 400 + 20 * i, 700 + 20 * i));
		}
		// spreading the fingers brings the camera down, no lower than the near limit
		assertTrue(land.getZoomTarget() < far);
		assertTrue(land.getZoomTarget() >= land.getZoomMin());
		assertTrue(land.sceneCamera.position.y < height);
		for (int i = 1; i <= 40; i++) {
			map.onMotionEvent(SceneHarness.touch(MotionEvent.ACTION_MOVE, 140 - 20 * i, 440 - 20 * i, 560 + 20 * i, 860 + 20 * i));
		}
		assertEquals(land.getZoomMin(), land.getZoomTarget(), 0f);
	}

	/**
	 * The tiles up to the hovered one draw before the picker's front and the rest after it, as
	 * renderObjects hands them to drawUpTo and drawFrom: with the last tile hovered, every tile
	 * draws once, before the front.
	 */
	@Test
	public void theHoveredLastTileDrawsOnceBeforeThePickersFront() {
		List<Integer> drawn = new ArrayList<Integer>();
		BatchGroup tiles = new BatchGroup(3);
		for (int i = 0; i < 3; i++) {
			final int tile = i;
			tiles.setChild(i, (SceneNode) Proxy.newProxyInstance(SceneNode.class.getClassLoader(), new Class<?>[] { SceneNode.class },
					(node, method, args) -> {
						if (method.getName().equals("render")) {
							drawn.add(tile);
						}
						return null;
					}), null, null);
		}
		tiles.drawUpTo(2 + 1, null, null, null);
		drawn.add(-1);
		tiles.drawFrom(2 + 1, null, null, null);
		assertEquals(Arrays.asList(0, 1, 2, -1), drawn);
	}

	/** Renders until the scene has loaded; it must take more than one frame. */
	private static void load(Scene scene) {
		scene.onRender(null);
		assertTrue(scene.getLoadProgress() < 1f);
		for (int i = 0; i < 200 && scene.getLoadProgress() < 1f; i++) {
			scene.onRender(null);
		}
		assertEquals(1f, scene.getLoadProgress(), 0f);
	}

	@Test
	public void eachSceneLoadsByItselfAndScrollsInTime() throws Exception {
		SceneHarness.start();
		load((Scene) SceneHarness.readMap(ActionCodes.encode("GT1ST0"), SceneHarness.emptyTown()).input);

		WaterfallLevel land = (WaterfallLevel) SceneHarness.readMap(ActionCodes.encode("GT1ST1"), SceneHarness.emptyTown()).input;
		load(land);

		// a scripted scroll covers its distance in the time that passes between frames
		float x = land.sceneCamera.target.x;
		land.scrollTo(x - 0.5f, land.sceneCamera.target.z, 0.01f);
		for (int i = 0; i < 20 && land.sceneCamera.target.x != x - 0.5f; i++) {
			Thread.sleep(20);
			land.onRender(null);
		}
		assertEquals(x - 0.5f, land.sceneCamera.target.x, 0f);
	}
}
