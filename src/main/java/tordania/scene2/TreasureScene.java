/*
 * Builds the battle screen registered under state 5: a lowered back layer with four glowing lights
 * placed from pixel positions, a base with two randomized sparkle lights, a shine strip with
 * remapped texture coordinates and 14 blinking wisps on grid tiles. One front quad forms the
 * secondary layer. Each light builds its own randomized FadeEffect, except the second and fourth
 * back lights, which reuse the first and third lights' listeners. updateCursor sets the secondary
 * layer's Y scale when the view size changes.
 */
package tordania.scene2;

import tordania.core.AppContext;
import tordania.core.ContextManager;
import tordania.core.GameUtil;
import tordania.effect.Renderable;
import tordania.graphics.buffer.SceneNode;
import tordania.effect2.EffectChain;
import tordania.effect2.FadeEffect;
import tordania.effect2.VelocityMotion;
import tordania.g.mesh.GridMesh;
import tordania.g.mesh.QuadMesh;
import tordania.math.Axis;
import tordania.board.layout.GridTileCache;
import tordania.transform.PointRotationY;

public class TreasureScene  extends BattleScreen {

	/**
	 * Shared instance; the constructor overwrites it, so getInstance builds a scene only when none
	 * exists.
	 */
	private static TreasureScene instance;

	public static TreasureScene getInstance(){

		if(instance == null){

			instance = new TreasureScene();
		}

		return instance;
	}

