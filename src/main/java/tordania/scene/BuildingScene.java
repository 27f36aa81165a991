package tordania.scene;

import android.view.MotionEvent;

import com.badlogic.gdx.backends.android.AndroidGL20;

import graphics.texture.TexRegion;
import errorlog.ErrorFile;
import tordania.core.AppContext;
import tordania.core.Log2;
import tordania.graphics.buffer.SceneNode;
import tordania.hud.LevelSprite;
import tordania.material.Material;

/**
 * BuildingScene: based on Scene to manage rendering a building texture
 */
public class BuildingScene extends Scene{


	private SceneNode buildingObject;
	private AndroidGL20 touchRenderer = new AndroidGL20();
	private TexRegion buildingTexture = null;
	private Material  buildingSprite = null;
	private int spriteFrame = -1;
	private int buildingLevel =-1;	
	 

	public BuildingScene(  )
	{ 
		super();
		try{
		   
		 // Type 1 is not 9, so the zoom target is reset to the maximum for this type.
		 this.setSceneType(1,3f); 
		 this.world=  AppContext.getModels();

		}catch (Exception e)
		{
			ErrorFile.logger.log(e);
			e.printStackTrace();

		}
	}
	public BuildingScene(  int buildingID, int level )
	{
		this();
		this.setBuilding(buildingID, level);

		
	}
	public void setBuilding(int buildingID, int level)
	{
		// Cleared first so that a failed lookup leaves no model from an earlier building.
		this.buildingObject = null;
		// Some building ids are remapped before lookup; id 22 is shifted by the current wall
		// level.
		if(buildingID==37)
			buildingID=370;
		if(buildingID==22)
			buildingID=CastleScreen.wallLevel+220;
		
		
 
		try{  
			// A positive level maps the id and level through WaterfallLevel to a tile model; otherwise
			// the raw id is used.
			if(level >0)
			{
				this.buildingObject =  AppContext.getModels().getSprite(WaterfallLevel.mapTileType(buildingID,level));
                Log2.log(this.getClass(), "buildingID "+buildingID+ " -> "+WaterfallLevel.mapTileType(buildingID,level)+" level "+level);
			}else    
			{
				Log2.log(this.getClass(), "buildingID "+buildingID);
				this.buildingObject =  AppContext.getModels().getSprite(buildingID);
			}
			
			// The cast assumes the model for id 140 is a LevelSprite; otherwise a
			// ClassCastException is logged and the texture is not set.
			if(buildingID==140){ 
				((LevelSprite)this.buildingObject).applyLevel((LevelSprite.getSharedLevel()));
			}
			
		// A full-texture region; the second and fourth values give the vertical coordinates in
		// reverse order.
		buildingTexture = new TexRegion(0.0f, 1.0f, 1.0f, 0.0f);
	    // If no model is found, the sprite and frame keep their earlier values.
	    if(buildingObject!=null){
	       
	        buildingSprite = AppContext.getTextures().getMaterial( buildingObject.getMaterial().getTextureHandle()  );
	        spriteFrame = buildingSprite.getSize();
	    }

		}catch (Exception e)
		{
			ErrorFile.logger.log(e);
			e.printStackTrace();

		}
	}

	@Override
	public void onRender(AndroidGL20 gl) {
			// The building is drawn into the offscreen frame that FrameWidget shows.
			viewportDirty = true;
			super.onRender(gl);
			try{
		  if(buildingSprite!=null){
		  buildingSprite.prepare();
		  
			// Re-read each frame after prepare(), since the size can change once the material is
			// prepared.
			spriteFrame = buildingSprite.getSize();
		  }
		  if(buildingObject!=null && getLoadProgress() >= 1.0f){
			  buildingObject.render(gl, sceneCamera, renderContext);
		  }
		  endScene();

		} catch (Exception e) { 
			ErrorFile.logger.log(e);
			e.printStackTrace();
		}

	
		
	}
	@Override
	public boolean onMotionEvent(MotionEvent event)
	{
		 
		return true;

	}

	@Override
	public void onRenderOverlay(AndroidGL20 gl)
	{

		 
	}

	/**
	 * @return the buildingLevel
	 */
	public int getBuildingLevel() {
		return buildingLevel;
	}

	/**
	 * @return the spriteFrame
	 */
	public int getSpriteFrame() {
		return spriteFrame;
	}
	/**
	 * @return the buildingTexture
	 */
	public TexRegion getBuildingTexture() {
		return buildingTexture;
	}
	/**
	 * @return the GL texture the building is rendered into
	 */
	public int handleStateChange() {
		return offscreenFrame.t;
	}
	/**
	 * @return the separate alpha texture of the rendered frame: none, as the frame is opaque
	 */
	public int updateLoading() {
		return -1;
	}
	@Override
	protected void release() {
		
	}
	
	
 
}
