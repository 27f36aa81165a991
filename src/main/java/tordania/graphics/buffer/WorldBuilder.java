/*
 * Builds the world's scene objects. Each method takes sprites from a SpriteCatalog or builds
 * meshes, particles and textures, then sets shader ids from AppContext's shader registry,
 * transforms and MeshRenderer flags. It then registers the objects with a Scene through addObject
 * or addSecondary. createLandscape is the longest path: it places models around an offset and
 * calls addWaterfall, createWater and createRiverWater in turn. createWaterFog,
 * createTexturedQuad, createWorldMask, createLandPick, positionClouds and createPosition return
 * objects without adding them to any scene.
 */
package tordania.graphics.buffer;

import tordania.core.AppContext;
import tordania.camera2.Device;
import tordania.effect.Renderable;
import tordania.hud.CloudLayer;
import tordania.hud.FountainGroup;
import tordania.hud.FrameAnimation2;
import tordania.hud.KingAnimation;
import tordania.hud.RotatingMill;
import tordania.hud.PickCursor;
import tordania.hud.PickCircle;
import tordania.g.mesh.QuadMesh;
import tordania.effect2.DualSprite;
import tordania.effect2.VelocityMotion;
import tordania.effect2.PathMotion;
import tordania.math.Axis;
import tordania.io.ModelData;
import tordania.io.ModelLoader;
import tordania.particles.SpreadParticles;
import tordania.particles.WaterfallParticles;
import tordania.scene.Scene;
import tordania.scene.WaterfallLevel;
import tordania.texture.BitmapTexture;
import tordania.texture.CompressedTexture;
import tordania.texture.MaskedTexture;
import tordania.transform.EulerTransform;
import tordania.transform.PointRotationY;

public class WorldBuilder {

	/**
	 * Each side is 1.2 times maskScale, so 10 gives 12. The square starts hidden with culling off,
	 * sits at height 0.13, uses the "picksquare" texture and is added as a secondary object.
	 */
	public PickCircle createPickSquare(float maskScale,SpriteCatalog cat,Scene scene) {
		float dimension=maskScale*1.2f;
		PickCircle square=new PickCircle(dimension,dimension);
		MeshRenderer flags=square.getFlags();
		flags.cullDisabled=true;
		square.getMaterial().setVisible(false);
			
		square.setTransform(new PointRotationY(0f,0.13f,0f,0f));
		square.getMaterial().setTextureName("picksquare"); 
		
		// As in the other builders here, clearHostCopies comes after every flag, texture and
		// transform is set and before the scene receives the node.
		flags.clearHostCopies();
		scene.addSecondary(square);

		return square;
	}
	
	/**
	 * Builds a 30 by 30 quad with texture arguments of 15, half the size, and configures it
	 * through setupMaskedTexture; the caller must add it to a scene.
	 */
	public Renderable createTexturedQuad(MaskedTexture maskTexture,String shaderName) {
		float maskScale=30.0f;
		float textureScale=maskScale/2.0f;
		QuadMesh quad=new QuadMesh(maskScale,maskScale,textureScale,textureScale,null,false,true);
		setupMaskedTexture(quad, maskTexture,shaderName);
		return quad;
	}

	
	/**
	 * Builds 100 particles with the "waterstone" shader. Their size is 0.025 times
	 * Device.getMaxScreenSize(), so 800 gives 20, and their texture handle comes from
	 * scene.handleStateChange(). They are placed 0.4 and 0.29 off (x, y) at height 3, with a last
	 * transform argument of -130, and added as a secondary.
	 */
	public SpreadParticles createWater(float x,float y,WaterfallLevel scene) {
		int particleCount=100;
		PointRotationY location=null;
		SpreadParticles water=new SpreadParticles(particleCount,false);
		
			water.getMaterial().shaderId=AppContext.getShaders().getShaderId("waterstone");
			// setModel receives the shader object for the id assigned just above, so the id must
			// be set first.
			water.setModel(AppContext.getShaders().getShader(water.getMaterial().shaderId));
			
			
			water.getMaterial().setVisible(true);
			float introPlacement=Device.getMaxScreenSize()*0.025f;
			water.setSize(introPlacement);
			water.getFlags().depthTestEnabled=false;
			water.getMaterial().setTextureHandle(scene.handleStateChange());
			
			location=new PointRotationY(0.4f+x,3f,0.29f+y,-130f);
			
			water.setTransform(location);
			water.getFlags().clearHostCopies();
			scene.addSecondary(water);
			return water;
	}

