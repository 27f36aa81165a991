/*
 * Draws one large cloud-textured quad whose transform a LinearMotion on the X axis updates each
 * frame; batching is enabled on its bitmap texture.
 */
package tordania.hud;

import com.badlogic.gdx.backends.android.AndroidGL20;

import tordania.core.AppContext;
import tordania.math.Axis;
import tordania.effect.Renderable;
import tordania.effect2.LinearMotion;
import tordania.g.mesh.QuadMesh;
import tordania.texture.BitmapTexture;

public class CloudLayer extends Renderable {

	public CloudLayer() {
		super(new QuadMesh(160f, 160f, 8f, 8f, false, true));
		mesh.hasNormals = false;
		mesh.hasColors = false;
		mesh.cullDisabled = false;
		state.setTexture(new BitmapTexture("cloud", false));
		AppContext.getTextures().getMaterial(state.getTextureHandle()).setBatching(true);
		renderListener = new LinearMotion(Axis.X, -20, 20, 0.25f);
	}

	@Override
	public void render(AndroidGL20 gl, tordania.camera.Camera cam, tordania.light.Light light) {
		if (!state.isVisible())
			return;
		// The motion changes the transform held in texture before the draw; nothing is updated
		// while the layer is hidden.
		renderListener.apply(texture);
		mesh.draw(gl, state, texture, cam, light);
	}

}
