/*
 * Displays a level of tent slots. load builds a RenderGroup of up to 30 tent actors from a
 * SpriteLayer's rows, each placed on the GridTileCache tile given by slotIds, and hands the
 * layer's second object to an ActorScroller. onRender does one-time setup, then draws primary
 * objects, the cells with two rings, secondary objects and overlays. Touches are hit-tested
 * against the tiles. onMessage feeds tents and the scroller, switches highlight sets and relays
 * cell marks to other scenes. load must come first, since touch and message paths use cellGroup
 * unchecked.
 */
package tordania.scene2;

import app.event.ActionCodes;
import app.expr.eval.Element2;
import app.expr.eval.ValueList;
import app.proto.ScriptBlock;
import app.ui.widget2.PGroup;

import android.opengl.GLES20;
import android.view.MotionEvent;

import com.badlogic.gdx.backends.android.AndroidGL20;

import tordania.board.layout.GridTileCache;
import tordania.camera.Camera;
import tordania.camera2.Device;
import tordania.camera2.TouchController;
import tordania.core.AppContext;
import tordania.core.ContextManager;
import tordania.core.GameUtil;
import tordania.core.Log2;
import tordania.effect.RenderGroup;
import tordania.effect2.FadeEffect;
import tordania.g.mesh.QuadMesh;
import tordania.graphics.buffer.SceneNode;
import tordania.hud.SlidingMenu;
import tordania.hud.TentActor;
import tordania.light.DirectionalLight;
import tordania.math.Axis;
import tordania.math.Vec2;
import tordania.scene.CastleScene;
import tordania.scene.Scene;
import tordania.scene.WaterfallLevel;
import tordania.scene.WorldScreen;
import tordania.transform.PointRotationY;

import Platform.map.SpriteLayer;

import start.MainActivity;

public class BattleScreen extends Scene {
	//
	// ----------------------------------------------------------------------------------------------------------
	// 												Static Attributes
	// ----------------------------------------------------------------------------------------------------------
	//
	protected static boolean showIntro = true;
	/**
	 * These codes are built from fixed strings; onMessage matches dgGroupType against msg.code and
	 * the other two against msg.type.
	 */
	public final static int dgGroupType = ActionCodes.encode("DGG");
	public final static int dgSubType = ActionCodes.encode("DGGSDB");
	public final static int dgMasterType = ActionCodes.encode("DGGMAS");
	
	//
	// ----------------------------------------------------------------------------------------------------------
	// 												Instance Attributes
	// ----------------------------------------------------------------------------------------------------------
	//
	private static int atentId = -1;
	//
	protected SpriteLayer currentState;

	/** Size-change count the slots were last laid out for; each level keeps its own in lastViewKey. */
	protected int viewKey = -1;
	protected int lastViewKey = -1;

	/**
	 * Holds one child per slot, null where a slot is inactive. It is null until the first load,
	 * which replaces it on every call.
	 */
	protected RenderGroup cellGroup;
	protected int[] slotIds;
	private ActorScroller scroller = new ActorScroller();

	/**
	 * Number of slots walked by every slot loop; load caps it at 30 rows.
	 */
	protected int slotCount = 30;
	protected float cellWidth = 20;
	protected float cellHeight = 10;

	/**
	 * Set on construction and by onLeave; the next onRender registers the scroller listeners, runs
	 * the intro hooks and clears it.
	 */
	private boolean needsSetup = true;


	protected DirectionalLight camera;
	protected TouchController cursor;
	protected QuadMesh selectRing;
	protected QuadMesh selectedSlotRing;

	
	public BattleScreen(){
		this(20,10);
	}


