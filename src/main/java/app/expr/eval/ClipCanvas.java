/*
 * Draws width-fitted text on a TextRenderer and keeps a fixed stack of ten saved clip rectangles.
 * pushClip records the current clip in the stack, then narrows the clip to its intersection with
 * the requested rectangle. popClip restores the last record, so push and pop calls must pair in
 * last-in-first-out order. saveState and restoreState are the same pair with the rectangle
 * unchanged, and verifyBalance undoes leftover translation and clip depth after a pass. The text
 * methods fit a string to a width with an inherited truncation routine, draw it, and return the
 * line that was drawn.
 */
package app.expr.eval;

import Platform.Images.TextRenderer;
import app.format.LinkStyle;
import app.format.SimpleFormat;
import app.format.Style;

public class ClipCanvas extends TextRenderer {

    public boolean enabled = false;

    /**
     * Holds the style last set through setTarget; setColor sets it back to null.
     */
    Style owner = null;

    public ClipCanvas(int pDefaultFont) {
        super(pDefaultFont);
        // The stack entries are allocated once here and reused by pushClip, which overwrites their
        // fields instead of creating new objects.
        for (int i = 0; i < stack.length; i++) stack[i] = new Bounds();
    }

    public static int measureText(Style attribute, String pText) {
        SimpleFormat cHandle = getHandle(attribute);
        return TextRenderer.measureWidth(cHandle, pText);
    }

    public static SimpleFormat getHandle(Style attribute) {
        // The static helpers resolve the style against the base class's shared currentTexture.
        // resolveHandle instead uses this instance's resolver.
        return attribute.resolve(currentTexture);
    }

    public static int getLineHeight(Style attribute) {
        SimpleFormat cHandle = getHandle(attribute);
        return TextRenderer.lineHeight(cHandle);
    }

    private SimpleFormat resolveHandle(Style cAttribute) {
        return cAttribute.resolve(super.resolver);
    }

    /**
     * Nesting is limited to ten pushes, because depth indexes this array directly.
     */
    private final Bounds[] stack = new Bounds[10];

    private int depth = 0;


    public String drawText(String pShowAfter, String pShowBefore, int pX, int pY, int pWidth) {

        String lLine = null;
        try {
            // If truncation throws, the exception is printed, nothing is drawn, and null is
            // returned.
            lLine = truncateStart(pShowAfter, pShowBefore, pWidth);
            super.drawString(lLine, pX, pY);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return lLine;
    }

    public void popClip() {
        // depth is decremented first, so this reads the entry that the matching pushClip filled.
        depth--;
        Bounds last = stack[depth];
        setRect(last.left, last.top, last.x, last.y);
    }

    @Override
    public void setColor(int pRGB) {
        owner = null;
        super.setColor(pRGB);
    }

    public void pushClip(int pX, int pY, int pWidth, int pHeight) {
        // The current clip is saved into the slot at depth before it is narrowed, so that popClip
        // can restore it.
        Bounds last = stack[depth];
        depth++;
        last.left = super.getOffsetX();
        last.top = super.getOffsetY();
        last.x = super.getContentWidth();
        last.y = super.getContentHeight();
        // Intersection example: with a current clip of left 10 and width 100, a request at x 5
        // with width 50 becomes x 10 with width 45. A request at x 80 with width 50 is cut at the
        // right edge, 110, to width 30.
        if (pX < last.left) {  // Переоткрывает левую границу
            pWidth -= last.left - pX;
            pX = last.left;
        }
        if (pY < last.top) {  // Переоткрывает верхнюю границу
            pHeight -= last.top - pY;
            pY = last.top;
        }
        if (pX + pWidth > last.left + last.x) { // Переоткрывает правую границу
            pWidth -= pX + pWidth - (last.left + last.x);
        }
        if (pY + pHeight > last.top + last.y) { // Переоткрывает нижнюю границу
            pHeight -= pY + pHeight - (last.top + last.y);
        }
        // A request lying wholly outside the current clip produces negative sizes, which are
        // clamped to an empty rectangle.
        if (pWidth < 0) pWidth = 0;
        if (pHeight < 0) pHeight = 0;
        setRect(pX, pY, pWidth, pHeight);
    }

    /**
     * Saves the current clip, as pushClip does, for a drawing pass that restoreState ends.
     */
    public void saveState() {
        pushClip(getOffsetX(), getOffsetY(), getContentWidth(), getContentHeight());
    }

    public void restoreState() {
        popClip();
    }

    public void setTarget(Style pView) {
        owner = pView;
        super.setStyle(resolveHandle(pView));
    }

    // Сбрасывает незакрытые смещения и области отсечения

    public void verifyBalance(String pTextId) {

        // Non-zero travel means translate calls were left undone. Translating by the negative
        // travel brings it back to zero.
        if ((getTravelX() != 0) || (getTravelY() != 0)) {
            System.out.println(">>tr " + pTextId);
            System.out.println("Ошибочный транслейт xx=" + getTravelX() + " yy=" + getTravelY());
            translate(-getTravelX(), -getTravelY()); // Сбросить все контексты
        }

        if (depth != 0) {
            System.out.println(">>tr " + pTextId);
            System.out.println("Ошибочная область отсечения");
            // Only the depth counter is reset; the active clip rectangle stays as it is.
            depth = 0;  // Принудительно сбросить
        }
    }

    public void drawTextAt(String pShowAfter, int pX, int pY, int pWidth) {
        // Unlike the other drawing methods, this one does not catch exceptions.
        String line = truncateText(pShowAfter, pWidth);
        super.drawString(line, pX, pY);
    }

    public String drawItalic(String pShowAfter, String pShowBefore, int pX, int pY, int pWidth) {
        String lLine = null;
        try {
            lLine = truncateEnd(pShowAfter, pShowBefore, pWidth);
            super.drawString(lLine, pX, pY);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return lLine;
    }

    public String drawCentered(String pShowAfter, String pShowBefore, int pX, int pY, int pWidth) {
        String lLine = null;
        try {
            lLine = padTruncate(pShowAfter, pShowBefore, pWidth);
            super.drawString(lLine, pX, pY);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return lLine;
    }

    public LinkStyle getSprite(Style p) {
        return p.resolveLink(resolver);
    }

    public int getWidth(Style p) {
        // Returns the colorText field of the resolved format; getHeight returns its align field.
        return resolveHandle(p).colorText;
    }

    public int getHeight(Style p) {
        return resolveHandle(p).align;
    }
}
