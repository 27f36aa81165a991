/*
 * Draws a horizontal progress bar as three quads placed together with depth testing off: a back
 * quad, a label quad stretched along x by the current fraction, and a front quad drawn last. Sizes
 * come from the level tile scale and are halved when half is set. place, setPosition or
 * setTransform decide where the quads sit, and attachTransform makes them follow another
 * transform.
 */
package tordania.hud;

import com.badlogic.gdx.backends.android.AndroidGL20;

import app.frame.StateContainer;
import tordania.camera.Camera;
import tordania.core.AppContext;
import tordania.culling.CullVolume;
import tordania.effect2.Motion;
import tordania.graphics.buffer.MeshRenderer;
import tordania.graphics.buffer.RenderState;
import tordania.graphics.buffer.SceneNode;
import tordania.g.mesh.QuadMesh;
import tordania.light.Light;
import tordania.math.Axis;
import tordania.scene.WaterfallLevel;
import tordania.transform.PointRotationY;
import tordania.transform.Transform;

public class ProgressBar implements SceneNode {
	
	private static int backTextureId = -1;
	private static int frontTextureId = -1;
	
	/**
	 * The bar's height is 0.1 tile, its length 0.7 tile and its z offset -0.25 tile.
	 */
	private static float barHeight = WaterfallLevel.tileScale*0.1f;
	private static float barLength = WaterfallLevel.tileScale*0.7f;
	private static float barOffsetY = -WaterfallLevel.tileScale*0.25f;
	
	private QuadMesh backSprite;
	private QuadMesh frontSprite;
	private QuadMesh labelSprite;
	private float fraction = 0;
	
	public boolean visible = true;
	
	private float scale = 1;
	
	private StateContainer building;
	
	private int index;

	private final int startTicks;
	private long startTime;
	
	public ProgressBar(StateContainer building, int index, boolean half){
		this.building = building;
		this.index = index;
		if(building!=null){
			startTicks = building.basicData.layout.posX;
		}else{
			startTicks = 0;
		}
		startTime = System.currentTimeMillis();
		init(half);
	}

	private void init(boolean half){
		
		scale = half?0.5f:1.0f;
		
		// Texture ids are looked up once and then shared by every bar.
		if(backTextureId==-1) backTextureId = AppContext.getTextures().getOrCreateId("progrback");
		if(frontTextureId==-1) frontTextureId = AppContext.getTextures().getOrCreateId("progrfront");
		
		backSprite = new QuadMesh(barLength*scale,barHeight*scale,1,1,false,true);
		backSprite.getFlags().depthTestEnabled = false;
		backSprite.getMaterial().setTextureHandle(backTextureId);
		
		frontSprite = new QuadMesh(barLength*scale,barHeight*scale,1,1,false,true);
		frontSprite.getFlags().depthTestEnabled = false;
		frontSprite.getMaterial().setTextureHandle(frontTextureId);
		
		labelSprite = new QuadMesh(barLength*scale,barHeight*scale,1,1,false,true);
		labelSprite.getFlags().depthTestEnabled = false;
		
		// With no building, the label uses the "progr3" texture name.
		if(building!=null)
			labelSprite.getMaterial().setTextureName("progr"+(int)building.basicData.layout.kind);
		else
			labelSprite.getMaterial().setTextureName("progr"+3);
		
		// Replaces the label's four vertices so it spans local x 0 to the bar length in the y 0
		// plane; scaling x then grows it from its left edge.
		labelSprite.getFlags().vertices.fill(new float []{0,0, barHeight*0.5f*scale,  barLength*scale,0,-barHeight*0.5f*scale,  0,0,-barHeight*0.5f*scale,  barLength*scale,0,barHeight*0.5f*scale});

	}
	
	public void setProgress(float fraction){
		this.fraction = fraction;
	}

	public void setPosition(float x,float y){
		// Maps the 2D position onto x and z, with y 0 and no rotation.
		place(x,0.0f,y,0.0f);
	}
	
	public void place(float x, float y, float z, float angle){
		backSprite.setTransform(new PointRotationY(x,y,z+barOffsetY*scale,angle));
		// The label is shifted left by half the bar length from the bar's x. Its x scale of 0.5 is
		// replaced by fraction on each render.
		labelSprite.setTransform(new PointRotationY(x-barLength*0.5f*scale,y,z+barOffsetY*scale,angle));
		labelSprite.getTransform().setScale(Axis.X, 0.5f);	
		// The front quad shares the back quad's transform.
		frontSprite.setTransform(backSprite.getTransform());
	}
	
	@Override
	public void attach(CullVolume volume) {}
	@Override
	public void attach(Motion motion) {}
	
	public void attachTransform(Transform transform){
		backSprite.getTransform().setParent(transform);
		labelSprite.getTransform().setParent(transform);
		frontSprite.getTransform().setParent(transform);
	}
	
	@Override
	public MeshRenderer getFlags() {return null;}
	@Override
	public RenderState getMaterial() {return null;}
	
	@Override
	public void render(AndroidGL20 gl, Camera camera, Light light) {
		// Fractions above 1 are clamped. With depth testing off, the draw order back, label, front
		// decides the layering. Example: a half bar at fraction 0.4 fills 0.4 of 0.35 tile.
		if(fraction>1) fraction = 1;
		backSprite.render(gl, camera, light);
		
		labelSprite.getTransform().setScale(Axis.X, fraction);
		labelSprite.render(gl, camera, light);
		
		
		frontSprite.render(gl, camera, light);
		
	}
	/**
	 * Gives all three quads the same transform, which drops the label's left shift set by place.
	 */
	@Override
	public void setTransform(Transform transform) {
		backSprite.setTransform(transform);
		labelSprite.setTransform(transform);
		frontSprite.setTransform(transform);
	}
	@Override
	public void update() {
		backSprite.update();
		labelSprite.update();
		frontSprite.update();
	}
	@Override
	public Transform getTransform() {
		return backSprite.getTransform();
	}
	
	
}
