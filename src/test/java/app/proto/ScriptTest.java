/*
 * Builds expression trees from operator, value and control nodes, round-trips them through
 * NodeCodec at version 85, and runs them with an MCLICK event whose source is the host listener.
 * The host logs each message it gets and keeps a counter that STEP raises, RESET sets to zero and
 * GETN reports through the event's key. Operators leave their result in event.key after
 * handleEvent, which is where the tests read it. JUnit builds a new instance for each test, so log
 * and counter always start empty and at zero.
 */
package app.proto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.codec.NodeCodec;
import app.codec2.VersionException;
import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;
import app.event.ActionCodes;
import app.event.EventListener;
import app.expr.eval.Element2;
import app.expr.ops.Add;
import app.expr.ops.AddAssignOp;
import app.expr.ops.Assign;
import app.expr.ops.BinaryOperation;
import app.expr.ops.BitAndOp;
import app.expr.ops.BitOrOp;
import app.expr.ops.BitXorOp;
import app.expr.ops.Divide;
import app.expr.ops.DivideAssign;
import app.expr.ops.EqualOp;
import app.expr.ops.EvalException;
import app.expr.ops.GreaterOrEqual;
import app.expr.ops.GreaterThan;
import app.expr.ops.LessThanOp;
import app.expr.ops.LessThanOrEqualOp;
import app.expr.ops.LogicalAndOp;
import app.expr.ops.Multiply;
import app.expr.ops.Multiply2;
import app.expr.ops.NotEqual;
import app.expr.ops.Or;
import app.expr.ops.Power;
import app.expr.ops.Remainder;
import app.expr.ops.RemainderAssign;
import app.expr.ops.ShiftLeft;
import app.expr.ops.ShiftRight;
import app.expr.ops.Subtract;
import app.expr.ops.SubtractAssign;
import app.expr.ops.UnsignedShiftOp;
import app.expr.value.BooleanValue;
import app.expr.value.ByteValue;
import app.expr.value.IntValue;
import app.expr.value.LongValue;
import app.expr.value.StringValue;
import app.game.GameMain;
import app.handler.EventTarget;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tordania.scene.SceneHarness;

/**
 * Scripts as the server sends them: NodeCodec writes and reads the tree, handleEvent runs it, and
 * its 'L' messages go to the event's parent, which here logs them and answers GET with a counter.
 */
@RunWith(RobolectricTestRunner.class)
public class ScriptTest {
	private static final int HOST = ActionCodes.encode("HOST");
	private static final int GET = ActionCodes.encode("GETN");
	private static final int STEP = ActionCodes.encode("STEP");
	private static final int TICK = ActionCodes.encode("TICK");
	private static final int RESET = ActionCodes.encode("RESET");

	private final List<String> log = new ArrayList<>();
	private int counter;
	/**
	 * Logs the decoded type, with the value in brackets when there is one; the answer to GETN goes
	 * in e.key, where the node that sent the message takes it as its own value.
	 */
	private final EventListener host = e -> {
		log.add(ActionCodes.decode(e.type) + (e.value == null ? "" : "(" + e.value + ")"));
		if (e.type == GET) {
			e.key = new IntValue(counter);
		} else if (e.type == STEP) {
			counter++;
		} else if (e.type == RESET) {
			counter = 0;
		}
	};

