/*
 * Builds one animated transform per call. It asks the Animator for a progress value t, then writes
 * into the Animator's shared matrix and alpha fields. Vertices are shifted so the pivot is the
 * origin, then rotated and scaled there, then moved back and offset by t times the translation.
 */
package app.animation;

import app.math.Matrix4;
import app.math.Vector3;

public class AnimationFrame {
    final Vector3 pivot;
    final Vector3 translation;
    final float endScale;

    final Vector3 rotationAxis;
    final float rotationAngle;

    final float endAlpha;

    final long duration;

    public AnimationFrame(Vector3 pivot, float scale, Vector3 rotationAxis, float rotationAngle, Vector3 translation, float alpha, long duration) {
        this.pivot = pivot;
        this.endScale = scale;
        this.translation = translation;
        this.rotationAxis = rotationAxis;
        this.rotationAngle = rotationAngle;
        this.endAlpha = alpha;
        this.duration = duration;
    }

    public void apply(Animator animator) {
        float t = animator.interpolate(duration);

        Matrix4 matrix = animator.matrix;
        matrix.setIdentity();

        matrix.translate(pivot.x, pivot.y, pivot.z);

        matrix.translate(t * translation.x, t * translation.y, t * translation.z);

        // Scale is blended linearly from 1 at t=0 to endScale at t=1. For example, endScale 0.5 at
        // t=0.5 gives 0.75.
        matrix.scale(1 - t + t * endScale);

        matrix.rotate(rotationAngle * t, rotationAxis);

        matrix.translate(-pivot.x, -pivot.y, -pivot.z);

        // Alpha is blended the same way, from 1 to endAlpha.
        animator.alpha = (1 - t) * 1 + t * endAlpha;
    }
}
