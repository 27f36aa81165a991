/*
 * Tests texture uploads against GLRecorder shadows, which record each upload as an int array read
 * here as name, mip level, width and height. setUp builds a plain activity, points the app context
 * and BitmapManager at it, resets the material scale to 1 and clears the recorder, so each test
 * starts with no uploads. The tests cover compressed textures with mips, a separate alpha texture
 * and scaling, reads from an expansion zip, bitmap, multi-bitmap and atlas textures, and
 * re-registering a removed material.
 */
package tordania.texture;

import android.app.Activity;

import com.garranor.BitmapManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import tordania.core.AppContext;
import tordania.core.ContextManager;
import tordania.core.GLRecorder;
import tordania.g.mesh.QuadMesh;
import tordania.material.MaterialManager;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { GLRecorder.GL.class, GLRecorder.GL10.class, GLRecorder.Etc.class, GLRecorder.Utils.class })
public class TextureTest {
	private Activity activity;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		AppContext.setActivity(activity);
		BitmapManager.setContext(activity);
		// The new ContextManager is not kept; only what its constructor does matters here.
		new ContextManager();
		// At scale 1 level 0 is uploaded; the first test switches to 2 to see it skipped.
		MaterialManager.scale = 1;
		GLRecorder.clear();
	}

	/** ETC1 with mips uploads every level; its alpha goes to a texture of its own; small screens skip level 0. */
	@Test
	public void compressedTextureUploadsItsMipsAndAlpha() {
		CompressedTexture texture = new CompressedTexture("aforttopleft", true, 10);
		int name = texture.prepare();
		List<int[]> levels = GLRecorder.uploadsOf(name);
		assertEquals(10, levels.size());
		for (int i = 0; i < 10; i++) {
			assertEquals(i, levels.get(i)[1]);
		}
		assertEquals(4, levels.get(0)[2]);
		assertEquals(1, levels.get(9)[2]);
		// The ten levels of the main texture plus one upload under another name make 11 in all;
		// that last one is the separate alpha texture.
		assertEquals(11, GLRecorder.textureUploads.size());
		assertNotEquals(name, GLRecorder.textureUploads.get(10)[0]);

		// After a context reset prepare must give a new name, and at scale 2 there are nine levels
		// starting 2 wide, one level fewer than before.
		ContextManager.onContextReset();
		MaterialManager.scale = 2;
		int again = texture.prepare();
		assertNotEquals(name, again);
		assertEquals(9, GLRecorder.uploadsOf(again).size());
		assertEquals(2, GLRecorder.uploadsOf(again).get(0)[2]);
	}

	/** Textures named in the expansion zip are read from it: single images, mip archives, masks. */
	@Test
	public void texturesLoadFromTheExpansionZip() throws Exception {
		final File obbDir = java.nio.file.Files.createTempDirectory("obb").toFile();
		// The wrapper's getObbDir returns the new temp folder, which is where the expansion file
		// is written below.
		BitmapManager.setContext(new android.content.ContextWrapper(activity) {
			@Override
			public File getObbDir() {
				return obbDir;
			}
		});
		// BitmapManager keeps the archive it opened first; an earlier test may have opened its own.
		java.lang.reflect.Field opened = BitmapManager.class.getDeclaredField("expansionFile");
		opened.setAccessible(true);
		opened.set(null, null);
		// The name uses BitmapManager's own expansion version, so it matches the file the loader
		// looks for.
		File obb = new File(obbDir, "main." + BitmapManager.getExpansionVersion() + "." + activity.getPackageName() + ".obb");
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(obb));
		put(zip, "data/zsingle.pkm", pkm(8, 4));
		ByteArrayOutputStream archive = new ByteArrayOutputStream();
		ZipOutputStream inner = new ZipOutputStream(archive);
		put(inner, "zmapped_mip_0.pkm", pkm(8, 8));
		put(inner, "zmapped_mip_1.pkm", pkm(4, 4));
		inner.close();
		// The mip archive is a zip nested as one entry of the outer zip, holding mip_0 at 8 by 8
		// and mip_1 at 4 by 4.
		put(zip, "data/zmapped.zip", archive.toByteArray());
		put(zip, "data/zthird.pkm", pkm(12, 12));
		zip.close();

		int single = new CompressedTexture("zsingle").enableAssets().prepare();
		// The single image uploads as level 0 at 8 by 4, the size written in its header.
		assertArrayEquals(new int[] { single, 0, 8, 4 }, GLRecorder.uploadsOf(single).get(0));
		int mapped = new CompressedTexture("zmapped", false, 2).enableFileMap().enableAssets().prepare();
		assertEquals(2, GLRecorder.uploadsOf(mapped).size());
		assertEquals(4, GLRecorder.uploadsOf(mapped).get(1)[2]);

		GLRecorder.clear();
		MaskedTexture masked = new MaskedTexture("zsingle", "zthird", "zsingle", 0, 0, 0).enableAssets();
		masked.prepare();
		// The second upload is 12 wide, like zthird, and the third is 8 wide, like zsingle,
		// matching the sizes given to pkm.
		assertEquals(3, GLRecorder.textureUploads.size());
		assertEquals(12, GLRecorder.textureUploads.get(1)[2]);
		assertEquals(8, GLRecorder.textureUploads.get(2)[2]);
	}

	/** Bitmaps from the drawables: one alone, several bound together, and several packed into one atlas. */
	@Test
	public void bitmapsMultiBitmapsAndAtlas() {
		BitmapTexture bitmap = new BitmapTexture("b1");
		int name = bitmap.prepare();
		assertArrayEquals(new int[] { name, 0, 16, 16 }, GLRecorder.uploadsOf(name).get(0));

		MultibitmapTexture multi = new MultibitmapTexture(new BitmapTexture("b2"));
		multi.addTexture(new CompressedTexture("wateretc"));
		GLRecorder.clear();
		multi.bind();
		assertEquals(2, GLRecorder.textureUploads.size());

		GroupTexture atlas = new GroupTexture(64, 64);
		QuadMesh first = new QuadMesh(1f, 1f, 1f, 1f, false);
		first.getMaterial().setTextureName("b1");
		QuadMesh second = new QuadMesh(1f, 1f, 1f, 1f, false);
		second.getMaterial().setTextureName("b2");
		atlas.addSprite(first);
		atlas.addSprite(second);
		// In a 64 by 64 atlas a span of 0.25 is 16 px, so the second quad must sit in the square
		// from x 16 to 32 and y 0 to 16.
		float[] uv = second.getFlags().texCoords.data;
		for (int i = 0; i < uv.length; i += 2) {
			assertTrue(uv[i] >= 0.25f && uv[i] <= 0.5f);
			assertTrue(uv[i + 1] >= 0f && uv[i + 1] <= 0.25f);
		}
		GLRecorder.clear();
		int packed = atlas.prepare();
		assertArrayEquals(new int[] { packed, 0, 64, 64 }, GLRecorder.uploadsOf(packed).get(0));
	}

	/** A material removed by id is registered afresh when its name is asked for again. */
	@Test
	public void removedMaterialIsRegisteredAgainByName() {
		MaterialManager materials = new MaterialManager();
		int id = materials.getOrCreateId("b1");
		materials.removeMaterial(id);
		int again = materials.getOrCreateId("b1");
		assertNotNull(materials.getMaterial(again));
		materials.selectMaterial(again);
		assertEquals(again, MaterialManager.currentId);
		materials.deselect(again);
	}

	private static byte[] pkm(int width, int height) {
		// Builds a 16-byte PKM header and a zero body of 8 bytes for each 4 by 4 block, rounding
		// sizes up to whole blocks; for example, 12 by 12 gives 9 blocks, 72 bytes, 88 in all.
		ByteBuffer b = ByteBuffer.allocate(16 + ((width + 3) / 4) * ((height + 3) / 4) * 8);
		b.put("PKM 10".getBytes()).putShort((short) 0).putShort((short) width).putShort((short) height);
		// Width and height appear twice, so both pairs of header fields hold the same size.
		b.putShort((short) width).putShort((short) height);
		return b.array();
	}

	private static void put(ZipOutputStream zip, String path, byte[] data) throws Exception {
		// Entries use the default compression, unlike SceneHarness, which stores them.
		zip.putNextEntry(new ZipEntry(path));
		zip.write(data);
		zip.closeEntry();
	}
}
