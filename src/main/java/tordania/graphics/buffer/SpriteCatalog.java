/*
 * Builds the game's render nodes (textured quads, loaded models and animated groups) and the
 * texture handles behind them, and keeps them in three process-wide static tables: numeric ids to
 * sprites, names to sprites, and group numbers to texture handles. loadGroup fills the castle (1),
 * level land (2) and world map (3) groups, and initProgressSprites, initLandSprites and
 * registerAtlasTextures add further ground quads and textures. loadAll registers the textures
 * first and then builds the three groups in that order. Callers read the results through
 * getSprite, getNamedSprite and getTextureId. The low-detail flag has to be set before loading,
 * because the groups read it only while they build.
 */
package tordania.graphics.buffer;

import android.util.SparseArray;

import errorlog.ErrorFile;
import tordania.core.AppContext;
import tordania.core.GameUtil;
import tordania.effect.Renderable;
import tordania.effect.RenderableList;
import tordania.effect2.FrameAnimation;
import tordania.effect2.LinearMotion;
import tordania.hud.AdaleSprite;
import tordania.hud.BeamEffect;
import tordania.hud.CampFire;
import tordania.hud.CastleBackdrop;
import tordania.hud.CloudLayer;
import tordania.hud.CryptSprite;
import tordania.hud.EnergySplash;
import tordania.hud.EnergyWell;
import tordania.hud.FountainGroup;
import tordania.hud.FrameAnimation2;
import tordania.hud.KingAnimation;
import tordania.hud.LevelSprite;
import tordania.hud.MapOverlay;
import tordania.hud.RotatingMill;
import tordania.hud.StarField;
import tordania.hud.TreasurySprite;
import tordania.hud.WallBuilder;
import tordania.g.mesh.QuadMesh;
import tordania.math.Axis;
import tordania.io.ModelLoader;
import tordania.scene.CastleScreen;
import tordania.scene.WaterfallLevel;
import tordania.texture.BitmapTexture;
import tordania.texture.GroupTexture;
import tordania.material.AtlasPacker;
import tordania.material.Material;
import tordania.material.MaterialManager;
import tordania.transform.EulerTransform;
import tordania.transform.PointRotationY;

import java.util.HashMap;

/**
 * Classe per gestire gli sprite dei vari ambienti.
 */

public class SpriteCatalog {
	/**
	 * Maps a group number to a texture handle, stored as a boxed Integer and read back by
	 * getTextureId. initLandSprites writes key 2 and loadGroup(3) writes keys 3 to 7. Key 1 only
	 * gets a value through getTextureId's fallback. The table is static, so every SpriteCatalog
	 * instance reads and overwrites the same entries.
	 */
	private static final SparseArray textureIds = new SparseArray();
	/**
	 * Maps a numeric object id to its render node. The map is raw, so each read casts the value to
	 * SceneNode. A later put under the same id replaces the earlier entry, which is how
	 * initProgressSprites and initLandSprites overwrite each other's ground quads.
	 */
	private static final SparseArray sprites = new SparseArray();
	/**
	 * Maps a name to a render node for scene pieces that have no numeric id. getNamedSprite
	 * returns null for any name whose group has not been loaded yet, or that was skipped because
	 * of the detail setting.
	 */
	private static final HashMap namedSprites = new HashMap();
	
	// sprite caricati, true se gli sprite sono stati caricati
	public static boolean[] loaded = { false, false, false, false };

	/**
	 * loadGroup reads this flag only while it builds groups 1 and 2. When it is set, the
	 * water-wheel animation is not attached, castlewater1, castlewater3 and castlewater4 are not
	 * created, the fountain becomes a two-frame fir tree, and in portrait lands 1 to 3 get
	 * unmasked textures. Changing the flag later does not rebuild nodes that were already made.
	 */
	private static boolean lowDetail = false;

	/**
	 * initProgressSprites and initLandSprites both check this flag and run their bodies only while
	 * it is false.
	 */
	private static boolean prepared = false;


	/**
	 * Static setter for the detail flag. Call it before loadGroup(1) or loadGroup(2), because
	 * those methods read the flag at build time.
	 */
	public static void setLowDetail(boolean lowDetail) {
		SpriteCatalog.lowDetail = lowDetail;
	}

	/**
	 * Castle object ids that loadGroup(1) turns into plain icon-sized quads, each textured "b"
	 * plus its id. Ids whose animated versions are built earlier in that group are left out of
	 * that pass.
	 */
	private int[] objectIds = { 1, 2, 3, 4, 11, 12, 13, 15, 17, 18, 19, 20,
			21, 22, 23, 24, 25, 38, 39, 40, 44, 46, 74, 75, 96, 101, 102, 126,
			128, 129, 130, 131, 132, 133, 134, 135, 136, 137, 140, 141,
			149 };

	/**
	 * Ground tile ids. getGroundIds returns this same array rather than a copy, so a caller that
	 * writes into it changes it for this instance.
	 */
	private int[] groundIds = { 5, 6, 7, 8, 9, 27, 28, 29, 30, 31, 32, 33, 34,
			35, 36,

			52, 54, 55 };


	/**
	 * World building ids for loadGroup(3). Each id gets an atlas placement, and every id except
	 * 57, 58 and 59 is registered with that atlas quad.
	 */
	private int[] buildingIds = { 56, 57, 58, 59, 91, 92, 93, 94, 95, 97, 98, 99, 100,
			117, 119 };

	// restituisce lo sprite di un effetto: alcuni id vengono creati,
	// altri riusano gli sprite gia' registrati
	private SceneNode createSprite(int id) {
		// Resolves the ids that getSprite sends here. Alias pairs such as 109/110 return the one
		// node stored under their base id (57), so every caller shares that instance and its
		// state. Ids 101 to 107, 121 to 125 and 140 get a newly built node on every call. An id in
		// getSprite's range with no case, such as 114, reaches the return with sp still null. A
		// base id whose group is not loaded also yields null.
		SceneNode sp = null;
		switch (id) {
		case 85:
		case 86:
			sp = (SceneNode)sprites.get(85);
			break;
		case 87:
		case 88:
			sp = (SceneNode)sprites.get(87);
			break;
		case 89:
		case 90:
			sp = (SceneNode)sprites.get(89);
			break;
		case 101:
			// The effect classes take the id as a byte. Every value used here (101 to 107) lies
			// inside the byte range of -128 to 127, so the cast keeps it unchanged.
			sp = new StarField((byte) 101);
			break;
		case 102:
			sp = new StarField((byte) 102);
			break;
		case 103:
			sp = new EnergySplash((byte) 103);
			break;
		case 104:
			sp = new EnergySplash((byte) 104);
			break;
		case 105:
			sp = new EnergyWell((byte) 105);
			break;
		case 106:
			sp = new EnergyWell((byte) 106);
			break;
		case 107:
			sp = new EnergyWell((byte) 107);
			break;
		case 108:
		case 111:
			// 108 and 111 both resolve to the quad that loadGroup(3) places under 108 in the "wh"
			// atlas.
			sp = (SceneNode)sprites.get(108);
			break;
		case 109:
		case 110:
			// 109 and 110 share the world building stored under 57. resolveAlias maps these same
			// two ids to 57.
			sp = (SceneNode)sprites.get(57);
			break;
		case 112:
		case 113:
			sp = (SceneNode)sprites.get(58);
			break;
		case 115:
		case 116:
			sp = (SceneNode)sprites.get(59);
			break;
		case 117:
		case 118:
			sp = (SceneNode)sprites.get(117);
			break;
		case 119:
		case 120:
			sp = (SceneNode)sprites.get(119);
			break;
		case 121:
			// Each call builds a new scene object with scale argument 1.0, so two requests for 121
			// give two independent nodes.
			sp = new CampFire(1.0f);
			break;
		case 122:
			sp = new CryptSprite(1.0f);
			break;
		case 123:
			sp = new TreasurySprite(1.0f);
			break;
		case 124:
			sp = new AdaleSprite(1.0f);
			break;
		case 125:
			sp = new CastleBackdrop(1.0f);
			break;
		case 140:
			sp = new LevelSprite();
			break;
		case 142:
		case 143:
		case 144:
			// 142 to 144 all return the same quad that loadGroup(3) stores under 142, and 145 to
			// 147 behave the same way with 145.
			sp = (SceneNode)sprites.get(142);
			break;
		case 145:
		case 146:
		case 147:
			sp = (SceneNode)sprites.get(145);
			break;
		}

		return sp;
	}

	public static boolean isLowDetail() {
		return lowDetail;
	}
	
	/**
	 * Looks the name up in the shared named table and casts the value to SceneNode. Returns null
	 * for any name that no loader has stored.
	 */
	public SceneNode getNamedSprite(String name){
		return (SceneNode)namedSprites.get(name);
	}

	
	
	public void initProgressSprites(){
		// Registers simple per-tile quads for the ground ids (plus 50 and 51), each with its own
		// texture named "b" plus the id, and two progress quads, all sized by tileScale.
		// initLandSprites writes many of the same ids and the same two names with atlas-backed
		// quads, so whichever method runs later decides which quad callers get.
		if(!prepared){
			// (any) sprites for progress bar
			int[] progrIds= {5, 6, 7, 8, 9,
					27, 28, 29, 30, 31, 32, 33, 34, 35, 36,
					50, 51, 52,  54, 55};
			// sprite for progress bars 
			float size=WaterfallLevel.tileScale;
			for(int i=0;i<progrIds.length;i++){ 
				// Sized by WaterfallLevel.tileScale at the time of the call. A later change to
				// tileScale does not resize these quads.
				QuadMesh sprite=new QuadMesh(size,size, 1.0f, 1.0f, false);
				sprite.getMaterial().setTextureName("b"+progrIds[i]);
				// With depth testing off, these flat quads overlap by drawing order rather than by
				// depth.
				sprite.getFlags().depthTestEnabled=false;
				sprites.put(progrIds[i], sprite);
			}
			
			QuadMesh spriteProgrBuild=new QuadMesh(size,size, 1.0f, 1.0f, false);
			spriteProgrBuild.getMaterial().setTextureName("progrbuildlands");
			spriteProgrBuild.getFlags().depthTestEnabled=false;
			// This key is shared with initLandSprites, which stores an atlas-backed quad under the
			// same name.
			namedSprites.put("progrbuild2d", spriteProgrBuild);
			
			QuadMesh spriteProgrDestr=new QuadMesh(size,size, 1.0f, 1.0f, false);
			spriteProgrDestr.getMaterial().setTextureName("progrdestrlands");
			spriteProgrDestr.getFlags().depthTestEnabled=false;
			namedSprites.put("progrdestr2d", spriteProgrDestr);

		}
	}

