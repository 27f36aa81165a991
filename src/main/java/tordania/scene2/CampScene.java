/*
 * Builds a fixed camp backdrop for a battle screen from textured quads and a grid, then drives its
 * ambient sound from the frame loop. The constructor registers the scene under frame state 6,
 * fills the slot id table and adds nodes as primary or secondary objects, which renderObjects
 * draws on either side of the cells. Each frame, onDrawEnd sets the cage loop's volume from the
 * camera's distance to cagePoint and plays a wind gust when the wind shader's offset falls through
 * 9. updateCursor resizes the cursor bounds and stretches secondary nodes only when the size
 * change count has moved.
 */
package tordania.scene2;

import android.opengl.GLES20;

import com.badlogic.gdx.backends.android.AndroidGL20;

import tordania.core.AppContext;
import tordania.core.ContextManager;
import tordania.core.GameUtil;
import tordania.effect.Renderable;
import tordania.graphics.buffer.SceneNode;
import tordania.effect2.BlendEffect;
import tordania.effect2.CrowFlock;
import tordania.effect2.PathMotion;
import tordania.effect2.Pulse;
import tordania.effect2.VelocityMotion;
import tordania.g.mesh.GridMesh;
import tordania.g.mesh.QuadMesh;
import tordania.math.Axis;
import tordania.math.Vec3;
import tordania.shader.RippleShader;
import tordania.transform.PointRotationY;

import start.MainActivity;

public class CampScene extends BattleScreen {
	
	/**
	 * Set by the constructor itself, so the last scene built is the one getInstance returns.
	 */
	private static CampScene instance;
	/**
	 * Sound key for the cage loop started in onLevelStart and re-voiced every frame in onDrawEnd.
	 */
	private final String sceneKey = "cage";
	private Vec3 cagePoint;
	/**
	 * Distance at which the cage sound fades to silence, and also the divisor that maps distance
	 * onto a volume from 0 to 1.
	 */
	private float cageRange = 6.5F;
	private final String windKey = "wind";
	/**
	 * Frame time of the last gust; gusts are kept more than 2500 apart.
	 */
	private long lastWindTime;
	/**
	 * Starts below 9 so the first frame cannot count as a drop through 9.
	 */
	private float lastWind = -12;
	private RippleShader windSensor;
	
