/*
 * Draws text, images and layout backgrounds into a CachedFontRenderer batch, and measures and
 * truncates strings against the current style. Static state shared by every instance covers the
 * camera, the screen density, the icon-name table, the alpha mask and a small cycle counter.
 * setViewSize must run before drawing, since it creates the camera and the default Paint; setStyle
 * must run before any text call, since measureText, measureRange and drawText read the style and
 * Paint it sets. drawElement picks a drawing method by the SizeRule subclass it is given,
 * recursing into child rules through paired translate calls that shift the batch and the camera
 * together. beginFrame flushes the batch and returns translation, camera and clip to the full
 * view.
 */
package Platform.Images;

import app.event.ActionCodes;
import app.expr.eval.Bounds;
import app.expr.eval.Element2;
import app.format.SimpleFormat;
import app.game.GameMain;
import app.layout.BlankSize;
import app.layout.BoxSize;
import app.layout.ConstantSize;
import app.layout.EmptySize;
import app.layout.FillerSize;
import app.layout.FloatBoxSize;
import app.layout.FloatInsetSize;
import app.layout.GridSize;
import app.layout.IgnoredSize;
import app.layout.InsetSize;
import app.layout.MaxSize;
import app.layout.MaxSizeVariant;
import app.layout.NamedByteSize;
import app.layout.NamedSize;
import app.layout.NoneSize;
import app.layout.NullSize;
import app.layout.PairSize;
import app.layout.PlaceholderSize;
import app.layout.PresetSize;
import app.layout.RelativeSize;
import app.layout.ResourceSize;
import app.layout.SizeRule;
import app.layout.SpacerSize;
import app.style.DefaultStyle;
import app.style.FormatResolver;
import app.serial.Widget;
import app.font.CachedFontRenderer;
import app.font.SpriteBatch;
import app.font.StyledText;
import app.text.atlas.Glyph;
import app.resourcecache.ResourceCache;
import errorlog.ErrorFile;
import graphics.texture.TexRegion;
import Platform.camera.Camera;

import android.graphics.Paint;
import android.opengl.GLSurfaceView;

public abstract class TextRenderer {
    /**
     * Shared by all instances; each setViewSize replaces it, translate moves it and resetOffsets
     * puts it back at the origin.
     */
    public static Camera camera;

    /**
     * currentCycle reads it as a byte; advanceCycle keeps it in 1..126, so that cast never
     * overflows and the value is never 0.
     */
    private static int cycle = 1;
    /**
     * Stays 0 until the first setViewSize sets it, and is never changed after that; every Paint
     * and StyledText is built with it.
     */
    private static float density = 0;
    /**
     * Static copy of the last non-null resolver given to setTexture, so it outlives any one
     * instance.
     */
    protected static FormatResolver currentTexture = new DefaultStyle();
    // Icon names for the private-use characters starting at U+F5A1.
    public static String[] iconNames = null;
    /**
     * ORed into every color set through setColor, setStyle and the color fills in drawElement;
     * setAlpha replaces only the top byte.
     */
    public static int alphaMask = 0xff000000;
    /**
     * Extra pixels added by lineHeight to the font's ascent-to-descent span.
     */
    private static int linePadding = 4;
    /**
     * viewWidth and viewHeight come from setViewSize; drawElement compares them to choose a
     * MaxSizeVariant branch, and resetOffsets uses them for the full-view clip.
     */
    int viewWidth;
    int viewHeight;
    public FormatResolver resolver;
    public int textureIndex;
    /**
     * Size of the current clip area, set by setViewSize and setRect.
     */
    float contentWidth;
    float contentHeight;
    private GLSurfaceView surfaceView;
    /**
     * Null until setViewSize creates a default Paint; setStyle then replaces it with one built
     * from the style, and setColor writes into it.
     */
    private Paint paint;
    /**
     * Read by measureRange, measureText and drawText, so setStyle has to be called before any of
     * them.
     */
    private SimpleFormat textStyle;
    /**
     * When true, drawText never joins a call to the run drawn before it.
     */
    private boolean cacheDisabled = false;
    /**
     * lastStyle, lastPosition and lastLimit record the style, end x and y of the last drawText
     * run, for the run-joining test.
     */
    private SimpleFormat lastStyle = null;
    private int lastPosition = 0;
    private int lastLimit = 0;
    int clipX = -1000;
    int clipY = -1000;
    /**
     * setRect sets it to the clip origin and translate subtracts each shift, so it stays the clip
     * origin relative to the shifted origin.
     */
    float offsetX = 0;
    float offsetY = 0;
    /**
     * Sum of all translate shifts since resetOffsets set it back to zero.
     */
    float travelX = 0;
    float travelY = 0;
    /**
     * Background value from setStyle; 1 is kept as it is, any other value gets the alpha mask ORed
     * in.
     */
    int mode = 1;
    int color = 0;
    /**
     * True when the style's underline value is positive.
     */
    boolean hasOutline = false;
    /**
     * Every drawing call ends up in this batch.
     */
    final CachedFontRenderer batch;

    /**
     * capacity is handed unchanged to the CachedFontRenderer.
     */
    public TextRenderer(int capacity) {
        batch = new CachedFontRenderer(capacity);
    }

    /**
     * Builds a new Paint from the format and the current density on each call, so repeated calls
     * cost one Paint each.
     */
    public static int measureWidth(SimpleFormat format, String text) {
        return measureWidth(createPaint(format), format, text);
    }

    public static int measureWidth(Paint paint, SimpleFormat format, String text) {
        return measureWidthRange(paint, format, text, 0, text.length());
    }

