/*
 * Runs the render loop on its own thread for a FenixSurfaceView. Through an EglHelper it creates
 * and releases the EGL context and window surface, and it calls the renderer's onSurfaceCreated,
 * onSurfaceChanged and onDrawFrame in that order. UI-thread calls such as surfaceCreated,
 * surfaceDestroyed and onWindowResize change flags under the shared threadManager monitor, notify,
 * then wait on that monitor until the loop acknowledges them. Each pass decides what to do while
 * holding the lock, then lets it go before running events and rendering.
 */
package tordania.core;

import android.opengl.GLSurfaceView;
import android.opengl.GLSurfaceView.Renderer;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

/**
 * A generic GL Thread. Takes care of initializing EGL and GL. Delegates
 * to a renderer instance to do the actual drawing. Can be configured to
 * render continuously or on request.
 *
 * All potentially blocking synchronization is done through the
 * threadManager object.
 *
 */
class GLThread extends Thread {
    /**
     * A Runnable taken from here runs outside the lock, before any rendering in that pass.
     */
    private final ArrayList eventQueue = new ArrayList();
	private boolean exitRequested;
	private EglHelper eglHelper;
	private boolean hasEglContext;
	private boolean hasEglSurface;
	private boolean surfaceReleased;
	private boolean paused;
	/**
	 * Starts true so the first frame can draw. In RENDERMODE_WHEN_DIRTY, a pass with no pending
	 * size change clears this flag yet still draws its frame, and the loop then waits until
	 * onWindowResize sets it again. Continuous mode ignores the flag.
	 */
	private boolean renderReady = true;
	private boolean wasPaused;
	private boolean hasSurface;
	private boolean waitingForSize;
	private boolean releaseRequested;
	private int renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;
	private int width = 0;
	private int height = 0;
	private final  Renderer renderer;
	
	boolean exited;
	final  FenixSurfaceView surfaceView;

    GLThread(FenixSurfaceView view, Renderer renderer) {
        super();
        this.surfaceView = view;
        this.renderer = renderer;
    }

    @Override
    public void run() {
        // However the loop ends, even by a thrown exception, the finally block reports the exit to
        // threadManager.
        setName("GLThread " + getId());
        try {
        	runEglLoop();
        } catch (InterruptedException e) {
        } finally {
        	FenixSurfaceView.threadManager.threadExiting(this);
        }
    }

    /*
     * This private method should only be called inside a
     * synchronized(threadManager) block.
     */
    private void releaseEglContext() {
        // Does nothing when no context is held. Otherwise it finishes the helper and hands this
        // thread's context claim back to threadManager.
        if (hasEglContext) {
            eglHelper.finish();
            hasEglContext = false;
            FenixSurfaceView.threadManager.releaseThread(this);
        }
    }
    
    private void destroySurface() {
        if (hasEglSurface) {
            // The flag is cleared before the helper call, so a later call, such as the one in the
            // finally block, does nothing even if this one throws.
            hasEglSurface = false;
            eglHelper.destroySurface();
        }
    }
    
