/*
 * Base scene that holds three lists of scene nodes, a perspective camera, zoom limits and an
 * optional offscreen texture target. Each onRender call resets shared GL state. While the frame
 * stamp differs from ContextManager's reset count and loading is unfinished, it updates nodes in
 * batches through updateLoading and draws nothing. After that it calls beginScene, which binds the
 * offscreen frame when viewportDirty is set, then clears and enables blending, and subclasses draw
 * and call endScene to restore the main viewport. The static activeState, messenger and
 * inputHandler are shared by every scene, and onMessage routes incoming events to them and to the
 * level and world screens.
 */
package tordania.scene;

import app.event.ActionCodes;
import app.expr.eval.Element2;
import app.expr.eval.ValueList;
import app.frame.LayoutGroup;
import app.frame.StateContainer;
import app.state.Caches;
import graphics.texture.TextureFrame;
import errorlog.ErrorFile;
import tordania.camera.PerspectiveCamera;
import tordania.camera2.Device;
import tordania.core.AppContext;
import tordania.core.ContextManager;
import tordania.core.GameUtil;
import tordania.core.GlBufferUtil;
import tordania.core.Log2;
import tordania.graphics.buffer.SpriteCatalog;
import tordania.graphics.buffer.SceneNode;
import tordania.hud.QuestHelper;
import tordania.hud.SlidingMenu;
import tordania.light.Light;
import tordania.math.Vec3;
import tordania.board.layout.ShapeMath;
import tordania.material.MaterialManager;

import Platform.map.MapScreen;

import android.opengl.GLES20;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.badlogic.gdx.backends.android.AndroidGL20;

import java.util.ArrayList;

import start.MainActivity;

/**
 * Scene is a base module for displaying sprites.
 */
public class Scene {
	/**
	 * Shared by every scene; created by the first MSG_GT1GTB event, and every later event is drawn
	 * through it.
	 */
	protected static SlidingMenu messenger;
	public static final int MSG_GT1GBS = ActionCodes.encode("GT1GBS");
	public static final int MSG_CMR = ActionCodes.encode("CMR");
	public static final int MSG_GT1 = ActionCodes.encode("GT1");
	public static final int MSG_GT1GWL = ActionCodes.encode("GT1GWL");
	public static final int MSG_CBL = ActionCodes.encode("CBL");
	public static final int MSG_CMRMRK = ActionCodes.encode("CMRMRK");
	public static final int MSG_CMRUMK = ActionCodes.encode("CMRUMK");
	public static final int MSG_GT1GTB = ActionCodes.encode("GT1GTB");


	public static final int MSG_GT1GLI = ActionCodes.encode("GT1GLI");
	public static final int MSG_GT1QHB = ActionCodes.encode("GT1QHB");

	/** The castle town's message set, shared by CastleScene and CastleScreen: code, then types. */
	public static final int SCENE_TAG = MSG_GT1;
	public static final int ACTION_START_CODE = MSG_CMR;
	public static final int ACTION_INPUT_CODE = MSG_GT1QHB;
	/** State query; the reply carries the active state. */
	public static final int ACTION_RESET_CODE = MSG_GT1GWL;
	public static final int ACTION_FLUSH_CODE = MSG_CBL;
	public static final int ACTION_STATES_CODE = MSG_GT1GBS;
	public static final int ACTION_LAYOUT_CODE = MSG_GT1GLI;

	/**
	 * Static, so the active state is shared across all scenes; -1 means no state has been applied
	 * yet.
	 */
	protected static int activeState = -1;

	protected static QuestHelper inputHandler = new QuestHelper();

	/**
	 * Set once updateLoading has processed every node; from then on getLoadProgress reports 1 and
	 * onRender stops taking the loading path.
	 */
	private boolean loadComplete = false;

	public static float sceneScale = 0.3f;

	public static float zoomLimit = 15;

	public static float viewScale = 0.8f;
 

    /** renderContext light map for this Scene */
		protected Light renderContext;

		/**  map screen for this scene */
		protected MapScreen touchListener;
		
		protected float viewAngle;

		protected StateContainer[] stateContainers;

		public SpriteCatalog world;

		protected ArrayList<SceneNode> primaryObjects = new ArrayList<SceneNode>();
		protected ArrayList<SceneNode> secondaryObjects = new ArrayList<SceneNode>();
		protected ArrayList<SceneNode> overlayObjects = new ArrayList<SceneNode>();
		
