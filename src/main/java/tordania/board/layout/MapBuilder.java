/*
 * Turns per-slot StateContainer records into scene content. createObjects walks a castle's slots
 * and registers a sprite with a frustum cull volume in a LevelBadge for each recognised flag. For
 * slots under construction it queues a ConstructionProgress on the CastleScene and copies target
 * levels out of the layout state. buildWorldTiles reads 81 states in row order for a 9x9 world
 * sector and sorts each cell into lazily created ModelGroup batches or direct Effect children. It
 * then turns the batches into Effect layers, adds polarity layers and registers the Effect with
 * SectorManager only when something was drawn.
 */
package tordania.board.layout;

import app.frame.StateContainer;
import errorlog.ErrorFile;
import tordania.core.AppContext;
import tordania.core.GameUtil;
import tordania.core.Log2;
import tordania.culling.FrustumCullVolume;
import tordania.culling.RectCullVolume;
import tordania.effect.Effect;
import tordania.effect.LevelBadge;
import tordania.effect.ModelGroup;
import tordania.effect.Renderable;
import tordania.graphics.buffer.SceneNode;
import tordania.graphics.buffer.SpriteCatalog;
import tordania.hud.AnchorOffset;
import tordania.hud.ConstructionProgress;
import tordania.hud.FlagPole;
import tordania.hud.LevelSprite;
import tordania.hud.TileMap;
import tordania.effect2.NullEffect;
import tordania.effect2.SmokeEmitter;
import tordania.math.Axis;
import tordania.scene.CastleScene;
import tordania.scene.Scene;
import tordania.scene.WorldScreen;
import tordania.transform.PointRotationY;

public class MapBuilder {

	/**
	 * Read by createObjects to decide whether flag-11 slots get a smoke emitter. Only
	 * disableAnimation writes it, and only to false, so once cleared it stays cleared for this
	 * class.
	 */
	private static boolean enabled=true;
	/**
	 * Shared decoration lookup: buildWorldTiles asks it for layer 0 and layer 1 object ids, given
	 * a0, a1 and a cell's local offset.
	 */
	private static final TileMap buildingLocator = new TileMap(1);
		