	/**
	 * Writes and reads at the same version and returns the new tree, so the tests run what the
	 * codec produced and not the nodes they built.
	 */
	private static EventTarget roundTrip(EventTarget node) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		NodeCodec.writeNode(new VersionedWriter(bytes, (byte) 85), node);
		return NodeCodec.readNode(new VersionedReader(new ByteArrayInputStream(bytes.toByteArray()), (byte) 85));
	}

	/**
	 * Sets the operands directly and returns the same operator, so calls can nest.
	 */
	private static BinaryOperation op(BinaryOperation op, EventTarget left, EventTarget right) {
		op.left = left;
		op.right = right;
		return op;
	}

	private static MessageCommand message(int type, Object value) {
		// Every message takes the 'L' route with HOST as its first code, and so reaches the host
		// listener.
		return new MessageCommand('L', HOST, type, value);
	}

	private void run(EventTarget script) {
		// The event's source is host, and the type is MCLICK, which the ChannelSet below binds its
		// block to.
		script.handleEvent(new Element2(host, HOST, ActionCodes.ACTION_MCLICK, null));
	}

	@Test
	public void clickScriptReadBackSendsTheMessageItComputesAndWaits() throws Exception {
		if (GameMain.instance == null) {
			SceneHarness.start();
		}
		GameMain game = GameMain.instance;
		// Clears any busy count left by an earlier test, so the assertion below sees only this
		// script's wait.
		game.resetBusy();
		BranchNode branch = new BranchNode();
		branch.condition = op(new LessThanOp(), new IntValue(2), new IntValue(3));
		// 2 < 3 is true, and "n=" + 6 * 7 joins a string with an int, giving the logged "n=42".
		branch.trueBranch = message(TICK, op(new Add(), new StringValue("n="), op(new Multiply(), new IntValue(6), new IntValue(7))));
		branch.falseBranch = message(STEP, null);
		ScriptBlock block = new ScriptBlock();
		block.add(branch);

		run(roundTrip(new ChannelSet(ActionCodes.ACTION_MCLICK, block)));

		assertEquals(Arrays.asList("TICK(n=42)"), log);
		assertTrue(game.isBusy()); // the game waits for the server's answer
		game.resetBusy();
	}

	@Test
	public void everyOperatorKeepsItsIdThroughTheCodecAndComputes() throws IOException {
		// operator, left, right, result, and for assignments the value stored in the left operand
		Object[][] cases = { { new Add(), 7, 3, 10 }, { new Subtract(), 7, 3, 4 }, { new Multiply(), 7, 3, 21 },
				{ new Divide(), 7, 3, 2 }, { new Remainder(), 7, 3, 1 }, { new Power(), 7, 3, 343 },
				{ new LessThanOp(), 3, 3, false }, { new LessThanOrEqualOp(), 3, 3, true }, { new GreaterThan(), 7, 3, true },
				{ new GreaterOrEqual(), 3, 7, false }, { new EqualOp(), 3, 3, true }, { new NotEqual(), 3, 3, false },
				{ new LogicalAndOp(), true, false, false }, { new Or(), false, true, true },
				{ new BitAndOp(), 6, 3, 2 }, { new BitOrOp(), 6, 3, 7 }, { new BitXorOp(), 6, 3, 5 },
				{ new ShiftLeft(), -16, 2, -64 }, { new ShiftRight(), -16, 2, -4 }, { new UnsignedShiftOp(), -16, 28, 15 },
				{ new Assign(), 7, 3, 3, 3 }, { new AddAssignOp(), 7, 3, 10, 10 }, { new SubtractAssign(), 7, 3, 4, 4 },
				{ new Multiply2(), 7, 3, 21, 21 }, { new DivideAssign(), 7, 3, 2, 2 }, { new RemainderAssign(), 7, 3, 1, 1 } };
		for (Object[] c : cases) {
			String name = c[0].getClass().getSimpleName();
			// Each case keeps its operator class through the codec and leaves its result in
			// event.key; for example -16 >> 2 keeps the sign and gives -4, while -16 >>> 28 shifts
			// in zeros and gives 15.
			BinaryOperation read = (BinaryOperation) roundTrip(op((BinaryOperation) c[0], value(c[1]), value(c[2])));
			assertSame(name, c[0].getClass(), read.getClass());
			Element2 event = new Element2();
			read.handleEvent(event);
			assertSame(name, c[3] instanceof Boolean ? BooleanValue.class : IntValue.class, event.key.getClass());
			assertEquals(name, String.valueOf(c[3]), String.valueOf(event.key));
			if (c.length > 4) {
				// For assignments the left operand afterwards holds the stored value, so 7 += 3
				// leaves 10 in it.
				assertEquals(name, String.valueOf(c[4]), String.valueOf(read.left));
			}
		}
	}

	private static EventTarget value(Object v) {
		return v instanceof Boolean ? new BooleanValue((Boolean) v) : new IntValue((Integer) v);
	}

	@Test
	public void operandTypesDecideTheResultAndMismatchesFail() {
		Element2 event = new Element2();
		// int plus long gives a LongValue: 1 + 2^40 = 1099511627777.
		op(new Add(), new IntValue(1), new LongValue(1L << 40)).handleEvent(event);
		assertEquals(new LongValue((1L << 40) + 1).toString(), event.key.toString());
		assertTrue(event.key instanceof LongValue);
		// byte plus byte stays a byte and wraps: 100 + 100 = 200, and 200 - 256 = -56.
		op(new Add(), new ByteValue(100), new ByteValue(100)).handleEvent(event);
		assertEquals("-56", event.key.toString());
		assertTrue(event.key instanceof ByteValue);
		// A string on either side makes Add join the two as text.
		op(new Add(), new IntValue(1), new StringValue("x")).handleEvent(event);
		assertEquals(new StringValue("1x"), event.key);
		op(new Add(), new StringValue("x"), new BooleanValue(true)).handleEvent(event);
		assertEquals(new StringValue("xtrue"), event.key);
		// a true left side ends an or before the right side runs
		run(op(new Or(), new BooleanValue(true), message(TICK, null)));
		assertEquals(0, log.size());
		try {
			// Subtract has no string form and throws EvalException.
			op(new Subtract(), new StringValue("x"), new IntValue(1)).handleEvent(event);
			fail();
		} catch (EvalException expected) {
		}
		try {
			// Integer division by zero throws ArithmeticException out of handleEvent.
			op(new Divide(), new IntValue(1), new IntValue(0)).handleEvent(event);
			fail();
		} catch (ArithmeticException expected) {
		}
	}

	@Test
	public void branchesAndLoopsFollowTheirConditions() throws IOException {
		BranchNode branch = new BranchNode();
		branch.condition = new IntValue(1); // not a boolean: the false branch runs
		branch.trueBranch = message(TICK, null);
		branch.falseBranch = message(RESET, null);
		// The false branch sends RESET, which sets the counter to 0 and gives the first "RESET" in
		// the log.
		run(roundTrip(branch));

		WhileNode loop = new WhileNode();
		// The while loop reads 0, steps, reads 1, steps, then reads 2 and stops: GETN STEP GETN
		// STEP GETN.
		loop.condition = op(new LessThanOp(), message(GET, null), new IntValue(2));
		loop.body = message(STEP, null);
		run(roundTrip(loop));

		ConditionLoop forLoop = new ConditionLoop();
		// The for loop resets, tests, runs its body and then steps: RESET, then GETN TICK STEP
		// twice, then a last GETN when the count reaches 2.
		forLoop.init = message(RESET, null);
		forLoop.test = op(new LessThanOp(), message(GET, null), new IntValue(2));
		forLoop.step = message(STEP, null);
		forLoop.body = message(TICK, null);
		run(roundTrip(forLoop));

		assertEquals(Arrays.asList("RESET", "GETN", "STEP", "GETN", "STEP", "GETN",
				"RESET", "GETN", "TICK", "STEP", "GETN", "TICK", "STEP", "GETN"), log);
	}

	@Test
	public void scriptsBelowVersion19HoldOnlyMessages() throws IOException {
		ScriptBlock block = new ScriptBlock(message(TICK, new IntValue(5)));
		block.level = 0; // runs without the game's busy count
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Version 18 writes the block in its message-only form, and it is read back at the same
		// version.
		block.writeTo(new VersionedWriter(bytes, (byte) 18));
		ScriptBlock read = new ScriptBlock();
		read.readFrom(new VersionedReader(new ByteArrayInputStream(bytes.toByteArray()), (byte) 18));
		run(new ChannelSet(ActionCodes.ACTION_MCLICK, read));
		assertEquals(Arrays.asList("TICK(5)"), log);

		// A branch node cannot be written at version 18, so the write throws VersionException.
		block.add(new BranchNode());
		try {
			block.writeTo(new VersionedWriter(new ByteArrayOutputStream(), (byte) 18));
			fail();
		} catch (VersionException expected) {
		}
	}
}
