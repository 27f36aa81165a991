/*
 * Builds a SlotMachine from the same serialized form the server sends, then drives it with start,
 * shift, stop and highlight messages through handleEvent while paint advances its AnimationPlayer.
 * machine writes the widget with ObjectSerializer, puts the writer's tables before the body and
 * reads both back, so the machine under test is the decoded copy. assertRest reads the engine's
 * results array, four Outputs per reel, and checks the symbols cycle in reel order; spin paints
 * until no animation is active. The SPUN counter in HashStoreHandler.sharedTable proves the shift
 * script ran, and is removed after each check.
 */
package app.ui.widget;

import static app.game.GameSetup.get;
import static app.game.GameSetup.set;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.anim2.AnimationPlayer;
import app.anim2.AnimationSpec;
import app.anim2.Channel;
import app.anim2.Curve;
import app.anim2.Event;
import app.anim2.Handle;
import app.anim2.Output;
import app.anim2.Point;
import app.anim2.Segment;
import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;
import app.event.ActionCodes;
import app.expr.eval.Element2;
import app.expr.eval.ValueList;
import app.expr.value.IntValue;
import app.format.StandardFormat;
import app.game.GameMain;
import app.game.GameSetup;
import app.layout.NamedSize;
import app.proto.ChannelSet;
import app.proto.MessageCommand;
import app.serial.ObjectSerializer;
import app.store.HashStoreHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The slot machine as the server sends it: two reels of three visible rows over four symbols and
 * one highlight channel, spun, retargeted and stopped by the server's messages while frames paint.
 */
@RunWith(RobolectricTestRunner.class)
public class SlotMachineTest {
	/**
	 * Key of the shared-table entry the shift script sets to 1.
	 */
	private static final int SPUN = ActionCodes.encode("SPUN");

	@Test
	public void reelsSpinAndComeToRestOnTheServersTargets() throws Exception {
		GameMain game = GameSetup.start();
		SlotMachine machine = machine();
		GameSetup.layout(machine);
		// A positive paint result means something was drawn.
		assertTrue(GameSetup.paint(machine) > 0);
		// At rest each reel shows its offset's symbol on the top row, the next ones below.
		assertRest(machine, new int[] { 3, 2 });
		AnimationPlayer engine = (AnimationPlayer) get(machine, "engine");

		send(game, machine, SlotMachine.ssStartCode, null);
		assertTrue(engine.isAnyActive());
		// Targets 2 and 3 index the same order, giving 1 and 0 on top once the reels stop.
		send(game, machine, SlotMachine.ssShiftCode, shift(2, 3));
		send(game, machine, SlotMachine.ssStopCode, null);
		spin(machine);
		assertRest(machine, new int[] { 1, 0 });
		// The server's script ran once, after the last reel stopped.
		assertEquals(1, ((IntValue) HashStoreHandler.sharedTable.remove(SPUN)).value);
		assertNull(get(machine, "pendingEvent"));

		// A stop that comes before the targets ends the spin as soon as they come.
		send(game, machine, SlotMachine.ssStartCode, null);
		send(game, machine, SlotMachine.ssStopCode, null);
		// Targets (1, 1) map through the order 3, 2, 1, 0 to symbol 2 on both reels.
		send(game, machine, SlotMachine.ssShiftCode, shift(1, 1));
		spin(machine);
		assertRest(machine, new int[] { 2, 2 });
		assertEquals(1, ((IntValue) HashStoreHandler.sharedTable.remove(SPUN)).value);

		// The highlight channel fades in: its point grows the cell and shows its overlay, its
		// sprite is drawn; stopped, it fades out again.
		send(game, machine, SlotMachine.lsStartCode, new IntValue(0));
		Thread.sleep(150);
		GameSetup.paint(machine);
		// outputs[1] is reel 0, row 1 (index reel * 4 + row), the cell given by the point's first
		// two arguments.
		Output cell = outputs(machine)[1];
		// The point's last argument, 4, is the overlay the cell shows.
		assertEquals(4, cell.overlay);
		assertTrue(cell.extend > 0);
		assertNotNull(engine.getHandles()[0]);
		assertTrue(engine.getHandles()[0].alpha > 0);
		send(game, machine, SlotMachine.lsStopCode, null);
		Thread.sleep(250);
		GameSetup.paint(machine);
		// After the stop and 250 ms the overlay is back to -1 and the handle slot is empty.
		assertEquals(-1, outputs(machine)[1].overlay);
		assertNull(engine.getHandles()[0]);
	}

