/*
 * Draws a countdown label at a world position projected onto the screen, with all instances
 * sharing one static style.
 */
package tordania.effect;

import app.expr.eval.Element2;
import app.format.BorderStyle;
import app.format.SimpleFormat;
import app.widget.Countdown;

import tordania.camera.Camera;

/**
 * A countdown label anchored to a world position.
 */
class PositionedLabel {
	protected final static SimpleFormat labelStyle = new SimpleFormat("bold.otf", false, false, false, false, 0xDDDD00, 1, (byte) 0, (byte) 0);

	public Countdown          text;
	public float              x;
	public float              y;

	static {
		labelStyle.indent        = 0;
		labelStyle.marginLeft  = 2;
		labelStyle.marginRight = 2;
		labelStyle.borderType  = BorderStyle.NORMAL;
		labelStyle.spaceBefore = 0;
	}

	public PositionedLabel(long time, float tx, float tz) {
		this.text = new Countdown(time);
		this.text.container = labelStyle;
		this.x    = tx;
		this.y    = tz;
	}

	public void draw(Element2 c, float camX, float camZ, float distance, float fxAlpha) {
		// Scale is (2 - fxAlpha) / 2: alpha 1 gives half size, alpha 0 full size.
		labelStyle.scale = ((1f-fxAlpha+1f)*0.5f);
		int px = (int) ((x-camX)*distance -(text.getWidth()*0.5f));
		int py = (int) ((y-camZ+0.35f)*distance);
		// Only labels past the right or bottom edge are skipped; positions left of or above the
		// screen still go through.
		if (px >= Camera.getViewport()[2] ||
				py >= Camera.getViewport()[3]) {
			return;
		}
		// The countdown handles the event only when its smiley override is positive.
		if (text != null && text.getSmileyOverride() > 0) {
			text.left2 = px;
			text.top2 = py;
			text.handleEvent(c);
		}
	}
}