	public BattleScreen(float cellWidth, float cellHeight){
		super();
		this.cellWidth = cellWidth;
		this.cellHeight = cellHeight;
		
		this.camera = new DirectionalLight();
		
		this.cursor = new TouchController(1.f, 1.f, 1.f);
		this.cursor.setPosition(0, 10, 0);
		this.cursor.getCamera().up.set(0,0,-1);
		// Cursor bounds are half the cell size: 10 by 5 for the default 20 by 10 cells, or 10 by 4
		// in orientation 1.
		this.cursor.setBounds(cellWidth*0.5f, this.cellHeight*0.5f);
		this.cursor.update(sceneCamera);
		// Remembers the size-change count the cursor was laid out for, so updateCursor can tell
		// when the surface changed and the bounds must be recomputed.
		this.viewKey = this.cursor.getActivePointer();

		if(cursor.getOrientation() == 1)
			cursor.setBounds(cellWidth*0.5f, this.cellHeight*0.4f);


		// Hit marker for touched tiles: it stays hidden until a touch lands on a slot, and its
		// one-shot fade is restarted there.
		selectRing = new QuadMesh(1.7f, 0.85f, 1.f, 1.f, null, false, true);
		selectRing.setTransform(new PointRotationY());
		selectRing.getFlags().clearHostCopies();
		selectRing.getFlags().depthTestEnabled = false;
		selectRing.getMaterial().setVisible(false);
		selectRing.attach(new FadeEffect(camera, -0.5f, 1.1f, 0.f, 0.0045f, 0.6f, 0.0025f, 500.f));
		((FadeEffect)selectRing.getRenderListener()).setOneShot(true);
		selectRing.getMaterial().setTextureHandle(AppContext.getTextures().getOrCreateId("aselect"));
		selectRing.getMaterial().setTextureByName("faone");



		// Marks the slot chosen through a slot message; it is 1.15 times the hit marker's size
		// (1.7 * 1.15 = 1.955).
		selectedSlotRing = new QuadMesh(1.955f,  0.9775f,  1.f, 1.f, null, false, true);
		selectedSlotRing.setTransform(new PointRotationY());
		selectedSlotRing.getFlags().clearHostCopies();
		selectedSlotRing.getFlags().depthTestEnabled = false;
		selectedSlotRing.getMaterial().setVisible(false);
		selectedSlotRing.attach(new FadeEffect(camera, 0.3f, 0.8f, 0.f, 0.001f));
		selectedSlotRing.getMaterial().setTextureHandle(AppContext.getTextures().getOrCreateId("aselectedslot"));
		selectedSlotRing.getMaterial().setTextureByName("faone");
	}
	
	/**
	 * Maps requestedState to the sound name passed to loadSound; any other state yields null.
	 */
	private String getLevelName(){
		switch(requestedState){
		case 6:
			return "a_camp";

		case 5:
			return "a_treasury";

		case 7:
			return "a_crypt";

		case 3:
			return "a_dale";

		case 4:
			return "a_fortress";
		}
		return null;
	}
	

	/**
	 * Returns the scene singleton for state index 1 to 5; any other index falls back to
	 * TreasureScene.
	 */
	public static BattleScreen createLevel(byte stateIndex){
		BattleScreen level = null;
		switch(stateIndex){
		case 1:
			level = TreasureScene.getInstance();
			break;
		case 2:
			level = CryptScene.getInstance();
			break;
		case 3:
			level = CampScene.getInstance();
			break;
		case 4:
			level = RopeBirdsScene.getInstance();
			break;
		case 5:
			level = JungleScene.getInstance();
			break;
		default:
			level = TreasureScene.getInstance();
		}

		return level;
	}

	/**
	 * Builds a fade effect with jittered arguments: the third is drawn from [0, 1), the fourth
	 * from 0.00075 ± 0.000075, the sixth from 0.001 ± 0.00015, and the last from 1750 up to 2250.
	 */
	public static FadeEffect createEmitter(DirectionalLight camera){
		FadeEffect out = new FadeEffect(camera, -0.4f, 1.3f, (float)Math.random(), (float)(Math.random() * 0.0001500000071246177 - 7.500000356230885e-05) + 0.0015f / 2f, 0.8f, (float)(Math.random() * 0.0003000000142492354 - 0.0001500000071246177) + 0.002f / 2f, (float)(500 * (Math.random() - 0.5)) + 2000.f);
		return out;
	}

	/**
	 * Override to update resources when level is loaded
	 */
	protected void onLevelStart(){

	}
	
	protected void onReset(){
		
	}

	protected void onDrawEnd(){


	}


