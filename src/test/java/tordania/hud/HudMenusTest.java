/*
 * Drives the HUD menus frame by frame. Each test builds widgets with chosen sizes and wraps layout
 * (ACTION_ALL) and paint (ACTION_PAINT) events for the game screen. It steps HudEngine's clock
 * between paints to watch sliding and rising settle. GameMain's primaryOffset is written by
 * reflection as the top inset the menus stack from. setUp resets it to 0 and reads the viewport
 * width and height that positions are checked against.
 */
package tordania.hud;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import Platform.Browser.C_Canvas;
import app.event.ActionCodes;
import app.expr.eval.Element2;
import app.expr.eval.ValueList;
import app.format.StandardFormat;
import app.game.GameMain;
import app.proto.ChannelSet;
import app.ui.widget.ToggleWidget;
import app.ui.widget2.PGroup;
import tordania.camera.Camera;
import tordania.scene.SceneHarness;

/** The 2D menus the scenes lay over the map, driven by the frames the map screen paints. */
@RunWith(RobolectricTestRunner.class)
public class HudMenusTest {
	private GameMain game;
	private int width, height;

	@Before
	public void setUp() throws Exception {
		SceneHarness.start();
		game = GameMain.instance;
		setPrimaryOffset(0);
		// Entries 2 and 3 of the viewport array are read as width and height; the asserts compare
		// against them.
		width = Camera.getViewport()[2];
		height = Camera.getViewport()[3];
	}

	/**
	 * Every event targets the game's screen with ACTION_UNDERSCORE_VIS; only the type changes
	 * between layout and paint.
	 */
	private Element2 event(int type) {
		return new Element2(game, ActionCodes.ACTION_UNDERSCORE_VIS, type, game.screen);
	}

	/** A button of the given insets (the measured width grows with the right one). */
	private static ToggleWidget button(int right, int bottom) {
		// width and height here are the raw insets. The tests read the measured sizes back from
		// width3 and height4 after a layout pass.
		ToggleWidget button = new ToggleWidget(StandardFormat.PRESET_1);
		button.width = right;
		button.height = bottom;
		return button;
	}

	private static ValueList list(Object... items) {
		ValueList list = new ValueList();
		// Each item is cast to Persistable, so only persistable values such as widgets, lists and
		// expression values may be passed.
		for (Object item : items) list.add((app.expr.eval.Persistable) item);
		return list;
	}

	private void setPrimaryOffset(int offset) throws Exception {
		// primaryOffset is private, so it is written through reflection. The menus then place
		// their columns from it; an offset of 50 puts right.top2 at 50.
		Field f = GameMain.class.getDeclaredField("primaryOffset");
		f.setAccessible(true);
		f.setInt(game, offset);
	}

	@Test
	public void slidingMenuSlidesInSnappingEachItemByItsOwnWidthAndOut() throws Exception {
		// it shows on the world map while that roams
		SceneHarness.readMap(ActionCodes.encode("GT1ST3"), SceneHarness.world(0, 0));
		ToggleWidget left = button(10, 40), right = button(100, 40), right2 = button(200, 60);
		// The asserts below treat left as the left column, and right followed by right2 as the
		// right column stacked in order.
		SlidingMenu menu = new SlidingMenu(new Element2(0, 0, list(left, right, list(), list(right2))));
		// A layout pass comes first so that width3 is measured before any paint uses it.
		menu.draw(event(ActionCodes.ACTION_ALL));
		assertTrue(right2.width3 > right.width3);
		menu.draw(event(ActionCodes.ACTION_PAINT));
		// With offset 0 the menu starts hidden: right items sit at the screen width, and the left
		// item sits one width3 left of 0.
		assertEquals(width, right2.left2);
		assertEquals(-left.width3, left.left2);

		// A nonzero offset makes the menu slide in; five 100 ms ticks are enough for it to settle.
		setPrimaryOffset(50);
		for (int i = 0; i < 5; i++) {
			HudEngine.tick(100);
			menu.draw(event(ActionCodes.ACTION_PAINT));
		}
		assertEquals(0, left.left2);
		// Each right item is right-aligned by its own width3, so the wider right2 ends further
		// left than right.
		assertEquals(width - right.width3, right.left2);
		assertEquals(width - right2.width3, right2.left2);
		assertEquals(50, right.top2);
		// right2 stacks under right, at 50 plus right's height4.
		assertEquals(50 + right.height4, right2.top2);

		// Dropping the offset back to 0 slides every item out to its starting position.
		setPrimaryOffset(0);
		for (int i = 0; i < 5; i++) {
			HudEngine.tick(100);
			menu.draw(event(ActionCodes.ACTION_PAINT));
		}
		assertEquals(width, right2.left2);
		assertEquals(-left.width3, left.left2);
	}

