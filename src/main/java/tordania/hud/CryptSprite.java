/*
 * Draws a crypt quad with two animated overlays, a tree and a skeleton, placed at fixed offsets
 * from the crypt's position. Both overlay models and all three texture handles are static, so the
 * first constructed instance creates them and every later instance draws through the same objects.
 * render draws the crypt and then moves each shared overlay to this crypt before drawing it, so
 * instances never disturb one another's placement. setTransform must be called before render,
 * because every position is read from the stored transform.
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
import tordania.transform.PointRotationY;
import tordania.transform.Transform;

/** Crypt sprite with animated tree and skeleton overlays.
 * 
 */
public class CryptSprite extends Renderable {
    /**
     * Static overlays are built by the first instance, so their quad sizes come from that
     * instance's size: the tree gets size*0.65 and the skeleton gets size*0.25.
     */
    private static AnimatedModel treeSprite;
    private static AnimatedModel skeletonSprite;
	private static int cryptTextureId = -1;
	private static int skeletonTextureId = -1;
	private static int treeTextureId = -1;
	private final float scale = 0.65f;
	private final float skeletonScale = 0.25f;
	private final float size;
	private float treeOffsetX;
	private float treeOffsetZ;
	private float skeletonOffsetZ;
	private float skeletonOffsetX;
    public CryptSprite(float spriteSize) {
        super(new QuadMesh(spriteSize, spriteSize, 1, 1, null, false,
                true));
        mesh.depthTestEnabled = false;
        this.size = spriteSize;
        // Fixed offsets from the crypt: with size 2, the tree sits at X-0.4, Z+0 and the skeleton
        // at X+0.6, Z+0.4.
        treeOffsetX = -size*0.2f;
        treeOffsetZ = 0;
        skeletonOffsetZ = size*0.2f;
        skeletonOffsetX = size*0.3f;
        
		// The value -1 means not yet loaded, so the three textures are registered only once.
		if(cryptTextureId == -1){
			cryptTextureId = AppContext.getTextures().addMaterial(new BitmapTexture("acrypt"));
			skeletonTextureId = AppContext.getTextures().addMaterial(new BitmapTexture("acryptskelet"));
			treeTextureId = AppContext.getTextures().addMaterial(new BitmapTexture("acrypttree"));
		}
        state.setTextureHandle(cryptTextureId);
        if(treeSprite==null){
        	treeSprite = new AnimatedModel(new QuadMesh(size*scale, size*scale, 1, 1, null, false,
                    true), 512, 512, 128, 128, 16, 85f);
        	treeSprite.getFlags().depthTestEnabled = false;
        	treeSprite.getMaterial().setTextureHandle(treeTextureId);
        	treeSprite.setTransform(new PointRotationY());
        }
        if(skeletonSprite==null){
        	skeletonSprite = new AnimatedModel(new QuadMesh(size*skeletonScale, size*skeletonScale, 1, 1, null, false,
                    true), 512, 128, 64, 64, 16, 85f);
        	skeletonSprite.getFlags().depthTestEnabled = false;
        	skeletonSprite.getMaterial().setTextureHandle(skeletonTextureId);
        	// Only the skeleton gets a 2500 delay offset; the tree has none.
        	skeletonSprite.setDelayOffset(2500f);
        	skeletonSprite.setTransform(new PointRotationY());
        }
    }
    @Override
	public void render(AndroidGL20 gl, Camera camera, Light light) {
    	if (isVisible(camera)){
			mesh.draw(gl, state, texture, camera, light);
			// Overlays take X and Z from the crypt's transform but keep Y at 0, unlike the crypt
			// itself.
			treeSprite.getTransform().setPosition(texture.getPosition(Axis.X)+treeOffsetX, 0, texture.getPosition(Axis.Z)+treeOffsetZ);
			treeSprite.render(gl, camera, light);
			skeletonSprite.getTransform().setPosition(texture.getPosition(Axis.X)+skeletonOffsetX, 0, texture.getPosition(Axis.Z)+skeletonOffsetZ);
			skeletonSprite.render(gl, camera, light);
    	}
    }
    @Override
	public void setTransform(Transform transform) {
    	// The field named texture holds the transform that positions the crypt and, through
    	// render, both overlays.
    	texture = transform;
    }
    @Override
	public void update() {
        // Only uploads the crypt mesh; the shared overlays are not updated here.
        mesh.uploadBuffers(state);
    }
}