	protected void updateCursor(){
		// Recomputes the cursor bounds only when the size-change count differs from viewKey,
		// replacing the constructor's values. For 20 by 10 cells this gives 10 by 4.5 in
		// orientation 1 and 10 by 5 otherwise.
		if(viewKey != ContextManager.getSizeChangeCount()){
			if(cursor.getOrientation() == 1)
				cursor.setBounds(cellWidth*0.5f, cellHeight*0.45f);
			else
				cursor.setBounds(cellWidth*0.5f, cellHeight*0.5f);
			viewKey = ContextManager.getSizeChangeCount();
		}

	}


	/**
	 * Override in order to change the tile generator
	 */
	protected void activateSlot(int slot){
		// Skips a missing layer or an inactive slot. Otherwise it sets mode 1 for slot type 0 and
		// 4 for any other type, the same 1-or-4 split onMessage uses as the column of each tent's
		// script block.
		if(currentState == null || currentState.getSlotFlag(slot) == 0){
			return;
		}

		currentState.setSlotMode(slot, currentState.getIntAt(slot, 0) == 0 ? 1 : 4);
	}

	/**
	 * @param slot The slot
	 * @param map Map to read the data from
	 */
	private void loadSlot(int slot, SpriteLayer map){
		// If the slot is inactive, return...
		if(map.getSlotFlag(slot) == 0)
			return;

		// Column 0 holds the slot type. Type 0 gets a tent with zeroed values; any other type
		// reads columns 1 and 2, plus column 5 as a clock when the row has at least 6 values.
		int slotType = map.getIntAt(slot, 0);
		if(slotType == 0){
			TentActor tent = new TentActor(slotType, 0, 0);
			tent.setSelectedIndex(slot);
			tent.setTransform(GridTileCache.getTile(this.slotIds[slot]));
			this.cellGroup.setChild(slot, tent);
		}else{
			TentActor tent = new TentActor(slotType, map.getIntAt(slot, 1), map.getIntAt(slot, 2));
			tent.setSelectedIndex(slot);
			if(map.getValueCount(slot) >= 6 ) tent.createClock(map.getIntAt(slot, 5));
			tent.setTransform(GridTileCache.getTile(this.slotIds[slot]));
			this.cellGroup.setChild(slot, tent);
		}

	}


	/**
	 * Update a specific slot
	 * @param index Slot index
	 * @param map Map to read values from
	 */
	public void updateSlot(int index, SpriteLayer map){
		// The layer is stored even before the first load, but the slot is rebuilt only once
		// cellGroup exists.
		this.currentState = map;
		if(this.cellGroup != null){
			loadSlot(index, map);
			if(this.cellGroup.getChild(index) != null){
				this.cellGroup.getChild(index).showTeamHighlight();
			}
		}
	}

	public void load(SpriteLayer map){
		// Dismissing first empties the scroller, so the enqueue below starts the new group's
		// slide-in at once instead of waiting for a slide-out.
		this.scroller.dismiss();
		//
		// Load units panel ...
		//
		if(map.getCount() > 1){
			this.scroller.enqueue((PGroup) map.getObject(1));
		}

		this.currentState = map;
		if(BattleScreen.atentId == -1) BattleScreen.atentId = AppContext.getTextures().getOrCreateId("atent");
		this.slotCount = Math.min(map.getRowCount(), 30);
		this.cellGroup = new RenderGroup(slotCount);
		for(int i=0; i<slotCount; i++){
			loadSlot(i, map);
		}

		// Both rings start hidden for the new layout, and the selected ring is moved to x = -20.
		this.selectedSlotRing.getMaterial().setVisible(false);
		this.selectedSlotRing.getTransform().setPosition(-20,0,0);
		this.selectRing.getMaterial().setVisible(false);
		this.refreshAll();
	}

	/**
	 * Override for special shaders
	 */
	@Override
	protected void renderObjects(AndroidGL20 gl){
		int i;

		// Draw order is primary objects, slot cells, secondary objects, then overlays; overlays
		// receive renderContext instead of the light.
		for(i=0; i<primaryObjects.size(); i++){
			((SceneNode)this.primaryObjects.get(i)).render(gl, sceneCamera, this.camera);
		}
		this.drawCells(gl);
		for(i=0; i<secondaryObjects.size(); i++){
			((SceneNode)this.secondaryObjects.get(i)).render(gl, sceneCamera, this.camera);
		}

		for(i=0; i<overlayObjects.size(); i++){
			((SceneNode)this.overlayObjects.get(i)).render(gl, sceneCamera, this.renderContext);
		}
	}