		protected int requestedState = -1;

		public int frameStamp = -1;

		/** Scene type */
		public int sceneType = 7;

		public float zoomLevel = 3f;

	    protected boolean needsInit = true;
	    /**
	     * Nodes updated in the current updateLoading batch; loadedCount is the running total
	     * across calls, and progress is loadedCount divided by totalCount.
	     */
	    private int updateCount = 0;

		private int totalCount = 0;

		private int loadedCount = 0;

		private float progress = 0;

		private boolean loading = false;


		/**
		 * @return the activeState
		 */
		public static int getActiveState() {
			return activeState;
		}

		 protected final int modeOne = 1;
		    protected final int modeTwo = 2;
		    protected final int modeNone = 0;

		    /** Touch mode: modeNone, modeOne (drag) or modeTwo (pinch). */
		    protected int touchMode = modeNone;
		    
		    protected int pinchError = 0;
		    protected float touchStartX = 0;
		    protected float touchStartY = 0;
		    protected float dragDistanceX = 0, dragDistanceY = 0;
		    protected float flingSpeedX = 0, flingSpeedY = 0;
		    protected float lastX = 0, lastY = 0;
		protected float defaultPinch = 10;

		protected float pinchScale = 0;

		protected long lastUpdate = 0;

		protected boolean dragging = false;

		/**
		 * Raw list that no method of this class touches.
		 */
		protected ArrayList pendingObjects = new ArrayList();

		/**
		 * Updates a batch of scene nodes per call and tracks the loading progress.
		 */
		private void updateLoading() {
			try{
			    // The total is recomputed on every call, so nodes added during loading are
			    // counted.
			    this.totalCount = this.primaryObjects.size()+this.secondaryObjects.size();

			    // The first call after a completed load only resets progress and arms the loading
			    // flag; no nodes are updated until the next call.
			    if(this.loading ==false)
			    {
			    	// Reset
			    	progress= 0;
			    	this.loading = true;
			    }
			    else  if(loadedCount ==totalCount || loadedCount > totalCount){

				   // Stamping the current reset count makes isFrameChanged false, so onRender
				   // stops calling this method.
				   frameStamp  = ContextManager.getResetCount();
			    	 loadedCount = 0;

			    		 progress = 1; 
			    		 loading = false;    

			    		 loadComplete = true;

			    }else
			    if(loadedCount <=totalCount )
			    {


			    // Batch size is a sixth of all nodes, but at least 3; for 10 primary and 8
			    // secondary nodes it is max(18/6, 3) = 3.
			    int burstCount = Math.max(totalCount/6, 3);
			    updateCount=0;
			    int i =loadedCount;
			    
			    // Primary nodes are updated from loadedCount onward; a full batch returns early,
			    // so 10 primaries take calls reaching 3, 6 and 9 loaded.
			    if(loadedCount < this.primaryObjects.size())
			    for(i=loadedCount; i < primaryObjects.size();i++)
			    {
			    	updateCount++;
			        SceneNode node = (SceneNode) primaryObjects.get(i);
			        node.update();
			        if(updateCount>=burstCount)
			        {
			        	loadedCount+=updateCount;
			        	progress = (float)loadedCount/(float)totalCount;
					    return;
			        } 
			    }
			    
			    
			    //Subtract the amount that we looped for primaryObjects total for primary, next we continue on the secondaries
			 
			    for( i = ((loadedCount+ updateCount)-(primaryObjects.size()) ); i < (totalCount-primaryObjects.size());i++)
			    {
			    	updateCount++;
			        SceneNode node = (SceneNode) secondaryObjects.get(i);
			        node.update();
			        if(updateCount>=loadedCount+5)
			        {
			        	loadedCount +=updateCount;
			        	progress = (float)(float)loadedCount/(float)totalCount;
			        return;
			        } 
			    }
			    loadedCount +=updateCount;
	        	progress = (float)loadedCount/(float)totalCount;
			        return;
			 
			    }
			}catch (Exception e )
			{
				ErrorFile.logger.log(e);
				e.printStackTrace();
			}
		}
		
