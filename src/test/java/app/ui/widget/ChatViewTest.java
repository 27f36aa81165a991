package app.ui.widget;

import static app.game.GameSetup.get;
import static app.game.GameSetup.set;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.widget.EditText;

import java.util.Vector;

import app.event.ActionCodes;
import app.format.StandardFormat;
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
 * A chat page from the game server stand-in: the user taps the input field, types on the keyboard
 * and taps the send button; the message goes to the server as the chat's peer and room codes.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatViewTest {

	static final int CHATW = ActionCodes.encode("CHATW");
	static final int CHAT = ActionCodes.encode("CHAT");
	static final int SAY = ActionCodes.encode("SAY");

	@Test
	public void typedMessageReachesTheServerAndAnEmptyOneDoesNot() throws Exception {
		GameSetup.start(() -> {
			ChatView chat = new ChatView(StandardFormat.PRESET_1);
			chat.nameCode = CHATW;
			chat.setStickyBottom(false);
			MarkupPage page = new MarkupPage();
			page.addChild(chat);
			try {
				set(chat, "peerId", CHAT, "roomId", SAY);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			return page;
		});
		ChatView chat = null;
		for (int i = 0; i < 300 && chat == null; i++) {
			GameSetup.frame();
			Thread.sleep(10);
			chat = find();
		}
		GameSetup.frame();
		EditText keyboard = (EditText) get(MainActivity.instance, "inputView");
		PGroup row = (PGroup) get(chat, "scrollArea");
		Widget field = row.children.getItem(1);
		Widget send = row.children.getItem(2);

		tap(row, field);
		keyboard.setText("Hello chat");
		GameSetup.frame();
		GameServer.LOG.clear();
		tap(row, send);
		assertTrue(waitFor("event CHAT/SAY Hello chat"));
		assertEquals("", get(field, "text"));

		// with the field empty nothing is sent
		GameServer.LOG.clear();
		tap(row, send);
		assertFalse(waitFor("event CHAT/SAY "));
	}

	/**
	 * Frames until the stand-in logs a line that starts with the text, 100 at most.
	 */
	private static boolean waitFor(String line) throws Exception {
		for (int i = 0; i < 100; i++) {
			synchronized (GameServer.LOG) {
				if (GameServer.LOG.stream().anyMatch(l -> l.startsWith(line))) {
					return true;
				}
			}
			GameSetup.frame();
			Thread.sleep(10);
		}
		return false;
	}

	private static void tap(PGroup row, Widget w) throws Exception {
		int x = row.screenX + w.left2 + w.getWidth() / 2;
		int y = row.screenY + w.top2 + w.getHeight() / 2;
		GameSetup.touch(MotionEvent.ACTION_DOWN, x, y);
		GameSetup.frame();
		GameSetup.touch(MotionEvent.ACTION_UP, x, y);
		GameSetup.frame();
	}

	/**
	 * The chat on the top screen's page, once the client has read it.
	 */
	private static ChatView find() throws Exception {
		Vector<?> stack = (Vector<?>) get(GameMain.instance.world, "stack");
		Object page = stack.isEmpty() ? null : ((CanvasWidget) get(stack.lastElement(), "content")).content;
		return page instanceof MarkupPage && ((MarkupPage) page).children.getSize() > 0 && ((MarkupPage) page).children.getItem(0) instanceof ChatView ? (ChatView) ((MarkupPage) page).children.getItem(0) : null;
	}
}
