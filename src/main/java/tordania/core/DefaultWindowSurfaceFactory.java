/*
 * Creates and destroys EGL window surfaces for the native window it is given. A creation rejected
 * with IllegalArgumentException returns null instead of throwing.
 */
package tordania.core;

import android.opengl.GLSurfaceView.EGLWindowSurfaceFactory;
import android.util.Log;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

class  DefaultWindowSurfaceFactory implements EGLWindowSurfaceFactory {

    @Override
    public EGLSurface createWindowSurface(EGL10 egl, EGLDisplay display,
            EGLConfig config, Object nativeWindow) {
        EGLSurface result = null;
        try {
            // Passing null as the attribute list leaves every surface attribute at EGL's default.
            result = egl.eglCreateWindowSurface(display, config, nativeWindow, null);
        } catch (IllegalArgumentException e) {
            // A rejected native window is logged and yields no surface.
            Log.e("GLSurfaceView", "eglCreateWindowSurface", e);
        }
        return result;
    }

    @Override
    public void destroySurface(EGL10 egl, EGLDisplay display,
            EGLSurface surface) {
        egl.eglDestroySurface(display, surface);
    }
}
