/*
 * Checks the wall preview from end to end. A FrameWidget of kind 22 is written and read back at
 * format version 70, given a layout event carrying the screen height, and painted until its
 * BuildingScene reports full load progress. The scene must hold the wall sprite for the current
 * wall level. One more paint must render it into an offscreen frame whose requested width is the
 * widget's width3 rounded up to a power of two.
 */
package Platform.map;

import Platform.Browser.C_Canvas;

import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;
import app.event.ActionCodes;
import app.expr.eval.Element2;
import app.format.StandardFormat;
import app.game.GameMain;

import graphics.texture.TextureBase;
import graphics.texture.TextureFrame;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tordania.core.AppContext;
import tordania.scene.BuildingScene;
import tordania.scene.CastleScreen;
import tordania.scene.Scene;
import tordania.scene.SceneHarness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The building preview: the page's frame widget renders its building into a texture and shows it. */
@RunWith(RobolectricTestRunner.class)
public class FrameWidgetTest {

	/**
	 * Reads a private field by reflection, walking up the superclasses until one declares it. If
	 * none does, getSuperclass reaches null and the next lookup throws NullPointerException.
	 */
	private static Object field(Class<?> owner, Object of, String name) throws Exception {
		try {
			Field f = owner.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(of);
		} catch (NoSuchFieldException e) {
			return field(owner.getSuperclass(), of, name);
		}
	}

	@Test
	public void wallPreviewRendersOffscreenAtItsLaidOutSize() throws Exception {
		SceneHarness.start();
		GameMain game = GameMain.instance;
		// the wall (22) at level 0, framed, as version 70 writes it
		FrameWidget written = new FrameWidget(StandardFormat.PRESET_1);
		written.kind = 22;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		written.writeFields(new VersionedWriter(bytes, (byte) 70));
		FrameWidget widget = new FrameWidget(StandardFormat.PRESET_1);
		// The widget under test is the copy that was read back, so a field that writeFields and
		// readFields disagree on shows up below.
		widget.readFields(new VersionedReader(new ByteArrayInputStream(bytes.toByteArray()), (byte) 70));

		Element2 layout = new Element2(game, ActionCodes.ACTION_UNDERSCORE_ALL, ActionCodes.ACTION_ALL, null);
		layout.tag = C_Canvas.screenSize.y;
		widget.handleEvent(layout);
		// Up to 50 paints; glBuffer is null until the widget creates its scene, and loading may
		// take several paints.
		for (int i = 0; i < 50 && (widget.glBuffer == null || widget.glBuffer.getLoadProgress() < 1f); i++) {
			widget.handleEvent(new Element2(game, ActionCodes.ACTION_UNDERSCORE_VIS, ActionCodes.ACTION_PAINT, game.screen));
		}
		BuildingScene scene = widget.glBuffer;
		assertNotNull(scene);
		// Wall sprite ids start at 220, so wall level 2 expects sprite 222.
		assertSame(AppContext.getModels().getSprite(220 + CastleScreen.wallLevel), field(BuildingScene.class, scene, "buildingObject"));
		assertEquals(1f, scene.getLoadProgress(), 0f);
		// once loaded, the next paint draws it into the frame it shows, sized to the widget
		widget.handleEvent(new Element2(game, ActionCodes.ACTION_UNDERSCORE_VIS, ActionCodes.ACTION_PAINT, game.screen));
		TextureFrame frame = (TextureFrame) field(Scene.class, scene, "offscreenFrame");
		int size = (Integer) field(FrameWidget.class, widget, "width3");
		assertTrue(size > 0);
		// A width3 of 300 would request a frame 512 wide.
		assertEquals(TextureBase.nextPowerOfTwo(size), frame.requestedWidth);
		// handleStateChange must return the frame's t.
		assertEquals(frame.t, scene.handleStateChange());
	}
}