		/**
		 * Applies the requested state and plays the matching entry sound.
		 */
		private void handleStateChange() {
			try{
				
				   if(MainActivity.instance==null)
				    {
				    	return;
				    }
				   
			// A new requested state is adopted here and the current music is stopped.
			if(requestedState!=-1&& activeState!=requestedState)
			{
				MainActivity.instance.releaseMusic();
				activeState = requestedState;
			}else
				{
				// Same state requested and already in that state, if music is playing kill it, and play appropriate audio
				if(MainActivity.instance.isMusicPlaying())
				{
				MainActivity.instance.releaseMusic();
					switch(requestedState)
					{
					case 0:
						MainActivity.instance.playSoundOnce("c_in");
						break;
					case 1:
						MainActivity.instance.playSoundOnce("l_in");	
						break;
					case 2:
						MainActivity.instance.playSoundOnce("w_in");
						break;
					default:
						break;
					}
				
				}
			}
			}catch(Exception e)
			{
				e.printStackTrace();
			}
		}

		/**
		 * @param localZoomTarget the zoomTarget to set
		 */
		public void setZoomTarget(float localZoomTarget) {
			// setSceneType copies the target into zoomCurrent, and onRender does the same every
			// frame, so a new target takes effect at once.
			zoomTarget = localZoomTarget;
		}

		/**
		 * @param type the scene type
		 * @param zoomLevel the zoom level
		 */
		protected void setSceneType(int type,  float zoomLevel) {
			this.sceneType = type;
			this.zoomLevel = zoomLevel;
			
		    // Zoom limits come from ShapeMath for this scene type; every type except 9 starts at
		    // its maximum zoom, while type 9 keeps its existing target.
		    setZoomMin( ShapeMath.getDefaultScale(sceneType));
			setZoomMax(ShapeMath.getDefaultRange(sceneType));	
			if(type != 9)
			setZoomTarget(getZoomMax());
			zoomCurrent = zoomTarget;
		    // ShapeMath positions the vector returned by getCameraPos, which is cameraOffset, and
		    // that vector is copied into the camera.
		    ShapeMath.setPositionByAngles(sceneType, this.getCameraPos(), this.getZoomTarget(), this.getCameraFovY(), this.getCameraNear(), cameraFar);
		    
		    sceneCamera.position.set(this.getCameraPos());
		    Device.refreshScreen();
		    float maxWidth = Math.max(Device.getScreenBounds()[2],Device.getScreenBounds()[3]);
		    // Both scales shrink as the larger screen side grows; for a 1920-pixel side sceneScale
		    // is 240/1920 = 0.125 and viewScale is 40/1920 ≈ 0.021.
		    sceneScale  = 240f/maxWidth;
		    viewScale  = 40f/maxWidth;
		    
		}
		public void setMapScreen( MapScreen mapScreen)
		{
			this.touchListener = mapScreen;
		}

		
		/** Initialization hook for subclasses */
		public void onLoad(LayoutGroup group, boolean isClient){
		}

		public void onMessage(Element2 event){
			// Every event reaches the messenger, and reaches the input handler only while
			// activeState is 0 or 1 (or -1), before any type-specific handling.
			if(messenger!=null)
			  messenger.draw(event);
			
			if(inputHandler!=null&& activeState<2)
				inputHandler.render(event);
			
		    if(event.type== MSG_GT1GTB)
		    {
		    	if(messenger==null)
		    	   messenger = new SlidingMenu(event);
		    	else 
		    		messenger.setEvent(event);
		    	
		    	
		    }else if(event.type==MSG_CMRMRK)
		    {
	 			Log2.log(this.getClass(), "MSG_CELL_MARK ");
	 			// The event value is read as a ValueList: index 0 selects the target kind, and the
	 			// following integers are its arguments.
	 			ValueList vl = ( ValueList)event.value; 
	 			int type = vl.getInteger(0);
	 			
	 			// A mark acts only when its kind equals requestedState; kind 0 and mismatched
	 			// kinds are ignored.
	 			if(requestedState==0 && type==0)
	 			{
	 				
	 			}else
	 		    	if(requestedState==1 && type==1)
		 			{	 				
		 				WaterfallLevel.updateLoading().setWaveMode(vl.getInteger(1));
	 		    	}
	 				else if(requestedState==2 && type==2)
		 			{
		 				WorldScreen.getInstance().markCell(vl.getInteger(1), vl.getInteger(2));
	 		    	}
		    }else if(event.type==MSG_CMRUMK)
		    {
	 			Log2.log(this.getClass(), "MSG_CELL_UNMARK ");
	 			ValueList vl = ( ValueList)event.value; 
	 			int type = vl.getInteger(0);
	 			
	 			if(requestedState==0 && type==0)
	 			{
	 							
	 			}else
	 		    	if(requestedState==1  && type==1)
		 			{	 				
		 				WaterfallLevel.updateLoading().setWaveState(vl.getInteger(1));
	 		    	}
	 				else if(requestedState== 2 && type==2)
		 			{
		 				WorldScreen.getInstance().unmarkCell(vl.getInteger(1), vl.getInteger(2));
	 		    	}
	 		    	else if(type==3)
		 			{
	 		    	 
	 		    		WaterfallLevel.updateLoading().resetWaves();	
	 		    		WorldScreen.getInstance().resetOverlay();
	 		    		 
		 			}
		    }else if(event.type== GameUtil.tpjUidKey )
		    {
		    }
		}
		
