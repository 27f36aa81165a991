/*
 * Light whose world vector is driven only by an optional Motion, never by the camera. It keeps
 * colour, intensity, ambient and diffuse arrays plus a four-value attenuation array, which the
 * constructor fills as constant, linear, quadratic and spec terms. getSpecular hands out that
 * attenuation array, and getWorldPosition returns the values held by the PointRotationY.
 */
package tordania.light;

import tordania.camera.PerspectiveCamera;
import tordania.effect2.Motion;
import tordania.transform.PointRotationY;

public class DirectionalLight implements Light {
    public float[] color = new float[]{1.0F, 1.0F, 1.0F};
    public float[] position = new float[]{0.0F, 5.0F, 0.0F};
    public float intensity = 1.0F;
    public float[] ambient = new float[]{0.2F, 0.2F, 0.2F, 1.0F};
    public float[] diffuse = new float[]{1.0F, 1.0F, 1.0F, 1.0F};
    /**
     * Target of shadowCaster.apply in updateTransform. With no shadowCaster it keeps the values
     * given here.
     */
    private PointRotationY worldVector = new PointRotationY(0.0F, 0.0F, 0.0F, 0.0F);
    private Motion shadowCaster = null;
    public float[] attenuation = new float[4];

    @Override
    public void setIntensity(float f) {
        this.intensity = f;
    }

    public DirectionalLight() {
        this.setAttenuation(50.0F, 1.0F, 0.09F, 0.032F);
    }

    @Override
    public float getIntensity() {
        return this.intensity;
    }

    @Override
    public float[] getSpecular() {
        // Returns the live attenuation array, so a later setAttenuation call changes what earlier
        // callers hold.
        return this.attenuation;
    }

    @Override
    public float[] getAmbient() {
        return this.ambient;
    }

    @Override
    public float[] getDiffuse() {
        return null;
    }

    public void setAttenuation(float cnst, float linear, float quad, float spec) {
        this.attenuation[0] = cnst;
        this.attenuation[1] = linear;
        this.attenuation[2] = quad;
        this.attenuation[3] = spec;
    }

    @Override
    public void updateTransform(PerspectiveCamera c) {
        // The camera argument is not used. The vector moves only when a Motion has been attached.
        if (this.shadowCaster != null) {
            this.shadowCaster.apply(this.worldVector);
        }
    }

    @Override
    public float[] getWorldPosition() {
        return this.worldVector.getValues();
    }

    @Override
    public float[] getPosition() {
        return null;
    }
}
