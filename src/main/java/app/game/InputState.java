/*
 * Holds touch input state. The static start, last and delta coordinates and touchActive are shared
 * by all instances. Each instance keeps its own pointers, drag direction and gesture flags.
 */
package app.game;

import app.expr.eval.ClipCanvas;
import app.expr.eval.Point;

public class InputState {
    public static boolean touchActive = false;
    public static float startX = 0.0F;
    public static float startY = 0.0F;
    public static float lastX = 0.0F;
    public static float lastY = 0.0F;
    public static float deltaX = 0.0F;
    public static float deltaY = 0.0F;
    public Point pointerOne = null;
    public Point pointerTwo = null;
    public Point pointerThree = null;

    public int dragStartX;
    public int dragStartY;
    public byte dirY;
    public byte dirX;

    public boolean hasMoved = false;
    public boolean isLongPress = false;
    public boolean isScrolling = false;
    public boolean isMultiTouch = false;

    public final int maxPointers = 3;
    public final int[] pointerIds = new int[3];
    public int pointerCount = 0;

    public ClipCanvas pendingEvent;

    /**
     * Clears direction, gesture flags, pointer count and the three pointers. It leaves the static
     * coordinates, drag start, pointerIds and pendingEvent as they are.
     */
    public void reset() {
        this.dirY = 0;
        this.dirX = 0;
        this.pointerCount = 0;
        this.isMultiTouch = false;
        this.isScrolling = false;
        this.isLongPress = false;
        this.hasMoved = false;
        this.pointerThree = null;
        this.pointerTwo = null;
        this.pointerOne = null;
    }
}