    private void runEglLoop() throws InterruptedException {
    	eglHelper = new EglHelper(surfaceView);
    	
        hasEglContext = false;
        hasEglSurface = false;
    
        GL10 gl = null;
       
        // These locals carry decisions made under the lock to the unlocked half of each pass. w
        // and h hold the size copied under the lock for onSurfaceChanged.
        boolean createEglContext = false;
        boolean createEglSurface = false;
        boolean lostEglContext = false;
        boolean sizeChanged = false;
        boolean wantRenderNotification = false;
        boolean doRenderNotification = false;
        boolean askedToReleaseEglContext = false;
        int w = 0;
        int h = 0;
        Runnable event = null;
       
        try {
            while (true) {
                synchronized (FenixSurfaceView.threadManager) {
                    while (true) {
                        if (exitRequested) {
                            // Returning here reaches the finally block, which destroys the surface
                            // and releases the context under the lock.
                            return;
                        }

                        if (!eventQueue.isEmpty()) {
                            event = (Runnable) eventQueue.remove(0);
                            break;
                        }

                        // Update the pause state.
                        if (wasPaused != paused) {
                            wasPaused = paused;
                            FenixSurfaceView.threadManager.notifyAll();
                        }

                        // Do we need to give up the EGL context?
                        if (releaseRequested) {
                        	destroySurface();
                            releaseEglContext();
                            releaseRequested = false;
                            // This flag makes the next ready pass skip acquiring a context, so the
                            // loop waits at least once before taking a new one.
                            askedToReleaseEglContext = true;
                        }

                        // Have we lost the EGL context?
                        if (lostEglContext) {
                        	// Set after a failed swap. The surface and context are both dropped,
                        	// and the ready branch below builds them again.
                        	destroySurface();
                            releaseEglContext();
                            lostEglContext = false;
                        }

                        // While paused, give up the surface and, unless preserved, the context.
                        if (hasEglSurface && wasPaused) {
                            destroySurface();
                            // The context survives a pause only when the view asks to preserve it
                            // and threadManager does not demand its release.
                            if (!surfaceView.preserveEGLContextOnPause
                                    || FenixSurfaceView.threadManager.shouldReleaseEglContextWhenPausing()) {
                                releaseEglContext();
                            }
                            if (FenixSurfaceView.threadManager.shouldTerminateEglWhenPausing()) {
                                eglHelper.finish();
                            }
                        }

                        // Has the surface gone away?
                        if (!hasSurface && !surfaceReleased) {
                            if (hasEglSurface) {
                                destroySurface();
                            }
                            // surfaceReleased is the acknowledgement that surfaceDestroyed waits
                            // for.
                            surfaceReleased = true;
                            FenixSurfaceView.threadManager.notifyAll();
                        }

                        // Has the surface come back?
                        if (hasSurface && surfaceReleased) {
                            // Clearing the flag lets a surfaceCreated call that is blocked on
                            // surfaceReleased return.
                            surfaceReleased = false;
                            FenixSurfaceView.threadManager.notifyAll();
                        }

                        if (doRenderNotification) {
                            wantRenderNotification = false;
                            doRenderNotification = false;
                            // Reached on the pass after a size-change frame was swapped. Setting
                            // waitingForSize is what ends the wait in onWindowResize.
                            waitingForSize = true;
                            FenixSurfaceView.threadManager.notifyAll();
                        }

                        // Ready to draw?
                        if (readyToDraw()) {

                            // If we don't have an EGL context, try to acquire one.
                            if (!hasEglContext) {
                                if (askedToReleaseEglContext) {
                                    askedToReleaseEglContext = false;
                                } else if (FenixSurfaceView.threadManager.tryAcquireEglContext(this)) {
                                    try {
                                        eglHelper.start();
                                    } catch (RuntimeException t) {
                                        // The claim taken by tryAcquireEglContext is handed back
                                        // before the failure ends the thread.
                                        FenixSurfaceView.threadManager.releaseThread(this);
                                        throw t;
                                    }
                                    hasEglContext = true;
                                    createEglContext = true;

                                    FenixSurfaceView.threadManager.notifyAll();
                                }
                            }
                            
                            if (hasEglContext && !hasEglSurface) {
                                hasEglSurface = true;
                                createEglSurface = true;
                                // A new surface always triggers onSurfaceChanged, even when no
                                // resize is pending, using the w and h copied last.
                                sizeChanged = true;
                            }

                            if (hasEglSurface) {
                                // Only this branch copies width and height into w and h. A resize
                                // reported before a surface exists is therefore applied once the
                                // surface is made, because surfaceView.sizeChanged is still set.
                                if (surfaceView.sizeChanged) {
                                    sizeChanged = true;
                                    w = width;
                                    h = height;
                                    wantRenderNotification = true;
                                    surfaceView.sizeChanged = false;
                                } else {
                                	renderReady = false;
                                }

                                FenixSurfaceView.threadManager.notifyAll();
                                // Apart from taking an event, this break is the only way to reach
                                // the drawing code below.
                                break;
                            }
                        }

                        // By design, this is the only place in a GLThread thread where we wait().
                        FenixSurfaceView.threadManager.wait();
                    }
                } // end of synchronized(threadManager)

                if (event != null) {
                    event.run();
                    event = null;
                    // continue goes back under the lock, so all pending events run before the next
                    // frame is drawn.
                    continue;
                }

                if (createEglSurface) {
                    // The surface must exist before onSurfaceCreated, because that call receives
                    // the gl object returned here.
                    gl = (GL10) eglHelper.createSurface(surfaceView.getHolder());

                    if (gl == null) {
                        // Couldn't create a surface. Quit quietly.
                        break;
                    }

                    FenixSurfaceView.threadManager.checkGLDriver(gl);
                    createEglSurface = false;
                }

                if (createEglContext) {
                	// Runs only after a new context is made, not when a surface is recreated on a
                	// kept context.
                	renderer.onSurfaceCreated(gl, eglHelper.eglConfig);
                    createEglContext = false;
                }

                if (sizeChanged) {
                	eglHelper.createGL();
                	renderer.onSurfaceChanged(gl, w, h);
                    sizeChanged = false;
                }

                {
                	renderer.onDrawFrame(gl);

                    // A failed swap is handled on the next pass under the lock, where the surface
                    // and context are torn down.
                    if (!eglHelper.swap()) {
                        lostEglContext = true;
                    }

                    if (wantRenderNotification) {
                        // The notification is raised only after the swap, so onWindowResize
                        // returns once a frame at the new size has been swapped.
                        doRenderNotification = true;
                    }
                }
            }
        } finally {
        	synchronized (FenixSurfaceView.threadManager) {
        		destroySurface();
        		// The lock is held here because releaseEglContext must run inside it.
        		releaseEglContext();
            }
        }
    }

