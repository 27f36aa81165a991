/*
 * Builds the matrices the GL interface is drawn with: a fixed orthographic projection sized to the
 * view, optionally combined with a transition matrix. getMatrix chooses between the plain
 * projection and the combination on each call by the running flag. getClipMatrix always gives the
 * plain projection.
 */
package Platform.camera;

import app.math.Matrix4;

import android.opengl.Matrix;

/**
 * The 2D camera the GL interface is drawn through: pixel coordinates with the origin at the top
 * left of the view. While running, the transition matrix that BackgroundWindow sets is applied on
 * top; batches in a clip range are drawn without it. The last camera made is the current one.
 */
public class Camera {
    public static Camera current;

    public Matrix4 matrix = new Matrix4().setIdentity();
    public boolean running;
    public boolean clipping;
    final Matrix4 projection = new Matrix4();
    final Matrix4 combined = new Matrix4();
    float x;
    float y;

    public Camera(boolean running, boolean clipping, int width, int height) {
        this.running = running;
        this.clipping = clipping;
        // Bottom is the height and top is 0, so y grows downward; for an 800x480 view, pixel (800,
        // 480) maps to the clip corner (1, -1).
        Matrix.orthoM(projection.matrix, 0, 0.0f, width, height, 0.0f, -1.0f, 1.0f);
        current = this;
    }

    /**
     * Moves the drawing origin; the batch moves its vertices by the same amount.
     */
    public void translate(float dx, float dy) {
        // Offsets add up across calls, while setPosition replaces them outright.
        x += dx;
        y += dy;
    }

    public void setPosition(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public Matrix4 getMatrix() {
        if (!running) {
            return projection;
        }
        return combined.multiply(projection, matrix);
    }

    public Matrix4 getClipMatrix() {
        return projection;
    }
}
