/*
 * Checks the loading screen's image names and that every image loads. On Robolectric's default
 * screen, which counts as small, the 512 variants are used; after the qualifiers are changed, a
 * newly built style uses the full-size ones.
 */
package app.style;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import Platform.Images.DecodedImage;

import app.game.GameMain;
import app.game.GameSetup;
import app.layout.NamedSize;
import app.layout.SizeRule;
import app.resourcecache.ResourceCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tordania.core.DisplayInfo;

@RunWith(RobolectricTestRunner.class)
public class LoadScreenStyleTest {

	@Test
	public void theLoadingScreensImagesLoadForSmallAndLargeScreens() throws Exception {
		GameSetup.start();
		// Robolectric's screen, 320 by 470 pixels, counts as small.
		LoadScreenStyle small = GameMain.styleLoader;
		assertEquals("!fenix512.jpg", name(small.getLoadScreen(true)));
		assertEquals("!LoadMap512.jpg", name(small.getLoadScreen(false)));
		// HelpState's bar, BackgroundWindow's two bars and CanvasWidget's spinner frames.
		SizeRule[] bars = { small.getProgressLeft(), small.getProgressFill(), small.getProgressRight(), small.getProgressCenter() };
		for (SizeRule bar : bars) {
			assertLoads(name(bar));
		}
		// Frames 0 to 8, the nine spinner frames.
		for (int i = 0; i < 9; i++) {
			assertLoads(small.getProgressFramePath(i));
		}
		// Index 10 gives the path of index 1, so frame paths repeat past the nine checked above.
		assertEquals(small.getProgressFramePath(1), small.getProgressFramePath(10));

		RuntimeEnvironment.setQualifiers("w600dp-h1000dp");
		// The display size is read again so that a style built after this line sees the large
		// screen.
		DisplayInfo.updateDisplaySize();
		// A new style is needed; the small one keeps the names it already chose.
		LoadScreenStyle large = new LoadScreenStyle("!StyleLoad/DatingBlue/");
		assertEquals("!fenix.jpg", name(large.getLoadScreen(true)));
		assertEquals("!LoadMap.jpg", name(large.getLoadScreen(false)));
		// The images of both sizes must load, including the small ones chosen before the change.
		for (SizeRule screen : new SizeRule[] { small.getLoadScreen(true), small.getLoadScreen(false), large.getLoadScreen(true), large.getLoadScreen(false) }) {
			assertLoads(name(screen));
		}
	}

	private static String name(SizeRule rule) {
		return ((NamedSize) rule).name;
	}

	private static void assertLoads(String name) {
		DecodedImage image = ResourceCache.instance.getImage(name, true);
		// A null image, an image without data or a zero width all fail, with the name as the
		// message.
		assertTrue(name, image != null && image.hasData() && image.getX() > 0);
	}
}
