/*
 * Runs world map pieces inside a map opened through SceneHarness.readMap. GL is shadowed by
 * GLRecorder, so each draw call lands in drawCounts and can be counted. The tests count draws per
 * frame for server marks and unmarks, and check where LandscapePicker and MapOverlay place their
 * sprites. They also tap and drag the sector overlay, click the selection menu's title, and build
 * a sector on a landscape world. setUp keeps the MapScreen and its WorldScreen input for the tests
 * to drive.
 */
package tordania.hud;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import Platform.map.MapScreen;
import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;
import app.event.ActionCodes;
import app.expr.eval.Element2;
import app.expr.eval.PropertyMap;
import app.expr.eval.ValueList;
import app.format.StandardFormat;
import app.frame.Frame;
import app.game.GameMain;
import app.ui.widget.ToggleWidget;
import app.ui.widget2.PGroup;
import tordania.core.GLRecorder;
import tordania.effect.Renderable;
import tordania.math.Axis;
import tordania.scene.Scene;
import tordania.scene.SceneHarness;
import tordania.scene.WorldScreen;

/** The world map's pieces inside a world map the server opened: marks, menu, sector map. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { GLRecorder.GL.class, GLRecorder.GL10.class, GLRecorder.Etc.class, GLRecorder.Utils.class })
public class WorldMapTest {
	private MapScreen map;
	private WorldScreen world;

	@Before
	public void setUp() throws Exception {
		SceneHarness.start();
		map = SceneHarness.readMap(ActionCodes.encode("GT1ST3"), SceneHarness.world(0, 0));
		world = (WorldScreen) map.input;
	}

	// Clears the recorder, renders one frame of the world, and returns how many draw calls that
	// frame made.
	private int drawsOfAFrame() {
		GLRecorder.clear();
		world.onRender(MapScreen.renderContext.gl);
		return GLRecorder.drawCounts.size();
	}

	private static ValueList ints(int... values) {
		ValueList list = new ValueList();
		for (int v : values) list.addInt(v);
		return list;
	}

	@Test
	public void cellsTheServerMarksAreDrawnUntilUnmarked() {
		// A first frame is rendered and ignored, so the baseline comes from a frame after the
		// first.
		drawsOfAFrame();
		int plain = drawsOfAFrame();
		world.onMessage(new Element2(0, Scene.MSG_CMRMRK, ints(2, 3, 4)));
		world.onMessage(new Element2(0, Scene.MSG_CMRMRK, ints(2, 5, 4)));
		// Two distinct marked cells add two draws.
		assertEquals(plain + 2, drawsOfAFrame());
		world.onMessage(new Element2(0, Scene.MSG_CMRUMK, ints(2, 3, 4)));
		// Unmarking a marked cell removes one draw; unmarking (9, 9), which was never marked,
		// changes nothing.
		world.onMessage(new Element2(0, Scene.MSG_CMRUMK, ints(2, 9, 9)));
		assertEquals(plain + 1, drawsOfAFrame());
		// resetOverlay clears the remaining mark and returns the count to the baseline.
		world.resetOverlay();
		assertEquals(plain, drawsOfAFrame());
	}

	@SuppressWarnings("unchecked")
	@Test
	public void landscapeMarksStayAlignedAfterAnUnmarkAndTheFogDraws() throws Exception {
		// the landscape board's keyed tiles, as its landscape layout sets them
		tordania.board.layout.BoardLayout.initKeyedTiles(tordania.scene.WaterfallLevel.boardSize.x, tordania.scene.WaterfallLevel.boardSize.y);
		LandscapePicker picker = new LandscapePicker(1, 1);
		// Two marks are made and the first is removed, so the remaining mark must now be entry 0
		// of shownMarks at key 47's position.
		picker.mark(200);
		picker.mark(47);
		picker.unmark(200);
		GLRecorder.clear();
		picker.render(MapScreen.renderContext.gl, new tordania.camera.PerspectiveCamera(), new tordania.light.DirectionalLight());
		// the mark left, in both its passes, where key 47 (x 2, z 3) lies
		assertEquals(2, GLRecorder.drawCounts.size());
		tordania.transform.Transform shown = ((List<tordania.transform.Transform>) CastlePiecesTest.field(picker, "shownMarks")).get(0);
		// Expected X is (3 + 2 - 14) times boardSize.x, which is -9 board widths.
		assertEquals((3 + 2 - 14) * tordania.scene.WaterfallLevel.boardSize.x, shown.getPosition(Axis.X), 1e-4f);
		GLRecorder.clear();
		new FogEffect().render(MapScreen.renderContext.gl, new tordania.camera.PerspectiveCamera(), new tordania.light.DirectionalLight());
		// The fog renders in a single draw call.
		assertEquals(1, GLRecorder.drawCounts.size());
	}

	/** A frame of the given size whose cells (index, type pairs) hold objects. */
	private static Frame frame(int left, int top, int width, int height, int... cells) throws Exception {
		// One bit per cell, rounded up to whole bytes; a 3 by 2 frame needs (6 + 7) / 8 = 1 byte.
		byte[] header = new byte[(width * height + 7) / 8];
		byte[] payload = new byte[cells.length / 2];
		for (int i = 0; i < cells.length; i += 2) {
			// Cell index i sets bit i % 8 of byte i / 8, so cell 4 sets bit 4 of byte 0. Its type
			// goes into the next payload byte.
			header[cells[i] / 8] |= 1 << (cells[i] % 8);
			payload[i / 2] = (byte) cells[i + 1];
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		VersionedWriter w = new VersionedWriter(bytes, SceneHarness.VERSION);
		// Fields go in the order Frame.readFields reads them: an int, the name, left, top, width,
		// height, a byte, then the bitmask and the types, each preceded by a short length.
		w.writeInt(1);
		w.writeString("sector");
		for (int v : new int[] { left, top, width, height }) w.writeInt(v);
		w.writeByte((byte) 0);
		w.writeShort((short) header.length);
		w.writeRaw(header);
		w.writeShort((short) payload.length);
		w.writeRaw(payload);
		Frame frame = new Frame();
		frame.readFields(new VersionedReader(new ByteArrayInputStream(bytes.toByteArray()), SceneHarness.VERSION));
		return frame;
	}

	@SuppressWarnings("unchecked")
	@Test
	public void sectorMapPlacesItsCellsFiltersByButtonAndDragsToTheNextSector() throws Exception {
		// a 3 x 2 frame: a castle, a forest, and an army at column 1 of row 1 (cell 4)
		MapOverlay overlay = new MapOverlay(frame(0, 0, 3, 2, 0, 2, 1, 11, 4, 28), 0, 0);
		List<Renderable> extras = (List<Renderable>) CastlePiecesTest.field(overlay, "extraSprites");
		Renderable army = extras.get(0);
		// The army's expected position is column 1 plus the left edge 9.5, minus half a sector
		// width, plus half a cell. It sits in row 1, column 1, so X and Z come out equal.
		float left = 10 - 0.5f, half = SectorRenderer.getSectorWidth() * 0.5f;
		assertEquals(1 + left - half + 0.5f, army.getTransform().getPosition(Axis.X), 1e-4f);
		assertEquals(1 + left - half + 0.5f, army.getTransform().getPosition(Axis.Z), 1e-4f);

		// castle and forest batches, the army, then the four filter buttons
		GLRecorder.clear();
		overlay.render(MapScreen.renderContext.gl, new tordania.camera.PerspectiveCamera(), new tordania.light.DirectionalLight());
		int all = GLRecorder.drawCounts.size();
		// Three batches (castle, forest, army) plus four buttons make seven draws.
		assertEquals(3 + 4, all);
		// the forest button (second of the row) leaves only the forests and the buttons
		Renderable[] buttons = (Renderable[]) CastlePiecesTest.field(overlay, "buttons");
		float tile = (Float) CastlePiecesTest.field(overlay, "tileSize");
		// The tap lands inside the second button, 0.4 of a tile right of its centre.
		overlay.onTap(buttons[1].getTransform().getPosition(Axis.X) + tile * 0.4f, buttons[1].getTransform().getPosition(Axis.Z));
		GLRecorder.clear();
		overlay.render(MapScreen.renderContext.gl, new tordania.camera.PerspectiveCamera(), new tordania.light.DirectionalLight());
		assertEquals(1 + 1 + 4, GLRecorder.drawCounts.size());
		overlay.onTap(buttons[1].getTransform().getPosition(Axis.X), buttons[1].getTransform().getPosition(Axis.Z));

		// a drag of a quarter screen to the right moves the map a sector on, inside the world
		overlay.reset();
		overlay.onDrag(400, 10);
		overlay.onDrag(100, 0);
		assertTrue(MapOverlay.isMoved());
		// The drag leaves the world origin's x at exactly one sector width, with y unchanged.
		assertEquals(SectorRenderer.getSectorWidth(), world.getOrigin().x, 0f);
		assertEquals(0f, world.getOrigin().y, 0f);
		// past the world's edge it stays
		overlay.reset();
		// An upward drag from origin y 0 would leave the world, so the origin stays put and
		// isMoved reports false.
		overlay.onDrag(0, -500);
		overlay.onDrag(0, -100);
		assertFalse(MapOverlay.isMoved());
		assertEquals(0f, world.getOrigin().y, 0f);
	}

	@Test
	public void menuTitleClickHitsXAgainstWidthAndYAgainstHeight() throws Exception {
		ScrollMenu menu = world.getSelectionManager();
		// The menu gets an owner widget before its buttons load.
		menu.setOwner(new ToggleWidget(StandardFormat.PRESET_1));
		PGroup title = new PGroup(StandardFormat.PRESET_1);
		// The title is 600 wide (width3) and 100 high (height); the clicks below are tested
		// against these.
		title.width3 = 600;
		title.height = 100;
		PropertyMap properties = new PropertyMap();
		properties.put("btns", new ValueList());
		properties.put("title", title);
		menu.loadButtons(properties);
		GameMain game = GameMain.instance;
		// endBusy clears the busy flag, so the assert below can see the send set it again.
		game.endBusy();
		// At (50, 300), x is inside 600 but y is past 100, so the click misses and nothing is
		// sent. Comparing y against the width instead would wrongly hit here.
		assertFalse(click(menu, 50, 300));
		assertTrue(SceneHarness.sent.isEmpty());
		// (500, 50) is inside both bounds, so it sends ACTION_STFRAM and marks the game busy.
		assertTrue(click(menu, 500, 50));
		assertEquals(ActionCodes.ACTION_STFRAM, SceneHarness.sent.get(0).code);
		assertTrue(game.isBusy());
	}

	@Test
	public void landscapeSectorWithCountsTakesAProgressOnASwappedWorld() throws Exception {
		world.sceneType = 1;
		// Portrait is static state shared by later tests, so the finally block sets it back to
		// true.
		tordania.scene.WaterfallLevel.setPortrait(false);
		try {
			SectorRenderer sector = new SectorRenderer(0, 0, 0, "s", new tordania.transform.PointRotationY(), 0);
			sector.setTimerCounts(0, 3, 0);
			sector.setProgress(40f);
			// On this swapped world, counts and a progress value leave the progressBar field null.
			assertNull(CastlePiecesTest.field(sector, "progressBar"));
		} finally {
			tordania.scene.WaterfallLevel.setPortrait(true);
		}
	}

	private static boolean click(ScrollMenu menu, int x, int y) {
		// pointerX and pointerY are static, so the click position is set there before update reads
		// it.
		GameMain.pointerX = x;
		GameMain.pointerY = y;
		GameMain game = GameMain.instance;
		return menu.update(new Element2(game, ActionCodes.ACTION_UNDERSCORE_VIS, ActionCodes.ACTION_MCLICK, game.screen));
	}
}
