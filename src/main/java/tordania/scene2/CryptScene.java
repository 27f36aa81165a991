/*
 * Builds the crypt backdrop for a battle screen and ties its lightning to a thunder sound. One
 * FadeEffect, bolt, is attached to the dark wall and floor overlays and to both pillared wall
 * quads, so they all fade together and onDrawEnd can read a single value. The constructor
 * registers the scene under frame state 7, fills the slot id table, and adds the back layers as
 * primary objects and the drifting fog and pillared walls as secondary ones. updateCursor sets the
 * cursor bounds and the Y stretch of every secondary node when the size change count moves.
 */
package tordania.scene2;

import tordania.core.AppContext;
import tordania.core.ContextManager;
import tordania.effect.Renderable;
import tordania.graphics.buffer.SceneNode;
import tordania.effect2.BlendEffect;
import tordania.effect2.FadeEffect;
import tordania.effect2.PathMotion;
import tordania.g.mesh.QuadMesh;
import tordania.math.Axis;
import tordania.transform.PointRotationY;

import start.MainActivity;

public class CryptScene extends BattleScreen {
	private static CryptScene instance;
	private final String sceneKey = "lightning";
	private FadeEffect bolt;
	/**
	 * Bolt value from the previous frame, used to catch its step from negative to non-negative.
	 */
	private float lastBoltValue;
	
	public CryptScene() {
		instance = this;
		requestedState = 7;
		AppContext.getFrameHandler().register(requestedState, this);
		
		initIndices();
		
		float ar = cursor.getCamera().position.y;
		// The divisor is ar - 1, unlike the camp scene. A camera height of exactly 1 divides by zero.
		float arFactor = ar / (ar - 1);
		float w = cellWidth * arFactor;
		float h = cellHeight * 0.5f * arFactor;
		// A single instance shared by four nodes, built before them so each can attach it.
		bolt = new FadeEffect(camera, -20, 1.2f, -15, 0.005f, 0.75f, 0.0025f, 500);
		// Seeded with the current value so the first frame compares against a real reading.
		lastBoltValue = bolt.getValue();
		QuadMesh wallsMesh = new QuadMesh(w, h, 1, 1, null, false, true);
		wallsMesh.getFlags().depthTestEnabled = false;
		wallsMesh.setTransform(new PointRotationY(0, -1, -h * 0.5f, 0));
		wallsMesh.getMaterial().setTextureHandle(AppContext.getTextures().getOrCreateId("acryptback"));
	    addObject(wallsMesh);
	    
	    // Dark copy drawn over the walls mesh; it is given the walls' own transform so it lines up
	    // with them.
	    Renderable wallsEffect = new Renderable(wallsMesh, true);
	    wallsEffect.getMaterial().setTextureHandle(AppContext.getTextures().getOrCreateId("acryptbackdark"));
	    wallsEffect.setTransform(wallsMesh.getTransform());
	    wallsEffect.getMaterial().setTextureByName("fa");
	    wallsEffect.attach(bolt);
	    addObject(wallsEffect);
	    
	    QuadMesh floorMesh = new QuadMesh(cellWidth, cellHeight, 1, 1, null, false, true);
		floorMesh.getFlags().depthTestEnabled = false;
		floorMesh.setTransform(new PointRotationY(0, 0, 0, 0));
		floorMesh.getMaterial().setTextureHandle(AppContext.getTextures().getOrCreateId("acryptbase"));
		floorMesh.getMaterial().setTextureByName("etcalpha");
	    addObject(floorMesh);
	    
	    Renderable floorEffect = new Renderable(floorMesh, true);
	    floorEffect.getMaterial().setTextureHandle(AppContext.getTextures().getOrCreateId("acryptbasedark"));
	    floorEffect.setTransform(floorMesh.getTransform());
	    floorEffect.getMaterial().setTextureByName("etcfa");
	    floorEffect.attach(bolt);
	    addObject(floorEffect);
	    
	    float offsetX = -w * 0.23f;
		// Four fog lanes at different depths, each running from positive to negative x; even
		// indexes form the front layer.
		float[][][] smokePaths = new float[][][] {
			{{8.3f, 0, 4}, {-7, 0, 4}},
			{{6.3f, 0, 2.5f}, {-5, 0, 2.5f}},
			{{7.3f, 0, 1}, {-6, 0, 1}},
			{{9.3f, 0, 0}, {-4, 0, 0}}
		};
		QuadMesh[] smokeMesh = new QuadMesh[smokePaths.length];
		for (int i = 0; i < smokeMesh.length; i++) {
			// Even lanes are 0.5 × cellWidth tall with the first fog texture and speed 0.0004; odd
			// lanes are 0.25 with the second texture and 0.00065.
			float height = i % 2 == 0 ? 0.5f : 0.25f;
			smokeMesh[i] = new QuadMesh(cellWidth * 0.5f, height * cellWidth, 1, 1, null, false, true);
			smokeMesh[i].getFlags().depthTestEnabled = false;
			smokeMesh[i].setTransform(new PointRotationY(offsetX, 2, h * 1.15f, 0));
			smokeMesh[i].getMaterial().setTextureHandle(AppContext.getTextures().getOrCreateId("acryptfog" + (i % 2 == 0 ? 1 : 2)));
			smokeMesh[i].getMaterial().setTextureByName("etcfa");
			addSecondary(smokeMesh[i]);
			
			boolean isFront = i % 2 == 0;
			PathMotion path = new PathMotion(smokePaths[i], 0);
			path.setLooping(true);
			path.setSpeed(isFront ? 0.0004f : 0.00065f);
			// The fog gets no rolling motion, and its strength is set to 0.35 next.
			BlendEffect mask = new BlendEffect(smokeMesh[i], path, null, camera, isFront);
			mask.setStrength(0.35f);
			smokeMesh[i].attach(mask);
		}
		
		// The plain and dark pillared walls share size and position, and both carry bolt.
		QuadMesh pillaredWallMesh = new QuadMesh(cellWidth, cellHeight * 0.5f, 1, 1, null, false, true);	
		pillaredWallMesh.getFlags().depthTestEnabled = false;
		pillaredWallMesh.setTransform(new PointRotationY(0, 2, cellHeight * 0.5f * 0.425f, 0));
		pillaredWallMesh.getMaterial().setTextureHandle(AppContext.getTextures().getOrCreateId("acryptfront"));
		pillaredWallMesh.getMaterial().setTextureByName("etcalpha");
		pillaredWallMesh.attach(bolt);
	    addSecondary(pillaredWallMesh);
	    
	    QuadMesh pillaredWallDarkMesh = new QuadMesh(cellWidth, cellHeight * 0.5f, 1, 1, null, false, true);
	    pillaredWallDarkMesh.getFlags().depthTestEnabled = false;
	    pillaredWallDarkMesh.setTransform(new PointRotationY(0, 2, cellHeight * 0.5f * 0.425f, 0));
	    pillaredWallDarkMesh.getMaterial().setTextureHandle(AppContext.getTextures().getOrCreateId("acryptfrontdark"));
	    pillaredWallDarkMesh.getMaterial().setTextureByName("etcfa");
	    pillaredWallDarkMesh.attach(bolt);
	    addSecondary(pillaredWallDarkMesh);
	}
	
