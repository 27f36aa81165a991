/*
 * Holds animation settings and lazily builds an AnimationFrame from them. The frame's pivot and
 * translation are per-axis scaled copies, so the stored vectors are not changed. apply forwards to
 * that frame and builds an unscaled one first if scale was never called.
 */
package app.animation;

import app.math.Vector3;

public class AnimationTrack {
    final Vector3 pivot;
    final Vector3 translation;
    final float endScale;

    final Vector3 rotationAxis;
    final float rotationAngle;

    final float endAlpha;

    final long duration;

    AnimationFrame frame;

    public AnimationTrack(Vector3 pivot, float scale, Vector3 rotationAxis, float rotationAngle, Vector3 translation, float alpha, long duration) {
        this.pivot = pivot;
        this.endScale = scale;
        this.translation = translation;
        this.rotationAxis = rotationAxis;
        this.rotationAngle = rotationAngle;
        this.endAlpha = alpha;
        this.duration = duration;
    }

    /**
     * Each call replaces the frame. Scale, axis, angle, alpha and duration pass through unchanged.
     */
    public void scale(float x, float y, float z) {
        frame = new AnimationFrame(new Vector3(pivot).scale(x, y, z), endScale, rotationAxis, rotationAngle, new Vector3(translation).scale(x, y, z), endAlpha, duration);
    }

    public void apply(Animator animator) {
        if (frame == null) {
            scale(1, 1, 1);
        }

        frame.apply(animator);
    }
}
