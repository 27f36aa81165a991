/*
 * Runs the unit battle without a renderer. A ParticleLayer is read from bytes built like the
 * server's, its input is the BattleStage, and messages handed to the layer drive the
 * BattleTurnController. Each test sets the activity, a fresh render context and a capturing
 * Element2.defaultTarget before building the stage, since these are statics the battle code uses.
 * controller.update advances the turn, and onTap turns board positions into unit picks; what the
 * client sends is checked in the captured list.
 */
package tordania.battle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import Platform.map.MapScreen;
import Platform.map.ParticleLayer;

import android.app.Activity;

import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;
import app.expr.eval.Element2;
import app.expr.eval.ObjectCodec;
import app.expr.eval.ValueList;

import com.badlogic.gdx.backends.android.AndroidGL20;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import start.MainActivity;
import tordania.core.GameUtil;
import tordania.c.state.ActionType;
import tordania.core.ContextManager;
import tordania.math.Vec2;

/**
 * The unit battle as the server drives it: the battle table read by ParticleLayer, an enemy
 * attack message handed on to the stage, the attack animation, then the player's turn picked by
 * taps and sent to the other player.
 */
@RunWith(RobolectricTestRunner.class)
public class BattleStageTest {

	/**
	 * Codec version used by every writer and reader here.
	 */
	private static final byte VERSION = 30;
	/**
	 * The two sides' player ids, echoed in the header and in the attack messages.
	 */
	private static final int ME = 7;
	private static final int ENEMY = 9;

	private static ValueList ints(int... values) {
		ValueList list = new ValueList();
		for (int value : values) {
			list.addInt(value);
		}
		return list;
	}

	/** The battle widget as the server writes it: header values, then one row per unit. */
	private static ParticleLayer readLayer(ValueList values, ValueList rows) throws Exception {
		// Writes an empty layer, and separately two empty lists, to find where the trailing lists
		// begin in the layer's bytes.
		ByteArrayOutputStream empty = new ByteArrayOutputStream();
		new ParticleLayer().writeFields(new VersionedWriter(empty, VERSION));
		ByteArrayOutputStream lists = new ByteArrayOutputStream();
		VersionedWriter listWriter = new VersionedWriter(lists, VERSION);
		ObjectCodec.write(listWriter, new ValueList());
		ObjectCodec.write(listWriter, new ValueList());
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Keeps the empty layer's bytes minus the two empty lists: if the layer wrote 40 bytes and
		// the lists 6, the first 34 remain. The given lists are then appended, which works only
		// while the lists are the last fields writeFields writes.
		bytes.write(empty.toByteArray(), 0, empty.size() - lists.size());
		VersionedWriter writer = new VersionedWriter(bytes, VERSION);
		ObjectCodec.write(writer, values);
		ObjectCodec.write(writer, rows);
		ParticleLayer layer = new ParticleLayer();
		layer.readFields(new VersionedReader(new ByteArrayInputStream(bytes.toByteArray()), VERSION));
		return layer;
	}

	private static Vec2 slot(boolean mine, int index) {
		// Positions are 3D; x and z give the ground-plane point that onTap takes.
		float[] p = CharacterPositions.getPosition(mine, index).getValues();
		return new Vec2(p[0], p[2]);
	}

