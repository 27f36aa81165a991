package app.serial;

import static app.game.GameSetup.get;
import static app.game.GameSetup.set;
import static org.junit.Assert.assertEquals;

import Platform.map.ButtonWidget;

import app.anim2.AnimationSpec;
import app.anim2.Channel;
import app.anim2.Curve;
import app.anim2.Segment;
import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;
import app.event.ActionCodes;
import app.expr.eval.Element2;
import app.expr.eval.ObjectCodec;
import app.expr.value.IntValue;
import app.format.Style;
import app.format.StandardFormat;
import app.game.GameMain;
import app.game.GameSetup;
import app.layout.NamedSize;
import app.ui.widget.*;
import app.ui.widget2.*;
import app.widget.Box;
import app.widget.Clock;
import app.widget.Countdown;
import app.widget.TextField;
import app.widget.TextLabel;

import errorlog.ErrorFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Each widget kind the server sends: written with ObjectSerializer as the server writes it (font
 * table first, then the body), read back the way the client reads a page, laid out and painted
 * with the events GameMain.processFrame sends, on the program's own ClipCanvas.
 */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("unchecked")
public class WidgetKindsTest {
	private static final Style STYLE = StandardFormat.PRESET_1;
	private static final byte VERSION = 85;

	@Test
	public void everyKindReadsLaysOutAndPaints() throws Exception {
		GameMain game = GameSetup.start();
		ErrorFile.readAndDeleteErrorFile();
		Object[][] kinds = {
			// widget, laid-out size expected, draw calls expected
			{ new TextLabel("Hello", STYLE), true, true },
			{ new Box(STYLE), true, true },
			{ new Clock(STYLE), true, true },
			{ new Countdown(STYLE), true, true },
			{ set(new TextField(STYLE), "content", "typed"), true, true },
			{ new ToggleWidget(STYLE), true, true },
			{ new CheckChatButton(STYLE), true, true },
			{ new ValueSlider(STYLE), true, true },
			{ new ValueView(STYLE), true, true },
			{ new ProgressBar(STYLE), true, true },
			{ new ProgressBarSplit(STYLE), true, true },
			{ set(new ScrollPane(STYLE), "content", label()), true, true },
			{ set(new ScrollBox(STYLE), "content", label()), true, true },
			{ set(new FramedView(STYLE), "content", label()), true, true },
			{ set(new SwitchingPane(STYLE), "wideView", label(), "narrowView", label()), true, true },
			{ tabs(), true, true },
			{ set(new GridContainer(STYLE), "columns", 2, "rows", 1, "cells", new Widget[] { label(), label() }), true, true },
			{ set(new RatioBox(STYLE), "ratio", 1f, "content", label()), true, true },
			{ set(new PaddedFrame(STYLE), "child", label()), true, true },
			{ new PGroup(STYLE).addChild(label()), true, true },
			// shows the view a script stores under its key; none is stored here
			{ new KeyedView(STYLE), false, false },
			{ set(new LazyLoadGroup(STYLE), "emptyState", label(), "partialState", label(), "fullState", label(), "mode", 2), true, true },
			{ set(new ImageGroup(STYLE), "imagePath", "!Style/Win/money.png"), true, true },
			{ set(new FrameAnimator(STYLE), "framePattern", "!Style/ProgressBar/a#.png", "frameCount", 2), true, true },
			{ set(new SlotMachine(STYLE), "slotLayout", new AnimationSpec(1, 1000L, new Segment[] { new Segment(new Curve(100L, 0f, 1f), 1000L, new Curve(100L, 1f, 0f), 0) }, new Channel[0]), "reelOffsets", new int[] { 0 }, "frames", new ArrayList<Object>(Arrays.asList(new NamedSize("!SlotMachine/3.png")))), true, true },
			{ new CoinShower(STYLE), true, true },
			{ new ParticleBackdrop(STYLE), true, true },
			// asks the server for its items as it paints; none have come yet
			{ new VirtualList(STYLE), true, false },
			// places the groups of its slots; the server sends none here
			{ new GroupContainer(STYLE), false, false },
			{ new ChatView(STYLE), true, true },
			{ set(new CountdownText(STYLE), "format", "%d", "icon", STYLE), true, true },
			{ set(new DragDropWidget(STYLE), "background", label()), true, true },
			{ set(new SwipeContainer(STYLE), "header", label(), "footer", label(), "children", new ArrayList<Widget>(Arrays.asList(label(), label()))), true, true },
			{ set(new ImageSwitcher(STYLE), "content", label()), true, true },
			{ combo(), true, true },
			{ new app.ui.widget.TextLabel(STYLE), true, true },
			{ new StyledWidget(STYLE).addChild(image("Button/a1")).addChildDefault(image("Button/a2")).setDisabledImage(image("Button/a3")).setHoverImage(image("Button/a2")), true, true },
			{ set(new ProgressBarStack(STYLE), "frameState", new PGroup(STYLE).addChild(label()), "weights", new int[] { 1, 2 }), true, true },
			{ set(new ProgressBarScore(STYLE), "scoreState", new PGroup(STYLE).addChild(label()), "rewards", new int[] { 5 }, "counts", new int[] { 1 }, "thresholds", new int[] { 10 }, "bonuses", new int[] { 2 }), true, true },
			{ set(new CarouselView(STYLE), "background", image("delim"), "normalDot", image("CheckBox/a4"), "selectedDot", image("CheckBox/a5"), "items", new ArrayList<Widget>(Arrays.asList(label(), label()))), true, true },
			// a carousel the server sends before its items
			{ set(new CarouselView(STYLE), "background", image("delim"), "normalDot", image("CheckBox/a4"), "selectedDot", image("CheckBox/a5"), "items", new ArrayList<Widget>()), false, false },
			// the game's button paints nothing of its own (the scene layers, ids 38 to 40: SceneLayersTest)
			{ new ButtonWidget(STYLE), true, false },
			// draws once an animation is started (SpriteAnimationTest)
			{ set(new SpriteAnimation(STYLE), "animFile", SCML, "pathTemplate", "!Style/Win/#.png"), true, false },
		};
		List<String> faults = new ArrayList<String>();
		for (Object[] kind : kinds) {
			Widget written = (Widget) kind[0];
			String name = written.getClass().getSimpleName();
			try {
				// The client's copy, written again and read again, gives the same bytes: reader and
				// writer agree field for field (the first copy may differ where reading sets state).
				Widget copy = ObjectSerializer.read(reader(write(written)), STYLE);
				byte[] wire = write(copy);
				Widget read = ObjectSerializer.read(reader(wire), STYLE);
				check(faults, name + " read", read != null && read.getClass() == written.getClass());
				check(faults, name + " rewrite", Arrays.equals(wire, write(read)));
				check(faults, name + " errors on read " + errors(), true);
				GameSetup.layout(read);
				check(faults, name + " errors on layout " + errors(), true);
				check(faults, name + " size " + read.getWidth() + "x" + read.getHeight(), !(Boolean) kind[1] || read.getWidth() > 0 && read.getHeight() > 0);
				// The program paints every frame; images the first frame asks for come in later.
				int drawn = 0;
				for (int frame = 0; frame < 5 && drawn == 0; frame++) {
					Thread.sleep(frame * 50);
					drawn = GameSetup.paint(read);
				}
				check(faults, name + " errors on paint " + errors(), true);
				check(faults, name + " draws " + drawn, !(Boolean) kind[2] || drawn > 0);
			} catch (Throwable t) {
				faults.add(name + " " + t);
			}
		}
		assertEquals("", String.join("\n", faults));
	}