    /**
     * Returns a LevelBadge sized to containers.length, filled by slot index. Null slots are
     * skipped entirely.
     */
    public static LevelBadge createObjects(StateContainer[] containers, Scene scene) {

    	// Height factor for the construction marker. Each placed sprite's material opacity
    	// overwrites it, and the value carries across loop iterations, so 3 is used until the
    	// first sprite is placed.
    	float h=3;
		LevelBadge db = new LevelBadge(containers.length);

    	for(int i=0; i<containers.length; ++i) {	
    		if(containers[i]==null) continue;
			
            int id=containers[i].flags; 
            // Only these flag values are drawn as buildings in this block. Flag 0, an empty plot,
            // is handled after it.
            if(
                    ((  1 <= id && id <= 40) || (id==44) || (id==46) || (id==49) || (id==52) || (id==54) || (id==55) || (id==59) || (id==74) ||(id==75)
                    || (id==96) || (id==101) || (id==102)|| (id==126)|| (id>=128 && id<=137) || (id==140))
                    
            	) {
				{
				
					// Flags 10 and 49 enter this branch but match neither inner case, so they get
					// no sprite while still reaching the construction check below.
					if(containers[i].flags==49 || containers[i].flags==10 || id==101 || id==102 || id==140) {
						
						if(id==101 || id==102) {

			    	        // actual object
							SceneNode m = scene.world.getSprite(id);
			    	        // Base tile i supplies the placement and the values for a frustum cull
			    	        // volume of size 1.5. tagA and tagB are passed as the slot's current
			    	        // and maximum level, as the log lines below label them.
			    	        db.setLevelWithMax( i, m, BoardLayout.getBaseTile(i), new FrustumCullVolume(BoardLayout.getBaseTile(i).getValues(), 1.5f), containers[i].basicData.tagA, containers[i].basicData.tagB);
					        h=m.getMaterial().getOpacity();;							
							
						}else 
							if(id==140) {
								
								// Flag 140 must resolve to a LevelSprite. Its appearance is set
								// from tagA before it is registered.
								LevelSprite levelSprite = (LevelSprite) scene.world.getSprite(containers[i].flags);
								
								levelSprite.applyLevel(containers[i].basicData.tagA);
								h=levelSprite.getMaterial().getOpacity();;	
								db.setLevelWithMax( i, levelSprite, BoardLayout.getBaseTile(i), new FrustumCullVolume(BoardLayout.getBaseTile(i).getValues(), 1.5f), containers[i].basicData.tagA, containers[i].basicData.tagB);
						}
						
					}else{
			            
						// actual object
			            SceneNode m= scene .world.getSprite(containers[i].flags);
			            // Flag 22 gets a larger cull volume (2.5 instead of 1.5) than the other
			            // buildings.
			            db.setLevelWithMax( i, m, BoardLayout.getBaseTile(i), new FrustumCullVolume(BoardLayout.getBaseTile(i).getValues(), id==22 ? 2.5f : 1.5f), containers[i].basicData.tagA, containers[i].basicData.tagB);
				        h=m.getMaterial().getOpacity();;

			            // While animation is enabled, a flag-11 building gets a smoke emitter. It
			            // sits at the base tile's X plus 0.65, at base height plus h plus 0.15,
			            // and at Z minus 0.15.
			            if(containers[i].flags==11 && enabled){
			            	
				            SmokeEmitter emitter=new SmokeEmitter();
				            PointRotationY rot=BoardLayout.getBaseTile(i);
				            emitter.placeAt(scene, rot.getPosition(Axis.X)+0.65f,rot.getPosition(Axis.Y)+h+0.15f, rot.getPosition(Axis.Z)-0.15f);
				            
				            // LevelBadge keeps a single index and emitter pair, so if several
				            // slots carry flag 11 the last one processed wins.
				            db.selectedIndex= i;
				            db.renderState= emitter;
				        }

					}
								        
			        // posX below posY marks work in progress: posX 3 with posY 10 queues a marker,
			        // while posX 10 with posY 10 does not. The marker height is the tile's Y scale
			        // times h plus its Y position. The scene must be a CastleScene, and that cast
			        // sits outside the try below.
			        if(containers[i].basicData.layout!=null && containers[i].basicData.layout.posX < containers[i].basicData.layout.posY){
			        
			        	//something in construction
				        ConstructionProgress p = new ConstructionProgress(scene.sceneType, scene.zoomLevel, i, containers[i], scene,
				        		 BoardLayout.getBaseTile(i).getScale(Axis.Y)* h+ BoardLayout.getBaseTile(i).getPosition(Axis.Y));
				        ((CastleScene)scene).pendingTasks.add(p);
					        
						// Failures inside, such as a null layout.state, are reported to ErrorFile
						// and printed, and the loop goes on with the next slot.
						try {
							// Kind 0 (upgrade) calls setLevel with 2 and -1, kind 1 (new build)
							// only adopts the target levels, and any other kind calls setLevel
							// with 0 and 0. In the first two cases tagA and tagB are overwritten
							// with the layout state's values, so later readers of the container
							// see the target levels.
							if(containers[i].basicData.layout.kind==0) {
								//upgrading
								 db.setLevel( i, (byte) 2, -1);
								 containers[i].basicData.tagA=containers[i].basicData.layout.state.basicData.tagA;
								 containers[i].basicData.tagB=containers[i].basicData.layout.state.basicData.tagB;
									
							}else if(containers[i].basicData.layout.kind==1) {
								//building new

								Log2.log("","21 curr "+containers[i].basicData.tagA + " max "+containers[i].basicData.tagB);
								Log2.log("","22 curr "+containers[i].basicData.layout.state.basicData.tagA + " max "+containers[i].basicData.layout.state.basicData.tagB);
								
								 containers[i].basicData.tagA=containers[i].basicData.layout.state.basicData.tagA;
								 containers[i].basicData.tagB=containers[i].basicData.layout.state.basicData.tagB;
									
							}else{
								
								db.setLevel( i, (byte) 0, 0);
							}
							
						} catch (Exception e) {
							ErrorFile.logger.report(e);
							e.printStackTrace();
						}
					    
					}else if(containers[i].basicData.layout!=null) {
						
					}
				}
				
            }
  
            
			// Flag 0 is an empty plot: there is no sprite, so ConstructionProgress is built
			// without a height.
			if(containers[i].flags==0 && containers[i].basicData.layout!=null && containers[i].basicData.layout.posX < containers[i].basicData.layout.posY){
	        
	        	//something in construction
		        ConstructionProgress p = new ConstructionProgress(scene.sceneType, scene.zoomLevel, i, containers[i], scene);
		        ((CastleScene)scene).pendingTasks.add(p);	
		        
				try {
					// For kind 1 the level byte is 1 when the target tagA equals tagB and 2
					// otherwise, so 5 and 5 give 1, and 3 and 5 give 2. The target tagA is passed
					// as the third argument.
					if(containers[i].basicData.layout.kind==0) {
						//upgrading
						 db.setLevel( i, (byte) 2, -1);
						 containers[i].basicData.tagA=containers[i].basicData.layout.state.basicData.tagA;
						 containers[i].basicData.tagB=containers[i].basicData.layout.state.basicData.tagB;
							
					}else if(containers[i].basicData.layout.kind==1) {
						//building new

						db.setLevel( i, containers[i].basicData.layout.state.basicData.tagA==containers[i].basicData.layout.state.basicData.tagB ? (byte) 1 : (byte) 2, containers[i].basicData.layout.state.basicData.tagA);

						 containers[i].basicData.tagA=containers[i].basicData.layout.state.basicData.tagA;
						 containers[i].basicData.tagB=containers[i].basicData.layout.state.basicData.tagB;
							
					}else{
						
						db.setLevel( i, (byte) 0, 0);
					}
					
				} catch (Exception e) {
					ErrorFile.logger.report(e);
					e.printStackTrace();
				}
			    
			}
			
			
		}
        
        return db;
	}
    
	
	/**
	 * Builds the 9x9 tile sector placed at previewmaps_rotation.
	 * @return the sector geometry, or null when there is nothing to draw
	 */
	public static Effect buildWorldTiles(int sceneIndex, float holeWidth, 
			StateContainer[] states,
			PointRotationY previewmaps_rotation, SpriteCatalog textures,
			WorldScreen world, AnchorOffset anchor, int a0, int a1) {
		
		// Batches are created only when a cell needs them, each tied to a catalog texture id: 3
		// for back, 7 for owner, 5 for both object batches and 6 for etc. shieldsprite takes its
		// texture from the shieldFront sprite.
		ModelGroup backsprites=null;
		ModelGroup ownersprites=null;
		ModelGroup objectsbacksprites=null;
		ModelGroup emptybacksprites=null;
		ModelGroup etcsprites=null;
		ModelGroup shieldsprite=null;
		
		// Container for the whole sector. It is returned only if a batch or a label ends up
		// present.
		Effect backgroundgeometry = new Effect( a0, a1, anchor);

		// With max_tiles 8 both loops run from -4 to 4, giving 9x9 = 81 cells. states must
		// therefore hold at least 81 entries in row order, with y outer and x inner.
		byte max_tiles=8;
		// Serves both as the index into states and as the per-cell handle given to
		// setSecondaryHandle and addModelAtOffset. addPolarityLayers walks the same order, so its
		// indices match.
		int scene_positions_counter=0;
		
		//построить сцену сектора
		for(int y0= -max_tiles/2; y0<max_tiles/2+1; y0++) {
			
			for(int x0= -max_tiles/2; x0<max_tiles/2+1; x0++) {

				if(states[scene_positions_counter]!=null){

					int tile_id=states[scene_positions_counter].flags;
		    		
					// isbuilding means the tile id is in the model catalog's ground id list.
					boolean isbuilding=isAllowedBuilding(tile_id);

					// Tile ids in these ranges, or on the ground list, go through the
					// diplomacy-bit handling below. Other ids fall to the specific ranges further
					// down.
					if(
							(56<= tile_id && tile_id <=59) ||
							(91<= tile_id && tile_id <=95) ||
							(97<= tile_id && tile_id <=100) ||
							(109<= tile_id && tile_id <=110) || 
							(112<= tile_id && tile_id <=116) || (117<= tile_id && tile_id <=120)||
							(142<= tile_id && tile_id <=148) ||
							isbuilding
							) {

						SceneNode s0=null;
						// rot is local to the sector. Batched sprites use it, and each batch's own
						// transform is set to previewmaps_rotation at the end. Direct children
						// instead get absolute positions built by adding previewmaps_rotation.
						PointRotationY rot = new PointRotationY(x0*holeWidth, 0.0f, y0*holeWidth,0.0f);
						int owner_type=0;
						
						if(DiplomacyFlags.hasFlagBit0(states[scene_positions_counter])){
							 if(shieldsprite==null)shieldsprite=new ModelGroup(textures.getNamedSprite("shieldFront").getMaterial().getTextureHandle());
							 shieldsprite.addModelTransformed(textures.getNamedSprite("shieldFront"),rot);
						}
							
						// Bit 1 builds a new Renderable from the g sprite of the aliased tile id
						// (owner_type 1). Bit 2 uses the catalog's gg59 sprite itself (owner_type
						// 2). Bit 1 takes precedence.
						if(DiplomacyFlags.hasFlagBit1(states[scene_positions_counter])){
							s0 = new Renderable((Renderable)textures.getNamedSprite("g"+textures.resolveAlias(tile_id)),false);
							owner_type=1;
						}else if(DiplomacyFlags.hasFlagBit2(states[scene_positions_counter])){
							s0 = (Renderable) textures.getNamedSprite("gg59");
							owner_type=2;
						}
						 
						// Bit 3 adds a fire sprite at the cell's absolute position, shifted 0.1
						// cell toward negative Z.
						if(DiplomacyFlags.hasFlagBit3(states[scene_positions_counter])) {
							
							backgroundgeometry.addFireSprite(new PointRotationY(x0*holeWidth + previewmaps_rotation.getPosition(Axis.X), 0.0f+previewmaps_rotation.getPosition(Axis.Y), 
									y0*holeWidth+ previewmaps_rotation.getPosition(Axis.Z) - 0.1f*holeWidth,0.0f));
							
						}
						
						// Only owner_type 2 reaches this branch. owner_type 1 keeps its sprite in
						// s0 and goes on to the tile-id tests below.
						if(owner_type!=0 && owner_type!=1) {
						
							// A skipped cell still advances the counter, so later cells keep their
							// own states.
							if(s0==null){scene_positions_counter++;continue;}
							s0.setTransform(rot);
		                                        
							// The cell index is stored on the material and used as the batch
							// offset, so each cell maps to its own slot in the batch.
							s0.getMaterial().setSecondaryHandle(scene_positions_counter);
							 if(ownersprites==null)ownersprites=new ModelGroup(textures.getTextureId(7));
							 
							 ownersprites.addModelAtOffset(s0,scene_positions_counter);
			                            
							if(states[scene_positions_counter].extendedData!=null)
							addOffsetTextLayer(states[scene_positions_counter].extendedData.text, backgroundgeometry, rot, previewmaps_rotation);
							
						}else if( (57<= tile_id && tile_id <=59) || tile_id==109 || tile_id==110 || 
								tile_id==112 || tile_id==113 || tile_id==115 || tile_id==116 || 
							(142<= tile_id && tile_id <=148) || isbuilding
								) {

							// Without an owner sprite, a new Renderable is built from the tile's
							// catalog sprite.
							if(s0==null) {
								s0 = new Renderable((Renderable) textures.getSprite(tile_id),false);
								if(s0==null){scene_positions_counter++;continue;}
							}
							
							PointRotationY respawn_pos=new PointRotationY(x0*holeWidth + previewmaps_rotation.getPosition(Axis.X), 0.0f+previewmaps_rotation.getPosition(Axis.Y), 
									y0*holeWidth+ previewmaps_rotation.getPosition(Axis.Z),0.0f);
							
							if(isbuilding){

						    	// Buildings are drawn at a quarter of 0.9, that is scale 0.225.
						    	respawn_pos.setScale(0.9f*0.25f);
					            
								// Tile 34 gets a single non-looping smoke burst at the building
								// position. Tile 29 gets looping smoke offset by 0.19125 in X and
								// 0.24225 in Z (0.765 and 0.969 times 0.25).
								if(tile_id==34) {
									backgroundgeometry.addMotion(new NullEffect(world, AppContext.getTextures().getOrCreateId("smokeparticle2")).setLooping(false).setPosition(respawn_pos).setRate(0.007f));
								}else if(tile_id==29) {
									
									PointRotationY smoke_offset_pos = new PointRotationY(respawn_pos.getPosition(Axis.X)+0.76500f*0.25f, respawn_pos.getPosition(Axis.Y), respawn_pos.getPosition(Axis.Z)+0.96900f*0.25f,0.0f);
									smoke_offset_pos.setScale(0.9f*0.25f);
									backgroundgeometry.addMotion(new NullEffect(world, AppContext.getTextures().getOrCreateId("smokeparticle2")).setLooping(true).setPosition(smoke_offset_pos).setRate(0.007f));
									
								}
								
								if(states[scene_positions_counter]!=null && states[scene_positions_counter].extendedData!=null)
								{
									backgroundgeometry.addLabel(states[scene_positions_counter].extendedData.text, respawn_pos.getPosition(Axis.X)  , respawn_pos.getPosition(Axis.Z)  );
									// For buildings, a stampFlag of 0 or more shows a clock badge
									// 0.25 right and 0.25 back of the cell centre. Its texture
									// suffix is stampFlag passed through GameUtil.clampInt with
									// bounds 0 and 4.
									if(states[scene_positions_counter].extendedData.stampFlag >= 0) {
										
										 SceneNode s2=new Renderable((Renderable) textures.getNamedSprite("worldrank1"), true);

										 s2.getMaterial().setTextureName("aclock"+ GameUtil.clampInt(0, 4, states[scene_positions_counter].extendedData.stampFlag));
										
										 s2.setTransform(new PointRotationY(x0*holeWidth+previewmaps_rotation.getPosition(Axis.X)+0.25f, 
													0.0f+previewmaps_rotation.getPosition(Axis.Y), y0*holeWidth+previewmaps_rotation.getPosition(Axis.Z)-0.25f,0.0f ));
										
										backgroundgeometry.addDrawable(s2);
										
									}
								}

							}
					        
		                    // This is a direct child, so it uses the absolute respawn_pos, unlike
		                    // batched sprites that use the local rot.
		                    s0.setTransform(respawn_pos);
		                    
				           backgroundgeometry.addChild(s0);
				           
				           // extendedData may be null for this cell, so it is checked here as in
				           // the building branch above.
				           if(states[scene_positions_counter].extendedData!=null)
				           addTextLayer(states[scene_positions_counter].extendedData.text, backgroundgeometry, respawn_pos);
				        
						}else{

							 // Batched into backsprites are the remaining first-group tiles, such
							 // as 56, 91 to 95, 97 to 100, 114 or 117 to 120. owner_type 1 cells
							 // whose id is not in the list above also land here, and their s0 is
							 // then not used.
							 SceneNode s=textures.getSprite(states[scene_positions_counter].flags);
							 s.setTransform(rot);
			                                        
							 s.getMaterial().setSecondaryHandle(scene_positions_counter);
							 
							 if(backsprites==null)backsprites=new ModelGroup(textures.getTextureId(3));
							 
							 backsprites.addModelAtOffset(s,scene_positions_counter);
							 
							 if(states[scene_positions_counter].extendedData!=null)
							 addOffsetTextLayer(states[scene_positions_counter].extendedData.text, backgroundgeometry, rot, previewmaps_rotation);
						}
							
					}else if(103<= tile_id && tile_id <=107 ) {
						
						
						PointRotationY rot = new PointRotationY(x0*holeWidth+previewmaps_rotation.getPosition(Axis.X), 
								0.0f+previewmaps_rotation.getPosition(Axis.Y), y0*holeWidth+previewmaps_rotation.getPosition(Axis.Z),0.0f);
						
						 SceneNode s=textures.getSprite(states[scene_positions_counter].flags);
						 // Tiles 103 to 107 are added as children at absolute positions, with
						 // culling disabled.
						 s.getFlags().cullDisabled=true;
						 s.setTransform(rot);
		                                        
						 s.getMaterial().setSecondaryHandle(scene_positions_counter);
						 backgroundgeometry.addChild(s);
						
						
					}else if((85<= tile_id && tile_id <=90) || tile_id==108 || tile_id==111 ) {
						

						// Tiles 85 to 90, 108 and 111 are batched with texture id 6 at local
						// positions.
						PointRotationY rot = new PointRotationY(x0*holeWidth, 0.0f, y0*holeWidth,0.0f);
						
						 SceneNode s=textures.getSprite(states[scene_positions_counter].flags);
						 s.setTransform(rot);
		                                        
						 s.getMaterial().setSecondaryHandle(scene_positions_counter);
						 
						 if(etcsprites==null)etcsprites=new ModelGroup(textures.getTextureId(6));
						 
						 etcsprites.addModelAtOffset(s,scene_positions_counter);
						
						
					}else if((121<= tile_id && tile_id <=125) ) {
						
						
						PointRotationY rot = new PointRotationY(x0*holeWidth+previewmaps_rotation.getPosition(Axis.X), 
								0.0f+previewmaps_rotation.getPosition(Axis.Y), y0*holeWidth+previewmaps_rotation.getPosition(Axis.Z),0.0f);
						
						 // Tiles 121 to 125 use the catalog sprite directly, at an absolute
						 // position and with no cell handle.
						 SceneNode s=textures.getSprite(states[scene_positions_counter].flags);
						 s.setTransform(rot);
		                                        
						 backgroundgeometry.addChild(s);
						
						
					}else if(138==tile_id || 139==tile_id) {
						

						PointRotationY rot = new PointRotationY(x0*holeWidth+previewmaps_rotation.getPosition(Axis.X), 
								0.0f+previewmaps_rotation.getPosition(Axis.Y), y0*holeWidth+previewmaps_rotation.getPosition(Axis.Z),0.0f);
						
						 SceneNode s=new Renderable((Renderable) textures.getSprite(states[scene_positions_counter].flags), true);
						 s.setTransform(rot);
		                     
						 backgroundgeometry.addChild(s);

						
					}else{

			    		// Any other occupied cell may still carry decoration. buildingLocator
			    		// layers 0 and 1 give object ids, where 0 means none, drawn as object plus
			    		// id sprites in the objects batch.
			    		int tile_id1= buildingLocator.tileAt(0, a0, a1, x0*holeWidth, y0*holeWidth);
			    		int tile_id2= buildingLocator.tileAt(1, a0, a1, x0*holeWidth, y0*holeWidth);

						if(tile_id1!=0) {
							
							PointRotationY rot = new PointRotationY(x0*holeWidth, 0.0f, y0*holeWidth, 0.0f);
			                        
							 if(objectsbacksprites==null)objectsbacksprites=new ModelGroup(textures.getTextureId(5));
							 
		                     objectsbacksprites.addModelTransformed(textures.getNamedSprite("object"+tile_id1), rot);
						}
						if(tile_id2!=0) {
							
							PointRotationY rot = new PointRotationY(x0*holeWidth, 0.0f, y0*holeWidth, 0.0f);
			                        
							 if(objectsbacksprites==null)objectsbacksprites=new ModelGroup(textures.getTextureId(5));
							 
		                     objectsbacksprites.addModelTransformed(textures.getNamedSprite("object"+tile_id2), rot);
						}
						
					}

					// Non-building cells with a stampFlag above 0 show the worldrank plus
					// stampFlag badge, 0.3 right and 0.3 forward of the cell centre. Buildings use
					// the clock badge above instead.
					if(states[scene_positions_counter]!=null && states[scene_positions_counter].extendedData!=null && states[scene_positions_counter].extendedData.stampFlag>0 && !isbuilding) {
			    		SceneNode s2=new Renderable((Renderable) textures.getNamedSprite("worldrank"+states[scene_positions_counter].extendedData.stampFlag), false);

						 s2.setTransform(new PointRotationY(x0*holeWidth+previewmaps_rotation.getPosition(Axis.X)+0.3f, 
									0.0f+previewmaps_rotation.getPosition(Axis.Y), y0*holeWidth+previewmaps_rotation.getPosition(Axis.Z)+0.3f,0.0f ));
						
						backgroundgeometry.addDrawable(s2);

					}
					
					// A positive stampB adds a FlagPole built from stampA and stampB at the cell's
					// absolute position.
					if(states[scene_positions_counter]!=null && states[scene_positions_counter].extendedData!=null && states[scene_positions_counter].extendedData.stampB>0) {
						
						PointRotationY rot = new PointRotationY(x0*holeWidth + previewmaps_rotation.getPosition(Axis.X), 0.0f+previewmaps_rotation.getPosition(Axis.Y), 
								y0*holeWidth+previewmaps_rotation.getPosition(Axis.Z), 0.0f);
						
						FlagPole p = new FlagPole(states[scene_positions_counter].extendedData.stampA,states[scene_positions_counter].extendedData.stampB, rot);
						
						backgroundgeometry.addChild(p);

					}
					
					
				}else{	
					
					
					// An empty cell puts layer 0 decoration into emptybacksprites, which becomes
					// the base layer, and layer 1 decoration into the shared objects batch.
					int tile_id1= buildingLocator.tileAt(0, a0, a1, x0*holeWidth, y0*holeWidth);
					int tile_id2= buildingLocator.tileAt(1, a0, a1, x0*holeWidth, y0*holeWidth);
					
					if(tile_id1!=0) {
						
						PointRotationY rot = new PointRotationY(x0*holeWidth, 0.0f, y0*holeWidth, 0.0f);
		                        
						 if(emptybacksprites==null)emptybacksprites=new ModelGroup(textures.getTextureId(5));
		                     
						 emptybacksprites.addModelTransformed(textures.getNamedSprite("object"+tile_id1), rot);
					}
					if(tile_id2!=0) {
						
						PointRotationY rot = new PointRotationY(x0*holeWidth, 0.0f, y0*holeWidth, 0.0f);
		                        
						 if(objectsbacksprites==null)objectsbacksprites=new ModelGroup(textures.getTextureId(5));
						 
		                     objectsbacksprites.addModelTransformed(textures.getNamedSprite("object"+tile_id2), rot);
					}
					
				}
				
				// The two early skips above advance the counter themselves before continue.
				scene_positions_counter++;
			}
		}

	    
	    // Each batch is finished the same way: flush, upload buffers, clear entries, disable
	    // culling, pick the atlas texture, then move the whole batch to previewmaps_rotation. That
	    // last step turns local cell offsets into sector positions. Positive material flags are
	    // the test used here and again in the keep-or-drop check at the end.
	    if(objectsbacksprites!=null) 
	    	if(objectsbacksprites.getMaterial().getFlags()>0){
	    
			objectsbacksprites.flushBuffers();
	    	objectsbacksprites.getFlags().uploadBuffers(objectsbacksprites.getMaterial());
	    	objectsbacksprites.clearEntries();
	    	objectsbacksprites.getFlags().cullDisabled=true;
			objectsbacksprites.getMaterial().setTextureByName("etcfa"); 
			objectsbacksprites.setTransform(previewmaps_rotation);
			backgroundgeometry.setBackLayer(objectsbacksprites);
		}
	    
	    // etc sprites are added as an ordinary child rather than as a named layer.
	    if(etcsprites!=null) 
	    	if(etcsprites.getMaterial().getFlags()>0){
	    
	        	etcsprites.flushBuffers();
	        	etcsprites.getFlags().uploadBuffers(etcsprites.getMaterial());
	        	etcsprites.clearEntries();
	        	etcsprites.getFlags().cullDisabled=true;
	        etcsprites.getMaterial().setTextureByName("etcfa"); 
	        etcsprites.setTransform(previewmaps_rotation);
	        
			backgroundgeometry.addChild((SceneNode)etcsprites);
		}
	    
	    if(emptybacksprites!=null) 
	    	if(emptybacksprites.getMaterial().getFlags()>0){
	    
		    	emptybacksprites.flushBuffers();
		    	emptybacksprites.getFlags().uploadBuffers(emptybacksprites.getMaterial());
		    	emptybacksprites.clearEntries();
		    	emptybacksprites.getFlags().cullDisabled=true;
	        emptybacksprites.getMaterial().setTextureByName("etcfa"); 
	        emptybacksprites.setTransform(previewmaps_rotation);
	        
			backgroundgeometry.setBaseLayer(emptybacksprites);
		}

	    // The shield batch keeps the texture it was created with, since no texture name is set.
	    if(shieldsprite!=null) 
	    	if(shieldsprite.getMaterial().getFlags()>0){
	    
	    	shieldsprite.flushBuffers();
	    	shieldsprite.getFlags().uploadBuffers(shieldsprite.getMaterial());
	    	shieldsprite.clearEntries();
	    	shieldsprite.getFlags().cullDisabled=true;
			shieldsprite.setTransform(previewmaps_rotation);
			
			backgroundgeometry.setOverlayLayer(shieldsprite);
			
			
		}
	    
	    // Owner-type-free building tiles go to the building layer and owner_type 2 sprites to the
	    // top layer, both using the etcalpha texture.
	    if(backsprites!=null) 
	    	if(backsprites.getMaterial().getFlags()>0){
	    
		backsprites.flushBuffers();
	    	backsprites.getFlags().uploadBuffers(backsprites.getMaterial());
	    	backsprites.clearEntries();
	    	backsprites.getFlags().cullDisabled=true;
			backsprites.getMaterial().setTextureByName("etcalpha"); 
			backsprites.setTransform(previewmaps_rotation);
			backgroundgeometry.setBuildingLayer(backsprites);
		}else
			backsprites=null;
	    
	    if(ownersprites!=null) 
	    	if(ownersprites.getMaterial().getFlags()>0){

		ownersprites.flushBuffers();
	    	ownersprites.getFlags().uploadBuffers(ownersprites.getMaterial());
	    	ownersprites.clearEntries();
	    	ownersprites.getFlags().cullDisabled=true;
			ownersprites.getMaterial().setTextureByName("etcalpha"); 
			ownersprites.setTransform(previewmaps_rotation);
			backgroundgeometry.setTopLayer(ownersprites);
		}
	    
	    // Polarity layers are built on every call. 9 is passed so the inner loops again cover -4
	    // to 4.
	    addPolarityLayers(max_tiles+1, holeWidth, states, previewmaps_rotation, textures, backgroundgeometry);

    	// The sector is kept when any of the six batches has positive material flags or the label
    	// list is non-empty. Nothing else added to backgroundgeometry enters this test.
    	if(objectsbacksprites!=null&&objectsbacksprites.getMaterial().getFlags()>0 || backsprites!=null&&backsprites.getMaterial().getFlags()>0
    			|| etcsprites!=null&&etcsprites.getMaterial().getFlags()>0 || emptybacksprites!=null&&emptybacksprites.getMaterial().getFlags()>0
    			|| shieldsprite!=null&&shieldsprite.getMaterial().getFlags()>0 || ownersprites!=null&&ownersprites.getMaterial().getFlags()>0
    			|| backgroundgeometry.getLabels().size()>0) {

    		// The rectangle culling volume is built from the sector's X and Z and 9 cells per
    		// side, so it is 18 by 18 units when holeWidth is 2.
    		backgroundgeometry.attach(new RectCullVolume(previewmaps_rotation.getPosition(Axis.X), previewmaps_rotation.getPosition(Axis.Z), (max_tiles+1)*holeWidth, (max_tiles+1)*holeWidth));
    		
    		 
    		// Only kept sectors are registered with the SectorManager singleton. A dropped sector
    		// is returned as null.
    		SectorManager.getInstance().addTrackedObject( backgroundgeometry);

    	}else {
    		backgroundgeometry=null; 		
    	}
    	
    	return backgroundgeometry;
	}