	/**
	 * Sets the masked texture, the named shader and zero transform arguments, with culling on and
	 * depth testing off.
	 */
	private void setupMaskedTexture(QuadMesh quad,MaskedTexture maskTexture,String shaderName) {
		quad.getMaterial().setTexture(maskTexture);
		
		quad.getMaterial().shaderId=AppContext.getShaders().getShaderId(shaderName);
		MeshRenderer flags=quad.getFlags();
	
		quad.setTransform(new PointRotationY(0f,0f,0f,0f));
		flags.cullDisabled=false;
		flags.depthTestEnabled=false; 
	}
	
	
	/**
	 * Lays out one landscape block around (x, y). Two models offset only by (x, y) and scaled 1.05
	 * on the first and third axes go to addObject. Three more models take sprite "land6"'s
	 * transform. The waterfall, water particles, stone quad and river water follow, and three
	 * final models take sprite "land5"'s transform. Returns the particles from createWater.
	 */
	public SpreadParticles createLandscape(float x,float y,SpriteCatalog cat,WaterfallLevel scene) {
		
		SceneNode node=null;
		
		// Both textures are created once and shared by several models below, with batching on.
		BitmapTexture landNature=new BitmapTexture("landtree");
		landNature.setBatching(true);
		
		BitmapTexture landVegetation=new BitmapTexture("landbush");
		landVegetation.setBatching(true);
		
		ModelLoader loader=new ModelLoader();
		ModelData mesh=null;
		Renderable blend=null;
		
			mesh=loader.readModelData("landfir3",false);
			blend=loader.buildModel(mesh,false,true);
			blend.getMaterial().setTexture(landNature);
			blend.setTransform(new PointRotationY(x,0f,y,0));
			blend.getTransform().setScale(1.05f,1f,1.05f);
			blend.getFlags().depthTestEnabled=false;

			blend.getFlags().clearHostCopies();
			

			scene.addObject(blend);
			
			mesh=loader.readModelData("landbush3",false);
			blend=loader.buildModel(mesh,false,true);
			blend.getMaterial().setTexture(landVegetation);
			blend.setTransform(new PointRotationY(x,0f,y,0));
			blend.getTransform().setScale(1.05f,1f,1.05f);
			blend.getFlags().depthTestEnabled=false;
			
			blend.getFlags().clearHostCopies();
			scene.addObject(blend);
			
			// Throws ClassCastException if the catalog returns something other than a Renderable.
			node=(Renderable)cat.getNamedSprite("land6");
			node.setTransform(new PointRotationY(2.5f+x,1.5f,8.75f+y,0f));
			node.getMaterial().shaderId=AppContext.getShaders().getShaderId("etcalpha");
			scene.addSecondary(node);
			
			mesh=loader.readModelData("landtree2",false);
			blend=loader.buildModel(mesh,false,true);
			blend.getMaterial().setTexture(landNature);
			// Each model in this group is given node.getTransform(), so it is placed wherever
			// "land6" is placed.
			blend.setTransform(node.getTransform());
			blend.getFlags().depthTestEnabled=false;

			blend.getFlags().clearHostCopies();
			scene.addSecondary(blend);
		
			mesh=loader.readModelData("landfir2",false);
			blend=loader.buildModel(mesh,false,true);
			blend.getMaterial().setTexture(landNature);
			blend.setTransform(node.getTransform());
			blend.getFlags().depthTestEnabled=false;

			blend.getFlags().clearHostCopies();
			scene.addSecondary(blend);
			
			mesh=loader.readModelData("landbush2",false);
			blend=loader.buildModel(mesh,false,true);
			blend.getMaterial().setTexture(landVegetation);
			blend.setTransform(node.getTransform());
			blend.getFlags().depthTestEnabled=false;
			
			blend.getFlags().clearHostCopies();
			scene.addSecondary(blend);
		
			node=(Renderable)cat.getNamedSprite("land5");
			node.setTransform(new PointRotationY(x,3f,9.75f+y,0f));
			node.getMaterial().shaderId=AppContext.getShaders().getShaderId("etcalpha");
			scene.addSecondary(node);

			// The water point is offset 9.25 and 11 from the block origin; the water particles,
			// stone quad and river water all use it.
			float waterX=9.25f+x;
			float waterY=11f+y;
			// The waterfall is placed from the block origin (x, 2.17+y at height 3), not from the
			// water point.
			addWaterfall(x,y,cat,scene);
			SpreadParticles water=createWater(waterX,waterY,scene);
			
			
			QuadMesh quad=new QuadMesh(1.0f,1.0f,1.0f,1.0f,null,false,true);
			quad.getMaterial().setTextureName("stone");
			quad.getFlags().depthTestEnabled=false;
			quad.setTransform(new PointRotationY(waterX,3f,waterY,0f));

			quad.getFlags().clearHostCopies();
			scene.addSecondary(quad);

			// The return value is not kept; createRiverWater registers its particles with the
			// scene itself.
			createRiverWater(waterX, waterY, scene);
			
			mesh=loader.readModelData("landfir",false);
			blend=loader.buildModel(mesh,false,true);
			blend.getMaterial().setTexture(landNature);
			// node now refers to "land5", so these three models follow that sprite's transform.
			blend.setTransform(node.getTransform());
			blend.getFlags().depthTestEnabled=false;
		
			blend.getFlags().clearHostCopies();
			scene.addSecondary(blend);
			
			mesh=loader.readModelData("landtree",false);
			blend=loader.buildModel(mesh,false,true);
			blend.getMaterial().setTexture(landNature);
			blend.setTransform(node.getTransform());
			blend.getFlags().depthTestEnabled=false;
		
			blend.getFlags().clearHostCopies();
			scene.addSecondary(blend);
			
			mesh=loader.readModelData("landbush",false);
			blend=loader.buildModel(mesh,false,true);
			blend.getMaterial().setTexture(landVegetation);
			blend.setTransform(node.getTransform());
			blend.getFlags().depthTestEnabled=false;
			blend.getFlags().clearHostCopies();
			scene.addSecondary(blend);
			
			return water;
	}

