/*
 * Builds the battle screen registered under state 4 as stacked quads: a lowered back layer, two
 * small sprites that follow fixed paths while cycling frames, a base, a fading light and a
 * secondary layer of pulsing rope pieces and corner frames. The constructor fills the primary and
 * secondary object lists once. Each frame, onDrawEnd sets two looping sounds' volumes from camera
 * distance, and onLevelStart must have started them first. renderObjects draws primary objects,
 * then cells, then secondary, then overlay objects. updateCursor rescales the secondary layer only
 * when the view size changes.
 */
package tordania.scene2;

import android.opengl.GLES20;

import com.badlogic.gdx.backends.android.AndroidGL20;

import tordania.core.AppContext;
import tordania.core.ContextManager;
import tordania.core.GameUtil;
import tordania.effect.Renderable;
import tordania.graphics.buffer.SceneNode;
import tordania.effect2.EffectChain;
import tordania.effect2.FadeEffect;
import tordania.effect2.FrameAnimation;
import tordania.effect2.PathMotion;
import tordania.effect2.Pulse;
import tordania.g.mesh.QuadMesh;
import tordania.math.Axis;
import tordania.math.Vec3;
import tordania.transform.PointRotationY;

import java.nio.Buffer;

import start.MainActivity;

public class RopeBirdsScene extends BattleScreen {

	/**
	 * Shared instance; the constructor also overwrites it, so the most recently built scene wins
	 * and getInstance builds one only when none exists.
	 */
	private static RopeBirdsScene instance;
	private final String ropeName = "rope";
	private final String birdsName = "birds";
	/**
	 * Distance at which a sound's volume falls to zero; a distance of 3 gives (7.5 - 3) / 7.5 =
	 * 0.6.
	 */
	private float fadeRange = 7.5f;
	private Vec3 ropePos = new Vec3();
	private Vec3 birdsPos = new Vec3();
	/**
	 * Transforms of the rope and birds sprites; onDrawEnd reads their positions every frame for
	 * the birds sound.
	 */
	private PointRotationY ropeOffset;
	private PointRotationY birdsOffset;
	/**
	 * Only the X of rope3 and rope4 is kept here, with Y and Z left at zero, as the points for the
	 * rope sound.
	 */
	private Vec3 ropeEndA;
	private Vec3 ropeEndB;

	public static RopeBirdsScene getInstance(){

		if(instance == null){

			instance = new RopeBirdsScene();
		}

		return instance;
	}	

