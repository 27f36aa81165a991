/*
 * Describes one rectangle packed into a texture atlas. The packer sets its pixel position,
 * setAtlasSize then turns that rectangle into normalised texture coordinates, and subclasses paint
 * their own pixels into the atlas bitmap.
 */
package app.text.atlas;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * One entry of an atlas texture: its packed pixel rectangle and, once the atlas size is known,
 * the same rectangle as texture coordinates (0 to 1). textureId names the atlas that holds it,
 * as AtlasPool.getTextureId maps it back.
 */
public abstract class Glyph {
	public final int textureId;
	public int x;
	public int y;
	public int width;
	public int height;
	public float left;
	public float top;
	public float right;
	public float bottom;
	// Set by get() while the entry is still asked for; unused entries are dropped before packing.
	public boolean used = true;
	// Set before packing; placing the entry clears it, so each entry is placed once.
	public boolean pending = false;

	public Glyph(int textureId, int width, int height) {
		this.textureId = textureId;
		this.width = width;
		this.height = height;
	}

	public void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
		// Clearing pending marks the entry as placed; setAtlasSize reads x and y, so it has to run
		// after this.
		this.pending = false;
	}

	public void setAtlasSize(int atlasWidth, int atlasHeight) {
		// Example: x=64 and width=32 in a 256-wide atlas give left 0.25 and right 0.375. The float
		// cast keeps the division from truncating to 0.
		this.left = (float) x / atlasWidth;
		this.top = (float) y / atlasHeight;
		this.right = (float) (x + width) / atlasWidth;
		this.bottom = (float) (y + height) / atlasHeight;
	}

	/**
	 * Paints the entry at (x, y) of the atlas bitmap; atlas is that bitmap, for entries that copy
	 * from what is already drawn.
	 */
	public abstract void draw(Canvas canvas, Bitmap atlas);
}
