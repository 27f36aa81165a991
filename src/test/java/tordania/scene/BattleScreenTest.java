/*
 * Builds a hunt layer from bytes shaped as the server's and drives the BattleScreen it produces.
 * The tests read the header values and rows, and handle spawn and remove messages through the
 * layer. They also finish a queued fight on the next render and measure the outer walls. Records
 * and the layer are written with VersionedWriter at SceneHarness.VERSION and read straight back;
 * private maps and lists are read with GameSetup.get.
 */
package tordania.scene;

import Platform.map.NullLayer;

import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;
import app.expr.eval.Element2;
import app.expr.eval.ObjectCodec;
import app.expr.eval.Persistable;
import app.expr.eval.ValueList;
import app.frame.NamedAmount;
import app.game.GameMain;

import android.util.SparseArray;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.FloatBuffer;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tordania.effect.ModelGroup;

import static app.game.GameSetup.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

/** The hunt: its layer read from the stream, the server's messages, and a finished fight. */
@RunWith(RobolectricTestRunner.class)
public class BattleScreenTest {

	private static final byte V = SceneHarness.VERSION;

	/** A record as the server writes it: a name for a node, then its ints in field order. */
	private static <T extends Persistable> T record(T record, String name, int... ints) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		VersionedWriter out = new VersionedWriter(bytes, V);
		for (int i = 0; i < ints.length; i++) {
			// When a name is given, it goes in before the fifth int. For the NamedAmount below, 2,
			// 3, 5 and 0 precede "camp" and 40 follows it.
			if (name != null && i == 4) {
				out.writeString(name);
			}
			out.writeInt(ints[i]);
		}
		record.readFields(new VersionedReader(new ByteArrayInputStream(bytes.toByteArray()), V));
		return record;
	}

	private static ValueList row(int action, Persistable record) {
		// A row is an action code, the record, and an empty list.
		ValueList row = new ValueList();
		row.addInt(action);
		row.add(record);
		row.add(new ValueList());
		return row;
	}

	/** The hunt widget's bytes: the widget fields, then the header values and the rows. */
	private static NullLayer readLayer(ValueList values, ValueList rows) throws Exception {
		// A fresh NullLayer is written, and the bytes of two empty ValueLists are measured. This
		// relies on the layer's own bytes ending with exactly those two lists.
		ByteArrayOutputStream empty = new ByteArrayOutputStream();
		new NullLayer().writeFields(new VersionedWriter(empty, V));
		ByteArrayOutputStream lists = new ByteArrayOutputStream();
		VersionedWriter listWriter = new VersionedWriter(lists, V);
		ObjectCodec.write(listWriter, new ValueList());
		ObjectCodec.write(listWriter, new ValueList());
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Copying all but the last lists.size() bytes keeps only the widget fields; the real
		// values and rows are then appended after them.
		bytes.write(empty.toByteArray(), 0, empty.size() - lists.size());
		VersionedWriter writer = new VersionedWriter(bytes, V);
		ObjectCodec.write(writer, values);
		ObjectCodec.write(writer, rows);
		NullLayer layer = new NullLayer();
		// readFields builds the BattleScreen that the tests take from layer.input.
		layer.readFields(new VersionedReader(new ByteArrayInputStream(bytes.toByteArray()), V));
		return layer;
	}

	@Test
	public void dragonsComeAndGoUnderTheirIdAndNodesUnderTheirs() throws Exception {
		SceneHarness.start();
		// hunts are opened from the world map, whose state the home button follows
		SceneHarness.readMap(app.event.ActionCodes.encode("GT1ST3"), SceneHarness.world(0, 0));
		GameMain.instance.resetBusy();
		ValueList values = new ValueList();
		values.addInt(10);
		values.addInt(10);
		values.addInt(2);
		values.addInt(3);
		values.add(null);
		ValueList rows = new ValueList();
		// the player's node on the anchor tile (2,3), id 5, battle 40; a dragon id 7 at (4,4)
		rows.add(row(2, record(new NamedAmount(), "camp", 2, 3, 5, 0, 40)));
		rows.add(row(1, record(new app.frame.Element2(), null, 4, 4, 7, 2, 1, 1, 0, 1, 0, 0, 0, 0)));
		NullLayer layer = readLayer(values, rows);
		BattleScreen hunt = (BattleScreen) layer.input;
		// Anchor battle id 40 and label "camp" both come from the node row.
		assertEquals(40, hunt.getAnchorBattleId());
		assertEquals("camp", hunt.getNodeLabel(5));
		// dragonsById is keyed by the dragon's id (7), not its tile.
		SparseArray<?> dragons = (SparseArray<?>) get(hunt, "dragonsById");
		assertNotNull(dragons.get(7));

		// the server spawns dragon 9 and removes node 5, through the layer as the page hands them on
		ValueList spawn = new ValueList();
		spawn.add(record(new app.frame.Element2(), null, 6, 6, 9, 2, 1, 1, 0, 1, 0, 0, 0, 0));
		spawn.add(new ValueList());
		// Messages go through the layer's handleEvent, which must pass them on to the hunt.
		layer.handleEvent(new Element2(0, BattleScreen.MSG_SPAWN, spawn));
		assertNotNull(dragons.get(9));
		ValueList remove = new ValueList();
		remove.addInt(5);
		// Node 5's sprite is stored under its battle id 40, so removing node 5 must drop sprite 40
		// too.
		assertNotNull(((SparseArray<?>) get(hunt, "spritesById")).get(40));
		layer.handleEvent(new Element2(0, BattleScreen.MSG_REMOVE_DRAGON, remove));
		assertNull(((SparseArray<?>) get(hunt, "nodeViews")).get(5));
		assertNull(((SparseArray<?>) get(hunt, "spritesById")).get(40));

		// a dragon out of battle leaves after the frame that follows its fight
		Object dragon = dragons.get(7);
		// After the queued fight, one onRender with no GL removes dragon 7 from both the id map
		// and the list, which leaves dragon 9 first.
		hunt.queueFight(7);
		hunt.onRender(null);
		assertNull(dragons.get(7));
		assertEquals(false, ((List<?>) get(hunt, "dragons")).contains(dragon));
		assertSame(dragons.get(9), ((List<?>) get(hunt, "dragons")).get(0));
		// Queuing the removed dragon again adds nothing to fightQueue.
		hunt.queueFight(7);
		assertEquals(0, ((List<?>) get(hunt, "fightQueue")).size());
	}

	@Test
	public void wallsOfAWideHuntSpanItsDepthOnTheSides() throws Exception {
		SceneHarness.start();
		SceneHarness.readMap(app.event.ActionCodes.encode("GT1ST3"), SceneHarness.world(0, 0));
		ValueList values = new ValueList();
		// A 10 by 6 map with the same anchor tile (2, 3) and no rows.
		for (int v : new int[] { 10, 6, 2, 3 }) values.addInt(v);
		values.add(null);
		BattleScreen hunt = (BattleScreen) readLayer(values, new ValueList()).input;
		// on a 10 by 6 map no wall reaches past the half depth of 3
		FloatBuffer v = ((ModelGroup) get(get(hunt, "renderer"), "wallsOuter")).getFlags().vertices.buffer;
		// Every third float from index 2 is a vertex Z, so the largest absolute value is the
		// walls' reach in depth: 3 within 0.2.
		float depth = 0;
		for (int i = 2; i < v.capacity(); i += 3) {
			depth = Math.max(depth, Math.abs(v.get(i)));
		}
		assertEquals(3f, depth, 0.2f);
	}
}