	// carica un gruppo di sprite
	public void loadGroup(int group) {
		// One loader is used for every model in groups 1 and 2. The tex, sprite and frames
		// variables are reused from section to section, so each section sets them again before
		// use.
		ModelLoader builder = new ModelLoader();
		QuadMesh sprite = null;
		tordania.texture.CompressedTexture tex = null;
		int frames[] = null;
		// Only groups 1, 2 and 3 build anything. Any other number builds nothing and sets no
		// loaded flag.
		switch (group) {
		// castello		
		case 1:
			// castello: basamento
			sprite = new QuadMesh(10,10, 1.0f, 1.0f, null,false,true);
			sprite.getFlags().depthTestEnabled=false;
			sprite.getFlags().clearHostCopies();
			sprite.setTransform(new PointRotationY(-3.7475f, 0f, -4.9975f, 0f));
			tex = new tordania.texture.CompressedTexture("castlebase0", true,11);
			sprite.getMaterial().setTexture(tex.enableAssets());
			sprite.getMaterial().setTextureByName("etcalpha");
			namedSprites.put("castlebase0", sprite);
			
			sprite = new QuadMesh(10,10, 1.0f, 1.0f, null,false,true);
			sprite.getFlags().depthTestEnabled=false;
			sprite.getFlags().clearHostCopies();
			sprite.setTransform(new PointRotationY(6.2475f, 0f, -4.9975f, 0f));
			tex = new tordania.texture.CompressedTexture("castlebase1", true,11);
			sprite.getMaterial().setTexture(tex.enableAssets());
			sprite.getMaterial().setTextureByName("etcalpha");
			namedSprites.put("castlebase1", sprite);

			sprite = new QuadMesh(10,10, 1.0f, 1.0f, null,false,true);
			sprite.getFlags().depthTestEnabled=false;
			sprite.getFlags().clearHostCopies();
			sprite.setTransform(new PointRotationY(-3.7475f, 0f,4.9975f, 0f));
			tex = new tordania.texture.CompressedTexture("castlebase2", false,11);
			sprite.getMaterial().setTexture(tex.enableAssets());
			namedSprites.put("castlebase2", sprite);
			
			sprite = new QuadMesh(10,10, 1.0f, 1.0f, null,false,true);
			sprite.getFlags().depthTestEnabled=false;
			sprite.getFlags().clearHostCopies();
			sprite.setTransform(new PointRotationY(6.2475f, 0f, 4.9975f, 0f));
			tex = new tordania.texture.CompressedTexture("castlebase3", false,11);
			sprite.getMaterial().setTexture(tex.enableAssets());
			namedSprites.put("castlebase3", sprite);

			sprite = new QuadMesh(2.5f,10, 1.0f, 1.0f, null,false,true);
			sprite.getFlags().depthTestEnabled=false;
			sprite.getFlags().clearHostCopies();
			sprite.setTransform(new PointRotationY(-9.995f, 0f,-4.9975f, 0f));
			tex = new tordania.texture.CompressedTexture("castlebase4", true,11);
			sprite.getMaterial().setTexture(tex.enableAssets());
			sprite.getMaterial().setTextureByName("etcalpha");
			namedSprites.put("castlebase4", sprite);
			
			sprite = new QuadMesh(2.5f,10, 1.0f, 1.0f, null,false,true);
			sprite.getFlags().depthTestEnabled=false;
			sprite.getFlags().clearHostCopies();
			sprite.setTransform(new PointRotationY(-9.995f, 0f, 4.9975f, 0f));
			tex = new tordania.texture.CompressedTexture("castlebase5", false,11);
			sprite.getMaterial().setTexture(tex.enableAssets());
			namedSprites.put("castlebase5", sprite);

			// castello: sfondo
			sprite = new QuadMesh(10*1.5f,5*1.65f, 1.0f, 1.0f, null,false,true);
			sprite.getFlags().depthTestEnabled=false;
			sprite.getFlags().clearHostCopies();
			sprite.setTransform(new PointRotationY(-7.5f, -3f, -7.355f, 0f));
			tex = new tordania.texture.CompressedTexture("castleback1", false,11);
			sprite.getMaterial().setTexture(tex.enableAssets());
			namedSprites.put("castleback1", sprite);
			
			sprite = new QuadMesh(10*1.5f,5*1.65f, 1.0f, 1.0f, null,false,true);
			sprite.getFlags().depthTestEnabled=false;
			sprite.getFlags().clearHostCopies();
			sprite.setTransform(new PointRotationY(7.5f, -3f, -7.355f, 0f));
			tex = new tordania.texture.CompressedTexture("castleback2", false,11);
			sprite.getMaterial().setTexture(tex.enableAssets());
			namedSprites.put("castleback2", sprite);
			

			
			// This 2.4 by 2.0625 quad (1.6*1.5 by 1.25*1.65) takes its texture by name through
			// setTextureName, not from a CompressedTexture, and uses the "faone" material.
			sprite = new QuadMesh(1.6f*1.5f,1.25f*1.65f, 1.0f, 1.0f, null,false,true);
			sprite.getFlags().depthTestEnabled=false;
			sprite.getFlags().clearHostCopies();
			sprite.setTransform(new PointRotationY(-11.73f, -3f, -9.105f, 0f));
			sprite.getMaterial().setTextureName("castlebackw1");
			sprite.getMaterial().setTextureByName("faone");
			namedSprites.put("castlebackw1", sprite);
			
			
			sprite = new QuadMesh(10,5, 1.0f, 1.0f, null,false,true);
			sprite.getFlags().depthTestEnabled=false;
			sprite.getFlags().clearHostCopies();
			sprite.setTransform(new PointRotationY(-8, -1.5f, -5.5f, 0f));
			tex = new tordania.texture.CompressedTexture("castleback3", true,11);
			sprite.getMaterial().setTexture(tex.enableAssets());
			sprite.getMaterial().setTextureByName("etcalpha");
			namedSprites.put("castleback3", sprite);
			
			// castello: fronte
			sprite = new QuadMesh(4.5f,4.5f, 1.0f, 1.0f, null,false,true);
			sprite.getFlags().depthTestEnabled=false;
			sprite.getFlags().clearHostCopies();
			sprite.setTransform(new PointRotationY(-9, 2f, 6.75f, 0f));
			tex = new tordania.texture.CompressedTexture("castlefront2", true,10);
			sprite.getMaterial().setTexture(tex.enableAssets());
			sprite.getMaterial().setTextureByName("etcalpha");
			namedSprites.put("castlefront2", sprite);
			
			sprite = new QuadMesh(9,4.5f, 1.0f, 1.0f, null,false,true);
			sprite.getFlags().depthTestEnabled=false;
			sprite.getFlags().clearHostCopies();
			sprite.setTransform(new PointRotationY(-2.25f, 2f, 6.75f, 0f));
			tex = new tordania.texture.CompressedTexture("castlefront1", true,11);
			sprite.getMaterial().setTexture(tex.enableAssets());
			sprite.getMaterial().setTextureByName("etcalpha");
			namedSprites.put("castlefront1", sprite);
			
			sprite = new QuadMesh(9,4.5f, 1.0f, 1.0f, null,false,true);
			sprite.getFlags().depthTestEnabled=false;
			sprite.getFlags().clearHostCopies();
			sprite.setTransform(new PointRotationY(6.75f,2f, 6.75f, 0f));
			tex = new tordania.texture.CompressedTexture("castlefront0", true,11);
			sprite.getMaterial().setTexture(tex.enableAssets());
			sprite.getMaterial().setTextureByName("etcalpha");
			namedSprites.put("castlefront0", sprite);

			// Gate pieces 5 wide, stacked along z at 4.815, 5.7525 and 6.3775, with heights 1.25,
			// 0.625 and 0.625.
			sprite = new QuadMesh(5,1.25f, 1.0f, 1.0f, null,false,true);
			sprite.getFlags().depthTestEnabled=false;
			sprite.getFlags().clearHostCopies();
			sprite.setTransform(new PointRotationY(-1.256f,0f, 4.815f, 0f));
			sprite.getMaterial().setTextureName("castleport0");
			namedSprites.put("castleport0", sprite);

			sprite = new QuadMesh(5,.625f, 1.0f, 1.0f, null,false,true);
			sprite.getFlags().depthTestEnabled=false;
			sprite.getFlags().clearHostCopies();
			sprite.setTransform(new PointRotationY(-1.256f,0f, 5.7525f, 0f));
			sprite.getMaterial().setTextureName("castleport1");
			namedSprites.put("castleport1", sprite);
			
			sprite= new QuadMesh(5,.625f, 1.0f, 1.0f, null,false,true);
			sprite.getFlags().depthTestEnabled=false;
			sprite.getFlags().clearHostCopies();
			sprite.setTransform( new PointRotationY(-1.256f,0f, 6.3775f, 0f));
			sprite.getMaterial().setTextureName("castleport2");
			namedSprites.put("castleport2", sprite);

			// castello: mura
			sprite = new QuadMesh(10,5, 1.0f, 1.0f, null,false,true);
			sprite.getFlags().depthTestEnabled=false;
			sprite.getFlags().clearHostCopies();
			sprite.setTransform(new PointRotationY(-4.88f, 0f,3.64f, 0f));
			tex = new tordania.texture.CompressedTexture("castlewall0", true,11);
			sprite.getMaterial().setTexture(tex.enableAssets());
			sprite.getMaterial().setTextureByName("etcalpha");
			namedSprites.put("castlewall0", sprite);
			
			sprite = new QuadMesh(10,5, 1.0f, 1.0f, null,false,true);
			sprite.getFlags().depthTestEnabled=false;
			sprite.getFlags().clearHostCopies();
			sprite.setTransform(new PointRotationY(-4.88f, 0f, 3.64f, 0f));
			tex = new tordania.texture.CompressedTexture("castlewall1", true,11);
			sprite.getMaterial().setTexture(tex.enableAssets());
			sprite.getMaterial().setTextureByName("etcalpha");
			namedSprites.put("castlewall1", sprite);

			sprite = new QuadMesh(10,5, 1.0f, 1.0f, null,false,true);
			sprite.getFlags().depthTestEnabled=false;
			sprite.getFlags().clearHostCopies();
			sprite.setTransform(new PointRotationY(5.12f, 0f, 3.64f, 0f));
			tex = new tordania.texture.CompressedTexture("castlewall2", true,11);
			sprite.getMaterial().setTexture(tex.enableAssets());
			sprite.getMaterial().setTextureByName("etcalpha");
			namedSprites.put("castlewall2", sprite);
			
			// castello: nuvole
			tex = new tordania.texture.CompressedTexture("castlecloud", true, 11);
			tordania.texture.CompressedTexture cloudTex=tex.enableAssets();
			QuadMesh node=new QuadMesh(15,5, 1.0f, 1.0f, null,false,true);
			node.getFlags().depthTestEnabled=false;
			node.getFlags().clearHostCopies();
			node.setTransform(new PointRotationY(15f, -2f, -5.64f, 0.0f));
			node.attach(new LinearMotion(Axis.X, 20, -20, -0.25f));
			node.getMaterial().setTexture(cloudTex);
			node.getMaterial().setTextureByName("etcalpha");
			namedSprites.put("castlecloud0", node);
			
			node=new QuadMesh(15,5, 1.0f, 1.0f, null,false,true);
			node.getFlags().depthTestEnabled=false;
			node.getFlags().clearHostCopies();
			node.setTransform(new PointRotationY(19f, -2.3f, -6.64f,0.0f));
			node.attach(new LinearMotion(Axis.X, 20, -20, -0.35f));
			node.getMaterial().setTexture(cloudTex);
			node.getMaterial().setTextureByName("etcalpha");
			namedSprites.put("castlecloud1", node);

			node=new QuadMesh(25,7, 1.0f, 1.0f, null,false,true);
			node.getFlags().depthTestEnabled=false;
			node.getFlags().clearHostCopies();
			node.setTransform(new PointRotationY(25f, -2.75f,-8.64f, 0.0f));
			node.attach(new LinearMotion(Axis.X, 30, -30, -0.15f));
			node.getMaterial().setTexture(cloudTex);
			node.getMaterial().setTextureByName("etcalpha");
			namedSprites.put("castlecloud2", node);
			
			// castello: mulino
			sprite = new QuadMesh(1.125f,1.125f, 1.0f, 1.0f,null, false, true);
			sprite.getFlags().depthTestEnabled = false;
			sprite.getFlags().clearHostCopies();
			// The two translates below add 7.5 on X and -7.355 on Z, the same offsets as
			// castleback2's position, so the mill is placed relative to the right backdrop panel.
			sprite.setTransform( new PointRotationY(GameUtil.tileOffset(326, 1024, 15.0f, 1.125f),-3f,GameUtil.tileOffset(94, 512, 8.25f, 1.125f), 0.0f));
			sprite.getTransform().translate(Axis.X, 7.5f);
			sprite.getTransform().translate(Axis.Z, -7.355f);
			sprite.getMaterial().setTextureName("castlemill0");
			sprite.getMaterial().setTextureByName("fa");
			namedSprites.put("castlemill", sprite);
			
			// castello: mulino ad acqua
			sprite=new QuadMesh(2.5f, 2.5f, 1.0f, 1.0f, null, false, true);
			sprite.getFlags().clearHostCopies();
			sprite.getFlags().depthTestEnabled=false;
			tex=new tordania.texture.CompressedTexture("castlewatermill", true, 10);
			sprite.getMaterial().setTexture(tex.enableAssets());
			sprite.getMaterial().setTextureByName("etcalpha");
			// The water wheel takes its texture from a 2 by 2 sheet. The frame loop below builds
			// one UV set per quarter of that sheet.
			sprite.setTransform(new PointRotationY(GameUtil.tileOffset(450, 2304, 22.5f, 0.0f), 0f, GameUtil.tileOffset(745, 2048, 20.0f, 0.0f), 0f));
			sprite.getTransform().translate(Axis.X, 2.5f);
			
			// Four UV sets, one per quarter of a 2 by 2 sheet, with index = row*2+col. For
			// example, row 1, col 0 gives index 2, with u from 0 to 0.5 and v from 0.5 to 1. Each
			// buffer is allocated, filled, uploaded and then unbound, with its position reset
			// before and after the upload.
			TextureCoordinateBuffer uvBuffs[] = new TextureCoordinateBuffer[4];
			for (int row = 0; row < 2; ++row) {
				for (int col = 0; col < 2; ++col) {
					int index = row * 2 + col;

					// With four slots this break never fires. It matters for the three-slot
					// fountain loop below, which reuses the same shape.
					if (index >= uvBuffs.length) {
						break;
					}

					uvBuffs[index] = new TextureCoordinateBuffer(new float[] { col / 2.0f,
									(row + 1) / 2.0f, (col + 1) / 2.0f,
									row / 2.0f, col / 2.0f, row / 2.0f,
									(col + 1) / 2.0f, (row + 1) / 2.0f});
				
					uvBuffs[index].allocate();
					uvBuffs[index].copyData();
					uvBuffs[index].setPosition(0);
					uvBuffs[index].upload();
					uvBuffs[index].setPosition(0);
					uvBuffs[index].unbind();
				}

			}

			// The animation is always built, but it is attached only in full detail. Setting
			// texCoords to the first UV set means the low-detail wheel still shows one quarter of
			// the sheet instead of the whole sheet.
			FrameAnimation pan = new FrameAnimation(uvBuffs, 100.0f, sprite.getFlags());
			pan.setTarget(sprite.getMaterial());
			sprite.getFlags().texCoords = uvBuffs[0]; // primo tile
			
			if(!isLowDetail()){
				sprite.attach(pan);
			}
			namedSprites.put("castlewatermill", sprite);

			// castello: fontana (abete nel basso dettaglio)
			if(!isLowDetail()){
				// Full detail uses a 1.25 quad for the animated fountain. Low detail uses a 2.5
				// quad for the fir tree, placed from pixel row 811 instead of 871 so the larger
				// quad lands in the same spot.
				sprite=new QuadMesh(1.25f, 1.25f, 1.0f, 1.0f, null, false, true);
				sprite.setTransform(new PointRotationY(GameUtil.tileOffset(1223, 2304, 22.5f, 0.0f), 0f, GameUtil.tileOffset(871, 2048, 20.0f, 0.0f), 0f));
			}else{
				sprite=new QuadMesh(2.5f, 2.5f, 1.0f, 1.0f, null, false, true);
				sprite.setTransform(new PointRotationY(GameUtil.tileOffset(1223, 2304, 22.5f, 0.0f), 0f, GameUtil.tileOffset(811, 2048, 20.0f, 0.0f), 0f));
			}
			
			sprite.getFlags().clearHostCopies();
			sprite.getFlags().depthTestEnabled=false;
			sprite.getTransform().translate(Axis.X, 2.5f);

			if(!isLowDetail()){
				sprite.getMaterial().setTextureName("castlefountain");
				// Only three slots: at row 1, col 1 the index is 3, which hits the break, so the
				// bottom-right quarter is never used and the cycle runs through tiles 0, 1 and 2.
				uvBuffs = new TextureCoordinateBuffer[3];
				for (int row = 0; row < 2; ++row) {
					for (int col = 0; col < 2; ++col) {
						int index = row * 2 + col;

						if (index >= uvBuffs.length) {
							break;
						}

						uvBuffs[index] = new TextureCoordinateBuffer(new float[] { col / 2.0f,
								(row + 1) / 2.0f, (col + 1) / 2.0f,
								row / 2.0f, col / 2.0f, row / 2.0f,
								(col + 1) / 2.0f, (row + 1) / 2.0f});
						uvBuffs[index].allocate();
						uvBuffs[index].copyData();
						uvBuffs[index].setPosition(0);
						uvBuffs[index].upload();
						uvBuffs[index].setPosition(0);
						uvBuffs[index].unbind();
					}

				}
				pan = new FrameAnimation(uvBuffs, 70.0f, sprite.getFlags());
				sprite.attach(pan);
			}else{
				// The low-detail fir tree has two frames: the handle the material just got from
				// "castlefirtree0", and "castlefirtree1" looked up or created by name. They swap
				// at 500 instead of the fountain's 70.
				sprite.getMaterial().setTextureName("castlefirtree0");
				int firTree[]=new int[2];
				firTree[0]=sprite.getMaterial().getTextureHandle();
				firTree[1]=AppContext.getTextures().getOrCreateId("castlefirtree1");
				pan = new FrameAnimation(firTree, 500.0f, sprite.getMaterial());
				sprite.attach(pan);
			}
			
			namedSprites.put("castlefountain", sprite);
			
			
			// castello: selezione
			sprite=new QuadMesh(CastleScreen.iconWidth*1.6f,
					CastleScreen.iconHeight*0.8f, 1.0f, 1.0f, null, false, true);
			// Selection highlight, 1.6 by 0.8 times the castle icon size, with blending turned off
			// and a default PointRotationY transform.
			sprite.setTransform(new PointRotationY());
			sprite.getFlags().clearHostCopies();
			sprite.getFlags().depthTestEnabled=false;
			sprite.getFlags().blendEnabled=false;
			sprite.getMaterial().setTextureName("aselect");
			namedSprites.put("castlepick", sprite);
			
			
			
			// castello: sprite b220-b224
			for (int i = 0; i < 5; ++i) {
				// Five quads at twice the icon size, stored under ids 220 to 224 with textures
				// "b220" to "b224".
				sprite=new QuadMesh(
						CastleScreen.iconWidth*2.0f,
						CastleScreen.iconHeight*2.0f, 
						1.0f, 1.0f, false);
				sprite.getMaterial().setTextureName("b22" + i);
				sprite.getFlags().depthTestEnabled=false;
				sprite.getFlags().clearHostCopies();
				sprites.put(i + 220, sprite);
			}

			// castello: sole
			tex = new tordania.texture.CompressedTexture("castlesun", true, 11);
			// The sun texture is registered once, and its handle is shared by the three sun quads
			// below, all tilted -40.
			int sunId=AppContext.getTextures().addMaterial(tex.enableAssets());
			sprite=new QuadMesh(3.0f, 8.0f,1.0f,1.0f,null, false, true);
			sprite.getFlags().depthTestEnabled=false;
			sprite.getFlags().clearHostCopies();
			sprite.setTransform(new PointRotationY(-7.0f, 3.0f,-5.75f, -40.0f));
			sprite.getMaterial().setTextureHandle(sunId);
			sprite.getMaterial().setTextureByName("etcfa");
			namedSprites.put("castlesun1", sprite);
			
			sprite=new QuadMesh(4.0f, 8.0f,1.0f,1.0f,null, false, true);
			sprite.getFlags().depthTestEnabled=false;
			sprite.getFlags().clearHostCopies();
			sprite.setTransform(new PointRotationY(9.0f, 2.0f, 2.5f, -40.0f));
			sprite.getMaterial().setTextureHandle(sunId);
			sprite.getMaterial().setTextureByName("etcfa");
			namedSprites.put("castlesun2", sprite);
			
			sprite=new QuadMesh(4.0f, 8.0f,1.0f,1.0f,null, false, true);
			sprite.getFlags().depthTestEnabled=false;
			sprite.getFlags().clearHostCopies();
			sprite.setTransform(new PointRotationY(9.0f, 2.0f,-5.75f, -40.0f));
			sprite.getMaterial().setTextureHandle(sunId);
			sprite.getMaterial().setTextureByName("etcfa");
			namedSprites.put("castlesun3", sprite);
			
			// castle wave object
			sprite= new QuadMesh(1.25f,2.5f, 1.0f, 1.0f,false);
			// The wave quad gets no transform here, so its placement is left to whoever reads
			// "castlewave1".
			sprite.getMaterial().setTextureName("castlewave1");
			sprite.getFlags().depthTestEnabled=false;
			sprite.getFlags().clearHostCopies();
			sprite.getMaterial().setTextureByName("faone");
			namedSprites.put("castlewave1", sprite);
			

			
			
			sprite=new QuadMesh(CastleScreen.iconWidth,
					CastleScreen.iconHeight, 1.0f, 1.0f, false);
			// Icon-sized castle build and demolition quads, kept under their own names apart from
			// the 2D "progrbuild2d" and "progrdestr2d".
			sprite.getMaterial().setTextureName("progrbuildcastle");
			sprite.getFlags().depthTestEnabled=false;
			sprite.getFlags().clearHostCopies();
			namedSprites.put("progrbuildcastle", sprite);

			sprite=new QuadMesh(CastleScreen.iconWidth,
					CastleScreen.iconHeight, 1.0f, 1.0f, false);
			sprite.getMaterial().setTextureName("progrdestrcastle");
			sprite.getFlags().depthTestEnabled=false;
			sprite.getFlags().clearHostCopies();
			namedSprites.put("progrdestrcastle", sprite);


			
			// castello: acqua
			tex = new tordania.texture.CompressedTexture("wateretc");
			// One batched "wateretc" texture object is added to four MultibitmapTextures, each
			// paired with its own mask bitmap. All four water overlays therefore share that one
			// water texture.
			tex.setBatching(true);
			tordania.texture.MultibitmapTexture waterTex = new tordania.texture.MultibitmapTexture(
					new BitmapTexture("castlewatermask1"));
			waterTex.addTexture(tex);
			tordania.texture.MultibitmapTexture waterTex1 = new tordania.texture.MultibitmapTexture(
					new BitmapTexture("castlewatermask2"));

			waterTex1.addTexture(tex);
			tordania.texture.MultibitmapTexture waterTex2 = new tordania.texture.MultibitmapTexture(
					new BitmapTexture("castlewatermask3"));

			waterTex2.addTexture(tex);

			tordania.texture.MultibitmapTexture waterTex3 = new tordania.texture.MultibitmapTexture(
					new BitmapTexture("castlewatermask4"));

			waterTex3.addTexture(tex);
			
			QuadMesh sprite2;
			// Only castlewater2 is built in both detail modes. In low detail, getNamedSprite
			// returns null for castlewater1, castlewater3 and castlewater4.
			if(!isLowDetail()){
				sprite2 = new QuadMesh(20, 5, 1.0f, 1.0f, false);
				sprite2.getMaterial().setTexture(waterTex);
				sprite2.getFlags().depthTestEnabled=false;
				sprite2.getFlags().clearHostCopies();
				sprite2.setTransform(new PointRotationY(-2.25f, 0.0f, -3.3f, 0.0f));
				sprite2.getMaterial().setTextureByName("watercastle");
				namedSprites.put("castlewater1", sprite2);
			}
			
			sprite2 = new QuadMesh(13.7f, 6.685f, 1.0f, 1.0f, false);
			sprite2.getMaterial().setTexture(waterTex1);
			sprite2.getFlags().depthTestEnabled=false;
			sprite2.getFlags().clearHostCopies();
			// The position is centred from the quad's size: x = 11.25 - 13.7/2 = 4.4 and z = 10 -
			// 6.685/2 = 6.6575.
			sprite2.setTransform( new PointRotationY(11.25f- 13.7f/2, 0.0f,
					10- 6.685f/2, 0.0f));
			sprite2.getMaterial().setTextureByName("watercastle");
			namedSprites.put("castlewater2", sprite2);
			
			if(!isLowDetail()){
				sprite2 = new QuadMesh(15, 8.25f, 1.0f, 1.0f, false);
				sprite2.getMaterial().setTexture(waterTex2);
				sprite2.getFlags().depthTestEnabled=false;
				sprite2.getFlags().clearHostCopies();
				sprite2.setTransform(new PointRotationY( -7.5f, -3.0f,
						-7.5f, 0.0f));
				sprite2.getMaterial().setTextureByName("watercastle");
				namedSprites.put("castlewater3", sprite2);
	
				sprite2 = new QuadMesh(15, 8.25f, 1.0f, 1.0f, false);
				sprite2.getMaterial().setTexture(waterTex3);
				sprite2.getFlags().depthTestEnabled=false;
				sprite2.getFlags().clearHostCopies();
				sprite2.setTransform(new PointRotationY(7.5f, -3.0f, -7.5f, 0.0f));
				sprite2.getMaterial().setTextureByName("watercastle");
				namedSprites.put("castlewater4", sprite2);
			}
			
			// edificio b15 con animazione
			RenderableList object=new RenderableList();
			sprite = new QuadMesh(CastleScreen.iconWidth,CastleScreen.iconHeight, 1.0f, 1.0f, false);
			sprite.getMaterial().setTextureName("b15");
			sprite.getFlags().depthTestEnabled=false;
			sprite.getFlags().clearHostCopies();
			object.addModelTransformed(sprite, null);
			sprite=new QuadMesh(CastleScreen.iconWidth/8.0f,
					CastleScreen.iconHeight/8.0f, 1.0f, 1.0f, false);
			sprite.getMaterial().setTextureName("b15anim");
			sprite.getFlags().depthTestEnabled=false;
			sprite.getFlags().clearHostCopies();
			pan = new FrameAnimation(GameUtil.createTileGrid(0.25f, 0.25f, 4, 4,12), 70.0f, sprite.getFlags());
			sprite.attach(pan);
			object.addModelTransformed(sprite, 
					new PointRotationY(CastleScreen.iconWidth/7.0f,
							0, -CastleScreen.iconHeight/12.0f, 0.0f));
			sprites.put(15, object);
			
			// edificio b20 con animazione
			object=new RenderableList();
			sprite = new QuadMesh(CastleScreen.iconWidth,
					CastleScreen.iconHeight, 1.0f, 1.0f, false);
			sprite.getMaterial().setTextureName("b20");
			sprite.getFlags().depthTestEnabled=false;
			sprite.getFlags().clearHostCopies();
			object.addModelTransformed(sprite, null);
			
			sprite = new QuadMesh(CastleScreen.iconWidth/1.5f,CastleScreen.iconHeight/1.5f, 1.0f, 1.0f, false);
			tex=new tordania.texture.CompressedTexture("b20anim", true,10);
			sprite.getMaterial().setTexture(tex.enableAssets());
			sprite.getFlags().depthTestEnabled=false;
			sprite.getFlags().clearHostCopies();
			sprite.getMaterial().setTextureByName("etcalpha");
			pan = new FrameAnimation(GameUtil.createTileGrid(0.2f, 0.2f, 5, 5,25), 70.0f, sprite.getFlags());
			sprite.attach(pan);

			object.addModelTransformed(sprite, 
					new PointRotationY(CastleScreen.iconWidth/18.0f,
							0, -CastleScreen.iconHeight/5.5f, 0.0f));
			sprites.put(20, object);
			
			// altare di caccia
			object=new RenderableList();
			sprite = new QuadMesh(CastleScreen.iconWidth,
					CastleScreen.iconHeight, 1.0f, 1.0f, null,false,true);
			sprite.getFlags().depthTestEnabled=false;
			sprite.getMaterial().setTextureName("b149");
			sprite.getFlags().clearHostCopies();
			object.addModelTransformed(sprite, null);
			
			frames=new int[10];
			for (int f = 0; f < frames.length; ++f) {
				frames[f] = AppContext.getTextures().getOrCreateId(
						"huntaltaranim" + f);
			}
			sprite = new QuadMesh(CastleScreen.iconWidth/4.0f,CastleScreen.iconHeight/2.0f, 1.0f, 1.0f, false);
			sprite.getMaterial().setTextureHandle(frames[0]);
			sprite.getFlags().depthTestEnabled=false;
			sprite.getFlags().clearHostCopies();
			FrameAnimation anim = new FrameAnimation(frames, 70.0f, sprite.getMaterial());
			anim.resume();
			sprite.attach(anim);
			

			object.addModelTransformed(sprite, 
					new PointRotationY(CastleScreen.iconWidth*0.05f,
							0, -CastleScreen.iconHeight*0.0375f, 0.0f));
			sprites.put(149, object);
			
			
			// edificio b11 animato
			frames=new int[10];
			for(int i=0;i<frames.length;i++){
				frames[i]=AppContext.getTextures().getOrCreateId("b11_"+i);
			}
			sprite = new QuadMesh(CastleScreen.iconWidth,
					CastleScreen.iconHeight, 1.0f, 1.0f, false);
			sprite.getMaterial().setTextureHandle(frames[0]);
			sprite.getFlags().depthTestEnabled=false;
			sprite.attach(new FrameAnimation(frames, 80.0f, sprite.getMaterial()));
			sprite.getFlags().clearHostCopies();
			sprites.put(11, sprite);
			
			// edificio b17 animato: andata, pausa, ritorno
			frames=new int[36];
			for(int i=0;i<8;i++){
				frames[i]=AppContext.getTextures().getOrCreateId("b17_"+i);
			}
			for(int i=8;i<18;i++){
				frames[i]=frames[7];
			}
			for(int i=18;i<26;i++){
				// 25-i reverses the first eight frames: i=18 reads frames[7] and i=25 reads
				// frames[0].
				frames[i]=frames[25-i];
			}
			for(int i=26;i<frames.length;i++){
				frames[i]=frames[0];
			}
			sprite = new QuadMesh(CastleScreen.iconWidth,
					CastleScreen.iconHeight, 1.0f, 1.0f, false);
			sprite.getMaterial().setTextureHandle(frames[0]);
			sprite.getFlags().depthTestEnabled=false;
			sprite.attach(new FrameAnimation(frames, 120.0f, sprite.getMaterial()));
			sprite.getFlags().clearHostCopies();
			sprites.put(17, sprite);
									
			
			// gru 0
			frames=new int[11];
			for(int i=0;i<frames.length;i++){
				// Reversed order: i=0 loads "castlecrane10" and i=10 loads "castlecrane0".
				frames[i]=AppContext.getTextures().getOrCreateId("castlecrane"+(10-i));
			}
			sprite = new QuadMesh(1.25f,1.25f, 1.0f, 1.0f, null,false,true);
			sprite.getMaterial().setTextureHandle(frames[0]);
			sprite.getFlags().depthTestEnabled=false;
			sprite.attach(new FrameAnimation(frames, 150.0f, sprite.getMaterial()));
			sprite.getFlags().clearHostCopies();
			sprite.setTransform(new PointRotationY(-0.4725f, 0.0f, 5.957f, 0f));
			
			namedSprites.put("castlecrane0", sprite);
									
			// gru 1
			frames=new int[11];
			for(int i=0;i<frames.length;i++){
				// The second crane uses textures 21 down to 11: i=0 gives 11+10=21 and i=10 gives
				// 11.
				frames[i]=AppContext.getTextures().getOrCreateId("castlecrane"+(11+(10-i)));
			}
			sprite = new QuadMesh(1.25f,1.25f, 1.0f, 1.0f, null,false,true);
			sprite.getMaterial().setTextureHandle(frames[0]);
			sprite.getFlags().depthTestEnabled=false;
			sprite.attach(new FrameAnimation(frames, 150.0f, sprite.getMaterial()));
			sprite.getFlags().clearHostCopies();
			sprite.setTransform(new
					PointRotationY(0.3f, 0.0f, 5.14f, 0.0f));
			
			namedSprites.put("castlecrane1", sprite);
								
			// nave
			frames=new int[20];
			for(int i=0;i<frames.length;i++){
				frames[i]=AppContext.getTextures().getOrCreateId("castleship"+i);
			}
			sprite = new QuadMesh(3.7f,3.7f, 1.0f, 1.0f, null,false,true);
			sprite.getMaterial().setTextureHandle(frames[0]);
			sprite.getFlags().depthTestEnabled=false;
			sprite.attach(new FrameAnimation(frames, 105.0f, sprite.getMaterial()));
			sprite.getFlags().clearHostCopies();
			// Unlike the other castle pieces, the ship is placed with an EulerTransform instead of
			// PointRotationY.
			sprite.setTransform( new EulerTransform(15.0f, 0.0f, 5.44f, 0.0f, 0,0.0f));
			namedSprites.put("castleship", sprite);
			
			
			// Static quads for the remaining castle objects. The skipped ids 11, 15, 17, 20 and
			// 149 already hold the animated versions built above. 22 is also skipped and gets no
			// entry here.
			for (int i = 0; i < objectIds.length; ++i) {
				// sprite statici degli oggetti (quelli animati sono creati sopra)
				if ((objectIds[i] != 101 || objectIds[i] != 102
						|| objectIds[i] <= 125 || objectIds[i] >= 140)
						&& objectIds[i] != 20
						&& objectIds[i] != 11
						&& objectIds[i] != 15
						&& objectIds[i] != 17
						&& objectIds[i] != 22
						&& objectIds[i] != 149
						) {
					sprite = new QuadMesh(CastleScreen.iconWidth,
							CastleScreen.iconHeight, 1.0f, 1.0f, false);
					sprite.getMaterial().setTextureName("b" + objectIds[i]);
					sprite.getFlags().depthTestEnabled=false;
					sprite.getFlags().clearHostCopies();
					sprites.put(objectIds[i], sprite);
				}
			}
			
			BeamEffect beff=new BeamEffect();
			// 126 lies outside getSprite's createSprite range, so every getSprite(126) returns
			// this one BeamEffect instance.
			sprites.put(126, beff);

			// castle scene models, read back by name in WorldBuilder and CastleScene
			namedSprites.put("wall", new WallBuilder());
			namedSprites.put("clouds", new CloudLayer());
			namedSprites.put("fountain", new FountainGroup());
			namedSprites.put("king", new KingAnimation());
			namedSprites.put("mill", new RotatingMill());
			// Villager and builder walks: eight frame models each, like the king's, sharing the
			// race 0 skin that CastleScene.changeSkin later swaps.
			int walkTexture = AppContext.getTextures().addMaterial(new tordania.texture.CompressedTexture("willager0", false, 9));
			Renderable[] walkFrames = new Renderable[8];
			Renderable[] workFrames = new Renderable[8];
			for (int i = 0; i < walkFrames.length; i++) {
				walkFrames[i] = builder.loadModel("willager" + i, false, true);
				walkFrames[i].getMaterial().setTextureHandle(walkTexture);
				walkFrames[i].getFlags().clearHostCopies();
				workFrames[i] = builder.loadModel("builder" + i, false, true);
				workFrames[i].getMaterial().setTextureHandle(walkTexture);
				workFrames[i].getFlags().clearHostCopies();
			}
			// Each FrameAnimation2 wraps eight models with the argument 0.1.
			namedSprites.put("willager", new FrameAnimation2(walkFrames, 0.1f));
			namedSprites.put("builder", new FrameAnimation2(workFrames, 0.1f));

			// castello: piano ritagliato dalla maschera, the same 30x30 quad as the "maskworld"
			// shader's mask coordinates, so the two match vertex by vertex
			sprite = new QuadMesh(30.0f, 30.0f, 1.0f, 1.0f, null, false, true);
			sprite.getMaterial().setTextureName("castleplane");
			sprite.getFlags().clearHostCopies();
			namedSprites.put("castleplane", sprite);

			// castle scene models placed by WorldBuilder.placeCastle; each model names its texture
			String[] castleModels = { "firtree", "skysphere", "castlegrass", "castlegrid",
					"millbase", "trees", "trees1", "trees2" };
			for (int i = 0; i < castleModels.length; i++) {
				// Each model is loaded with the one-argument loadModel and receives no texture
				// here.
				Renderable model = builder.loadModel(castleModels[i]);
				model.getFlags().clearHostCopies();
				namedSprites.put(castleModels[i], model);
			}

			// construction site models read by ConstructionProgress: the scaffold and the
			// demolition keep their own texture, the others get theirs set at each draw
			String[] siteModels = { "stroika", "demontage" };
			for (int i = 0; i < siteModels.length; i++) {
				Renderable model = builder.loadModel(siteModels[i]);
				model.getFlags().clearHostCopies();
				namedSprites.put(siteModels[i], model);
			}
			String[] toolModels = { "progressw", "progress1", "molot", "progressarrow", "topor" };
			for (int i = 0; i < toolModels.length; i++) {
				// Tool models use the loadModel(name, false) form.
				Renderable model = builder.loadModel(toolModels[i], false);
				model.getFlags().clearHostCopies();
				namedSprites.put(toolModels[i], model);
			}
			// loaded[1] is set only after every step above has completed. An exception earlier in
			// the group leaves it false.
			loaded[1] = true;
			break;

			// terreni del livello
		case 2:
			
			// texture dell'acqua usata dalle maschere
			tex = new tordania.texture.CompressedTexture("wateretc");
			tex.setBatching(true);
			
			Material l1Texture, l2Texture, l3Texture, l4Texture;
			// In landscape, all four lands use plain textures. In portrait with full detail, lands
			// 1 to 3 are masks combined with their land texture and water. In portrait with low
			// detail, lands 1 to 3 are plain. Land 4 is masked in every portrait case.
			if(!WaterfallLevel.isPortrait()){
				l1Texture=new tordania.texture.CompressedTexture("l1",false,11).enableFileMap().enableAssets();
				l2Texture=new tordania.texture.CompressedTexture("l2",false,11).enableFileMap().enableAssets();
				l3Texture=new tordania.texture.CompressedTexture("l3",false, 11).enableFileMap().enableAssets();
				l4Texture=new tordania.texture.CompressedTexture("l4",false, 11).enableFileMap().enableAssets();
			}else{
				if(!isLowDetail()){
					waterTex = new tordania.texture.MultibitmapTexture(
							new BitmapTexture("l1mask"));
					
					waterTex.addTexture(new tordania.texture.CompressedTexture("l1",false,11).enableFileMap().enableAssets());
					waterTex.addTexture(tex);
					l1Texture=waterTex;
					waterTex = new tordania.texture.MultibitmapTexture(
							new BitmapTexture("l2mask"));
		
					waterTex.addTexture(new tordania.texture.CompressedTexture("l2",false, 11).enableFileMap().enableAssets());
					waterTex.addTexture(tex);
					l2Texture=waterTex;
					waterTex = new tordania.texture.MultibitmapTexture(
							new BitmapTexture("l3mask"));
		
					waterTex.addTexture(new tordania.texture.CompressedTexture("l3",false,11).enableFileMap().enableAssets());
					waterTex.addTexture(tex);
					l3Texture=waterTex;
				}else{
					l1Texture=new tordania.texture.CompressedTexture("l1",false,11).enableFileMap().enableAssets();
					l2Texture=new tordania.texture.CompressedTexture("l2",false, 11).enableFileMap().enableAssets();
					l3Texture=new tordania.texture.CompressedTexture("l3",false, 11).enableFileMap().enableAssets();
				}
		
				waterTex = new tordania.texture.MultibitmapTexture(
						new BitmapTexture("l4mask"));
		
				waterTex.addTexture(new tordania.texture.CompressedTexture("l4",false,11).enableFileMap().enableAssets());
				waterTex.addTexture(tex);	
				l4Texture=waterTex;
			}
			// Four 16 by 16 land quads with culling off. The "waterlands" material goes only on
			// quads whose texture is masked: portrait and full detail for lands 1 to 3, and
			// portrait alone for land 4, since its texture is always masked in portrait.
			sprite = new QuadMesh(16.0f, 16.0f, 1.0f, 1.0f, false);
			sprite.getMaterial().setTexture(l1Texture);
			sprite.getFlags().depthTestEnabled=false;
			sprite.getFlags().cullDisabled=true;
			sprite.getFlags().clearHostCopies();
			if(WaterfallLevel.isPortrait() && !isLowDetail()){
				sprite.getMaterial().setTextureByName("waterlands");
			}
			namedSprites.put("land1", sprite);

			sprite = new QuadMesh(16.0f, 16.0f, 1.0f, 1.0f, false);
			sprite.getMaterial().setTexture(l2Texture);
			sprite.getFlags().depthTestEnabled=false;
			sprite.getFlags().cullDisabled=true;
			sprite.getFlags().clearHostCopies();
			if(WaterfallLevel.isPortrait() && !isLowDetail()){
				sprite.getMaterial().setTextureByName("waterlands");
			}
			namedSprites.put("land2", sprite);
			
			sprite = new QuadMesh(16.0f, 16.0f, 1.0f, 1.0f, false);
			sprite.getMaterial().setTexture(l3Texture);
			sprite.getFlags().depthTestEnabled=false;
			sprite.getFlags().cullDisabled=true;
			sprite.getFlags().clearHostCopies();
			if(WaterfallLevel.isPortrait() && !isLowDetail()){
				sprite.getMaterial().setTextureByName("waterlands");
			}
			namedSprites.put("land3", sprite);
			
			sprite = new QuadMesh(16.0f, 16.0f, 1.0f, 1.0f, false);
			sprite.getMaterial().setTexture(l4Texture);
			sprite.getFlags().depthTestEnabled=false;
			sprite.getFlags().cullDisabled=true;
			sprite.getFlags().clearHostCopies();
			if(WaterfallLevel.isPortrait()){
				sprite.getMaterial().setTextureByName("waterlands");
			}
			namedSprites.put("land4", sprite);
			
			// modelli l6_1 e l5_3
			tex = new tordania.texture.CompressedTexture("l6", true,11).enableFileMap().enableAssets();
			tex.setBatching(true);
			Renderable rock=builder.buildModel(builder.readModelData("l6_1",false),false,true);
			rock.getMaterial().setTexture(tex);
			rock.getFlags().clearHostCopies();
			namedSprites.put("land6", rock);
			
			rock=builder.buildModel(builder.readModelData("l5_3",false),false,true);
			rock.getMaterial().setTexture(tex);
			rock.getFlags().clearHostCopies();
			namedSprites.put("land5", rock);
			// Set only once all land quads and rocks are stored.
			loaded[2] = true;
			break;

		// mondo
		case 3:
			// edifici del mondo: e' necessario avere un atlas
			
			frames = buildingIds;
			int texId;
			// The texture name carries MaterialManager.scale as a suffix, so the asset chosen
			// follows that scale.
			tex = new tordania.texture.CompressedTexture("worldbuildings" + MaterialManager.scale,true).enableAssets();
			texId = AppContext.getTextures().addMaterial(tex);
			// Every building id goes through placeNode on a 1024 by 1024 atlas in 256 by 256
			// slots, so the placements follow the full id list. Ids 57, 58 and 59 are not stored
			// from this loop, because their own bitmap quads below replace them.
			AtlasPacker atlas=new AtlasPacker(1024, 1024);
			for (int i = 0; i < frames.length; i++) {
				sprite=new QuadMesh(0.9f, 0.9f, 1.0f, 1.0f, false);
				sprite.getMaterial().setTextureHandle(texId);
				sprite.getFlags().depthTestEnabled=false;
				atlas.placeNode(sprite, 256, 256);
				if(frames[i]!=57 && frames[i]!=58 && frames[i]!=59){
					sprites.put(frames[i], sprite);
				}
			}
			
			// Key 3 holds the world building atlas texture.
			textureIds.put(3, texId);
			
			
			// The base ids 57, 58, 59, 142 and 145 get standalone BitmapTexture quads. These are
			// the nodes that createSprite shares across their alias ids.
			QuadMesh buildingsq1=new QuadMesh(0.9f, 0.9f, 1.0f, 1.0f, false);
			buildingsq1.getMaterial().setTexture(new BitmapTexture("b57",false, false));
			buildingsq1.getFlags().depthTestEnabled=false;
			buildingsq1.getFlags().clearHostCopies();
			sprites.put(57, buildingsq1);
			
			buildingsq1=new QuadMesh(0.9f, 0.9f, 1.0f, 1.0f, false);
			buildingsq1.getMaterial().setTexture(new BitmapTexture("b58",false, false));
			buildingsq1.getFlags().depthTestEnabled=false;
			buildingsq1.getFlags().clearHostCopies();
			sprites.put(58, buildingsq1);
			
			buildingsq1=new QuadMesh(0.9f, 0.9f, 1.0f, 1.0f, false);
			buildingsq1.getMaterial().setTexture(new BitmapTexture("b59",false, false));
			buildingsq1.getFlags().depthTestEnabled=false;
			buildingsq1.getFlags().clearHostCopies();
			sprites.put(59, buildingsq1);
			
			buildingsq1=new QuadMesh(0.9f, 0.9f, 1.0f, 1.0f, false);
			buildingsq1.getMaterial().setTexture(new BitmapTexture("b142",false, false));
			buildingsq1.getFlags().depthTestEnabled=false;
			buildingsq1.getFlags().clearHostCopies();
			sprites.put(142, buildingsq1);
			
			buildingsq1=new QuadMesh(0.9f, 0.9f, 1.0f, 1.0f, false);
			buildingsq1.getMaterial().setTexture(new BitmapTexture("b145",false,  false));
			buildingsq1.getFlags().depthTestEnabled=false;
			buildingsq1.getFlags().clearHostCopies();
			sprites.put(145, buildingsq1);
			
			// texture wh
			
			tex = new tordania.texture.CompressedTexture("wh", true,10);
			texId=AppContext.getTextures().addMaterial(tex);
			atlas=new AtlasPacker(512,512);
			textureIds.put(6, texId);
			
			QuadMesh quad=new QuadMesh(.9f, .9f, 1.0f, 1.0f, false);
			quad.getMaterial().setTextureHandle(texId);
			sprites.put(85, quad);
			quad.getFlags().depthTestEnabled=false;
			atlas.placeNode(quad, 256, 256);
			
			quad=new QuadMesh(.9f, .9f, 1.0f, 1.0f, false);
			quad.getMaterial().setTextureHandle(texId);
			sprites.put(87, quad);
			quad.getFlags().depthTestEnabled=false;
			atlas.placeNode(quad, 256, 256);
			
			quad=new QuadMesh(.9f, .9f, 1.0f, 1.0f, false);
			quad.getMaterial().setTextureHandle(texId);
			sprites.put(89, quad);
			quad.getFlags().depthTestEnabled=false;
			atlas.placeNode(quad, 256, 256);

			quad=new QuadMesh(.9f, .9f, 1.0f, 1.0f, false);
			quad.getMaterial().setTextureHandle(texId);
			sprites.put(108, quad);
			quad.getFlags().depthTestEnabled=false;
			atlas.placeNode(quad, 256, 256);
			
			
			// The shield back and front are 1 by 1 named quads with textures set by name.
			quad=new QuadMesh(1.0f, 1.0f, 1.0f, 1.0f, null, false, true);
			quad.getFlags().depthTestEnabled=false;
			quad.getMaterial().setTextureName("shieldback");
			namedSprites.put("shieldBack", quad);
			
			quad=new QuadMesh(1.0f, 1.0f, 1.0f, 1.0f, null, false, true);
			quad.getFlags().depthTestEnabled=false;
			quad.getMaterial().setTextureName("shieldfront");
			namedSprites.put("shieldFront", quad);
			
			

			// colori giocatori
			GroupTexture jtex=new GroupTexture(512,512);

			QuadMesh redBack=new QuadMesh(1.0f, 1.1f, 1.0f, 1.0f, null, false, true);
			redBack.getFlags().depthTestEnabled=false;
			redBack.getMaterial().setTextureName("predback");
			jtex.addSprite(redBack);
		
			QuadMesh redFront=new QuadMesh(1.0f, 1.1f, 1.0f, 1.0f, null, false, true);
			redFront.getFlags().depthTestEnabled=false;
			redFront.getMaterial().setTextureName("predfront");
			jtex.addSprite(redFront);
		
			QuadMesh blueBack=new QuadMesh(1.0f, 1.1f, 1.0f, 1.0f, null, false, true);
			blueBack.getFlags().depthTestEnabled=false;
			blueBack.getMaterial().setTextureName("pblueback");
			jtex.addSprite(blueBack);
		
			QuadMesh blueFront=new QuadMesh(1.0f,1.1f, 1.0f, 1.0f, null, false, true);
			blueFront.getFlags().depthTestEnabled=false;
			blueFront.getMaterial().setTextureName("pbluefront");
			jtex.addSprite(blueFront);
			
			namedSprites.put("predback", redBack);
			namedSprites.put("predfront", redFront);
			namedSprites.put("pblueback", blueBack);
			namedSprites.put("pbluefront", blueFront);
			
			texId=AppContext.getTextures().addMaterial(jtex);
			textureIds.put(4, texId);
			
			// Plain 0.9 quads for ids 138 and 139, with textures set by name.
			quad=new QuadMesh(0.9f, 0.9f, 1.0f, 1.0f, null, false, true);
			quad.getFlags().depthTestEnabled=false;
			quad.getMaterial().setTextureName("b138");
			sprites.put(138, quad);

			quad=new QuadMesh(0.9f, 0.9f, 1.0f, 1.0f, null, false, true);
			quad.getFlags().depthTestEnabled=false;
			quad.getMaterial().setTextureName("b139");
			sprites.put(139, quad);
			
			
			// castelli in oro
			tex = new tordania.texture.CompressedTexture("goldcastles", true,10).enableAssets();
			atlas=new AtlasPacker(512,512);
			
			quad=new QuadMesh(0.9f, 0.9f, 1.0f, 1.0f, null, false, true);
			atlas.placeNode(quad, 256, 256);
			
			atlas.placeNode(quad, 256, 256);
			atlas.placeNode(quad, 256, 256);
			
			quad=new QuadMesh(1.0f, 1.0f, 1.0f, 1.0f, null, false, true);
			quad.getFlags().depthTestEnabled=false;
			atlas.placeNode(quad, 256, 256);
			namedSprites.put("gg59", quad);

			texId=AppContext.getTextures().addMaterial(tex);
			textureIds.put(7, texId);
			
			// castello in oro
			quad=new QuadMesh(0.9f, 0.9f, 1.0f, 1.0f, null, false, true);
			quad.getFlags().depthTestEnabled=false;
			quad.getMaterial().setTextureName("g57");
			quad.getFlags().clearHostCopies();
			namedSprites.put("g57", quad);
			
			quad=new QuadMesh(0.9f, 0.9f, 1.0f, 1.0f, null, false, true);
			quad.getFlags().depthTestEnabled=false;
			quad.getMaterial().setTextureName("g58");
			quad.getFlags().clearHostCopies();
			namedSprites.put("g58", quad);
			
			quad=new QuadMesh(0.9f, 0.9f, 1.0f, 1.0f, null, false, true);
			quad.getFlags().depthTestEnabled=false;
			quad.getMaterial().setTextureName("g59");
			quad.getFlags().clearHostCopies();
			namedSprites.put("g59", quad);

			quad=new QuadMesh(1.0f, 1.0f, 1.0f, 1.0f, null, false, true);
			quad.getFlags().depthTestEnabled=false;
			quad.getMaterial().setTextureName("g142");
			quad.getFlags().clearHostCopies();
			namedSprites.put("g142", quad);
			
			quad=new QuadMesh(1.0f, 1.0f, 1.0f, 1.0f, null, false, true);
			quad.getFlags().depthTestEnabled=false;
			quad.getMaterial().setTextureName("g145");
			quad.getFlags().clearHostCopies();
			namedSprites.put("g145", quad);

			quad=new QuadMesh(1.0f, 1.0f, 1.0f, 1.0f, null, false, true);
			quad.getFlags().depthTestEnabled=false;
			quad.getMaterial().setTextureName("b148");
			quad.getFlags().clearHostCopies();
			sprites.put(148, quad);
			
			// frames di oggetti mondo
			tex = new tordania.texture.CompressedTexture("worldobjects" + MaterialManager.scale,true).enableAssets();
			texId = AppContext.getTextures().addMaterial(tex);
			atlas=new AtlasPacker(1024, 1024);
			int k = 1;
			for (int i = 0; i < 15; ++i) {
				sprite=new QuadMesh(0.9f, 0.9f, 1.0f, 1.0f, false);
				sprite.getFlags().depthTestEnabled=false;
				sprite.getMaterial().setTextureHandle(texId);
				namedSprites.put("object" + k, sprite);
				atlas.placeNode(sprite, 256, 256);
				k++;
			}

			textureIds.put(5, texId);
			
			// MapOverlay loads its textures before the rank quads are made.
			MapOverlay.loadTextures();
			// Thirteen 0.27 quads, "worldrank1" to "worldrank13", each with its own texture name.
			for(int i=1;i<=13;i++){
				QuadMesh rankNode = new QuadMesh(0.27f,
						0.27f, 1.0f, 1.0f, false);
				rankNode.getFlags().depthTestEnabled=false;
				rankNode.getMaterial().setTextureName("worldrank"+i);
				namedSprites.put("worldrank"+i, rankNode);
			}
			
			
			// Set only after the world group has fully built.
			loaded[3] = true;
			break;

		}

	}

