/*
 * Flows widgets like words in a paragraph. Items are placed left to right with spacing based on
 * display density and wrap to a new line on overflow or at a Spacer. Each line is centred
 * vertically, then content shifts as a block for the vertical view mode and per line for right,
 * centre or justify alignment. Beforehand, text labels too wide for the area are split into head
 * and tail labels held in Slots, and these splits are undone whenever the available width changes.
 * The layout has no fields of its own, so its stream form is the tag alone.
 */
package app.ui.layout;

import android.util.Log;

import app.codec2.VersionedWriter;
import app.format.SimpleFormat;
import app.format.StandardFormat;
import app.format.Style;
import app.expr.eval.ClipCanvas;
import app.expr.eval.Element2;
import app.views.Slot;
import app.views.ViewList;
import app.serial.AlignedWidget;
import app.serial.Widget;
import app.ui.widget2.CanvasWidget;
import app.widget.Spacer;
import app.widget.TextLabel;

import java.util.Vector;

public class TextLayout extends Layout {
	/**
	 * Slots holding the split labels from the last rewrap, kept so that they can be joined back.
	 */
	private final Vector lines = new Vector();
	/**
	 * Width used by the last rewrap; the initial -100 makes the first call take the rejoin branch,
	 * which then has nothing to join.
	 */
	int lastWidth = -100;
	public int fontSize=20;

	// Splits text labels wider than vWidth; previous splits are joined back when the width changes
	private void rewrapLines(ViewList vector, int vWidth, ClipCanvas canvas) {
		// Rebuilds each stored split as one label from its head and tail text before new splits
		// are made for the new width.
		if (vWidth != lastWidth) {
			for (int i = lines.size() - 1; i >= 0; i--) {
				Slot slot = (Slot) lines.elementAt(i);
				TextLabel text = (TextLabel) slot.getHead();
				slot.setHead(new TextLabel(text.getSmileyOverride()
						+ ((TextLabel) slot.getTail()).getSmileyOverride(), text.container));
				slot.refresh();
			}
			lines.removeAllElements();
			lastWidth = vWidth;
		}

		for (int i = 0; i < vector.getSize(); i++) {
			final Widget widget = vector.getItem(i);
			if (!(widget instanceof TextLabel)) {
				continue;
			}

			if (widget.getWidth() <= vWidth) {
				continue;
			}

			final String text = ((TextLabel) widget).getSmileyOverride();
			SimpleFormat cResolved;
			if (widget.container != null) {

				cResolved = widget.container.resolve(canvas.resolver);

			} else {

				cResolved = StandardFormat.PRESET_1.resolve(canvas.resolver);
				System.out.println(">>>"+cResolved.toString());

			}
			// Grows a prefix from 3 characters until its measured width reaches vWidth or it
			// covers the whole text.
			int substrLen = 3;

			while (substrLen < text.length()) {
				String substr = text.substring(0, substrLen);
				int width = ClipCanvas.measureText((Style) cResolved, substr);
				if (width >= vWidth) {
					break;
				}
				substrLen++;
			}

			final int MIN_DELTA = 2;
			// Backs off two characters from the first prefix that reached the width, e.g. a
			// 12-character prefix reaching vWidth gives a 10-character head; lastFit is at least
			// 1, so texts of one character or none are left whole.
			int lastFit = substrLen - MIN_DELTA;
			if(lastFit>=text.length()){
				continue;
			}

			final Slot slot = vector.acquireSlot(i);

			slot.setHead(new TextLabel(text.substring(0, lastFit),
					widget.container));
			slot.setTail(new TextLabel(text.substring(lastFit),
					widget.container));
			lines.addElement(slot);
		}
	}