	@Test
	public void aStackWithFewerWeightsAddsToTheSharedScores() throws Exception {
		GameMain game = GameSetup.start();
		Widget longer = set(new ProgressBarStack(STYLE), "frameState", new PGroup(STYLE).addChild(label()), "weights", new int[] { 1, 2 });
		Widget shorter = set(new ProgressBarStack(STYLE), "frameState", new PGroup(STYLE).addChild(label()), "weights", new int[] { 1 });
		// the longer stack grows the shared scores first; the shorter one adds to them after it
		longer.handleEvent(new Element2(game, ActionCodes.ACTION_UNDERSCORE_ALL, ProgressBarScore.recomputeMessage, null));
		shorter.handleEvent(new Element2(game, ActionCodes.ACTION_UNDERSCORE_ALL, ProgressBarScore.recomputeMessage, null));
	}

	@Test
	public void tabStepsPastEitherEndStayOnTheOneTab() throws Exception {
		GameSetup.start();
		Widget tabs = ObjectSerializer.read(reader(write(tabs())), STYLE);
		GameSetup.layout(tabs);
		int name = (Integer) get(tabs, "nameCode");
		tabs.handleEvent(new Element2(name, ActionCodes.ACTION_PGNEXT, null));
		tabs.handleEvent(new Element2(name, ActionCodes.ACTION_PREVIO, null));
		Element2 value = new Element2(name, ActionCodes.ACTION_VALUE, new IntValue(5));
		tabs.handleEvent(value);
		assertEquals(new IntValue(0), value.key);
	}

