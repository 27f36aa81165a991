/*
 * Builds a castle and the world map through SceneHarness and checks what the scenes derive from
 * cell data. For the castle this means level badges over buildings, shield colours set by a server
 * message, pending construction tasks and the smithy smoke; for the world it means the ground
 * tracked by SectorManager. building and construction write the cell fields the scenes read.
 * render drives loading to completion and then draws once.
 */
package tordania.board.layout;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.event.ActionCodes;
import app.frame.LayoutGroup;
import app.frame.PairedState;
import app.frame.StateContainer;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import tordania.effect.Effect;
import tordania.effect.LevelBadge;
import tordania.hud.ConstructionProgress;
import tordania.scene.CastleScene;
import tordania.scene.SceneHarness;
import tordania.scene.WorldScreen;

/** The castle's building badges and the world map's ground blocks, as the scenes build them. */
@RunWith(RobolectricTestRunner.class)
public class MapBuilderTest {

	/**
	 * flags holds the building id, tagA the current level and tagB the maximum level.
	 */
	private static void building(StateContainer cell, int id, int level, int max) {
		cell.flags = id;
		cell.basicData.tagA = (byte) level;
		cell.basicData.tagB = (byte) max;
	}

	/** Work on a cell: kind 0 upgrades, 1 builds new; the target holds the levels it reaches. */
	private static void construction(StateContainer cell, int kind, int level, int max) {
		// The target takes the cell's current flags as its id, so on cells[4] construction must
		// follow building.
		cell.basicData.layout = new PairedState();
		cell.basicData.layout.kind = (byte) kind;
		cell.basicData.layout.posX = 10;
		cell.basicData.layout.posY = 60;
		cell.basicData.layout.state = new StateContainer((byte) 0);
		building(cell.basicData.layout.state, cell.flags, level, max);
	}

	private static void render(tordania.scene.Scene scene) {
		// Renders up to 100 frames while loading, then one more so that the loaded scene draws.
		for (int i = 0; i < 100 && scene.getLoadProgress() < 1f; i++) {
			scene.onRender(null);
		}
		scene.onRender(null);
	}

	@Test
	public void castleBadgesShowLevelsAndWorkInProgress() throws Exception {
		SceneHarness.start();
		LayoutGroup town = SceneHarness.emptyTown();
		StateContainer[] cells = town.cells[0].items;
		building(cells[0], 1, 2, 3);
		building(cells[1], 2, 3, 3);
		building(cells[2], 3, 1, 1);
		// cells[3], the smithy whose smoke is checked at the end.
		building(cells[3], 11, 1, 5);
		building(cells[4], 4, 1, 4);
		construction(cells[4], 0, 2, 4);
		construction(cells[5], 1, 1, 1);
		building(cells[6], 41, 1, 1);
		CastleScene castle = new CastleScene();
		castle.onLoad(town, true);
		LevelBadge badge = ReflectionHelpers.getField(castle, "buildings");

		// the level over each building; the shields' colours come from the server, a trailing
		// 606 pair colouring the counter: 0 red, 1 yellow, 2 and 4 green, others gray
		String[] texts = ReflectionHelpers.getField(badge, "labelTexts");
		assertEquals("2", texts[0]);
		app.expr.eval.ValueList states = new app.expr.eval.ValueList();
		// Read two values at a time; the last pair, led by 606, sets the counter's stateOverride
		// instead of a shield.
		for (int value : new int[] { 0, 0, 1, 1, 2, 4, 3, 3, 99, 2, 606, 1 }) {
			states.addInt(value);
		}
		app.expr.eval.ValueList message = new app.expr.eval.ValueList();
		message.add(states);
		castle.onMessage(new app.expr.eval.Element2(0, CastleScene.ACTION_STATES_CODE, message));
		assertArrayEquals(new byte[] { 1, 3, 2, 0 }, java.util.Arrays.copyOf(badge.getStates(), 4));
		assertEquals((byte) 3, (byte) ReflectionHelpers.getField(badge, "stateOverride"));
		assertNotNull(badge.getChild(0));
		assertNull("id 41 is no building", badge.getChild(6));

		// the upgrade shows -1 on a green shield and takes its target's levels; the new building
		// on an empty cell shows its level; both wait as construction tasks of the scene
		assertEquals("-1", texts[4]);
		// The upgrade's target level 2 replaces the cell's own level 1.
		assertEquals(2, cells[4].basicData.tagA);
		assertEquals("1", texts[5]);
		// One construction task per cell under work, with the first a ConstructionProgress.
		assertEquals(2, castle.pendingTasks.size());
		assertTrue(castle.pendingTasks.get(0) instanceof ConstructionProgress);

		// the smithy's smoke runs with the smithy: drawn, its emitter shows the particles
		assertEquals(3, badge.selectedIndex);
		assertNotNull(badge.renderState);
		tordania.particles.TimedParticles smoke = ReflectionHelpers.getField(badge.renderState, "particles");
		// The smoke stays hidden until the badge is first drawn.
		assertFalse(smoke.getMaterial().isVisible());
		badge.render(new com.badlogic.gdx.backends.android.AndroidGL20(), castle.sceneCamera, new tordania.light.DirectionalLight());
		assertTrue(smoke.getMaterial().isVisible());
	}

	@Test
	public void worldGroundIsTrackedByTheSectorManagerAndDrawn() throws Exception {
		SceneHarness.start();
		// The single world at 0,0 gives one sector, whose ground is the only tracked object.
		SceneHarness.readMap(ActionCodes.encode("GT1ST3"), SceneHarness.world(0, 0));
		WorldScreen world = WorldScreen.getInstance();
		SectorManager manager = SectorManager.getInstance();
		List tracked = manager.getTrackedObjects();
		assertEquals(1, tracked.size());
		Effect ground = (Effect) tracked.get(0);
		assertSame(world.getSectors().get(0), ground.getContainer());
		render(world);
		// After rendering, the tracked ground is the world's first ground, so tracking and drawing
		// share one instance.
		assertSame(ground, ((List) ReflectionHelpers.getField(world, "grounds")).get(0));
	}
}