    /**
     * Result is a margin plus the text width of text[start, end), truncated to int. Margin: 2 when
     * spaceBefore is not 1, plus |marginLeft| + 2 * borderWidth when indent is not 1. Example:
     * spaceBefore 0, indent 0, marginLeft -3, borderWidth 1 gives 2 + 3 + 2 = 7 pixels before the
     * text.
     */
    public static int measureWidthRange(Paint paint, SimpleFormat simpleFormat, String text, int start, int end) {
        int margin = 0;
        if (simpleFormat.spaceBefore != 1)
            margin += 2;
        if (simpleFormat.indent != 1)
            margin += Math.abs(simpleFormat.marginLeft) + simpleFormat.borderWidth * 2;
        // Without an icon table the plain Paint measurement is the whole text width.
        if (iconNames == null)
            return margin + (int) paint.measureText(text, start, end);
        float textWidth = paint.measureText(text, start, end);

        // Icon characters are measured by their image width instead of the glyph width.
        for (int i = start; i < end; ++i) {
            char c = text.charAt(i);
            // Only characters inside the table's range count as icons; any other character keeps
            // its font width.
            if ('\uf5a1' <= c && c < '\uf5a1' + iconNames.length) {
                // The glyph width of the icon character is removed and replaced by the image
                // width; when the image is missing the character adds nothing.
                textWidth -= paint.measureText("" + c);
                DecodedImage image = ResourceCache.instance.getImage(iconNames[c - '\uf5a1'], false);
                if (image != null)
                    textWidth += image.getX();
            }
        }

        return margin + (int) textWidth;
    }

    /**
     * ascent is negative, so descent - ascent is the full glyph height. Example: ascent -12.5 and
     * descent 3.2 give 15.7, truncated to 15, plus 4 padding = 19.
     */
    public static int lineHeight(SimpleFormat style) {
        Paint paint = createPaint(style);
        return (int) (paint.descent() - paint.ascent()) + linePadding;
    }

    public static byte currentCycle() {
        return (byte) cycle;
    }

    private static Paint createPaint(SimpleFormat style) {
        return StyledText.createPaint(style, density);
    }

    /**
     * 126 steps to 127 and is reset to 1, so the counter cycles through 1..126.
     */
    public static void advanceCycle() {
        ++cycle;
        if (cycle == 127)
            cycle = 1;
    }

    public static float getDensity() {
        return density;
    }

    /**
     * Returns text as it is when it fits maxWidth; otherwise keeps the longest prefix whose width
     * is within maxWidth minus the width of "..." and appends "...". The prefix is found in steps
     * of 6, then 3, then 1 characters, each pass starting from the last length that fitted.
     */
    protected String truncateText(String text, int maxWidth) {
        if (measureText(text) > maxWidth) {
            int limit = maxWidth - measureText("...");
            int length = text.length();

            // Find the cut position in coarse, then finer steps.
            int i;
            // Example: a 40-character text whose first 14 characters fit. Step 6 checks 6, 12,
            // fails at 18 and backs up to 12; step 3 checks 12, fails at 15 and backs up to 12;
            // step 1 checks 12, 13, 14, fails at 15 and backs up to 14.
            for (i = 6; i < length && measureRange(text, 0, i) <= limit; i += 6) {
            }

            i -= 6;

            for (; i < length && measureRange(text, 0, i) <= limit; i += 3) {
            }

            i -= 3;

            for (; i < length && measureRange(text, 0, i) <= limit; ++i) {
            }

            --i;
            // With fewer than two characters left, only "..." is returned.
            if (i < 2)
                text = "...";
            else
                text = text.substring(0, i) + "...";
        }

        return text;
    }

