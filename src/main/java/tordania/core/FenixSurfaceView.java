package tordania.core;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.opengl.GLSurfaceView.EGLConfigChooser;
import android.opengl.GLSurfaceView.EGLContextFactory;
import android.opengl.GLSurfaceView.EGLWindowSurfaceFactory;
import android.opengl.GLSurfaceView.GLWrapper;
import android.opengl.GLSurfaceView.Renderer;
import android.os.Build;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * SurfaceView that owns its own GLThread. Configuration setters must be called before setRenderer,
 * which creates and starts that thread.
 */
public class FenixSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
	
	/**
	 * Build.VERSION.SDK is a string, so it is parsed once when the class loads.
	 */
	static final int sdkVersion = Integer.parseInt(Build.VERSION.SDK);
	
	/**
	 * Shared by every instance. All GLThreads synchronize on and wait on this one object.
	 */
	static final GLThreadManager threadManager = new GLThreadManager();

	GLThread glThread;
	
    private Renderer renderer;
    private boolean detached;
    EGLConfigChooser configChooser;
    EGLContextFactory contextFactory;
    EGLWindowSurfaceFactory windowSurfaceFactory;
    GLWrapper glWrapper;
    int debugFlags;
    int eglContextClientVersion;
    boolean preserveEGLContextOnPause;
    
    /**
     * Starts true so the first frame drawn passes the size to onSurfaceChanged. GLThread clears it
     * after reading it.
     */
    boolean sizeChanged = true;
	
	public FenixSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		installCallback();
	}
	
	private void installCallback() {
        getHolder().addCallback(this);
    }
	
	/**
	 * glThread is non-null once setRenderer or a reattachment has created it. From then on,
	 * configuration is frozen.
	 */
	private void checkRendererNotSet() {
        if (glThread != null) {
            throw new IllegalStateException(
                    "setRenderer has already been called for this instance.");
        }
    }
	
	public int getDebugFlags() {
        return debugFlags;
    }

    public boolean getPreserveEGLContextOnPause() {
        return preserveEGLContextOnPause;
    }

    /**
     * Requires setRenderer to have been called, since glThread is null until then.
     */
    public int getRenderMode() {
        return glThread.getRenderMode();
    }

    /**
     * After a detach, a fresh GLThread replaces the exited one and inherits its render mode. This
     * only happens if a renderer was set. On the first attach, detached is false, so nothing
     * happens here.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (detached && renderer != null) {
            int renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;
            if (glThread != null) {
                renderMode = glThread.getRenderMode();
            }
            glThread = new GLThread(this, renderer);
            // A new GLThread defaults to continuous mode, so only a non-default mode needs to be
            // reapplied.
            if (renderMode != GLSurfaceView.RENDERMODE_CONTINUOUSLY) {
                glThread.setRenderMode(renderMode);
            }
            glThread.start();
        }
        detached = false;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Blocks until the GL thread has exited and given up its surface and context.
        if (glThread != null) {
            glThread.requestExitAndWait();
        }
        detached = true;
        super.onDetachedFromWindow();
    }

    /**
     * Set the debug flags.
     * @param debugFlags the new debug flags
     */
    public void setDebugFlags(int debugFlags) {
        this.debugFlags = debugFlags;
    }

    /**
     * Install a custom EGLConfigChooser.
     * <p>If this method is
     * called, it must be called before {@link #setRenderer(GLesRenderer)}
     * is called.
     * @param configChooser
     */
    public void setEGLConfigChooser(EGLConfigChooser configChooser) {
        checkRendererNotSet();
        this.configChooser = configChooser;
    }

    /**
     * Install the default config chooser.
     * <p>If this method is
     * called, it must be called before {@link #setRenderer(GLesRenderer)}
     * is called.
     *
     * @param needDepth
     */
    public void setEGLConfigChooser(boolean needDepth) {
        setEGLConfigChooser(new SimpleEGLConfigChooser(this, needDepth));
    }

    /**
     * Set the glWrapper.
     * @param glWrapper the new GLWrapper
     */
    public void setGLWrapper(GLWrapper glWrapper) {
        this.glWrapper = glWrapper;
    }

    /**
     * Set the rendering mode. When renderMode is
     * RENDERMODE_CONTINUOUSLY, the renderer is called
     * repeatedly to re-render the scene. Defaults to RENDERMODE_CONTINUOUSLY.
     *
     * @param renderMode one of the RENDERMODE_X constants
     */
    public void setRenderMode(int renderMode) {
        // Requires setRenderer to have been called, since glThread is null until then.
        glThread.setRenderMode(renderMode);
    }

    /**
     * Set the renderer associated with this view. Also starts the thread that
     * will call the renderer, which in turn causes the rendering to start.
     * <p>This method may be called only once for an instance.
     */
    public void setRenderer(Renderer renderer) {
        checkRendererNotSet();
        // Defaults are filled in only for factories not installed earlier. The default chooser
        // requests a depth buffer.
        if (configChooser == null) {
            configChooser = new SimpleEGLConfigChooser(this, true);
        }
        if (contextFactory == null) {
            contextFactory = new DefaultContextFactory(this);
        }
        if (windowSurfaceFactory == null) {
            windowSurfaceFactory = new DefaultWindowSurfaceFactory();
        }
        this.renderer = renderer;
        // The thread starts at once and waits on threadManager until a surface exists and has a
        // nonzero size.
        this.glThread = new GLThread(this, renderer);
        this.glThread.start();
    }

    /**
     * Install a custom EGLContextFactory.
     * <p>If this method is
     * called, it must be called before {@link #setRenderer(GLesRenderer)}
     * is called.
     */
    public void setEGLContextFactory(EGLContextFactory factory) {
        checkRendererNotSet();
        contextFactory = factory;
    }

    /**
     * Install a custom EGLWindowSurfaceFactory.
     * <p>If this method is
     * called, it must be called before {@link #setRenderer(GLesRenderer)}
     * is called.
     */
    public void setEGLWindowSurfaceFactory(EGLWindowSurfaceFactory factory) {
        checkRendererNotSet();
        windowSurfaceFactory = factory;
    }

    /**
     * Set which EGLContext client version to pick.
     * <p>If this method is called, it must be called before {@link #setRenderer(GLesRenderer)}
     * is called.
     * @param version The EGLContext client version to choose. Use 2 for OpenGL ES 2.0
     */
    public void setEGLContextClientVersion(int version) {
        checkRendererNotSet();
        eglContextClientVersion = version;
    }
    
    /**
     * This method is part of the SurfaceHolder.Callback interface.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Blocks until the GL thread has seen the surface return, or has exited.
        glThread.surfaceCreated();
    }

    /**
     * This method is part of the SurfaceHolder.Callback interface.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Returns only after the GL thread has destroyed its EGL surface, or has exited.
        glThread.surfaceDestroyed();
    }

    /**
     * This method is part of the SurfaceHolder.Callback interface.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        // Blocks until a frame has been drawn at the new size, or until the thread can no longer
        // draw.
        glThread.onWindowResize(w, h);
    }
}
