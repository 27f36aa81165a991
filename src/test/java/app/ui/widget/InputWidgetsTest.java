/*
 * Each widget test builds one widget, lets show push it in a BackgroundWindow page onto GameMain's
 * world stack and run a frame, then sends touches and reads the widget's state by field name
 * through GameSetup.get. tap presses and releases with a frame after each, since input only takes
 * effect in a frame. The last two tests work on the world stack and window placement directly,
 * through handleEvent and push.
 */
package app.ui.widget;

import static app.game.GameSetup.get;
import static app.game.GameSetup.set;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.util.SparseArray;
import android.view.MotionEvent;
import android.widget.EditText;

import java.util.Vector;

import app.event.ActionCodes;
import app.expr.eval.Element2;
import app.format.StandardFormat;
import app.game.GameMain;
import app.game.GameSetup;
import app.serial.Widget;
import app.ui.widget2.MarkupPage;
import app.ui.widget2.PGroup;
import app.expr.value.IntValue;
import app.expr.value.StringValue;
import app.view.BackgroundWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.MainActivity;

/**
 * The widgets' answers to input, sent the way the program sends it: touches on C_Canvas, handed to
 * GameMain.processFrame in the next frame and routed by the screen stack to the top window's page.
 */
@RunWith(RobolectricTestRunner.class)
public class InputWidgetsTest {

	@Test
	public void sliderFollowsTheDrag() throws Exception {
		// 400 by 61 pixels at (4, 1) on the page; the thumb (73 wide, inset 48) starts at x 16..89.
		ValueSlider slider = set(new ValueSlider(StandardFormat.PRESET_1), "maxValue", 100, "horizontalAlign", -400, "verticalAlign", -60);
		show(slider);
		GameSetup.touch(MotionEvent.ACTION_DOWN, 50, 30);
		GameSetup.frame();
		GameSetup.touch(MotionEvent.ACTION_MOVE, 150, 30);
		GameSetup.frame();
		// 100 pixels of the 304-pixel track
		assertEquals(100f * 100 / 304, (Float) ((SparseArray) get(slider, "valueStore")).get(slider.nameCode), 0.01f);
		GameSetup.touch(MotionEvent.ACTION_UP, 150, 30);
		GameSetup.frame();
	}

	@Test
	public void aTapSwitchesTheToggle() throws Exception {
		StyledWidget toggle = new StyledWidget(StandardFormat.PRESET_1);
		show(toggle);
		// The toggle starts on, and each tap at (10, 4), inside it, flips it.
		assertTrue(toggle.stateOn);
		tap(10, 4);
		assertFalse(toggle.stateOn);
		tap(10, 4);
		assertTrue(toggle.stateOn);
	}

	@Test
	public void textFieldTakesTheKeyboardsText() throws Exception {
		TextField field = new TextField(7);
		show(field);
		tap(20, 10);
		EditText keyboard = (EditText) get(MainActivity.instance, "inputView");
		keyboard.setText("hello");
		// One frame carries the keyboard's text into the field; the paint after the next frame
		// must draw something.
		GameSetup.frame();
		assertEquals("hello", get(field, "text"));
		GameSetup.frame();
		assertTrue(GameSetup.paint(field) > 0);
	}

	@Test
	public void comboOpensItsDropListAndTakesTheTappedItem() throws Exception {
		ComboBox combo = new ComboBox(StandardFormat.PRESET_1);
		Object dropList = get(combo, "dropList");
		PGroup options = (PGroup) get(dropList, "layout");
		// The option rows and their values are parallel lists: row i gets IntValue(i).
		Vector values = (Vector) get(dropList, "items");
		for (int i = 0; i < 3; i++) {
			options.addChild(new PGroup(StandardFormat.PRESET_1).addChild(new app.widget.TextLabel("Option " + i, StandardFormat.PRESET_1)));
			values.addElement(new IntValue(i));
		}
		show(combo);
		GameMain game = GameMain.instance;
		tap(20, 10);
		// The drop list is the top screen now.
		assertTrue(game.world.isVisible());
		app.view.BoardView list = (app.view.BoardView) dropList;
		Widget second = options.children.getItem(1);
		// Taps 10 and 5 pixels into the second option, measured from the list layout's screen
		// origin.
		tap(options.screenX + second.left2 + 10, options.screenY + second.top2 + 5);
		// The press chose the item (the frames send MON while it is held); the list closed.
		assertSame(second, list.getSmileyOverride());
		assertFalse(game.world.isVisible());
	}

	@Test
	public void closingAKindClosesEveryScreenOfThatKind() throws Exception {
		GameMain game = GameSetup.start();
		int kind = ActionCodes.encode("shop");
		for (int i = 0; i < 2; i++) {
			BackgroundWindow window = new BackgroundWindow(new MarkupPage());
			window.nameCode = kind;
			game.world.push(window);
		}
		// A close aimed at all screens with the shop code as value; the check only shows that the
		// top screen is no longer a shop one.
		game.world.handleEvent(new Element2(game, ActionCodes.ACTION_UNDERSCORE_ALL, ActionCodes.ACTION_CLOSE, new IntValue(kind)));
		assertNotEquals(kind, game.world.getId());
	}

	@Test
	public void aLeftTopAlignPlacesTheWindowAtTheLeftEdge() throws Exception {
		GameMain game = GameSetup.start();
		BackgroundWindow window = new BackgroundWindow(new MarkupPage());
		// The align event is handled before push, and after push "lt" has put the window's left at
		// 0.
		window.handleEvent(new Element2(ActionCodes.ACTION_UNDERSCORE_THIS, ActionCodes.ACTION_ALIGN, new StringValue("lt")));
		game.world.push(window);
		assertEquals(0, window.left2);
	}

	/**
	 * Opens a window with a page holding the widget, as the server opens a screen.
	 */
	private static void show(Widget widget) throws Exception {
		GameMain game = GameSetup.start();
		MarkupPage page = new MarkupPage();
		page.addChild(widget);
		game.world.push(new BackgroundWindow(page));
		GameSetup.frame();
	}

	private static void tap(float x, float y) throws Exception {
		GameSetup.touch(MotionEvent.ACTION_DOWN, x, y);
		GameSetup.frame();
		GameSetup.touch(MotionEvent.ACTION_UP, x, y);
		GameSetup.frame();
	}
}
