/*
 * Checks the castle and hud nodes that the sprite catalog hands out after HudEngine.start. The
 * tests cover the classes registered under named keys, a construction site whose ten blocks change
 * tex coords as its timer runs, and the drag hint's size against the viewport. Fields are read
 * through GameSetup.get.
 */
package tordania.hud;

import static app.game.GameSetup.get;
import static org.junit.Assert.*;

import java.nio.FloatBuffer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.frame.PairedState;
import app.frame.StateContainer;
import tordania.camera.Camera;
import tordania.camera.PerspectiveCamera;
import tordania.core.AppContext;
import tordania.effect.ModelGroup;
import tordania.g.mesh.QuadMesh;
import tordania.graphics.buffer.SpriteCatalog;
import tordania.light.DirectionalLight;
import tordania.scene.Scene;

@RunWith(RobolectricTestRunner.class)
public class CastleNodesTest {

	@Before
	public void setUp() {
		// Every test needs the engine and the catalog started.
		HudEngine.start();
	}

	@Test
	public void castleModelsAreReadUnderTheKeysTheCatalogRegisters() {
		SpriteCatalog catalog = AppContext.getModels();
		// CastleScene and WorldBuilder cast these to the hud classes.
		assertTrue(catalog.getNamedSprite("wall") instanceof WallBuilder);
		assertTrue(catalog.getNamedSprite("clouds") instanceof CloudLayer);
		assertTrue(catalog.getNamedSprite("fountain") instanceof FountainGroup);
		assertTrue(catalog.getNamedSprite("king") instanceof KingAnimation);
		assertTrue(catalog.getNamedSprite("mill") instanceof RotatingMill);
		// Both villager animations must come with eight frames.
		assertEquals(8, ((FrameAnimation2) catalog.getNamedSprite("willager")).getFrameCount());
		assertEquals(8, ((FrameAnimation2) catalog.getNamedSprite("builder")).getFrameCount());
		for (String name : new String[] { "stroika", "demontage", "molot", "topor", "progressarrow", "progressw", "progress1" })
			assertNotNull(name, catalog.getNamedSprite(name));
	}

	@Test
	public void constructionTowerColoursOneBlockPerTenthInTheTexCoords() throws Exception {
		Scene scene = new Scene();
		// The scene is given type 15 and the catalog as its world before the site is built from
		// it.
		scene.sceneType = 15;
		scene.world = AppContext.getModels();
		StateContainer building = new StateContainer((byte) 0);
		building.basicData.layout = new PairedState();
		building.basicData.layout.kind = 1;
		building.basicData.layout.posX = 0;
		// With posY at 1000000, an update 600500 ms ahead is just past six tenths of the timer.
		building.basicData.layout.posY = 1000000;
		building.basicData.layout.state = new StateContainer((byte) 0);
		ConstructionProgress site = new ConstructionProgress(3, 1f, 2, building, scene);
		ModelGroup group = (ModelGroup) get(site, "group");
		// The vertices are snapshotted to show later that only the tex coords change.
		float[] vertices = new float[group.getFlags().vertices.buffer.capacity()];
		group.getFlags().vertices.buffer.position(0);
		group.getFlags().vertices.buffer.get(vertices);
		FloatBuffer uv = group.getFlags().texCoords.buffer;
		// Ten cubes of 40 coordinates: block 0 in kind 1's set (u from 0.55), the rest in set 3.
		assertEquals(400, uv.capacity());
		assertEquals(1.0f, uv.get(0), 0f);
		assertEquals(0.45f, uv.get(1), 0f);
		// Float 41 is the second value of block 1, still in set 3.
		assertEquals(1.0f, uv.get(41), 0f);
		// Past 60% of the timer six blocks carry kind 1's coordinates; the vertices stay.
		site.update(System.currentTimeMillis() + 600500, HudEngine.context.gl, new PerspectiveCamera(), new DirectionalLight());
		assertFalse(site.complete);
		// Block 5 (floats 200 to 239) has switched to 0.45, while block 6 keeps 1.0.
		assertEquals(0.45f, uv.get(5 * 40 + 1), 0f);
		assertEquals(1.0f, uv.get(6 * 40 + 1), 0f);
		float[] after = new float[vertices.length];
		group.getFlags().vertices.buffer.position(0);
		group.getFlags().vertices.buffer.get(after);
		assertArrayEquals(vertices, after, 0f);
		// The update also writes the elapsed progress back into posX.
		assertTrue(building.basicData.layout.posX >= 600000);
		// 2000000 ms ahead is past the timer: update returns false and the site is complete.
		assertFalse(site.update(System.currentTimeMillis() + 2000000, HudEngine.context.gl, new PerspectiveCamera(), new DirectionalLight()));
		assertTrue(site.complete);
	}

	private static float hintSide() throws Exception {
		// The width is the spread of every third float, the first coordinate of each vertex.
		QuadMesh hint = (QuadMesh) get(new TouchDragHint(), "hintSprite");
		FloatBuffer v = hint.getFlags().vertices.buffer;
		float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
		for (int i = 0; i < v.capacity(); i += 3) {
			min = Math.min(min, v.get(i));
			max = Math.max(max, v.get(i));
		}
		return max - min;
	}

	@Test
	public void dragHintIsSizedByTheShorterViewportSide() throws Exception {
		Camera.setViewport(1280, 400);
		// The shorter side is 400, so the hint is 400 × 0.45 = 180.
		assertEquals(400 * 0.45f, hintSide(), 0.01f);
		Camera.setViewport(1280, 720);
		// At 720 the hint stays at 250 rather than 0.45 × 720 = 324, so its size has an upper
		// bound.
		assertEquals(250f, hintSide(), 0.01f);
	}
}
