/*
 * Checks the packer behind CachedFontRenderer: images and styled text drawn into a batch are
 * queued, and flush places each once in an atlas page, which assertPacked then verifies for
 * placement, texture bounds and overlap. The first test drives draw and drawGlyph through flush on
 * one batch, then reuses the same batch for a nine-patch page. The second test calls
 * AtlasPool.addGlyph directly. Each test calls GameSetup.start before ResourceCache.instance or a
 * renderer is used, and slot reads the pool's slots array by field name.
 */
package app.text.atlas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import Platform.Images.DecodedImage;

import app.font.CachedFontRenderer;
import app.font.StyledText;
import app.format.SimpleFormat;
import app.game.GameSetup;
import app.layout.GridSize;
import app.resourcecache.ResourceCache;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The text and images a frame draws through the screen's batch (CachedFontRenderer), packed into
 * the atlas textures when the frame is flushed.
 */
@RunWith(RobolectricTestRunner.class)
public class TextureAtlasTest {
	/**
	 * Folder prefix shared by the progress-bar image names, so BAR + "x0.png" names one file under
	 * it.
	 */
	private static final String BAR = "!StyleLoad/DatingBlue/progressBar/";

	@Test
	public void textAndImagesArePackedOnceInsideTheirTextureWithoutOverlap() throws Exception {
		GameSetup.start();
		// A frame with one 16-pixel image: the texture holds all of it.
		CachedFontRenderer alone = new CachedFontRenderer(64);
		draw(alone, BAR + "x0.png");
		alone.flush();
		// Slot 0 is where the drawn images land, as the entry count check on the larger batch
		// below also shows; the single entry must be placed and lie within the texture.
		assertPacked(slot(alone, 0).entries);

		// Rows 64 pixels wide: the 64-pixel image fills its row, the others share rows below.
		CachedFontRenderer batch = new CachedFontRenderer(64);
		// Six distinct names, each drawn once, so slot 0 must end with exactly six entries.
		String[] images = { "!fenix.jpg", "!Style/Win/money.png", BAR + "x0.png", BAR + "x3.png", "!Style/Button/a1.png", BAR + "xAll/0.png" };
		for (String image : images) {
			draw(batch, image);
		}
		SimpleFormat format = new SimpleFormat("georgia.ttf", false, false, false, false, 0xffffff, (byte) 0, (byte) 0);
		for (int i = 0; i < 12; i++) {
			StyledText text = new StyledText("word number " + i, format, 20f, 0f);
			batch.drawGlyph(0, 0, text);
			// Each text is drawn twice, yet cells[0] must hold 12 entries, not 24: a repeated
			// glyph reuses its first entry.
			batch.drawGlyph(0, 0, text);
		}
		batch.flush();
		TextureAtlas slot = slot(batch, 0);
		assertEquals(images.length, slot.entries.size());
		assertPacked(slot.entries);
		assertEquals(12, batch.atlas.cells[0].entries.size());
		assertPacked(batch.atlas.cells[0].entries);
		Glyph first = batch.atlas.find("!fenix.jpg");
		assertEquals(64, first.width);
		// find looks an entry up by the name it was drawn with; money.png lying below fenix's 64
		// rows shows the 64-pixel image kept a row to itself.
		assertTrue(batch.atlas.find("!Style/Win/money.png").y > first.y + 64);
		// A glyph's textureId is resolved through the pool, and here it must resolve to slot 0's
		// texture.
		assertEquals(slot.getTextureId(), batch.atlas.getTextureId(first.textureId));

		// A nine-patch grows to the largest size asked for, and its page is packed again.
		GridSize frame = new GridSize("!Style/Button/a2.png", 0, 4, 4, 4, 4);
		// Fetches the grid's image through the cache before drawing, the same call draw makes for
		// plain images.
		ResourceCache.instance.getImage(frame.name, true);
		batch.drawNinePatch(frame, 40, 20);
		batch.flush();
		NinePatchNode patch = batch.atlas.getGlyph(frame, 0, 0);
		assertEquals(40, patch.width);
		// The width follows the 40 asked for, while the height comes out at 32 even though 20 was
		// asked for.
		assertEquals(32, patch.height);
		batch.drawNinePatch(frame, 100, 20);
		batch.flush();
		// The same node object is reused and widened to 100 rather than replaced, so a reference
		// taken after the first flush stays current.
		assertSame(patch, batch.atlas.getGlyph(frame, 0, 0));
		assertEquals(100, patch.width);
		List<Glyph> page = new ArrayList<Glyph>();
		page.add(patch);
		// assertPacked takes a list, so the single patch is wrapped to check it was placed again
		// after growing.
		assertPacked(page);
	}

	@Test
	public void eachNinePatchPageOfOneGridHasItsOwnId() throws Exception {
		GameSetup.start();
		AtlasPool pool = new CachedFontRenderer(64).atlas;
		GridSize frame = new GridSize("!Style/Button/a2.png", 0, 4, 4, 4, 4);
		DecodedImage image = ResourceCache.instance.getImage(frame.name, true);
		// The same grid again, as when its page dropped the glyph: each page keeps its own id.
		for (int i = 0; i < 3; i++) {
			assertEquals(50 + i, pool.addGlyph(image, frame, 0, 0).textureId);
		}
	}

	private static void draw(CachedFontRenderer batch, String name) {
		// Draws a 10x10 rect carrying the image's name, the name find looks the packed entry up by
		// later.
		batch.drawNamedRect(0, 0, 10, 10, ResourceCache.instance.getImage(name, true), name);
	}

	private static TextureAtlas slot(CachedFontRenderer batch, int index) throws Exception {
		return ((TextureAtlas[]) GameSetup.get(batch.atlas, "slots"))[index];
	}

	/**
	 * Each entry placed, inside the texture (its texture coordinates within 0..1) and apart from
	 * every other.
	 */
	private static void assertPacked(List<?> entries) {
		assertFalse(entries.isEmpty());
		for (int i = 0; i < entries.size(); i++) {
			Glyph a = (Glyph) entries.get(i);
			String where = a.x + "," + a.y + " " + a.width + "x" + a.height;
			assertFalse(where, a.pending);
			// left, top, right and bottom are texture coordinates, so any edge outside 0..1 means
			// the entry spilled past the texture.
			assertTrue(where + " " + a.right + "," + a.bottom, a.left >= 0 && a.top >= 0 && a.right <= 1 && a.bottom <= 1);
			for (int j = i + 1; j < entries.size(); j++) {
				Glyph b = (Glyph) entries.get(j);
				// Rectangle intersection on half-open pixel ranges: touching edges do not count.
				// Example: a at x 0 with width 64 and b at x 64 give 64 < 64 false, so no overlap.
				assertFalse(where + " overlaps " + b.x + "," + b.y, a.x < b.x + b.width && b.x < a.x + a.width && a.y < b.y + b.height && b.y < a.y + a.height);
			}
		}
	}
}
