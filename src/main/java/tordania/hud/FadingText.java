/*
 * Draws a string that moves linearly from a start point to an end point while fading in, holding
 * and fading out. Progress is fadeSpeed times the frame time elapsed since construction. draw
 * removes the renderer's offset and sets the SpriteBatch blend mode and alpha, then restores them
 * in a finally block.
 */
package tordania.hud;

import app.expr.eval.ClipCanvas;
import app.font.SpriteBatch;
import app.format.SimpleFormat;
import tordania.core.GameUtil;

class FadingText {

    private String text;
    private SimpleFormat font;
    private float startX, startY, endX, endY;
    /**
     * Progress reaches 1 after 2000 units of frame time (1 / 0.0005). After that the text is no
     * longer drawn.
     */
    private float fadeSpeed = 0.0005f;
    private boolean centered;
    private long startTime;

    public FadingText(String set, float x, float ex, float y, float ey,
                      boolean centered, SimpleFormat color) {
        this.text = set;
        startX = x;
        endX = ex;
        startY = y;
        endY = ey;
        font = color;
        this.centered = centered;
        startTime = GameUtil.getLastFrameTime();
    }

    private float elapsedRatio() {
        return fadeSpeed * (GameUtil.getLastFrameTime() - startTime);
    }

    public void draw(ClipCanvas textRenderer, float textScrollX, float textScrollY, float scale) {

        float relativeTo = elapsedRatio();
        if (relativeTo > 1) {
            return;
        }
        // fade in, hold, fade out
        float alpha;
        // Fade in and fade out each take 0.4 of the lifetime. For example, progress 0.2 gives
        // alpha 0.5, 0.5 gives 1, and 0.8 gives 1 - (0.8 - 0.6) / 0.4 = 0.5.
        if (relativeTo < 0.4f)
            alpha = relativeTo / 0.4f;
        else if (relativeTo > 1 - 0.4f)
            alpha = 1 - (relativeTo - 1 + 0.4f) / 0.4f;
        else
            alpha = 1;

        // Halfway through (progress 0.5), the text sits midway between the start and end points.
        float curX = startX + (endX - startX) * relativeTo;
        float curY = startY + (endY - startY) * relativeTo;
        int startLeft = (int)((curX - textScrollX) * scale);
        int startTop = (int)((curY - textScrollY) * scale);

        // When centered is false, the measured width is subtracted, so the computed x becomes the
        // right end of the text.
        if (!centered)
            startLeft -= ClipCanvas.measureText(font, text);

        float inputTranslateX = textRenderer.getOffsetX();
        float inputTranslateY = textRenderer.getOffsetY();
        // The old blend mode is saved and restored. Alpha is reset to 1 rather than to a saved
        // value.
        byte b = SpriteBatch.getBlendMode();
        textRenderer.translate(-inputTranslateX, -inputTranslateY);
        textRenderer.enabled = true;
        SpriteBatch.setBlendMode((byte) 1);
        SpriteBatch.setAlpha(alpha);
        try {
            textRenderer.setTarget(font);
            textRenderer.drawString(text, startLeft, startTop);
        }
        finally {
            SpriteBatch.setBlendMode(b);
            SpriteBatch.setAlpha(1.0f);
            textRenderer.translate(inputTranslateX, inputTranslateY);
            textRenderer.enabled = false;
        }

    }
}
