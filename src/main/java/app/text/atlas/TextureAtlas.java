/*
 * Packs text and image entries into one GL texture. addText and addBitmap register a node under
 * its key and mark the atlas dirty; get marks a node used and resetUsage clears those marks, so
 * entries present at resetUsage must be fetched through get before pack or pack drops them. pack
 * rebuilds only when dirty or when TextRenderer.currentCycle() differs from the texture's cycle,
 * then lays entries out in rows, rounds the size to powers of two, draws every node into a bitmap
 * and uploads it. pack and release issue GLES20 calls, so they need a current GL context.
 */
package app.text.atlas;

import app.font.StyledText;
import Platform.Images.DecodedImage;
import Platform.Images.TextRenderer;
import com.garranor.BitmapManager;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

public class TextureAtlas {

	/**
	 * Orders glyphs tallest first, so each row is opened by its tallest remaining node.
	 */
	static Comparator heightOrder;
	static {
		heightOrder = new Comparator() {

			@Override
			public int compare(Object lhs, Object rhs) {
				return ((Glyph)rhs).height - ((Glyph)lhs).height;
			}
		};
	}
	
	/**
	 * Cycle in which textureId was created; a mismatch with TextRenderer.currentCycle() makes pack
	 * create a new texture.
	 */
	int textureVersion = 0;
	protected int textureId = 0;	
	boolean dirty = true;
	private final int maxWidth;
	private final int slotSize;
	// nodes by key
	HashMap entriesByKey = new HashMap();
	// nodes, sorted for packing
	ArrayList entries = new ArrayList();
	
	public int atlasSize = 0;
	
	public TextureAtlas(int slotSize, int maxWidth) { 
		this.maxWidth = roundUpPow2(maxWidth);
		this.slotSize = slotSize;
		
	}
	
	private int roundUpPow2(int i) {
		// Starts at 16, or 256 above 128, then doubles until it reaches i: 100 gives 128, 200
		// gives 256, 300 gives 512, 0 gives 16.
		int result = i > 128 ? 256 : 16;
		while (result < i) result *= 2;
		return result;
	}
	
