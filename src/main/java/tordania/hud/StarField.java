/*
 * Plays a 14-frame star animation on an icon-sized quad with depth testing off. Variant 102 uses
 * the red frame set and any other byte uses the blue set. The first instance fills the static
 * frame id table for both sets. update uploads the quad's buffers and loads the frames of this
 * instance's set.
 */
package tordania.hud;

import com.badlogic.gdx.backends.android.AndroidGL20;

import tordania.camera.Camera;
import tordania.core.AppContext;
import tordania.light.Light;
import tordania.effect.Renderable;
import tordania.graphics.buffer.RenderState;
import tordania.effect2.FrameAnimation;
import tordania.g.mesh.QuadMesh;
import tordania.scene.CastleScreen;
import tordania.transform.Transform;

public class StarField extends Renderable {
	private static int[][] starTextures = null;
	private byte variant;
	private int set;

	public StarField() {
		this((byte)102);
	}
	
	public StarField(byte v) {
		super();
		QuadMesh q = new QuadMesh(CastleScreen.iconWidth,
				CastleScreen.iconHeight, 1, 1, null, false, true);
		q.getFlags().depthTestEnabled = false;
		// The renderer and material are taken from the QuadMesh built just above.
		mesh = q.getFlags();
		state = q.getMaterial();
		if (starTextures == null) {
			starTextures = new int[2][];
			starTextures[0] = new int[14];
			starTextures[1] = new int[14];
			for (int c = 0; c < 14; c++) {
				starTextures[0][c] = AppContext.getTextures().getOrCreateId("stelared" + c);
				starTextures[1][c] = AppContext.getTextures().getOrCreateId("stelablue" + c);
			}
		}
		variant = v;
		if ( variant == 102 )
			set = 0;
		else
			set = 1;
		// Starts on frame 0 so the material has a frame texture before the animation first runs.
		state.setTextureHandle(starTextures[set][0]);
		renderListener = new FrameAnimation(starTextures[set], 70, state);
	}

	@Override
	public void render(AndroidGL20 gl, Camera cam, Light light) {
		// The animation is applied to the transform held in texture before every draw.
		if (renderListener != null) {
			renderListener.apply(texture);
		}
		mesh.draw(gl, state, texture, cam, light);
	}

	@Override
	public void setTransform(Transform trn) {
		texture = trn;
	}

	@Override
	public RenderState getMaterial() {
		return state;
	}

	@Override
	public void update() {
		mesh.uploadBuffers(state);
		// Loads the shared frame textures that other star fields of the same set also use.
		for (int c = 0; c < starTextures[set].length; c++)
			AppContext.getTextures().loadMaterial(starTextures[set][c]);
	}

	@Override
	public Transform getTransform() {
		return texture;
	}
}
