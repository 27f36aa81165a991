/*
 * A SceneData layer backed by a level made by BattleScreen.createLevel when the layer is loaded.
 * Paint events are rendered by the level and then also sent to its onMessage, as are all other
 * events. Each event then reaches the superclass. Errors are handled as in the other layers: depth
 * testing off, shared state cleared, exception logged. setLimit forwards its key to the level's
 * updateSlot.
 */
package Platform.map;

import android.opengl.GLES20;

import app.codec2.VersionedReader;
import app.expr.eval.Element2;
import app.event.ActionCodes;
import app.ui.widget2.PGroup;
import errorlog.ErrorFile;
import tordania.scene2.BattleScreen;
import app.state.Caches;

import java.io.IOException;

public class SpriteLayer extends SceneData{

	@Override
	public PGroup getSmileyOverride() {
		return null;
	}

	@Override
	void setLimit(int key) {
		// Before readFields sets input, this does nothing.
		if(input != null)((BattleScreen)input).updateSlot(key, this);
	}

	public SpriteLayer() {
		super();
	}

	
	public synchronized void handleEvent(Element2 event) {
		try {
			if(event.type == ActionCodes.ACTION_PAINT)input.onRender(MapScreen.renderContext.gl);
			// The highlights, the unit panel and the paint that draws it go on to the level.
			if(input != null)input.onMessage(event);
		} catch(Exception ex) {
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
		// The level id is the first stored int cast to a byte, or 1 when none is stored; a stored
		// 257 becomes 1.
		input = BattleScreen.createLevel(getCount()>0 ? (byte) getInt(0) : (byte)1);
		((BattleScreen)input).load(this);
	}
}
