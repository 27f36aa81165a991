/*
 * Checks layout specs: LayoutParser.parseLayout turns a spec string into one int per cell, Layout
 * subclasses write themselves to a VersionedWriter and Layout.readLayout rebuilds the right
 * subclass from the stream, and a PGroup row places its children by such a spec. The reader is
 * built with the same version byte as the writer.
 */
package app.ui.layout;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.codec.CodecException;
import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;
import app.game.GameSetup;
import app.serial.Widget;
import app.ui.widget2.PGroup;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LayoutParserTest {

	@Test
	public void specsGivePercentAutoPixelsRepeatsAndFill() {
		// The expected codes show a percent kept as is (25), "-" as 101, "#" as 102, and a pixel
		// width p as 110 + p, so "40x3" gives three 150s.
		assertArrayEquals(new int[] { 25, 101, 150, 150, 150, 102 }, LayoutParser.parseLayout("25% - 40x3 #"));
		assertArrayEquals(new int[] { 110, 110 }, LayoutParser.parseLayout("0 x2"));
		// Rejected: a percent over 100, an unknown token, an empty spec and a repeat with no size
		// before it.
		for (String bad : new String[] { "101%", "25% a", "", "x3" }) {
			try {
				LayoutParser.parseLayout(bad);
				fail(bad);
			} catch (LayoutSyntaxException expected) {
				// rejected
			}
		}
	}

	@Test
	public void layoutsGoThroughTheStreamByTheirTag() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		VersionedWriter writer = new VersionedWriter(bytes, (byte) 85);
		new RowLayout("25% 100 #").writeTo(writer);
		new ColumnLayout("- 50%").writeTo(writer);
		new TextLayout().writeTo(writer);
		// A byte that matches no layout, so the fourth readLayout must throw CodecException.
		writer.writeByte(9);
		writer.flush();
		VersionedReader reader = new VersionedReader(new ByteArrayInputStream(bytes.toByteArray()), (byte) 85);
		// 100 pixels comes back as 210, the same 110 + p form parseLayout gives.
		assertArrayEquals(new int[] { 25, 210, 102 }, ((RowLayout) Layout.readLayout(reader)).proportions);
		assertEquals(2, ((ColumnLayout) Layout.readLayout(reader)).getCount());
		assertTrue(Layout.readLayout(reader) instanceof TextLayout);
		try {
			Layout.readLayout(reader);
			fail();
		} catch (CodecException expected) {
			// no such layout
		}
	}

	@Test
	public void aRowPlacesItsCellsBySpec() throws Exception {
		GameSetup.start();
		PGroup row = new PGroup().addTiles("25% 100 #");
		GameSetup.layout(row);
		Widget first = row.children.getItem(0);
		Widget second = row.children.getItem(1);
		Widget rest = row.children.getItem(2);
		assertEquals(0, first.left2);
		// 25% of the 720-wide row is 180, the 100-pixel cell ends at 280, and "#" takes the
		// remaining 440.
		assertEquals(180, second.left2);
		assertEquals(280, rest.left2);
		assertEquals(440, rest.getWidth());
	}
}