	/**
	 * Builds 350 particles with the "waterfog" shader, sized 0.055 times the max screen size (800
	 * gives 44). They are placed 6.8 and 8.83 off the start point at height 3, with a last
	 * transform argument of 17. Not added to a scene.
	 */
	public WaterfallParticles createWaterFog(float initX, float initY, int textureHandle) {
		WaterfallParticles fog=new WaterfallParticles(350);
		fog.getMaterial().shaderId=AppContext.getShaders().getShaderId("waterfog");
		fog.setModel(AppContext.getShaders().getShader(fog.getMaterial().shaderId));
		fog.getMaterial().setVisible(true);
		fog.setSize(Device.getMaxScreenSize()*0.055f);
		fog.getFlags().depthTestEnabled=false;
		fog.getMaterial().setTextureHandle(textureHandle);
		fog.setTransform(new PointRotationY(6.8f+initX,3f,8.83f+initY,17f));
		fog.getFlags().clearHostCopies();
		return fog;
	}

	
	/**
	 * Places four tiles in a 2 by 2 grid at ±7.99 around (cameraX, cameraZ), so tile centres are
	 * 15.98 apart on each axis.
	 */
	public void placeLandTiles(float cameraX, float cameraZ, SpriteCatalog cat,Scene scene) {
		Renderable node=(Renderable)cat.getNamedSprite("land1");
		node.setTransform(new PointRotationY(-7.99f+cameraX,0f,-7.99f+cameraZ,0f));
		scene.addObject(node);
		node=(Renderable)cat.getNamedSprite("land2");
		node.setTransform(new PointRotationY(7.99f+cameraX,0f,-7.99f+cameraZ,0f));
		scene.addObject(node);
		node=(Renderable)cat.getNamedSprite("land3");
		node.setTransform(new PointRotationY(-7.99f+cameraX,0f,7.99f+cameraZ,0f));
		scene.addObject(node);
		node=(Renderable)cat.getNamedSprite("land4");
		node.setTransform(new PointRotationY(7.99f+cameraX,0f,7.99f+cameraZ,0f));
		scene.addObject(node);
	}
	
