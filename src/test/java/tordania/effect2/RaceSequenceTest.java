/*
 * Drives a RaceSequence for a hunter through its numbered phases. The test builds records by
 * writing values through VersionedWriter and reading them back with each record's readFields. A
 * start effect moves the hunter, a configured status record runs the fight against a dragon
 * registered on the BattleScreen, and a finish effect brings the hunter back. The checks cover
 * positions partway through each effect, every phase change, and the fact that the fight lands in
 * the screen's fightQueue exactly once.
 */
package tordania.effect2;

import static app.game.GameSetup.get;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import Platform.map.MapScreen;
import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;
import app.expr.eval.ObjectCodec;
import app.expr.eval.Persistable;
import app.expr.eval.ValueList;
import app.frame.FlagRecord;
import app.frame.RectRecord;
import app.frame.StatusRecord;
import tordania.camera.PerspectiveCamera;
import tordania.hud.HuntDragon;
import tordania.hud.Hunter;
import tordania.light.DirectionalLight;
import tordania.math.Axis;
import tordania.scene.BattleScreen;
import tordania.scene.SceneHarness;

/** The hunt race: start effect, fight, finish effect, then the fight queued once. */
@RunWith(RobolectricTestRunner.class)
public class RaceSequenceTest {

	/**
	 * Values are written in the order given, booleans as booleans and everything else cast to
	 * Integer, so the order must match what readFields reads. With list set, an empty ValueList
	 * follows them.
	 */
	private static <T extends Persistable> T record(T record, boolean list, Object... values) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		VersionedWriter out = new VersionedWriter(bytes, SceneHarness.VERSION);
		for (Object v : values) {
			if (v instanceof Boolean) out.writeBoolean((Boolean) v); else out.writeInt((Integer) v);
		}
		if (list) ObjectCodec.write(out, new ValueList());
		record.readFields(new VersionedReader(new ByteArrayInputStream(bytes.toByteArray()), SceneHarness.VERSION));
		return record;
	}

	/** Moves the engine's frame clock on by ms, as GameUtil.updateDeltaTime does each frame. */
	private static void tick(long ms) throws Exception {
		// Unlike MotionsTest.tick, this moves only lastFrameTime and never touches deltaTime.
		Field last = tordania.core.GameUtil.class.getDeclaredField("lastFrameTime");
		last.setAccessible(true);
		last.setLong(null, last.getLong(null) + ms);
	}

	@Test
	public void raceRunsItsPhasesOnTheFrameClockAndQueuesTheFightOnce() throws Exception {
		SceneHarness.start();
		SceneHarness.readMap(app.event.ActionCodes.encode("GT1ST3"), SceneHarness.world(0, 0));
		BattleScreen hunt = new BattleScreen();
		Field anchor = BattleScreen.class.getDeclaredField("anchorBattleId");
		anchor.setAccessible(true);
		// The screen's anchor id is set to 40, the same id given to the Hunter and carried by both
		// effect records.
		anchor.setInt(hunt, 40);
		HuntDragon dragon = new HuntDragon(record(new app.frame.Element2(), false, 4, 4, 7, 2, 1, 1, 0, 1, 0, 0, 0, 0, 1));
		dragon.setTransform(new tordania.transform.PointRotationY(4, 0, 4, 0));
		((android.util.SparseArray<HuntDragon>) get(hunt, "dragonsById")).put(7, dragon);
		Hunter hunter = new Hunter(hunt, 40, 5);
		RaceSequence race = new RaceSequence(hunter);
		// the player's (left 40) start effect: from (0,0) to (4,0) over 400 ms
		race.queueEffect(record(new RectRecord(), false, 40, 5, 1, 0, 0, 4, 0, 400, 400));
		// Queuing the start effect moves the race into phase 1.
		assertEquals(1, race.getPhase());
		// The status record carries a list; the flag record added to it holds the 9 the fight step
		// deals.
		StatusRecord hit = record(new StatusRecord(), true, 5, 7, 3, 2, 0, 0);
		hit.getValues().add(record(new FlagRecord(), false, true, 9, 0, false));
		race.configure(hit, dragon);
		PerspectiveCamera camera = new PerspectiveCamera();
		DirectionalLight light = new DirectionalLight();
		// 200 of the effect's 400 ms.
		tick(200);
		race.renderFrame(MapScreen.renderContext.gl, camera, light);
		// half the time left: half the way, the arrow at full length
		assertEquals(2f, hunter.getRenderer().getTransform().getPosition(Axis.X), 1e-4f);
		assertEquals(1f, race.getCarMover().getTransform().getScale(Axis.X), 0f);
		// 500 ms in total passes 400, so one frame reaches phase 2 and the next frame, with no
		// more time, reaches phase 3.
		tick(300);
		race.renderFrame(MapScreen.renderContext.gl, camera, light);
		assertEquals(2, race.getPhase());
		race.renderFrame(MapScreen.renderContext.gl, camera, light);
		assertEquals(3, race.getPhase());
		// the fight: the hunter's and the dragon's attacks play on the clock; the step deals 9
		for (int i = 0; i < 60 && race.getPhase() == 3; i++) {
			tick(80);
			race.renderFrame(MapScreen.renderContext.gl, camera, light);
			hunter.getRenderer().render(MapScreen.renderContext.gl, camera, light);
			dragon.render(MapScreen.renderContext.gl, camera, light);
		}
		assertEquals(4, race.getPhase());
		assertTrue(dragon.isFinished());
		assertTrue(dragon.hasNoListeners());
		// the finish effect back from (4,0) to (1,0); the fight is queued once while it runs
		race.queueEffect(record(new RectRecord(), false, 40, 5, 0, 1, 0, 4, 0, 200, 200));
		// Up to 100 frames of 20 ms (2 s), until phase 6.
		for (int i = 0; i < 100 && race.getPhase() != 6; i++) {
			tick(20);
			race.renderFrame(MapScreen.renderContext.gl, camera, light);
		}
		assertEquals(6, race.getPhase());
		// The hunter ends at X 1, shifted by Hunter.wideRange.x.
		assertEquals(1 + Hunter.wideRange.x, hunter.getRenderer().getTransform().getPosition(Axis.X), 1e-4f);
		List<?> queue = (List<?>) get(hunt, "fightQueue");
		// Many frames ran during the finish, but the dragon is queued only once.
		assertEquals(1, queue.size());
		assertSame(dragon, queue.get(0));
	}
}
