/*
 * Collects 2D quads, triangles and lines into static direct buffers and draws them in batches when
 * flush runs, one glDrawElements call per batch. Each add method shifts coordinates by the running
 * translate offset, may clip against the clip rectangle, and appends indices and positions. It
 * then either extends the last batch or opens a new one: canMerge decides which, and setAlpha,
 * setBlendMode and the clip markers clear it so that any change starts a new batch. Sprite-based
 * quads also record a UvQuad whose texture coordinates are written only during flush. Buffers,
 * batch tables and merge state are static and shared by every instance, while vertex and sprite
 * counters are per instance, and flush resets both.
 */
package app.font;

import android.opengl.GLES20;

import app.text.atlas.Glyph;
import app.text.atlas.UvQuad;
import app.text.atlas.QuadLayout;
import app.text.atlas.AtlasPool;
import app.state.Caches;
import graphics.texture.TexRegion;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;

/**
 * Subclasses supply resolveTexture, which maps a stored batch key to the GL texture bound on unit
 * 0 at draw time.
 */
public abstract class SpriteBatch {
    /**
     * Index of the next vertex to append; indices written to indexBuffer are offsets from it, so
     * it returns to 0 on flush.
     */
    int vertexIndex = 0;
    /**
     * Counts triangles plus lines since the last flush: two per quad, one per triangle or line.
     */
    int primitiveCount = 0;
    /**
     * Float offset of the next vertex in vertexBuffer, two floats per vertex; color writes derive
     * their position from it, and each UvQuad receives it as its start offset.
     */
    int dataOffset = 0;
    /**
     * Counts index entries since the last flush: six per quad, three per triangle, two per line.
     */
    int elementCount = 0;
    public static float scale;
    /**
     * Running translation added to every incoming coordinate; translate accumulates it and
     * resetOffset zeroes it.
     */
    float offsetX = 0.0f;
    float offsetY = 0.0f;
    /**
     * Clip rectangle in translated coordinates, with clipBottom and clipTop as the lower and upper
     * y bounds. The defaults never clip toward large x or y, but while clipping is enabled they
     * clamp or drop geometry at negative x or y.
     */
    float clipLeft = 0.0f;
    float clipRight = Float.MAX_VALUE;
    float clipBottom = 0.0f;
    float clipTop = Float.MAX_VALUE;
    /**
     * Capacity in quads: floatBufferSize is 8300 × 4 vertices × 2 floats = 66400 floats and
     * indexBufferSize is 8300 × 6 = 49800 indices, so with quads only, the 8301st quad before a
     * flush makes a buffer put throw BufferOverflowException. The 33200 vertices stay below the
     * 65536 reachable by 16-bit indices.
     */
    static int maxSprites = 8300;
    static int floatBufferSize = maxSprites * 4 * 2;
    static int indexBufferSize = maxSprites * 6;
    /**
     * Length of the per-batch tables; opening a 2501st batch before a flush indexes past the
     * arrays.
     */
    static int maxBatches = 2500;

    /**
     * Receives the stored batch key unchanged, including the -100 - texture form written by
     * addTexturedQuad.
     */
    protected abstract int resolveTexture(int ptr);

    /**
     * Static, so it affects every instance; only addColoredQuad, addRegion and addClippedRegion
     * consult it.
     */
    private static boolean clipEnabled = true;

    /**
     * True when the next primitive may extend the last batch. The add methods set it after each
     * append; setAlpha, setBlendMode, markClipStart, markClipEnd and flush clear it. It is only
     * true while batchCount is at least 1, which keeps the batchCount - 1 lookups in range.
     */
    static boolean canMerge = false;
    static int batchCount = 0;
    /**
     * Alpha and blend mode stamped onto each new batch; colored and line batches are drawn without
     * them.
     */
    static float alpha = 1.0f;
    static byte blendMode = 2;

    static {
        System.gc();
    }

    // Per batch; a texture entry of -1 marks colored triangles, -2 lines,
    // and -100 - texture a quad with explicit texture coordinates.
    final static int[] batchVertexCounts = new int[maxBatches];
    /**
     * Other entries hold Glyph.textureId as given, and adjacent equal keys merge.
     * batchVertexCounts holds index entries per batch (6 per quad, 3 per triangle, 2 per line),
     * used by flush as the draw count and as the step to the next batch's slice.
     */
    final static int[] batchTextures = new int[maxBatches];
    /**
     * Passed to the textured shaders' setAnim when the batch is drawn.
     */
    final static float[] batchAlphas = new float[maxBatches];
    /**
     * Applied through applyBlendMode for textured batches only.
     */
    final static byte[] batchBlendModes = new byte[maxBatches];

    /**
     * Clearing canMerge opens a new batch next; otherwise a merge would overwrite the mode stored
     * for primitives already in the last batch.
     */
    public static void setBlendMode(byte mode) {
        blendMode = mode;
        canMerge = false;
    }

    /**
     * Same reason as setBlendMode: the stored alpha of earlier primitives stays as it was.
     */
    public static void setAlpha(float a) {
        alpha = a;
        canMerge = false;
    }