	public int getTextureId(int group) {
		// Returns the handle stored for group. For a key with no entry, get returns null, and
		// unboxing null throws a NullPointerException, which the catch turns into the fallback.
		// Groups 1 and 2 then build and register a "castlebuildings" or "landsbuildings" texture
		// and store its handle, so later calls return straight from the map. Any other group
		// returns -1. The exception is printed and logged every time the fallback runs.
		tordania.texture.CompressedTexture tex;
		String resource = null;
		int texId = -1;

		try {
			texId = (Integer) textureIds.get(group) ;
			return texId;
		} catch (Exception e) {
			e.printStackTrace();
			ErrorFile.logger.log(e);
			switch (group) {
			case 1:
				resource = "castlebuildings";
				break;
			case 2:
				resource = "landsbuildings";
				break;
			default:
				return -1;
			}

			tex = new tordania.texture.CompressedTexture(resource, true,12);
			texId = AppContext.getTextures().addMaterial(tex);
			if (AppContext.getTextures().highQuality) {
				tex.setHighQuality(true);
			}
			// Storing the handle makes this fallback a one-time cost per group.
			textureIds.put(group, texId);
		}

		return texId;
	}

	public void initLandSprites() {
		// Builds atlas-backed quads that all share one "landsbuildings" texture (with a separate
		// alpha resource): the 21 ground ids at tileScale size, six tower elements (370 to 375) at
		// 0.8 times that size, and the build and destroy progress quads. placeNode is called in
		// that same order. The handle is stored under key 2, and the ids and names overwrite those
		// from initProgressSprites.
		if(!prepared){
			// registra gli oggetti ed i terreni del livello
			tordania.texture.CompressedTexture tex;

			QuadMesh sprite = null;
			float size=WaterfallLevel.tileScale;
			
			int[] bids={5, 6, 7, 8, 9,
					14, 16,
					26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36,
					52, 54, 55};

			int texId = -1;
			tex = new tordania.texture.CompressedTexture("landsbuildings", 
					"landsbuildings_alpha",12,12).enableFileMap().enableAssets();
			// The high-quality setting is copied from the texture manager before the texture is
			// registered.
			if (AppContext.getTextures().highQuality) {
				tex.setHighQuality(true);
			}
			texId =AppContext.getTextures().addMaterial(tex);
			AtlasPacker atlas=new AtlasPacker();
			for(int i=0;i<bids.length;i++){ 
				sprite=new QuadMesh(size,size, 1.0f, 1.0f, false);
				sprite.getMaterial().setTextureHandle(texId);
				sprite.getFlags().depthTestEnabled=false;
				sprites.put(bids[i], sprite);
				atlas.placeNode(sprite, 256, 256);
			}
			// texture elementi torri
			for(int i=370;i<376;i++){ 
				sprite=new QuadMesh(0.8f*size,0.8f*size, 1.0f, 1.0f, false);
				sprite.getMaterial().setTextureHandle(texId);
				sprite.getFlags().depthTestEnabled=false;
				sprites.put(i, sprite);
				atlas.placeNode(sprite, 256, 256);
			}

			QuadMesh spriteProgrBuild=new QuadMesh(size,size, 1.0f, 1.0f, false);
			spriteProgrBuild.getMaterial().setTextureHandle(texId);
			spriteProgrBuild.getFlags().depthTestEnabled=false;
			namedSprites.put("progrbuild2d", spriteProgrBuild);
			atlas.placeNode(spriteProgrBuild, 256, 256);
			
			QuadMesh spriteProgrDestr=new QuadMesh(size,size, 1.0f, 1.0f, false);
			spriteProgrDestr.getMaterial().setTextureHandle(texId);
			spriteProgrDestr.getFlags().depthTestEnabled=false;
			namedSprites.put("progrdestr2d", spriteProgrDestr);
			atlas.placeNode(spriteProgrDestr, 256, 256);
			
			textureIds.put(2, texId);
		}
	}