	public TreasureScene(){

		instance = this;
		requestedState = 5;
		AppContext.getFrameHandler().register(requestedState, this);

		fillIndexTable();

		float ratio = cursor.getCamera().position.y;
		float xs = ratio / (ratio - 1);
		float ys = xs;

		float width = cellWidth * xs;
		float height = cellHeight * 0.5f * ys;

		QuadMesh back = new QuadMesh(width, height, 1f, 1f, null, false, true);
		back.getFlags().cullDisabled = true;
		back.setTransform(new PointRotationY(0f, -1f, -height * 0.5f, 0f));
		back.getMaterial().setTextureHandle(AppContext.getTextures().getOrCreateId("atreasuryback"));
		addObject(back);

		// Back lights are placed relative to the back layer, which is itself shifted by minus half
		// its height.
		float texYOffset = -height * 0.5f;
		int stw = 512;
		int sth = 512;
		int sx = 598;
		int sy = 74;
		// Both light sizes use pixelToWorldX and are stretched by the same xs and ys as the back
		// layer.
		float tw = pixelToWorldX(stw) * xs;
		float th = pixelToWorldX(sth) * ys;

		QuadMesh backLight1 = new QuadMesh(tw, th, 1f, 1f, null, false, true);
		backLight1.getFlags().cullDisabled = true;

		// X comes from pixel column sx against a 2048 span and Z from pixel row sy against 512,
		// both through tileOffset with the layer and light sizes.
		float x = GameUtil.tileOffset(sx, 2048, width, tw);
		float z = GameUtil.tileOffset(sy, 512, height, th);

		backLight1.setTransform(new PointRotationY(x, -1f, texYOffset + z, 0f));
		backLight1.getMaterial().setTextureHandle(AppContext.getTextures().getOrCreateId("atreasurybacklight0"));
		backLight1.getMaterial().setTextureByName("etcfa");
		backLight1.attach(createGlow());
		addObject(backLight1);

		sx = 691;
		sy = 0;
		QuadMesh backLight2 = new QuadMesh(tw, th, 1f, 1f, null, false, true);
		backLight2.getFlags().cullDisabled = true;

		x = GameUtil.tileOffset(sx, 2048, width, tw);
		z = GameUtil.tileOffset(sy, 512, height, th);

		backLight2.setTransform(new PointRotationY(x, -1f, texYOffset + z, 0f));
		backLight2.getMaterial().setTextureHandle(AppContext.getTextures().getOrCreateId("atreasurybacklight1"));
		backLight2.getMaterial().setTextureByName("etcfa");
		// Reuses backLight1's listener instead of calling createGlow again.
		backLight2.attach(backLight1.getRenderListener());
		addObject(backLight2);

		stw = 128;
		sth = 128;
		sx = 988;
		sy = 328;
		tw = pixelToWorldX(stw) * xs;
		th = pixelToWorldX(sth) * ys;
		QuadMesh backLight3 = new QuadMesh(tw, th, 1f, 1f, null, false, true);
		backLight3.getFlags().cullDisabled = true;

		x = GameUtil.tileOffset(sx, 2048, width, tw);
		z = GameUtil.tileOffset(sy, 512, height, th);

		backLight3.setTransform(new PointRotationY(x, -1f, texYOffset + z, 0f));
		backLight3.getMaterial().setTextureHandle(AppContext.getTextures().getOrCreateId("atreasurybacklight2"));
		backLight3.getMaterial().setTextureByName("etcfa");
		backLight3.attach(createGlow());
		addObject(backLight3);

		stw = 256;
		sth = 256;
		sx = 1127;
		sy = 0;
		tw = pixelToWorldX(stw) * xs;
		th = pixelToWorldX(sth) * ys;
		QuadMesh backLight4 = new QuadMesh(tw, th, 1f, 1f, null, false, true);
		backLight4.getFlags().cullDisabled = true;

		x = GameUtil.tileOffset(sx, 2048, width, tw);
		z = GameUtil.tileOffset(sy, 512, height, th);

		backLight4.setTransform(new PointRotationY(x, -1f, texYOffset + z, 0f));
		backLight4.getMaterial().setTextureHandle(AppContext.getTextures().getOrCreateId("atreasurybacklight3"));
		backLight4.getMaterial().setTextureByName("etcfa");
		backLight4.attach(backLight3.getRenderListener());
		addObject(backLight4);

		QuadMesh base = new QuadMesh(cellWidth, cellHeight, 1f, 1f, null, false, true);
		base.getFlags().cullDisabled = true;
		base.setTransform(new PointRotationY(0f, 0f, 0f, 0f));
		base.getMaterial().setTextureHandle(AppContext.getTextures().getOrCreateId("atreasurybase"));
		base.getMaterial().setTextureByName("etcalpha");
		addObject(base);

		float w = pixelToWorldX(512);
		float h = pixelToWorldX(1024);

		QuadMesh baseLight1 = new QuadMesh(w, h, 1f, 1f, null, false, true);
		baseLight1.getFlags().cullDisabled = true;
		// Pixel positions converted to world units, plus half the quad's size.
		baseLight1.setTransform(new PointRotationY(pixelToWorldZ(1536) + 0.5f * w, 0f, pixelToWorldY(2) + 0.5f * h, 0f));
		baseLight1.getMaterial().setTextureHandle(AppContext.getTextures().getOrCreateId("atreasurybaselight0"));
		baseLight1.getMaterial().setTextureByName("etcfa");

		baseLight1.attach(createSparkle());
		addObject(baseLight1);

		QuadMesh baselight2 = new QuadMesh(w, h, 1f, 1f, null, false, true);
		baselight2.getFlags().cullDisabled = true;
		baselight2.setTransform(new PointRotationY(0.5f * w + pixelToWorldZ(0), 0f, 0.5f * h + pixelToWorldY(198), 0f));
		baselight2.getMaterial().setTextureHandle(AppContext.getTextures().getOrCreateId("atreasurybaselight1"));
		baselight2.getMaterial().setTextureByName("etcfa");

		baselight2.attach(createSparkle());
		addObject(baselight2);

		width = cellWidth * 0.2f;
		height = cellHeight * 0.5f;

		GridMesh shine = new GridMesh(width, height, 6, 1, 1, 1, null, true, false, true);
		shine.getFlags().cullDisabled = true;

		// Only even indices, the U coordinates, change: u becomes 0.4u + 0.3, so u 0 maps to 0.3
		// and u 1 to 0.7, showing the middle 40% of the texture across the strip.
		for(int i = 0; i < shine.getFlags().texCoords.data.length; i += 2){

			float val = shine.getFlags().texCoords.data[i];
			float s = 0.2f;
			float vs = s * 2f;
			float st = vs - s;
			val *= vs;
			val -= st;
			val += 0.5f;
			shine.getFlags().texCoords.data[i] = val;
		}

		// The changed data is uploaded with the position at 0 and reset to 0 again after.
		shine.getFlags().texCoords.setPosition(0);
		shine.getFlags().texCoords.upload();
		shine.getFlags().texCoords.setPosition(0);		

		shine.getMaterial().setTextureHandle(AppContext.getTextures().getOrCreateId("atreasuryshine"));
		shine.getMaterial().setTextureByName("awind");

		x = -pixelToWorldZ(1034);
		float y = 0f;
		z = pixelToWorldY(330) + height * 0.5f;

		shine.setTransform(new PointRotationY(x, y, z, 0f));
		// Doubles the strip's width after its position is set.
		shine.getTransform().setScale(Axis.X, 2f);
		addObject(shine);

		addBlinkers();

		// SECONDARY
		xs = ratio / (ratio + 1);

		width = cellWidth;
		height = cellHeight * 0.25f;

		QuadMesh front = new QuadMesh(width, height, 1f, 1f, null, false, true);
		front.getFlags().cullDisabled = true;
		front.setTransform(new PointRotationY(0f, 2f, height * 1.35f, 0f));
		front.getMaterial().setTextureHandle(AppContext.getTextures().getOrCreateId("atreasuryfront"));
		front.getMaterial().setTextureByName("etcalpha");
		addSecondary(front);
	}

