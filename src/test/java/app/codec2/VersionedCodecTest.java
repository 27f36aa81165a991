/*
 * Checks the versioned binary codec end to end. A VersionedWriter writes a body stream and gathers
 * font and background tables as it goes, and toBytes gives those tables so they can be placed
 * ahead of the body. Each test writes and reads with the same version byte, because value widths,
 * string encoding, table layout and type ids all branch on it. The reader takes its tables with
 * readTables before any getFont or getBackground lookup and before any object that refers to a
 * table id.
 */
package app.codec2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.BinaryUtil;
import app.codec.CodecException;
import app.codec.NodeCodec;
import app.expr.eval.ObjectCodec;
import app.expr.eval.Persistable;
import app.expr.value.IntValue;
import app.format.StandardFormat;
import app.layout.ConstantSize;
import app.serial.ObjectSerializer;
import app.serial.Widget;
import app.ui.widget2.MarkupPage;
import app.widget.Marker;
import app.widget.TextLabel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The binary codec as pages travel: VersionedWriter's style tables ahead of ObjectCodec's bytes,
 * read back by VersionedReader.
 */
@RunWith(RobolectricTestRunner.class)
public class VersionedCodecTest {
	/**
	 * The one version for tests that cross no version branch; FrameRecordsTest and ScriptTest use
	 * the same 85 as their highest version.
	 */
	private static final byte V = 85;

	/**
	 * Joins the parts in order into one stream, so a table prefix and a body can be read as one
	 * continuous sequence.
	 */
	private static VersionedReader reader(byte version, byte[]... parts) {
		return new VersionedReader(new ByteArrayInputStream(BinaryUtil.concat(parts)), version);
	}

