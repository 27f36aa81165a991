/*
 * Draws level and count labels with shield icons as a 2D overlay above board tiles, and renders a
 * list of scene nodes shared by all instances after the batch. Per-slot label text and state codes
 * are filled by setLevel, setLevelWithMax, applyStates or setStateArray. drawFrame paints them
 * only on paint events while the static flash flag is on. The pending and active node lists and
 * the flash flag are static, so every instance sees the same values.
 */
package tordania.effect;

import app.expr.eval.ClipCanvas;
import app.expr.eval.Element2;
import app.expr.eval.ValueList;
import app.event.ActionCodes;
import app.format.BorderStyle;
import app.format.SimpleFormat;
import app.layout.BlankSize;

import com.badlogic.gdx.backends.android.AndroidGL20;

import tordania.camera.Camera;
import tordania.culling.CullVolume;
import tordania.graphics.buffer.SceneNode;
import tordania.effect2.SmokeEmitter;
import tordania.light.Light;
import tordania.math.Axis;
import tordania.math.Vec2;
import tordania.scene.CastleScreen;
import tordania.scene.WaterfallLevel;
import tordania.board.layout.BoardLayout;
import tordania.board.layout.BuildStatus;
import tordania.transform.Transform;

import java.util.List;

public class LevelBadge extends BatchGroup {
	/**
	 * One style object serves all labels; the static block sets its layout and fixes labelHeight
	 * from it.
	 */
	public final static SimpleFormat     labelStyle            = new SimpleFormat("bold.otf", false, false, false, false, 0xDDDD00, 1, (byte) 0, (byte) 0);
	public final static int              labelHeight;
	private static final BlankSize[]     levelFrames           = new BlankSize[] {
		        //
		        new BlankSize("!Style/buildings/levels/zzz1.png"),
		        //
		        new BlankSize("!Style/buildings/levels/zzz2.png"),
		        //
		        new BlankSize("!Style/buildings/levels/zzz3.png"),
		        //
		        new BlankSize("!Style/buildings/levels/zzz4.png"),
		        //
		        new BlankSize("!Style/buildings/levels/zzz5.png") //
																};
	/**
	 * Indexed by the state codes from toStateCode: 0 gray, 1 red, 2 green, 3 yellow, going by the
	 * file names.
	 */
	public final static BlankSize[]      shieldIcons           = new BlankSize[] {
		        //
		        new BlankSize("!Style/buildings/levels/shieldgray.png"),
		        //
		        new BlankSize("!Style/buildings/levels/shieldred.png"),
		        //
		        new BlankSize("!Style/buildings/levels/shieldgreen.png"),
		        //
		        new BlankSize("!Style/buildings/levels/shieldyellow.png") //
																};
	/**
	 * Static, so a list set on any instance is drawn by all of them; drawGroups promotes
	 * pendingItems into this field.
	 */
	private static List                  activeItems;
	private static List                  pendingItems;
	private static boolean               flashOn               = false;
	static {
		labelStyle.scale = 0.6f;
		labelStyle.indent = 0;
		labelStyle.marginLeft  = 2;
		labelStyle.marginRight = 2;
		labelStyle.borderType  = BorderStyle.NORMAL;
		labelStyle.spaceBefore = 0;
		labelHeight = ClipCanvas.getLineHeight(labelStyle);
	}
	public SmokeEmitter        renderState;
	public int                           selectedIndex  = -1;
	private float[]                      projectionMatrix      = new float[16];
	private float[]                      modelViewMatrix       = new float[16];
	private float[]                      scratchVector        = new float[3];
	private float[]                      scratchMatrix        = new float[16];
	private Vec2                     anchor               = null;
	private String                       countText             = null;
	private int                          count                 = 0;
	private int                          maxCount              = 0;
	private byte                         stateOverride         = -1;
	private int                          reserved              = 0;
	private long                         startTime             = System.currentTimeMillis();
	private String[]                     labelTexts;
	private byte[]                       labelStates;

	public LevelBadge(int slotCount) {
		super(slotCount);
	}

