/*
 * Round-trips every frame record type through ObjectCodec at versions on both sides of each reader
 * branch. Each record is written with an END marker after it. The reader then has to be positioned
 * exactly at that marker, and writing the read object again at the same version has to give
 * identical bytes. The map record also checks which of its fields survive at each version.
 * Fixtures fill private fields by reflection through GameSetup.set.
 */
package app.frame;

import static app.game.GameSetup.set;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import Platform.cache.SignedFileCache;

import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;
import app.expr.eval.ObjectCodec;
import app.expr.eval.Persistable;
import app.expr.eval.PropertyMap;
import app.expr.eval.ValueList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The map records as the program stores and sends them: written with ObjectCodec, read back with
 * ObjectCodec, at a version on each side of every branch the readers take (41 tags and mode, 42
 * grid origin, 43 text, above 43 sparse grids, 75 stamps, above 84 the extra int).
 */
@RunWith(RobolectricTestRunner.class)
public class FrameRecordsTest {
	/**
	 * 40 sits below the tags and mode, 42 and 43 on each side of the grid origin and text, 44
	 * above 43 for sparse grids, and 85 above 84 for the extra int.
	 */
	private static final byte[] VERSIONS = { 40, 42, 43, 44, 85 };
	/**
	 * Written after every record; reading it back proves the record's reader took its own bytes
	 * and no more.
	 */
	private static final int END = 0x5EED;

	@Test
	public void everyRecordReadsBackAsWrittenAtEachVersion() throws Exception {
		// the sheets' store, as C_Canvas sets it up
		SignedFileCache.setContext(RuntimeEnvironment.getApplication());
		for (byte version : VERSIONS) {
			// The records are rebuilt for each version, because the map fixture puts an empty slot
			// only where the version can carry one.
			Persistable[] records = { map(version), basic((byte) 0), basic((byte) 1), extended(), basic((byte) 0).basicData.layout,
					set(new Frame(), "code", 1, "label", "f", "left", 2, "top", 3, "width", 4, "height", 5, "mode", (byte) 6, "header", new byte[] { 7 }, "payload", new byte[] { 8, 9 }),
					bounds(new BoundsRecord()), set(bounds(new NamedAmount()), "name", "camp", "amount", 40),
					set(bounds(new Element2()), "sizeA", 5, "sizeB", 6, "offsetA", 7, "offsetB", 8, "offsetC", 9, "offsetD", 10, "offsetE", 11, "offsetF", 12, "extra", 13),
					set(new RectRecord(), "left", 1, "top", 2, "right", 3, "bottom", 4, "innerLeft", 5, "innerTop", 6, "innerRight", 7).setPadding(8, 9),
					set(new StatusRecord(), "width", 1, "originX", 2, "originY", 3, "extent", 4, "inner", 5, "outer", 6, "values", values()),
					set(new FlagRecord(), "active", true, "count", 2, "index", 3, "enabled", true) };
			for (Persistable record : records) {
				String what = record.getClass().getSimpleName() + " v" + version;
				byte[] written = write(record, version);
				VersionedReader reader = new VersionedReader(new ByteArrayInputStream(written), version);
				Persistable read = ObjectCodec.read(reader);
				assertEquals(what + " reads what was written, no more", END, reader.readInt());
				// Comparing re-written bytes instead of objects means a field a version does not
				// carry is not compared, while every field it does carry has to survive.
				assertArrayEquals(what, written, write(read, version));
				if (read instanceof LayoutGroup) {
					StateContainer[] items = ((LayoutGroup) read).cells[0].items;
					// The empty slot is checked only above 43, because only there does the fixture
					// put a null in it.
					if (version > 43) {
						assertNull(what + " empty slot", items[1]);
					}
					// Below 41 the tags are not carried, so they come back as 0 and not 5.
					assertEquals(what + " tags", version >= 41 ? 5 : 0, items[0].basicData.tagA);
					assertEquals(what + " subtype", 3, items[0].subtype);
					assertEquals(what + " flags", 300, items[2].flags);
					// Below 43 the text is not carried and comes back null.
					assertEquals(what + " text", version >= 43 ? "t" : null, ((LayoutGroup) read).cells[2].items[0].extendedData.text);
				}
			}
		}
	}

	/**
	 * The map screen's grids: the town's buildings with their build state, an empty slot where the
	 * stream can tell one (the sparse form), and a cell of the world map with its sheet and text.
	 */
	private static LayoutGroup map(byte version) throws Exception {
		LayoutGroup map = set(new LayoutGroup(), "visible", false, "gridX", 3, "gridY", 4);
		StateContainer building = basic((byte) 0);
		building.flags = 300;
		// A null slot is written only above 43; earlier versions have no sparse form, so a third
		// real item stands in its place.
		map.cells[0].items = new StateContainer[] { basic((byte) 0), version > 43 ? null : basic((byte) 0), building };
		map.cells[1].items = new StateContainer[] { basic((byte) 1) };
		map.cells[2].items = new StateContainer[] { extended() };
		// The fourth cell stays without items and differs only in being disabled.
		map.cells[3].enabled = false;
		return map;
	}

	private static StateContainer basic(byte type) {
		// Every basic container carries the same flags, subtype and tags; type 0 also gets a
		// PairedState layout with a nested container, so nested records go through the codec too.
		StateContainer state = new StateContainer(type);
		state.flags = 22;
		state.subtype = 3;
		state.basicData.tagA = 5;
		state.basicData.tagB = 6;
		if (type == 0) {
			PairedState progress = new PairedState();
			progress.count = 1;
			progress.kind = 2;
			progress.posX = 100;
			progress.posY = 200;
			progress.state = new StateContainer((byte) 0);
			progress.state.flags = 37;
			state.basicData.layout = progress;
		}
		return state;
	}

	private static StateContainer extended() {
		// Type 2 uses the extended data: mode, text, both stamps and a property sheet.
		StateContainer state = new StateContainer((byte) 2);
		state.flags = 9;
		ExtendedState data = state.extendedData;
		data.mode = 7;
		data.text = "t";
		data.stampA = 1000L;
		data.stampB = 2000L;
		data.stampFlag = 1;
		data.sheet = new PropertyMap().putString(1, "owner");
		return state;
	}

	/**
	 * Fills the four bounds fields shared by BoundsRecord and its subclasses, and returns the
	 * record with its own type for further set calls.
	 */
	private static <T extends BoundsRecord> T bounds(T record) throws Exception {
		return set(record, "minX", 1, "minY", 2, "maxX", 3, "maxY", 4);
	}

	private static ValueList values() {
		ValueList values = new ValueList();
		values.addString("v");
		return values;
	}

	private static byte[] write(Persistable record, byte version) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		VersionedWriter writer = new VersionedWriter(bytes, version);
		ObjectCodec.write(writer, record);
		// The END marker goes after the record, in the same stream and at the same version.
		writer.writeInt(END);
		return bytes.toByteArray();
	}
}
