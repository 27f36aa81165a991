/*
 * Draws keyed images, styled glyphs and nine-patches through the inherited sprite batch, keeping
 * their pixels in an AtlasPool owned by this renderer. The key-based draw methods look the key up
 * in the pool first and, on a miss, load the supplied decoded image under that key; they skip the
 * draw when the image has no data or loading returns null. Texture references from batched quads
 * are resolved through the pool. Flushing refreshes the pool before the inherited flush and
 * rebalances it afterwards.
 */
package app.font;

import Platform.Images.DecodedImage;
import app.layout.GridSize;
import app.resourcecache.ResourceCache;
import app.text.atlas.AtlasPool;
import app.text.atlas.Glyph;
import app.text.atlas.NinePatchNode;
import app.text.atlas.QuadLayout;
import app.text.atlas.UvQuad;
import graphics.texture.TexRegion;

public class CachedFontRenderer
        extends SpriteBatch {
    /**
     * Exposed through getCache as well; clearCache resets its slots and release clears it.
     */
    public final AtlasPool atlas;

    public CachedFontRenderer(int slotCount) {
        this.atlas = new AtlasPool(slotCount);
    }

    /**
     * Scale 1, so the returned advance equals the drawn width.
     */
    public int drawGlyph(float baseX, float baseY, StyledText src) {
        return this.drawGlyphScaled(baseX, baseY, src, 1.0f);
    }

    /**
     * Searches the cells first and falls back to lookup. The quad starts letterSpacing left of
     * baseX and spans the glyph size times scale, but the return is the unscaled width, or 0 when
     * both lookups miss. Example: baseX 10, letterSpacing 2, width 8, scale 2 draws x 8 to 24 and
     * returns 8.
     */
    public int drawGlyphScaled(float baseX, float baseY, StyledText src, float scale) {
        Glyph glyph = this.atlas.findInCells(src);
        if (glyph == null) {
            glyph = this.atlas.lookup(src);
        }
        if (glyph != null) {
            float x = baseX - (float) src.letterSpacing;
            this.addRegion(x, baseY, x + (float) glyph.width * scale, baseY + (float) glyph.height * scale, glyph);
            return glyph.width;
        }
        return 0;
    }

    /**
     * Batched quads carry pool references, which become real texture ids only here.
     */
    @Override
    protected int resolveTexture(int reference) {
        return this.atlas.getTextureId(reference);
    }

    public void clearCache() {
        this.atlas.resetSlots();
    }

    /**
     * Four free corners allow a skewed or rotated quad. The key is checked before the image, so a
     * cached entry is drawn even when the image has no data.
     */
    public void drawStyledText(float x0, float y0, float x1, float y1, float x2, float y2, float x3, float y3, float u0, float v0, float u1, float v1, DecodedImage image, String key) {
        Glyph glyph = this.atlas.find(key);
        if (glyph == null) {
            // Nothing is stored under the key, so the next call tries to load again.
            if (!image.hasData()) {
                return;
            }
            glyph = this.atlas.load(key, image);
        }
        // load can also return null, in which case nothing is drawn.
        if (glyph != null) {
            this.addSprite(x0, y0, x1, y1, x2, y2, x3, y3, u0, v0, u1, v1, glyph);
        }
    }

    /**
     * Bypasses the pool; the texture id and region go straight to the batch.
     */
    public void drawRegion(float x0, float y0, float x1, float y1, float u0, float v0, float u1, float v1, int textureId, TexRegion region) {
        this.addTexturedQuad(x0, y0, x1, y1, u0, v0, u1, v1, textureId, region);
    }

    public void drawNamedRegion(float x0, float y0, float x1, float y1, float u0, float v0, float u1, float v1, DecodedImage image, String key) {
        Glyph glyph = this.atlas.find(key);
        if (glyph == null) {
            if (!image.hasData()) {
                return;
            }
            glyph = this.atlas.load(key, image);
        }
        if (glyph != null) {
            this.addQuad(x0, y0, x1, y1, u0, v0, u1, v1, glyph);
        }
    }

    /**
     * Width and height become the far corner x + width, y + height.
     */
    public void drawNamedRect(float x, float y, float width, float height, DecodedImage image, String key) {
        Glyph glyph = this.atlas.find(key);
        if (glyph == null) {
            if (!image.hasData()) {
                return;
            }
            glyph = this.atlas.load(key, image);
        }
        if (glyph != null) {
            this.addRegion(x, y, x + width, y + height, glyph);
        }
    }

    /**
     * Like drawNamedRect, but only the given texture sub-range is drawn.
     */
    public void drawNamedRectScaled(float x, float y, float width, float height, DecodedImage image, String key, float u0, float v0, float u1, float v1) {
        Glyph glyph = this.atlas.find(key);
        if (glyph == null) {
            if (!image.hasData()) {
                return;
            }
            glyph = this.atlas.load(key, image);
        }
        if (glyph != null) {
            this.addRegion(x, y, x + width, y + height, glyph, u0, v0, u1, v1);
        }
    }

    /**
     * A null glyph is skipped silently.
     */
    public void drawRect(float x, float y, float width, float height, Glyph glyph) {
        if (glyph != null) {
            this.addRegion(x, y, x + width, y + height, glyph);
        }
    }

    public void drawRectScaled(float x, float y, float width, float height, Glyph glyph, float u0, float v0, float u1, float v1) {
        if (glyph != null) {
            this.addRegion(x, y, x + width, y + height, glyph, u0, v0, u1, v1);
        }
    }

    /**
     * Drawn at the glyph's own pixel size.
     */
    public void drawNamedGlyph(float x, float y, DecodedImage image, String key) {
        Glyph glyph = this.atlas.find(key);
        if (glyph == null) {
            if (!image.hasData()) {
                return;
            }
            glyph = this.atlas.load(key, image);
        }
        if (glyph != null) {
            this.addRegion(x, y, x + (float) glyph.width, y + (float) glyph.height, glyph);
        }
    }

    /**
     * Fills the pool without drawing, so a later draw with the same key hits the cache.
     */
    public void preloadGlyph(DecodedImage image, String key) {
        if (this.atlas.find(key) == null && image.hasData()) {
            this.atlas.load(key, image);
        }
    }

    public void drawNinePatch(GridSize node, int width, int height) {
        if (node.name != null) {
            DecodedImage source;
            // Cached per node and size; on a miss the source image is fetched by node.name.
            NinePatchNode layout = this.atlas.getGlyph(node, width, height);
            if (layout == null && (source = ResourceCache.instance.getImage(node.name, true)) != null && source.hasData()) {
                layout = this.atlas.addGlyph(source, node, width, height);
            }
            if (layout != null) {
                // never smaller than the fixed borders together
                if (width < node.minEnd + node.minStart) {
                    width = node.minEnd + node.minStart;
                }
                if (height < node.maxStart + node.maxEnd) {
                    height = node.maxStart + node.maxEnd;
                }
                // uA and vA are where the end borders begin. Example: width 50, minStart 10,
                // minEnd 12 keeps 50, so uA is 38 and the quads span 0 to 38 and 38 to 50.
                int uA = width - node.minEnd;
                int vA = height - node.maxEnd;
                // The four quads, layout and clamped size are handed to a pre-draw hook rather
                // than drawn directly.
                this.addPreDrawHook(new QuadLayout(this.createQuad(0.0f, 0.0f, uA, vA, layout), this.createQuad(uA, 0.0f, width, vA, layout), this.createQuad(0.0f, vA, uA, height, layout), this.createQuad(uA, vA, width, height, layout), layout, width, height));
            }
        }
    }

    /**
     * One quad of a nine-patch drawn at x0..x1, y0..y1; its texture coordinates are the same
     * span as fractions of the patch's current size, which QuadLayout rescales before drawing.
     */
    private UvQuad createQuad(float x0, float y0, float x1, float y1, NinePatchNode layout) {
        // Example: on a 40 by 20 layout, a quad 0 to 30 by 0 to 20 maps to u 0 to 0.75 and v 0 to
        // 1.
        return this.addRegion(x0, y0, x1, y1, layout, x0 / layout.width, y0 / layout.height, x1 / layout.width, y1 / layout.height);
    }

    public void load(String key) {
        // The result is discarded; when the key is absent nothing is loaded.
        this.atlas.find(key);
    }

    public AtlasPool getCache() {
        return this.atlas;
    }

    public void drawNamedBox(float x, float y, float width, float height, DecodedImage image, String key) {
        Glyph glyph = this.atlas.find(key);
        if (glyph == null) {
            if (!image.hasData()) {
                return;
            }
            glyph = this.atlas.load(key, image);
        }
        if (glyph != null) {
            // Width and height go to addClippedRegion as sizes, not converted to a far corner.
            this.addClippedRegion(x, y, width, height, glyph);
        }
    }

    /**
     * Takes the far corner x1, y1, unlike drawNamedRectScaled, which takes width and height.
     */
    public void drawNamedBoxScaled(float x, float y, float x1, float y1, DecodedImage image, String key, float u0, float v0, float u1, float v1) {
        Glyph glyph = this.atlas.find(key);
        if (glyph == null) {
            if (!image.hasData()) {
                return;
            }
            glyph = this.atlas.load(key, image);
        }
        if (glyph != null) {
            this.addRegion(x, y, x1, y1, glyph, u0, v0, u1, v1);
        }
    }

    public void release() {
        this.atlas.clear();
    }

    @Override
    public void flush() {
        // Pool state is refreshed before the batch submits its quads and rebalanced only after
        // they are submitted.
        this.atlas.refresh();
        super.flush();
        this.atlas.rebalance();
    }
}