	@Override
	public void onRender(AndroidGL20 gl){
		//
		// Static reference must be updated on each render cycle
		//
		AppContext.getFrameHandler().deactivateOthers(this);
		this.markActiveState();



		// Runs once after construction or onLeave. The scroller listeners are registered again,
		// and with showIntro the music stops, onLevelStart runs and the level's sound is loaded.
		if(this.needsSetup){
			this.scroller.showItems();

			if(BattleScreen.showIntro){
				if(MainActivity.instance != null)
					MainActivity.instance.stopMusic();
				
				onLevelStart();

				if(MainActivity.instance != null)
					MainActivity.instance.loadSound(getLevelName());
			}	
			
			this.needsSetup = false;
		}


		updateCursor();
		cursor.update(sceneCamera);

		super.onRender(gl);

		// Standard alpha blending is set before any level objects are drawn.
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		renderObjects(gl);
		this.endScene();
	}




	/**
	 * These map a 2048-pixel span to 20 world units: pixel 1024 gives X 10 and Z 0. Y uses 1024
	 * pixels per 10 units, so pixel 512 gives Y 0.
	 */
	protected float pixelToWorldX(int pixelX){
		return pixelX / 2048f * 20;
	}

	protected float pixelToWorldZ(int pixelY){
		return pixelY / 2048f * 20 - 10;
	}

	protected float pixelToWorldY(int pixelY){
		return pixelY / 1024f * 10 - 5;
	}

	@Override
	public boolean onMotionEvent(MotionEvent e){
		boolean selected = false;

		if(cursor.onTouchEvent(e)){

			// Projects the touch onto the ground; the point's y is compared with each tile's z,
			// its third value.
			Vec2 gmCoordinates = Device.groundPoint(e.getX(), e.getY(), this.sceneCamera.getViewMatrix(), Camera.getProjectionMatrix());

			for(int i=0; i<this.slotCount; i++){
				float tile[] = GridTileCache.getTile(this.slotIds[i]).getValues();

				// A hit is a 1-by-1 square around the tile centre; the first matching slot wins
				// because the loop breaks.
				if(gmCoordinates.x >= tile[0] - 0.5f && gmCoordinates.x <= tile[0] + 0.5f && gmCoordinates.y >= tile[2] - 0.5f && gmCoordinates.y <= tile[2] + 0.5f){
					this.selectRing.getTransform().setPosition(tile[0],0,tile[2]+0.17f);
					this.selectRing.getMaterial().setVisible(true);
					((FadeEffect)this.selectRing.getRenderListener()).setValue(0.0f, true);

					//
					// Activate new selection...
					//
					if(this.cellGroup.getChild(i) == null
							|| (!this.cellGroup.getChild(i).isReady() 
							&& this.scroller.getCount() != 0 
							&& this.cellGroup.getChild(i).getState() == 0)
							|| (Math.abs(this.selectedSlotRing.getTransform().getPosition(Axis.X) - tile[0]) < 0.85f/2f
							&& Math.abs(this.selectedSlotRing.getTransform().getPosition(Axis.Z) - tile[2]) < 0.85f/2f
							&& this.selectedSlotRing.getMaterial().isVisible())){


						// Do nothing when elements are selected ...

					}else{
						// Activation is skipped for an empty slot and for a tent that is not ready
						// and in state 0 while the scroller holds widgets. It is also skipped for
						// the tile under the visible selected ring, which sits within 0.425
						// because its offset is only 0.17.
						this.activateSlot(i);
					}

					selected = true;
					break;
				}
			}
			// A touch that misses every tile hides the hit marker.
			if(!selected){
				this.selectRing.getMaterial().setVisible(false);
			}


			return true; 
		}

		return true;
	}


	/**
	 * These highlight loops skip empty slots and need load to have built cellGroup. Each either
	 * shows team highlights, hides or shows attack or selected highlights, or hides them all.
	 */
	public void refreshAll(){
		for(int i=0; i<this.slotCount; i++){
			if(this.cellGroup.getChild(i) != null)
				this.cellGroup.getChild(i).showTeamHighlight();
		}
	}