	/**
	 * Only the object's bytes, with nothing written ahead of them, so tests can compare the exact
	 * encoding.
	 */
	private static byte[] objectBytes(byte version, Persistable object) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectCodec.write(new VersionedWriter(bytes, version), object);
		return bytes.toByteArray();
	}

	@Test
	public void pageWithStyledChildrenReadsBackAsWritten() throws IOException {
		MarkupPage page = new MarkupPage();
		page.title = "Главная";
		page.addChild(new TextLabel("Привет", StandardFormat.PRESET_2));
		page.addChild(new TextLabel("мир", StandardFormat.PRESET_3));
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		VersionedWriter writer = new VersionedWriter(body, V);
		ObjectCodec.write(writer, page);
		// toBytes is called only after the page is written, so the tables hold every style the
		// labels added; the tables go first and the body second, the order the reader takes them
		// in.
		ByteArrayInputStream in = new ByteArrayInputStream(BinaryUtil.concat(writer.toBytes(), body.toByteArray()));
		VersionedReader reader = new VersionedReader(in, V);

		// Consumes the table prefix so the body starts where ObjectCodec.read expects it, and the
		// labels' style ids can be looked up.
		reader.readTables();
		MarkupPage read = (MarkupPage) ObjectCodec.read(reader);

		// Nothing left in the stream shows that the tables and the body were read exactly, with no
		// byte short or spare.
		assertEquals(0, in.available());
		assertEquals("Главная", read.title);
		assertEquals(2, read.children.getSize());
		TextLabel second = (TextLabel) read.children.getItem(1);
		assertEquals("мир", second.getSmileyOverride());
		// The style comes back from the table as an equal value, not through the label's own
		// bytes.
		assertEquals(StandardFormat.PRESET_3, second.container);
		assertEquals(StandardFormat.PRESET_2, read.children.getItem(0).container);
	}

	@Test
	public void varIntsTakeOneThreeOrFiveBytesAndBothReadersAgree() throws IOException {
		// Width limits: 0 to 249 fit in one byte, 250 to 65535 take three, and everything else
		// takes five, including every negative value; so 249 gives 1 byte and 250 gives 3.
		int[] values = { 0, 249, 250, 65535, 65536, -1, Integer.MAX_VALUE, Integer.MIN_VALUE };
		int[] widths = { 1, 1, 3, 3, 5, 5, 5, 5 };
		for (int i = 0; i < values.length; i++) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			new VersionedWriter(bytes, V).writeVarInt(values[i]);
			assertEquals("width of " + values[i], widths[i], bytes.size());
			assertEquals(values[i], reader(V, bytes.toByteArray()).readVarInt());
			// CountingReader decodes the same bytes without a version, and it has to agree with
			// VersionedReader on every width.
			assertEquals(values[i], new CountingReader(new ByteArrayInputStream(bytes.toByteArray())).readVarInt());
		}
		try {
			// The first byte asks for a longer form, but only one byte follows, so the reader
			// throws EOFException instead of returning part of a value.
			new CountingReader(new ByteArrayInputStream(new byte[] { 126, 0 })).readVarInt();
			fail();
		} catch (EOFException expected) {
		}
	}

	@Test
	public void stringsTakeOneBytePerCharUpToVersion27AndTwoAfter() throws IOException {
		String text = "Ёжик, ёлка и Ї";
		for (byte version : new byte[] { 27, 28 }) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			VersionedWriter writer = new VersionedWriter(bytes, version);
			writer.writeString(text);
			writer.writeString("");
			writer.writeString(null);
			writer.writeVarInt(7);
			// Worked size: the text has 14 chars, so version 27 gives 1 + 14 + 3 = 18 bytes and
			// version 28 gives 1 + 28 + 3 = 32; the 1 is the text's length byte, and the 3 is one
			// byte each for the empty string, the null and the 7.
			assertEquals("version " + version, 1 + text.length() * (version <= 27 ? 1 : 2) + 3, bytes.size());
			VersionedReader reader = reader(version, bytes.toByteArray());
			assertEquals(text, reader.readString());
			assertNull(reader.readString()); // an empty string comes back as null
			// Null is also read back as null, so empty and null cannot be told apart after a round
			// trip.
			assertNull(reader.readString());
			// The 7 still reads correctly, which shows each string entry used exactly the bytes
			// that were counted for it.
			assertEquals(7, reader.readVarInt());
		}
	}

	@Test
	public void styleTablesShareIdsAndTravelByVersion() throws IOException {
		ConstantSize size = new ConstantSize();
		size.value = 9;
		for (byte version : new byte[] { 17, 26 }) { // inline tables, then tables behind a length
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			VersionedWriter writer = new VersionedWriter(body, version);
			assertEquals(0, writer.addFont(null));
			assertEquals(1, writer.addFont(StandardFormat.PRESET_2));
			assertEquals(2, writer.addFont(StandardFormat.PRESET_3));
			assertEquals(1, writer.addFont(StandardFormat.PRESET_2.copy()));
			assertEquals(1, writer.addBackground(size));
			// The body refers to font 2 only by its id, the way a serialized widget would.
			writer.writeVarInt(2);

			// Tables ahead of body at both versions; the versions differ only in how the tables
			// are laid out, not in the order.
			VersionedReader reader = reader(version, writer.toBytes(), body.toByteArray());
			reader.readTables();
			assertEquals(StandardFormat.PRESET_3, reader.getFont(reader.readVarInt()));
			assertEquals(StandardFormat.PRESET_2, reader.getFont(1));
			assertNull(reader.getFont(0));
			assertEquals(size, reader.getBackground(1));
		}
		// At version 16 toBytes gives null, so at that version there is no table prefix to put
		// ahead of the body.
		assertNull(new VersionedWriter(new ByteArrayOutputStream(), (byte) 16).toBytes());
	}

	@Test
	public void objectAndNodeIdsFollowTheVersionAndUnknownIdsFail() throws IOException {
		// At version 18 the IntValue is a one-byte header followed by the int's four bytes, high
		// byte first; at V the header takes two bytes ahead of the same four.
		assertArrayEquals(new byte[] { 1, 0, 0, 0, 5 }, objectBytes((byte) 18, new IntValue(5)));
		assertArrayEquals(new byte[] { 102, 1 | 1 << 3, 0, 0, 0, 5 }, objectBytes(V, new IntValue(5)));
		assertEquals(new IntValue(5), ObjectCodec.read(reader((byte) 18, new byte[] { 1, 0, 0, 0, 5 })));
		// Null is the single byte -1, and reading that byte gives null back.
		assertArrayEquals(new byte[] { -1 }, objectBytes(V, null));
		assertNull(ObjectCodec.read(reader(V, new byte[] { -1 })));
		try {
			// An id that no type uses makes read throw CodecException, rather than returning null
			// or a default.
			ObjectCodec.read(reader(V, new byte[] { 2 }));
			fail();
		} catch (CodecException expected) {
		}

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		NodeCodec.writeNode(new VersionedWriter(bytes, V), new Marker());
		assertTrue(bytes.toByteArray()[0] < 0); // widget ids from 16 up make a negative type byte
		assertTrue(NodeCodec.readNode(reader(V, bytes.toByteArray())) instanceof Marker);
		// A 0 byte reads as null through readNode, but readNodeAny refuses it with CodecException.
		assertNull(NodeCodec.readNode(reader(V, new byte[] { 0 })));
		try {
			NodeCodec.readNodeAny(reader(V, new byte[] { 0 }));
			fail();
		} catch (CodecException expected) {
		}
	}

	@Test
	public void widgetsWithoutANumberBecomeErrorLabelsAndNullStaysNull() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		VersionedWriter writer = new VersionedWriter(bytes, V);
		ObjectSerializer.write(writer, null);
		// The anonymous subclass has no number of its own, so it goes through the path for widgets
		// without a number.
		ObjectSerializer.write(writer, new Widget(StandardFormat.PRESET_1) {
		});
		ObjectSerializer.write(writer, new TextLabel("next"));
		VersionedReader reader = reader(V, bytes.toByteArray());

		// Null written through ObjectSerializer reads back as null, not as a label.
		assertNull(ObjectSerializer.read(reader, StandardFormat.PRESET_1));
		assertEquals("ErrorНаДругойСтороне", ((TextLabel) ObjectSerializer.read(reader, StandardFormat.PRESET_1)).getSmileyOverride());
		// The widget after the error label still reads back correctly, so the unnumbered widget's
		// entry took exactly as many bytes as were written for it.
		assertEquals("next", ((TextLabel) ObjectSerializer.read(reader, StandardFormat.PRESET_1)).getSmileyOverride());
		// With the stream used up, readOrDefault returns a label reading "NULL" instead of
		// failing.
		assertEquals("NULL", ((TextLabel) ObjectSerializer.readOrDefault(reader, StandardFormat.PRESET_1)).getSmileyOverride());
	}
}