	private static SlotMachine machine() throws Exception {
		Segment[] reels = new Segment[2];
		for (int i = 0; i < reels.length; i++) {
			// Two identical reels; the trailing 3, 2, 1, 0 is the symbol order assertRest expects.
			reels[i] = new Segment(new Curve(40L, 0.5f, 1f), 20L, new Curve(40L, 1f, 0.5f), 3, 2, 1, 0);
		}
		Channel highlight = new Channel(0.01f, new Point[] { new Point(0, 1, 1.5f, 2f, 0L, 1f, 4) },
				new Handle[] { new Handle(0, 0, 1, 0, 1, 1, 0, 1, 3) }, new Event[0]);
		ArrayList<Object> symbols = new ArrayList<Object>();
		// Five symbol images are listed, though the reels only use symbols 0 to 3.
		for (String name : new String[] { "Button/a1", "Button/a2", "Button/a3", "CheckBox/a1", "Win/money" }) {
			symbols.add(new NamedSize("!Style/" + name + ".png"));
		}
		SlotMachine written = set(new SlotMachine(StandardFormat.PRESET_1), "slotLayout", new AnimationSpec(3, 2000L, reels, new Channel[] { highlight }),
				"reelOffsets", new int[] { 0, 1 }, "frames", symbols);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		VersionedWriter writer = new VersionedWriter(body, (byte) 85);
		ObjectSerializer.write(writer, written);
		writer.flush();
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		// The writer's tables go ahead of the body, the order readTables expects before the object
		// is read.
		wire.write(writer.toBytes());
		wire.write(body.toByteArray());
		VersionedReader reader = new VersionedReader(new ByteArrayInputStream(wire.toByteArray()), (byte) 85);
		reader.readTables();
		return (SlotMachine) ObjectSerializer.read(reader, StandardFormat.PRESET_1);
	}

	/**
	 * The targets, after the script the machine runs once the reels stop.
	 */
	private static ValueList shift(int first, int second) {
		ValueList shift = new ValueList();
		// First element: a message that sets SPUN to 1, run once the reels stop; then one target
		// per reel.
		shift.add(ChannelSet.forMessage(new MessageCommand('g', ActionCodes.ACTION_MEM, SPUN, new IntValue(1))));
		shift.addInt(first);
		shift.addInt(second);
		return shift;
	}

	private static void send(GameMain game, SlotMachine machine, int type, Object value) {
		machine.handleEvent(new Element2(game, ActionCodes.ACTION_UNDERSCORE_THIS, type, value));
	}

	private static void spin(SlotMachine machine) throws Exception {
		AnimationPlayer engine = (AnimationPlayer) get(machine, "engine");
		// Stopped, the reels turn on to their targets; unstopped they would run two seconds more.
		for (int i = 0; i < 50 && engine.isAnyActive(); i++) {
			assertTrue(GameSetup.paint(machine) > 0);
			Thread.sleep(20);
		}
		assertFalse(engine.isAnyActive());
		// One more paint after the engine went idle, before the results are read.
		GameSetup.paint(machine);
	}

	private static Output[] outputs(SlotMachine machine) throws Exception {
		return (Output[]) get(get(machine, "engine"), "results");
	}

	/**
	 * Rows 0 to 3 of each reel, whole, the symbols following the reel's order 3, 2, 1, 0.
	 */
	private static void assertRest(SlotMachine machine, int[] topSymbols) throws Exception {
		Output[] outputs = outputs(machine);
		int[] order = { 3, 2, 1, 0 };
		for (int reel = 0; reel < 2; reel++) {
			// start is the top symbol's place in the order; row r then shows order[(start + r) %
			// 4], wrapping. Example: top 1 gives start 2 and rows 1, 0, 3, 2.
			int start = Arrays.asList(3, 2, 1, 0).indexOf(topSymbols[reel]);
			for (int row = 0; row < 4; row++) {
				Output output = outputs[reel * 4 + row];
				assertEquals(reel, output.column);
				// Row compared as a float with a tolerance, so a reel caught between rows fails.
				assertEquals(row, output.row, 0.0001f);
				assertEquals("reel " + reel + " row " + row, order[(start + row) % 4], output.symbol);
			}
		}
	}
}