	public static void disableAnimation()
	{
		enabled=false;
	}
	
	
	/**
	 * Adds back and front polarity overlays for tiles in two fixed id lists. It walks the same 81
	 * cells in the same order as buildWorldTiles, so cell indices line up.
	 */
	private static void addPolarityLayers(int max_tiles, float holeWidth, StateContainer[] states,
			PointRotationY previewmaps_rotation, SpriteCatalog textures, Effect backgroundgeometry) {
	    ModelGroup blue_polarity = new ModelGroup(textures.getTextureId(4));
	    ModelGroup red_polarity = new ModelGroup(textures.getTextureId(4));
		int scene_positions_counter=0;
		
		// Here max_tiles is the cell count per side (9), so (9-1)/2 = 4 gives the same -4 to 4
		// range.
		for(int y0= -(max_tiles-1)/2; y0<(max_tiles-1)/2+1; y0++) {
			
			for(int x0= -(max_tiles-1)/2; x0<(max_tiles-1)/2+1; x0++) {
			

				int tile_id=0;

				if(states[scene_positions_counter]==null) {
					scene_positions_counter++;
		
					continue;
				}
				
					tile_id=states[scene_positions_counter].flags;
				
				 Renderable bluesprite=null;
				 Renderable redsprite=null;

					// The first list gets the blue back and front sprites and the second the red
					// ones. Any other tile id only advances the counter.
					if(109==tile_id || 112==tile_id || 115==tile_id || 118==tile_id|| 120==tile_id
							|| 86==tile_id || 88==tile_id
							|| 90==tile_id || 111==tile_id || 143==tile_id || 146==tile_id
							) {
				    		// bluesprite holds the back sprite and redsprite the front one, so
				    		// blue_polarity always becomes the back layer and red_polarity the
				    		// front layer, whatever the colour.
				    		bluesprite = (Renderable) textures.getNamedSprite("pblueback"); 
				    		redsprite = (Renderable) textures.getNamedSprite("pbluefront");  
						    }else 	    		
					if(110==tile_id || 113==tile_id || 116==tile_id|| 117==tile_id
							|| 119==tile_id || 87==tile_id
							|| 89==tile_id || 108==tile_id || 144==tile_id || 147==tile_id
							) {
			    		bluesprite = (Renderable) textures.getNamedSprite("predback"); 
			    		redsprite = (Renderable) textures.getNamedSprite("predfront");  
					}else{
						
						scene_positions_counter++;
						continue;
					}
						
				
					        	// Both sprites sit 0.035 cell toward negative Z, so y0 = 1 with
					        	// holeWidth 2 gives Z = 1.93.
					        	bluesprite.setTransform(new PointRotationY(x0*holeWidth, 0.0f, (y0-0.05f+0.015f)*holeWidth,0.0f));

					        	bluesprite.getMaterial().setSecondaryHandle(scene_positions_counter);
					            blue_polarity.addModelAtOffset(bluesprite,scene_positions_counter);

					        	redsprite.setTransform(new PointRotationY(x0*holeWidth, 0.0f, (y0-0.05f+0.015f)*holeWidth,0.0f));
			        	redsprite.getMaterial().setSecondaryHandle(scene_positions_counter);
			            red_polarity.addModelAtOffset(redsprite,scene_positions_counter);
				
				        	
		
				scene_positions_counter++;
			}
		}
		
		// Only the back group's flags are tested, but both groups got sprites for exactly the same
		// cells, so they are set up together. Their transform takes the sector's X and Z and
		// forces Y to 0.
		if(blue_polarity.getMaterial().getFlags()!=0) {
			blue_polarity.setTransform(new PointRotationY(previewmaps_rotation.getPosition(Axis.X), 0.0f, previewmaps_rotation.getPosition(Axis.Z), 0.0f));
			blue_polarity.flushBuffers();
			blue_polarity.getFlags().uploadBuffers(blue_polarity.getMaterial());
			blue_polarity.getFlags().cullDisabled=true;
			blue_polarity.getMaterial().setTextureByName("WorldMapBuildingsPolarityBack");
			
			red_polarity.setTransform(new PointRotationY(previewmaps_rotation.getPosition(Axis.X), 0.0f, previewmaps_rotation.getPosition(Axis.Z), 0.0f));
			red_polarity.flushBuffers();
			red_polarity.getFlags().uploadBuffers(red_polarity.getMaterial());
			red_polarity.getFlags().cullDisabled=true;
			red_polarity.getMaterial().setTextureByName("WorldMapBuildingsPolarityFront");
			
			
			backgroundgeometry.setGlowLayer(blue_polarity);
			backgroundgeometry.setFlareLayer(red_polarity);
		}
	}

