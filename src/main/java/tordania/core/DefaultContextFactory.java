/*
 * Creates and destroys EGL contexts for FenixSurfaceView, asking for the client version stored on
 * the view.
 */
package tordania.core;

import android.opengl.GLSurfaceView.EGLContextFactory;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Creates contexts of the view's client version (the EGL default when none was set).
 */
class DefaultContextFactory implements EGLContextFactory {
	/**
	 * The EGL attribute name for the requested client API version.
	 */
	private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
	private final FenixSurfaceView view;

	DefaultContextFactory(FenixSurfaceView view) {
		this.view = view;
	}

	@Override
	public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config) {
		int[] attributes = { EGL_CONTEXT_CLIENT_VERSION, view.eglContextClientVersion, EGL10.EGL_NONE };
		// A version of 0 passes a null attribute list, so EGL picks its default; otherwise the
		// list is name, value, EGL_NONE.
		return egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT,
				view.eglContextClientVersion != 0 ? attributes : null);
	}

	@Override
	public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
		// A failed destroy throws, carrying the EGL error code.
		if (!egl.eglDestroyContext(display, context)) {
			throw new RuntimeException("eglDestroyContext failed: " + egl.eglGetError());
		}
	}
}
