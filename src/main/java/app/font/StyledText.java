/*
 * Represents a run of text with a SimpleFormat, base size and letter spacing, and renders it onto
 * an Android Canvas. createPaint turns the format into a Paint, loading typefaces from assets
 * through a static cache shared by all instances. measure builds that Paint once and derives
 * width, height and baseline, and getWidth, getHeight and draw call it first when no Paint exists
 * yet. Equality and hash cover text, format, size and spacing, so instances work as map keys.
 */
package app.font;

import app.format.SimpleFormat;
import app.ui.widget2.PGroup;
import Platform.Images.TextRenderer;

import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.MaskFilter;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.Log;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import start.MainActivity;

public class StyledText {
	/**
	 * Maps a font file name to its Typeface; a load failure stores Typeface.DEFAULT under that
	 * name so the asset is not retried.
	 */
	private static final Map fontCache = new HashMap(); 

	private static int verticalPadding = 4;
	static Paint backgroundPaint = new Paint();
	public static int defaultColor = PGroup.UNSET_LAYER;
	public static int instanceCount = 0;
	
	public final String text;
	private final SimpleFormat style;
	private final float size;
	public final float letterSpacing;
	/**
	 * Null until measure runs; this null check is what triggers lazy measurement.
	 */
	Paint paint = null;
	/**
	 * Holds paint.ascent(), which is negative, so y - baseline puts the text baseline below y:
	 * ascent -12 and y 10 draw at 22.
	 */
	private int baseline;
	private int width;
	private int height;
	private final int hash;
	
	
	public StyledText(String text, SimpleFormat style, float size, float letterSpacing) {
		this.text = text;
		this.style = style;
		this.size = size;
		this.letterSpacing = letterSpacing;
		// Size and spacing are scaled into one int before mixing, e.g. size 1.5 and spacing 2 give
		// 15000 + 200 = 15200; equal instances always get equal hashes.
		hash = text.hashCode() ^ style.hashCode() ^ ((int)(10000.0f * size + 100.0f * letterSpacing));
	}
	
	public static Paint createPaint(SimpleFormat style, float baseSize) {
		Paint p = new Paint();
		p.setAntiAlias(true);
		p.setLinearText(true);
		// Only size codes 0, 1 and 2 set a text size (1, 1.4 or 1.8 times baseSize × scale,
		// truncated); any other code keeps the Paint's default. Base 20, scale 1, code 1 gives 28.
		switch (style.size) {
		case 0:
			p.setTextSize((int)( (baseSize) * style.scale));
			break;
		case 1:
			p.setTextSize((int)(1.4f * (baseSize) * style.scale));
			break;
		case 2:
			p.setTextSize((int) (1.8f * (baseSize) * style.scale));
			break;
		default:
			break;
		}
		String customFont = style.getFontName();
		// An empty name or georgia.ttf is replaced by a bundled font picked by the bold flag, so
		// customFont is non-null from here on.
		if (customFont == null || customFont.length() == 0 || "georgia.ttf".equals(customFont)) {
			if (style.bold > 0) {
				customFont = "bold.otf";
			} else {
				customFont = "regular.otf";
			}
		}
		if (customFont != null) {
			try {
				if (fontCache.containsKey(customFont) == false) {
					fontCache.put(customFont, Typeface.createFromAsset(MainActivity.instance.getAssets(), "fonts" + File.separator + customFont));
					Log.i("Typeface added to TAF map", "font " + customFont + " added to C_TextAndFont typefaces map");
				}
				p.setTypeface((Typeface) fontCache.get(customFont));
			} catch (Exception e) {
				e.printStackTrace();
				fontCache.put(customFont, Typeface.DEFAULT);
				p.setTypeface(Typeface.DEFAULT);
			}
		} else {
			if (style.bold > 0) {
				p.setTypeface(Typeface.DEFAULT_BOLD);
			} else {
				p.setTypeface(Typeface.DEFAULT);
			}
		}
		if (style.italic > 0) {
			p.setTextSkewX(-0.25f);
		}	
		// ORing in 0xff000000 forces full opacity, treating format colours as RGB; every layer
		// colour in draw is handled the same way.
		p.setColor(0xff000000 | style.colorText);
		return p;
	}
	
