/*
 * Builds a flat strip from a cap quad, a texture-tiled body quad and a second cap quad, all merged
 * into one mesh. It is drawn with a shared arrow shader whose scroll offset advances every frame.
 * The textures, the shader id and the shader object are static: the first instance loads them and
 * later ones reuse them. orientBetween places and turns the strip between two ground points, and
 * render passes the shader a half-length and the offset just before drawing.
 */
package tordania.hud;

import com.badlogic.gdx.backends.android.AndroidGL20;

import tordania.camera.Camera;
import tordania.core.AppContext;
import tordania.core.GameUtil;
import tordania.effect.ModelGroup;
import tordania.effect.Renderable;
import tordania.g.mesh.QuadMesh;
import tordania.light.Light;
import tordania.math.Axis;
import tordania.shader.ArrowShader;
import tordania.texture.BitmapTexture;
import tordania.transform.PointRotationY;

/**
 * Animated arrow drawn between two points of the map
 */
public class ArmyArrow extends Renderable {
	private static int arrowTextureId = -1;
	private static int arrowTexture2Id = -1;
	private static int arrowMaterialId = -1;
	private static ArrowShader arrowShader = null;
	private float width = 1.0f;
	private int length;
	private float scrollOffset = 0.0f;
	private float scrollSpeed = 0.0005f;
	
	/**
	 * 
	 * @param length length of arrow, rounded to a whole number
	 * @param width width of arrow
	 */
	public ArmyArrow(final float length, final float width) {
		loadResources();
		this.width = width;
		// Rounds half up: 7.6 truncates to 7, its fraction 0.6 is at least 0.5, so length becomes
		// 8, while 7.4 stays 7.
		this.length = (int)length;
		if(length % 1.0f >= 0.5f)
			this.length++;
		
		ModelGroup group = new ModelGroup(arrowTextureId);
		QuadMesh front = new QuadMesh(width, width, 1.0f, 1.0f, null, false, true);
		// The body fills the space between the two caps and repeats the texture once per width, so
		// length 8 and width 1 give a body 6 long with 6 repeats.
		QuadMesh body = new QuadMesh(width, this.length-width*2, 1.0f, this.length / width - 2, null, false, true);
		QuadMesh back = new QuadMesh(width, width, 1.0f, 1.0f, null, false, true);
		// The cap centre sits (length-width)/2 along z, 3.5 for length 8 and width 1, which is the
		// same first value render passes to the shader.
		group.addModelTransformed(front, new PointRotationY(0.0f, 0.0f, (this.length-width)/2.0f, 0.0f));
		if(body!=null)
			group.addModel(body);
		group.addModelTransformed(back, new PointRotationY(0.0f, 0.0f, -(this.length-width)/2.0f, 0.0f));
		group.flushBuffers();
		
		this.mesh = group.getFlags();
		this.state = group.getMaterial();
		this.state.setTextureHandle(arrowTextureId);
		this.state.setShader(arrowMaterialId);
		
		this.mesh.cullDisabled = true;
		this.texture = new PointRotationY(0f, 0f, 0f, 0f);
	}
	
	/**
	 * Wraps by modulo, so 0.9995 plus 0.001 gives 1.0005, which is stored as 0.0005.
	 */
	private void advanceScroll() {
		scrollOffset += scrollSpeed * GameUtil.getDeltaTime();
		if(scrollOffset >= 1f) {
			scrollOffset = scrollOffset % 1f;
		}
	}
	
	private void loadResources() {
		if(arrowTextureId == -1) {
			BitmapTexture tex = new BitmapTexture("worldarmyarrow");
			tex.setBatching(true);
			arrowTextureId = AppContext.getTextures().addMaterial(tex);
		}
		if(arrowTexture2Id == -1) {
			BitmapTexture tex = new BitmapTexture("worldarmyarrow2");
			tex.setBatching(true);
			arrowTexture2Id = AppContext.getTextures().addMaterial(tex);
		}
		if(arrowMaterialId == -1) {
			arrowMaterialId = AppContext.getShaders().getShaderId("worldarmyarrow");
		}
		if(arrowShader == null) {
			arrowShader = (ArrowShader)AppContext.getShaders().getShader(arrowMaterialId);
		}
	}
	
	/**
	 * The turn is asin of the x gap over the full distance, converted to degrees and then mirrored
	 * by quadrant. From (0,0) to (3,4) the distance is 5 and asin 0.6 is 36.87; bz > az makes it
	 * 143.13 and bx > ax makes it -143.13, with the centre placed at (1.5, 2 + width/2).
	 */
	public void orientBetween(final float ax, final float az, final float bx, final float bz) {
		final float dst = GameUtil.distance2D(ax, az, bx, bz);
		// angle in degrees
		float angle = (float)Math.asin(GameUtil.distance2D(ax, 0.0f, bx, 0.0f) / dst) * 57.29578f;
		if(bz > az)
			angle = 180f - angle;
		if(bx > ax)
			angle = angle * -1f;
		this.texture.setPosition((ax + bx) / 2f, 0f, (az + bz) / 2f + width * 0.5f);
		this.texture.rotate(Axis.Y, angle);
	}
	
	@Override
	public void render(final AndroidGL20 g, final Camera cam, final Light light) {
		AppContext.getShaders().useShader(arrowMaterialId);
		advanceScroll();
		arrowShader.setLengthAndOffset(length/2f - width*0.5f, scrollOffset);
		mesh.draw(g, state, texture, cam, light);
	}
	
	public void useSecondaryTexture() {
		state.setTextureHandle(arrowTexture2Id);
	}
	
	public void setFastScroll() {
		scrollSpeed = 0.003f;
	}
}