	public void resetAll(){
		for(int i=0; i<this.slotCount; i++){
			if(this.cellGroup.getChild(i) != null)
				this.cellGroup.getChild(i).hideAttackHighlight();
		}
	}

	public void clearAll(){
		for(int i=0; i<this.slotCount; i++){
			if(this.cellGroup.getChild(i) != null)
				this.cellGroup.getChild(i).hideTeamHighlight();
		}
	}

	public void hideAll(){
		for(int i=0; i<this.slotCount; i++){
			if(this.cellGroup.getChild(i) != null)
				this.cellGroup.getChild(i).hideSelectedHighlight();
		}
	}

	public void handleStateChange(){
		for(int i=0; i<this.slotCount; i++){
			if(this.cellGroup.getChild(i) != null)
				this.cellGroup.getChild(i).showSelectedHighlight();
		}
	}

	public void showAll(){
		for(int i=0; i<this.slotCount; i++){
			if(this.cellGroup.getChild(i) != null)
				this.cellGroup.getChild(i).showAttackHighlight();
		}
	}



	public void updateLoading(){
		for(int i=0; i<this.slotCount; i++){
			if(this.cellGroup.getChild(i) != null)
				this.cellGroup.getChild(i).hideAllHighlights();
		}
	}

	/**
	 * Both rings skip depth testing, so draw order sets the layering: the selected ring goes under
	 * the tents and the hit marker over them, before the group itself renders.
	 */
	protected void drawCells(AndroidGL20 gl){
		if(this.cellGroup != null){
			this.selectedSlotRing.render(gl, sceneCamera, this.camera);
			this.cellGroup.drawChildren(gl, sceneCamera, this.camera);
			this.selectRing.render(gl, sceneCamera, this.camera);
			this.cellGroup.render(gl, sceneCamera, this.camera);
		}

		if(showIntro){
			onDrawEnd();
		}
	}