    /**
     * Keeps the end of key and puts ellipsis in front, shrinking maxWidth by the ellipsis width
     * first. start moves left while key[start, length) still fits; the loop ends on the first
     * suffix that is too wide (or at index 0) and start is moved one step right. Example: for
     * "abcdef" where "def" fits but "cdef" does not, start stops at 2 and the result is ellipsis +
     * "def". Index 0 is never measured, so a truncated result never starts with the first
     * character. A null key, or any exception (which is printed), gives null.
     */
    public String truncateStart(String key, String ellipsis, int maxWidth) {
        try {
            if (key == null)
                return null;
            int textWidth = measureText(key);
            if (textWidth <= maxWidth)
                return key;
            if (ellipsis != null && ellipsis.length() > 0)
                maxWidth -= measureText(ellipsis);
            else
                ellipsis = "";
            int length = key.length();
            int start;
            for (start = length - 1; start > 0 && measureRange(key, start, length) <= maxWidth; --start) {
            }
            ++start;
            key = ellipsis + key.substring(start, key.length());
            return key;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Moves the batch and the camera by (x, y). offsetX and offsetY go the opposite way so the
     * clip origin stays put on screen, and travel adds up the shift. Callers undo a shift with
     * translate(-x, -y).
     */
    public void translate(float x, float y) {
        this.offsetX -= x;
        this.offsetY -= y;
        travelX += x;
        travelY += y;
        this.batch.translate(x, y);
        camera.translate(x, y);
    }

    /**
     * The clip is passed as left, right, top, bottom: x to x + width and y to y + height.
     */
    public void setRect(float x, float y, float width, float height) {
        offsetX = x;
        offsetY = y;
        batch.setClipRect(x, x + width, y, y + height);
        contentWidth = width;
        contentHeight = height;
    }

    public void drawQuad(float v0, float v1, float v2, float v3, float v4, float v5, float v6, float v7, float m0, float m1, float m2, float m3, DecodedImage image, String textureName) {
        batch.drawStyledText(v0, v1, v2, v3, v4, v5, v6, v7, m0, m1, m2, m3, image, textureName);
    }

    public void drawQuadColor(float x0, float y0, float x1, float y1, float x2, float y2, float x3, float y3, int mask, TexRegion region) {
        batch.drawRegion(x0, y0, x1, y1, x2, y2, x3, y3, mask, region);
    }

    /**
     * The alpha mask is applied both to the color field (read by drawFill, drawBox, drawOutline
     * and fillRectOffset) and to the Paint, which must already exist.
     */
    public void setColor(int rgb) {
        color = alphaMask | rgb;
        paint.setColor(alphaMask | rgb);
    }

    /**
     * Replaces the shared camera with one sized to the view. Density is worked out only on the
     * first call: the view diagonal in pixels divided by a fixed constant, cut to an integer.
     * Example: 800x480 has a diagonal of about 933, giving 26.
     */
    public void setViewSize(int viewWidth, int viewHeight) {
        camera = new Camera(false, false, viewWidth, viewHeight);
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        contentWidth = viewWidth;
        contentHeight = viewHeight;
        int potWidth = 1;
        int potHeight;

        for (potHeight = 1; potWidth < this.viewWidth; potWidth *= 2) {
        }

        while (potHeight < this.viewHeight) {
            potHeight *= 2;
        }

        if (density == 0.0F) {
            density = (int) (Math.sqrt(viewWidth * viewWidth + viewHeight * viewHeight) / 34.9667804774968);
        }

        // Any styled Paint is swapped for a default one, so setStyle has to run again before text
        // calls if styled measurement is wanted.
        paint = new Paint();
    }

    /**
     * The color argument goes to the batch unchanged, without the alpha mask.
     */
    public void fillRect(int x, int y, int w, int h, int color) {
        batch.addLine(x, y, w, h, color);
    }

    /**
     * Draws with the color field from setColor or setStyle, not a color argument.
     */
    public void drawFill(int x, int y, int width, int height, int r, int angle) {
        batch.addTriangle(x, y, width, height, r, angle, this.color);
    }

    /**
     * Draws at (0, 0) of the current translated origin; null images are skipped.
     */
    public void drawImage(DecodedImage image, String key) {
        if (image != null)
            batch.drawNamedGlyph(0.0F, 0.0F, image, key);
    }

    public void preloadGlyph(DecodedImage image, String key) {
        if (image != null)
            batch.preloadGlyph(image, key);
    }

    /**
     * Draws rule key into a width x height area at the current origin; a size that is not positive
     * or a null key draws nothing. A PresetSize is first looked up through resolver, and the rule
     * it returns goes through the same checks. Resource, inset and Max rules recurse or hand off;
     * named rules draw images by their subtype; PairSize and ConstantSize colour fills are tested
     * after and apart from the named branch. Any exception is printed and logged, and the method
     * returns without rethrowing.
     */
    public void drawElement(SizeRule key, int width, int height) {
        if (width <= 0 || height <= 0 || key == null) {
            return;
        }

        try {
            if (key instanceof PresetSize) {
                if (resolver == null) {
                    return;
                }

                // If the resolver gives null, none of the later type checks match and nothing is
                // drawn.
                key = resolver.getImage(((PresetSize) key).presetId);
            }

            if (key instanceof ResourceSize) {
                ResourceSize resourceSize = (ResourceSize) key;
                // The shared screen size is saved here and put back in finally, so it is restored
                // even when handleEvent throws.
                int savedWidth = GameMain.instance.screenWidth;
                int savedHeight = GameMain.instance.screenHeight;

                try {
                    // The resource lays itself out against the screen size, so it is swapped for the target size.
                    GameMain.instance.screenWidth = width;
                    GameMain.instance.screenHeight = height;
                    // The resource is sent two events in this order, each with
                    // ACTION_UNDERSCORE_ALL: ACTION_ALL, then ACTION_PAINT.
                    resourceSize.getResource().handleEvent(new Element2(GameMain.instance, ActionCodes.ACTION_UNDERSCORE_ALL, ActionCodes.ACTION_ALL, null));
                    resourceSize.getResource().handleEvent(new Element2(GameMain.instance, ActionCodes.ACTION_UNDERSCORE_ALL, ActionCodes.ACTION_PAINT, null));
                } finally {
                    GameMain.instance.screenWidth = savedWidth;
                    GameMain.instance.screenHeight = savedHeight;
                }
            } else if (key instanceof InsetSize) {
                InsetSize offsetSize = (InsetSize) key;
                // x comes from bottom and y from left; width loses bottom + right and height loses
                // left + top. Example: a 100x50 area with bottom 4, left 2, right 6, top 3 puts
                // the child at (4, 2) with size 90x45.
                drawElementAt(offsetSize.child, offsetSize.bottom, offsetSize.left, width - offsetSize.bottom - offsetSize.right, height - offsetSize.left - offsetSize.top);
            } else if (key instanceof FloatInsetSize) {
                FloatInsetSize offsetSize = (FloatInsetSize) key;
                // Fractions of the area: x = width * left, y = height * right, width scaled by 1 -
                // left - top and height by 1 - right - bottom, each truncated. Example: 200x100
                // with left .1, top .2, right .05, bottom .15 gives about (20, 5) and 140x80.
                drawElementAt(offsetSize.child, (int) ((float) width * offsetSize.left), (int) ((float) height * offsetSize.right), (int) ((float) width * (1.0F - offsetSize.left - offsetSize.top)), (int) ((float) height * (1.0F - offsetSize.right - offsetSize.bottom)));
            } else if (key instanceof MaxSize) {
                // Both children get the full area; second is drawn after first, so it lies on top.
                drawElement(((MaxSize) key).first, width, height);
                drawElement(((MaxSize) key).second, width, height);
            } else if (key instanceof MaxSizeVariant) {
                // A wider-than-tall view uses first; a square or portrait view uses second.
                if (viewWidth > viewHeight) {
                    drawElement((((MaxSizeVariant) key).first), width, height);
                } else {
                    drawElement((((MaxSizeVariant) key).second), width, height);
                }
            } else {
                if (key instanceof NamedSize && ((NamedSize) key).name != null) {
                    // Nine-slice: getLeft is the left column width, getTop the right column width,
                    // getRight the top row height and getBottom the bottom row height. The same
                    // values are used as target pixels and as source pixels of the image.
                    if (key instanceof BoxSize) {
                        String name = ((NamedSize) key).name;
                        DecodedImage image = ResourceCache.instance.getImage(name, true);
                        if (image == null) {
                            return;
                        }

                        int imageWidth = image.getX();
                        int imageHeight = image.getY();
                        BoxSize boxSizeRule = (BoxSize) key;
                        float left = boxSizeRule.getLeft();
                        float top = boxSizeRule.getTop();
                        float right = boxSizeRule.getRight();
                        float bottom = boxSizeRule.getBottom();
                        SizeRule fill = boxSizeRule.getChild();
                        // The glyph is cached under the image name; on a miss it is loaded only if
                        // the image has data, otherwise nothing is drawn.
                        Glyph glyph = batch.getCache().find(name);
                        if (glyph == null) {
                            if (!image.hasData()) {
                                return;
                            }

                            glyph = batch.getCache().load(name, image);
                        }

                        // Corners, then edges, then the center of the nine-slice.
                        batch.drawRectScaled(0.0F, 0.0F, left, right, glyph, 0.0F, 0.0F, left / imageWidth, right / imageHeight);
                        batch.drawRectScaled(width - top, 0.0F, top, right, glyph, (imageWidth - top) / imageWidth, 0.0F, 1.0F, right / imageHeight);
                        batch.drawRectScaled(0.0F, height - bottom, left, bottom, glyph, 0.0F, (imageHeight - bottom) / imageHeight, left / imageWidth, 1.0F);
                        batch.drawRectScaled(width - top, height - bottom, top, bottom, glyph, (imageWidth - top) / imageWidth, (imageHeight - bottom) / imageHeight, 1.0F, 1.0F);
                        batch.drawRectScaled(left, 0.0F, width - left - top, right, glyph, left / imageWidth, 0.0F, (imageWidth - top) / imageWidth, right / imageHeight);
                        batch.drawRectScaled(left, height - bottom, width - left - top, bottom, glyph, left / imageWidth, (imageHeight - bottom) / imageHeight, (imageWidth - top) / imageWidth, 1.0F);
                        batch.drawRectScaled(0.0F, right, left, height - right - bottom, glyph, 0.0F, right / imageHeight, left / imageWidth, (imageHeight - bottom) / imageHeight);
                        batch.drawRectScaled(width - top, right, top, height - right - bottom, glyph, (imageWidth - top) / imageWidth, right / imageHeight, 1.0F, (imageHeight - bottom) / imageHeight);
                        // With a child rule, the child is drawn in the center area instead of the
                        // stretched center, inside a translate pair that moves the origin to the
                        // center's corner and back.
                        if (fill == null) {
                            batch.drawRectScaled(left, right, width - left - top, height - right - bottom, glyph, left / imageWidth, right / imageHeight, (imageWidth - top) / imageWidth, (imageHeight - bottom) / imageHeight);
                        } else {
                            this.translate(left, right);
                            this.drawElement(fill, (int) (width - left - top), (int) (height - right - bottom));
                            this.translate(-left, -right);
                        }
                    } else if (key instanceof FillerSize) {
                        // The rule's name is the name of the image to look up.
                        String alignment = ((NamedSize) key).name;
                        DecodedImage padding = ResourceCache.instance.getImage(alignment, true);
                        if (padding == null) {
                            return;
                        }

                        int w = padding.getX();
                        int h = padding.getY();
                        if (h == 0) {
                            throw new RuntimeException("hh==0 name=" + alignment);
                        }

                        // The height is split into height / h + 1 equal rows, so each row is
                        // shorter than the image. Example: height 100 and image height 30 give 4
                        // rows of 25, with tiles w * 25 / 30 wide.
                        float step = height / (float) (height / h + 1);
                        float tileWidth = w * step / (float) h;
                        float y = 0.0F;
                        // Adding 0.99999 rounds any fraction up, so tiles placed at truncated y
                        // positions overlap a little instead of leaving gaps.
                        int tileHeight = (int) (step + 0.99999F);
                        Glyph glyph = batch.getCache().find(alignment);
                        if (glyph == null) {
                            if (!padding.hasData()) {
                                return;
                            }

                            glyph = batch.getCache().load(alignment, padding);
                        }

                        // Repeat the image down the left edge and, mirrored, down the right edge.
                        while (y < height) {
                            batch.drawRect(0.0F, (int) y, (int) tileWidth, tileHeight, glyph);
                            // UVs run from 1 to 0 across, mirroring the right-hand copy.
                            batch.drawRectScaled((int) (width - tileWidth), (int) y, (int) tileWidth, tileHeight, glyph, 1.0F, 0.0F, 0.0F, 1.0F);
                            y += step;
                        }
                    } else if (key instanceof SpacerSize) {
                        String name = ((NamedSize) key).name;
                        DecodedImage image = ResourceCache.instance.getImage(name, true);
                        if (image == null) {
                            return;
                        }

                        // Each side keeps the image's aspect ratio at the full area height.
                        // Example: a 20x40 image at height 100 gives sides 50 wide.
                        int sideWidth = image.getX() * height / image.getY();
                        batch.drawNamedRect(0.0F, 0.0F, sideWidth, height, image, name);
                        batch.drawNamedRectScaled(width - sideWidth, 0.0F, sideWidth, height, image, name, 1.0F, 0.0F, 0.0F, 1.0F);
                    } else if (key instanceof EmptySize) {
                        String uvs = ((NamedSize) key).name;
                        DecodedImage image = ResourceCache.instance.getImage(uvs, true);
                        if (image == null) {
                            return;
                        }

                        int w = image.getX();
                        int h = image.getY();
                        if (w == 0) {
                            throw new RuntimeException("ww==0 name=" + uvs);
                        }

                        if (h == 0) {
                            throw new RuntimeException("hh==0 name=" + uvs);
                        }

                        // Tiles in both directions on the same rule as the filler. Example: width
                        // 100 and image width 40 give 3 columns with step 33.3 and tile width 34,
                        // placed at x 0, 34 and 68.
                        float stepX = width / (float) (width / w + 1);
                        float stepY = height / (float) (height / h + 1);
                        int tileWidth = (int) (stepX + 0.99999F);
                        int tileHeight = (int) (stepY + 0.99999F);
                        Glyph glyph = batch.getCache().find(uvs);
                        if (glyph == null) {
                            if (!image.hasData()) {
                                return;
                            }

                            glyph = batch.getCache().load(uvs, image);
                        }

                        // The loops step by the rounded-up tile size, so the last row and column
                        // may reach past the area.
                        for (int y = 0; y < height; y += tileHeight) {
                            for (int x = 0; x < width; x += tileWidth) {
                                batch.drawRect(x, y, tileWidth, tileHeight, glyph);
                            }
                        }
                    } else if (key instanceof GridSize) {
                        // The grid rule is drawn entirely by the batch at the full area size.
                        batch.drawNinePatch((GridSize) key, width, height);
                    } else if (key instanceof BlankSize) {
                        String name = ((NamedSize) key).name;
                        DecodedImage image = ResourceCache.instance.getImage(name, true);
                        if (image == null) {
                            return;
                        }

                        // The image is stretched over the whole area from (0, 0) to (width,
                        // height).
                        batch.drawNamedBox(0.0F, 0.0F, width, height, image, name);
                    } else if (key instanceof FloatBoxSize) {
                        FloatBoxSize floatBox = (FloatBoxSize) key;
                        String name = floatBox.name;
                        DecodedImage image = ResourceCache.instance.getImage(name, true);
                        if (image == null) {
                            return;
                        }

                        // Reach two pixels past an edge where the texture region touches the texture border.
                        int xStart;
                        int drawWidth;
                        // A region starting at the left edge of the texture starts 2 pixels left
                        // and widens by 2; one ending at the right edge widens by another 2.
                        if (floatBox.left <= 1.0E-5) {
                            xStart = -2;
                            drawWidth = width + 2;
                        } else {
                            xStart = 0;
                            drawWidth = width;
                        }

                        if (floatBox.right >= 0.9999) {
                            drawWidth += 2;
                        }

                        // The static clip flag is turned off only for this draw so the extra
                        // pixels are not cut, then turned back on.
                        SpriteBatch.setClipEnabled(false);
                        batch.drawNamedRectScaled(xStart, 0.0F, drawWidth, height, image, name, floatBox.left, floatBox.top, floatBox.right, floatBox.bottom);
                        SpriteBatch.setClipEnabled(true);
                    } else if (key instanceof NullSize) {
                        String name = ((NamedSize) key).name;
                        DecodedImage image = ResourceCache.instance.getImage(name, true);
                        if (image == null) {
                            return;
                        }

                        // Three horizontal parts: fixed left cap, stretched middle, fixed right cap.
                        int imageWidth = image.getX();
                        int imageHeight = image.getY();
                        float leftU;
                        int leftWidth;
                        // Cap width keeps the aspect ratio. Example: a 60x20 image at height 40
                        // gives a 20-pixel cap from U 0 to 20 / 60 / 2 = 1/6, that is 10 source
                        // pixels scaled by 2. A 20x40 image at height 40 gives a cap 20 * 20 / 40
                        // = 10 wide from U 0 to 0.5.
                        if (imageWidth > imageHeight) {
                            leftWidth = height / 2;
                            leftU = (float) imageHeight / imageWidth / 2.0F;
                        } else {
                            // Image heights below 1 are treated as 1 so the division cannot fail.
                            int divisor = imageHeight < 1 ? 1 : imageHeight;
                            leftWidth = imageWidth * (height / 2) / divisor;
                            leftU = 0.5F;
                        }

                        int rightStart = width - leftWidth;
                        float rightU = 1.0F - leftU;
                        int middleEnd;
                        // When the two caps would overlap, both end at width / 2 and their U
                        // limits are cut in the same proportion. Example: cap 20 on width 30 gives
                        // middleEnd 15, leftU scaled by 15 / 20, and rightU = (15 * rightU + 5) /
                        // 20; the middle piece then has no width.
                        if (leftWidth > rightStart) {
                            middleEnd = width / 2;
                            leftU = ((leftWidth - middleEnd) * 0.0F + (middleEnd - 0) * leftU) / (leftWidth - 0);
                            rightU = ((width - middleEnd) * rightU + (middleEnd - rightStart) * 1.0F) / (width - rightStart);
                            leftWidth = middleEnd;
                        } else {
                            middleEnd = rightStart;
                        }

                        // The x arguments of the three calls are the piece edges 0, leftWidth,
                        // middleEnd and width.
                        batch.drawNamedBoxScaled(0, 0.0F, leftWidth, height, image, name, 0.0F, 0.0F, leftU, 1.0F);
                        batch.drawNamedBoxScaled(leftWidth, 0.0F, middleEnd, height, image, name, leftU, 0.0F, rightU, 1.0F);
                        batch.drawNamedBoxScaled(middleEnd, 0.0F, width, height, image, name, rightU, 0.0F, 1.0F, 1.0F);
                    } else if (key instanceof IgnoredSize) {
                        String name = ((NamedSize) key).name;
                        DecodedImage image = ResourceCache.instance.getImage(name, true);
                        if (image == null) {
                            return;
                        }

                        // Three vertical parts: fixed top cap, stretched middle, fixed bottom cap.
                        int imageWidth = image.getX();
                        int imageHeight = image.getY();
                        float topV;
                        int topHeight;
                        // Same sizing as the horizontal case with the axes swapped: cap height
                        // follows width, and V takes the place of U.
                        if (imageHeight > imageWidth) {
                            topHeight = width / 2;
                            topV = (float) imageWidth / imageHeight / 2.0F;
                        } else {
                            int divisor = imageWidth < 1 ? 1 : imageWidth;
                            topHeight = imageHeight * (width / 2) / divisor;
                            topV = 0.5F;
                        }

                        int bottomStart = height - topHeight;
                        float bottomV = 1.0F - topV;
                        int middleEnd;
                        if (topHeight > bottomStart) {
                            middleEnd = height / 2;
                            topV = ((topHeight - middleEnd) * 0.0F + (middleEnd - 0) * topV) / (topHeight - 0);
                            bottomV = ((height - middleEnd) * bottomV + (middleEnd - bottomStart) * 1.0F) / (height - bottomStart);
                            topHeight = middleEnd;
                        } else {
                            middleEnd = bottomStart;
                        }

                        batch.drawNamedBoxScaled(0.0F, 0, width, topHeight, image, name, 0.0F, 0.0F, 1.0F, topV);
                        batch.drawNamedBoxScaled(0.0F, topHeight, width, middleEnd, image, name, 0.0F, topV, 1.0F, bottomV);
                        batch.drawNamedBoxScaled(0.0F, middleEnd, width, height, image, name, 0.0F, bottomV, 1.0F, 1.0F);
                    } else if (key instanceof PlaceholderSize) {
                        String name = ((NamedSize) key).name;
                        DecodedImage image = ResourceCache.instance.getImage(name, true);
                        if (image == null) {
                            return;
                        }

                        // Like the vertical three-part stretch, with the texture flipped upside down.
                        int imageWidth = image.getX();
                        int imageHeight = image.getY();
                        int topHeight;
                        float topV;
                        if (imageHeight > imageWidth) {
                            topHeight = width / 2;
                            topV = (float) imageWidth / imageHeight / 2.0F;
                        } else {
                            int divisor = imageWidth < 1 ? 1 : imageWidth;
                            topHeight = width / 2 * imageHeight / divisor;
                            topV = 0.5F;
                        }

                        int bottomStart = height - topHeight;
                        float bottomV = 1.0F - topV;
                        int middleEnd;
                        int middleStart;
                        // When the caps would overlap, the middle piece starts and ends at height
                        // / 2, so only the two caps are visible.
                        if (topHeight > bottomStart) {
                            int half = height / 2;
                            topV = ((topHeight - half) * 0.0F + (half - 0) * topV) / (topHeight - 0);
                            bottomV = ((height - half) * bottomV + (half - bottomStart) * 1.0F) / (height - bottomStart);
                            middleStart = middleEnd = height / 2;
                        } else {
                            middleEnd = bottomStart;
                            middleStart = topHeight;
                        }

                        batch.drawNamedBoxScaled(0.0F, 0, width, middleStart, image, name, 0.0F, 1.0F, 1.0F, bottomV);
                        batch.drawNamedBoxScaled(0.0F, middleStart, width, middleEnd, image, name, 0.0F, bottomV, 1.0F, topV);
                        batch.drawNamedBoxScaled(0.0F, middleEnd, width, height, image, name, 0.0F, topV, 1.0F, 0.0F);
                    } else if (key instanceof NoneSize) {
                        String name = ((NamedSize) key).name;
                        DecodedImage image = ResourceCache.instance.getImage(name, true);
                        if (image == null) {
                            return;
                        }

                        // Cover a centered square on the longer side.
                        if (width > height) {
                            // Example: 100x60 draws from y -20 to 80, a 100-pixel square that
                            // spills 20 pixels above and below.
                            batch.drawNamedBox(0.0F, -(width - height) / 2, width, width - (width - height) / 2, image, name);
                        } else {
                            batch.drawNamedBox(-(height - width) / 2, 0.0F, height - (height - width) / 2, height, image, name);
                        }
                    } else if (key instanceof NamedByteSize) {
                        String name = ((NamedSize) key).name;
                        byte align = ((NamedByteSize) key).kind;
                        DecodedImage image = ResourceCache.instance.getImage(name, true);
                        if (image == null) {
                            return;
                        }

                        // x and y start as the free space left around the image at its own size;
                        // they go negative when the image is larger.
                        int x = width - image.getX();
                        int y = height - image.getY();
                        // Bits 0-1 select the horizontal alignment, bits 2-3 the vertical one.
                        switch (align & 3) {
                            case 0:
                            case 3:
                                x /= 2;
                                break;
                            case 1:
                                x = 0;
                                break;
                            case 2:
                        }

                        switch (align >> 2 & 3) {
                            case 0:
                            case 3:
                                y /= 2;
                                break;
                            case 1:
                                y = 0;
                                break;
                            case 2:
                        }

                        batch.drawNamedGlyph(x, y, image, name);
                    } else if (key instanceof RelativeSize) {
                        String name = ((NamedSize) key).name;
                        DecodedImage image = ResourceCache.instance.getImage(name, true);
                        if (image == null)
                            return;
                        // The image is stretched over the whole area.
                        batch.drawNamedRect(0.0F, 0.0F, width, height, image, name);
                    } else {
                        String name = ((NamedSize) key).name;
                        DecodedImage image = ResourceCache.instance.getImage(name, true);
                        if (image == null)
                            return;

                        // Any other named rule draws the image at its own size, centered. Example:
                        // a 40x20 image in 100x60 lands at (30, 20).
                        int x = width / 2 - image.getX() / 2;
                        int y = height / 2 - image.getY() / 2;
                        batch.drawNamedGlyph(x, y, image, name);
                    }
                }

                // Outer fill in second, then a fill inset by 1 pixel in first, which leaves a
                // 1-pixel border of second; both get the alpha mask.
                if (key instanceof PairSize) {
                    PairSize pairSize = (PairSize) key;
                    this.batch.addColoredQuad(0.0F, 0.0F, width, height, alphaMask | pairSize.second);
                    this.batch.addColoredQuad(1.0F, 1.0F, width - 2, height - 2, alphaMask | pairSize.first);
                } else if (key instanceof ConstantSize) {
                    this.batch.addColoredQuad(0.0F, 0.0F, width, height, alphaMask | ((ConstantSize) key).value);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            ErrorFile.logger.log(e);
        }
    }

    /**
     * Draws at (x, y) by shifting the origin there and back again, which also moves the camera for
     * the call.
     */
    public void drawElementAt(SizeRule key, int x, int y, int width, int height) {
        translate(x, y);
        drawElement(key, width, height);
        translate(-x, -y);
    }

    /**
     * bounds.left and bounds.top give the origin; bounds.x and bounds.y are used as width and
     * height.
     */
    public void drawElementAtLayout(SizeRule rule, Bounds bounds) {
        translate(bounds.left, bounds.top);
        drawElement(rule, bounds.x, bounds.y);
        translate(-((float) bounds.left), -((float) bounds.top));
    }

    public void drawElementInView(SizeRule rule, Widget widget) {
        translate(widget.left2, widget.top2);
        drawElement(rule, widget.getWidth(), widget.getHeight());
        translate(-((float) widget.left2), -((float) widget.top2));
    }

    /**
     * mode and color get the alpha mask as it is at call time; a later setAlpha does not change
     * them. The Paint is rebuilt from the style and the current density.
     */
    public void setStyle(SimpleFormat simpleFormat) {
        textStyle = simpleFormat;
        mode = simpleFormat.colorBackground;
        color = simpleFormat.colorText | alphaMask;
        if (mode != 1)
            mode |= alphaMask;
        hasOutline = simpleFormat.underline > 0;
        paint = createPaint(simpleFormat);
    }

    /**
     * A null texture is ignored and the previous resolver and index stay.
     */
    public void setTexture(FormatResolver texture, int textureIndex) {
        if (texture != null) {
            resolver = texture;
            currentTexture = texture;
            this.textureIndex = textureIndex;
        }
    }

    public void setSurfaceView(GLSurfaceView surfaceView) {
        this.surfaceView = surfaceView;
    }

    /**
     * Runs of text advance x by drawText's returned end position, and each icon advances it by its
     * image width. Icons are raised by a tenth of their height: a 30-pixel icon is drawn 3 pixels
     * above y.
     */
    public void drawString(String text, int x, int y) {
        if (text != null) {
            if (iconNames != null) {
                int segmentStart = 0;
                int i = 0;

                // Plain text runs are drawn as text, icon characters as their images.
                for (; i < text.length(); ++i) {
                    char c = text.charAt(i);
                    if ('\uf5a1' <= c && c < '\uf5a1' + iconNames.length) {
                        if (segmentStart < i) {
                            x = drawText(text.substring(segmentStart, i), x, y);
                        }

                        DecodedImage image = ResourceCache.instance.getImage(iconNames[c - '\uf5a1'], false);
                        if (image != null) {
                            // An icon image without data is skipped by drawStringAt, but x still
                            // moves by its width.
                            drawStringAt(iconNames[c - '\uf5a1'], image, x, y - image.getY() / 10);
                            x += image.getX();
                        }

                        segmentStart = i + 1;
                    }
                }

                // Draws the text after the last icon, or the whole string if it had no icons.
                if (segmentStart < i) {
                    drawText(text.substring(segmentStart, i), x, y);
                }
            } else {
                drawText(text, x, y);
            }
        }
    }

    /**
     * Images that are null or have no data are skipped; the rest goes to the batch with the given
     * corners and UVs.
     */
    public void drawStringFloat(String key, DecodedImage image, float left, float top, float right, float bottom, float x0, float y0, float x1, float y1) {
        if (image != null)
            if (image.hasData()) {
                batch.drawNamedRegion(left, top, right, bottom, x0, y0, x1, y1, image, key);
            }
    }

    public void drawStringAt(String key, DecodedImage image, int x, int y) {
        if (image != null)
            if (image.hasData()) {
                batch.drawNamedGlyph(x, y, image, key);
            }
    }

    public void drawStringRect(String key, DecodedImage image, int x, int y, int width, int height) {
        if (image != null) {
            if (image.hasData()) {
                batch.drawNamedRect(x, y, width, height, image, key);
            }
        }
    }

    public void setCacheDisabled(boolean disabled) {
        cacheDisabled = disabled;
    }

    public int truncatedWidth(String text, int width) {
        return this.measureText(this.truncateText(text, width));
    }

    public int drawText(String text, int x, int y) {
        int previous = 0;
        // Text continuing the previous run on the same line with the same style is drawn as one run.
        if (!cacheDisabled && lastLimit == y && lastPosition < x && x - lastPosition < 100 && textStyle.equals(lastStyle))
            previous = x - lastPosition;
        int xStart = x - previous;
        StyledText styledText = new StyledText(text, textStyle, density, previous);
        lastPosition = batch.drawGlyph(x, y, styledText);
        lastPosition += xStart;
        lastLimit = y;
        lastStyle = textStyle;
        return lastPosition;
    }

    /**
     * Keeps the longest prefix of key that fits maxWidth minus the ellipsis width, then appends
     * the ellipsis. Example: if "abc" fits and "abcd" does not, end stops at 4, drops to 3, and
     * the result is "abc" + ellipsis. The whole key is known to be too wide, so the loop stops by
     * the full length; if even one character is too wide, only the ellipsis is left. Null key or a
     * printed exception gives null.
     */
    public String truncateEnd(String key, String ellipsis, int maxWidth) {
        try {
            if (key == null)
                return null;
            int textWidth = measureText(key);
            if (textWidth <= maxWidth)
                return key;
            if (ellipsis != null && ellipsis.length() > 0)
                maxWidth -= measureText(ellipsis);
            else
                ellipsis = "";
            int length = key.length();
            int end;
            for (end = 1; end > 0 && measureRange(key, 0, end) <= maxWidth; ++end) {
            }
            --end;
            key = key.substring(0, end) + ellipsis;
            return key;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public void clearBatch() {
        batch.clearCache();
    }

    /**
     * Only the low 8 bits are used, moved to the top byte: 0x80 gives 0x80000000 and 0x1FF gives
     * 0xFF000000. Being static, it affects colors set later by every instance.
     */
    public void setAlpha(int x) {
        alphaMask = (x & '\u00ff') << 24;
    }

    /**
     * Draws with the color field set by setColor or setStyle.
     */
    public void drawBox(int x, int y, int x0, int y0) {
        batch.addLine(x, y, x0, y0, color);
    }

    /**
     * The color goes to the batch as given, without the alpha mask.
     */
    public void fillRectPlain(int x, int y, int width, int height, int color) {
        batch.addColoredQuad(x, y, width, height, color);
    }

    /**
     * Unlike drawElementInView, there is no translation: the widget's size is drawn at the current
     * origin.
     */
    public void drawElementIn(SizeRule rule, Widget widget) {
        drawElement(rule, widget.getWidth(), widget.getHeight());
    }

    public void drawTextPlain(String text) {
        if (text != null)
            batch.load(text);
    }

    /**
     * Returns -1 for null so it can be told apart from a real width.
     */
    public int measureStringWidth(String text) {
        return text != null ? this.measureRange(text, 0, text.length()) : -1;
    }

    /**
     * i grows from 1 while text[0, i) is narrower than maxWidth, and the result is length - i, the
     * number of characters left after that point. Example: in a 10-character text where 6
     * characters first reach maxWidth the result is 4; if every shorter prefix fits, it is 0.
     * Null, empty or a printed exception also give 0.
     */
    public int fittingLength(String text, int maxWidth) {
        int accum = 0;
        if (text != null) {
            try {
                if (text.length() > 0) {
                    int length = text.length();
                    int i = 1;
                    while (i < length && this.measureRange(text, 0, i) < maxWidth) {
                        ++i;
                    }
                    accum = length - i;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return accum;
    }

    /**
     * Uses this instance's Paint and style, so it follows the most recent setViewSize or setStyle.
     */
    protected int measureRange(String str, int start, int end) {
        return measureWidthRange(paint, textStyle, str, start, end);
    }

    /**
     * The ellipsis width is taken off twice because the ellipsis goes on both ends. The suffix
     * search matches truncateStart, but there is no early return for a key that already fits, so
     * the key is always wrapped. Null key or a printed exception gives null.
     */
    public String padTruncate(String key, String ellipsis, int width) {
        try {
            if (key == null)
                return null;
            if (ellipsis != null && ellipsis.length() > 0) {
                int end = measureText(ellipsis);
                width -= end * 2;
            } else {
                ellipsis = "";
            }
            int length = key.length();
            int start;
            for (start = length - 1; start > 0 && measureRange(key, start, length) <= width; --start) {
            }
            ++start;
            key = ellipsis + key.substring(start, key.length()) + ellipsis;
            return key;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Four lines in the current color; right and bottom are x + width and y + height.
     */
    public void drawOutline(int x, int y, int width, int height) {
        float right = x + width;
        float bottom = y + height;
        this.batch.addLine(x, y, x, bottom, this.color);
        this.batch.addLine(right, y, right, bottom, this.color);
        this.batch.addLine(x, y, right, y, this.color);
        this.batch.addLine(x, bottom, right, bottom, this.color);
    }

    protected int measureText(String text) {
        return measureWidth(paint, textStyle, text);
    }

    /**
     * Returns the first suffix length i, from 1 up, whose width is more than maxWidth plus the
     * ellipsis width. Returns -1 if no suffix shorter than the whole text is that wide, or on a
     * printed exception.
     */
    public int findBreakIndex(String text, String ellipsis, int maxWidth) {
        try {
            int length = text.length();
            int limit = maxWidth + measureText(ellipsis);
            for (int i = 1; i < text.length(); ++i) {
                if (measureText(text.substring(length - i, length)) > limit) {
                    return i;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Passes the far corner (x + width, y + height) where fillRectPlain passes the size, and uses
     * the color field.
     */
    public void fillRectOffset(int x, int y, int width, int height) {
        batch.addColoredQuad(x, y, x + width, y + height, color);
    }

    public int textWidth(String text) {
        return measureText(text);
    }

    /**
     * Same batch call as releaseBatch.
     */
    public void endBatch() {
        batch.release();
    }

    public int getViewWidth() {
        return viewWidth;
    }

    public int getViewHeight() {
        return viewHeight;
    }

    /**
     * resetBatch, commitBatch and swapBuffers all just flush the batch.
     */
    public void resetBatch() {
        batch.flush();
    }

    public void commitBatch() {
        batch.flush();
    }

    /**
     * The camera must exist, so setViewSize has to be called before the first frame.
     */
    public void beginFrame() {
        batch.flush();
        resetOffsets();
    }

    public void swapBuffers() {
        batch.flush();
    }

    public void releaseBatch() {
        batch.release();
    }

    public int getContentWidth() {
        return (int) contentWidth;
    }

    public int getContentHeight() {
        return (int) contentHeight;
    }

    public int getOffsetX() {
        return (int) offsetX;
    }

    public int getOffsetY() {
        return (int) offsetY;
    }

    /**
     * Clears travel, puts the camera at the origin, resets the batch offset, and calls setRect for
     * the full view, which also sets offsetX and offsetY to 0 and the content size to the view
     * size.
     */
    public void resetOffsets() {
        travelX = 0.0F;
        travelY = 0.0F;
        camera.setPosition(0.0F, 0.0F);
        batch.resetOffset();
        setRect(0.0F, 0.0F, viewWidth, viewHeight);
    }

    public int getTravelX() {
        return (int) travelX;
    }

    public int getTravelY() {
        return (int) travelY;
    }
}
