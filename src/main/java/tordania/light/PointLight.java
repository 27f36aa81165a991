/*
 * Light that places itself with android.opengl.Matrix on each updateTransform call. The position
 * is turned into a translation matrix, that matrix is applied to the homogeneous origin, and the
 * result is multiplied by the camera's view matrix. getWorldPosition therefore returns zeros until
 * updateTransform has run once, and afterwards it returns the view-transformed point. Colour and
 * intensity are public fields. Ambient, diffuse and the attenuation terms come out through the
 * Light getters.
 */
package tordania.light;

import android.opengl.Matrix;

import tordania.camera.PerspectiveCamera;

public class PointLight implements Light {
    private float[] modelMatrix = new float[16];
    /**
     * Four components. updateTransform writes it, and it holds zeros before the first call.
     */
    private float[] worldPosition;
    private float[] position;
    /**
     * Origin point with w = 1, so the translation in modelMatrix carries over into eyeSpace.
     */
    public float[] homogeneousPosition = new float[]{0.0F, 0.0F, 0.0F, 1.0F};
    private float[] eyeSpace = new float[4];
    private float[] attenuation;

    @Override
    public float[] getWorldPosition() {
        return this.worldPosition;
    }

    @Override
    public float[] getPosition() {
        return this.position;
    }

    public float[] color = new float[]{1.0F, 1.0F, 1.0F};
    public float intensity = 1.0F;
    private float[] ambient = new float[]{0.2F, 0.2F, 0.2F, 1.0F};
    private float[] diffuse = new float[]{0.3F, 0.3F, 0.3F, 1.0F};

    @Override
    public void setIntensity(float f) {
        this.intensity = f;
    }

    public PointLight() {
        this.worldPosition = new float[4];
        this.position = new float[3];
        // Allocated before setAttenuation runs, since that method writes into this array rather
        // than creating it.
        this.attenuation = new float[4];
        this.setAttenuation(50.0F, 1.0F, 0.09F, 0.032F);
        this.position[0] = 0.0F;
        this.position[1] = 5.0F;
        this.position[2] = 0.0F;
    }

    @Override
    public float getIntensity() {
        return this.intensity;
    }

    @Override
    public float[] getSpecular() {
        return this.attenuation;
    }

    @Override
    public float[] getAmbient() {
        return this.ambient;
    }

    @Override
    public float[] getDiffuse() {
        return this.diffuse;
    }

    public void setAttenuation(float cnst, float linear, float quad, float spec) {
        this.attenuation[0] = cnst;
        this.attenuation[1] = linear;
        this.attenuation[2] = quad;
        this.attenuation[3] = spec;
    }

    @Override
    public void updateTransform(PerspectiveCamera c) {
        Matrix.setIdentityM(this.modelMatrix, 0);
        Matrix.translateM(this.modelMatrix, 0, this.position[0], this.position[1], this.position[2]);
        // With the default position (0, 5, 0), the identity-plus-translation matrix maps the
        // origin to (0, 5, 0, 1).
        Matrix.multiplyMV(this.eyeSpace, 0, this.modelMatrix, 0, this.homogeneousPosition, 0);
        // The view matrix is applied last, so the stored point is expressed relative to the given
        // camera for the current frame.
        Matrix.multiplyMV(this.worldPosition, 0, c.getViewMatrix(), 0, this.eyeSpace, 0);
    }
}
