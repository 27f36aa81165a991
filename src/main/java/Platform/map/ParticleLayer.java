/*
 * A SceneData layer backed by a BattleStage instance that is picked when the layer is loaded.
 * Paint events go only to the stage's onRender, and all other events go to onMessage. Afterward,
 * each event also reaches the superclass. Exceptions from the stage are logged after depth testing
 * is turned off and shared state is cleared. setLimit passes its key on to the stage's load.
 */
package Platform.map;

import android.opengl.GLES20;

import app.codec2.VersionedReader;
import app.expr.eval.Element2;
import app.event.ActionCodes;
import app.ui.widget2.PGroup;
import errorlog.ErrorFile;
import tordania.battle.BattleStage;
import app.state.Caches;

import java.io.IOException;

public class ParticleLayer extends SceneData{

	@Override
	public PGroup getSmileyOverride() {
		return null;
	}

	@Override
	void setLimit(int key) {
		// Before readFields sets input, this does nothing.
		if(input != null)((BattleStage)input).load(key, this);
	}

	public ParticleLayer() {
		super();
	}

	
	public synchronized void handleEvent(Element2 event) {
		try {
			if(event.type == ActionCodes.ACTION_PAINT)input.onRender(MapScreen.renderContext.gl);
			else if(input != null)input.onMessage(event);
		} catch(Exception ex) {
			GLES20.glDisable(GLES20.GL_DEPTH_TEST);
			Caches.clearSharedState();
			ex.printStackTrace();
			ErrorFile.logger.log(ex);
		}
		super.handleEvent(event);
	}

	public int isEnabled() {
		return 3;
	}

	public void readFields(VersionedReader i) throws IOException {
		super.readFields(i);
		// The stage id is the first stored int cast to a byte, or 1 when none is stored; a stored
		// 300 becomes 44.
		input = BattleStage.getInstance(getCount()>0 ? (byte) getInt(0) : (byte)1);
		((BattleStage)input).load(this);
	}
}
