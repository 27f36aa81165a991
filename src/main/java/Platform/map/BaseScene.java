/*
 * Forwards the browser's key, touch, pause and resume calls to the widget's scene. While no scene
 * is set, events are reported as not handled and pause and resume do nothing. Its width and height
 * come either from the base widget or from the alignment helpers applied to the screen size. It
 * adds alternateCode after the fields the base widget reads and writes.
 */
package Platform.map;

import Platform.Browser.C_Canvas;

import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;
import app.format.Style;
import app.ui.widget.ProgressBarBase;
import app.ui.widget2.PGroup;
import tordania.scene.Scene;

import android.view.KeyEvent;
import android.view.MotionEvent;

import java.io.IOException;

/**
 * Widget that shows a 3D scene inside a page. The browser hands it keys, touches and the pause
 * and resume of the activity, which it passes on to its scene.
 */
public abstract class BaseScene extends ProgressBarBase {

	/** The scene this widget shows; null until the widget's data has been read. */
	public Scene input = null;

	/** Slide-out menu over the scene; null while the page holds none. */
	public SelectionSlider listener = null;

	/** Code under which the page addresses this widget besides "_ALL". */
	public int alternateCode;

	/** Left and top of the slider's layout, set on each layout pass. */
	protected int a_x;
	protected int a_y;

	public BaseScene(Style style) {
		super(style);
	}

	/** Content shown over the scene, or null. */
	public abstract PGroup getSmileyOverride();

	/** The kind of scene: 1 the map screen, 2 a hunt or tent battle layer, 3 a unit battle. */
	public abstract int isEnabled();

	/** Whether the widget draws its own controls over the scene. */
	public boolean isOverlay() {
		// Default for scenes without controls of their own; subclasses that draw controls override
		// this together with onTouch.
		return false;
	}

	/** Whether a touch at this point falls on the widget's own controls. */
	public boolean onTouch(float touchX, float touchY) {
		// With the default of false every touch is left to the scene.
		return false;
	}

	/** The map fills the page. */
	protected void initLayout() {
		fillHorizontal();
		fillVertical();
	}

	/**
	 * A page lays the scene out at its alignment's share of the screen (the map: all of it, as
	 * initLayout sets); without an alignment the widget keeps its own size.
	 */
	@Override
	public int getWidth() {
		// The alignment helpers scale the full screen width; the height below does the same with
		// the screen height.
		return isHorizontalStart() ? super.getWidth() : alignWidthValue(C_Canvas.screenSize.x);
	}

	@Override
	public int getHeight() {
		return isVerticalStart() ? super.getHeight() : alignHeightValue(C_Canvas.screenSize.y);
	}

	/** No scene and no menu until the data arrives. */
	protected void initState() {
		input = null;
		listener = null;
	}

	public boolean onKeyEvent(KeyEvent event) {
		// Short-circuits, so a key that arrives before a scene exists is reported as not handled
		// instead of being passed on.
		return input != null && input.onKeyEvent(event);
	}

	public boolean onMotionEvent(MotionEvent event) {
		// Same rule as keys: no scene means the touch is not consumed and the browser may use it
		// elsewhere.
		return input != null && input.onMotionEvent(event);
	}

	public void onPause() {
		// Pause and resume are dropped silently while no scene is set; a scene set later is not
		// told about an earlier pause.
		if (input != null) {
			input.onPause();
		}
	}

	public void onResume() {
		if (input != null) {
			input.onResume();
		}
	}

	@Override
	public void readFields(VersionedReader reader) throws IOException {
		super.readFields(reader);
		// Read right after the base fields, and writeFields writes it in the same place; if the
		// two orders differed, every later field would be read from the wrong bytes.
		alternateCode = reader.readInt();
	}

	@Override
	public void writeFields(VersionedWriter writer) throws IOException {
		super.writeFields(writer);
		writer.writeInt(alternateCode);
	}
}