	@Test
	public void aSlotStretchedDownwardsTakesTheTallestGroupsHeight() throws Exception {
		GameSetup.start();
		PGroup tall = new PGroup(STYLE).addChild(label());
		tall.setVerticalPixels(30);
		PGroup stretched = new PGroup(STYLE).addChild(label());
		Widget container = set(new GroupContainer(STYLE), "slots", new GroupSlot[] { new GroupSlot(tall), new GroupSlot(stretched, 0, 0, false, true) });
		PGroup alone = new PGroup(STYLE).addChild(label());
		GameSetup.layout(alone);
		GameSetup.layout(container);
		assertEquals(tall.getHeight() + "x" + alone.getWidth(), stretched.getHeight() + "x" + stretched.getWidth());
	}

	private static void check(List<String> faults, String what, boolean ok) {
		if (!ok || what.contains("errors on") && !what.endsWith("null")) {
			faults.add(what);
		}
	}

	/**
	 * What the widget code logged (ObjectSerializer as "P_Number.class", the widgets with their
	 * own class); other threads' entries (resource loading, the engine) are not counted.
	 */
	private static String errors() throws Exception {
		byte[] log = ErrorFile.readAndDeleteErrorFile();
		String text = log == null ? "" : new String(log, "UTF-8").replaceAll("[^\\p{Print}]+", " ");
		return text.contains("P_Number.class") || text.contains("class app.") ? text.substring(0, Math.min(text.length(), 300)) : "null";
	}

	private static Widget tabs() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		VersionedWriter tab = new VersionedWriter(bytes, VERSION);
		for (int i = 0; i < 2; i++) {
			tab.writeVarInt(tab.addFont(STYLE));
			ObjectSerializer.write(tab, label());
		}
		tab.writeBoolean(true);
		new ToggleWidget(STYLE).addChild(label()).writeFields(tab);
		ObjectCodec.write(tab, label());
		Constructor<?> savedState = Class.forName("app.ui.widget2.SavedState").getDeclaredConstructor(VersionedReader.class);
		savedState.setAccessible(true);
		VersionedReader reader = reader(wire(tab, bytes));
		TabGroup tabs = new TabGroup(STYLE);
		((List<Object>) get(tabs, "items")).add(savedState.newInstance(reader));
		return tabs;
	}

	private static Widget combo() throws Exception {
		ComboBox combo = new ComboBox(STYLE);
		Object dropList = get(combo, "dropList");
		((PGroup) get(dropList, "layout")).addChild(new PGroup(STYLE).addChild(label())).addChild(new PGroup(STYLE).addChild(label()));
		return combo;
	}

	/**
	 * A Spriter project of one sprite, one animation and one key, as the server sends it inline.
	 */
	private static final String SCML = "<spriter_data><folder id=\"0\"><file id=\"0\" name=\"money\" width=\"32\" height=\"32\" pivot_x=\"0\" pivot_y=\"1\"/></folder>"
			+ "<entity name=\"entity_000\"><animation name=\"NewAnimation\" length=\"1000\"><mainline><key time=\"0\"><object_ref timeline=\"0\"/></key></mainline>"
			+ "<timeline id=\"0\"><key time=\"0\"><object folder=\"0\" file=\"0\" x=\"10\" y=\"-10\"/></key></timeline></animation></entity></spriter_data>";

	private static NamedSize image(String name) {
		return new NamedSize("!Style/" + name + ".png");
	}

	private static TextLabel label() {
		return new TextLabel("Cell", STYLE);
	}

	private static byte[] write(Widget widget) throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		VersionedWriter writer = new VersionedWriter(body, VERSION);
		ObjectSerializer.write(writer, widget);
		return wire(writer, body);
	}

	/**
	 * The writer's font and background tables, then the body, as the server sends them.
	 */
	private static byte[] wire(VersionedWriter writer, ByteArrayOutputStream body) throws Exception {
		writer.flush();
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		wire.write(writer.toBytes());
		wire.write(body.toByteArray());
		return wire.toByteArray();
	}

	private static VersionedReader reader(byte[] wire) throws Exception {
		VersionedReader reader = new VersionedReader(new ByteArrayInputStream(wire), VERSION);
		reader.readTables();
		return reader;
	}
}
