/*
 * Shows a GLSurfaceView running a DebugRenderer as the whole screen, after first registering
 * itself as the current activity in AppContext and MainActivity. An FpsStabilizer requests the
 * frames instead of the view drawing continuously. Key and touch input go to the renderer's
 * current scene.
 */
package tordania.core;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import start.MainActivity;

public class DebugActivity extends Activity{
	private GLSurfaceView glView;
	private DebugRenderer renderer;
	private FpsStabilizer fpsStabilizer;
	private boolean active = true;	
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// A key the scene does not handle falls through to the default activity handling.
		if(renderer.handleKeyEvent(event)) {
			return true;
		}
		return super.dispatchKeyEvent(event);
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		AppContext.setActivity(this);
		MainActivity.setActivity(this);
		renderer = new DebugRenderer();
		glView = new GLSurfaceView(this);
		// The client version has to be set before setRenderer, which starts the GL thread.
		glView.setEGLContextClientVersion(2);
		glView.setRenderer(renderer);
		glView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
		setContentView(glView);
		// The view ends up in RENDERMODE_WHEN_DIRTY, which FpsStabilizer also sets, so frames come
		// only from its requestRender calls.
		glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		fpsStabilizer = new FpsStabilizer(this, glView);
	}

	@Override
    public void onPause() {
        Log.v("Activity", "onPause");
        super.onPause();
        glView.onPause(); 
    }
	
    @Override
    public void onResume() {
        Log.v("Activity", "onResume");
        super.onResume();
        glView.onResume();
        // Every resume counts as a context reset and restarts the frame requests scheduled by
        // FpsStabilizer.
        ContextManager.onContextReset();
        fpsStabilizer.start();
    }
    
	@Override
    protected void onStop() {
		Log.v("Activity", "HOME pressed");
        super.onStop();        
    }

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return renderer.handleTouchEvent(event);
	}
	
}
