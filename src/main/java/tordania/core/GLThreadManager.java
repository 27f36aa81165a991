/*
 * Shared monitor for all GLThreads: every method is synchronized on it, and those that change
 * state call notifyAll so waiting threads re-check their conditions.
 */
package tordania.core;

import javax.microedition.khronos.opengles.GL10;

/**
 * The one lock every GLThread synchronizes and waits on. It also decides which thread may hold an
 * EGL context when the driver allows only one at a time.
 */
class GLThreadManager {
	private GLThread eglOwner;
	private boolean driverChecked;
	/**
	 * True until checkGLDriver runs, so contexts are granted freely before the driver is read.
	 */
	private boolean multipleContextsAllowed = true;

	/**
	 * Marks the thread exited and frees ownership if it held the context.
	 */
	public synchronized void threadExiting(GLThread thread) {
		thread.exited = true;
		if (eglOwner == thread) {
			eglOwner = null;
		}
		notifyAll();
	}

	/**
	 * Grants the context when nobody else holds it, or when the driver allows several. Otherwise
	 * the holder is asked to release its context and false is returned, so the caller waits.
	 */
	public synchronized boolean tryAcquireEglContext(GLThread thread) {
		if (eglOwner == thread || eglOwner == null) {
			eglOwner = thread;
			notifyAll();
			return true;
		}
		// Here a second thread gets a context without becoming the owner.
		if (multipleContextsAllowed) {
			return true;
		}
		eglOwner.requestReleaseEglContext();
		return false;
	}

	public synchronized void releaseThread(GLThread thread) {
		if (eglOwner == thread) {
			eglOwner = null;
		}
		notifyAll();
	}

	public synchronized boolean shouldReleaseEglContextWhenPausing() {
		return !multipleContextsAllowed;
	}

	public synchronized boolean shouldTerminateEglWhenPausing() {
		return !multipleContextsAllowed;
	}

	/**
	 * Reads the renderer once; a driver that names no renderer is held to one context at a time.
	 */
	public synchronized void checkGLDriver(GL10 gl) {
		if (!driverChecked) {
			String renderer = gl.glGetString(GL10.GL_RENDERER);
			// Once set from the first GL, later calls leave it unchanged.
			multipleContextsAllowed = renderer != null;
			driverChecked = true;
			notifyAll();
		}
	}
}