	public RopeBirdsScene(){

		instance = this;
		// The state id is also the key this screen is registered under with the frame handler.
		requestedState = 4;
		AppContext.getFrameHandler().register(requestedState, this);

		fillIndexTable();

		float ratio = cursor.getCamera().position.y;
		// With a camera height of 5, xs = 5 / 4 = 1.25, so the back layer is 25% wider than a
		// cell.
		float xs = ratio / (ratio - 1);
		float ys = xs;

		float width = cellWidth * xs;
		float height = cellHeight * 0.5f * ys;

		QuadMesh back = new QuadMesh(width, height, 1f, 1f, null, false, true);
		back.getFlags().cullDisabled = true;
		// Y of -1 puts the back layer below the base at Y 0, and it is shifted back by half its
		// own height.
		back.setTransform(new PointRotationY(0f, -1f, -height * 0.5f, 0f));
		back.getMaterial().setTextureHandle(AppContext.getTextures().getOrCreateId("afortback"));
		addObject(back);

		float birdReduction = 0.25f * 0.5f;

		float x = cellWidth;
		float y = 0.35f * cellHeight;
		float z = 1.55f * cellHeight;

		// Two four-point paths: points[0] lies at Y -1 for the rope sprite, points[1] at Y 0 for
		// the birds, both spanning X from -x to x between depths -y and -z.
		float[][][] points = {

				{ {x, -1f, -z}, {x, -1f, -y}, {-x, -1f, -y}, {-x, -1f, -z} },
				{ {-x, 0f, -z}, {x, 0f, -z}, {x, 0f, -y}, {-x, 0f, -y} }
		};

		EffectChain ropeChain = new EffectChain();

		PathMotion ropeMotion = new PathMotion(points[0], 0);
		ropeMotion.setSpeed(0.0055f);
		// Without looping the motion runs its path once.
		ropeMotion.setLooping(false);
		ropeChain.add(ropeMotion);

		int[] ropeFrames = {

			AppContext.getTextures().getOrCreateId("afortbirds1"),
			AppContext.getTextures().getOrCreateId("afortbirds2")
		};

		// Kept in a field so onDrawEnd can read where the path motion has moved the sprite.
		ropeOffset = new PointRotationY(0f, 0f, 0f, 0f);

		QuadMesh rope = new QuadMesh(cellWidth * birdReduction, 
			cellHeight * birdReduction, 1f, 1f, null, false, true);
		rope.getFlags().cullDisabled = true;
		rope.setTransform(ropeOffset);
		rope.getMaterial().setTextureHandle(AppContext.getTextures().getOrCreateId("afortbirds1"));
		// Cycles the two textures every 100 units; the birds sprite uses the same two frames in
		// reverse order, so the two sprites show opposite frames.
		ropeChain.add(new FrameAnimation(ropeFrames, 100f, rope.getMaterial()));
		rope.attach(ropeChain);
		rope.getMaterial().setTextureByName("etcalpha");
		addObject(rope);

		QuadMesh base = new QuadMesh(cellWidth, cellHeight, 1f, 1f, null, false, true);
		base.getFlags().cullDisabled = true;
		base.setTransform(new PointRotationY(0f, 0f, 0f, 0f));
		base.getMaterial().setTextureHandle(AppContext.getTextures().getOrCreateId("afortbase"));
		base.getMaterial().setTextureByName("etcalpha");
		addObject(base);

		float lightReduction = 0.5f;

		QuadMesh light = new QuadMesh(cellWidth * lightReduction, cellHeight * lightReduction, 1f, 1f, null, false, true);
		light.getFlags().cullDisabled = true;
		// Shifted by half its own width in X and by minus half its height in Z.
		light.setTransform(new PointRotationY(cellWidth * lightReduction * 0.5f, 0f, -cellHeight * lightReduction * 0.5f, 0f));
		light.getMaterial().setTextureHandle(AppContext.getTextures().getOrCreateId("afortlight"));
		light.getMaterial().setTextureByName("etcfa");

		float amplitude = 0.6f;
		// Gives a random value in [0.6, 1.0), so each scene build fades the light at a different
		// rate.
		float speed = (float) Math.random() * 0.4f + amplitude;
		float time = 0.0005f;

		light.attach(new FadeEffect(camera, amplitude, 1f, speed, time));
		addObject(light);

		// BIRDS

		EffectChain birdsChain = new EffectChain();

		PathMotion birdsMotion = new PathMotion(points[1], 0);
		birdsMotion.setSpeed(0.0075f);
		birdsMotion.setLooping(false);
		birdsChain.add(birdsMotion);

		int[] birdFrames = {

			AppContext.getTextures().getOrCreateId("afortbirds2"),
			AppContext.getTextures().getOrCreateId("afortbirds1")
		};

		birdsOffset = new PointRotationY(0f, 0f, 0f, 0f);

		// Reuses the rope mesh's geometry with its own transform, scaled to twice the rope
		// sprite's size.
		Renderable birds = new Renderable(rope, true);
		birds.setTransform(birdsOffset);
		birds.getTransform().setScale(2f);
		birdsChain.add(new FrameAnimation(birdFrames, 100f, birds.getMaterial()));
		birds.attach(birdsChain);
		birds.getMaterial().setTextureByName("etcalpha");
		addObject(birds);
		// SECONDARY
		xs = ratio / (ratio + 1);

		width = cellWidth;
		height = cellHeight * 0.25f;

		// A unit quad whose vertex data is then replaced by makeQuadVertices, so its size and
		// pivot come from texture pixel sizes.
		QuadMesh rope1 = new QuadMesh(1f, 1f, 1f, 1f, null, false, true);
		rope1.getFlags().cullDisabled = true;
		((Buffer) rope1.getFlags().vertices.buffer).position(0);
		// The buffer position is reset to 0 before the write so the 12 floats start at the first
		// vertex, and again after so later readers start there too.
		rope1.getFlags().vertices.buffer.put(makeQuadVertices(128, 256, 70f, 26f));
		((Buffer) rope1.getFlags().vertices.buffer).position(0);
		// Secondary objects sit at Y 2, above the primary layer at Y 0 and below.
		rope1.setTransform(new PointRotationY(pixelToWorldZ(310), 2f, pixelToWorldY(165), 1f));
		rope1.getMaterial().setTextureHandle(AppContext.getTextures().getOrCreateId("afortrope1"));
		rope1.attach(new Pulse(-1.5f, 1.5f, 0.003f, 0.00045f));
		addSecondary(rope1);

		QuadMesh rope2 = new QuadMesh(1f, 1f, 1f, 1f, null, false, true);
		rope2.getFlags().cullDisabled = true;
		((Buffer) rope2.getFlags().vertices.buffer).position(0);
		rope2.getFlags().vertices.buffer.put(makeQuadVertices(32, 128, 14f, 8f));
		((Buffer) rope2.getFlags().vertices.buffer).position(0);
		rope2.setTransform(new PointRotationY(pixelToWorldZ(427), 2f, pixelToWorldY(180), 0f));
		rope2.getMaterial().setTextureHandle(AppContext.getTextures().getOrCreateId("afortrope2"));
		rope2.attach(new Pulse(-2f, 2f, 0.0053f, 0.00065f));
		addSecondary(rope2);

		QuadMesh rope3 = new QuadMesh(1f, 1f, 1f, 1f, null, false, true);
		rope3.getFlags().cullDisabled = true;
		((Buffer) rope3.getFlags().vertices.buffer).position(0);
		rope3.getFlags().vertices.buffer.put(makeQuadVertices(32, 256, 14f, 3f));
		((Buffer) rope3.getFlags().vertices.buffer).position(0);
		rope3.setTransform(new PointRotationY(pixelToWorldZ(459), 2f, pixelToWorldY(207), -1f));
		rope3.getMaterial().setTextureHandle(AppContext.getTextures().getOrCreateId("afortrope3"));
		rope3.attach(new Pulse(-1.75f, 1.75f, 0.0032f, 0.00045f));
		addSecondary(rope3);

		// Read after setTransform, so it is the X position just given to rope3.
		float m = rope3.getTransform().getPosition(Axis.X);
		ropeEndA = new Vec3(m, 0f, 0f);

		QuadMesh rope4 = new QuadMesh(1f, 1f, 1f, 1f, null, false, true);
		rope4.getFlags().cullDisabled = true;
		((Buffer) rope4.getFlags().vertices.buffer).position(0);
		rope4.getFlags().vertices.buffer.put(makeQuadVertices(128, 256, 67f, 40f));
		((Buffer) rope4.getFlags().vertices.buffer).position(0);
		rope4.setTransform(new PointRotationY(pixelToWorldZ(1649), 2f, pixelToWorldY(153), 1f));
		rope4.getMaterial().setTextureHandle(AppContext.getTextures().getOrCreateId("afortrope4"));
		rope4.attach(new Pulse(-1.5f, 1.5f, 0.003f, 0.00045f));
		addSecondary(rope4);

		// Reuses rope2's geometry at a second position; ropeR2 below reuses rope3 in the same way.
		Renderable ropeR1 = new Renderable(rope2);
		ropeR1.setTransform(new PointRotationY(pixelToWorldZ(1710), 2f, pixelToWorldY(198), 0f));
		ropeR1.attach(new Pulse(-2f, 2f, 0.0053f, 0.00065f));
		addSecondary(ropeR1);

		Renderable ropeR2 = new Renderable(rope3);
		ropeR2.setTransform(new PointRotationY(pixelToWorldZ(1810), 2f, pixelToWorldY(145), 0f));
		ropeR2.attach(new Pulse(-1.75f, 1.75f, 0.0032f, 0.00045f));
		addSecondary(ropeR2);

		m = rope4.getTransform().getPosition(Axis.X);
		ropeEndB = new Vec3(m, 0f, 0f);

		// Four quarter-width corner pieces at X = ±0.355 of the width and Z = ±1.15 of the height.
		QuadMesh botLeft = new QuadMesh(0.25f * width, height, 1f, 1f, null, false, true);
		botLeft.getFlags().cullDisabled = true;
		botLeft.setTransform(new PointRotationY(-width * 0.355f, 2f, 1.15f * height, 0f));
		botLeft.getMaterial().setTextureHandle(AppContext.getTextures().getOrCreateId("afortbotleft"));
		botLeft.getMaterial().setTextureByName("etcalpha");
		addSecondary(botLeft);

		QuadMesh botRight = new QuadMesh(0.25f * width, height, 1f, 1f, null, false, true);
		botRight.getFlags().cullDisabled = true;
		botRight.setTransform(new PointRotationY(0.355f * width, 2f, 1.15f * height, 0f));
		botRight.getMaterial().setTextureHandle(AppContext.getTextures().getOrCreateId("afortbotright"));
		botRight.getMaterial().setTextureByName("etcalpha");
		addSecondary(botRight);

		QuadMesh topLeft = new QuadMesh(0.25f * width, height, 1f, 1f, null, false, true);
		topLeft.getFlags().cullDisabled = true;
		topLeft.setTransform(new PointRotationY(-width * 0.355f, 2f, -height * 1.15f, 0f));
		topLeft.getMaterial().setTextureHandle(AppContext.getTextures().getOrCreateId("aforttopleft"));
		topLeft.getMaterial().setTextureByName("etcalpha");
		addSecondary(topLeft);

		QuadMesh topRight = new QuadMesh(0.25f * width, height, 1f, 1f, null, false, true);
		topRight.getFlags().cullDisabled = true;
		topRight.setTransform(new PointRotationY(0.355f * width, 2f, -height * 1.15f, 0f));
		topRight.getMaterial().setTextureHandle(AppContext.getTextures().getOrCreateId("aforttopright"));
		topRight.getMaterial().setTextureByName("etcalpha");
		addSecondary(topRight);
	}