	/**
	 * добавление текста к геометрии
	 */
	private static void addTextLayer(String label, Effect layer, PointRotationY respawn_pos) {
		
		
		// A null label adds nothing. The label is placed at the absolute X and Z already in
		// respawn_pos.
		if(label!=null){
			layer.addLabel(label, respawn_pos.getPosition(Axis.X) , respawn_pos.getPosition(Axis.Z) );

		}
	}
	
	/**
	 * Used with local cell positions, so the sector offset's X and Z are added: cell X 2 with
	 * sector X 10 gives label X 12.
	 */
	private static void addOffsetTextLayer(String label, Effect layer, PointRotationY respawn_pos, PointRotationY offset) {
		
		
		if(label!=null){
			layer.addLabel(label, respawn_pos.getPosition(Axis.X) +offset.getPosition(Axis.X) , respawn_pos.getPosition(Axis.Z) +offset.getPosition(Axis.Z));

		}
	}
	
	/**
	 * Linear search of the model catalog's ground id list, fetched on every call. It returns true
	 * only on an exact match.
	 */
	private static boolean isAllowedBuilding(int id) {
		
		boolean retval = false;
    	
    	int[] modelids= AppContext.getModels().getGroundIds();

    	for(int i1=0; i1< modelids.length; i1++) {
    		if(id== modelids[i1]) {
    			retval=true;
    			break;
    		}
    	}
		
		return retval;
	}


	/**
	 * Returns false once disableAnimation has been called.
	 */
	public static boolean isEnabled() {
		return enabled;
	}

	
	
}
