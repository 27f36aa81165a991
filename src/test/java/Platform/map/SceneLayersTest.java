/*
 * Round-trips the three layer types through ObjectSerializer at SceneHarness.VERSION. Each written
 * object must start with its class id, read back as the same class with the same value and row
 * counts, and write again to identical bytes. Reading is what opens each layer's scene, so the
 * copies that were read replace the originals before the scene checks. layers() is shared with
 * LayersPageTest, which puts the same three layers on a served page.
 */
package Platform.map;

import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;
import app.expr.eval.ValueList;
import app.format.StandardFormat;
import app.serial.ObjectSerializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tordania.battle.BattleStage;
import tordania.scene.BattleScreen;
import tordania.scene.SceneHarness;
import tordania.scene2.CryptScene;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The hunt, tent and unit battle layers as a page carries them: written and read by
 * ObjectSerializer under ids 38 to 40 (the class slots the game bridge fills), each opening its
 * scene as it is read.
 */
@RunWith(RobolectricTestRunner.class)
public class SceneLayersTest {

	private static byte[] write(SceneData layer) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectSerializer.write(new VersionedWriter(bytes, SceneHarness.VERSION), layer);
		return bytes.toByteArray();
	}

	private static SceneData read(byte[] bytes) throws Exception {
		return (SceneData) ObjectSerializer.read(new VersionedReader(new ByteArrayInputStream(bytes), SceneHarness.VERSION), StandardFormat.PRESET_1);
	}

	/**
	 * Builds a ValueList of ints in argument order.
	 */
	private static ValueList ints(int... values) {
		ValueList list = new ValueList();
		for (int value : values) {
			list.addInt(value);
		}
		return list;
	}

	/**
	 * The hunt, tent level and unit battle layers as the server fills them.
	 */
	static SceneData[] layers() {
		SceneData hunt = new NullLayer();
		hunt.values = ints(10, 10, 2, 3);
		// The hunt ends up with four ints and then a null entry, five values in all.
		hunt.values.add(null);
		SceneData tent = new SpriteLayer();
		// level 2, one slot of type 0
		tent.values = ints(2);
		tent.rows.add(ints(0));
		SceneData battle = new ParticleLayer();
		// Values 11 and 12 sit at indexes 1 and 2, where the test reads them back with getInt.
		battle.values = ints(1, 11, 12, 1);
		return new SceneData[] { hunt, tent, battle };
	}

	@Test
	public void layersComeThroughTheCodecWithTheirScenes() throws Exception {
		SceneHarness.start();
		SceneData[] layers = layers();
		for (int i = 0; i < layers.length; i++) {
			byte[] bytes = write(layers[i]);
			// NullLayer writes 38 as its first byte, SpriteLayer 39 and ParticleLayer 40.
			assertEquals(38 + i, bytes[0]);
			SceneData read = read(bytes);
			assertSame(layers[i].getClass(), read.getClass());
			assertEquals(layers[i].getCount(), read.getCount());
			assertEquals(layers[i].getRowCount(), read.getRowCount());
			// Identical bytes on a second write show that reading kept every field.
			assertArrayEquals(bytes, write(read));
			layers[i] = read;
		}
		assertTrue(layers[0].input instanceof BattleScreen);
		assertSame(CryptScene.getInstance(), layers[1].input);
		// The tent's single slot of type 0 reads back with slot flag 1.
		assertEquals(1, layers[1].getSlotFlag(0));
		assertTrue(layers[2].input instanceof BattleStage);
		assertEquals(Arrays.asList(11, 12), Arrays.asList(layers[2].getInt(1), layers[2].getInt(2)));
	}
}
