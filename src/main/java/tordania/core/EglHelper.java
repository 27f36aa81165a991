/*
 * Owns one EGL display, context and window surface for a GL thread. start must run first: it
 * initializes the display, picks a config through the view's chooser and creates the context.
 * createSurface then makes a window surface current and returns a GL, and destroySurface unbinds
 * and frees that surface. finish destroys the context and terminates the display, leaving any
 * surface to destroySurface.
 */
package tordania.core;

import android.opengl.GLDebugHelper;
import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;

/**
 * EGL set-up for one GLThread: display and context (start), the window surface (createSurface),
 * buffer swaps and tear-down, through the view's chooser and factories.
 */
class EglHelper {
	private final FenixSurfaceView view;
	private EGL10 egl;
	private EGLDisplay eglDisplay;
	private EGLSurface eglSurface;
	private EGLContext eglContext;
	/**
	 * Package-visible and set by start; createSurface refuses to run while it is null.
	 */
	EGLConfig eglConfig;

	EglHelper(FenixSurfaceView view) {
		this.view = view;
	}

	public void start() {
		egl = (EGL10) EGLContext.getEGL();
		eglDisplay = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
		if (eglDisplay == EGL10.EGL_NO_DISPLAY) {
			throw new RuntimeException("eglGetDisplay failed");
		}
		int[] version = new int[2];
		if (!egl.eglInitialize(eglDisplay, version)) {
			throw new RuntimeException("eglInitialize failed");
		}
		eglConfig = view.configChooser.chooseConfig(egl, eglDisplay);
		eglContext = view.contextFactory.createContext(egl, eglDisplay, eglConfig);
		if (eglContext == null || eglContext == EGL10.EGL_NO_CONTEXT) {
			eglContext = null;
			throw new RuntimeException("createContext failed: " + egl.eglGetError());
		}
		eglSurface = null;
	}

	/**
	 * Returns null when no surface can be made or made current.
	 */
	public GL createSurface(SurfaceHolder holder) {
		if (egl == null || eglDisplay == null || eglConfig == null) {
			throw new RuntimeException("EglHelper not started");
		}
		// Any earlier surface is unbound and freed first, so calling createSurface again replaces
		// the old surface.
		destroySurface();
		eglSurface = view.windowSurfaceFactory.createWindowSurface(egl, eglDisplay, eglConfig, holder);
		if (eglSurface == null || eglSurface == EGL10.EGL_NO_SURFACE) {
			eglSurface = null;
			return null;
		}
		// When making the surface current fails, null is returned just as for a failed creation.
		if (!egl.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
			return null;
		}
		return createGL();
	}

	public GL createGL() {
		GL gl = eglContext.getGL();
		// The view's wrapper is applied before the debug wrapper, so debug checks see the wrapped
		// GL; debugFlags of 0 skips the debug wrapper.
		if (view.glWrapper != null) {
			gl = view.glWrapper.wrap(gl);
		}
		if (view.debugFlags != 0) {
			gl = GLDebugHelper.wrap(gl, view.debugFlags, null);
		}
		return gl;
	}

	/**
	 * False only when the context was lost.
	 */
	public boolean swap() {
		if (!egl.eglSwapBuffers(eglDisplay, eglSurface)) {
			// Any swap error other than a lost context still returns true.
			return egl.eglGetError() != EGL11.EGL_CONTEXT_LOST;
		}
		return true;
	}

	public void destroySurface() {
		if (eglSurface != null && eglSurface != EGL10.EGL_NO_SURFACE) {
			// Unbinds first so the surface is no longer current when it is destroyed.
			egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
			view.windowSurfaceFactory.destroySurface(egl, eglDisplay, eglSurface);
			eglSurface = null;
		}
	}

	public void finish() {
		// The context is destroyed before the display is terminated; a second call does nothing,
		// since both fields are nulled.
		if (eglContext != null) {
			view.contextFactory.destroyContext(egl, eglDisplay, eglContext);
			eglContext = null;
		}
		if (eglDisplay != null) {
			egl.eglTerminate(eglDisplay);
			eglDisplay = null;
		}
	}
}