	@Test
	public void enemyTurnFromServerThenPlayerAttack() throws Exception {
		// the engine's context, as the start sets it up
		MainActivity.setActivity(Robolectric.buildActivity(Activity.class).create().get());
		// A fresh context per test, so no state from an earlier battle carries over.
		MapScreen.renderContext = new ContextManager();
		final List<Element2> sent = new ArrayList<Element2>();
		Element2.defaultTarget = event -> sent.add(event);

		// cost, type, texture, health, max health, damage against footman, horseman, other
		ValueList rows = new ValueList();
		// The first three rows are mine, with costs 10 to 12, and the last three the enemy's, 20
		// to 22; units are named by cost from here on.
		rows.add(ints(10, 0, 0, 100, 100, 20, 20, 20));
		rows.add(ints(11, 0, 1, 50, 100, 30, 30, 30));
		rows.add(ints(12, 0, 2, 85, 100, 20, 20, 20));
		rows.add(ints(20, 0, 3, 25, 100, 60, 60, 60));
		rows.add(ints(21, 0, 4, 100, 100, 20, 20, 20));
		rows.add(ints(22, 0, 5, 100, 100, 20, 20, 20));
		// The last header value is 1 here, where the enemy moves first, and 0 in the other tests,
		// where a tap takes effect after one update.
		ParticleLayer layer = readLayer(ints(1, ME, ENEMY, 1), rows);
		BattleStage stage = (BattleStage) layer.input;
		// unitCount is per side: six rows give three each.
		assertEquals(3, stage.unitCount);
		for (int i = 0; i < 3; i++) {
			assertEquals(10 + i, stage.getPlayerUnit(i).getCost());
			assertEquals(20 + i, stage.getEnemyUnit(i).getCost());
		}

		// the enemy moves first: enemy 20 hits my unit 11 (50 - 60: dead); my turn comes next
		stage.controller.update();
		stage.controller.update();
		// Names the attacker by cost 20 and the target by cost 11, each after its owner's id.
		layer.handleEvent(new Element2(BattleTurnController.MSG_ROOT, BattleTurnController.MSG_ENEMY_ATTACK,
				ints(ME, 0, ENEMY, 20, ME, 11, 0, 1, 1, 1)));
		stage.controller.update();
		Unit attacker = stage.getUnit(false, 20);
		assertTrue(attacker.hasOrder());
		// the ranged shot from enemy slot 0 to my slot 1 heads along the line between them
		Vec2 from = slot(false, 0), to = slot(true, 1);
		// atan2 gives the counter-clockwise angle from the x axis; 360 minus it is the Y rotation
		// the shot must carry.
		double heading = 360 - Math.toDegrees(Math.atan2(to.y - from.y, to.x - from.x));
		tordania.graphics.buffer.SceneNode shot = (tordania.graphics.buffer.SceneNode) app.game.GameSetup.get(attacker, "animation");
		assertEquals(heading, shot.getTransform().getRotation(tordania.math.Axis.Y), 0.1);
		AndroidGL20 gl = new AndroidGL20();
		// Draws up to 400 frames 5 ms apart, roughly 2 s, until the order ends; updateDeltaTime
		// makes each frame advance by real elapsed time.
		for (int i = 0; i < 400 && attacker.hasOrder(); i++) {
			GameUtil.updateDeltaTime();
			stage.renderCursorsAndUnits(gl);
			Thread.sleep(5);
		}
		assertFalse(attacker.hasOrder());
		// Unit 11 had 50 health against 60 damage, so it is dead.
		assertFalse(stage.getPlayerUnit(1).isAlive());

		stage.controller.update();
		stage.controller.update();
		// a dead unit cannot be picked; a living one can, then the enemy it attacks
		stage.controller.onTap(slot(true, 1));
		// Slot 1 holds the dead unit, so nothing is selected.
		assertEquals(-1, stage.getSelectedPlayerIndex());
		stage.controller.onTap(slot(true, 0));
		assertEquals(0, stage.getSelectedPlayerIndex());
		stage.controller.onTap(slot(false, 0));
		assertEquals(1, sent.size());
		assertEquals(BattleTurnController.MSG_ENEMY_ATTACK, sent.get(0).type);
		ValueList attack = (ValueList) sent.get(0).value;
		// Action code, my id, the attacker's cost 10, the enemy's id, the target's cost 20, then
		// 5.
		int[] expected = { ActionType.ATTACK.getValue(), ME, 10, ENEMY, 20, 5 };
		for (int i = 0; i < expected.length; i++) {
			assertEquals(expected[i], attack.getIntValue(i));
		}
		assertNotNull(stage.getSelectedPlayer());
	}

	@Test
	public void enemyStunTakesTheNextTapOnOneOfMyUnits() throws Exception {
		MainActivity.setActivity(Robolectric.buildActivity(Activity.class).create().get());
		MapScreen.renderContext = new ContextManager();
		final List<Element2> sent = new ArrayList<Element2>();
		Element2.defaultTarget = event -> sent.add(event);
		ValueList rows = new ValueList();
		for (int i = 0; i < 6; i++) {
			rows.add(ints(10 + i, 0, i, 100, 100, 20, 20, 20));
		}
		ParticleLayer layer = readLayer(ints(1, ME, ENEMY, 0), rows);
		BattleStage stage = (BattleStage) layer.input;

		// a skill id the client does not know leaves the taps to the turn
		layer.handleEvent(new Element2(BattleTurnController.MSG_ROOT, BattleTurnController.MSG_ENEMY_SKILL, ints(2)));
		stage.controller.update();
		stage.controller.onTap(slot(true, 1));
		// Skill 2 changed nothing: the tap selects normally and nothing is sent.
		assertEquals(1, stage.getSelectedPlayerIndex());
		assertTrue(sent.isEmpty());

		// the stun (skill 0): a tap off my units sends nothing, one on a unit names it to the server
		layer.handleEvent(new Element2(BattleTurnController.MSG_ROOT, BattleTurnController.MSG_ENEMY_SKILL, ints(0)));
		stage.controller.onTap(slot(false, 0));
		assertTrue(sent.isEmpty());
		stage.controller.onTap(slot(true, 2));
		assertEquals(1, sent.size());
		// The stun choice goes out under MSG_UNUSED with my id, the STUN code and the chosen
		// unit's cost.
		assertEquals(BattleTurnController.MSG_UNUSED, sent.get(0).type);
		ValueList stun = (ValueList) sent.get(0).value;
		assertEquals(ME, stun.getIntValue(0));
		assertEquals(tordania.c.state.SkillType.STUN.getCode(), stun.getIntValue(1));
		// Cost 12 is the unit in slot 2.
		assertEquals(12, stun.getIntValue(2));
	}

	@Test
	public void aTapOnAnEmptySlotKeepsTheSelection() throws Exception {
		MainActivity.setActivity(Robolectric.buildActivity(Activity.class).create().get());
		MapScreen.renderContext = new ContextManager();
		Element2.defaultTarget = event -> { };
		ValueList rows = new ValueList();
		for (int i = 0; i < 6; i++) {
			// An empty row leaves slot 1 with no unit.
			rows.add(i == 1 ? new ValueList() : ints(10 + i, 0, i, 100, 100, 20, 20, 20));
		}
		BattleStage stage = (BattleStage) readLayer(ints(1, ME, ENEMY, 0), rows).input;
		assertNull(stage.getPlayerUnit(1));
		stage.controller.update();
		// a miss: the selection stays where the turn put it
		int selected = stage.getSelectedPlayerIndex();
		stage.controller.onTap(slot(true, 1));
		assertEquals(selected, stage.getSelectedPlayerIndex());
	}
}