	@Override
	public void onMessage(Element2 msg){
		//
		// Display highlights on active cells
		//
		for(int i=0; i<this.slotCount; i++){
			// Each tent gets the layer's script block from column 1 for type 0 slots and from
			// column 4 otherwise, along with the cursor.
			if(this.cellGroup.getChild(i) != null){
				this.cellGroup.getChild(i).updateSelection(msg, (ScriptBlock)this.currentState.getObjectAt(i, this.currentState.getIntAt(i, 0) == 0 ? 1 : 4), cursor);
			}
		}
		//
		// Update scroller ...
		//

		this.scroller.update(msg);
		//
		// DG Selection ...
		//
		if(msg.code == dgGroupType && msg.type == dgMasterType){
			ValueList array = (ValueList)msg.value;
			int type = array.getInteger(0);
			int subtype = array.getInteger(1);

			// Master selection: type 0 with subtype 0 swaps team highlights for selected ones, and
			// other subtypes do the reverse. Type 1 does the same with attack highlights; other
			// types do nothing.
			if(type == 0){
				if(subtype == 0){
					clearAll();
					handleStateChange();
				}else{
					this.hideAll();
					this.refreshAll();
				}
			}else if(type == 1){
				if(subtype == 0){
					clearAll();
					showAll();
				}else{
					resetAll();
					refreshAll();
				}
			}
		}else if(msg.code == dgGroupType && msg.type == dgSubType){
			// Slot selection clears all highlights and restores team highlights. Index -1 hides
			// the selected ring; otherwise the ring moves 0.17 along z from the tile, the hit
			// marker hides and the cursor flings to the tile's x and z.
			updateLoading();

			this.refreshAll();

			ValueList elements = (ValueList)msg.value;
			PGroup group = (PGroup)elements.get(0);
			int index = elements.getInteger(1);

			if(index == -1){
				this.selectedSlotRing.getMaterial().setVisible(false);
			}else{
				float[] pos = GridTileCache.getTile(this.slotIds[index]).getValues();
				this.selectedSlotRing.getTransform().setValues(pos);
				this.selectedSlotRing.getTransform().translate(Axis.Z, 0.17f);
				this.selectedSlotRing.getMaterial().setVisible(true);
				this.selectRing.getMaterial().setVisible(false);

				this.cursor.startFling(pos[0], pos[2], 2);
			}
			// The new group slides in after the current widgets slide out.
			this.scroller.enqueue(group);
		}else if(msg.type == MSG_GT1GTB){
			//
			// HUD Message Handling
			//
			if(messenger == null){
				// A sliding menu is created only while no messenger is set.
				SlidingMenu m = new SlidingMenu(msg);
				messenger = m;
			}
		}else if(msg.type == MSG_CMRMRK){
			Log2.debug(getClass(), "MSG_CELL_MARK ");
			ValueList elements = (ValueList)msg.value;
			int lvlStateCode = elements.getInteger(0);
			
			// A mark reaches another scene only when its state code, 0 to 2, matches both
			// requestedState and the message.
			if(requestedState == 0 && lvlStateCode == 0){
				CastleScene castle = CastleScene.updateLoading();
				castle.markBuilding(elements.getInteger(1));
			}else if(requestedState == 1 && lvlStateCode == 1){
				WaterfallLevel dale = WaterfallLevel.updateLoading();
				dale.setWaveMode(elements.getInteger(1));
			}else if(requestedState == 2 && lvlStateCode == 2){
				WorldScreen scene = WorldScreen.getInstance();
				scene.markCell(elements.getInteger(1),elements.getInteger(2));
			}
		}else if(msg.type == MSG_CMRUMK){
			Log2.debug(getClass(), "MSG_CELL_UNMARK ");
			ValueList elements = (ValueList)msg.value;
			int lvlStateCode = elements.getInteger(0);
			
			if(requestedState == 0 && lvlStateCode == 0){
				CastleScene castle = CastleScene.updateLoading();
				castle.unmarkBuilding(elements.getInteger(1));
			}else if(requestedState == 1 && lvlStateCode == 1){
				WaterfallLevel dale = WaterfallLevel.updateLoading();
				dale.setWaveState(elements.getInteger(1));
			}else if(requestedState == 2 && lvlStateCode == 2){
				WorldScreen scene = WorldScreen.getInstance();
				scene.unmarkCell(elements.getInteger(1), elements.getInteger(2));
			}else if(lvlStateCode == 3){
				// Code 3 resets all three scenes whatever requestedState is.
				CastleScene.updateLoading().handleStateChange();
				WaterfallLevel.updateLoading().resetWaves();
				WorldScreen.getInstance().resetOverlay();
			}
		}else if(msg.type == GameUtil.tpjUidKey){
			//
			// Ignore UID info ...
			//
		}
	}



	/**
	 * Release level data
	 */
	@Override
	public void release() {
		int i;
		
		// Runs only while resources are loaded; setting needsInit at the end makes a repeat call
		// do nothing.
		if(!this.needsInit){
			if(showIntro){
				if(MainActivity.instance != null){
					MainActivity.instance.stopMusic();
					MainActivity.instance.loadSound(null);
				}
			}
			
			this.cursor.onCancel();
			
			this.scroller.dismiss();
			// Each object's buffers are deleted and its texture unloaded, one list at a time.
			for(i=0; i<primaryObjects.size(); i++){
				((SceneNode)this.primaryObjects.get(i)).getFlags().deleteBuffers();
				AppContext.getTextures().unloadMaterial(((SceneNode)this.primaryObjects.get(i)).getMaterial().getTextureHandle());
			}
			if(this.cellGroup != null)
				this.cellGroup.refreshChildren();
			for(i=0; i<secondaryObjects.size(); i++){
				((SceneNode)this.secondaryObjects.get(i)).getFlags().deleteBuffers();
				AppContext.getTextures().unloadMaterial(((SceneNode)this.secondaryObjects.get(i)).getMaterial().getTextureHandle());
			}
			for(i=0; i<overlayObjects.size(); i++){
				((SceneNode)this.overlayObjects.get(i)).getFlags().deleteBuffers();
				AppContext.getTextures().unloadMaterial(((SceneNode)this.overlayObjects.get(i)).getMaterial().getTextureHandle());
			}


			super.needsInit = true;
		}	
	}




	@Override
	public void onLeave() {
		// The next onRender redoes the setup; until then, hiding removes the scroller widgets as
		// listeners.
		this.needsSetup = true;
		onReset();
		this.scroller.hideItems();
	}

}
