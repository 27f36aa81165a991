/*
 * Drives a single BattleScreen scene as a GLSurfaceView renderer. Each GL callback goes to the
 * scene chosen by the static currentIndex and to a shared ContextManager. Input events go to the
 * same scene.
 */
package tordania.core;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.view.KeyEvent;
import android.view.MotionEvent;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import tordania.material.MaterialManager;
import tordania.scene.BattleScreen;
import tordania.scene.Scene;

public class DebugRenderer implements GLSurfaceView.Renderer{
	public static int currentIndex = 0;
	private int rendererCount = 1;
	private Scene stages[];
	private static ContextManager contextManager;
	private int pendingCount = 1;
	
	public DebugRenderer() {
		// The ContextManager must be built first, because its constructor fills AppContext and the
		// getModels call below depends on that.
		contextManager = new ContextManager();
		Log2.logError("DebugRenderer", "constructor");
		// Materials are scaled for a fixed width of 800 before model group 1 loads.
		MaterialManager.updateScale(800);
		AppContext.getModels().loadGroup(1);
		stages = new Scene[rendererCount];
		stages[0] = new BattleScreen();		
	}

	public boolean handleKeyEvent(KeyEvent event) {
		return stages[currentIndex].onKeyEvent(event);
	}
	
	public boolean handleTouchEvent(MotionEvent event) {
		return stages[currentIndex].onMotionEvent(event);
	}
	
	@Override
	public void onDrawFrame(GL10 ignore) {		
		stages[currentIndex].onRender(contextManager.gl);
		contextManager.drawFrame();
	}
	
	@Override
	public void onSurfaceChanged(GL10 ignore, int width, int height) {  
		GLES20.glViewport(0, 0, width, height);
		contextManager.onSizeChanged(width, height);
	}
	
	@Override
	public void onSurfaceCreated(GL10 ignore, EGLConfig config) {
		GLES20.glClearColor(0, 0, 0.0f, 1);
		GLES20.glEnable(GLES20.GL_DEPTH_TEST);
		GLES20.glEnable(GLES20.GL_BLEND);		
		GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);		
		// contextManager.onSurfaceCreated sets its own clear color afterwards, so that color
		// replaces the black set above; the depth test and blending stay as set here.
		contextManager.onSurfaceCreated();
		stages[currentIndex].onRenderOverlay(contextManager.gl);
    }
}