	@Test
	public void buttonPanelTakesNewColumnsAtTheNextPaintStackedFromTheOffset() throws Exception {
		// Offset 30 becomes the top of both columns.
		setPrimaryOffset(30);
		ButtonPanel panel = new ButtonPanel();
		ToggleWidget a = button(10, 40), b = button(100, 40), c = button(50, 60);
		panel.setNewButtonsLeft(list(a));
		panel.setNewButtonsRight(list(b, c));
		// Setting buttons only queues them; nothing is on the canvas until the next paint.
		assertFalse(C_Canvas.hasListener(a));
		panel.handleEvent(event(ActionCodes.ACTION_PAINT));
		assertTrue(C_Canvas.hasListener(a) && C_Canvas.hasListener(c));
		assertEquals(0, a.left2);
		assertEquals(30, a.top2);
		assertEquals(width - b.width3, b.left2);
		assertEquals(width - c.width3, c.left2);
		// c stacks below b at 30 plus b's height4, and each right button is aligned by its own
		// width3.
		assertEquals(30 + b.height4, c.top2);
		// a new left column replaces the old one on the canvas
		ToggleWidget d = button(10, 40);
		panel.setNewButtonsLeft(list(d));
		panel.handleEvent(event(ActionCodes.ACTION_PAINT));
		assertFalse(C_Canvas.hasListener(a));
		assertTrue(C_Canvas.hasListener(d));
	}

	@Test
	public void messagesRiseToRestAndGiveWayToTheNextOnes() throws Exception {
		MessageScroller scroller = new MessageScroller();
		scroller.setBubble(button(10, 40));
		// Four entries, each string followed by a ChannelSet, give two items after the layout
		// pass.
		scroller.showMessages(list(new app.expr.value.StringValue("first"), new ChannelSet(), new app.expr.value.StringValue("second"), new ChannelSet()));
		scroller.render(event(ActionCodes.ACTION_ALL));
		// items is private and is read through CastlePiecesTest.field.
		java.util.List<?> items = (java.util.List<?>) CastlePiecesTest.field(scroller, "items");
		assertEquals(2, items.size());
		ToggleWidget first = (ToggleWidget) items.get(0);
		assertTrue(C_Canvas.hasListener(first));
		for (int i = 0; i < 10; i++) {
			HudEngine.tick(100);
			scroller.render(event(ActionCodes.ACTION_PAINT));
		}
		// After ten 100 ms paints the first message rests at three quarters of the height, centred
		// on a third of the width. For a 720-wide screen and a 100-wide bubble, left2 is 240 - 50
		// = 190.
		assertEquals(height * 3 / 4, first.top2);
		assertEquals(width / 3 - first.getWidth() / 2, first.left2);

		// the next messages wait until these have left
		scroller.showMessages(list(new app.expr.value.StringValue("third"), new ChannelSet()));
		// The new batch is held back, so items still begins with the first message.
		assertSame(first, items.get(0));
		for (int i = 0; i < 10; i++) {
			HudEngine.tick(100);
			scroller.render(event(ActionCodes.ACTION_PAINT));
		}
		// After another second the old messages are off the canvas and only the queued one
		// remains.
		assertFalse(C_Canvas.hasListener(first));
		assertEquals(1, items.size());
		// the screen's next layout pass measures them, then they rise
		scroller.render(event(ActionCodes.ACTION_ALL));
		for (int i = 0; i < 10; i++) {
			HudEngine.tick(100);
			scroller.render(event(ActionCodes.ACTION_PAINT));
		}
		assertEquals(height * 3 / 4, ((ToggleWidget) items.get(0)).top2);
	}

	@Test
	public void questPanelSlidesInFromTheRightAndOutForAnotherQuest() throws Exception {
		QuestHelper helper = new QuestHelper();
		PGroup quest = new PGroup(StandardFormat.PRESET_1);
		// The input pairs a quest group with an int; sending the same pair again leaves the panel
		// as it is.
		helper.updateFromInput(new Element2(0, 0, list(quest, new app.expr.value.IntValue(7))));
		helper.render(event(ActionCodes.ACTION_PAINT));
		ToggleWidget panel = (ToggleWidget) CastlePiecesTest.field(helper, "panel");
		assertTrue(C_Canvas.hasListener(panel));
		// On the first paint the panel starts right of its resting x, partly off screen.
		assertTrue(panel.left2 > width - panel.getWidth());
		for (int i = 0; i < 10; i++) {
			// Ten 200 ms ticks give the panel two seconds to arrive.
			HudEngine.tick(200);
			helper.render(event(ActionCodes.ACTION_PAINT));
		}
		assertEquals(width - panel.getWidth(), panel.left2);
		assertEquals(height * 3 / 4, panel.top2);

		// the same quest again changes nothing; another one slides this panel out first
		helper.updateFromInput(new Element2(0, 0, list(quest, new app.expr.value.IntValue(7))));
		// Only this update, with a new group and 8, starts the change.
		helper.updateFromInput(new Element2(0, 0, list(new PGroup(StandardFormat.PRESET_1), new app.expr.value.IntValue(8))));
		HudEngine.tick(200);
		helper.render(event(ActionCodes.ACTION_PAINT));
		// One paint later the panel has moved right again, sliding out.
		assertTrue(panel.left2 > width - panel.getWidth());
		for (int i = 0; i < 10; i++) {
			HudEngine.tick(200);
			helper.render(event(ActionCodes.ACTION_PAINT));
		}
		// Once the slide-out completes, the helper holds a different panel object.
		assertNotSame(panel, CastlePiecesTest.field(helper, "panel"));
	}
}