	/**
	 * Replaces the inherited slotIds with 30 ascending ids specific to this scene.
	 */
	private void fillIndexTable(){

		slotIds = new int[30];
		slotIds[0]= 0;
		slotIds[1]= 1;
		slotIds[2]= 2;
		slotIds[3]= 5;
		slotIds[4]= 6;
		slotIds[5]= 7;
		slotIds[6]= 9;
		slotIds[7]= 10;
		slotIds[8]= 17;
		slotIds[9]= 24;
		slotIds[10]= 26;
		slotIds[11]= 27;
		slotIds[12]= 28;
		slotIds[13]= 29;
		slotIds[14]= 31;
		slotIds[15]= 33;
		slotIds[16]= 34;
		slotIds[17]= 35;
		slotIds[18]= 38;
		slotIds[19]= 49;
		slotIds[20]= 54;
		slotIds[21]= 56;
		slotIds[22]= 57;
		slotIds[23]= 58;
		slotIds[24]= 60;
		slotIds[25]= 61;
		slotIds[26]= 63;
		slotIds[27]= 64;
		slotIds[28]= 68;
		slotIds[29]= 72;
	}

	// Four corners of a flat quad whose pivot sits at (swOff, shOff) texture pixels
	private float[] makeQuadVertices(int stw, int sth, float swOff, float shOff){

		// Both sizes go through pixelToWorldX, so width and height use the same pixels-to-world
		// scale.
		float qw = pixelToWorldX(stw);
		float qh = pixelToWorldX(sth);

		// The pivot splits each side: for stw 128 and swOff 70, w is 70/128 of the width left of
		// the pivot and hw the other 58/128.
		float w = swOff * qw / stw;
		float hw = qw - w;

		float h = shOff * qh / sth;
		float hh = qh - h;

		// Four vertices on the Y = 0 plane with the pivot at the origin; the target buffer must
		// hold these 12 floats from position 0.
		float[] vertices = {

			-w, 0, hh,
			hw, 0, -h,
			-w, 0, -h,
			hw, 0, hh
		};

		return vertices;
	}