	/**
	 * Creates the scene on first call; later calls return the stored instance.
	 */
	public static CryptScene getInstance() {
		if (instance == null) {
			instance = new CryptScene();
		}
		return instance;
	}

	/**
	 * Overwrites slotIds with 30 ascending ids, a different set from the camp scene's.
	 */
	private void initIndices() {
		slotIds = new int[30];
		slotIds[0] = 0;
		slotIds[1] = 1;
		slotIds[2] = 3;
		slotIds[3] = 4;
		slotIds[4] = 8;
		slotIds[5] = 9;
		slotIds[6] = 11;
		slotIds[7] = 12;
		slotIds[8] = 15;
		slotIds[9] = 23;
		slotIds[10] = 27;
		slotIds[11] = 29;
		slotIds[12] = 30;
		slotIds[13] = 31;
		slotIds[14] = 34;
		slotIds[15] = 35;
		slotIds[16] = 37;
		slotIds[17] = 38;
		slotIds[18] = 41;
		slotIds[19] = 45;
		slotIds[20] = 46;
		slotIds[21] = 49;
		slotIds[22] = 53;
		slotIds[23] = 55;
		slotIds[24] = 56;
		slotIds[25] = 57;
		slotIds[26] = 60;
		slotIds[27] = 61;
		slotIds[28] = 63;
		slotIds[29] = 67;
	}
	
	@Override
	protected void onDrawEnd() {
		// thunder plays once each time the bolt value turns non-negative
		if (lastBoltValue < 0 && bolt.getValue() >= 0) {
			// Picks thunder variant 0 or 1 with even odds.
			int s = Math.random() >= 0.5 ? 1 : 0;
			MainActivity.instance.startSoundLooping(sceneKey + s, false, 0.7f);
		}
		// Updated every frame, whether or not thunder played.
		lastBoltValue = bolt.getValue();
	}
	
	@Override
	protected void onReset() {
		// Pauses both variants that onDrawEnd can pick.
		MainActivity.instance.pauseSound(sceneKey + 0);
		MainActivity.instance.pauseSound(sceneKey + 1);
	}
	
	@Override
	protected void updateCursor() {
		// Same once-per-size-change check as the camp scene, but both branches scale every
		// secondary node from index 0.
		if (lastViewKey != ContextManager.getSizeChangeCount()) {
			if (cursor.getOrientation() == 1) {
				cursor.setBounds(cellWidth * 0.5f, cellHeight * 0.45f);	
				
				for (int i = 0; i < secondaryObjects.size(); i++) {
		    		SceneNode node = secondaryObjects.get(i);
		    		// Y stretch of 4/3 in orientation 1, and 2 in any other.
		    		node.getTransform().setScale(Axis.Y, 4 / 3f);
		    	}
			} else {
				cursor.setBounds(cellWidth * 0.5f, cellHeight * 0.5f);
				
				for (int i = 0; i < secondaryObjects.size(); i++) {
		    		SceneNode node = secondaryObjects.get(i);
		    		node.getTransform().setScale(Axis.Y, 2);
		    	}
			}
			lastViewKey	= ContextManager.getSizeChangeCount();
		}
	}
}
