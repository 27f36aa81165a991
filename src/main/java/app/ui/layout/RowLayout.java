/*
 * Lays widgets out left to right, giving each a width from the same cyclic size codes as the
 * column layout. The first pass passes each non-fill widget its width through the view's
 * screenWidth before calling handleEvent, and it tracks the width left over. The second pass
 * places widgets at a running x, sizes fill widgets with that leftover width and finds the tallest
 * widget. The third pass gives PGroup children a common height, with a vertical offset from their
 * alignment. screenWidth is always restored in finally, but screenHeight only when doit is set.
 */
package app.ui.layout;

import app.codec.CodecException;
import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;
import app.expr.eval.Element2;
import app.views.ViewList;
import app.serial.AlignedWidget;
import app.serial.Widget;
import app.ui.widget2.PGroup;

import java.io.IOException;

public class RowLayout extends LayoutParser {
	/**
	 * Widget i uses entry i % length, as in the column layout.
	 */
	final int[] proportions;

	public RowLayout(VersionedReader in) throws IOException {
		int count = in.readVarInt();
		if (count <= 0) {
			throw new CodecException("layout.length=" + count);
		}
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

	public RowLayout(String layout) {
		proportions = parseLayout(layout);
	}

	@Override
	public void layout(ViewList vector, AlignedWidget group,
                       Element2 CoreCRC, int dW, int dH, byte viewmode, boolean doit) {
		final int cWidth = CoreCRC.view.screenWidth;
		final int cHeight = CoreCRC.view.screenHeight;
		try {
			dW = group.alignWidthValue(cWidth + dW) - dW;
			dH = group.alignHeightValue(cHeight + dH) - dH;
			if (doit) {
				CoreCRC.view.screenWidth = dW;
				CoreCRC.view.screenHeight = dH;
			}

			group.isVerticalStart();

			int i = 0;
			Widget widget = null;
			// Width still free for later autosize and fill widgets; e.g. dW 400 with a 25% widget
			// leaves 300 for an autosize widget that follows.
			int remains = dW;
			while (i < vector.getSize()) {
				widget = vector.getItem(i);
				final int px = proportions[i % proportions.length];
				int factor = 0;
				if (px <= 100) {
					factor = (dW * px) / 100;
					// screenWidth carries the width offered to the widget, and it is changed here
					// even when doit is false, which is why finally restores it in both branches.
					CoreCRC.view.screenWidth = factor;
					if(widget instanceof AlignedWidget){
						((AlignedWidget) widget).fillHorizontal();
					}
					widget.handleEvent(CoreCRC);
				} else if (px == 101) {
					CoreCRC.view.screenWidth = remains;
					if(widget instanceof AlignedWidget){
						((AlignedWidget) widget).resetHorizontalAlign();
					}
					widget.handleEvent(CoreCRC);
					// An autosize widget is offered everything still free and then uses up the
					// width it reports.
					factor = widget.getWidth();
				} else if (px >= 110) {
					final int pixels = px - 110;
					CoreCRC.view.screenWidth = pixels;
					if(widget instanceof AlignedWidget){
						((AlignedWidget) widget).fillHorizontal();
					}
					widget.handleEvent(CoreCRC);
					factor = pixels;
				}
				remains -= factor;
				if (remains < 0) {
					remains = 0;
				}
				i++;
			}

			i = 0;
			int x = 0;
			int maxh = 0;
			while (i < vector.getSize()) {
				widget = vector.getItem(i);
				widget.left2 = x;
				// Vertical placement inside a PGroup applies only when wrap is off: 0 top, 1
				// centre and anything else bottom, measured against the group's height.
				if (wrap || !(group instanceof PGroup)) {
					widget.top2 = 0;
				} else {				
					PGroup Layout=(PGroup)group;
					
					if (Layout.align == 0) {
						widget.top2 = 0;
					} else if (Layout.align == 1)
						widget.top2 = (Layout.getHeight() - widget.getHeight()) / 2;
					else
						widget.top2 = Layout.getHeight() - widget.getHeight();
					}
				final int px = proportions[i % proportions.length];
				final int xl;
				boolean bw=widget instanceof AlignedWidget; 
				if (px <= 100) {
					xl = (px * dW) / 100;
				} else if (px == 101) {
					xl = widget.getWidth();
				} else if (px == 102) {
					// Fill widgets get whatever the first pass left, which is 0 when the other
					// widgets already overflow dW.
					xl = remains;
					CoreCRC.view.screenWidth = remains;
					if(bw)((AlignedWidget) widget).fillHorizontal();
					widget.handleEvent(CoreCRC);
				} else {
					xl = px - 110;
				}
				x += xl;

				maxh = widget.getHeight() > maxh ? widget.getHeight() : maxh;
				i++;
			}
			// Unless the group starts vertically, the row takes the full inner height.
			if (!group.isVerticalStart()) {
				maxh = dH;
			}

			i = 0;

			while (i < vector.getSize()) {
				widget = vector.getItem(i);

				if(widget instanceof PGroup){
					PGroup Layout=(PGroup)widget;
					
					// Difference between the row height and the child's height, split by alignment
					// (top none, centre half, bottom all), after which the child takes the full
					// row height.
					int adj = maxh - Layout.height4;

					switch (Layout.align) {
					case 0:// ALIGN_TOP
						Layout.verticalOffset = 0;
						break;
					case 1:// CENTER
						Layout.verticalOffset = adj / 2;
						break;
					case 2:// ALIGN_BOTTOM
						Layout.verticalOffset = adj;
						break;
					default:
						break;
					}

					Layout.height4 = maxh;
				}
				i++;
			}
			// Width comes from the last widget's right edge, or 0 when the list is empty.
			this.width=(widget == null ? 0 : widget.getRight());
			this.height=(maxh);
			if(this.width<this.minWidth) this.width=this.minWidth;
			if(this.height<this.minHeight) this.height=this.minHeight;
		} finally {
			if (doit) {
				CoreCRC.view.screenWidth = cWidth;
				CoreCRC.view.screenHeight = cHeight;
			} else {
				CoreCRC.view.screenWidth = cWidth;
			}
		}
	}

	@Override
	public void writeFields(VersionedWriter out) throws IOException {
		out.writeVarInt(proportions.length);
		for (int i = 0; i < proportions.length; i++) {
			out.writeVarInt(proportions[i]);
		}
	}

	public int getCount() {
		return proportions.length;
	}
}
