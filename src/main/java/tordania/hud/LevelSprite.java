/*
 * Shows one of four level icons on a quad. Each applyLevel call builds and uploads a new quad.
 * render and getMaterial build the quad lazily from the static sharedLevel when nothing has been
 * applied yet, so calling setSharedLevel first chooses the first icon shown.
 */
package tordania.hud;

import com.badlogic.gdx.backends.android.AndroidGL20;

import tordania.camera.Camera;
import tordania.core.AppContext;
import tordania.effect.Renderable;
import tordania.graphics.buffer.RenderState;
import tordania.g.mesh.QuadMesh;
import tordania.light.Light;
import tordania.scene.CastleScreen;
import tordania.transform.Transform;

/**
 * Quad showing the icon of the current level (1 to 4)
 */
public class LevelSprite extends Renderable {
	private int level = 1;
	
	private static int[] levelTextureIds;
	
	private static int sharedLevel = 1;
	public static void setSharedLevel(int newLevel) {
		sharedLevel = newLevel;
	}
	public static int getSharedLevel() {
		return sharedLevel;
	}
	
	/**
	 * Clamps to 1..4, so 0 becomes 1 and 7 becomes 4, and stores the clamped value as sharedLevel,
	 * which any instance's later lazy build uses.
	 */
	public void applyLevel(int newLevel) {
		this.level = newLevel;
		if(level <= 0)
			level = 1;
		else if (level > 4)
			level = 4;
		
		sharedLevel = level;
		
		final QuadMesh quad = new QuadMesh(CastleScreen.iconWidth, CastleScreen.iconHeight, 1f, 1f, false);
		quad.getFlags().cullDisabled = true;
		quad.getFlags().uploadBuffers(quad.getMaterial());
		
		// The ids for b1401 to b1404 are looked up once and shared by all instances.
		if(levelTextureIds == null) {
			levelTextureIds = new int[4];
			for(int i=0; i<4; i++) {
				levelTextureIds[i] = AppContext.getTextures().getOrCreateId("b140"+(i+1));
			}
		}
		
		this.mesh = quad.getFlags();
		this.state = quad.getMaterial();
		// levels start at 1, the texture array at 0
		this.state.setTextureHandle(levelTextureIds[this.level - 1]);
	}
	
	@Override
	public void render(AndroidGL20 g, Camera cam, Light light) {
		if(mesh == null) {
			applyLevel(sharedLevel);
		}
		mesh.draw(g, state, texture, cam, light);
	}

	@Override
	public void setTransform(final Transform pose) {
		super.setTransform(pose);
	}

	@Override
	public RenderState getMaterial() {
		if(state == null) {
			applyLevel(sharedLevel);
		}
		return state;
	}
}