	public CampScene() {
		instance = this;
		// State 6 is the key the frame handler files this scene under; registration happens before
		// any node is built.
		requestedState = 6;
		AppContext.getFrameHandler().register(requestedState, this);
				
		initIndices();
		
		float ar = cursor.getCamera().position.y;
		// Widens the sky past the cell area; with camera height 2.5 the factor is 2.5 / 0.5 = 5. A
		// height of exactly 2 divides by zero, and below 2 the factor turns negative.
		float arFactor = ar / (ar - 2);
		float w = cellWidth * arFactor;
		float h = cellHeight * 0.5f * arFactor;
		QuadMesh sky = new QuadMesh(w, h, 1, 1, null, false, true);
		// Depth testing is off on every layer in this scene, so overlap is decided only by the
		// order renderObjects draws the lists in.
		sky.getFlags().depthTestEnabled = false;
		sky.setTransform(new PointRotationY(0, -2, -h * 0.5f, 0));
		sky.getMaterial().setTextureHandle(AppContext.getTextures().getOrCreateId("acampback"));		
	    addObject(sky);
	    
	    QuadMesh reflectionMesh = new QuadMesh(0.85f, 0.85f, 1, 1, null, false, true);
		reflectionMesh.getFlags().depthTestEnabled = false;
		// Replaces the quad's texture coordinates with four explicit pairs and uploads them; the
		// position goes to 0 before the upload so it reads from the first pair, and back to 0
		// after.
		reflectionMesh.getFlags().texCoords.data = new float[] {
			1, 1,
			0, 0,
			1, 0,
			0, 1
		};
		reflectionMesh.getFlags().texCoords.setPosition(0);
		reflectionMesh.getFlags().texCoords.upload();
		reflectionMesh.getFlags().texCoords.setPosition(0);
		reflectionMesh.setTransform(new PointRotationY());
		reflectionMesh.getTransform().setScale(0.5f);
		// The mesh and the Renderable built on it below each carry their own CrowFlock, with
		// different integer arguments: 1 and 3 here, 0 and 2 for the refraction pair.
		CrowFlock reflectionCrow = new CrowFlock(reflectionMesh, 1);
		reflectionMesh.attach(reflectionCrow);
		reflectionMesh.getFlags().refresh();
	    addObject(reflectionMesh);
	    
	    Renderable reflectionEffect = new Renderable(reflectionMesh, true);
	    reflectionEffect.setTransform(new PointRotationY());
	    reflectionEffect.getTransform().setScale(0.5f);
	    reflectionEffect.attach(new CrowFlock(reflectionEffect, 3));
	    addObject(reflectionEffect);
	    
	    QuadMesh bgMesh = new QuadMesh(cellWidth, cellHeight, 1, 1, null, false, true);
		bgMesh.getFlags().depthTestEnabled = false;
		bgMesh.setTransform(new PointRotationY(0, 0, 0, 0));
		bgMesh.getMaterial().setTextureHandle(AppContext.getTextures().getOrCreateId("acampbase"));
		bgMesh.getMaterial().setTextureByName("etcalpha");
	    addObject(bgMesh);
	    
	    camera.intensity = 1;
	    
	    // Horizontal offset for the tumbleweeds, scaled from the widened sky width w rather than
	    // cellWidth.
	    float cageDistanceX = -w * 0.23f;
		// One start and end point per tumbleweed; the two paths swap their third coordinates, -1
		// and -0.4, so the weeds cross at opposite depths.
		float[][][] weedsPath = new float[][][] {
			{{6.3f, 0, -1}, {-4, 0, -.4f}},
			{{6.3f, 0, -.4f}, {-4, 0, -1}}
		};
		
		QuadMesh[] weedsMesh = new QuadMesh[weedsPath.length];
		for (int i = 0; i < weedsMesh.length; i++) {
			weedsMesh[i] = new QuadMesh(cellWidth * 0.025f, cellWidth * 0.025f, 1, 1, null, false, true);
			weedsMesh[i].getFlags().depthTestEnabled = false;
			weedsMesh[i].setTransform(new PointRotationY(cageDistanceX, 2, h * 1.15f, 0));
			weedsMesh[i].getMaterial().setTextureHandle(AppContext.getTextures().getOrCreateId("tumbleweed" + i));
			weedsMesh[i].getMaterial().setTextureByName("fa");
			addObject(weedsMesh[i]);
			
			// Weed 0 is the front one: slower along its path (0.0006 against 0.0009) and rolling
			// the other way (-0.16 against 0.265).
			boolean isFront = i == 0;
			PathMotion path = new PathMotion(weedsPath[i], 0);
			// Looping is off here, while the crypt fog paths loop.
			path.setLooping(false);
			path.setSpeed(isFront ? 0.0006f : 0.0009f);
			VelocityMotion roll = new VelocityMotion(Axis.Y, isFront ? -0.16f : 0.265f);
			BlendEffect mask = new BlendEffect(weedsMesh[i], path, roll, camera, isFront);
			weedsMesh[i].attach(mask);
		}
		
		// With relative and cageOffsetFront both 0.5, the quad spans x from -cageWidth/2 to
		// +cageWidth/2 and its third coordinate from 0 to cageHeight/2; for cellWidth 64 that is x
		// in [-1, 1] and a height of 4.
		float cageWidth = cellWidth / 32; 
		float cageHeight = cellWidth / 8;
		float relative = 0.5f;
		float cageDepth = 0.0f;
		float cageOffsetFront = 1 - relative;
		float[] geometry = new float[] { 
			-cageWidth * relative, 0.0f, cageHeight * cageOffsetFront,
			cageWidth * (1 - relative), 0.0f, cageDepth,
			-cageWidth * relative, 0.0f, cageDepth,
			cageWidth * (1 - relative), 0.0f, cageHeight * cageOffsetFront
		};
		
		QuadMesh cageFrontMesh = new QuadMesh(1, 1, 1, 1, null, false, true);
		// Writes the custom corners straight into the vertex buffer over the unit quad's; position
		// 0 first makes the put start at the first vertex, and 0 again after lets drawing read
		// from the start.
		cageFrontMesh.getFlags().vertices.buffer.position(0);
		cageFrontMesh.getFlags().vertices.buffer.put(geometry);
		cageFrontMesh.getFlags().vertices.buffer.position(0);
		cageFrontMesh.getFlags().depthTestEnabled = false;		
		// The same locals are reused as the four arguments of the front cage transform, so their
		// names no longer describe the geometry.
		cageDistanceX = -8.466797f;
		cageDepth = -0.087890625f;
		cageOffsetFront = -3;
		cageFrontMesh.setTransform(new PointRotationY(cageDistanceX, 0, cageDepth, cageOffsetFront));
		cageFrontMesh.getMaterial().setTextureHandle(AppContext.getTextures().getOrCreateId("acampcagefront"));
		// Each cage quad gets its own Pulse built with the same four parameters.
		Pulse effect = new Pulse(-5, 5, 0.015f, 0.001f);
		cageFrontMesh.attach(effect);
	    addObject(cageFrontMesh);
	    
	    // The back cage quad is half as wide as the front one, cellWidth/64 against cellWidth/32,
	    // with the same height.
	    cageWidth = cellWidth / 64; 
		cageHeight = cellWidth / 8;
		relative = 0.5f;
		cageDepth = 0.0f;
		cageOffsetFront = 1 - relative;
		geometry = new float[] { 
			-cageWidth * relative, 0.0f, cageHeight * cageOffsetFront,
			cageWidth * (1 - relative), 0.0f, cageDepth,
			-cageWidth * relative, 0.0f, cageDepth,
			cageWidth * (1 - relative), 0.0f, cageHeight * cageOffsetFront
		};
		
		QuadMesh cageBackMesh = new QuadMesh(1, 1, 1, 1, null, false, true);
		cageBackMesh.getFlags().vertices.buffer.position(0);
		cageBackMesh.getFlags().vertices.buffer.put(geometry);
		cageBackMesh.getFlags().vertices.buffer.position(0);
		cageBackMesh.getFlags().depthTestEnabled = false;
		cageDepth = -1.5136719f;
		cageOffsetFront = 3;
		cageBackMesh.setTransform(new PointRotationY(-4.29685f, 0.0f, cageDepth, cageOffsetFront));
		cageBackMesh.getMaterial().setTextureHandle(AppContext.getTextures().getOrCreateId("acampcageback"));
		effect = new Pulse(-5, 5, 0.015f, 0.001f);
		cageBackMesh.attach(effect);
	    addObject(cageBackMesh);
	    
	    // Point the cage sound's volume is measured from in onDrawEnd.
	    cagePoint = new Vec3(-6, 0, -1.2f);
	    
		QuadMesh refractionMesh = new QuadMesh(0.85f, 0.85f, 1, 1, null, false, true);
		refractionMesh.getFlags().depthTestEnabled = false;
		refractionMesh.setTransform(new PointRotationY());
		CrowFlock refractionCrow = new CrowFlock(refractionMesh, 0);
		refractionMesh.attach(refractionCrow);
		refractionMesh.getFlags().refresh();
	    addObject(refractionMesh);
	    
	    Renderable refractionEffect = new Renderable(refractionMesh, true);
	    refractionEffect.setTransform(new PointRotationY());
	    refractionEffect.attach(new CrowFlock(refractionEffect, 2));
	    addObject(refractionEffect);

	    int effectColumns = 6;
		int effectRows = 1;
	    GridMesh effectMesh = new GridMesh(cellWidth * 0.2f, cellHeight * 0.5f, effectColumns, effectRows, 1, 1, null, true, false, true);
	    effectMesh.getFlags().depthTestEnabled = false;
	    // squeeze the horizontal texture coordinates into the middle band of the texture
	    for (int i = 0; i < effectMesh.getFlags().texCoords.data.length; i += 2) {
	    	// Maps u to 0.4u + 0.3, so u = 0 becomes 0.3 and u = 1 becomes 0.7.
	    	effectMesh.getFlags().texCoords.data[i] = ((effectMesh.getFlags().texCoords.data[i] * 0.2f * 2) - 0.2f + 0.5f);
	    }
	    effectMesh.getFlags().texCoords.setPosition(0);
	    effectMesh.getFlags().texCoords.upload();
	    effectMesh.getFlags().texCoords.setPosition(0);
	    effectMesh.getMaterial().setTextureHandle(AppContext.getTextures().getOrCreateId("acampwind"));
	    effectMesh.getMaterial().setTextureByName("awind");
	    effectMesh.setTransform(new PointRotationY());
	    // Stretches the grid to twice its built width along X.
	    effectMesh.getTransform().setScale(Axis.X, 2);
	    // The wind grid is the first node this constructor passes to addSecondary.
	    addSecondary(effectMesh);
	    // Shader looked up under the same name given to the wind grid's material; its offset is
	    // what onDrawEnd watches for gusts.
	    windSensor = (RippleShader) AppContext.getShaders().getShaderByName("awind");
	    
	    // Back-dates the last gust by 2600 so the 2500 gap check already passes on the first
	    // frame.
	    lastWindTime = GameUtil.getLastFrameTime() - 2600;
	    
	    float heightOuter = cellHeight * 0.25f;
	    float offsetZOuter = 1.15f;
	    float offsetXOuter = -cellWidth * 0.23f; 
	    QuadMesh outerLeftMesh = new QuadMesh(cellWidth * 0.5f, heightOuter, 1, 1, null, false, true);
		outerLeftMesh.getFlags().depthTestEnabled = false;
		// The two front strips go in the secondary list, which renderObjects draws after the
		// cells, so they cover them.
		outerLeftMesh.setTransform(new PointRotationY(offsetXOuter, 2, heightOuter * offsetZOuter, 0));
		outerLeftMesh.getMaterial().setTextureHandle(AppContext.getTextures().getOrCreateId("acampfrontleft"));	
		outerLeftMesh.getMaterial().setTextureByName("etcalpha");
	    addSecondary(outerLeftMesh);
	    
	    QuadMesh outerRightMesh = new QuadMesh(cellWidth * 0.25f, heightOuter, 1, 1, null, false, true);
		outerRightMesh.getFlags().depthTestEnabled = false;
		outerRightMesh.setTransform(new PointRotationY(cellWidth * 0.355f, 2, heightOuter * offsetZOuter, 0));
		outerRightMesh.getMaterial().setTextureHandle(AppContext.getTextures().getOrCreateId("acampfrontright"));	
		outerRightMesh.getMaterial().setTextureByName("etcalpha");
	    addSecondary(outerRightMesh);
	}
	