	/**
	 * Maps a build status to a shield index; IN_PROGRESS and POSSIBLE_IMPROVE share code 2, and
	 * any unlisted status gets 0.
	 */
	public static byte toStateCode(BuildStatus status) {
		switch (status) {
		case DONT_BUILD:
			return 1;
		case DONT_HAVE_RESOURSE:
			return 3;
		case IN_PROGRESS:
		case POSSIBLE_IMPROVE:
			return 2;
		default:
			return 0;
		}
	}

	private void drawLabel(Element2 c, Camera camera, Vec2 pos, float tx, float tz, String text, int state) {
		// Without a 2D view there is nothing to draw on, so the label is skipped.
		ClipCanvas view2D = c.getView();
		if (view2D == null) {
			return;
		}
		int height = labelHeight;
		try {
			int textWidth = ClipCanvas.measureText(labelStyle, text);
			// The icon is a square at least as tall as one text line and widened to fit the text.
			int side = Math.max(textWidth, height);
			float centerX = camera.target.x;
			float centerZ = camera.target.z;
			float width = pos.x * 2;
			float depth = pos.y * 2;
			int screenWidth = Camera.getViewport()[2];
			int screenHeight = Camera.getViewport()[3];
			// map the world position to screen pixels relative to the camera target
			float left = tx - centerX;
			float top = tz - centerZ;
			// pos holds half the visible world extent, so the visible span is twice it. With
			// target x 10, pos.x 5 and screen width 800, a tile at x 12 gives (2+5)/10 = 0.7, so
			// px = 560.
			int px = (int) (((left + width * 0.5f) / width) * screenWidth);
			int py = (int) (((top + depth * 0.5f) / depth) * screenHeight);
			// Integer division runs first: side 30 or 31 both add 20 pixels.
			py = py + side / 3 * 2;
			float c2 = 0.5f;
			view2D.drawElementAt(shieldIcons[state], px - (int) (side * c2), py - side, side, side);
			img: {
				// A gray shield with a level of -1, 0 or 1 gets the icon but no number.
				if (state == 0 && (text.equals("-1") || text.equals("0") || text.equals("1"))) {
					break img;
				}
				int x = px - textWidth / 2;
				int y = py - height / 2;
				view2D.enabled = true;
				view2D.setTarget(labelStyle);
				view2D.drawText(text, x, y - (int) (side * 0.5f));
			}
		} finally {
			// Always turned off again, even when no text was drawn or drawing threw.
			view2D.enabled = false;
		}
	}

	private void drawGroups(AndroidGL20 gl, Camera camera, Light light) {
		// A list set by setPending takes effect only at the next draw.
		if (pendingItems != activeItems) {
			activeItems = pendingItems;
		}
		if (activeItems != null) {
			for (int i = 0; i < activeItems.size(); i++) {
				((SceneNode) activeItems.get(i)).render(gl, camera, light);
			}
		}
	}

	private void drawLevels(Element2 c, Camera camera, Vec2 size) {
		float oX = c.view.screen.getTravelX();
		float oY = c.view.screen.getTravelY();
		// Labels are placed in screen pixels, so the screen's current travel is undone here and
		// restored in the finally block.
		c.view.screen.translate(-oX, -oY);
		try {
			for (int i = 0; labelTexts != null && i < this.size; i++) {
				if (labelTexts[i] != null && labelTexts[i] != "") {
					drawLabel(c, camera, size, BoardLayout.getGridTile(i).getPosition(Axis.X) + CastleScreen.iconWidth * 0.05f, BoardLayout.getGridTile(i).getPosition(Axis.Z), labelTexts[i], labelStates[i]);
				}
			}
			if (anchor != null) {
				// Without an override, the anchor's shield is red (1) once count reaches maxCount
				// and green (2) before that.
				byte state = stateOverride;
				if (stateOverride == -1) {
					state = count == maxCount ? (byte) (1) : (byte) (2);
				}
				drawLabel(c, camera, size, anchor.x - (CastleScreen.iconWidth * 0.055f), anchor.y - CastleScreen.iconHeight * 0.2f, countText, state);
			}
		} finally {
			c.view.screen.translate(oX, oY);
		}
	}

	public static void toggleFlash() {
		LevelBadge.flashOn = !LevelBadge.flashOn;
	}

	public static boolean isFlash() {
		return flashOn;
	}

