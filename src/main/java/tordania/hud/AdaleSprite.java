/*
 * Draws a flat quad sprite with a small animated fire quad on top of it. The fire's position near
 * the sprite is picked again at random whenever the fire animation is back on its first frame. The
 * fire model and both texture handles are static, so the first instance creates them and every
 * later one reuses them. setTransform stores the caller's transform, render draws the base quad
 * and then the fire relative to it, and update uploads only the base mesh.
 */
package tordania.hud;

import com.badlogic.gdx.backends.android.AndroidGL20;

import tordania.camera.Camera;
import tordania.core.AppContext;
import tordania.effect.AnimatedModel;
import tordania.effect.Renderable;
import tordania.g.mesh.QuadMesh;
import tordania.light.Light;
import tordania.math.Axis;
import tordania.texture.BitmapTexture;
import tordania.transform.EulerTransform;
import tordania.transform.Transform;

/** Dale sprite with an animated fire overlay.
 * 
 */
public class AdaleSprite extends Renderable {
    /**
     * Shared by all instances, so its quad is sized from the first instance's spriteSize times
     * skeletonScale; for example, 2 gives 0.5 per side.
     */
    private static AnimatedModel fireSprite;
	private static int adaleTextureId = -1;
	private static int fireTextureId = -1;
	private final float scale = 0.45f;
	private final float size;
	private float offsetX;
	private float offsetZ;
	private final float skeletonScale = 0.25f;
    public AdaleSprite(float spriteSize) {
        super(new QuadMesh(spriteSize, spriteSize, 1, 1, null, false,
                true));
        mesh.depthTestEnabled = false;
        this.size = spriteSize;
        // Starting fire offsets, kept until the fire animation first reports frame 0.
        offsetX = size*0.15f;
        offsetZ = size*0.25f;
        
		// The value -1 means the textures are not registered yet, so both are added only once
		// across all instances.
		if(adaleTextureId == -1){
			adaleTextureId = AppContext.getTextures().addMaterial(new BitmapTexture("adale"));
			fireTextureId = AppContext.getTextures().addMaterial(new BitmapTexture("adalefire2"));
		}
        state.setTextureHandle(adaleTextureId);
        if(fireSprite==null){
        	fireSprite = new AnimatedModel(new QuadMesh(size*skeletonScale, size*skeletonScale, 1, 1, null, false,
                    true), 512, 1024, 102.4f, 102.4f, 25, 80f);
        	fireSprite.getFlags().depthTestEnabled = false;
        	fireSprite.getMaterial().setTextureHandle(fireTextureId);
        	fireSprite.setTransform(new EulerTransform());
        	fireSprite.rotateFrames();
        }
    }
    @Override
	public void render(AndroidGL20 gl, Camera camera, Light light) {
    	if (isVisible(camera)){
			mesh.draw(gl, state, texture, camera, light);
			// pick a new random fire position each time the animation restarts
			if(fireSprite.getFrame() == 0){
				// With size 2, the X offset falls in [-0.3, 0.3) and the Z offset in [0.25, 0.5);
				// the shared model can sit on frame 0 for several calls, and each of them draws
				// new values.
				offsetX = (float) Math.random()*size*0.3f-size*0.15f;
				offsetZ = (float) Math.random()*size*0.125f+size*0.125f;
			}
			// The fire model is shared, so it is placed at this sprite's X, Y and Z plus the
			// offsets right before each draw.
			fireSprite.getTransform().setPosition(texture.getPosition(Axis.X)+offsetX, texture.getPosition(Axis.Y), texture.getPosition(Axis.Z)+offsetZ);
			fireSprite.render(gl, camera, light);
    	}
    }
    @Override
	public void setTransform(Transform transform) {
    	// The field named texture holds the transform that places both the quad and the fire.
    	texture = transform;
    }
    @Override
	public void update() {
        mesh.uploadBuffers(state);
    }
}