	/**
	 * Creates the scene on first call; later calls return the stored instance.
	 */
	public static CampScene getInstance() {
		if (instance == null) {
			instance = new CampScene();
		}
		return instance;
	}

	/**
	 * Overwrites slotIds with 30 ascending ids.
	 */
	private void initIndices() {
		slotIds = new int[30];
		slotIds[0] = 2;
		slotIds[1] = 3;
		slotIds[2] = 4;
		slotIds[3] = 6;
		slotIds[4] = 7;
		slotIds[5] = 9;
		slotIds[6] = 11;
		slotIds[7] = 12;
		slotIds[8] = 18;
		slotIds[9] = 21;
		slotIds[10] = 26;
		slotIds[11] = 27;
		slotIds[12] = 28;
		slotIds[13] = 30;
		slotIds[14] = 32;
		slotIds[15] = 35;
		slotIds[16] = 36;
		slotIds[17] = 37;
		slotIds[18] = 42;
		slotIds[19] = 44;
		slotIds[20] = 46;
		slotIds[21] = 47;
		slotIds[22] = 52;
		slotIds[23] = 53;
		slotIds[24] = 54;
		slotIds[25] = 56;
		slotIds[26] = 62;
		slotIds[27] = 63;
		slotIds[28] = 71;
		slotIds[29] = 73;
	}
	