	private int createTexture() {
		int t[] = new int[1];
		GLES20.glGenTextures(1, t, 0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, t[0]);
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D , GLES20.GL_TEXTURE_MIN_FILTER , GLES20.GL_LINEAR);
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D , GLES20.GL_TEXTURE_MAG_FILTER , GLES20.GL_LINEAR);
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D , GLES20.GL_TEXTURE_WRAP_S , GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D , GLES20.GL_TEXTURE_WRAP_T , GLES20.GL_CLAMP_TO_EDGE);
		return t[0];
	}
	
	public Glyph addText(StyledText key) {
		TextNode node = new TextNode(slotSize, key);
		entriesByKey.put(key, node);
		entries.add(node);
		dirty = true;
		return node;
	}
	
	public Glyph get(Object key) {
		Glyph node = (Glyph)entriesByKey.get(key);
		if (node != null) {
			node.used = true;
		}
		return node;
	}
	
	public Glyph addBitmap(String key, DecodedImage bitmap) {
		BitmapNode node = new BitmapNode(slotSize, bitmap);
		entriesByKey.put(key, node);
		entries.add(node);
		dirty = true;
		return node;
	}
	
	public void resetUsage() {
		for (int i = 0; i < entries.size(); i++) {
			Glyph e = (Glyph)entries.get(i);
			e.used = false;
		}
	}
	
	public int usedArea() {
		int result = 0;
		for (int i = 0; i < entries.size(); i++) {
			Glyph node = (Glyph)entries.get(i);
			if (node.used) {
				result += node.width * node.height;
			}
			// Adds 1 per entry, used or not, so two entries with one used 10×4 give 40 + 2 = 42.
			result += 1;
		}
		return result;
	}
	
	public void release() {
		entriesByKey.clear();
		entries.clear();
		atlasSize = 0;
		// Deletes the texture only if it belongs to the current cycle; a stale id is left for pack
		// to replace.
		if (textureVersion == TextRenderer.currentCycle() && textureId != 0) {
			GLES20.glDeleteTextures(1, new int[] { textureId }, 0);
			textureVersion = 0;
			textureId = 0;
		}
	}
	
	public void pack() {
		if (dirty || textureVersion != TextRenderer.currentCycle()) {
			dirty = false;
			if (textureVersion != TextRenderer.currentCycle()) {
				textureVersion = TextRenderer.currentCycle();
				textureId = createTexture();
			}
			dirty = false;
			{
				// Removes unused entries from both the list and the map, the latter through the
				// key iterator so the map is not changed under it.
				Iterator iterator = entriesByKey.keySet().iterator();
				while (iterator.hasNext()) {
					Object o = iterator.next();
					if (((Glyph)entriesByKey.get(o)).used == false) {
						entries.remove(entriesByKey.get(o));
						iterator.remove();
					}
				}

			}
			// pack
			if (entries.isEmpty() == false) {
				Collections.sort(entries, heightOrder);
				for (Iterator iterator = entries.iterator(); iterator.hasNext();) {
					Glyph n = (Glyph) iterator.next();
					n.pending = true;
				}
				
				atlasSize = 0;
				int currentX = 0;
				int currentY = 0;
				int currentWidth = 0;
				int currentHeight = 0;
				int prevHeight = 0;

				int atlasWidth = 0;
				int atlasHeight = 0;
				
				for (int i = 0; i < entries.size(); i++) {
					Glyph node = (Glyph)entries.get(i);
					// A still-pending node opens a new row at x 0, one pixel below the previous
					// row, and sets that row's height.
					if (node.pending) {
						// place in new row
						currentY += prevHeight + 1;
						prevHeight = node.height;
						node.setPosition(0, currentY);
						currentX = 0 + node.width + 1;
						// use remaining space right
						currentWidth = this.maxWidth - node.width - 1;
						// Remaining pending nodes that fit the row's leftover width go left to
						// right; under each, further nodes stack while they fit the leftover row
						// height, and the column advances by its widest node plus a 1-pixel gap.
						for (int j = i + 1; j < entries.size(); j++) {
							Glyph candidate = (Glyph)entries.get(j);
							if (candidate.pending) {
								if (candidate.width <= currentWidth) {
									candidate.setPosition(currentX, currentY);
									
									// use remaining space down
									int prevWidth = candidate.width;
									currentHeight = prevHeight - candidate.height - 1;
									int currentY2 = currentY + candidate.height + 1;
									for (int k = j + 1; k < entries.size(); k++) {
										Glyph candidate2 = (Glyph)entries.get(k);
										if (candidate2.pending && candidate2.width <= currentWidth && candidate2.height <= currentHeight) {
											candidate2.setPosition(currentX, currentY2);
											if (candidate2.width > prevWidth) {
												prevWidth = candidate2.width;
											}
											currentY2 += candidate2.height + 1;
											currentHeight -= candidate2.height + 1;
										}
									}
									currentX += prevWidth + 1;
									currentWidth -= prevWidth + 1;
								}
							}
						}
					}
					// currentX - 1 drops the trailing gap, so atlasWidth tracks the widest row.
					if (currentX - 1 > atlasWidth) {
						atlasWidth = currentX - 1;
					}
				}
				// The rows start one pixel down, so the last row ends at currentY + prevHeight.
				atlasHeight = currentY + prevHeight;
				atlasWidth = roundUpPow2(atlasWidth);
				atlasHeight =  roundUpPow2(atlasHeight);
				atlasSize = atlasWidth * atlasHeight;
				
				Bitmap bitmap = null;
				try {
					bitmap = BitmapManager.createBitmap(atlasWidth, atlasHeight, Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(bitmap);
					for (Iterator iterator = entries.iterator(); iterator.hasNext();) {
						Glyph node = (Glyph) iterator.next();
						// Each node gets the final atlas size before drawing, and the atlas bitmap
						// itself is passed as firstLevel for nodes that copy pixels back from it.
						node.setAtlasSize(atlasWidth, atlasHeight);
						node.draw(canvas, bitmap);
					}
					GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
					// Uploads to level 0 of the bound texture; the bitmap is recycled in finally
					// whether or not the upload succeeds.
					GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
				} finally {
					if (bitmap != null) {
						BitmapManager.recycleBitmap(bitmap);
					}
				}
			}
		}
	}

	public int getTextureId() {
		return textureId;
	}

}
