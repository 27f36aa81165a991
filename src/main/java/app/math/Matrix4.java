/*
 * Wraps a 16-float column-major array and forwards each operation to android.opengl.Matrix,
 * returning this so calls chain. scale, translate and rotate multiply onto the current contents,
 * so callers reset to identity first. setIdentity, frustum and lookAt overwrite the array.
 */
package app.math;

import android.opengl.Matrix;

public class Matrix4 {
    public final float[] matrix = new float[16];

    public Matrix4 setIdentity() {
        Matrix.setIdentityM(matrix, 0);

        return this;
    }

    public Matrix4 scale(float size) {
        Matrix.scaleM(matrix, 0, size, size, size);

        return this;
    }

    public Matrix4 translate(float x, float y, float z) {
        Matrix.translateM(matrix, 0, x, y, z);

        return this;
    }

    public Matrix4 frustum(float left, float right, float bottom, float top, float near, float far) {
        Matrix.frustumM(matrix, 0, left, right, bottom, top, near, far);

        return this;
    }

    public Matrix4 lookAt(
            float eyeX, float eyeY, float eyeZ,
            float centerX, float centerY, float centerZ,
            float upX, float upY, float upZ) {
        Matrix.setLookAtM(matrix, 0, eyeX, eyeY, eyeZ, centerX, centerY, centerZ, upX, upY, upZ);

        return this;
    }

    /**
     * angle is in degrees, as rotateM expects.
     */
    public Matrix4 rotate(float angle, Vector3 v) {
        Matrix.rotateM(matrix, 0, angle, v.x, v.y, v.z);

        return this;
    }

    /**
     * Stores lhs times rhs. multiplyMM leaves the result undefined if the result array overlaps an
     * input, so this must not be passed as lhs or rhs.
     */
    public Matrix4 multiply(Matrix4 lhs, Matrix4 rhs) {
        Matrix.multiplyMM(matrix, 0, lhs.matrix, 0, rhs.matrix, 0);

        return this;
    }
}
