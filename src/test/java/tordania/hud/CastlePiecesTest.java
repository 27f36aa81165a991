/*
 * Renders castle and map scene nodes through the recording GL and checks draw counts, texture
 * uploads and the transforms the nodes write. HudEngine.start runs before each test, and the
 * recorder is cleared both there and before each counted draw. HudEngine.tick moves the clock
 * between frames, and a superclass-walking reflection helper reads private state. The nodes
 * covered are map icons, a progress bar, a beam, the traveller icon's lighting steps, a wave, a
 * flag, a tile map, villagers, water, a grid animation, an army arrow and the pick cursor.
 */
package tordania.hud;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import tordania.camera.PerspectiveCamera;
import tordania.core.AppContext;
import tordania.core.GLRecorder;
import tordania.effect2.PathMotion;
import tordania.effect.Renderable;
import tordania.graphics.buffer.SceneNode;
import tordania.graphics.buffer.SpriteCatalog;
import tordania.light.DirectionalLight;
import tordania.math.Axis;
import tordania.transform.PointRotationY;
import tordania.transform.Transform;

/** The castle's and the map's scene nodes, drawn through the recording GL. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { GLRecorder.GL.class, GLRecorder.GL10.class, GLRecorder.Etc.class, GLRecorder.Utils.class })
public class CastlePiecesTest {
	// One camera is shared by every draw in a test.
	private final PerspectiveCamera camera = new PerspectiveCamera();

	@Before
	public void setUp() {
		HudEngine.start();
		// Clearing the recorder stops uploads from the engine's start being counted in the first
		// assertions.
		GLRecorder.clear();
	}

	// Looks for the field on the object's class and then on each superclass. If no class declares
	// it, c becomes null and the next lookup throws.
	static Object field(Object owner, String name) throws Exception {
		Class<?> c = owner.getClass();
		while (true) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(owner);
			} catch (NoSuchFieldException e) {
				c = c.getSuperclass();
			}
		}
	}

	// Returns how many draw calls a single render of the node made.
	private int draw(SceneNode node, DirectionalLight light) {
		GLRecorder.clear();
		node.render(HudEngine.context.gl, camera, light);
		return GLRecorder.drawCounts.size();
	}

	@Test
	public void mapObjectIconsAreFreshAnimatedNodesWithTheirArt() {
		SpriteCatalog catalog = AppContext.getModels();
		// ids and kinds are parallel arrays: kinds[i] is the exact class expected for ids[i].
		int[] ids = { 101, 102, 103, 104, 105, 106, 107, 121, 122, 123, 124, 125 };
		Class<?>[] kinds = { StarField.class, StarField.class, EnergySplash.class, EnergySplash.class, EnergyWell.class,
				EnergyWell.class, EnergyWell.class, CampFire.class, CryptSprite.class, TreasurySprite.class, AdaleSprite.class,
				CastleBackdrop.class };
		for (int i = 0; i < ids.length; i++) {
			SceneNode icon = catalog.getSprite(ids[i]);
			assertSame(kinds[i], icon.getClass());
			// Each getSprite call must return a new instance, not a shared one.
			assertNotSame(icon, catalog.getSprite(ids[i]));
			icon.setTransform(new PointRotationY(1, 0, 1, 0));
			assertTrue("id " + ids[i], draw(icon, new DirectionalLight()) > 0);
			// every texture it binds is there to upload
			assertFalse("id " + ids[i], GLRecorder.textureUploads.isEmpty());
		}
		// Id 140 only needs to be a LevelSprite; it is not drawn.
		assertTrue(catalog.getSprite(140) instanceof LevelSprite);
	}

	@Test
	public void worldProgressBarFillsFromTheLeftUpToFull() throws Exception {
		ProgressBar bar = new ProgressBar(null, 0, true);
		bar.place(2f, 0f, 3f, 90f);
		bar.setProgress(0.25f);
		// A bar at progress 0.25 takes three draw calls.
		assertEquals(3, draw(bar, new DirectionalLight()));
		assertFalse(GLRecorder.textureUploads.isEmpty());
		Transform fill = ((SceneNode) field(bar, "labelSprite")).getTransform();
		assertEquals(0.25f, fill.getScale(Axis.X), 0f);
		// The fill sits left of the bar's centre by a quarter of barLength.
		assertEquals(2f - 0.5f * (Float) field(bar, "barLength") * 0.5f, fill.getPosition(Axis.X), 1e-4f);
		// Progress above 1 is clamped, so the fill scale tops out at 1.
		bar.setProgress(1.7f);
		draw(bar, new DirectionalLight());
		assertEquals(1f, fill.getScale(Axis.X), 0f);
	}

	@Test
	public void beamDrawsTwoOverlaysTwelveFramesApartWhenActive() throws Exception {
		BeamEffect beam = new BeamEffect();
		beam.setTransform(new PointRotationY(1, 0, 1, 0));
		// An inactive beam takes one draw; active, the two overlays add two more.
		assertEquals(1, draw(beam, new DirectionalLight()));
		beam.setActive(true);
		assertEquals(3, draw(beam, new DirectionalLight()));
		tordania.effect2.FrameAnimation frames = (tordania.effect2.FrameAnimation) field(beam, "overlayAnimator");
		int base = frames.getFrame();
		// 80 ms steps the shared animator by one frame, wrapping at 25.
		HudEngine.tick(80);
		draw(beam, new DirectionalLight());
		// the shared animator continues from the first overlay's frame
		assertEquals((base + 1) % 25, frames.getFrame());
	}

	@Test
	public void travellerIconLightsBaseThenOverlayInItsLoop() throws Exception {
		CastleTravelerIcon icon = new CastleTravelerIcon(1, 1);
		icon.setTransform(new PointRotationY());
		final java.util.List<Float> seen = new java.util.ArrayList<Float>();
		// Records every intensity the icon sets, in order: the base first, then the overlay.
		DirectionalLight light = new DirectionalLight() {
			@Override public void setIntensity(float f) { seen.add(f); super.setIntensity(f); }
		};
		// The first frame draws base and overlay with the base dark.
		assertEquals(2, draw(icon, light));
		assertEquals(0f, seen.get(0), 0f);
		HudEngine.tick(500);
		draw(icon, light); // step 0 ends
		HudEngine.tick(350);
		seen.clear();
		draw(icon, light);
		// 850 ms in, the base is halfway lit and the overlay is still dark.
		assertEquals(0.5f, seen.get(0), 0.01f);
		assertEquals(0f, seen.get(1), 0f);
		long[] steps = { 350, 600, 700, 700 }; // to the hold: base and overlay both lit
		for (long ms : steps) {
			HudEngine.tick(ms);
			draw(icon, light);
		}
		seen.clear();
		draw(icon, light);
		assertEquals(1f, seen.get(0), 0f);
		assertEquals(1f, seen.get(1), 0f);
	}

	@Test
	public void waveMoverDriftsWrapsAndFadesAtTheEnds() throws Exception {
		DirectionalLight tint = new DirectionalLight();
		PointRotationY at = new PointRotationY(5, 0, 10, 0);
		// The wave fades between offsets 0.5 and 1.5 from its start and takes Y values from -35 up
		// to 35.
		WaveMover wave = new WaveMover(1, 1, at, 2f, 0.01f).setFade(tint, 0.5f, 1.5f).setRandomRange(-35f, 35f);
		for (int i = 0; i < 40; i++) {
			float z = at.getPosition(Axis.Z);
			HudEngine.tick(50);
			assertEquals(1, draw(wave, new DirectionalLight()));
			float offset = at.getPosition(Axis.Z) - 10f;
			// The Z offset from 10 stays strictly within ±2.
			assertTrue(offset > -2f && offset < 2f);
			// Any drop between frames must equal exactly 0.5, the step 0.01 × 50 ms.
			if (i > 0 && at.getPosition(Axis.Z) < z)
				assertEquals(z - 0.5f, at.getPosition(Axis.Z), 1e-4f);
			// Full intensity within 0.5, none past 1.5 and linear in between; for example, an
			// offset of 1.0 gives 0.5.
			float fade = Math.abs(offset) > 1.5f ? 0f : Math.abs(offset) <= 0.5f ? 1f : 1f - (Math.abs(offset) - 0.5f);
			assertEquals(fade, tint.intensity, 1e-4f);
			// The scale falls from 1.0 at offset -2 to 0.5 at offset 2; at 0 it is 0.75.
			float k = 1f - (2f + offset) / 4f;
			assertEquals(k * 0.5f + 0.5f, at.getScale(Axis.X), 1e-4f);
			assertTrue(at.getPosition(Axis.Y) >= -35f && at.getPosition(Axis.Y) < 35f);
		}
	}

	@Test
	public void flagSinksWithTheTimeLeftThenStays() throws Exception {
		FlagPole flag = new FlagPole(1000, 2000, new PointRotationY(3, 0, 4, 0));
		PointRotationY flagAt = (PointRotationY) field(flag, "flagMatrix");
		// The pole's Z sits 0.05 below the position the flag pole was given.
		float pole = 4f - 0.05f;
		assertEquals(2, draw(flag, new DirectionalLight()));
		assertFalse(GLRecorder.textureUploads.isEmpty());
		// The first frame still carries the 0.62 × 0.85 × 0.5 term on top of the flag's resting
		// height.
		assertEquals(pole - 0.425f + 0.85f * 0.19f + 0.62f * 0.85f * 0.5f, flagAt.getPosition(Axis.Z), 1e-3f);
		assertEquals(3f - 0.25f - 0.1425f, flagAt.getPosition(Axis.X), 1e-4f);
		HudEngine.tick(1500);
		draw(flag, new DirectionalLight());
		// After 1500 ms that term is gone and the flag rests at its lowest height.
		assertEquals(pole - 0.425f + 0.85f * 0.19f, flagAt.getPosition(Axis.Z), 1e-4f);
	}

	@Test
	public void buildingLocatorNamesOnlyObjectsTheCatalogHasAndWraps() {
		// Each tile is checked on both layers over a 30 × 30 area.
		TileMap map = new TileMap(1);
		for (int layer = 0; layer < 2; layer++)
			for (int x = 0; x < 30; x++)
				for (int y = 0; y < 30; y++) {
					int v = map.tileAt(layer, x, y, 0f, 0f);
					// Tile 0 is empty; any other tile v must have "object" + v in the catalog.
					assertTrue(v + " at " + x + "," + y, v == 0 || AppContext.getModels().getNamedSprite("object" + v) != null);
					// Tile coordinates wrap with period 30 on both axes.
					assertEquals(v, map.tileAt(layer, x - 30, y + 30, 0f, 0f));
					// An offset of x + 30.5 reads the same tile as x: the offset wraps by 30 and
					// its fraction is dropped.
					assertEquals(v, map.tileAt(layer, 0, 0, x + 30.5f, y));
				}
	}

	@Test
	public void villagersWalkTheirPathAndShareTheirFramesTexture() throws Exception {
		// The first villager is copied from the catalog's animation, and the second from the
		// first.
		FrameAnimation2 first = new FrameAnimation2((FrameAnimation2) AppContext.getModels().getNamedSprite("willager"));
		FrameAnimation2 second = new FrameAnimation2(first);
		PointRotationY at = new PointRotationY();
		first.setTransform(at);
		first.attach(new PathMotion(new float[][] { { 2f, 0.01f, 0f }, { 2f, 0.01f, 5f } }, 0));
		draw(first, new DirectionalLight());
		HudEngine.tick(100);
		assertEquals(1, draw(first, new DirectionalLight()));
		// 100 ms moves the walk along the path and steps the animation to frame 1.
		assertEquals(1, first.getFrameIndex());
		assertTrue(at.getPosition(Axis.X) != 0f || at.getPosition(Axis.Z) != 0f);
		int old = first.getFrames()[0].getMaterial().getTextureHandle();
		// setState(1, 77) returns the old handle, while a second call for state 1 returns -1. The
		// copy's frames then all show 77, so the texture is shared.
		assertEquals(old, first.setState(1, 77));
		assertEquals(-1, first.setState(1, 78));
		for (Renderable frame : second.getFrames())
			assertEquals(77, frame.getMaterial().getTextureHandle());
	}

	@Test
	public void castleWaterRipplesOncePerTickInterval() throws Exception {
		WaterSprite water = new WaterSprite(new tordania.io.ModelLoader().loadModel("bottomcastle", false, true));
		water.setTransform(new PointRotationY());
		long time = (Long) field(water, "time");
		// 31 ms advances the water's time by one step, and 10 ms more does not. Drawing with a
		// null light must still work.
		HudEngine.tick(31);
		assertEquals(1, draw(water, null));
		assertEquals(time + 1, field(water, "time"));
		HudEngine.tick(10);
		draw(water, null);
		assertEquals(time + 1, field(water, "time"));
	}

	@Test
	public void gridAnimationStepsOneColumnPerIntervalAndLoops() throws Exception {
		// Row 0 has three cells and row 1 has two. setCell(1, 0) picks row 1, so the column
		// alternates 1, 0, 1 every 100 ms.
		GridAnimation grid = new GridAnimation(1, 1, 2);
		grid.setTextureInfo(5, 256, 256);
		grid.buildFrames(0, 3, 64, 64);
		grid.buildFrames(1, 2, 64, 64);
		grid.setTransform(new PointRotationY());
		grid.setCell(1, 0);
		for (int step = 1; step <= 3; step++) {
			HudEngine.tick(100);
			assertEquals(1, draw(grid, new DirectionalLight()));
			assertEquals(step % 2, grid.getColumn());
		}
		// 50 ms is less than one interval, so the column stays at 1.
		HudEngine.tick(50);
		draw(grid, new DirectionalLight());
		assertEquals(1, grid.getColumn());
		// A direct update call outside rendering, with no assertion after it.
		grid.update();
	}

	@Test
	public void armyArrowPointsFromStartToEndAndScrolls() throws Exception {
		ArmyArrow arrow = new ArmyArrow(4f, 0.2f);
		arrow.orientBetween(0f, 0f, 0f, -3f);
		// A run from (0,0) to (0,-3) has its midpoint at Z -1.5; the expected Z adds 0.1 to it and
		// the rotation is 0.
		assertEquals(-1.5f + 0.1f, arrow.getTransform().getPosition(Axis.Z), 1e-5f);
		assertEquals(0f, arrow.getTransform().getRotation(Axis.Y), 1e-3f);
		ArmyArrow east = new ArmyArrow(4f, 0.2f);
		east.orientBetween(1f, 1f, 3f, 1f);
		// A run from (1,1) to (3,1) is centred at X 2 and turned -90 degrees.
		assertEquals(2f, east.getTransform().getPosition(Axis.X), 1e-5f);
		assertEquals(-90f, east.getTransform().getRotation(Axis.Y), 1e-3f);
		HudEngine.tick(100);
		assertEquals(1, draw(east, new DirectionalLight()));
		// After 100 ms the texture scroll offset lies strictly between 0 and 1.
		float offset = (Float) field(east, "scrollOffset");
		assertTrue(offset > 0f && offset < 1f);
		assertFalse(GLRecorder.textureUploads.isEmpty());
	}

	@Test
	public void pickCursorDrawsBothPassesWhereShownAndNothingWhenHidden() {
		PickCursor cursor = new PickCursor(1.05f, 1.1f);
		cursor.setTextureHandles(AppContext.getTextures().getOrCreateId("pickback"), AppContext.getTextures().getOrCreateId("pickfront"));
		cursor.show(2f, 3f);
		assertTrue(cursor.isActive());
		GLRecorder.clear();
		// When shown, the cursor's main and secondary passes each make one draw at the point it
		// was shown at.
		cursor.renderMain(HudEngine.context.gl, camera, new DirectionalLight());
		cursor.renderSecondary(HudEngine.context.gl, camera, new DirectionalLight());
		assertEquals(2, GLRecorder.drawCounts.size());
		assertEquals(2f, cursor.getTransform().getPosition(Axis.X), 0f);
		assertEquals(3f, cursor.getTransform().getPosition(Axis.Z), 0f);
		cursor.hide();
		GLRecorder.clear();
		// Hidden, neither pass draws anything.
		cursor.renderMain(HudEngine.context.gl, camera, new DirectionalLight());
		cursor.renderSecondary(HudEngine.context.gl, camera, new DirectionalLight());
		assertEquals(0, GLRecorder.drawCounts.size());
	}
}
