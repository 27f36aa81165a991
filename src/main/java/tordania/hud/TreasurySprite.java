/*
 * Draws a treasury as an animated treasure quad with a smaller animated blink quad next to it.
 * setTransform stores the treasure's transform and builds a blink transform from it, and render
 * hands both transforms to the models before drawing. Both models are static: the blink model is
 * built once, but each constructor builds a new treasure model. The getters for flags, material
 * and transform return null, and both attach overrides do nothing, so the models' own settings are
 * reached only through this class's fields.
 */
package tordania.hud;

import com.badlogic.gdx.backends.android.AndroidGL20;

import tordania.camera.Camera;
import tordania.culling.CullVolume;
import tordania.core.AppContext;
import tordania.effect.AnimatedModel;
import tordania.effect.Renderable;
import tordania.effect2.Motion;
import tordania.g.mesh.QuadMesh;
import tordania.graphics.buffer.MeshRenderer;
import tordania.graphics.buffer.RenderState;
import tordania.light.Light;
import tordania.math.Axis;
import tordania.texture.BitmapTexture;
import tordania.transform.PointRotationY;
import tordania.transform.Transform;

public class TreasurySprite extends Renderable {
    /**
     * Replaced by every constructor, so all instances draw the model of the most recently
     * constructed one.
     */
    private static AnimatedModel treasureSprite;
    private static AnimatedModel blinkSprite;
	private static int treasureTextureId = -1;
	private static int blinkTextureId = -1;
	private final float scale = 0.2f;
	private final float size;
	private float offsetX;
	private float offsetZ;
	private PointRotationY treasureEntity;
	private PointRotationY blinkEntity;
	public TreasurySprite(float spriteSize) {
		// The treasure model uses a 1024 by 1024 sheet with 256 by 256 cells and 12 frames.
		treasureSprite = new AnimatedModel(new QuadMesh(spriteSize, spriteSize, 1, 1, null, false,
                true), 1024, 1024, 256, 256, 12, 85f);
		treasureSprite.getFlags().depthTestEnabled = false;
        this.size = spriteSize;
        offsetX = size*0.15f;
        offsetZ = size*0.15f;
        
		// The value -1 means the textures are not registered yet, so both are loaded only once
		// across all instances.
		if(treasureTextureId == -1){
			treasureTextureId = AppContext.getTextures().addMaterial(new BitmapTexture("atreasury"));
			blinkTextureId = AppContext.getTextures().addMaterial(new BitmapTexture("atreasuryblinks"));
		}
		treasureSprite.getMaterial().setTextureHandle(treasureTextureId);
        if(blinkSprite==null){
        	// Built only once, so its size comes from the first instance: size*0.2, for example
        	// 0.4 for size 2.
        	blinkSprite = new AnimatedModel(new QuadMesh(size*scale, size*scale, 1, 1, null, false,
                    true), 128, 128, 64, 64, 4, 160f);
        	blinkSprite.getFlags().depthTestEnabled = false;
        	blinkSprite.getMaterial().setTextureHandle(blinkTextureId);
        }
    }
    @Override
	public void render(AndroidGL20 gl, Camera camera, Light light) {
			// The models are shared, so each render sets this instance's transforms before
			// drawing; setTransform must have been called first.
			treasureSprite.setTransform(treasureEntity);
			treasureSprite.render(gl, camera, light);
			blinkSprite.setTransform(blinkEntity);
			blinkSprite.render(gl, camera, light);
    }
    @Override
	public void setTransform(Transform transform) {
    	// The transform must be a PointRotationY. The blink position is copied now, 0.15*size from
    	// the treasure in X and Z at Y 0, so later moves of the treasure do not carry over to it.
    	treasureEntity = (PointRotationY)transform;
    	blinkEntity = new PointRotationY(treasureEntity.getPosition(Axis.X)+offsetX, 0, treasureEntity.getPosition(Axis.Z)+offsetZ, 0);
    }
    @Override
	public void update() {
    	treasureSprite.update();
        blinkSprite.update();
    }
	@Override
	public void attach(CullVolume volume) {
	}
	@Override
	public void attach(Motion motion) {
	}
	@Override
	public MeshRenderer getFlags() {
		return null;
	}
	@Override
	public RenderState getMaterial() {
		return null;
	}
	@Override
	public Transform getTransform() {
		return null;
	}
}
