/*
 * Paces rendering of a GLSurfaceView from the UI thread. It switches the view to
 * RENDERMODE_WHEN_DIRTY. While not stopped, each scheduleRender call requests one frame and posts
 * frameTask on a Handler after a fixed delay.
 */
package tordania.core;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import errorlog.ErrorFile;

public class FpsStabilizer {
	private GLSurfaceView glView;
	private float refreshRate = 35;
	private int targetFps = 35;
	private Handler handler;
	private Boolean stopped = false;
	private final Runnable frameTask = new FrameTask(this);
	
	public FpsStabilizer(Context context, GLSurfaceView glView) {
		try {
			Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			refreshRate = display.getRefreshRate();
		} catch (Exception e) {
			e.printStackTrace();
			ErrorFile.logger.logException(e);
			refreshRate = 35.0f;
		}
		
		// The refresh rate is raised to at least 35 but is only logged, because the frame delay
		// comes from targetFps.
		if(refreshRate < 35) {
			refreshRate = 35;
		}
		
		Log.v("FpsStabilizator", "Display Refresh Rate: " + refreshRate);
		handler = new Handler();
		this.glView = glView;
		glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		
	}
	
	final void scheduleRender() {
		// Removing pending posts first keeps at most one frameTask queued. With targetFps at 35,
		// the delay is 1000/35 = 28 ms by integer division.
		handler.removeCallbacks(frameTask);
		if(!stopped) {
			handler.postDelayed(frameTask, 1000/targetFps);
			glView.requestRender();
		}
	}
	
	public void stop() {
		// stop only prevents future posts, so a frameTask that is already queued still runs.
		stopped = true;
	}
	
	public void start() {
		stopped = false;
		scheduleRender();
	}
}