	@Override
	protected void onDrawEnd() {
		
		float minRopeFade = 0f;
		float maxRopeFade = 1f;

		// Both rope end points are measured against the scene camera, and the nearer end sets the
		// volume.
		float ra = Vec3.distance(ropeEndA, sceneCamera.position);
		float rb = Vec3.distance(ropeEndB, sceneCamera.position);

		float max = fadeRange;
		// Each distance maps to (7.5 - d) / 7.5 with negatives cut to 0; for ra 3 and rb 10 this
		// is max(0.6, 0) = 0.6, then clamped to [0, 1].
		float ropeFade = GameUtil.clampFloat(minRopeFade, maxRopeFade, Math.max(Math.max(max - ra, 0f) / 
			fadeRange, (Math.max(max - rb, 0f) / fadeRange)));

		MainActivity.instance.startSound(ropeName, ropeFade);
		// Copies the transforms' current positions so the birds volume follows the sprites as they
		// move along their paths.
		ropePos.set(ropeOffset.getPosition(Axis.X), ropeOffset.getPosition(Axis.Y), ropeOffset.getPosition(Axis.Z));
		birdsPos.set(birdsOffset.getPosition(Axis.X), birdsOffset.getPosition(Axis.Y), birdsOffset.getPosition(Axis.Z));

		float minBirdFade = 0f;
		float maxBirdFade = 1f;

		max = fadeRange;
		float ra2 = Vec3.distance(ropePos, sceneCamera.position);
		float rb2 = Vec3.distance(birdsPos, sceneCamera.position);

		float birdFade = GameUtil.clampFloat(minBirdFade, maxBirdFade, Math.max(Math.max(max - ra2, 0f) / 
			fadeRange, (Math.max(max - rb2, 0f) / fadeRange)));

		MainActivity.instance.startSound(birdsName, birdFade);
	}

