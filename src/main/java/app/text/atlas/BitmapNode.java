/*
 * Atlas entry that draws one decoded image at its packed position, sized from the image's getX and
 * getY.
 */
package app.text.atlas;

import Platform.Images.DecodedImage;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class BitmapNode extends Glyph {
	
	private static final Paint plainPaint = new Paint();
	
	static {
		plainPaint.setAntiAlias(false);
	}
	
	DecodedImage source;
	
	public BitmapNode(int padding, DecodedImage source) {
		super(padding, source.getX(), source.getY());
		this.source = source;
	}

	@Override
	public void draw(Canvas canvas, Bitmap firstLevel) {
		// The decoded bitmap goes back through releaseBitmap in the finally block even if drawing
		// throws; a null decode draws nothing.
		Bitmap bitmap = null;
		try {
			bitmap = source.decodeBitmap();
			if (bitmap == null) {
				return;
			}
			if (source.getSampleSize() == 1) {
				canvas.drawBitmap(bitmap, x, y, plainPaint);
			} else {
				// Other sample sizes stretch the whole decoded bitmap into a getX × getY rectangle
				// at the node's origin, then undo the translation.
				canvas.translate(x, y);
				Rect source = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
				Rect dest = new Rect(0, 0, this.source.getX(), this.source.getY());
				canvas.drawBitmap(bitmap, source, dest, plainPaint);
				canvas.translate(-x, -y);	
			}
		} finally {
			if (bitmap != null) {
				source.releaseBitmap(bitmap);
			}
		}
	}

}