	/**
	 * Adds the castle pieces in a fixed order. Most pieces have blending switched off, the last
	 * two tree sets have it on, and two pieces are marked as having no normals.
	 */
	public void placeCastle(SpriteCatalog cat, Scene scene) {
		SceneNode node=null;
		
		// SCREEN CUTOUT
		node=(Renderable)cat.getNamedSprite("castleplane");
		node.getFlags().blendEnabled=false;
		node.getMaterial().shaderId=AppContext.getShaders().getShaderId("maskworld");
		node.setTransform(new PointRotationY(0f,0f,0f,0f));
		scene.addObject(node);
		
		// FIR TREES
		node=(Renderable)cat.getNamedSprite("firtree");
		node.getFlags().hasNormals=false;
		node.getFlags().blendEnabled=false;
		node.setTransform(new PointRotationY(0f,0f,0f,0f));
		scene.addObject(node);
		
		
		node=(Renderable)cat.getNamedSprite("skysphere");
		node.getFlags().hasNormals=false;
		node.getMaterial().shaderId=AppContext.getShaders().getShaderId("fog2d");
		node.getFlags().blendEnabled=false;
		
		// Lowers the sky sphere to -35. The VelocityMotion below turns it about the Y axis with
		// rate -0.001.
		node.setTransform(new PointRotationY(0f,-35f,0f,0f));		
	
		VelocityMotion sphereRotate=new VelocityMotion(Axis.Y,-0.001f);
		node.attach(sphereRotate);
		
		scene.addObject(node);

		node=cat.getNamedSprite("castlegrass");
		node.setTransform(new PointRotationY(-0.15f,0.06f,0.125f,0f));
		node.getTransform().setScale(0.99f);
		scene.addObject(node);
		
		node=(Renderable)cat.getNamedSprite("castlegrid");
		node.setTransform(new PointRotationY(0f,0.12f,0f,0f));
		scene.addObject(node);
		
		node=(Renderable)cat.getNamedSprite("millbase");
		node.setTransform(new PointRotationY(0f,0.075f,-12f,90f));
		node.getFlags().blendEnabled=false;
		scene.addObject(node);
		
		// The mill is cast to RotatingMill and placed with an EulerTransform whose fifth argument
		// is 180, rather than a PointRotationY.
		RotatingMill mill=(RotatingMill)cat.getNamedSprite("mill");
		
		mill.setTransform(new EulerTransform(0f,1.825f,-11.25f,0f,180f,0f));
		scene.addObject(mill);
		
		
		// The three tree sets keep whatever transform the catalog gave them.
		node=(Renderable)cat.getNamedSprite("trees");
		node.getFlags().blendEnabled=false;
		scene.addObject(node);
		
		node=(Renderable)cat.getNamedSprite("trees1");
		node.getFlags().blendEnabled=true;
		scene.addObject(node);
		
		node=(Renderable)cat.getNamedSprite("trees2");
		node.getFlags().blendEnabled=true;
		scene.addObject(node);
	}

	/**
	 * The size and mask arguments are not used apart from size. The cursor is 1.925 times size,
	 * e.g. 10 gives 19.25. It starts hidden (like the large board's framed cursor) with its
	 * buffers uploaded (update), and it is never added to a scene.
	 */
	public PickCursor createLandPick(float size,float mask,SpriteCatalog cat,Scene scene) {
		float dimension=size*1.925f;
	
		PickCursor pickLands=new PickCursor(dimension,dimension);
		pickLands.setTextureHandles(AppContext.getTextures().getOrCreateId("picklandsback"), AppContext.getTextures().getOrCreateId("picklandsfront"));
		pickLands.setShaderName("landspick");
		pickLands.hide();
		pickLands.update();
		return pickLands;
	}

