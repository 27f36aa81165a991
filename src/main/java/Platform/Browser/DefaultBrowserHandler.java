/*
 * Implements the browser calls by keeping the map screens in static fields shared by every
 * instance and routing drawing, input and lifecycle calls to them or to MapScreen's render
 * context. A screen is staged in pendingScreen and becomes the one that gets keys, touches, pause
 * and resume only when switchScreens runs, while currentScreen drives the loading screen,
 * hasScreen and isSameScreen. The loading screen depends on lastUpdateTime, which markUpdateTime
 * and drawLoadingScreen refresh.
 */
package Platform.Browser;

import Platform.Images.DecodedImage;
import Platform.map.BaseScene;
import Platform.map.MapScreen;

import app.expr.eval.ClipCanvas;
import app.expr.eval.Element2;
import app.expr.eval.Point;
import app.game.GameMain;
import app.view.BackgroundWindow;
import app.ui.widget.ChatView;
import app.ui.widget2.PGroup;

import errorlog.ErrorFile;

import tordania.graphics.buffer.SpriteCatalog;
import tordania.scene.Scene;

import app.resourcecache.ResourceCache;

import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.Vector;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class DefaultBrowserHandler implements BrowserHandler {

	public static BaseScene pendingScreen;
	/**
	 * Screen that receives keys, touches, pause and resume; only switchScreens sets it, so
	 * clearScreens leaves it in place.
	 */
	private static BaseScene visibleScreen;
	public static BaseScene previousScreen;
	public static BaseScene currentScreen;
	/**
	 * Milliseconds of the last markUpdateTime or splash frame; drawLoadingScreen keeps drawing
	 * only within 200 ms of it unless the zoom scale is below 1.
	 */
	public static long lastUpdateTime;
	public static Scene overlayListener;
	/**
	 * Copy of overlayListener taken at switchScreens; it gets every touch event, whichever screen
	 * handles it.
	 */
	private static Scene savedOverlayListener;

	static {
		DefaultBrowserHandler.pendingScreen = null;
		DefaultBrowserHandler.visibleScreen = null;
		DefaultBrowserHandler.previousScreen = null;
		DefaultBrowserHandler.currentScreen = null;
		DefaultBrowserHandler.lastUpdateTime = 0L;
		DefaultBrowserHandler.overlayListener = null;
		DefaultBrowserHandler.savedOverlayListener = null;
	}

	@Override
	public void startBackgroundTask(final int taskType) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The models load first (for the largest viewport side); the 100 ms sleep after them
				// gives the browser time before the loading screen's update time is first marked.
				MapScreen.renderContext.loadModels(taskType);
				try {
					Thread.sleep(100L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				C_Canvas.tickCallbacks();
				// Polls every 100 ms, ticking canvas callbacks on each pass, until GameMain has a
				// screen, then the thread ends.
				boolean handled = false;
				for (int retryCount = 0; !handled && retryCount++ < Integer.MAX_VALUE; ++retryCount) {
					C_Canvas.tickCallbacks();
					if (GameMain.instance.screen == null) {
						handled = false;
						try {
							Thread.sleep(100L);
						} catch (InterruptedException e2) {
							e2.printStackTrace();
						}
					} else {
						handled = true;
					}
				}
			}
		}).start();
	}

	@Override
	public void drawLoadingScreen(Element2 vb, GameMain main, ClipCanvas canvas, Point canvasSize) {
		try {
			// Nothing is drawn when there is no current screen, or when the zoom scale is at least
			// 1 and more than 200 ms have passed since lastUpdateTime.
			if (DefaultBrowserHandler.currentScreen != null) {
				long now = System.currentTimeMillis();
				if (MapScreen.zoomScale < 1.0f || now - DefaultBrowserHandler.lastUpdateTime < 200L) {
					// With a cached renderer and 200 ms gone since the last splash frame, only
					// black with the loader image centred is drawn, e.g. a 64x64 image on 800x480
					// goes at (368, 208).
					if (MapScreen.cachedRenderer != null && now - DefaultBrowserHandler.lastUpdateTime >= 200L) {
						canvas.fillRect(0, 0, canvas.getViewWidth(), canvas.getViewHeight(), 0xff000000);
						int width = canvas.getViewWidth();
						int height = canvas.getViewHeight();
						DecodedImage loaderImage = ResourceCache.instance.getImage("!load.png", false);
						canvas.drawStringAt("!load.png", loaderImage, width / 2 - loaderImage.getX() / 2,
								height / 2 - loaderImage.getY() / 2);
					} else {
						// While zoomed out this restarts the 200 ms window, so each splash frame
						// keeps the next calls in this branch until a cached renderer exists and
						// 200 ms pass.
						if (MapScreen.zoomScale < 1.0f) {
							DefaultBrowserHandler.lastUpdateTime = now;
						}
						canvas.fillRect(0, 0, canvas.getViewWidth(), canvas.getViewHeight(), 0xff000000);
						if (Math.max(canvasSize.x, canvasSize.y) < 512) {
							this.drawSplash("!LoadMap512.jpg", canvas);
						} else {
							this.drawSplash("!LoadMap.jpg", canvas);
						}
						BackgroundWindow.drawTransition(vb, (int) (MapScreen.zoomScale * 100.0f), true, false);
						main.screen.commitBatch();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			ErrorFile.logger.log(e);
		}
	}

	@Override
	public void drawSplash(String splashName, ClipCanvas canvas) {
		try {
			canvas.fillRect(0, 0, canvas.getViewWidth(), canvas.getViewHeight(), 0xff000000);
			int width = canvas.getViewWidth();
			int height = canvas.getViewHeight();
			// Draws the splash as a square with the longer view side, offset by half the
			// difference so it stays centred and the overflow is cut on both sides; a 480x800 view
			// gives crop 160, an 800-pixel square starting at -160 horizontally.
			if (height > width) {
				int crop = (height - width) / 2;
				canvas.drawStringRect(splashName, ResourceCache.instance.getImage(splashName, false), -crop, 0, height,
						height);
			} else {
				int crop = (width - height) / 2;
				canvas.drawStringRect(splashName, ResourceCache.instance.getImage(splashName, false), 0, -crop, width,
						width);
			}
		} catch (Exception e) {
			e.printStackTrace();
			ErrorFile.logger.log(e);
		}
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		MapScreen.renderContext.onSizeChanged(width, height);
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		try {
			MapScreen.renderContext.onSurfaceCreated();
		} catch (Exception e) {
			e.printStackTrace();
			ErrorFile.logger.log(e);
		}
	}

	@Override
	public boolean hasScreen() {
		return DefaultBrowserHandler.currentScreen != null
				&& DefaultBrowserHandler.currentScreen.getSmileyOverride() != null;
	}

	@Override
	public boolean onKeyEvent(KeyEvent event) {
		boolean consumed = false;
		try {
			BaseScene screen = DefaultBrowserHandler.visibleScreen;
			if (screen != null) {
				consumed = screen.onKeyEvent(event);
			}
		} catch (Exception e) {
			e.printStackTrace();
			ErrorFile.logger.log(e);
		}
		return consumed;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event, int eventType, boolean overlayActive, GameMain main, ChatView chatView,
			Point canvasSize, Vector popupGroups) {
		BaseScene screen = DefaultBrowserHandler.visibleScreen;
		// Falls back to the current screen when nothing is visible yet but its nameCode matches
		// the loaded world's id.
		if (screen == null && this.isSameScreen()) {
			screen = DefaultBrowserHandler.currentScreen;
		}
		if (screen != null) {
			int edgePadding = main.getSecondaryOffset();
			// An active overlay passes every event; otherwise the touch needs no chat view, must
			// lie below the primary offset and outside the smiley override box, above the bottom
			// padding (or, when not narrow, between the side paddings), untaken by an overlay
			// screen's onTouch and outside the listener.
			if (overlayActive || chatView == null && event.getY() > main.getPrimaryOffset()
					&& (screen.getSmileyOverride() == null
							|| !(event.getY() <= main.getPrimaryOffset() + screen.getSmileyOverride().getY())
							|| !(event.getX() <= screen.getSmileyOverride().getX()))
					&& (this.isNarrow() && event.getY() < canvasSize.y - edgePadding
							|| !this.isNarrow() && (event.getY() < canvasSize.y - edgePadding
									|| edgePadding < event.getX() && event.getX() < canvasSize.x - edgePadding))
					&& (!screen.isOverlay() || !screen.onTouch(event.getX(), event.getY()))
					&& (screen.listener == null
							|| !screen.listener.contains((int) event.getX(), (int) event.getY()))) {
				boolean dispatch = true;
				if (!overlayActive) {
					int touchX = (int) event.getX();
					int touchY = (int) event.getY();
					// touches that land on a popup group are not passed to the screen
					for (PGroup group : (Vector<PGroup>) popupGroups) {
						if (touchX > group.screenX && group.screenX + group.getX() > touchX
								&& touchY > group.screenY && group.getY() + group.screenY > touchY) {
							dispatch = false;
							break;
						}
					}
				}
				if (dispatch) {
					// Event type 0 sets the returned flag and 1 clears it, so the caller knows
					// whether later events skip these hit tests; other types leave it as passed
					// in.
					if (eventType == 1) {
						overlayActive = false;
					} else if (eventType == 0) {
						overlayActive = true;
					}
					screen.onMotionEvent(event);
				}
			}
			// An open listener loses its direction once a touch falls outside it, whether or not
			// the screen took the event.
			if (screen.listener != null && !screen.listener.isClosed()
					&& !screen.listener.contains((int) event.getX(), (int) event.getY())) {
				screen.listener.resetDirection();
			}
		} else {
			overlayActive = false;
		}
		// The listener saved at the last switch sees every event, even when no screen exists.
		Scene savedListener = DefaultBrowserHandler.savedOverlayListener;
		if (savedListener != null) {
			savedListener.onMotionEvent(event);
		}
		return overlayActive;
	}

	@Override
	public void onPause() {
	}

	@Override
	public boolean isBusy() {
		return false;
	}

	@Override
	public boolean isLowQuality() {
		return SpriteCatalog.isLowDetail();
	}

	@Override
	public boolean isNarrow() {
		// Narrow means the scene's active state is below 2; onTouchEvent uses it to pick the edge
		// rule.
		return Scene.getActiveState() < 2;
	}

	@Override
	public boolean isSameScreen() {
		boolean result = false;
		try {
			result = DefaultBrowserHandler.currentScreen != null && GameMain.instance != null
					&& GameMain.instance.world != null
					&& GameMain.instance.world.getId() == DefaultBrowserHandler.currentScreen.nameCode;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public void clearScreens() {
		// visibleScreen, previousScreen and the saved listener stay until the next switchScreens.
		DefaultBrowserHandler.pendingScreen = null;
		DefaultBrowserHandler.currentScreen = null;
		DefaultBrowserHandler.overlayListener = null;
	}

	@Override
	public void switchScreens() {
		// Order matters: previousScreen still holds the last switched-to screen when onLeave is
		// checked, and only then takes currentScreen, so onLeave runs once per change and never
		// for a null or unchanged screen.
		DefaultBrowserHandler.visibleScreen = DefaultBrowserHandler.pendingScreen;
		if (DefaultBrowserHandler.currentScreen != DefaultBrowserHandler.previousScreen
				&& DefaultBrowserHandler.previousScreen != null
				&& DefaultBrowserHandler.previousScreen.input != null) {
			DefaultBrowserHandler.previousScreen.input.onLeave();
		}
		DefaultBrowserHandler.previousScreen = DefaultBrowserHandler.currentScreen;
		DefaultBrowserHandler.savedOverlayListener = DefaultBrowserHandler.overlayListener;
	}

	@Override
	public void onStop() {
		MapScreen.renderContext.destroy();
	}

	@Override
	public void pauseScreen() {
		BaseScene screen = DefaultBrowserHandler.visibleScreen;
		if (screen != null) {
			screen.onPause();
		}
	}

	@Override
	public void resumeScreen() {
		BaseScene screen = DefaultBrowserHandler.visibleScreen;
		if (screen != null) {
			screen.onResume();
		}
	}

	@Override
	public void markUpdateTime() {
		DefaultBrowserHandler.lastUpdateTime = System.currentTimeMillis();
	}

}
