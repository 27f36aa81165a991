/*
 * Holds the viewport and projection matrix as static state, plus a view matrix and eye, target and
 * up vectors for each instance. Subclasses turn those vectors into the view matrix in
 * updateMatrix. setViewport has to run before the ortho or perspective setup reads the viewport
 * sizes.
 */
package tordania.camera;

import tordania.camera2.Device;
import tordania.math.Vec3;
import tordania.scene.Scene;

import java.util.Stack;

public abstract class Camera {
    // Shared by all cameras
    protected static int[] viewport = new int[4];
    protected static float[] projectionMatrix = new float[16];
    private static float aspectRatio = 1.0f;
    private static Stack matrixStack = new Stack();

    /**
     * Every push stores its own copy of the projection, so nested pushes pop back in order.
     */
    public static void pushMatrix() {
        float[] tempMatrix = new float[16];
        System.arraycopy(projectionMatrix, 0, tempMatrix, 0, 16);
        matrixStack.push(tempMatrix);
    }

    public static void setViewport(int w, int h) {
        viewport = new int[] {
                0, 0, w, h
        };
        // Screens whose shorter side is under 350 pixels get a scene zoom limit of 20, while
        // larger screens leave it unchanged.
        if (Math.min(w, h) < 350) {
            Scene.zoomLimit = 20;
        }
        aspectRatio = (float) w / h;
        Device.setViewport(viewport);
    }

    public static void popMatrix() {
        // Restores the most recent push; popping more times than pushed throws EmptyStackException
        // from java.util.Stack.
        System.arraycopy((float[]) matrixStack.pop(), 0, projectionMatrix, 0, 16);
    }

    public static int[] getViewport() {
        return viewport;
    }

    public static float[] getProjectionMatrix() {
        return projectionMatrix;
    }

    protected Frustum frustum;
    protected float[] viewMatrix = new float[16];
    public Vec3 position = new Vec3(0, 10, 15);
    public Vec3 target = new Vec3(0, 0, 0);
    public Vec3 up = new Vec3(0, 1, 0);

    public void updateMatrix() {
    }

    public float[] getViewMatrix() {
        return viewMatrix;
    }

    public void updateFrustum() {
        // Only subclasses such as PerspectiveCamera create frustum, so this needs a camera that
        // has set it.
        frustum.update(projectionMatrix, viewMatrix);
    }

    public Frustum getFrustum() {
        return frustum;
    }

    public Vec3 getPosition() {
        return position;
    }
}
