/*
 * A SceneData layer that forwards events to a scene taken from BattleScreen.handleStateChange when
 * the layer is loaded, then passes each event on to the superclass. If the scene throws, depth
 * testing is turned off, shared state is cleared and the error is logged, so the superclass still
 * gets the event. setLimit does nothing here.
 */
package Platform.map;

import android.opengl.GLES20;

import app.codec2.VersionedReader;
import app.expr.eval.Element2;
import app.event.ActionCodes;
import app.ui.widget2.PGroup;
import errorlog.ErrorFile;
import tordania.scene.BattleScreen;
import app.state.Caches;

import java.io.IOException;

public class NullLayer extends SceneData{

	@Override
	public PGroup getSmileyOverride() {
		return null;
	}

	@Override
	void setLimit(int key) {
	}

	public NullLayer() {
		super();
	}

	
	public synchronized void handleEvent(Element2 event) {
		try {
			// Until readFields assigns input, it is null and events only reach the superclass.
			if(event.type == ActionCodes.ACTION_PAINT && input != null)input.onRender(MapScreen.renderContext.gl);
			// The hunt's messages and the paint that draws its panels go on to the scene.
			if(input != null)input.onMessage(event);
		} catch(Exception ex) {
			// Turns off depth testing, which a failed render may have left enabled.
			GLES20.glDisable(GLES20.GL_DEPTH_TEST);
			Caches.clearSharedState();
			ex.printStackTrace();
			ErrorFile.logger.log(ex);
		}
		super.handleEvent(event);
	}

	public int isEnabled() {
		return 2;
	}

	public void readFields(VersionedReader i) throws IOException {
		super.readFields(i);
		// The scene is loaded with this layer only after the superclass fields are read.
		input = BattleScreen.handleStateChange();
		((BattleScreen)input).load(this);
	}
}
