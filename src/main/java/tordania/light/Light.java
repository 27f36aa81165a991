package tordania.light;

import tordania.camera.PerspectiveCamera;

/**
 * Implementations may return null from getPosition and getDiffuse, and DirectionalLight does, so
 * callers must handle null.
 */
public interface Light {
    /**
     * Position after updateTransform. For PointLight this is in camera space.
     */
    float[] getWorldPosition();

    float[] getPosition();

    /**
     * Sets intensity.
     *
     * @param f intensity
     */
    void setIntensity(float f);

    /**
     * Gets intensity.
     *
     * @return intensity
     */
    float getIntensity();

    /**
     * Gets specular.
     *
     * @return specular arguments
     */
    float[] getSpecular();

    /**
     * Gets ambient.
     *
     * @return ambient light values
     */
    float[] getAmbient();

    /**
     * Gets diffuse.
     *
     * @return diffuse light values
     */
    float[] getDiffuse();

    /**
     * Update transform.
     *
     * @param c the camera
     */
    void updateTransform(PerspectiveCamera c);
}
