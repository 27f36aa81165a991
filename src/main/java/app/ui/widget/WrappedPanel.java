/*
 * Wraps a locked BoardView, passing it every event translated to the panel's origin; a click opens
 * the inner view as a dialogue at the click point.
 */
package app.ui.widget;

import static app.event.ActionCodes.*;

import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;
import app.expr.eval.Element2;
import app.format.StandardFormat;
import app.format.Style;
import app.game.GameMain;
import app.ui.widget2.ScrollPane;
import app.view.BoardView;
import java.io.IOException;

public class WrappedPanel extends ScrollPane {

	private final BoardView inner = new BoardView();

	public WrappedPanel() {
		this(StandardFormat.PRESET_67);
	}

	@Override
	public String toString() {
		return "CLASS{26}";
	}

	public WrappedPanel(Style f1) {
		super(f1);
		this.inner.locked = true;
	}

	@Override
	public void handleEvent(Element2 e1) {
		e1.setPosition(left2, top2);
		try {
			if (e1.type == ACTION_MCLICK) {
				int cx = e1.getX();
				int cy = e1.getY();
				GameMain.addDialogue(this.inner, cx, cy);
			} else if (e1.type == ACTION_ALL) {
				width3 = super.alignedWidthOf(e1);
				// Layout gives the inner view the panel's aligned width and the view's screen
				// height, undone in finally, and the panel takes the inner view's height.
				Runnable undo = e1.moveBy(width3, e1.view.screenHeight);
				try {
					inner.handleInput(e1);
				} finally {
					undo.run();
				}
				height4 = inner.height4;
			} else if (e1.type == ACTION_PAINT) {
				// paint the inner view at this panel's origin
				int L = this.inner.left2;
				int T = this.inner.top2;
				// The inner view's own offsets are zeroed during paint so it draws at the panel
				// origin, then restored.
				this.inner.left2 = 0;
				this.inner.top2 = 0;
				inner.handleInput(e1);
				this.inner.left2 = L;
				this.inner.top2 = T;
			} else {
				inner.handleInput(e1);
			}
		} finally {
			e1.setPosition(-left2, -top2);
		}
	}

	@Override
	public void readFields(VersionedReader c1) throws java.io.IOException {
		super.readFields(c1);
		// Inner view fields follow the superclass fields in the stream.
		inner.readFields(c1);
	}

	@Override
	public void writeFields(VersionedWriter f1) throws IOException {
		super.writeFields(f1);
		inner.writeFields(f1);
	}

}
