/*
 * Selects the first EGL configuration whose red, green, blue and alpha sizes equal the requested
 * values and whose depth and stencil sizes are at least the requested ones. The same six values
 * build the attribute list sent to EGL through the base class. They are also kept in fields for
 * this exact filtering, since EGL's own matching in chooseConfig is not exact.
 */
package tordania.core;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Choose a configuration with exactly the specified r,g,b,a sizes,
 * and at least the specified depth and stencil sizes.
 */
class ComponentSizeChooser extends BaseConfigChooser {
    public ComponentSizeChooser(FenixSurfaceView view, int redSize, int greenSize, int blueSize,
            int alphaSize, int depthSize, int stencilSize) {
        // This list is fixed when the base constructor runs, so changing the size fields later
        // affects only filterConfig.
        super(view, new int[] {
                EGL10.EGL_RED_SIZE, redSize,
                EGL10.EGL_GREEN_SIZE, greenSize,
                EGL10.EGL_BLUE_SIZE, blueSize,
                EGL10.EGL_ALPHA_SIZE, alphaSize,
                EGL10.EGL_DEPTH_SIZE, depthSize,
                EGL10.EGL_STENCIL_SIZE, stencilSize,
                EGL10.EGL_NONE});
        this.view = view;
        mValue = new int[1];
        mRedSize = redSize;
        mGreenSize = greenSize;
        mBlueSize = blueSize;
        mAlphaSize = alphaSize;
        mDepthSize = depthSize;
        mStencilSize = stencilSize;
    }

    @Override
    public EGLConfig filterConfig(EGL10 egl, EGLDisplay display, EGLConfig[] configs) {
        // Configs are tested in the order EGL returned them. For example, a request of
        // 8,8,8,8,16,0 skips a 5,6,5,0 config and takes the first 8,8,8,8 one with depth of 16 or
        // more; null comes back when none fits.
        for (EGLConfig config : configs) {
            int d = getConfigAttrib(egl, display, config, EGL10.EGL_DEPTH_SIZE, 0);
            int s = getConfigAttrib(egl, display, config,  EGL10.EGL_STENCIL_SIZE, 0);
            if ((d >= mDepthSize) && (s >= mStencilSize)) {
                int r = getConfigAttrib(egl, display, config,  EGL10.EGL_RED_SIZE, 0);
                int g = getConfigAttrib(egl, display, config,  EGL10.EGL_GREEN_SIZE, 0);
                int b = getConfigAttrib(egl, display, config,  EGL10.EGL_BLUE_SIZE, 0);
                int a = getConfigAttrib(egl, display, config,  EGL10.EGL_ALPHA_SIZE, 0);
                if ((r == mRedSize) && (g == mGreenSize)
                        && (b == mBlueSize) && (a == mAlphaSize)) {
                    return config;
                }
            }
        }
        return null;
    }

    private int getConfigAttrib(EGL10 egl, EGLDisplay display,
            EGLConfig config, int attribute, int defaultValue) {

        // One scratch array is reused for every query, so each value is read right after its call.
        // A failed query yields defaultValue, which is 0 at every call here and so still meets a
        // minimum of 0.
        if (egl.eglGetConfigAttrib(display, config, attribute, mValue)) {
            return mValue[0];
        }
        return defaultValue;
    }

    final FenixSurfaceView view;

    private final int[] mValue;
    // Subclasses can adjust these values:
    protected int mRedSize;
    protected int mGreenSize;
    protected int mBlueSize;
    protected int mAlphaSize;
    protected int mDepthSize;
    protected int mStencilSize;
}
