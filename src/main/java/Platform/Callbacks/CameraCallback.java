/*
 * Registers itself with the activity as an identity listener when built, and on a result with
 * image bytes opens them as a stream at three quarters of the canvas size (800x480 gives 600x360),
 * clears the screen's batch and points the widget at the camera source.
 */
package Platform.Callbacks;

import app.game.GameMain;
import app.ui.widget2.CanvasWidget;

import Platform.service.FileStreamHandler;

import android.ident.ImageResult;
import android.ident.ResultEvent;
import android.ident.ResultListener;

import start.MainActivity;

public class CameraCallback implements ResultListener {

	CanvasWidget callback;

	public CameraCallback(CanvasWidget callback) {
		this.callback = callback;
		MainActivity.instance.addIdentityListener(this);
	}

	@Override
	public void onResult(ResultEvent event) {
		byte[] cameraData = ((ImageResult) event).getImageData();
		if (cameraData != null) {
			FileStreamHandler.openStream(cameraData, GameMain.instance.canvas.getWidth() * 3 / 4,
					GameMain.instance.canvas.getHeight() * 3 / 4);
			GameMain.instance.screen.clearBatch();
			this.callback.setSource("!!Camera");
		}
	}

}
