package app.ui.widget2;

import static app.game.GameSetup.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.event.ActionCodes;
import app.format.LinkScriptStyle;
import app.format.StandardFormat;
import app.format.Style;
import app.game.GameSetup;
import app.serial.Widget;
import app.widget.Spacer;
import app.widget.TextLabel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PGroupTest {
	private static final Style STYLE = StandardFormat.PRESET_1;

	@Test
	public void markupBecomesWordsBreaksSpritesKeyedViewsAndLinks() throws Exception {
		GameSetup.start();
		PGroup group = new PGroup(STYLE).parseText("Hello  world\n{~(16;16)ab}{?MON:?5}{t.open.shop('x',2);}link{;} end{}", STYLE);

		Class<?>[] kinds = { TextLabel.class, TextLabel.class, Spacer.class, CanvasWidget.class, KeyedView.class, TextLabel.class, TextLabel.class };
		assertEquals(kinds.length, group.children.getSize());
		for (int i = 0; i < kinds.length; i++) {
			assertSame("child " + i, kinds[i], group.children.getItem(i).getClass());
		}
		assertEquals("Helloworldlinkend", group.getText());

		CanvasWidget sprite = (CanvasWidget) group.children.getItem(3);
		assertEquals("WXab", get(sprite, "source"));
		assertEquals(16, sprite.width3);
		assertEquals(16, sprite.height4);

		KeyedView keyed = (KeyedView) group.children.getItem(4);
		assertEquals(ActionCodes.encode("MON"), keyed.groupIndex);
		assertEquals(5, keyed.key);

		// The link's words carry the link's script; "{;}" goes back to the plain style.
		Widget link = group.children.getItem(5);
		assertTrue(link.container instanceof LinkScriptStyle);
		assertSame(STYLE, ((LinkScriptStyle) link.container).base);
		assertNotNull(((LinkScriptStyle) link.container).script);
		assertSame(STYLE, group.children.getItem(6).container);
	}

	@Test
	public void laidOutWordsFlowIntoLinesWithinTheWidth() throws Exception {
		GameSetup.start();
		PGroup narrow = new PGroup(STYLE).parseText("one two three four five six seven eight nine ten", STYLE);
		PGroup wide = new PGroup(STYLE).parseText("one two three four five six seven eight nine ten", STYLE);
		narrow.setHorizontalPercent(10);
		GameSetup.layout(narrow);
		GameSetup.layout(wide);
		assertTrue(narrow.getWidth() <= 72 + 8);
		assertTrue(narrow.getHeight() > wide.getHeight());
		Widget first = narrow.children.getItem(0);
		Widget last = narrow.children.getItem(narrow.children.getSize() - 1);
		assertTrue(last.top2 > first.top2);
		assertTrue(GameSetup.paint(narrow) > 0);
	}
}