	public SceneNode getSprite(int id) {
		// Sends ids 101 to 125, 140 and 142 to 147 through createSprite, and reads every other id
		// straight from the map, which gives null if that id has not been loaded. For example,
		// getSprite(143) returns the node stored under 142, getSprite(110) returns the node under
		// 57, and getSprite(126) returns the BeamEffect.
		if ((id > 100 && id < 126) || id == 140 || (id >= 142 && id <= 147)) {
			return createSprite(id);
		} else {
			return (SceneNode)sprites.get(id);
		}
	}

	public void registerAtlasTextures() {
		// tende
		AppContext.getTextures().addMaterial(new BitmapTexture("atent0"));
		AppContext.getTextures().addMaterial(new BitmapTexture("atent1"));
		AppContext.getTextures().addMaterial(new BitmapTexture("atent2"));
		AppContext.getTextures().addMaterial(new BitmapTexture("atentmy"));

		AppContext.getTextures().addMaterial(new BitmapTexture("atentshine1"));
		AppContext.getTextures().addMaterial(new BitmapTexture("atentshine2"));
		AppContext.getTextures().addMaterial(new BitmapTexture("atentshinemy"));

		AppContext.getTextures().addMaterial(new BitmapTexture("atentflag0"));
		AppContext.getTextures().addMaterial(new BitmapTexture("atentflag1"));
		AppContext.getTextures().addMaterial(new BitmapTexture("atentflag2"));

		// selezione
		AppContext.getTextures().addMaterial(new BitmapTexture("aselectempty"));
		AppContext.getTextures().addMaterial(new BitmapTexture("aselectmy"));
		AppContext.getTextures().addMaterial(new BitmapTexture("aselectattack"));
		AppContext.getTextures().addMaterial(new BitmapTexture(
				"aselectedslot"));
		AppContext.getTextures().addMaterial(new BitmapTexture(
				"aselect"));

		// clock
		AppContext.getTextures().addMaterial(new BitmapTexture("aclock0"));
		AppContext.getTextures().addMaterial(new BitmapTexture("aclock1"));
		AppContext.getTextures().addMaterial(new BitmapTexture("aclock2"));
		AppContext.getTextures().addMaterial(new BitmapTexture("aclock3"));
		AppContext.getTextures().addMaterial(new BitmapTexture("aclock4"));


		// accampamento
		AppContext.getTextures().addMaterial(new tordania.texture.CompressedTexture(
				"acampback",false,12).enableAssets().enableFileMap());
		AppContext.getTextures().addMaterial(new tordania.texture.CompressedTexture(
				"acampbase", true,12).enableAssets().enableFileMap());

		AppContext.getTextures().addMaterial(new BitmapTexture("tumbleweed0"));
		AppContext.getTextures().addMaterial(new BitmapTexture("tumbleweed1"));

		AppContext.getTextures().addMaterial(new BitmapTexture("acampcageback"));
		AppContext.getTextures().addMaterial(new BitmapTexture("acampcagefront"));
   
		AppContext.getTextures().addMaterial(new tordania.texture.CompressedTexture(
				"acampfrontright", true, 10).enableAssets());
     
		AppContext.getTextures().addMaterial(new tordania.texture.CompressedTexture(
				"acampfrontleft", true,11).enableAssets().enableFileMap());

		// accampamento: vento
		tordania.texture.CompressedTexture campWind=new tordania.texture.CompressedTexture(
				"acampwind",true,12).enableAssets().enableFileMap();
		// Batching is switched on before the wind texture is registered.
		campWind.setBatching(true);
		AppContext.getTextures().addMaterial(campWind);

		// cripta
		AppContext.getTextures().addMaterial(new tordania.texture.CompressedTexture(
				"acryptback",false,12).enableAssets().enableFileMap());
		AppContext.getTextures().addMaterial(new tordania.texture.CompressedTexture(
				"acryptbase",true,12).enableAssets().enableFileMap());
		// This front uses the two-resource form with a separate alpha resource, like the adale,
		// treasury and lava textures below.
		AppContext.getTextures().addMaterial(new tordania.texture.CompressedTexture(
				"acryptfront",
						"acryptfront_alpha",12,12).enableAssets().enableFileMap());
 
		// cripta scura
		AppContext.getTextures().addMaterial(new tordania.texture.CompressedTexture(
				"acryptbackdark",false,12).enableAssets().enableFileMap());
		AppContext.getTextures().addMaterial(new tordania.texture.CompressedTexture(
				"acryptbasedark", true,12).enableAssets().enableFileMap());
		AppContext.getTextures().addMaterial(new tordania.texture.CompressedTexture(
				"acryptfrontdark", true, 12).enableAssets().enableFileMap());
 
  // cripta: nebbie
     AppContext.getTextures().addMaterial(new tordania.texture.CompressedTexture(
    		 "acryptfog1", true,11).enableAssets().enableFileMap());
     AppContext.getTextures().addMaterial(new tordania.texture.CompressedTexture(
    		 "acryptfog2", true,11).enableAssets().enableFileMap());
   
   AppContext.getTextures().addMaterial(new tordania.texture.CompressedTexture("adaleface4", true, 9).enableAssets());

     // adale
     AppContext.getTextures().addMaterial(new tordania.texture.CompressedTexture(
		 "adaleback", false,12).enableAssets().enableFileMap());
     AppContext.getTextures().addMaterial(new tordania.texture.CompressedTexture(
		 "adalebase", "adalebase_alpha", 12,12).enableAssets().enableFileMap());
     // radici frontali
     AppContext.getTextures().addMaterial(new tordania.texture.CompressedTexture(
		 "adalefrontroot2",true, 10).enableAssets().enableFileMap());
     AppContext.getTextures().addMaterial(new tordania.texture.CompressedTexture(
		 "adalefrontroot1", true,10).enableAssets().enableFileMap());
     // adale: parti frontali
     AppContext.getTextures().addMaterial(new tordania.texture.CompressedTexture(
		 "adalefrontleft", "adalefrontleft_alpha", 11,11).enableAssets().enableFileMap());
     AppContext.getTextures().addMaterial(new tordania.texture.CompressedTexture(
		 "adalefrontright", "adalefrontright_alpha", 11,11).enableAssets().enableFileMap());
     AppContext.getTextures().addMaterial(new tordania.texture.CompressedTexture(
		 "adalefronttop", true,11).enableAssets().enableFileMap());
     AppContext.getTextures().addMaterial(new tordania.texture.CompressedTexture(
		 "adalefrontroots", true,11).enableAssets());

   // elementi albero in lava
     AppContext.getTextures().addMaterial(new tordania.texture.CompressedTexture(
		 "adalelavatree2", "adalelavatree2_alpha", 9,9).enableAssets());
     AppContext.getTextures().addMaterial(new tordania.texture.CompressedTexture(
		 "adalelavatree3", "adalelavatree3_alpha", 9,9).enableAssets());
     AppContext.getTextures().addMaterial(new tordania.texture.CompressedTexture(
		 "adalelavatree4", "adalelavatree4_alpha", 9,9).enableAssets());
     AppContext.getTextures().addMaterial(new tordania.texture.CompressedTexture(
		 "adalelavatree5", "adalelavatree5_alpha", 9,9).enableAssets());
     AppContext.getTextures().addMaterial(new tordania.texture.CompressedTexture(
		 "adalelavatree6", "adalelavatree6_alpha", 9,9).enableAssets());

     // radici in lava
     AppContext.getTextures().addMaterial(new tordania.texture.CompressedTexture(
		 "adalelavaroot1", "adalelavaroot1_alpha",9,9).enableAssets());
     AppContext.getTextures().addMaterial(new tordania.texture.CompressedTexture(
		 "adalelavaroot2", "adalelavaroot2_alpha",9,9).enableAssets());
     AppContext.getTextures().addMaterial(new tordania.texture.CompressedTexture(
		 "adalelavaroot3", "adalelavaroot3_alpha",9,9).enableAssets());
     AppContext.getTextures().addMaterial(new tordania.texture.CompressedTexture(
		 "adalelavaroot4", "adalelavaroot4_alpha",9,9).enableAssets());
     AppContext.getTextures().addMaterial(new tordania.texture.CompressedTexture(
		 "adalelavaroot5", "adalelavaroot5_alpha",9,9).enableAssets());
     
   // lava
     AppContext.getTextures().addMaterial(new tordania.texture.CompressedTexture(
		 "adalelava1",  "adalelava1_alpha",10,10).enableAssets().enableFileMap());      
     AppContext.getTextures().addMaterial(new tordania.texture.CompressedTexture(
		 "adalelava2",  "adalelava2_alpha",10,10).enableAssets().enableFileMap());
     AppContext.getTextures().addMaterial(new tordania.texture.CompressedTexture(
		 "adalelava3",  "adalelava3_alpha",10,10).enableAssets().enableFileMap());
     
     // fortezza: base e corde
     AppContext.getTextures().addMaterial(new tordania.texture.CompressedTexture(
    		 "afortback",false,12).enableAssets().enableFileMap());
     AppContext.getTextures().addMaterial(new tordania.texture.CompressedTexture(
    		 "afortbase", true,12).enableAssets().enableFileMap());
     AppContext.getTextures().addMaterial(new BitmapTexture("afortrope1"));
     AppContext.getTextures().addMaterial(new BitmapTexture("afortrope2"));
     AppContext.getTextures().addMaterial(new BitmapTexture("afortrope3"));
     AppContext.getTextures().addMaterial(new BitmapTexture("afortrope4"));
     
     // fortezza: uccelli, angoli e luce
     AppContext.getTextures().addMaterial(new tordania.texture.CompressedTexture(
    		 "afortbirds1", true, 9).enableAssets());
     AppContext.getTextures().addMaterial(new tordania.texture.CompressedTexture(
    		 "afortbirds2", true, 9).enableAssets());
     AppContext.getTextures().addMaterial(new tordania.texture.CompressedTexture(
    		 "afortbotleft",true, 10).enableAssets());
     AppContext.getTextures().addMaterial(new tordania.texture.CompressedTexture(
    		 "afortbotright",  true,10).enableAssets());
     AppContext.getTextures().addMaterial(new tordania.texture.CompressedTexture(
    		 "aforttopleft", true,10));
     AppContext.getTextures().addMaterial(new tordania.texture.CompressedTexture(
    		 "aforttopright", true,10));
     AppContext.getTextures().addMaterial(new tordania.texture.CompressedTexture(
    		 "afortlight", true,11).enableAssets().enableFileMap());
     
     // tesoro: base e frontale
     AppContext.getTextures().addMaterial(new tordania.texture.CompressedTexture(
    		 "atreasuryback",false, 12).enableAssets().enableFileMap());
     AppContext.getTextures().addMaterial(new tordania.texture.CompressedTexture(
    		 "atreasurybase", true,12).enableAssets().enableFileMap());
     AppContext.getTextures().addMaterial(new tordania.texture.CompressedTexture(
    		 "atreasuryfront","atreasuryfront_alpha",12,12).enableAssets().enableFileMap());
     
     AppContext.getTextures().addMaterial(new tordania.texture.CompressedTexture(
    		 "atreasurybacklight0", true,10).enableAssets().enableFileMap());
     AppContext.getTextures().addMaterial(new tordania.texture.CompressedTexture(
    		 "atreasurybacklight1", true,10).enableAssets().enableFileMap());
     AppContext.getTextures().addMaterial(new tordania.texture.CompressedTexture(
    		 "atreasurybacklight2", true, 8).enableAssets());
     AppContext.getTextures().addMaterial(new tordania.texture.CompressedTexture(
    		 "atreasurybacklight3", true,9).enableAssets());
     
     AppContext.getTextures().addMaterial(new tordania.texture.CompressedTexture(
    		 "atreasurybaselight0", true,11).enableAssets().enableFileMap());
     AppContext.getTextures().addMaterial(new tordania.texture.CompressedTexture(
    		 "atreasurybaselight1", true,11).enableAssets().enableFileMap());
     
     AppContext.getTextures().addMaterial(new tordania.texture.CompressedTexture(
    		 "atreasuryshine", true,12).enableAssets().enableFileMap());
     AppContext.getTextures().addMaterial(new BitmapTexture("atreasuryblink"));
	}

	public int resolveAlias(int objectId) {
		// Maps variant ids to their base id: 109/110 to 57, 112/113 to 58, 115/116 to 59, 143/144
		// to 142, and 146/147 to 145. Every other id comes back unchanged. For example, 111 and
		// 117 stay as they are, even though createSprite shares the nodes of 108 and 117 for them.
		switch (objectId) {
		case 109:
		case 110:
			objectId = 57;
			break;
		case 112:
		case 113:
			objectId = 58;
			break;
		case 115:
		case 116:
			objectId = 59;
			break;
		case 143:
		case 144:
			objectId = 142;
			break;
		case 146:
		case 147:
			objectId = 145;
			break;
		default:
			break;
		}

		return objectId;
	}

	
	public int[] getGroundIds() {
		return groundIds;
	}

	public void loadAll() {
		// Registers the atlas textures and then builds groups 1, 2 and 3 in order. A failure stops
		// the remaining steps; it is logged and printed but not rethrown, so the loaded flags show
		// which groups finished.
		try{
			registerAtlasTextures();
			loadGroup(1);
			loadGroup(2);
			loadGroup(3);
		}catch(Exception e){
			ErrorFile.logger.log(e);
			e.printStackTrace();
		}
	}

}
