/*
 * Holds a short text with a world position and draws it through a font shared by all labels. The
 * constructor trims long text. draw rescales the font, converts the position to integer screen
 * coordinates centred on x, and draws through the element's canvas. Because the font is static,
 * the scale set in one draw call carries over to every other label.
 */
package tordania.effect;

import app.expr.eval.ClipCanvas;
import app.expr.eval.Element2;
import app.format.BorderStyle;
import app.format.SimpleFormat;
import tordania.camera.Camera;

class TextLabel {
    protected static final SimpleFormat font = new SimpleFormat("bold.otf", false, false, false, false, 14540032, 1, (byte) 0, (byte) 0);

    static {
        font.indent      = 0;
        font.marginLeft  = 2;
        font.marginRight = 2;
        font.borderType = BorderStyle.NORMAL; font.spaceBefore = 0;
    }
    /**
     * Measured once at class load, after the static block has set the font's margins.
     */
    protected final static float lineHeight = ClipCanvas.getLineHeight(font);

    public String text;
    public float  x, y, width;

    public    TextLabel(String text, float x, float y) {
        // Text longer than 8 characters keeps its first 8 and gains "..". For example,
        // "ABCDEFGHIJ" becomes "ABCDEFGH..".
        if (text.length() > 8) {
            text = text.substring(0, 8) + "..";
        }

           this.text  = text;
           this.x     = x   ;
           this.y     = y   ;
           this.width = ClipCanvas.measureText(font, text);
    }

    public void draw(Element2 element, float viewX, float viewY, float delta, float delta2) {
        // Equals 0.5 * (2 - delta2): a delta2 of 0 gives scale 1.0, and a delta2 of 1 gives 0.5.
        font.scale = (0.5f * (1.0f - delta2 + 1.0f));
        width      = ClipCanvas.measureText(font, text);
        // Centres the text horizontally: with x=10, viewX=4, delta=20 and width=30, wx = 6*20 - 15
        // = 105. wy adds 0.35 before scaling.
        int wx = (int) (((x - viewX) * delta  - width * 0.5f)),
            wy = (int) ((y  - viewY + 0.35f) * delta);

        // Only the upper bounds against the third and fourth viewport entries are checked; an
        // empty width or line height also skips drawing.
        if (wx >= Camera.getViewport()[2] || wy >= Camera.getViewport()[3] || width <= 0.0f || lineHeight <= 0.0f) ;
        else {
            ClipCanvas canvas = element.getView();
            if  (canvas != null) {
                // The canvas is enabled only while drawing, and the finally block turns it off
                // even if drawText throws.
                canvas.enabled = true;
                try {
                    canvas.setTarget (font);
                    canvas.drawText  (text, wx   , wy);
                }
                finally {
                    canvas.enabled = false;
                }
            }
        }
    }
}
