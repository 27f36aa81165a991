/*
 * Sends a style set to the game as an ACTION_STYLE event, then checks that the running manager
 * resolves with it and that a StyleManager built afterwards still holds it. Removal is checked the
 * same way. The steps depend on order: the remove comes after the restart checks, so index 3 must
 * still be present when those run.
 */
package app.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.event.ActionCodes;
import app.expr.eval.Element2;
import app.expr.eval.ValueList;
import app.expr.value.IntValue;
import app.format.AlignStyle;
import app.format.ColorStyle;
import app.format.SimpleFormat;
import app.format.SizeStyle;
import app.format.StandardFormat;
import app.format.Style;
import app.game.GameMain;
import app.game.GameSetup;
import app.style.DefaultStyle;
import app.style.FormatResolver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StyleManagerTest {

	@Test
	public void aStyleSetFromTheServerResolvesStylesAndIsKeptForTheNextStart() throws Exception {
		GameMain game = GameSetup.start();
		ValueList add = new ValueList();
		add.addInt(3);
		add.add(new DefaultStyle());
		// The add payload puts the index first, then the set stored under it.
		game.handleEvent(new Element2(ActionCodes.ACTION_STYLE, StyleManager.addId, add));
		FormatResolver set = game.sessionTimer.getStyle(3);
		assertTrue(set instanceof DefaultStyle);
		// An index the server never sent falls back to the set at 0.
		assertSame(game.sessionTimer.getStyle(0), game.sessionTimer.getStyle(99));

		// Each layer overrides its own part of the preset it wraps, and leaves the preset as it was.
		Style layered = new ColorStyle(0x123456, new SizeStyle(2f, new AlignStyle((byte) 1, StandardFormat.PRESET_8)));
		SimpleFormat format = layered.resolve(set);
		assertEquals(0x123456, format.colorText);
		assertEquals(2f, format.scale, 0f);
		assertEquals(1, format.align);
		// Bold is not set by any of the three layers, so it must come through from the wrapped
		// preset unchanged.
		assertEquals(StandardFormat.PRESET_8.resolve(set).bold, format.bold);
		assertEquals(4135182, StandardFormat.PRESET_8.resolve(set).colorText);

		// A new manager for the same action code only finds index 3 if the add was kept beyond the
		// running game's manager.
		StyleManager next = new StyleManager(ActionCodes.ACTION_STYLE);
		assertTrue(next.hasStyle(3));
		assertEquals(StandardFormat.PRESET_8.resolve(set), StandardFormat.PRESET_8.resolve(next.getStyle(3)));
		// The layered format resolved against the reloaded set must equal the one resolved against
		// the original set.
		assertEquals(format, layered.resolve(next.getStyle(3)));

		// a style the server removes stays removed at the next start
		game.handleEvent(new Element2(ActionCodes.ACTION_STYLE, StyleManager.removeId, new IntValue(3)));
		assertFalse(game.sessionTimer.hasStyle(3));
		assertFalse(new StyleManager(ActionCodes.ACTION_STYLE).hasStyle(3));
	}
}
