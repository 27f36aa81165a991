/*
 * Checks PGroup's rich-text markup: parseText splits a string into child widgets (words, line
 * breaks, sprites, keyed views, link words), layout wraps words within a width, and a tap on a
 * link word of the server's first page sends its script's event to GameServer. Children are
 * checked by index and class, so each expected list mirrors the markup from left to right.
 */
package app.ui.widget2;

import static app.game.GameSetup.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import app.event.ActionCodes;
import app.format.LinkScriptStyle;
import app.format.StandardFormat;
import app.format.Style;
import app.game.GameMain;
import app.game.GameSetup;
import app.serial.Widget;
import app.widget.Spacer;
import app.widget.TextLabel;

import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.GameServer;

@RunWith(RobolectricTestRunner.class)
public class PGroupTest {
	private static final Style STYLE = StandardFormat.PRESET_1;

	@Test
	public void markupBecomesWordsBreaksSpritesKeyedViewsAndLinks() throws Exception {
		GameSetup.start();
		// Two spaces still give two words, "\n" a Spacer, {~(16;16)ab} a 16x16 sprite, {?MON:?5} a
		// keyed view, and the {t...;} script wraps the following word in a link style that {;}
		// ends.
		PGroup group = new PGroup(STYLE).parseText("Hello  world\n{~(16;16)ab}{?MON:?5}{t.open.shop('x',2);}link{;} end{}", STYLE);

		Class<?>[] kinds = { TextLabel.class, TextLabel.class, Spacer.class, CanvasWidget.class, KeyedView.class, TextLabel.class, TextLabel.class };
		assertEquals(kinds.length, group.children.getSize());
		for (int i = 0; i < kinds.length; i++) {
			assertSame("child " + i, kinds[i], group.children.getItem(i).getClass());
		}
		// getText joins the words' text with no separators and skips the children that are not
		// words.
		assertEquals("Helloworldlinkend", group.getText());

		CanvasWidget sprite = (CanvasWidget) group.children.getItem(3);
		assertEquals("WXab", get(sprite, "source"));
		// (16;16) sets the sprite's width3 and height4.
		assertEquals(16, sprite.width3);
		assertEquals(16, sprite.height4);

		KeyedView keyed = (KeyedView) group.children.getItem(4);
		// MON is kept as its encoded action code in groupIndex, and 5 as the key.
		assertEquals(ActionCodes.encode("MON"), keyed.groupIndex);
		assertEquals(5, keyed.key);

		// The link's words carry the link's script; "{;}" goes back to the plain style.
		Widget link = group.children.getItem(5);
		assertTrue(link.container instanceof LinkScriptStyle);
		assertSame(STYLE, ((LinkScriptStyle) link.container).base);
		assertNotNull(((LinkScriptStyle) link.container).script);
		// The word after {;} keeps the plain STYLE object itself.
		assertSame(STYLE, group.children.getItem(6).container);
	}

	@Test
	public void aTapOnTheLinkWordOfTheStandInsPageSendsItsScriptsEventToTheServer() throws Exception {
		GameSetup.start();
		// The stand-in's first page as the client read it; its fourth child is the rich text.
		Object window = ((Vector) get(GameMain.instance.world, "stack")).get(0);
		PGroup text = (PGroup) ((MarkupPage) ((CanvasWidget) get(window, "content")).content).children.getItem(3);
		// The fifth child of that text is the link word.
		Widget link = text.children.getItem(4);
		assertTrue(link.container instanceof LinkScriptStyle);
		// The page is painted once the window's loading is done; the paint places the group.
		for (int i = 0; i < 200 && text.screenY == 0; i++) {
			GameSetup.frame();
		}
		// Centre of the link in screen coordinates: the group's screen origin, its left and top
		// offsets, then the word's centre.
		int x = text.screenX + text.left + link.getCenterX();
		int y = text.screenY + text.top + link.getCenterY();
		GameSetup.touch(MotionEvent.ACTION_DOWN, x, y);
		GameSetup.frame();
		GameSetup.touch(MotionEvent.ACTION_UP, x, y);
		// Up to 200 frames 10 ms apart until the server logs the link's event.
		for (int i = 0; i < 200 && !GameServer.LOG.contains("event LINK/OPEN start"); i++) {
			GameSetup.frame();
			Thread.sleep(10);
		}
		assertTrue(GameServer.LOG.toString(), GameServer.LOG.contains("event LINK/OPEN start"));
	}

	@Test
	public void laidOutWordsFlowIntoLinesWithinTheWidth() throws Exception {
		GameSetup.start();
		PGroup narrow = new PGroup(STYLE).parseText("one two three four five six seven eight nine ten", STYLE);
		PGroup wide = new PGroup(STYLE).parseText("one two three four five six seven eight nine ten", STYLE);
		// 10% of the screen width: the bound 72 + 8 is 10% of a 720-pixel screen plus 8 pixels of
		// allowance.
		narrow.setHorizontalPercent(10);
		GameSetup.layout(narrow);
		GameSetup.layout(wide);
		assertTrue(narrow.getWidth() <= 72 + 8);
		assertTrue(narrow.getHeight() > wide.getHeight());
		Widget first = narrow.children.getItem(0);
		Widget last = narrow.children.getItem(narrow.children.getSize() - 1);
		// The last word sits on a lower line than the first.
		assertTrue(last.top2 > first.top2);
		assertTrue(GameSetup.paint(narrow) > 0);
	}

	@Test
	public void aRowGroupLeavesTheWidthForItsSiblingsAsItFoundIt() throws Exception {
		GameMain game = GameSetup.start();
		int width = game.screenWidth;
		PGroup row = new PGroup(STYLE).setTileLayout("50% 50%").addChild(new TextLabel("left", STYLE)).addChild(new TextLabel("right", STYLE));
		GameSetup.layout(row);
		// Laying out a row of percent cells must leave game.screenWidth as it was, since its
		// siblings read it next.
		assertEquals(width, game.screenWidth);
	}
}
