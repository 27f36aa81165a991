/*
 * The entry's box comes from the text's own width and height at construction, and drawing is
 * handed to the text at the packed x and y.
 */
package app.text.atlas;

import app.font.StyledText;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * Atlas entry that paints one measured text at its packed position.
 */
public class TextNode extends Glyph {

	final StyledText text;

	public TextNode(int textureId, StyledText text) {
		super(textureId, text.getWidth(), text.getHeight());
		this.text = text;
	}

	@Override
	public void draw(Canvas canvas, Bitmap atlas) {
		text.draw(canvas, x, y);
	}
}