	@Override
	protected void onLevelStart() {

		float volume = 0f;
		// Both loops start at volume 0; audible levels come only from the per-frame calls in
		// onDrawEnd.
		MainActivity.instance.startSoundLooping(ropeName, true, volume);
		MainActivity.instance.startSoundLooping(birdsName, true, volume);
	}

	@Override
	protected void onReset() {

		// Releases both sounds started in onLevelStart.
		MainActivity.instance.unloadSound(ropeName);
		MainActivity.instance.unloadSound(birdsName);
	}

	@Override
	protected void updateCursor() {

		// Compares against the size-change counter so the rescale runs once per size change, not
		// every frame.
		if(lastViewKey != ContextManager.getSizeChangeCount()){
			
			// Orientation 1 centers the cursor at 0.45 of the cell height and sets the Y scale of
			// every secondary object to 4/3; otherwise the center is at 0.5 and the scale is 2.
			if(cursor.getOrientation() == 1){

				cursor.setCenter(cellWidth * 0.5f, cellHeight * 0.45f);

				for(int i = 0; i < secondaryObjects.size(); i ++){

					SceneNode node = (SceneNode) secondaryObjects.get(i);
					node.getTransform().setScale(Axis.Y, 4f / 3f);
				}
			}
			else{

				cursor.setCenter(cellWidth * 0.5f, cellHeight * 0.5f);

				for(int i = 0; i < secondaryObjects.size(); i ++){

					SceneNode node = (SceneNode) secondaryObjects.get(i);
					node.getTransform().setScale(Axis.Y, 2f);
				}
			}

			lastViewKey = ContextManager.getSizeChangeCount();
		}
	}

	@Override
	protected void renderObjects(AndroidGL20 gl) {
		
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		
		for(int i = 0; i < primaryObjects.size(); i ++){

			SceneNode node = (SceneNode) primaryObjects.get(i);
			node.render(gl, sceneCamera, camera);
		}

		drawCells(gl);

		// Set again after drawCells so secondary objects blend with source alpha whatever blend
		// state the cell drawing leaves.
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

		for(int i = 0; i < secondaryObjects.size(); i ++){

			SceneNode node = (SceneNode) secondaryObjects.get(i);
			node.render(gl, sceneCamera, camera);
		}
		
		for(int i = 0; i < overlayObjects.size(); i ++){

			SceneNode node = (SceneNode) overlayObjects.get(i);
			// Overlay objects get renderContext in place of the camera passed to the other two
			// layers.
			node.render(gl, sceneCamera, renderContext);
		}
	}
}
