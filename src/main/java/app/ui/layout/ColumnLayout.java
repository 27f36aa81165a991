/*
 * Stacks widgets vertically, giving each a height from size codes (percent of the available
 * height, autosize, fill-the-remainder or fixed pixels) that come from a layout string or a
 * versioned stream and are used cyclically. layout makes three passes over the same ViewList. The
 * first sizes every non-fill widget and sums their heights. The second assigns top and left
 * positions and sizes fill widgets from the height left over, and the third widens PGroup children
 * to a common width. When doit is set, the view's screen size is swapped for the inner area during
 * the call and restored in finally.
 */
package app.ui.layout;

import app.codec.CodecException;
import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;
import app.format.AlignStyle;
import app.expr.eval.Element2;
import app.views.ViewList;
import app.serial.AlignedWidget;
import app.serial.Widget;
import app.ui.widget2.PGroup;

import java.io.IOException;

public class ColumnLayout extends LayoutParser {
	/**
	 * Widget i uses entry i % length, so a short array repeats over a longer list of widgets.
	 */
	final int[] proportions;

	public ColumnLayout(VersionedReader in) throws IOException {
		int count = in.readVarInt();
		if (count <= 0) {
			throw new CodecException("layout.length=" + count);
		}
		// Allocation starts at no more than 64 entries and doubles, capped at count, only as
		// values arrive, so a large declared count is not allocated up front; the array ends with
		// exactly count entries, e.g. count 200 grows 64, 128, 200.
		int[] values = new int[Math.min(count, 64)];
		for (int i = 0; i < count; i++) {
			if (i == values.length) {
				int[] grown = new int[(int) Math.min((long) count, values.length * 2L)];
				System.arraycopy(values, 0, grown, 0, i);
				values = grown;
			}
			values[i] = in.readVarInt();
			if (values[i] < 0) {
				throw new CodecException("layout[i]=" + values[i]);
			}
		}
		proportions = values;
	}

	public ColumnLayout(String layout) {
		proportions = parseLayout(layout);
	}

	@Override
	public void layout(ViewList vector, AlignedWidget group, Element2 cCRC,
					   int dW, int dH, byte viewmode, boolean doit) {

		int cWidth = cCRC.view.screenWidth;
		int cHeight = cCRC.view.screenHeight;

		try {
			// Aligns the outer size (screen plus delta), then subtracts the delta again to get the
			// inner size the children share.
			dW = group.alignWidthValue(cWidth + dW) - dW;
			dH = group.alignHeightValue(cHeight + dH) - dH;

			if (doit) {
				cCRC.view.screenWidth = dW;
				cCRC.view.screenHeight = dH;
			}

			int i = 0;
			int y = 0;
			Widget widget = null;
			while (i < vector.getSize()) {
				widget=vector.getItem(i);

				final int px = proportions[i % proportions.length];
				int factor = 0;
				if (px <= 100) {
					if (widget instanceof AlignedWidget)
						((AlignedWidget) widget).setVerticalPercent(px);
					widget.handleEvent(cCRC);
					// Percent of the inner height, e.g. dH 300 and code 25 give 75 pixels.
					factor = (dH * px) / 100;
					y += factor;
				} else if (px == 101) {
					if(widget instanceof AlignedWidget)((AlignedWidget) widget).resetVerticalAlign();
					widget.handleEvent(cCRC);
					y += widget.getHeight();
				} else if (px == 102) {
					// filled with the remainder below
				} else if (px >= 110) {
					final int pixels = px - 110;
					if(widget instanceof AlignedWidget)((AlignedWidget) widget).setVerticalPixels(pixels);
					widget.handleEvent(cCRC);
					y += pixels;
				}

				i++;
			}

			// Height left for fill (102) widgets after all the others, clamped to 0 when they
			// already overflow dH.
			int remains = dH - y;
			if (remains < 0) {
				remains = 0;
			}

			int maxWidth = 0;
			y = 0;
			i = 0;
			while (i < vector.getSize()) {
				widget=vector.getItem(i);
				
				// Horizontal alignment applies only when wrap is off and the widget's container is
				// an AlignStyle: 1 right-aligns and 2 centres within the original screen width
				// cWidth, not within dW.
				if (wrap || widget.container==null || !(widget.container instanceof AlignStyle)) {
					widget.left2 = 0;
				} else {					
					AlignStyle alignStyle=(AlignStyle)widget.container;
					if (alignStyle.align == 0)
						widget.left2 = 0;
					else if (alignStyle.align == 1)
						widget.left2 = cWidth - widget.getWidth();
					else if (alignStyle.align == 2)
						widget.left2 = (cWidth-widget.getWidth())/2;
				}
				// Tops repeat the first pass's arithmetic so positions match the sizes given
				// there; a fill widget is sized only here, once remains is known.
				widget.top2 = y;

				final int py = proportions[i % proportions.length];
				final int yl;
				if (py <= 100) {
					yl = (dH * py) / 100;
				} else if (py == 101) {
					yl = widget.getHeight();
				} else if (py == 102) {
					if(widget instanceof AlignedWidget)((AlignedWidget) widget).setVerticalPixels(remains);
					widget.handleEvent(cCRC);
					yl = remains;
				} else {
					yl = py - 110;
				}
				y += yl;
				maxWidth = widget.getWidth() > maxWidth ? widget.getWidth() : maxWidth;
				i++;
			}

			// Unless the group starts horizontally, PGroup children are widened to the full inner
			// width rather than to the widest child.
			maxWidth = group.isHorizontalStart() ? maxWidth : dW;

			// change horizontal size of the groups
			i = 0;
			while (i < vector.getSize()) {
				widget = vector.getItem(i);

				if(widget instanceof PGroup){
					PGroup Layout=(PGroup)widget;

					Layout.width3=maxWidth;
					if(Layout.width3>0&&Layout.height4>0){
						// The alignment is saved before the pixel setters and put back after
						// handleEvent.
						int alignmentH = Layout.getHorizontalAlign();
						int alignmentV = Layout.getVerticalAlign();
						Layout.setHorizontalPixels(Layout.width3);
						Layout.setVerticalPixels(Layout.height4);
						Layout.handleEvent(cCRC);
						Layout.setAlignment(alignmentH, alignmentV);
					}
				}
				i++;
			}
			this.width=maxWidth;
			// Height comes from the last widget's bottom edge, or 0 when the list is
			// empty.
			this.height=widget==null?0:widget.getBottom();
			if(width<minWidth)width=minWidth;
			if(height<minHeight)height=minHeight;
			return;
		} finally {
			// Restores the screen size saved on entry, including when a widget call throws.
			if (doit) {
				cCRC.view.screenWidth = cWidth;
				cCRC.view.screenHeight = cHeight;
			}
		}
	}

	@Override
	public void writeFields(VersionedWriter out) throws IOException {
		// Writes the length and then each code, in the order the stream constructor reads them.
		out.writeVarInt(proportions.length);
		for (int i = 0; i < proportions.length; i++) {
			out.writeVarInt(proportions[i]);
		}
	}

	public int getCount() {
		return proportions.length;
	}
}