    public boolean ableToDraw() {
        return hasEglContext && hasEglSurface && readyToDraw();
    }

    private boolean readyToDraw() {
        // Needs a visible surface of non-zero size: a 0 by 0 size keeps the loop waiting.
        return (!wasPaused) && hasSurface
                && (width > 0) && (height > 0)
                && (renderReady || (renderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY));
    }

    public void setRenderMode(int renderMode) {
        // Only values from RENDERMODE_WHEN_DIRTY through RENDERMODE_CONTINUOUSLY are accepted. The
        // notify wakes the loop so that a switch to continuous mode takes effect at once.
        if ( !((GLSurfaceView.RENDERMODE_WHEN_DIRTY <= renderMode) && (renderMode <= GLSurfaceView.RENDERMODE_CONTINUOUSLY)) ) {
            throw new IllegalArgumentException("renderMode");
        }
        synchronized(FenixSurfaceView.threadManager) {
            this.renderMode = renderMode;
            FenixSurfaceView.threadManager.notifyAll();
        }
    }

    public int getRenderMode() {
        synchronized(FenixSurfaceView.threadManager) {
            return renderMode;
        }
    }

    public void onWindowResize(int w, int h) {
        synchronized(FenixSurfaceView.threadManager) {
            this.width = w;
            this.height = h;
            // Setting renderReady and clearing waitingForSize makes the loop draw a frame at the
            // new size, which the wait below then observes.
            this.surfaceView.sizeChanged = true;
            this.renderReady = true;
            this.waitingForSize = false;

            // The wait below ends at once if the thread has exited, is paused or cannot draw yet,
            // for example before a surface exists. An interrupt is flagged again and the wait goes
            // on.
            FenixSurfaceView.threadManager.notifyAll();

            // Wait for thread to react to resize and render a frame
            while (! exited
                    && !wasPaused
                    && !waitingForSize
                    && surfaceView.glThread != null
                    && surfaceView.glThread.ableToDraw()) {
                try {
                    FenixSurfaceView.threadManager.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    public void surfaceCreated() {
        synchronized(FenixSurfaceView.threadManager) {
            hasSurface = true;
            FenixSurfaceView.threadManager.notifyAll();
            // Blocks until the loop clears surfaceReleased or the thread has exited.
            while((surfaceReleased) && (!exited)) {
                try {
                	FenixSurfaceView.threadManager.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    public void surfaceDestroyed() {
        synchronized(FenixSurfaceView.threadManager) {
            hasSurface = false;
            FenixSurfaceView.threadManager.notifyAll();
            // Blocks until the loop has destroyed its EGL surface and set surfaceReleased, or the
            // thread has exited.
            while((!surfaceReleased) && (!exited)) {
                try {
                    FenixSurfaceView.threadManager.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    public void requestExitAndWait() {
        // don't call this from GLThread thread or it is a guaranteed
        // deadlock!
        synchronized(FenixSurfaceView.threadManager) {
            // The loop sees exitRequested at the top of its next pass and returns.
            exitRequested = true;
            FenixSurfaceView.threadManager.notifyAll();
            while (! exited) {
                try {
                    FenixSurfaceView.threadManager.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    public void requestReleaseEglContext() {
        // This method takes no lock, so the caller must already hold threadManager's monitor;
        // notifyAll on a monitor that is not held throws IllegalMonitorStateException.
        releaseRequested = true;
        FenixSurfaceView.threadManager.notifyAll();
    }

}
