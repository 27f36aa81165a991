/*
 * Exercises hunt pieces on their own after HudEngine.start. It covers a dragon built from a
 * serialized record, its idle and attack frame animations and their textures, and damage numbers
 * placed through a canvas that records text positions. It also checks the order of a hunter's
 * setup and a tent's effect on light intensity. dragonRecord writes ints with VersionedWriter and
 * reads them back with the same byte, so its value order must match what Element2.readFields
 * reads.
 */
package tordania.hud;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;
import app.expr.eval.ClipCanvas;
import app.format.Style;
import app.frame.Element2;
import tordania.core.AppContext;
import tordania.effect2.FrameAnimation;
import tordania.light.DirectionalLight;
import tordania.camera.PerspectiveCamera;
import tordania.transform.PointRotationY;

@RunWith(RobolectricTestRunner.class)
public class HuntBattleTest {

	/** Records where text is drawn instead of drawing it. */
	static class RecordingCanvas extends ClipCanvas {
		/**
		 * Positions are stored in the same order as texts, so drawn.get(i) is where texts.get(i)
		 * went.
		 */
		final List<float[]> drawn = new ArrayList<float[]>();
		final List<String> texts = new ArrayList<String>();
		RecordingCanvas() { super(0); }
		/**
		 * Style changes and translation are ignored, so only the raw drawString coordinates are
		 * recorded.
		 */
		@Override public void setTarget(Style style) { }
		@Override public void translate(float x, float y) { }
		@Override public void drawString(String text, int x, int y) {
			texts.add(text);
			drawn.add(new float[] { x, y });
		}
	}

	/** A dragon record as the server sends it: min x/y, hp, view, sizes, head and resist offsets. */
	static Element2 dragonRecord(int hp, int head) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		VersionedWriter out = new VersionedWriter(bytes, (byte) 90);
		int[] values = { 2, 3, hp, 2, 1, 1, head, 1, 0, 0, 0, 0, 1 };
		for (int v : values) out.writeInt(v);
		Element2 record = new Element2();
		// Reader and writer share the byte 90, so the fields come back as they were written.
		record.readFields(new VersionedReader(new ByteArrayInputStream(bytes.toByteArray()), (byte) 90));
		return record;
	}

	@Before
	public void setUp() {
		HudEngine.start();
	}

	@Test
	public void dragonAnimatesIdleAndAttack() throws Exception {
		HuntDragon dragon = new HuntDragon(dragonRecord(40, 2));
		// The idle animation is attached at construction and drives the dragon's texture.
		assertTrue(dragon.getRenderListener() instanceof FrameAnimation);
		FrameAnimation idle = (FrameAnimation) dragon.getRenderListener();
		// The idle cycle has 11 frames played forward then back: frames up to 5 use texture f, and
		// later ones use 11 - f, so frame 8 shows huntdragonidle3.
		assertEquals(11, idle.getFrameCount());
		idle.applyFrame();
		int f = idle.getFrame();
		assertEquals(AppContext.getTextures().getOrCreateId("huntdragonidle" + (f <= 5 ? f : 11 - f)), dragon.getMaterial().getTextureHandle());
		// startAttack replaces the render listener and at once shows the first attack texture.
		FrameAnimation attack = dragon.startAttack(0);
		assertSame(attack, dragon.getRenderListener());
		assertEquals(AppContext.getTextures().getOrCreateId("huntdragonattack00"), dragon.getMaterial().getTextureHandle());
		dragon.setTransform(new PointRotationY(2, 0, 3, 0));
		dragon.render(HudEngine.context.gl, new PerspectiveCamera(), new DirectionalLight());
		dragon.draw(HudEngine.context.gl, new PerspectiveCamera(), new DirectionalLight());
		// After a render and a draw, the Z position read back is -0.15. The damage-number test
		// below uses the same value for its vertical screen position.
		assertEquals(-0.15f, dragon.getTransform().getPosition(tordania.math.Axis.Z), 0f);
	}

	@Test
	public void damageNumbersFollowTheBoardScroll() throws Exception {
		Hunter hunter = new Hunter(null, 1, 5);
		hunter.moveTo(4, 6);
		HuntDragon dragon = new HuntDragon(dragonRecord(40, 0));
		dragon.setTransform(new PointRotationY(2, 0, 3, 0));
		DamageNumbers numbers = new DamageNumbers(hunter, dragon);
		numbers.addDamage(7, false);
		RecordingCanvas canvas = new RecordingCanvas();
		// RaceSequence.drawOverlay's call: the board scroll x and z, then the zoom.
		numbers.render(canvas, 1f, -1f, 100f);
		assertEquals("-7", canvas.texts.get(0));
		// x is (dragon x 2 minus scroll x 1) times zoom 100, which is 100. y is (-0.15 + 1) times
		// 100, which is 85, within 0.5.
		assertEquals((2 - 1f) * 100f, canvas.drawn.get(0)[0], 0.5f);
		assertEquals((-0.15f + 1f) * 100f, canvas.drawn.get(0)[1], 0.5f);
	}

	@Test
	public void hunterTakesAnEffectRightAfterConstruction() {
		Hunter hunter = new Hunter(null, 1, 5);
		// The effect is set straight after construction, before startHunt, and getAction still
		// reports null.
		hunter.setPendingEffect(new app.frame.RectRecord());
		assertNull(hunter.getAction());
		hunter.startHunt(2);
		hunter.moveTo(1.5f, 2.5f);
		assertEquals(1.5f, hunter.getRenderer().getTransform().getPosition(tordania.math.Axis.X), 0f);
		FrameAnimation attack = hunter.startAttack(0);
		// A hunter's attack has 14 frames, against the dragon's 11 idle frames.
		assertEquals(14, attack.getFrameCount());
	}

	@Test
	public void tentShineFadesTheSceneLight() {
		TentActor tent = new TentActor(2, 1, 0);
		tent.setTransform(new PointRotationY(1, 0, 1, 0));
		DirectionalLight light = new DirectionalLight();
		// The intensity starts far outside the expected range, so the assert shows that render
		// rewrote it.
		light.intensity = 5f;
		tent.render(HudEngine.context.gl, new PerspectiveCamera(), light);
		assertTrue("intensity " + light.intensity, light.intensity >= 0.1f && light.intensity <= 1.1f);
	}
}
