/*
 * Builds a pixel-space orthographic projection sized to the shared viewport, and a view that looks
 * down -Z from the screen centre.
 */
package tordania.camera;

import android.opengl.Matrix;

public class OrthoCamera extends Camera {
    private static float zoom = 1;

    public static void setupOrtho() {
        final float border = 0;
        // The volume is centred on the origin: an 800 by 480 viewport gives left -400, right 400,
        // bottom -240 and top 240, each multiplied by zoom.
        final float left = -viewport[2] / 2f + border;
        final float right = viewport[2] / 2f - border;
        final float bottom = -viewport[3] / 2f + border;
        final float top = viewport[3] / 2f - border;
        final float near = -0.1f;
        final float far = 120f;
        Matrix.setIdentityM(projectionMatrix, 0);
        Matrix.orthoM(projectionMatrix, 0, left * zoom, right * zoom, bottom * zoom, top * zoom,
                near, far);
    }

    @Override
    public void updateMatrix() {
        // Putting the eye at the screen centre shifts pixel coordinates so that (0,0) lands at the
        // bottom-left corner of the centred projection.
        final float scrX = viewport[2] / 2f;
        final float scrY = viewport[3] / 2f;
        final float eyeX = scrX;
        final float eyeY = scrY;
        final float eyeZ = 1.0f;
        final float centerX = scrX;
        final float centerY = scrY;
        final float centerZ = 0.0f;
        final float upX = 0.0f;
        final float upY = 1.0f;
        final float upZ = 0.0f;
        Matrix.setIdentityM(viewMatrix, 0);
        Matrix.setLookAtM(viewMatrix, 0, eyeX, eyeY, eyeZ, centerX, centerY, centerZ, upX, upY,
                upZ);
    }

    @Override
    public float[] getViewMatrix() {
        return viewMatrix;
    }
}
