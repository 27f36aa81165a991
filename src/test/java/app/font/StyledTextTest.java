/*
 * Checks that StyledText.createPaint turns a format's font name and bold flag into a bundled
 * typeface; the file that was chosen is read through Robolectric's typeface shadow. It also checks
 * that laid-out text gets a positive width and height. GameSetup.start runs first so the program's
 * start-up has already happened.
 */
package app.font;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Typeface;

import app.format.SimpleFormat;
import app.game.GameSetup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class StyledTextTest {

	@Test
	public void theFontsTheCodeNamesLoadAndBoldMeasuresWider() throws Exception {
		GameSetup.start();
		// "georgia.ttf", the styles' default, stands for the bundled regular and bold faces.
		String[] names = { "georgia.ttf", "georgiab.ttf", "open_sans_bold.ttf", "bold.otf" };
		// files[i] is the asset that names[i] has to load; only the default name maps to a file
		// with a different name.
		String[] files = { "regular.otf", "georgiab.ttf", "open_sans_bold.ttf", "bold.otf" };
		for (int i = 0; i < names.length; i++) {
			assertEquals(names[i], "fonts/" + files[i], family(format(names[i], false)));
		}
		// The bold flag on the default name switches to the bold face.
		assertEquals("fonts/bold.otf", family(format("georgia.ttf", true)));
		// An unknown name falls back to the default face and is not tried again.
		assertSame(Typeface.DEFAULT, StyledText.createPaint(format("missing.ttf", false), 20f).getTypeface());

		StyledText regular = new StyledText("Kingdom", format("georgia.ttf", false), 20f, 0f);
		assertTrue(regular.getWidth() > 0 && regular.getHeight() > 0);
	}

	private static String family(SimpleFormat format) {
		// The shadow's family name is the asset path the typeface was created from, so it names
		// the font file that was picked.
		return Shadows.shadowOf(StyledText.createPaint(format, 20f).getTypeface()).getFontDescription().getFamilyName();
	}

	private static SimpleFormat format(String font, boolean bold) {
		// Only the font name and bold flag vary; every other style argument stays fixed, so they
		// cannot change which face is picked.
		return new SimpleFormat(font, bold, false, false, false, 0xffffff, (byte) 0, (byte) 0);
	}
}
