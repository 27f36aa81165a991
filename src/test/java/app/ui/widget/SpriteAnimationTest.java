/*
 * Feeds a SpriteAnimation an inline Spriter .scml string and checks it draws only once a timeline
 * exists. The timeline comes either from an explicit start event or, with autoStart left at its
 * default, from being laid out inside a PGroup.
 */
package app.ui.widget;

import static app.game.GameSetup.get;
import static app.game.GameSetup.set;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.event.ActionCodes;
import app.expr.eval.Element2;
import app.format.StandardFormat;
import app.game.GameMain;
import app.game.GameSetup;
import app.ui.widget2.PGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SpriteAnimationTest {
	/**
	 * One sprite moving 100 pixels right over a second, in Spriter's .scml.
	 */
	private static final String SCML = "<spriter_data>"
			+ "<folder id=\"0\"><file id=\"0\" name=\"money\" width=\"32\" height=\"32\" pivot_x=\"0\" pivot_y=\"1\"/></folder>"
			+ "<entity name=\"entity_000\"><animation name=\"NewAnimation\" length=\"1000\">"
			+ "<mainline><key time=\"0\"><object_ref timeline=\"0\"/></key></mainline>"
			+ "<timeline id=\"0\"><key time=\"0\"><object folder=\"0\" file=\"0\" x=\"0\" y=\"0\"/></key>"
			+ "<key time=\"1000\"><object folder=\"0\" file=\"0\" x=\"100\" y=\"0\"/></key></timeline>"
			+ "</animation></entity></spriter_data>";

	@Test
	public void aStartedAnimationDrawsItsSpritesFromTheScml() throws Exception {
		GameMain game = GameSetup.start();
		// autoStart false, so layout alone starts nothing and the first paint draws nothing.
		SpriteAnimation animation = set(new SpriteAnimation(StandardFormat.PRESET_1), "animFile", SCML, "pathTemplate", "!Style/Win/#.png",
				"width2", 200, "height3", 200, "autoStart", false);
		GameSetup.layout(animation);
		assertEquals(0, GameSetup.paint(animation));

		// What the script's start message carries: folder, animation, force, loop, finish, speed.
		animation.handleEvent(new Element2(game, ActionCodes.ACTION_UNDERSCORE_THIS, SpriteAnimation.startAnimType,
				SpriteAnimation.createNewAnimation(ActionCodes.ACTION_UNDERSCORE_THIS, true, true, false, 1).value));
		assertTrue(get(animation, "timeline") != null);
		assertTrue(GameSetup.paint(animation) > 0);
	}

	@Test
	public void anAutoStartedAnimationInAGroupStartsItself() throws Exception {
		GameSetup.start();
		// autoStart is not set here, so the default applies and laying out the group must start
		// the animation.
		SpriteAnimation animation = set(new SpriteAnimation(StandardFormat.PRESET_1), "animFile", SCML, "pathTemplate", "!Style/Win/#.png",
				"width2", 200, "height3", 200);
		PGroup group = new PGroup(StandardFormat.PRESET_1).addChild(animation);
		GameSetup.layout(group);
		assertTrue(get(animation, "timeline") != null);
		assertTrue(GameSetup.paint(group) > 0);
	}
}
