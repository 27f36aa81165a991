/*
 * Picks an EGL frame-buffer configuration for a FenixSurfaceView. The constructor fixes an
 * attribute list, which is patched for OpenGL ES 2 when the view's client version is 2.
 * chooseConfig then asks EGL for every match and hands the array to a subclass's filterConfig.
 * Every failure, including a filter that picks nothing, becomes an IllegalArgumentException.
 */
package tordania.core;

import android.opengl.EGL14;
import android.opengl.GLSurfaceView.EGLConfigChooser;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * An EGL helper class.
 */

abstract class BaseConfigChooser
        implements EGLConfigChooser {
    public BaseConfigChooser(FenixSurfaceView outer, int[] configSpec) {
        this.surfaceView = outer;
        // surfaceView is assigned first because adjustConfigSpec reads its client version, so that
        // version must be set before the chooser is built.
        this.configSpec = adjustConfigSpec(configSpec);
    }

    private int[] adjustConfigSpec(int[] configSpec) {
        if (surfaceView.eglContextClientVersion == 2) {
            int len = configSpec.length;
            int[] newConfigSpec = new int[len + 2];
            // The copy stops before the closing EGL_NONE. A 13-entry list becomes 15 entries: the
            // six pairs, EGL_RENDERABLE_TYPE with the ES2 bit, then a new EGL_NONE.
            System.arraycopy(configSpec, 0, newConfigSpec, 0, len-1);
            newConfigSpec[len-1] = EGL10.EGL_RENDERABLE_TYPE;
            newConfigSpec[len] = EGL14.EGL_OPENGL_ES2_BIT;  /* EGL_OPENGL_ES2_BIT */
            newConfigSpec[len+1] = EGL10.EGL_NONE;
            configSpec = newConfigSpec;
        }
        return configSpec;
    }

    @Override
    public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
        int[] num_config = new int[1];
        // This first query passes no array and only fills num_config with the match count, which
        // sizes the array for the second query.
        if (!egl.eglChooseConfig(display, configSpec, null, 0,num_config)) {
            throw new IllegalArgumentException("eglChooseConfig failed");
        }

        int numConfigs = num_config[0];

        if (numConfigs <= 0) {
            throw new IllegalArgumentException(
                    "No configs match configSpec");
        }

        EGLConfig[] configs = new EGLConfig[numConfigs];
        if (!egl.eglChooseConfig(display, this.configSpec, configs, numConfigs,
                num_config)) {
            throw new IllegalArgumentException("eglChooseConfig#2 failed");
        }
        EGLConfig config = filterConfig(egl, display, configs);
        if (config == null) {
            throw new IllegalArgumentException("No config chosen");
        }
        return config;
    }

    abstract EGLConfig filterConfig(EGL10 egl, EGLDisplay display,
            EGLConfig[] configs);

    protected int[] configSpec;
    final FenixSurfaceView surfaceView;
}