	/**
	 * Places the cloud layer at (-20, y, 0) and returns it without adding it to the scene.
	 */
	public CloudLayer positionClouds(float y,SpriteCatalog cat,Scene scene) {
		// SCREEN CLOUDS
		CloudLayer clouds=(CloudLayer)cat.getNamedSprite("clouds");
		clouds.setTransform(new PointRotationY(-20f,y,0f,0f));
		
		return clouds;
	}

	/**
	 * Matches createWater except for three points. The particle flag is true. The size is 0.015
	 * times the max screen size (800 gives 12). The particles are registered with both
	 * addSecondary and addObject.
	 */
	public SpreadParticles createRiverWater(float x, float y,WaterfallLevel scene) {
		int particleCount=100;
		PointRotationY location=null;
		SpreadParticles water=new SpreadParticles(particleCount,true);
	

		water.getMaterial().shaderId=AppContext.getShaders().getShaderId("waterstone");
		water.setModel(AppContext.getShaders().getShader(water.getMaterial().shaderId));		

		water.getMaterial().setVisible(true);
		float introPlacement=Device.getMaxScreenSize()*0.015f;
		water.setSize(introPlacement);
		water.getFlags().depthTestEnabled=false;
		water.getMaterial().setTextureHandle(scene.handleStateChange());
		
		location=new PointRotationY(0.4f+x,3f,0.29f+y,-130f);
		
		water.setTransform(location);
		water.getFlags().clearHostCopies();
		scene.addSecondary(water);
		scene.addObject(water);
		return water;
	}

	/**
	 * Loads the waterfall mesh with a batched compressed texture and places it at (x, 3, 2.17+y)
	 * as a secondary.
	 */
	public void addWaterfall(float x, float y,SpriteCatalog sprites,WaterfallLevel scene) {
		ModelLoader loader=new ModelLoader();
		CompressedTexture waterTexture=new CompressedTexture("vodopad4",true);
		waterTexture.setBatching(true);
		ModelData mesh=loader.readModelData("vodopad2",false);
		Renderable stream=loader.buildModel(mesh,false,true);
		stream.getMaterial().setTexture(waterTexture);
		stream.setTransform(new PointRotationY(x,3f,2.17f+y,0));
		stream.getFlags().depthTestEnabled=false;
		// This sets the stream's shader id from "kealands"; the texture set just above stays.
		stream.getMaterial().setTextureByName("kealands");
		
		scene.addSecondary(stream);
	
	}

	/**
	 * resetFountains is called after the group is placed at (12, 0.075, 0) and added to the scene.
	 */
	public void addFountain(SpriteCatalog cat, Scene scene) {
		FountainGroup fountain1=(FountainGroup)cat.getNamedSprite("fountain");
		
		fountain1.setTransform(new PointRotationY(12f,0.075f,0f,0f));
		
		scene.addSecondary(fountain1);
		fountain1.resetFountains();
	}

	public DualSprite createPosition(float initX, float initY,SpriteCatalog cat,Scene scene) {
		return new DualSprite(initX,initY);
	}

	/**
	 * Picks the mask textures by detail level: the low-detail set uses the snow textures with 11,
	 * 11, the normal set uses sand and grass with 10, 10. Either way the quad gets the "maskworld"
	 * shader.
	 */
	public Renderable createWorldMask(SpriteCatalog cat,Scene scene) {
		MaskedTexture maskTexture=null;
		
		if (!SpriteCatalog.isLowDetail()) {
			maskTexture=new MaskedTexture("worldmask","worldsand","grasstiled1",0,10,10).enableAssets();
		}
		else {
			maskTexture=new MaskedTexture("worldmask","snow3","snow1",0,11,11).enableAssets();
		}
		maskTexture.setBatching(true);

		Renderable renderable=createTexturedQuad(maskTexture,"maskworld");
		return renderable;
	}