	/**
	 * Each call randomizes separately: amplitude in [0, 1), fadeSpeed 0.00075 ± 0.0001, speed
	 * 0.0006 ± 0.00015 and freq 5000 ± 250.
	 */
	private FadeEffect createSparkle(){

		float amplitude = (float) Math.random();
		float fadeSpeed = 0.00075f;
		float fadeSpeedVar = 0.0002f;
		float speed = 0.0006f;
		float speedVar = 0.0003f;
		float reduction = 0.5f;
		float freq = 5000f;
		float freqVar = 500f;
		fadeSpeed += (float) (Math.random() * fadeSpeedVar - fadeSpeedVar * 0.5f);
		speed += (float) (Math.random() * speedVar - speedVar * 0.5f);
		freq += (float) (Math.random() * freqVar - freqVar * 0.5f);

		return new FadeEffect(camera, 0.1f, 1f, amplitude, fadeSpeed, reduction, speed, freq);
	}

	private FadeEffect createGlow(){

		float amplitude = 0.6f;
		// Speed is random in [0.6, 1.0).
		float speed = (float) Math.random() * 0.4f + amplitude;
		float time = 0.00035f;

		return new FadeEffect(camera, amplitude, 1f, speed, time);
	}

	private EffectChain createWisps(){

		// Offset is random in [-2, 1.5); the chain pairs that fade with steady motion along Y at
		// 0.07.
		float amplitude = -2f;
		float offset = (float) Math.random() * 3.5f + amplitude;
		float time = 0.002f;

		EffectChain chain = new EffectChain();
		chain.add(new FadeEffect(camera, amplitude, 1.5f, offset, time));
		chain.add(new VelocityMotion(Axis.Y, 0.07f));

		return chain;
	}

	private void addBlinkers(){

		// Grid tile indices that each get one blinker.
		int[] blinkers = {

				8, 9, 13, 26,
				35, 40, 43, 45,
				51, 55,
				59, 61, 69, 71
		};

		float x = 0.425f;
		float y = 0.85f;
		// One quad shared by every blinker; each Renderable adds its own transform from the tile,
		// a random Y rotation in [0, 360) and its own wisp chain.
		QuadMesh blink = new QuadMesh(x, y, 1f, 1f, null, false, true);
		blink.getFlags().cullDisabled = true;
		blink.getFlags().refresh();
		blink.getMaterial().setTextureHandle(AppContext.getTextures().getOrCreateId("atreasuryblink"));
		blink.getMaterial().setTextureByName("fa");

		for(int i = 0; i < blinkers.length; i ++){

			Renderable blinker = new Renderable(blink);
			PointRotationY pr = new PointRotationY(GridTileCache.getTile(blinkers[i]));
			blinker.setTransform(pr);
			float ry = (float) Math.random() * 360f;
			blinker.getTransform().setRotation(Axis.Y, ry);
			blinker.attach(createWisps());
			addObject(blinker);
		}
	}

	/**
	 * Replaces the inherited slotIds with this scene's 30 ascending ids.
	 */
	private void fillIndexTable(){

		slotIds = new int[30];
		slotIds[0]= 1;
		slotIds[1]= 2;
		slotIds[2]= 3;
		slotIds[3]= 5;
		slotIds[4]= 6;
		slotIds[5]= 10;
		slotIds[6]= 11;
		slotIds[7]= 17;
		slotIds[8]= 21;
		slotIds[9]= 22;
		slotIds[10]= 26;
		slotIds[11]= 27;
		slotIds[12]= 28;
		slotIds[13]= 31;
		slotIds[14]= 32;
		slotIds[15]= 33;
		slotIds[16]= 36;
		slotIds[17]= 37;
		slotIds[18]= 38;
		slotIds[19]= 42;
		slotIds[20]= 47;
		slotIds[21]= 48;
		slotIds[22]= 52;
		slotIds[23]= 53;
		slotIds[24]= 54;
		slotIds[25]= 56;
		slotIds[26]= 57;
		slotIds[27]= 58;
		slotIds[28]= 62;
		slotIds[29]= 73;
	}

	@Override
	protected void updateCursor() {

		// Runs once per size change; orientation 1 sets the secondary Y scale to 1 and a center at
		// 0.45 of the height, otherwise 2 and 0.5.
		if(lastViewKey != ContextManager.getSizeChangeCount()){

			if(cursor.getOrientation() == 1){

				cursor.setCenter(cellWidth * 0.5f, cellHeight * 0.45f);

				for(int i = 0; i < secondaryObjects.size(); i ++){

					SceneNode node = (SceneNode) secondaryObjects.get(i);
					node.getTransform().setScale(Axis.Y, 1f);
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
}
