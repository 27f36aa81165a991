/*
 * Listens for identity results from the main activity. When a result carries image bytes, it opens
 * them at a size taken from the game canvas, clears the screen batch, and hands the canvas widget
 * a change action and a camera source name.
 */
package Platform.camera;

import app.event.ActionCodes;
import app.expr.eval.Element2;
import app.game.GameMain;
import app.ui.widget2.CanvasWidget;

import android.ident.ImageResult;
import android.ident.ResultEvent;
import android.ident.ResultListener;

import Platform.service.FileStreamHandler;

import start.MainActivity;

public class CameraFrameHandler implements ResultListener {

    private static CameraFrameHandler instance = null;
    private CanvasWidget sink;

    public CameraFrameHandler(CanvasWidget sink) {
        this.sink = sink;
        // Registration happens in the constructor, so the handler receives results from the moment
        // it exists.
        MainActivity.instance.addIdentityListener(this);
    }

    @Override
    public void onResult(ResultEvent event) {
        // The cast assumes every delivered event is an ImageResult; any other kind throws
        // ClassCastException.
        byte[] pic = ((ImageResult) event).getImageData();
        if (pic != null) {
            // picture is loaded at three quarters of the canvas size
        	int w=GameMain.instance.canvas.getWidth()*3/4;
        	int h=GameMain.instance.canvas.getHeight()*3/4;
            FileStreamHandler.openStream(pic,w,h);
            GameMain.instance.screen.clearBatch();
            sink.handleEvent(new Element2(ActionCodes.ACTION_UNDERSCORE_THIS,ActionCodes.ACTION_CHANG,null));
            sink.setSource("!!Camera");
        }
    }

    @Override
    public String toString() {
        return "CLASS{107}";
    }
}