	public void draw(Canvas canvas, float x, float y) {
		if (paint == null) {
			measure();
		}
		if (style.colorBackground != 1) {
			backgroundPaint.setColor(0xff000000 | style.colorBackground);
			canvas.drawRect(x, y, x + width, y + height, backgroundPaint);
		}
		if (style.underline > 0) {
			canvas.drawLine(x, y + height - 2, x + width, y + height - 2, paint);
		}
		// shift moves each text layer right: 1 when the outline is drawn, plus borderWidth and any
		// negative marginLeft when the blur layer is drawn; marginLeft -3, borderWidth 2 and an
		// outline give 1 - 3 + 2 = 0.
		int shift = 0;
		if (style.spaceBefore != 1) {
			shift += 1;
		}
		if (style.indent != 1) {
			if (style.marginLeft < 0)
				shift += style.marginLeft;
			shift += style.borderWidth;
		}
		// The blur layer uses indent as colour, borderWidth as blur radius and
		// marginLeft/marginRight as offset; mask filter and colour are restored so later layers
		// draw unblurred.
		if (style.indent != 1) {
			paint.setColor(0xff000000 | style.indent);
			MaskFilter mf = paint.getMaskFilter();
			switch (style.borderType) {
			case NORMAL:
				paint.setMaskFilter(new BlurMaskFilter(style.borderWidth, BlurMaskFilter.Blur.NORMAL));
				break;
			case SOLID:
				paint.setMaskFilter(new BlurMaskFilter(style.borderWidth, BlurMaskFilter.Blur.SOLID));
				break;
			case OUTER:
				paint.setMaskFilter(new BlurMaskFilter(style.borderWidth, BlurMaskFilter.Blur.OUTER));
				break;
			case INNER:
				paint.setMaskFilter(new BlurMaskFilter(style.borderWidth, BlurMaskFilter.Blur.INNER));
				break;
			default:
				break;
			}				
			canvas.drawText(text, shift + letterSpacing + x + style.marginLeft, y - baseline + style.marginRight, paint);
			paint.setMaskFilter(mf);
			paint.setColor(0xff000000 | style.colorText);
		}
		// Four copies offset one pixel left, right, up and down in the spaceBefore colour form an
		// outline under the main text.
		if (style.spaceBefore != 1) {
			paint.setColor(0xff000000 | style.spaceBefore);
			canvas.drawText(text, shift + letterSpacing + x - 1, y - baseline, paint);
			canvas.drawText(text, shift + letterSpacing + x + 1, y - baseline, paint);
			canvas.drawText(text, shift + letterSpacing + x, y - baseline - 1, paint);
			canvas.drawText(text, shift + letterSpacing + x, y - baseline + 1, paint);
			paint.setColor(0xff000000 | style.colorText);
		}
		if (style.spaceAfter != 1) {
			// Vertical gradient from the text colour at y to the spaceAfter colour at y + height;
			// the old shader is put back so the paint stays plain.
			Shader backup = paint.getShader();
			Shader gradient = new LinearGradient(0, y, 0, y + getHeight(), 0xff000000 | style.colorText, 0xff000000 | style.spaceAfter,
					Shader.TileMode.CLAMP);
			paint.setShader(gradient);
			canvas.drawText(text, shift + letterSpacing + x, y - baseline, paint);
			paint.setShader(backup);
		} else {
			canvas.drawText(text, shift + letterSpacing + x, y - baseline, paint);
		}
	}

	public int getWidth() {
		if (paint == null) {
			measure();
		}
		return width;
	}
	
	public int getHeight() {
		if (paint == null) {
			measure();
		}
		return height;
	}
	
	public void measure() {
		paint = createPaint(style, size);
		baseline = (int)(paint.ascent());
		// Height is descent minus the negative ascent plus padding: ascent -12, descent 4 gives 16
		// + 4 = 20.
		width = (int)(TextRenderer.measureWidth(paint, style, text) + letterSpacing);
		height = (int)(paint.descent() - baseline) + verticalPadding;
	}
	
	@Override
	public boolean equals(Object object) {
		boolean result = false;
		if (object == null || getClass() != object.getClass()) {
			result = false;
		} else {
			StyledText other = (StyledText) object;
			result = text.equals(other.text) && style.equals(other.style) && size == other.size && letterSpacing == other.letterSpacing; 
		}
		return result;
	}
	
	@Override
	public int hashCode() {
		return hash;
	}
}
