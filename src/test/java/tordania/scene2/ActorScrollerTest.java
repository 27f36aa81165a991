/*
 * Tests ActorScroller with groups of ToggleWidgets 100 px high, painted frame by frame with a 10
 * ms sleep and a delta time update before each paint. A group of two starts below the bottom line
 * with touch listeners and settles on that line, spread at thirds of the viewport width. A queued
 * group waits until the first group has moved out, and dismiss empties the scroller and removes
 * the listeners.
 */
package tordania.scene2;

import Platform.Browser.C_Canvas;

import app.event.ActionCodes;
import app.expr.eval.Element2;
import app.format.StandardFormat;
import app.game.GameMain;
import app.ui.widget.ToggleWidget;
import app.ui.widget2.PGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tordania.camera.Camera;
import tordania.core.GameUtil;
import tordania.scene.SceneHarness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The unit buttons of a tent battle: they slide in, spread along the bottom, and give way. */
@RunWith(RobolectricTestRunner.class)
public class ActorScrollerTest {

	/**
	 * Holds the buttons from the latest group call, so a test must keep its own reference before
	 * building the next group.
	 */
	private static ToggleWidget[] items;

	private static PGroup group(int count) {
		PGroup group = new PGroup(StandardFormat.PRESET_1);
		items = new ToggleWidget[count];
		for (int i = 0; i < count; i++) {
			items[i] = new ToggleWidget(StandardFormat.PRESET_1);
			items[i].height = 100;
			group.addChild(items[i]);
		}
		return group;
	}

	private static void paint(ActorScroller scroller, int frames) throws Exception {
		GameMain game = GameMain.instance;
		for (int i = 0; i < frames; i++) {
			Thread.sleep(10);
			GameUtil.updateDeltaTime();
			scroller.update(new Element2(game, ActionCodes.ACTION_UNDERSCORE_VIS, ActionCodes.ACTION_PAINT, game.screen));
		}
	}

	@Test
	public void buttonsSlideInSpreadAndGiveWayToTheNextGroup() throws Exception {
		SceneHarness.start();
		int width = Camera.getViewport()[2];
		// The line the buttons settle on is the viewport height less their 100 px height.
		int bottom = Camera.getViewport()[3] - 100;
		ActorScroller scroller = new ActorScroller();
		paint(scroller, 1);
		scroller.enqueue(group(2));
		ToggleWidget[] first = items;
		assertTrue(first[0].top2 > bottom);
		assertTrue(C_Canvas.hasListener(first[0]) && C_Canvas.hasListener(first[1]));
		paint(scroller, 40);
		for (int i = 0; i < 2; i++) {
			assertEquals(bottom, first[i].top2);
			// Button i is centred at (i + 1) thirds of the width; for example, with a width of
			// 720, button 0 centres on 240 and button 1 on 480.
			assertEquals((i + 1) * (width / 3) - first[i].getWidth() / 2, first[i].left2);
		}

		// the next group waits until the buttons shown have left
		scroller.enqueue(group(1));
		paint(scroller, 1);
		// One frame after enqueueing the count is unchanged; it drops to 1 only once the first
		// buttons have gone below the line.
		assertEquals(2, scroller.getCount());
		paint(scroller, 80);
		assertEquals(1, scroller.getCount());
		assertTrue(first[0].top2 >= bottom + 100);
		assertEquals(bottom, items[0].top2);
		assertTrue(C_Canvas.hasListener(items[0]));

		scroller.dismiss();
		assertEquals(0, scroller.getCount());
		assertFalse(C_Canvas.hasListener(items[0]));
	}
}