    public static void setClipEnabled(boolean enabled) {
        clipEnabled = enabled;
    }

    /**
     * Enables blending and sets the factors for modes 0, 1 and 2; any other value leaves the
     * previous factors in place. Mode 1 is standard alpha blending, mode 2 uses ONE for the source
     * as for premultiplied colors, and mode 0 blends color like mode 1 but accumulates alpha as
     * srcAlpha × srcAlpha + dstAlpha.
     */
    private void applyBlendMode(byte mode) {
        GLES20.glEnable(GLES20.GL_BLEND);
        switch (mode) {
            case 0:
                GLES20.glBlendFuncSeparate(
                        GLES20.GL_SRC_ALPHA,
                        GLES20.GL_ONE_MINUS_SRC_ALPHA,
                        GLES20.GL_SRC_ALPHA,
                        GLES20.GL_ONE);
                break;
            case 1:
                GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA,
                        GLES20.GL_ONE_MINUS_SRC_ALPHA);
                break;
            case 2:
                GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
                break;
        }
    }

    /**
     * Writes one vertex color as four floats in R, G, B, A order from a packed ARGB int;
     * 0x80FF0000 becomes 1, 0, 0, 128/255 ≈ 0.502. The caller positions colorBuffer first.
     */
    private void putColor(int argb) {
        colorBuffer.put(((argb >>> 16) & 0xFF) / 255f);
        colorBuffer.put(((argb >>> 8) & 0xFF) / 255f);
        colorBuffer.put(((argb >>> 0) & 0xFF) / 255f);
        colorBuffer.put(((argb >>> 24) & 0xFF) / 255f);
    }

    public static byte getBlendMode() {
        return blendMode;
    }

    /**
     * Positions as x,y pairs, in direct native-order memory so GL can read them as client-side
     * arrays.
     */
    private final static FloatBuffer vertexBuffer = ByteBuffer.allocateDirect(floatBufferSize * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    /**
     * Texture coordinates at the same float offsets as their positions in vertexBuffer; filled
     * directly by addTexturedQuad and by each UvQuad during flush.
     */
    private final static FloatBuffer texCoordBuffer = ByteBuffer.allocateDirect(floatBufferSize * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    /**
     * Indices drawn as GL_UNSIGNED_SHORT; char is unsigned 16-bit, so its values match that type.
     */
    private final static CharBuffer indexBuffer = ByteBuffer.allocateDirect(indexBufferSize * 2).order(ByteOrder.nativeOrder()).asCharBuffer();
    /**
     * Four color floats per vertex, so vertex n's color sits at float 4n; slots of textured
     * vertices are left unwritten.
     */
    private final static FloatBuffer colorBuffer = ByteBuffer.allocateDirect((floatBufferSize * 4) * 4 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();

    // -3 means no batch range uses the clip matrix
    private static int clipStartBatch = -3;
    /**
     * Exclusive end of the clip range, set by markClipEnd; flush resets neither marker.
     */
    private static int clipEndBatch = 0;

    /**
     * Reusable UvQuad slots, one per sprite-based quad since the last flush, 49800 / 3 = 16600
     * long; a slot is created on first use and reset with set afterwards.
     */
    UvQuad[] sprites = new UvQuad[indexBufferSize / 3];

    /**
     * QuadLayout hooks normalized at the start of flush and cleared at its end, so a hook runs for
     * one flush only.
     */
    ArrayList preDrawHooks = new ArrayList();

    /**
     * Per instance; lets addTexturedQuad throw for a null region once and then skip such calls
     * silently.
     */
    boolean textureWarned = false;

    /**
     * When set, flush disables GL_TEXTURE_2D for colored and line batches and enables it after
     * binding textures.
     */
    boolean useExternalTexture = false;

    /**
     * True only while a clip range is marked and the current camera's clipping flag is set.
     */
    public static boolean isClipping() {
        return clipStartBatch != -3 && Platform.camera.Camera.current.clipping;
    }

    /**
     * Appends a sprite quad with caller-given corners and texture coordinates, without clipping.
     * Corners 2 and 3 become v1 and v2 and must be opposite each other, because the triangles
     * (v2,v1,v0) and (v2,v3,v1) share the edge v1–v2. Returns the UvQuad that writes the texture
     * coordinates at flush.
     */
    public UvQuad addSprite(float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4, float u1, float v1, float u2, float v2, Glyph sprite) {
        x1 += this.offsetX;
        x2 += this.offsetX;
        x3 += this.offsetX;
        x4 += this.offsetX;
        y1 += this.offsetY;
        y2 += this.offsetY;
        y3 += this.offsetY;
        y4 += this.offsetY;
        // Reuses the slot's UvQuad when one exists, so no object is allocated once the slot has
        // been filled.
        if (this.sprites[spriteCount] == null) {
            this.sprites[spriteCount] = new UvQuad(sprite, this.dataOffset, u1, v1, u2, v2);
        } else {
            this.sprites[spriteCount].set(sprite, this.dataOffset, u1, v1, u2, v2);
        }
        spriteCount++;
        // Extends the previous batch only when merging is allowed and the texture matches;
        // otherwise opens a new batch with count 6.
        if (canMerge && batchTextures[batchCount - 1] == sprite.textureId) {
            batchAlphas[batchCount - 1] = alpha;
            batchBlendModes[batchCount - 1] = blendMode;
            batchVertexCounts[batchCount - 1] = batchVertexCounts[batchCount - 1] + 6;
            canMerge = true;
        } else {
            batchAlphas[batchCount] = alpha;
            batchBlendModes[batchCount] = blendMode;
            batchVertexCounts[batchCount] = 6;
            batchTextures[batchCount] = sprite.textureId;
            batchCount++;
            canMerge = true;
        }
        // Indices are offsets from vertexIndex, so a quad starting at vertex 8 emits 10,9,8 and
        // 10,11,9.
        indexBuffer.put((char) (this.vertexIndex + 2)).put((char) (this.vertexIndex + 1)).put((char) this.vertexIndex);
        indexBuffer.put((char) (this.vertexIndex + 2)).put((char) (this.vertexIndex + 3)).put((char) (this.vertexIndex + 1));
        this.elementCount += 6;
        this.primitiveCount += 2;
        vertexBuffer.put(x1).put(y1);
        vertexBuffer.put(x2).put(y2);
        vertexBuffer.put(x3).put(y3);
        vertexBuffer.put(x4).put(y4);
        // Four vertices advance dataOffset by 8 floats and vertexIndex by 4.
        this.dataOffset += 8;
        this.vertexIndex += 4;
        return this.sprites[spriteCount - 1];
    }

    /**
     * Same as addSprite, but with full 0..1 texture coordinates.
     */
    public UvQuad addQuad(float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4, Glyph sprite) {
        x1 += this.offsetX;
        x2 += this.offsetX;
        x3 += this.offsetX;
        x4 += this.offsetX;
        y1 += this.offsetY;
        y2 += this.offsetY;
        y3 += this.offsetY;
        y4 += this.offsetY;
        if (this.sprites[spriteCount] == null) {
            this.sprites[spriteCount] = new UvQuad(sprite, this.dataOffset, 0.0f, 0.0f, 1.0f, 1.0f);
        } else {
            this.sprites[spriteCount].set(sprite, this.dataOffset, 0.0f, 0.0f, 1.0f, 1.0f);
        }
        spriteCount++;
        if (canMerge && batchTextures[batchCount - 1] == sprite.textureId) {
            batchAlphas[batchCount - 1] = alpha;
            batchBlendModes[batchCount - 1] = blendMode;
            batchVertexCounts[batchCount - 1] = batchVertexCounts[batchCount - 1] + 6;
            canMerge = true;
        } else {
            batchAlphas[batchCount] = alpha;
            batchBlendModes[batchCount] = blendMode;
            batchVertexCounts[batchCount] = 6;
            batchTextures[batchCount] = sprite.textureId;
            batchCount++;
            canMerge = true;
        }
        indexBuffer.put((char) (this.vertexIndex + 2)).put((char) (this.vertexIndex + 1)).put((char) this.vertexIndex);
        indexBuffer.put((char) (this.vertexIndex + 2)).put((char) (this.vertexIndex + 3)).put((char) (this.vertexIndex + 1));
        this.elementCount += 6;
        this.primitiveCount += 2;
        vertexBuffer.put(x1).put(y1);
        vertexBuffer.put(x2).put(y2);
        vertexBuffer.put(x3).put(y3);
        vertexBuffer.put(x4).put(y4);
        this.dataOffset += 8;
        this.vertexIndex += 4;
        return this.sprites[spriteCount - 1];
    }

    /**
     * Offsets accumulate: translate(5,0) twice shifts later geometry by 10. The clip rectangle
     * does not move.
     */
    public void translate(float x, float y) {
        this.offsetX += x;
        this.offsetY += y;
    }

    /**
     * Arguments are both x bounds, then both y bounds. The current offset is baked in, so a later
     * translate leaves the clip where it was; translate(10,0) then setClipRect(0,50,0,50) clips x
     * to 10..60.
     */
    public void setClipRect(float x1, float x2, float y1, float y2) {
        this.clipLeft = this.offsetX + x1;
        this.clipRight = this.offsetX + x2;
        this.clipBottom = this.offsetY + y1;
        this.clipTop = this.offsetY + y2;
    }

    /**
     * Adds one colored triangle without clipping, into a -1 batch shared with colored quads.
     * Indices are written as 2,1,0, reversing the given vertex order.
     */
    public void addTriangle(float x1, float y1, float x2, float y2, float x3, float y3, int color) {
        float originalX1 = this.offsetX + x1;
        float originalX2 = this.offsetX + x2;
        float originalX3 = this.offsetX + x3;
        float originalY1 = this.offsetY + y1;
        float originalY2 = this.offsetY + y2;
        float originalY3 = this.offsetY + y3;
        if (canMerge && batchTextures[batchCount - 1] == -1) {
            batchAlphas[batchCount - 1] = alpha;
            batchBlendModes[batchCount - 1] = blendMode;
            batchVertexCounts[batchCount - 1] = batchVertexCounts[batchCount - 1] + 3;
            canMerge = true;
        } else {
            batchAlphas[batchCount] = alpha;
            batchBlendModes[batchCount] = blendMode;
            batchVertexCounts[batchCount] = 3;
            batchTextures[batchCount] = -1;
            batchCount++;
            canMerge = true;
        }
        indexBuffer.put((char) (this.vertexIndex + 2)).put((char) (this.vertexIndex + 1)).put((char) this.vertexIndex);
        this.elementCount += 3;
        this.primitiveCount++;
        ((Buffer) colorBuffer).position((this.dataOffset / 2) * 4);
        // dataOffset / 2 is the vertex number: at dataOffset 16 the vertex is 8, so its colors
        // start at float 32.
        putColor(color);
        putColor(color);
        putColor(color);
        vertexBuffer.put(originalX1).put(originalY1);
        vertexBuffer.put(originalX2).put(originalY2);
        vertexBuffer.put(originalX3).put(originalY3);
        // Three vertices: six floats and three indices.
        this.dataOffset += 6;
        this.vertexIndex += 3;
    }

    /**
     * Adds a solid rectangle, clamped to the clip rectangle when clipping is on and dropped when
     * it lies wholly outside. Here top is the smaller y and is compared with clipBottom; bottom is
     * the larger.
     */
    public void addColoredQuad(float left, float top, float right, float bottom, int color) {
        float originalLeft = this.offsetX + left;
        float originalRight = this.offsetX + right;
        float originalTop = this.offsetY + top;
        float originalBottom = this.offsetY + bottom;
        // Each side first rejects a rect lying entirely past that edge, then clamps. With clipLeft
        // 10, left 0 and right 20 become 10 and 20; with right 5 the rect is dropped. Comparisons
        // are strict, so an edge lying exactly on the clip line is kept.
        if (clipEnabled) {
            if (originalLeft < this.clipLeft) {
                if (originalRight < this.clipLeft) {
                    return;
                }
                originalLeft = this.clipLeft;
            }
            if (this.clipRight < originalRight) {
                if (this.clipRight < originalLeft) {
                    return;
                }
                originalRight = this.clipRight;
            }
            if (originalTop < this.clipBottom) {
                if (originalBottom < this.clipBottom) {
                    return;
                }
                originalTop = this.clipBottom;
            }
            if (this.clipTop < originalBottom) {
                if (this.clipTop < originalTop) {
                    return;
                }
                originalBottom = this.clipTop;
            }
        }
        // Colored quads merge with colored triangles, since both draw as GL_TRIANGLES with
        // per-vertex color.
        if (canMerge && batchTextures[batchCount - 1] == -1) {
            batchAlphas[batchCount - 1] = alpha;
            batchBlendModes[batchCount - 1] = blendMode;
            batchVertexCounts[batchCount - 1] = batchVertexCounts[batchCount - 1] + 6;
            canMerge = true;
        } else {
            batchAlphas[batchCount] = alpha;
            batchBlendModes[batchCount] = blendMode;
            batchVertexCounts[batchCount] = 6;
            batchTextures[batchCount] = -1;
            batchCount++;
            canMerge = true;
        }
        indexBuffer.put((char) (this.vertexIndex + 2)).put((char) (this.vertexIndex + 1)).put((char) this.vertexIndex);
        indexBuffer.put((char) (this.vertexIndex + 2)).put((char) (this.vertexIndex + 3)).put((char) (this.vertexIndex + 1));
        this.elementCount += 6;
        this.primitiveCount += 2;
        ((Buffer) colorBuffer).position((this.dataOffset / 2) * 4);
        putColor(color);
        putColor(color);
        putColor(color);
        putColor(color);
        // The order left-top, right-top, left-bottom, right-bottom puts v1 and v2 on a diagonal,
        // as the shared index pattern needs.
        vertexBuffer.put(originalLeft).put(originalTop);
        vertexBuffer.put(originalRight).put(originalTop);
        vertexBuffer.put(originalLeft).put(originalBottom);
        vertexBuffer.put(originalRight).put(originalBottom);
        this.dataOffset += 8;
        this.vertexIndex += 4;
    }

    /**
     * Number of sprite slots used since the last flush.
     */
    int spriteCount = 0;

    /**
     * Hooks run once, at the next flush.
     */
    public void addPreDrawHook(QuadLayout gfx) {
        this.preDrawHooks.add(gfx);
    }

    /**
     * Uses full 0..1 texture coordinates.
     */
    public UvQuad addRegion(float x1, float y1, float x2, float y2, Glyph sprite) {
        return addRegion(x1, y1, x2, y2, sprite, 0.0f, 0.0f, 1.0f, 1.0f);
    }

    /**
     * Adds an axis-aligned sprite rect, clipping position and texture coordinates together.
     * Returns null when the rect lies wholly outside the clip, so callers must check for null.
     */
    public UvQuad addRegion(float x1, float y1, float x2, float y2, Glyph sprite, float u1, float v1, float u2, float v2) {
        float originalX1 = this.offsetX + x1;
        float originalX2 = this.offsetX + x2;
        float originalY1 = this.offsetY + y1;
        float originalY2 = this.offsetY + y2;
        // u, v, width and height are taken before any edge moves, so every step uses the original
        // span: for x 0..100 with u 0..1, clipLeft 25 gives u1 0.25 and clipRight 75 gives u2 = 1
        // - 25 × 1/100 = 0.75. A side is only clipped when its far edge lies strictly past the
        // clip line, so the divisor is positive.
        if (clipEnabled) {
            float originalWidth = originalX2 - originalX1;
            float originalHeight = originalY2 - originalY1;
            float u = u2 - u1;
            float v = v2 - v1;
            // Clipping an edge moves its texture coordinate by the same fraction
            if (originalX1 < this.clipLeft) {
                if (originalX2 < this.clipLeft) {
                    return null;
                }
                u1 += (this.clipLeft - originalX1) * u / originalWidth;
                originalX1 = this.clipLeft;
            }
            if (this.clipRight < originalX2) {
                if (this.clipRight < originalX1) {
                    return null;
                }
                u2 -= (originalX2 - this.clipRight) * u / originalWidth;
                originalX2 = this.clipRight;
            }
            if (originalY1 < this.clipBottom) {
                if (originalY2 < this.clipBottom) {
                    return null;
                }
                v1 += (this.clipBottom - originalY1) * v / originalHeight;
                originalY1 = this.clipBottom;
            }
            if (this.clipTop < originalY2) {
                if (this.clipTop < originalY1) {
                    return null;
                }
                v2 -= (originalY2 - this.clipTop) * v / originalHeight;
                originalY2 = this.clipTop;
            }
        }
        if (this.sprites[spriteCount] == null) {
            this.sprites[spriteCount] = new UvQuad(sprite, this.dataOffset, u1, v1, u2, v2);
        } else {
            this.sprites[spriteCount].set(sprite, this.dataOffset, u1, v1, u2, v2);
        }
        spriteCount++;
        if (canMerge && batchTextures[batchCount - 1] == sprite.textureId) {
            batchAlphas[batchCount - 1] = alpha;
            batchBlendModes[batchCount - 1] = blendMode;
            batchVertexCounts[batchCount - 1] = batchVertexCounts[batchCount - 1] + 6;
            canMerge = true;
        } else {
            batchAlphas[batchCount] = alpha;
            batchBlendModes[batchCount] = blendMode;
            batchVertexCounts[batchCount] = 6;
            batchTextures[batchCount] = sprite.textureId;
            batchCount++;
            canMerge = true;
        }
        indexBuffer.put((char) (this.vertexIndex + 2)).put((char) (this.vertexIndex + 1)).put((char) this.vertexIndex);
        indexBuffer.put((char) (this.vertexIndex + 2)).put((char) (this.vertexIndex + 3)).put((char) (this.vertexIndex + 1));
        this.elementCount += 6;
        this.primitiveCount += 2;
        // x1,y1 is v0 and the x2,y2 corner is v3, keeping v1 and v2 diagonal.
        vertexBuffer.put(originalX1).put(originalY1);
        vertexBuffer.put(originalX2).put(originalY1);
        vertexBuffer.put(originalX1).put(originalY2);
        vertexBuffer.put(originalX2).put(originalY2);
        this.dataOffset += 8;
        this.vertexIndex += 4;
        return this.sprites[spriteCount - 1];
    }

    /**
     * Adds a quad with explicit texture coordinates from a TexRegion and a raw texture, without
     * clipping; no UvQuad is recorded. A null region throws IllegalArgumentException on the first
     * such call per instance and is ignored afterward.
     */
    public void addTexturedQuad(float bl_x, float bl_y, float br_x, float br_y, float tl_x, float tl_y, float tr_x, float tr_y, int texture, TexRegion textureCoordinates) {
        if (textureCoordinates == null) {
            if (!this.textureWarned) {
                this.textureWarned = true;
                throw new IllegalArgumentException("textureCoordinates==null");
            }
            return;
        }
        // For a non-negative texture this yields -100 or less (5 becomes -105), so these batches
        // stay apart from sprite batches and from the -1 and -2 markers.
        texture = -100 - texture;
        float originalBl_x = this.offsetX + bl_x;
        float originalBl_y = this.offsetY + bl_y;
        float originalBr_x = this.offsetX + br_x;
        float originalBr_y = this.offsetY + br_y;
        float originalTl_x = this.offsetX + tl_x;
        float originalTl_y = this.offsetY + tl_y;
        float originalTr_x = this.offsetX + tr_x;
        float originalTr_y = this.offsetY + tr_y;
        if (canMerge && batchTextures[batchCount - 1] == texture) {
            batchAlphas[batchCount - 1] = alpha;
            batchBlendModes[batchCount - 1] = blendMode;
            batchVertexCounts[batchCount - 1] = batchVertexCounts[batchCount - 1] + 6;
            canMerge = true;
        } else {
            batchAlphas[batchCount] = alpha;
            batchBlendModes[batchCount] = blendMode;
            batchVertexCounts[batchCount] = 6;
            batchTextures[batchCount] = texture;
            batchCount++;
            canMerge = true;
        }
        indexBuffer.put((char) (this.vertexIndex + 2)).put((char) (this.vertexIndex + 1)).put((char) this.vertexIndex);
        indexBuffer.put((char) (this.vertexIndex + 2)).put((char) (this.vertexIndex + 3)).put((char) (this.vertexIndex + 1));
        this.elementCount += 6;
        this.primitiveCount += 2;
        vertexBuffer.put(originalBl_x).put(originalBl_y);
        vertexBuffer.put(originalBr_x).put(originalBr_y);
        vertexBuffer.put(originalTl_x).put(originalTl_y);
        vertexBuffer.put(originalTr_x).put(originalTr_y);
        ((Buffer) texCoordBuffer).position(this.dataOffset);
        // texCoordBuffer was positioned at this quad's float offset, matching its positions, and
        // gets one (u,v) pair per vertex in bl, br, tl, tr order.
        texCoordBuffer.put(textureCoordinates.right).put(textureCoordinates.top);
        texCoordBuffer.put(textureCoordinates.left).put(textureCoordinates.top);
        texCoordBuffer.put(textureCoordinates.right).put(textureCoordinates.bottom);
        texCoordBuffer.put(textureCoordinates.left).put(textureCoordinates.bottom);
        this.dataOffset += 8;
        this.vertexIndex += 4;
    }

    /**
     * Adds a colored segment into a -2 batch drawn as GL_LINES, without clipping: two indices and
     * two colors.
     */
    public void addLine(float x1, float y1, float x2, float y2, int color) {
        float originalX1 = this.offsetX + x1;
        float originalX2 = this.offsetX + x2;
        float originalY1 = this.offsetY + y1;
        float originalY2 = this.offsetY + y2;
        if (canMerge && batchTextures[batchCount - 1] == -2) {
            batchAlphas[batchCount - 1] = alpha;
            batchBlendModes[batchCount - 1] = blendMode;
            batchVertexCounts[batchCount - 1] = batchVertexCounts[batchCount - 1] + 2;
            canMerge = true;
        } else {
            batchAlphas[batchCount] = alpha;
            batchBlendModes[batchCount] = blendMode;
            batchVertexCounts[batchCount] = 2;
            batchTextures[batchCount] = -2;
            batchCount++;
            canMerge = true;
        }
        indexBuffer.put((char) this.vertexIndex).put((char) (this.vertexIndex + 1));
        this.elementCount += 2;
        this.primitiveCount++;
        ((Buffer) colorBuffer).position((this.dataOffset / 2) * 4);
        putColor(color);
        putColor(color);
        vertexBuffer.put(originalX1).put(originalY1);
        vertexBuffer.put(originalX2).put(originalY2);
        // Two vertices: four floats.
        this.dataOffset += 4;
        this.vertexIndex += 2;
    }

    /**
     * Like addRegion with full 0..1 texture coordinates, but each step takes its ratio from the
     * span already clipped. x 0..100 clipped to 25..75 still yields u 0.25..0.75, because after
     * the left clip u2 drops by (0.75 × 25) / 75 = 0.25.
     */
    public UvQuad addClippedRegion(float x1, float y1, float x2, float y2, Glyph sprite) {
        float originalX1 = x1 + this.offsetX;
        float originalX2 = x2 + this.offsetX;
        float originalY1 = y1 + this.offsetY;
        float originalY2 = y2 + this.offsetY;
        float u1 = 0.0f;
        float v1 = 0.0f;
        float u2 = 1.0f;
        float v2 = 1.0f;
        if (clipEnabled) {
            if (originalX1 < this.clipLeft) {
                if (originalX2 < this.clipLeft) {
                    return null;
                }
                u1 += ((u2 - u1) * (this.clipLeft - originalX1)) / (originalX2 - originalX1);
                originalX1 = this.clipLeft;
            }
            if (this.clipRight < originalX2) {
                if (this.clipRight < originalX1) {
                    return null;
                }
                u2 -= ((u2 - u1) * (originalX2 - this.clipRight)) / (originalX2 - originalX1);
                originalX2 = this.clipRight;
            }
            if (originalY1 < this.clipBottom) {
                if (originalY2 < this.clipBottom) {
                    return null;
                }
                v1 += ((v2 - v1) * (this.clipBottom - originalY1)) / (originalY2 - originalY1);
                originalY1 = this.clipBottom;
            }
            if (this.clipTop < originalY2) {
                if (this.clipTop < originalY1) {
                    return null;
                }
                v2 -= ((v2 - v1) * (originalY2 - this.clipTop)) / (originalY2 - originalY1);
                originalY2 = this.clipTop;
            }
        }
        if (this.sprites[spriteCount] == null) {
            this.sprites[spriteCount] = new UvQuad(sprite, this.dataOffset, u1, v1, u2, v2);
        } else {
            this.sprites[spriteCount].set(sprite, this.dataOffset, u1, v1, u2, v2);
        }
        spriteCount++;
        if (canMerge && batchTextures[batchCount - 1] == sprite.textureId) {
            batchAlphas[batchCount - 1] = alpha;
            batchBlendModes[batchCount - 1] = blendMode;
            batchVertexCounts[batchCount - 1] = batchVertexCounts[batchCount - 1] + 6;
            canMerge = true;
        } else {
            batchAlphas[batchCount] = alpha;
            batchBlendModes[batchCount] = blendMode;
            batchVertexCounts[batchCount] = 6;
            batchTextures[batchCount] = sprite.textureId;
            batchCount++;
            canMerge = true;
        }
        indexBuffer.put((char) (this.vertexIndex + 2)).put((char) (this.vertexIndex + 1)).put((char) this.vertexIndex);
        indexBuffer.put((char) (this.vertexIndex + 2)).put((char) (this.vertexIndex + 3)).put((char) (this.vertexIndex + 1));
        this.elementCount += 6;
        this.primitiveCount += 2;
        vertexBuffer.put(originalX1).put(originalY1);
        vertexBuffer.put(originalX2).put(originalY1);
        vertexBuffer.put(originalX1).put(originalY2);
        vertexBuffer.put(originalX2).put(originalY2);
        this.dataOffset += 8;
        this.vertexIndex += 4;
        return this.sprites[spriteCount - 1];
    }

    /**
     * Draws everything added since the last flush, then resets. The order matters: hooks normalize
     * first, then each UvQuad writes into texCoordBuffer, and only then are positions rewound so
     * GL reads from the start.
     */
    public void flush() {
        Caches.clearSharedState();
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);

        for (QuadLayout hook : (ArrayList<QuadLayout>) this.preDrawHooks) {
            hook.normalize();
        }

        // Sprite texture coordinates are written now rather than when added, from the state each
        // UvQuad recorded.
        for (int spriteIndex = 0; spriteIndex < this.spriteCount; spriteIndex++) {
            this.sprites[spriteIndex].putVertices(texCoordBuffer);
        }

        ((Buffer) vertexBuffer).position(0);
        ((Buffer) texCoordBuffer).position(0);
        ((Buffer) indexBuffer).position(0);

        // Batches inside the marked clip range use the clip matrix; all others use the camera
        // matrix.
        app.math.Matrix4 cameraMatrix = Platform.camera.Camera.current.getMatrix();
        app.math.Matrix4 clipMatrix = Platform.camera.Camera.current.getClipMatrix();
        Platform.camera.Camera.current.getMatrix();

        int indexCount = 0;
        // Attribute pointers are set at position 0 for each batch, so indices address whole
        // buffers, while indexCount moves the index buffer to each batch's slice.
        for (int batchIndex = 0; batchIndex < batchCount; ) {
            // With clipStartBatch 3 and clipEndBatch 5, batches 3 and 4 use clipMatrix.
            app.math.Matrix4 matrix = (clipStartBatch == -3 || batchIndex < clipStartBatch || batchIndex >= clipEndBatch) ? cameraMatrix : clipMatrix;
            // Colored and line batches use the bitmapCache program with per-vertex colors and
            // fixed SRC_ALPHA blending; their stored alpha and blend mode are not applied.
            if (batchTextures[batchIndex] == -1 || batchTextures[batchIndex] == -2) {
                GLES20.glEnable(GLES20.GL_BLEND);
                GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
                if (this.useExternalTexture) {
                    GLES20.glDisable(GLES20.GL_TEXTURE_2D);
                }
                Caches.bitmapCache.use();
                Caches.pageCache.setAnim(1.0f);
                GLES20.glUniformMatrix4fv(Caches.bitmapCache.getMvpMatrixLocation(), 1, false, matrix.matrix, 0);
                ((Buffer) vertexBuffer).position(0);
                GLES20.glEnableVertexAttribArray(Caches.bitmapCache.getPositionLocation());
                GLES20.glVertexAttribPointer(Caches.bitmapCache.getPositionLocation(), 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
                ((Buffer) colorBuffer).position(0);
                GLES20.glEnableVertexAttribArray(Caches.bitmapCache.getColorLocation());
                GLES20.glVertexAttribPointer(Caches.bitmapCache.getColorLocation(), 4, GLES20.GL_FLOAT, false, 0, colorBuffer);
            } else {
                // Keys known to AtlasPool draw with the two-texture stringCache program, others
                // with the single-texture pageCache program; both pass the batch alpha to setAnim
                // and apply the batch blend mode.
                if (AtlasPool.isValid(batchTextures[batchIndex])) {
                    // Texture with a separate alpha texture on unit 1
                    Caches.stringCache.use();
                    Caches.stringCache.setAnim(1.0f * batchAlphas[batchIndex]);
                    GLES20.glUniformMatrix4fv(Caches.stringCache.getMvpMatrixLocation(), 1, false, matrix.matrix, 0);
                    ((Buffer) vertexBuffer).position(0);
                    GLES20.glEnableVertexAttribArray(Caches.stringCache.getPositionLocation());
                    GLES20.glVertexAttribPointer(Caches.stringCache.getPositionLocation(), 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
                    applyBlendMode(batchBlendModes[batchIndex]);
                    ((Buffer) texCoordBuffer).position(0);
                    GLES20.glEnableVertexAttribArray(Caches.stringCache.getTexCoordLocation());
                    GLES20.glVertexAttribPointer(Caches.stringCache.getTexCoordLocation(), 2, GLES20.GL_FLOAT, false, 0, texCoordBuffer);
                    // u_Texture samples unit 0 and u_AlphaTexture unit 1.
                    GLES20.glUniform1i(GLES20.glGetUniformLocation(Caches.stringCache.getProgramId(), "u_Texture"), 0);
                    GLES20.glUniform1i(GLES20.glGetUniformLocation(Caches.stringCache.getProgramId(), "u_AlphaTexture"), 1);
                    GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, resolveTexture(batchTextures[batchIndex]));
                    if (this.useExternalTexture) {
                        GLES20.glEnable(GLES20.GL_TEXTURE_2D);
                    }
                    GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
                    // Unit 1 gets the texture AtlasPool holds for this key.
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, AtlasPool.getValue(batchTextures[batchIndex]));
                    if (this.useExternalTexture) {
                        GLES20.glEnable(GLES20.GL_TEXTURE_2D);
                    }
                } else {
                    Caches.pageCache.use();
                    Caches.pageCache.setAnim(1.0f * batchAlphas[batchIndex]);
                    GLES20.glUniformMatrix4fv(Caches.pageCache.getMvpMatrixLocation(), 1, false, matrix.matrix, 0);
                    ((Buffer) vertexBuffer).position(0);
                    GLES20.glEnableVertexAttribArray(Caches.pageCache.getPositionLocation());
                    GLES20.glVertexAttribPointer(Caches.pageCache.getPositionLocation(), 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
                    applyBlendMode(batchBlendModes[batchIndex]);
                    ((Buffer) texCoordBuffer).position(0);
                    GLES20.glEnableVertexAttribArray(Caches.pageCache.getTexCoordLocation());
                    GLES20.glVertexAttribPointer(Caches.pageCache.getTexCoordLocation(), 2, GLES20.GL_FLOAT, false, 0, texCoordBuffer);
                    GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, resolveTexture(batchTextures[batchIndex]));
                    if (this.useExternalTexture) {
                        GLES20.glEnable(GLES20.GL_TEXTURE_2D);
                    }
                }
            }
            ((Buffer) indexBuffer).position(indexCount);
            // The index buffer sits at this batch's first index; -2 batches draw GL_LINES and all
            // others GL_TRIANGLES, each with its stored index count.
            if (batchTextures[batchIndex] != -2) {
                GLES20.glDrawElements(GLES20.GL_TRIANGLES, batchVertexCounts[batchIndex], GLES20.GL_UNSIGNED_SHORT, indexBuffer);
            } else {
                GLES20.glDrawElements(GLES20.GL_LINES, batchVertexCounts[batchIndex], GLES20.GL_UNSIGNED_SHORT, indexBuffer);
            }
            // Batches are appended in order, so their index slices are contiguous and this sum
            // finds the next one.
            indexCount += batchVertexCounts[batchIndex];
            batchIndex++;
        }

        // Resets per-instance counters and shared batch state. clipStartBatch and clipEndBatch are
        // kept, so a marked range still applies to the next flush until clearClip.
        this.vertexIndex = 0;
        this.primitiveCount = 0;
        this.dataOffset = 0;
        this.elementCount = 0;
        batchCount = 0;
        canMerge = false;
        this.preDrawHooks.clear();
        this.spriteCount = 0;
        ((Buffer) vertexBuffer).position(0);
        ((Buffer) texCoordBuffer).position(0);
        ((Buffer) indexBuffer).position(0);
    }

    /**
     * The clip rectangle keeps the offset baked in when it was set.
     */
    public void resetOffset() {
        this.offsetX = 0.0f;
        this.offsetY = 0.0f;
    }

    /**
     * No batch uses the clip matrix afterwards; clipEndBatch is left unchanged.
     */
    public void clearClip() {
        clipStartBatch = -3;
    }

    /**
     * Clearing canMerge forces the next primitive into a new batch at index batchCount, so the
     * range starts on a batch boundary.
     */
    public void markClipStart() {
        canMerge = false;
        clipStartBatch = batchCount;
    }

    /**
     * Ends the range on a boundary; later batches use the camera matrix again.
     */
    public void markClipEnd() {
        canMerge = false;
        clipEndBatch = batchCount;
    }
}