	@Override
	protected void onDrawEnd() {
		// cage sound gets louder as the view comes closer to the cage
		float attenuation = Math.max(cageRange - Vec3.distance(cagePoint, sceneCamera.position), 0);
		// Example: at distance 2 the attenuation is 4.5 and the volume 4.5 / 6.5 ≈ 0.69; at 6.5 or
		// farther both are 0.
		float vol = GameUtil.clampFloat(0, 1, attenuation / cageRange);
		// Called every frame, so the loop started at volume 0 in onLevelStart tracks the camera.
		MainActivity.instance.startSound(sceneKey, vol);
		
		// a gust sound plays when the wind value drops back below 9
		long now = GameUtil.getLastFrameTime();
		// All three must hold: more than 2500 since the last gust, the previous frame's offset at
		// or above 9, and the current one below 9.
		if (now - lastWindTime > 2500 && lastWind >= 9 && windSensor.getOffset() < 9) {
			// Yields 0, 1 or 2; a random of 0.57 gives 57 % 3 = 0. The gust volume then falls
			// between 0.3 and 0.7.
			int index = (int) ((float) Math.random() * 100 % 3);
			MainActivity.instance.startSoundLooping(windKey + index, false, 0.3f + (float) Math.random() * 0.4f);
			lastWindTime = now;
		}
		// Kept for the next frame's crossing test.
		lastWind = windSensor.getOffset();
	}
	