	@Override
	public void layout(ViewList vector, AlignedWidget group, Element2 cRC,
					   int dW, int dH, byte viewmode, boolean doit) {
		// Base spacing between items is a third of the display density, scaled per format below.
		this.fontSize=(int) (ClipCanvas.getDensity()/3);
		final int offsetW = dW;
		dW = group.alignWidthValue(cRC.view.screenWidth+ dW) - dW;
		dH = group.alignHeightValue(cRC.view.screenHeight+ dH) - dH;

		int cWidth = cRC.view.screenWidth;
		int cHeight = cRC.view.screenHeight;
		if (doit) {
			cRC.view.screenWidth = dW;
			cRC.view.screenHeight = dH;
		}

		try {
			vector.broadcast(cRC);
		} finally {
			if (doit) {
				cRC.view.screenWidth = cWidth;
				cRC.view.screenHeight = cHeight;
			}
		}
		ClipCanvas canvas = cRC.getView();
		// Adding offsetW undoes the subtraction above, so wrapping uses the aligned outer width,
		// group.alignWidthValue(screenWidth + original dW).
		rewrapLines(vector, dW + offsetW, canvas);
		if (vector.isEmpty()) {
			this.width=group.isHorizontalStart()?0:dW;
			this.height=group.isVerticalStart()?0:dH;
			if(this.width<this.minWidth) this.width=this.minWidth;
			if(this.height<this.minHeight) this.height=this.minHeight;
			return;
		}
		int maxRight = 0;
		int lineHeight = 0;
		int preHeight = 0;
		int i = 0;
		boolean varian = false;
		int lineBegin = 0;
		int left = 0;
		SimpleFormat cResolved=null;

		while (i < vector.getSize()) {
			final Widget widget = vector.getItem(i);

			// Вычисление отступов
			int spacing=fontSize;
			SimpleFormat cFont;
			if (widget.container != null) {
				cFont =widget.container.resolve(canvas.resolver);
				// Rounded up, e.g. fontSize 20 at scale 1.26 gives 26.
				spacing=(int)(fontSize*cFont.scale+0.999f);
			} else {
				cFont = StandardFormat.PRESET_1.resolve(canvas.resolver);
				System.out.println("fnt1>>>"+widget.toString());
			}

			// The widget's share of the line height includes its format's top and bottom margins.
			int h = widget.getHeight() + cFont.top + cFont.bottom;

			widget.left2 = left;
			widget.top2 = cFont.top + preHeight;

			// adjacent canvas widgets are drawn without spacing
			if (widget instanceof CanvasWidget) {
				if (varian && widget.left2 + widget.getWidth() <= dW
						&& !(widget instanceof Spacer)) {
					widget.left2 -= spacing-1;
				}

				varian = true;
			} else {
				varian = false;
			}

			int right = widget.left2 + widget.getWidth();
			// A Spacer always starts a new line even if it fits, and its right is reduced by
			// spacing so that with wrap on the next item starts exactly at the Spacer's width.
			if (widget.left2 + widget.getWidth() > dW || (widget instanceof Spacer)) {
				// new line
				widget.left2 = 0;
				right = widget.getWidth();
				if(widget instanceof Spacer){
					right-= spacing;
				}

				// Move previous line
				for(; lineBegin < i; lineBegin++){
					final Widget preWidget = vector.getItem(lineBegin);
					if (preWidget.container != null) {
						cResolved =preWidget.container.resolve(canvas.resolver);
					} else {
						cResolved = StandardFormat.PRESET_1.resolve(canvas.resolver);
						System.out.println("fnt2>>>"+widget.toString());
					}

					preWidget.top2 += (lineHeight - (preWidget.getHeight() + cResolved.top + cResolved.bottom))/2;
				}

				preHeight += lineHeight;
				widget.top2 = cFont.top + preHeight;
				lineHeight = 0;
			}
			// Without wrap, items touch with no spacing.
			left = wrap?(right + spacing):right;
			if (h > lineHeight) {
				lineHeight = h;
			}

			maxRight = widget.left2 + widget.getWidth() > maxRight ? widget.left2
					+ widget.getWidth()
					: maxRight;
			i++;
		}
		// The loop never closes the last line, so that line is centred here in the same way.
		if (i > lineBegin) {

			for (int j = lineBegin; j < i; j++) {
				final Widget lastWidget = vector.getItem(j);
				Style cFont=lastWidget.container;
				if (cFont != null) {
					cResolved = cFont.resolve(canvas.resolver);
				} else {
					Log.e("General.Auxiliary.VectorPrimitive.Aligment.C_AligmentStandard.Alignment(...)","cFontAndColor=null");
					// A widget without a format is given PRESET_1 here and keeps it afterwards.
					lastWidget.container=StandardFormat.PRESET_1;
					if(cResolved==null)
						cResolved = StandardFormat.PRESET_1.resolve(canvas.resolver);
				}

				int h = lastWidget.getHeight() + cResolved.top
						+ cResolved.bottom;

				lastWidget.top2 += (lineHeight - h) / 2;
			}

		}

		this.width=(group.isHorizontalStart()? 
		maxRight
				: dW);
		
		this.height=(group.isVerticalStart() ? preHeight
				+ lineHeight
				: dH);
		if(this.width<this.minWidth) this.width=this.minWidth;
		if(this.height<this.minHeight) this.height=this.minHeight;

		final int boundsHeight = height;

		int boundsWidth = this.width;
		// Center VERTICAL (1) or align bottom (2)
		if (viewmode == 1
				|| viewmode == 2) {
			// Gap between the bounds and the content height; e.g. 200 and 150 shift every widget
			// down by 25 in mode 1 or by 50 in mode 2.
			final int ldif = boundsHeight - (preHeight + lineHeight);
			final int adj = viewmode == 1 ? ldif / 2 : ldif;
			for (int j = vector.getSize() - 1; j >= 0; j--) {
				vector.getItem(j).top2 += adj;
			}
		}
		// Center HORIZONTAL
		int adjust = 0;
		int areaWidth = 1;
		boolean quota = true;

		// Walks backwards, so the first widget met on each line is its last. That widget's right
		// edge sets areaWidth and the line's free space. A widget at left 0 marks the line start,
		// so the next widget met begins a new line.
		for (int j = vector.getSize() - 1; j >= 0; j--) {

			final Widget widget = vector.getItem(j);
			if (quota) {
				areaWidth = widget.left2 + widget.getWidth();
				adjust = boundsWidth - areaWidth;
				quota = false;
			}

			if (widget.left2 == 0) {
				quota = true;
			}

			// 1 right, 2 center, 3 justify
			switch (canvas.getHeight(widget.container)) {
			case 1:
				widget.left2 += adjust;
				break;
			case 2:
				widget.left2 += adjust / 2;
				break;
			case 3:
				if (widget.left2 != 0) {
					// Justify moves each widget except the first on its line in proportion to its
					// right edge; e.g. bounds 300 and line edge 240 give adjust 60, so a widget at
					// 100 with width 20 moves by 120*60/240 = 30 and the last one by the full 60.
					widget.left2 += (widget.left2 + widget.getWidth()) * adjust / areaWidth;
				}
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void writeFields(VersionedWriter out) {
	}

}
