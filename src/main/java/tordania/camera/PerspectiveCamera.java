/*
 * Writes perspective projections into the shared static matrix, and builds this camera's view
 * matrix from its eye, target and up vectors.
 */
package tordania.camera;

import android.opengl.Matrix;

public class PerspectiveCamera extends Camera {
    public static void setupFrustum(float fov) {
        final float h = 1.0f / 2.0f;
        // The near plane is 1 high at distance 1, and the argument is used as its width-to-height
        // ratio rather than as an angle.
        final float w = h * fov;
        final float l = -w + 0.0f;
        final float r = w + 0.0f;
        final float b = -h + 0.0f;
        final float t = h + 0.0f;
        final float n = 1.0f;
        final float f = 350.0f;

        Matrix.setIdentityM(projectionMatrix, 0);
        Matrix.frustumM(projectionMatrix, 0, l, r, b, t, n, f);
    }

    public static void setupPerspective() {
        // Example: an 800 by 480 viewport gives a ratio of about 1.667, so the near plane spans
        // -0.833 to 0.833 across and -0.5 to 0.5 up, a vertical view of about 53 degrees.
        final float aspectRatio = (float) viewport[2] / viewport[3];

        final float h = 1.0f / 2.0f;
        final float w = h * aspectRatio;
        final float l = -w + 0.0f;
        final float r = w + 0.0f;
        final float b = -h + 0.0f;
        final float t = h + 0.0f;
        final float n = 1.0f;
        final float f = 350.0f;

        Matrix.setIdentityM(projectionMatrix, 0);
        Matrix.frustumM(projectionMatrix, 0, l, r, b, t, n, f);
    }

    public static float[] getProjection() {
        return projectionMatrix;
    }

    public PerspectiveCamera() {
        frustum = new Frustum();
    }

    @Override
    public void updateMatrix() {
        Matrix.setIdentityM(viewMatrix, 0);
        Matrix.setLookAtM(viewMatrix, 0, position.x, position.y, position.z, target.x, target.y,
                target.z, up.x, up.y, up.z);
    }

    public void copyFrom(PerspectiveCamera camera) {
        // Takes the eye, target and up vectors from another camera through Vec3.set; updateMatrix
        // must still run to rebuild the view matrix.
        position.set(camera.position);
        target.set(camera.target);
        up.set(camera.up);
    }
}
