/*
 * Declares the operations a host calls on the map screen browser: background loading, splash and
 * loading-screen drawing, GL surface events, key and touch routing, pause and stop, and screen
 * switching; DefaultBrowserHandler implements them over static screen state.
 */
package Platform.Browser;

import app.expr.eval.ClipCanvas;
import app.expr.eval.Element2;
import app.expr.eval.Point;
import app.game.GameMain;
import app.ui.widget.ChatView;

import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.Vector;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public interface BrowserHandler {

	void startBackgroundTask(int taskType);

	void drawLoadingScreen(Element2 vb, GameMain main, ClipCanvas canvas, Point canvasSize);

	void drawSplash(String splashName, ClipCanvas canvas);

	void onSurfaceChanged(GL10 gl, int width, int height);

	void onSurfaceCreated(GL10 gl, EGLConfig config);

	boolean hasScreen();

	boolean onKeyEvent(KeyEvent event);

	/**
	 * Returns the overlay-active flag, which the caller passes back in on the next touch;
	 * DefaultBrowserHandler sets it from the event type.
	 */
	boolean onTouchEvent(MotionEvent event, int eventType, boolean overlayActive, GameMain main, ChatView chatView,
			Point canvasSize, Vector popupGroups);

	void onPause();

	boolean isBusy();

	boolean isLowQuality();

	boolean isNarrow();

	boolean isSameScreen();

	void clearScreens();

	void switchScreens();

	void onStop();

	void pauseScreen();

	void resumeScreen();

	void markUpdateTime();

}
