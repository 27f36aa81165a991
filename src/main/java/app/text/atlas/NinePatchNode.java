/*
 * Atlas entry for a stretchable image, at least as large as the image and the given minimums,
 * which expandTo can enlarge further. draw paints the four corners from the decoded image and
 * fills the edges and middle by copying pixels already written to the atlas bitmap (firstLevel)
 * onto the next span, so each copy doubles the filled length. Destination rectangles are local to
 * the node because the canvas is translated by x, y, while source rectangles address the atlas
 * bitmap and so add x and y.
 */
package app.text.atlas;

import app.layout.GridSize;
import Platform.Images.DecodedImage;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class NinePatchNode extends Glyph {

	private static Paint plainPaint = new Paint();
	static {
		plainPaint.setAntiAlias(false);
	}

	DecodedImage source;
	GridSize insets;

	public NinePatchNode(int padding, DecodedImage source, GridSize insets, int minWidth, int minHeight) {
		super(padding, Math.max(source.getX(), minWidth), Math.max(source.getY(), minHeight));
		this.source = source;
		this.insets = insets;
	}

	@Override
	public void draw(Canvas canvas, Bitmap firstLevel) {
		// The outer finally undoes this translation even on the early return below, so later nodes
		// land in the right place.
		canvas.translate(x, y);
		try {
			Bitmap corners = null;
			try {
				corners = source.decodeBitmap();
				if (corners == null) {
					return;
				}
				int left = insets.minStart;
				int right = insets.minEnd;
				int top = insets.maxStart;
				int bottom = insets.maxEnd;
				int cornerWidth = corners.getWidth();
				int cornerHeight = corners.getHeight();
				Rect src = new Rect();
				Rect dest = new Rect();
				src.left = 0;
				src.top = 0;
				src.right = cornerWidth - right;
				src.bottom = cornerHeight - bottom;
				canvas.drawBitmap(corners, src, src, plainPaint);
				src.left = x + left;
				src.top = y;
				src.bottom = y + cornerHeight - bottom;
				dest.top = 0;
				dest.bottom = cornerHeight - bottom;
				// Each pass copies the span from left to startX onto the next span of the same
				// length: left 2, cornerWidth 10, right 3 copies 2..7 to 7..12, then 2..12 to
				// 12..22; the last span is clipped at width - right.
				int startX = cornerWidth - right;
				int endX = startX + startX - left;
				while (startX < width - right) {
					src.right = x + startX;
					dest.left = startX;
					dest.right = endX;
					if (endX > width - right) {
						int diff = endX - (width - right);
						src.right -= diff;
						dest.right -= diff;
					}
					canvas.drawBitmap(firstLevel, src, dest, plainPaint);
					startX = endX;
					endX = endX + endX - left;
				}
				src.left = cornerWidth - right;
				src.top = 0;
				src.right = cornerWidth;
				src.bottom = cornerHeight - bottom;
				dest.left = width - right;
				dest.top = 0;
				dest.right = width;
				dest.bottom = cornerHeight - bottom;
				canvas.drawBitmap(corners, src, dest, plainPaint);
				src.left = x;
				src.top = y + top;
				src.right = x + width;
				dest.left = 0;
				dest.right = width;
				// Same doubling fill downward, copying whole-width rows from top to startY until
				// height - bottom.
				int startY = cornerHeight - bottom;
				int endY = startY + startY - top;
				while (startY < height - bottom) {
					src.bottom = y + startY;
					dest.top = startY;
					dest.bottom = endY;
					if (endY > height - bottom) {
						int diff = endY - (height - bottom);
						src.bottom -= diff;
						dest.bottom -= diff;
					}
					canvas.drawBitmap(firstLevel, src, dest, plainPaint);
					startY = endY;
					endY = endY + endY - top;
				}
				src.left = 0;
				src.top = cornerHeight - bottom;
				src.right = cornerWidth - right;
				src.bottom = cornerHeight;
				dest.left = 0;
				dest.top = height - bottom;
				dest.right = cornerWidth - right;
				dest.bottom = height;
				canvas.drawBitmap(corners, src, dest, plainPaint);
				src.left = x + left;
				src.top = y + height - bottom;
				src.bottom = y + height;
				dest.top = height - bottom;
				dest.bottom = height;
				startX = cornerWidth - right;
				endX = startX + startX - left;
				while (startX < width - right) {
					src.right = x + startX;
					dest.left = startX;
					dest.right = endX;
					if (endX > width - right) {
						int diff = endX - (width - right);
						src.right -= diff;
						dest.right -= diff;
					}
					canvas.drawBitmap(firstLevel, src, dest, plainPaint);
					startX = endX;
					endX = endX + endX - left;
				}
				src.left = cornerWidth - right;
				src.top = cornerHeight - bottom;
				src.right = cornerWidth;
				src.bottom = cornerHeight;
				dest.left = width - right;
				dest.top = height - bottom;
				dest.right = width;
				dest.bottom = height;
				canvas.drawBitmap(corners, src, dest, plainPaint);
			} finally {
				if (corners != null) {
					source.releaseBitmap(corners);
				}
			}
		} finally {
			canvas.translate(-x, -y);
		}
	}

	/**
	 * Only grows: returns true if either dimension increased, e.g. 20×10 expanded to (15, 30)
	 * becomes 20×30 and returns true.
	 */
	public boolean expandTo(int width, int height) {
		boolean changed = false;
		if (this.width < width) {
			this.width = width;
			changed = true;
		}
		if (this.height < height) {
			this.height = height;
			changed = true;
		}
		return changed;
	}

}