		public void onRender(AndroidGL20 gl)
		{
			try{
				
				// Shared shader, buffer and queued-delete state is reset before any loading or
				// drawing, including frames that only load.
				AppContext.getShaders().reset();
				ContextManager.unbindBuffers();
				GlBufferUtil.deleteQueued();	

				sceneCamera.updateMatrix();
				
					zoomCurrent = zoomTarget;
				
				// Keep loading until the frame is current or loading has completed
				if ( this.isFrameChanged() && !loadComplete)  
				{
				  // When the context reports ready, the counters restart and drawing is disabled
				  // before this frame's batch runs.
				  if(ContextManager.isReady())
				  { 
					  loadedCount = 0;
					  progress = 0;
					  updateCount = 0;
					  ContextManager.disableDrawing();
				   
			     }
				 updateLoading();
				 return;
				}

					// beginScene sets the offscreen clear color before this clear, so the
					// offscreen target is cleared with that color rather than the default one.
					beginScene();
					//Below is the main update and clear for a scene, anything else should be 
					//implemented afterwards in each child classes implementation of onRender(gl);
					GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);	

					GameUtil.updateDeltaTime();
					GLES20.glEnable(GLES20.GL_BLEND);
					GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA); 

					if(loadComplete){
						// Restamping on every drawn frame keeps isFrameChanged false until the
						// context's reset count moves again.
						frameStamp  = ContextManager.getResetCount();
					}
		}catch (Exception e)
		{
			ErrorFile.logger.log(e);
			e.printStackTrace();
		} finally {
			// Runs on every path, including the early loading return, so state changes and entry
			// sounds are handled each frame.
			needsInit = false;
			this.handleStateChange();
		}
		}

		public void addObject(SceneNode node) {
			try{
				primaryObjects.add(node);

			}catch (Exception e )
			{
				ErrorFile.logger.log(e);
				e.printStackTrace();	
				}	  
		}

	    /**
	     * Byte-array messages are ignored here; element events go through onMessage(Element2).
	     */
	    public void onMessage(byte[] message){
		}

		protected  void setStates(StateContainer[] container, boolean withPhysics)
		{
			
			
		}

		public boolean onKeyEvent(KeyEvent event) { 
			return false;
		}

		
		
		public boolean onMotionEvent(MotionEvent event)
		{
			return true;

		}
		
		/**
		 * Renders overlays; subclasses override this.
		 */
		public void onRenderOverlay(AndroidGL20 gl)
		{
		}
		/**
	     * Determine the space between the first pair of touch events
	     *
	     * @param event The motion event
	     * @return The float spacing
	     */
	    protected float getPinchDistance(MotionEvent event) {
	        // get fingers x and y
	      
	        try{

	        	float x = event.getX(0) - event.getX(1);
	            float y = event.getY(0) - event.getY(1);
	            
	        	// Euclidean distance between the first two pointers; pointers at (0,0) and (3,4)
	        	// give 5.
	        	return (float) Math.sqrt(x * x + y * y);

	        } catch (Exception e){
	        	// An exception here, for instance on a single-pointer event, sets pinchError and
	        	// returns defaultPinch (10) instead.
	        	pinchError = 1;
	        	return defaultPinch ;// Simulates no motion.
	        }
	        
	       
	    }
	    
		/**
		 * @param f the zoomMax to set
		 */
		public void setZoomMax(float f) {
			this.zoomMax = f;
		}

		public void setViewSize(int width, int width2) {
			
			 this.viewSize[0] = width;
			 this.viewSize[1] = width2;
			 // Moving lastViewKey away from the reset count makes the next beginScene reallocate
			 // the offscreen frame at the new size.
			 this.lastViewKey--;
		}

		public void addSecondary(SceneNode node) {
			try{
				secondaryObjects.add(node);

			}catch (Exception e )
			{
				ErrorFile.logger.log(e);
				e.printStackTrace();	
				}	  
		}

		/**
		 * @param i the zoomMin to set
		 */
		public void setZoomMin(float i) {
			 this.zoomMin = i;
		}



		protected void renderObjects(AndroidGL20 gl) {
			

			// Primary, then secondary, then overlay nodes are drawn with the same camera and
			// light, so overlay nodes are drawn last.
			for(int i = 0; i < primaryObjects.size();i++) {
			        SceneNode node = (SceneNode) primaryObjects.get(i);
			        node.render(gl, sceneCamera, renderContext);
			    }
			for(int i = 0; i < secondaryObjects.size();i++) {
		        SceneNode node = (SceneNode) secondaryObjects.get(i);
		        node.render(gl, sceneCamera, renderContext);
		    }
			for(int i = 0; i < overlayObjects.size();i++) {
		        SceneNode node = (SceneNode) overlayObjects.get(i);
		        node.render(gl, sceneCamera, renderContext);
		    }
			
		}
		public void addOverlay(SceneNode sceneNode) {
			try{
			overlayObjects.add(sceneNode);

		}catch (Exception e )
		{
			ErrorFile.logger.log(e);
			e.printStackTrace();	}	
			
		}
		/**
		 * Extra rendering? handled by subclasses
		 * @param gl
		 */
		protected void renderExtras(AndroidGL20 gl) {

		}
		/**
		 * @param selectedObject the object to remove
		 */
		public void removeObject(SceneNode selectedObject) {
			// Only the primary list is searched; nodes added with addSecondary or addOverlay are
			// not removed by this call.
			this.primaryObjects.remove(selectedObject);
			
		}		

			public void onPause() {
			}

			@Override
			public void finalize() {
				try {
					super.finalize();
					// The subclass release hook runs during garbage collection; any throwable is
					// logged and not rethrown.
					this.release();
				} catch (Throwable e) {
					Log.e("Scene", "finalize(): " + e.getMessage());
				}
			}

			public void onResume() {
			}

			public void onStop() {
			}

			/** Leave hook: called when the scene stops being shown; subclasses override this. */
			public void onLeave() {
			}

			/**
			 * @return the loading progress
			 */
			public float getLoadProgress() {
				// The flag overrides this scene's own progress once its load has completed.
				if(loadComplete)
					return 1.0f;
				else 
				  return progress;
			}

			/**
			 * @return whether the frame stamp differs from the current frame
			 */
			public boolean isFrameChanged() {
				
				// frameStamp starts at -1, so a new scene loads on its first frames until
				// updateLoading stamps it.
				return frameStamp!= ContextManager.getResetCount();
			}
			/**
			 * Marks the scene as active
			 */
			protected void markActiveState() {
				activeState = requestedState;
				
			}

			protected int[] viewSize = new int[2];
			protected TextureFrame offscreenFrame = new TextureFrame();
			 protected int viewCount = 1;
			    /**
			     * Reset count at which the offscreen frame was last allocated; -1 forces
			     * allocation on first use.
			     */
			    private int lastViewKey= -1;

			    /**
			     * Subclasses set this before calling onRender to route the frame into the
			     * offscreen target; restoreViewport clears it again.
			     */
			    public boolean viewportDirty = false;

			  private boolean viewportApplied=false;

			    private Vec3 cameraPos = new Vec3();

			    protected Vec3 cameraTarget = new Vec3();

			    protected Vec3 cameraUp = new Vec3();

			    protected Vec3 lightDirX = new Vec3(-1, 0, 0);

			    protected Vec3 lightDirZ = new Vec3(0, 0, 1);

			    protected float cameraFovY = 1.65f;

			    protected float cameraNear = 60f;

			    protected float cameraFar = 10f;

			    protected Vec3 cameraOffset = new Vec3();

			    protected Vec3 cameraOffsetTarget = new Vec3();
			 
			    protected float zoomCurrent = 25;

			    protected float zoomTarget = 25;
			    
			/**  the maximum zoom */
			protected float zoomMax = 100;
			protected float zoomMin = 5;
			protected int sceneTypeIndex=0;

			protected int pendingLevel=-1;

			public PerspectiveCamera sceneCamera = new PerspectiveCamera();

			protected long creationTime = GameUtil.getLastFrameTime();

	/**
	 * Starts offscreen rendering when the viewport is dirty
	 */
	protected void beginScene() {
		
		if(viewportDirty){
			
		    // The offscreen frame is allocated only when the GL context was reset or setViewSize
		    // changed the key, not on every dirty frame.
		    if(lastViewKey!=ContextManager.getResetCount()){
		    	offscreenFrame.allocate(viewSize[0], viewSize[1]);
		    	lastViewKey = ContextManager.getResetCount();
		    }
		    viewportApplied = true;
		    GLES20.glViewport(0, 0, viewSize[0], viewSize[1]);
		    // The frustum aspect is taken from the offscreen size, so the camera projects
		    // correctly into the texture.
		    PerspectiveCamera.setupFrustum((float)viewSize[0]/(float)viewSize[1]);

			offscreenFrame.attachAndCheck();
			Caches.clearSharedState();
			GLES20.glDisable(AndroidGL20.GL_DEPTH_TEST);
			GLES20.glClearColor(0.44921875f, 0.328125f, 0.203125f, 1);	
			}
		}

		/**
		 * End offscreen rendering and restore the main viewport
		 */
		protected void endScene() {
			try{
			// Subclasses call endScene after drawing; restoreViewport does nothing unless
			// beginScene bound the offscreen frame.
			restoreViewport();
			GLES20.glDisable(AndroidGL20.GL_DEPTH_TEST);
	         // Reselects the material that MaterialManager records as current, so later drawing
	         // does not use a texture bound during this scene.
	         AppContext.getTextures().selectMaterial(MaterialManager.currentId);

		}catch (Exception e)
		{
			ErrorFile.logger.log(e);
			e.printStackTrace();
		}
		}

		
	    protected void restoreViewport(){
		    
	    	
	    	if(viewportApplied){

			// After the offscreen frame is unbound, the main target is cleared black and the
			// viewport and frustum return to the camera's full viewport size.
			offscreenFrame.unbind();
			  
			    GLES20.glClearColor(0, 0, 0, 1);	
				GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);	
	    
			    
			GLES20.glViewport(0,0,tordania.camera.PerspectiveCamera.getViewport()[2],tordania.camera.PerspectiveCamera.getViewport()[3]);
			PerspectiveCamera.setupFrustum((float)tordania.camera.PerspectiveCamera.getViewport()[2]/(float)tordania.camera.PerspectiveCamera.getViewport()[3]);

			// Both flags are reset, so the next frame draws to screen unless viewportDirty is set
			// again.
			viewportDirty = false;
			viewportApplied = false;
	    	}

	    }
	    
	    protected void release(){
	    	
	    }

		public void onPostRender() {
			
		}

		/**
		 * @return the zoomTarget
		 */
		public float getZoomTarget() {
			return zoomTarget;
		}

		/**
		 * @return 0 for portrait, 1 for landscape
		 */
		protected int getOrientation() {
			Device.refreshScreen();
			// Portrait (0) only when width is strictly less than height; a square screen reports
			// landscape (1).
			return Device.getScreenBounds()[2] < Device.getScreenBounds()[3] ?0:1;
		}

		/**
		 * @return the zoomMax
		 */
		public float getZoomMax() {
			return zoomMax;
		}

		/**
		 * @return the zoomMin
		 */
		public float getZoomMin() {
			return zoomMin;
		}

		/**
		 * @return the cameraOffset
		 */
		public Vec3 getCameraPos() {
			// Returns cameraOffset, not cameraPos; setSceneType writes the computed camera
			// position into this vector.
			return cameraOffset;
		}

		/**
		 * @return the cameraFovY
		 */
		public float getCameraFovY() {
			return cameraFovY;
		}

		/**
		 * @return the cameraNear
		 */
		public float getCameraNear() {
			return cameraNear;
		}

		public int getSceneType() { 
			// Returns sceneTypeIndex, which setSceneType does not change; the type it stores is in
			// sceneType.
			return sceneTypeIndex;
		}
}