	@Override
	protected void onLevelStart() {
		// Starts silent; onDrawEnd sets the real level each frame.
		MainActivity.instance.startSoundLooping(sceneKey, true, 0);
	}
	
	@Override
	protected void onReset() {
		// Stops the cage sound and all three gust variants, matching the 0 to 2 index range used
		// in onDrawEnd.
		MainActivity.instance.unloadSound(sceneKey);
		MainActivity.instance.pauseSound(sceneKey);
		MainActivity.instance.pauseSound(windKey + 0);
		MainActivity.instance.pauseSound(windKey + 1);
		MainActivity.instance.pauseSound(windKey + 2);
	}
	
	@Override
	protected void updateCursor() {
		// Runs only after a size change; lastViewKey holds the count seen last, so bounds and
		// scales are set once per change.
		if (lastViewKey != ContextManager.getSizeChangeCount()) {
			if (cursor.getOrientation() == 1) {
				cursor.setBounds(cellWidth * 0.5f, cellHeight * 0.45f);	
				
				// Starting at 1 leaves the first secondary node's Y scale alone, while the crypt
				// scene's loop starts at 0.
				for (int i = 1; i < secondaryObjects.size(); i++) {
		    		SceneNode node = secondaryObjects.get(i);
		    		node.getTransform().setScale(Axis.Y, 1);
		    	}
			} else {
				cursor.setBounds(cellWidth * 0.5f, cellHeight * 0.5f);
				
				for (int i = 1; i < secondaryObjects.size(); i++) {
		    		SceneNode node = secondaryObjects.get(i);
		    		node.getTransform().setScale(Axis.Y, 2);
		    	}
			}
			lastViewKey	= ContextManager.getSizeChangeCount();
		}
	}

	@Override
	protected void renderObjects(AndroidGL20 gl) {
		// Primary nodes are drawn with camera; secondary and overlay nodes get renderContext
		// instead.
		for (int i = 0; i < primaryObjects.size(); i++) {
    		SceneNode node = primaryObjects.get(i);
    		node.render(gl, sceneCamera, camera); 
    	}
		
		// Cells are drawn between the two groups, so primary layers sit behind them and secondary
		// and overlay nodes in front.
		drawCells(gl);
	   
		// Premultiplied-alpha blending for everything drawn after the cells; the blend state is
		// left set when the method returns.
		GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		
		for (int i = 0; i < secondaryObjects.size(); i++) {
    		SceneNode node = secondaryObjects.get(i);
    		node.render(gl, sceneCamera, renderContext); 
    	}
		for (int i = 0; i < overlayObjects.size(); i++) {
    		SceneNode node = overlayObjects.get(i);
    		node.render(gl, sceneCamera, renderContext); 
    	}
	}
}
