/*
 * Drives CommandHistory with a ViewList whose slot 0 gets swapped, and records what undo and redo
 * send by replacing Element2's static default view and target with lambdas that log the decoded
 * type names. record saves the originals and restore puts them back, so other tests keep them.
 * JUnit gives each test a fresh instance, so children, the labels and sent always start new. Each
 * test checks which widget sits in the slot, the game's busy count, and the order of what was
 * sent.
 */
package app.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import app.event.ActionCodes;
import app.event.EventListener;
import app.expr.eval.Element2;
import app.game.GameMain;
import app.views.ViewList;
import app.widget.TextLabel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tordania.scene.SceneHarness;

/**
 * The undo history as PGroup fills it when a named child is replaced: pushGroup with the child's
 * slot, the old child and the new one.
 */
@RunWith(RobolectricTestRunner.class)
public class CommandHistoryTest {
	private final ViewList children = new ViewList();
	private final TextLabel first = new TextLabel("first"), second = new TextLabel("second"), third = new TextLabel("third");
	private final List<String> sent = new ArrayList<>();
	private GameMain game;
	private EventListener savedView, savedTarget;

	@Before
	public void record() throws Exception {
		// The game is started only once per process; later tests reuse GameMain.instance.
		if (GameMain.instance == null) {
			SceneHarness.start(); // undo and redo end the running game's busy count
		}
		game = GameMain.instance;
		savedView = Element2.defaultView;
		savedTarget = Element2.defaultTarget;
		Element2.defaultView = e -> sent.add("view " + ActionCodes.decode(e.type));
		Element2.defaultTarget = e -> sent.add("server " + ActionCodes.decode(e.type));
	}

	@After
	public void restore() {
		Element2.defaultView = savedView;
		Element2.defaultTarget = savedTarget;
	}

	private void replace(CommandHistory history, TextLabel oldChild, TextLabel newChild) {
		// The slot is swapped first and the step pushed after it, so the history holds the slot
		// with the old and new widget it needs to put either one back.
		children.replaceAt(newChild, 0);
		history.pushGroup(children.acquireSlot(0), oldChild, newChild);
	}

	@Test
	public void undoRedoAndReplacingTheTopMoveTheSlotBetweenWidgets() {
		children.add(first);
		CommandHistory history = new CommandHistory();
		replace(history, first, second);

		// Reset, then one begin, so the busy count is exactly one before undo; the assertion after
		// undo shows that undo ended it.
		game.resetBusy();
		game.beginBusy();
		history.undo();
		assertSame(first, children.getItem(0));
		assertFalse(game.isBusy());
		history.redo();
		assertSame(second, children.getItem(0));
		// After redo, replaceTop puts third in place of the top step's widget, and the following
		// undo leaves third in the slot, as the assertion shows.
		history.replaceTop(third);
		history.undo();
		assertSame(third, children.getItem(0));
		// Each undo sends SRDBKC and each redo SRDFWC to the default target, one message per call,
		// in call order.
		assertEquals(Arrays.asList("server SRDBKC", "server SRDFWC", "server SRDBKC"), sent);
	}

	@Test
	public void aNewStepDropsTheUndoneOnesAndTheOldestGoesWhenFull() {
		children.add(first);
		CommandHistory history = new CommandHistory();
		history.replaceTop(third); // nothing to replace yet
		history.undo(); // nothing to undo: the view is asked to close
		assertEquals(Arrays.asList("view CLOSE", "server SRDBKC"), sent);

		// Undo and then a new replace drop the undone step, so redo brings back third and not
		// second.
		replace(history, first, second);
		history.undo();
		replace(history, first, third);
		history.undo();
		history.redo();
		assertSame(third, children.getItem(0));

		int limit = CommandHistory.heapLimitMb;
		// The heap limit is a static, so it is changed only inside try and restored in finally.
		CommandHistory.heapLimitMb = 8;
		try {
			history = new CommandHistory();
			TextLabel[] steps = new TextLabel[10];
			steps[0] = third;
			for (int i = 1; i < steps.length; i++) {
				replace(history, steps[i - 1], steps[i] = new TextLabel("step " + i));
			}
			for (int i = 0; i < steps.length; i++) {
				history.undo();
			}
			// Nine steps were pushed and ten undos made; the slot holds steps[1], so the history
			// kept eight steps, and the undos after the eighth left the slot as it was.
			assertSame(steps[1], children.getItem(0)); // the first of nine steps was dropped
		} finally {
			CommandHistory.heapLimitMb = limit;
		}
	}
}