	public void setLevel(int index, byte state, int level) {
		// Arrays are created lazily at the group's size; index must be below that size.
		if (this.labelTexts == null) {
			this.labelTexts = new String[size];
		}
		if (this.labelStates == null) {
			this.labelStates = new byte[size];
		}
		// In portrait mode only the text changes and the stored state is left as it was.
		if (!WaterfallLevel.isPortrait()) {
			this.labelStates[index] = state;
		}
		this.labelTexts[index] = "" + level;
	}

	public void setLevelWithMax(int this_index, SceneNode value, Transform transform, CullVolume cullVolume, int level, int maxLevel) {
		setChild(this_index, value, transform, cullVolume);
		if (this.labelTexts == null) {
			this.labelTexts = new String[size];
		}
		if (this.labelStates == null) {
			this.labelStates = new byte[size];
		}
		this.labelTexts[this_index] = "" + level;
		if (!WaterfallLevel.isPortrait()) {
			// A max level of 1 or less gives gray; for example, level 3 of 5 gives green (2) and
			// level 5 of 5 gives red (1).
			if (maxLevel <= 1) {
				this.labelStates[this_index] = 0;
			} else if (level == maxLevel) {
				this.labelStates[this_index] = 1;
			} else {
				this.labelStates[this_index] = 2;
			}
		}
	}

	public void applyStates(ValueList values) {
		if (values == null) {
			return;
		}
		if (this.labelStates == null) {
			this.labelStates = new byte[size];
		}
		// Values come as index and status-code pairs; an index at or past size is skipped, and an
		// odd trailing value is ignored.
		for (int j = 0; j < values.size() - 1; j += 2) {
			if (values.getIntValue(j) < size) {
				this.labelStates[values.getIntValue(j)] = LevelBadge.toStateCode(BuildStatus.fromCode(values.getIntValue(j + 1)));
			}
		}
		// If the last pair starts with 606, its status also becomes the anchor label's state
		// override.
		if (values.getIntValue(values.size() - 2) == 606) {
			this.stateOverride = LevelBadge.toStateCode(BuildStatus.fromCode(values.getIntValue(values.size() - 1)));
		}
	}

	public void drawFrame(Element2 c, Camera camera, Vec2 size) {
		super.setStyle(c);
		// Labels are painted only on paint events and only while the shared flash flag is on.
		if (c.type == ActionCodes.ACTION_PAINT) {
			if (LevelBadge.flashOn) {
				drawLevels(c, camera, size);
			}
		}
	}

	public void copyFrom(LevelBadge other) {
		// Only anchor data is copied; the anchor Vec2 itself is shared, and per-slot labels and
		// the state override are not copied.
		this.anchor    = other.anchor;
		count          = other.count;
		maxCount       = other.maxCount;
		this.countText = other.countText;
	}

	public void setAnchor(Vec2 anchor, int count, int maxCount) {
		this.anchor    = anchor;
		this.count     = count;
		this.maxCount  = maxCount;
		this.countText = "" + count;
	}

	public void setPending(List artGroups) {
		pendingItems = artGroups;
	}

	public List getPending() {
		return pendingItems;
	}
	public void setStateArray(byte[] states) {
		// The array is adopted, not copied, and slots with no child are reset to 0; it must hold
		// at least size entries.
		this.labelStates = states;
		for (int i = 0; i < size; i++) {
			if (this.children[i] == null) {
				this.labelStates[i] = 0;
			}
		}
	}

	public void setMatrices(float[] projection, float[] view) {
		System.arraycopy(projection, 0, projectionMatrix, 0, 16);
		System.arraycopy(view,       0, modelViewMatrix , 0, 16);
	}

	@Override
	public void drawFrom(int screenOrientation, AndroidGL20 gl, Camera camera, Light light) {
		super.drawFrom(screenOrientation, gl, camera, light);
		drawGroups(gl, camera, light);
	}

	@Override public void render(AndroidGL20 gl, Camera camera, Light light) {
		// The smithy's smoke shows one frame per apply, so its emitter runs with every draw.
		if (renderState != null) renderState.apply(getTexture(selectedIndex));
		super.render(gl, camera, light);
		drawGroups(gl, camera, light);
	}
	public void advance() {
		// The new count also changes the anchor's default shield once it reaches maxCount.
		count++;
		this.countText = "" + count;
	}
	public byte[] getStates() {
		return this.labelStates;
	}
}