	/**
	 * Four villagers share one animation. Instance 0 copies the catalog's "willager" sprite, and
	 * the other three copy instance 0. Each gets its own PathMotion over a waypoint list whose
	 * middle value is always speed (0.12). The lists hold 18, 13, 10 and 11 points.
	 */
	public FrameAnimation2[] createVillagers(SpriteCatalog cat, Scene scene) {
		FrameAnimation2[] instances=new FrameAnimation2[4];
		
		float speed=0.12f;
		float[][] path={
			{-10.4f,speed,10.5f},
			{-10.4f,speed,6.0f},
			{-10.25f,speed,5.25f},
			{-10.25f,speed,5.0f},
			
			{-11.0f,speed,3.0f},
			{-12.0f,speed,3.0f},
			{-13.0f,speed,4.f},
			{-13.5f,speed,4.5f},
			
			{-15.5f,speed,5f},
			{-15.5f,speed,6f},
			{-15.25f,speed,6.75f},
			{-13.75f,speed,7.8f},
			
			{-13.1f,speed,7.7f},
			{-12.5f,speed,7.5f},
			{-10.4f,speed,7.f},
			{-10.4f,speed,13.5f},
			
			{-4.5f,speed,13.5f},
			{-4.5f,speed,10.5f}
			
		};
		
		float[][] path2={
			{-12.0f,speed,-10.5f},
			{-7.5f,speed,-10.5f},
			{-7.5f,speed,-7.5f},
			{-1.65f,speed,-7.5f},
			{-4.5f,speed,-10.5f},
			{-12.0f,speed,-10.5f},
			{-12.0f,speed,-4.5f},
			{-13.5f,speed,-4.5f},
			{-14.5f,speed,-4.3f},
			{-16.5f,speed,-4.5f},
			{-16.5f,speed,-7.65f},
			{-16.0f,speed,-8.f},
			
			{-12.0f,speed,-8f},
		
		};
		
		float[][] path3={
			{10.5f,speed,-10.4f},
			{10.5f,speed,-4.5f},
			{7.5f,speed,-4.5f},
			{4.5f,speed,-7.75f},
			{4.5f,speed,-10.4f},
			{10.5f,speed,-10.4f},
			{10.5f,speed,-4.5f},
			{13.4f,speed,-4.5f},
			{13.4f,speed,-10f},
			{13.f,speed,-10.4f}
		};
		
		float[][] path4={
				{10.4f,speed,10.5f},
				{10.4f,speed,4.5f},
				{7.4f,speed,4.5f},
				{7.4f,speed,6.25f},
				{10.4f,speed,10.5f},
				
				{4.5f,speed,10.5f},
				{2.0f,speed,12.3f},
				{2.0f,speed,13.4f},
				{7.0f,speed,13.4f},
				{7.2f,speed,10.5f}
			};
				
		FrameAnimation2 frames=null;
		frames=(FrameAnimation2)cat.getNamedSprite("willager");
		// Instance 0 must exist before the next three, which are built from it.
		instances[0]=new FrameAnimation2(frames);
		instances[0].setTransform(new PointRotationY(0f,0f,0f,0));
		instances[0].attach(new PathMotion(path,0));
		scene.addObject(instances[0]);
		
		
		instances[1]=new FrameAnimation2(instances[0]);
		instances[1].setTransform(new PointRotationY(0f,0f,0f,0f));
		instances[1].attach(new PathMotion(path2,0));
		scene.addObject(instances[1]);
		
		instances[2]=new FrameAnimation2(instances[0]);
		instances[2].setTransform(new PointRotationY(0f,0f,0f,0f));
		instances[2].attach(new PathMotion(path3,0));
		scene.addObject(instances[2]);
		
		instances[3]=new FrameAnimation2(instances[0]);
		instances[3].setTransform(new PointRotationY(0f,0f,0f,0f));
		instances[3].attach(new PathMotion(path4,0));
		scene.addObject(instances[3]);
	
		return instances;
	}

	/**
	 * Throws ClassCastException unless "king" is a KingAnimation; updateAll runs after it is added
	 * to the scene.
	 */
	public KingAnimation createKing(SpriteCatalog cat, Scene scene) {
		KingAnimation frames=null;
		frames=(KingAnimation)cat.getNamedSprite("king");
		scene.addObject(frames);
		
		frames.updateAll();
		return frames;
	}
	
	
}
