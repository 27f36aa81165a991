package tordania.material;

import tordania.graphics.buffer.SceneNode;

import java.math.BigDecimal;

/**
 * Shelf packer: quads fill left to right in rows, and a new row starts above the tallest quad of
 * the previous row. Sizes are divided by MaterialManager.scale, read when each instance is built.
 */
public class AtlasPacker {
	private int width = 2048, height = 1024;
    private float usedWidth = 0, usedHeight = 0, rowHeight = 0;
    /**
     * Field initializers run before the constructor body, so scaled is already true when the
     * constructors test it.
     */
    protected boolean scaled = true;

	public AtlasPacker() {
        if (scaled) {
            // Integer division, e.g. 2048/2 = 1024 and 1024/2 = 512.
            this.width /= MaterialManager.scale;
            this.height /= MaterialManager.scale;
        }
    }
	
	public AtlasPacker(int width, int height) {
        if (scaled) {
            this.width = width / MaterialManager.scale;
            this.height = height / MaterialManager.scale;
        } else {
            this.width = width; this.height = height;
        }
    }
	
	/**
	 * Places a quad of the given size into the atlas and remaps the node's texture
	 * coordinates into the reserved area.
	 * @param p_sceneNode node whose texture coordinates are remapped
	 * @param height height of the quad
	 * @param width width of the quad
	 */
	public void placeNode(SceneNode p_sceneNode, int height, int width) {
		// Argument order is height, then width.
		placeQuad(p_sceneNode.getFlags().texCoords.data, height, width);
	}

    // Starts a new row when the quad no longer fits in the current one, then maps the uvs into the reserved cell.
    public void placeQuad(float[] uvs, float height, float width) {
        if (scaled) {
            height /= MaterialManager.scale; width /= MaterialManager.scale;
        }

        // Oversized quads are clamped to the atlas size.
        if (width > this.width) width = this.width;
        if (height > this.height) height = this.height;
        // Free space is rounded to 3 decimals so float drift such as 0.9999 does not push a quad
        // that exactly fits onto a new row.
        if (width > BigDecimal.valueOf(this.width - usedWidth).setScale(3, BigDecimal.ROUND_HALF_UP).floatValue()) {
            usedHeight += rowHeight;
            usedWidth  = 0.0f;
            rowHeight  = 0.0f;
        }

        // When the quad does not fit the remaining height either, nothing is reserved and the uvs
        // stay unchanged.
        if (width <= BigDecimal.valueOf(this.width - usedWidth).setScale(3, BigDecimal.ROUND_HALF_UP).floatValue() && height <= BigDecimal.valueOf(this.height - usedHeight).setScale(3, BigDecimal.ROUND_HALF_UP).floatValue()) {
            // Example: 1024x512 atlas, usedWidth 256, quad 128x64 gives x 0.25, w 0.125; a u of 1
            // maps to 0.375.
            float x = usedWidth / this.width;
            float y = usedHeight / this.height;
            float w = width / this.width;
            float h = height / this.height;
            usedWidth += width;
            if (height > rowHeight) {
                rowHeight = height;
            }
            // Expects interleaved u,v pairs in the 0..1 range; the array is rewritten in place.
            for (int i = 0; i < uvs.length; i += 2) {
                uvs[i] = x + uvs[i] * w;
                uvs[i+1] = y + uvs[i+1] * h;
            }
        }
    }

    public void placeQuad(float[] uvs, int  height, int width) {
        placeQuad(uvs, (float) height, (float) width);
    }
}
