/*
 * Drives the chat page end to end: open starts the game on the chat page file and runs frames
 * until find sees a ChatView on the world's screen stack. The tests then tap widgets, type into
 * MainActivity's EditText and read GameServer.LOG or the strings drawn. Input only takes effect
 * through frames, so tap and waitFor interleave touches with GameSetup.frame calls. The log is
 * read under its own lock and cleared before each send, so an older line cannot satisfy waitFor.
 */
package app.ui.widget;

import static app.game.GameSetup.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.widget.EditText;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;
import java.util.Vector;

import app.event.ActionCodes;
import app.expr.eval.Element2;
import app.expr.eval.PropertyMap;
import app.game.GameMain;
import app.game.GameSetup;
import app.serial.Widget;
import app.ui.widget2.CanvasWidget;
import app.ui.widget2.MarkupPage;
import app.ui.widget2.PGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.MainActivity;
import stubs.server.GameServer;

/**
 * The stand-in's chat page: the user taps the input field, types on the keyboard and taps the
 * send button; the message goes to the server as the chat's peer and room codes. The server's
 * messages are added to the chat, and the smiley button opens the icons the server named.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatViewTest {

	@Test
	public void typedMessageReachesTheServerAndAnEmptyOneDoesNot() throws Exception {
		ChatView chat = open();
		EditText keyboard = (EditText) get(MainActivity.instance, "inputView");
		PGroup row = (PGroup) get(chat, "scrollArea");
		// Children of scrollArea by index: 0 the smiley button, 1 the input field, 2 the send
		// button; all three tests rely on this order.
		Widget field = row.children.getItem(1);
		Widget send = row.children.getItem(2);

		tap(row, field);
		keyboard.setText("Hello chat");
		GameSetup.frame();
		// Cleared after typing, so only lines logged by the send below can match.
		GameServer.LOG.clear();
		tap(row, send);
		assertTrue(waitFor("event CHAT/SAY Hello chat"));
		// A sent message empties the field.
		assertEquals("", get(field, "text"));

		// with the field empty nothing is sent
		GameServer.LOG.clear();
		tap(row, send);
		// waitFor matches by prefix, so "event CHAT/SAY " would catch any message; false means
		// nothing was sent at all.
		assertFalse(waitFor("event CHAT/SAY "));
	}

	@Test
	public void eachMessageShowsItsOwnNameAndText() throws Exception {
		open();
		for (String[] message : new String[][] { { "Player", "Hello chat" }, { "Server", "Welcome" } }) {
			// Each message goes through GameMain.handleEvent as an add action for the CHATW code,
			// carrying name and msg.
			GameMain.instance.handleEvent(new Element2(ActionCodes.encode("CHATW"), ActionCodes.ACTION_ADD, new PropertyMap().putString("name", message[0]).putString("msg", message[1])));
		}
		GameSetup.frame();
		GameSetup.frame();
		// The four strings must appear consecutively and in this order among those drawn, each
		// name right before its text.
		assertTrue(GameSetup.drawn().toString(), Collections.indexOfSubList(GameSetup.drawn(), Arrays.asList("Player", "Hello chat", "Server", "Welcome")) >= 0);
	}

	@Test
	public void anIconFromTheSmileyPanelGoesIntoTheFieldAndIsSent() throws Exception {
		ChatView chat = open();
		PGroup row = (PGroup) get(chat, "scrollArea");
		Vector<?> stack = (Vector<?>) get(GameMain.instance.world, "stack");
		tap(row, row.children.getItem(0));
		// The tap pushes a second screen, holding the panel, onto the world's stack.
		assertEquals(2, stack.size());
		MarkupPage panel = (MarkupPage) ((CanvasWidget) get(stack.lastElement(), "content")).content;
		// the icons show once the stand-in has sent their images
		for (int i = 0; i < 100 && !GameSetup.drawn().contains("smilies/angry.png"); i++) {
			GameSetup.frame();
			Thread.sleep(10);
		}
		// side by side, in the order of the server's names
		List<Integer> lefts = new ArrayList<Integer>();
		for (String name : new String[] { "angry", "sad", "smile", "wink" }) {
			lefts.add(GameSetup.lefts().get("smilies/" + name + ".png"));
		}
		// A TreeSet sorts and drops duplicates, so equality holds only if the lefts strictly
		// increase. Example: [10, 40, 70, 100] passes, [10, 10, 40, 70] fails.
		assertEquals(new ArrayList<Integer>(new TreeSet<Integer>(lefts)), lefts);
		tap(panel, panel.children.getItem(0));
		// The tapped icon puts its character into the field.
		assertEquals("\uf5a1", get(row.children.getItem(1), "text"));

		// a tap above the panel closes it; the field draws the icon
		tap(360, 100);
		// Closing the panel leaves only the chat screen.
		assertEquals(1, stack.size());
		assertTrue(GameSetup.drawn().contains("smilies/angry.png"));
		GameServer.LOG.clear();
		tap(row, row.children.getItem(2));
		// The message sent is that same character.
		assertTrue(waitFor("event CHAT/SAY \uf5a1"));
	}

	/**
	 * The stand-in's chat page, once the client shows it.
	 */
	private static ChatView open() throws Exception {
		GameSetup.start(new File("stubs/server/pages/chat.page"));
		ChatView chat = null;
		// Up to 300 frames 10 ms apart; if the chat never appears open returns null and the caller
		// fails on first use.
		for (int i = 0; i < 300 && chat == null; i++) {
			GameSetup.frame();
			Thread.sleep(10);
			chat = find();
		}
		GameSetup.frame();
		return chat;
	}

	/**
	 * Frames until the stand-in logs a line that starts with the text, 100 at most.
	 */
	private static boolean waitFor(String line) throws Exception {
		for (int i = 0; i < 100; i++) {
			synchronized (GameServer.LOG) {
				// Scanned while holding the log's monitor; a line that starts with the text is
				// enough.
				if (GameServer.LOG.stream().anyMatch(l -> l.startsWith(line))) {
					return true;
				}
			}
			GameSetup.frame();
			Thread.sleep(10);
		}
		return false;
	}

	private static void tap(PGroup group, Widget w) throws Exception {
		// Taps a child at its centre: the group's screen origin plus the child's offset and half
		// its size.
		tap(group.screenX + w.left2 + w.getWidth() / 2, group.screenY + w.top2 + w.getHeight() / 2);
	}

	private static void tap(int x, int y) throws Exception {
		// A frame follows each touch, since touches are handled in the next frame.
		GameSetup.touch(MotionEvent.ACTION_DOWN, x, y);
		GameSetup.frame();
		GameSetup.touch(MotionEvent.ACTION_UP, x, y);
		GameSetup.frame();
	}

	/**
	 * The chat on a screen's page, once the client has read it.
	 */
	private static ChatView find() throws Exception {
		for (Object screen : (Vector<?>) get(GameMain.instance.world, "stack")) {
			Object page = ((CanvasWidget) get(screen, "content")).content;
			// Only a MarkupPage whose first child is a ChatView counts; the size check keeps
			// getItem off an empty page.
			if (page instanceof MarkupPage && ((MarkupPage) page).children.getSize() > 0 && ((MarkupPage) page).children.getItem(0) instanceof ChatView) {
				return (ChatView) ((MarkupPage) page).children.getItem(0);
			}
		}
		return null;
	}
}
