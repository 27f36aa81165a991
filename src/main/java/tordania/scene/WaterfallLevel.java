/*
 * Drives a top-down board scene with a waterfall. It builds tile sprites and progress bars from
 * layout cells, renders them with particle effects and a hover cursor, and moves the camera from
 * drags, flings, pinches and scripted scrolls. The constructor picks one of two board setups from
 * the static portrait flag, which must be set beforehand, and each setup calls createParticles
 * last. Each frame, onRender applies scrolling and swipe, lets the base class render, then
 * updateCamera fits or clamps the view before renderObjects draws in a fixed order. clampCamera
 * runs after every camera move and also sets the waterfall sound volume through updateAlpha.
 */
package tordania.scene;

import Platform.Browser.C_Canvas;
import Platform.map.MapScreen;

import app.event.ActionCodes;
import app.expr.eval.ClipCanvas;
import app.expr.eval.Element2;
import app.expr.eval.ValueList;
import app.frame.LayoutGroup;
import app.frame.StateContainer;
import app.game.GameMain;
import app.game.HelpBarrier;
import app.proto.ChannelSet;
import app.widget.Clock;

import errorlog.ErrorFile;

import tordania.camera.Camera;
import tordania.camera.PerspectiveCamera;
import tordania.camera2.Device;
import tordania.camera2.Fling;
import tordania.camera2.TileGrid;
import tordania.core.AppContext;
import tordania.core.ContextManager;
import tordania.core.GameUtil;
import tordania.core.Log2;
import tordania.effect.BatchGroup;
import tordania.effect.LevelBadge;
import tordania.graphics.buffer.SceneNode;
import tordania.graphics.buffer.WorldBuilder;
import tordania.effect2.DualSprite;
import tordania.effect2.NullEffect;
import tordania.effect2.RenderBatch;
import tordania.hud.LandscapePicker;
import tordania.hud.AbstractPickCursor;
import tordania.hud.FramedPickCursor;
import tordania.hud.TimedProgressBar;
import tordania.g.mesh.GridMesh;
import tordania.math.Axis;
import tordania.math.Point2i;
import tordania.math.Vec2;
import tordania.math.Vec3;
import tordania.particles.SpreadParticles;
import tordania.particles.SpriteOrbit;
import tordania.particles.WaterfallParticles;
import tordania.shader2.ShaderType;
import tordania.board.layout.BoardLayout;
import tordania.board.layout.BuildStatus;
import tordania.transform.PointRotationY;

import com.badlogic.gdx.backends.android.AndroidGL20;

import android.opengl.GLES20;
import android.view.MotionEvent;

import java.util.ArrayList;

import start.MainActivity;

public class WaterfallLevel extends Scene {

    /**
     * Set to the most recently constructed scene at the start of the constructor and returned by
     * updateLoading, so a later construction replaces what callers see.
     */
    private static WaterfallLevel instance = null;
    /**
     * Shared across instances and overwritten by initSmallBoard (1.5) or initLargeBoard (4). Hit
     * boxes, progress bar scale, the wave picker size and the help highlight all scale with it, so
     * it must be set before those are created.
     */
    public static float tileScale = 4f;
    /**
     * Tile spacing used by pickTileAt and for picker placement. The init*Board method that runs
     * replaces it, so its initial value only matters before construction.
     */
    public static Vec2 boardSize = new Vec2(0.979f, 0.722f);
    
    /**
     * Read in the constructor to choose tileCount and the board setup, so setPortrait has to be
     * called before a scene is constructed. Changing it afterward makes onLoad, release and touch
     * handling take the other branch than the built board.
     */
    private static boolean portrait = true;

    private GridMesh rocks;
    private WaterfallParticles waterfallParticles;
    
    private SpreadParticles waterNearStoneParticles;
    private SpreadParticles waterNearStoneParticlesTop;
    
    private BatchGroup tileRenderer;
    
    //camera stuff
    
    private Fling            swipe;
    /**
     * Scroll target set by scrollTo: x is compared with the camera target x, and y with the camera
     * target z. Non-null means a scripted scroll is running, which isMoving reports and which
     * blocks touch input.
     */
    private Vec2             cameraTarget3;
    /**
     * Per-axis sign (-1, 0 or 1) of the scripted scroll. An axis becomes 0 once it is reached or
     * clamped, and applyFling clears both fields when both axes are 0.
     */
    private Point2i          cameraDirection;
    /**
     * Frame time of the previous scroll step. applyFling multiplies the elapsed time by moveSpeed,
     * so scrollTo resets this value to keep the first step from covering stale time.
     */
    private long             lastMoveTime;
    private float            moveSpeed;
    
    /**
     * Cached help-mode selection command, rebuilt only when helpTile changes.
     */
    private ChannelSet hoverFrame;
    /**
     * Holds the TimedProgressBar entries added by addItem. drawOverlays casts every element to
     * that type, and onLoad clears the list before rebuilding.
     */
    private ArrayList tiles;    
    /** The last pinch deltas, averaged to smooth the zoom. */
    private ArrayList pinchHistory = new ArrayList();
    /** Orientation the zoom factors were last scaled for, and the GL context the camera was set up in. */
    private int orientation = 0;
    /**
     * ContextManager reset count at the last camera recomputation. A mismatch forces updateCamera
     * to run again after a context reset, even when cameraDirty is false.
     */
    private int cameraContextId = -1;
    /**
     * Per-tile label text, indexed like stateContainers. Null means no label; buildBoard rebuilds
     * the array.
     */
    private String[] tileText;
    /**
     * Per-tile state codes that select shield icons in drawTextLabels. The array is allocated
     * lazily and kept across buildBoard calls, so states loaded by loadTileTypes survive a
     * rebuild.
     */
    private byte[] tileStates;
    
    private LayoutGroup layoutGroup;
    private AbstractPickCursor picker;
    private DualSprite fallingParticles;
    
    /**
     * Sound name passed to setSoundVolume and stopSound.
     */
    String waterfall = "waterfall";
    
    /**
     * True once scheduleUiUpdate has posted its task. It gates volume updates in clampCamera and
     * sound stopping in onLeave.
     */
    private boolean started = false;
    
    /**
     * World point the waterfall volume is measured from in updateAlpha.
     */
    private Vec3 viewOffset = new Vec3(7f, 0f, 8.5f);
    
    /**
     * Distance from viewOffset at which updateAlpha's base volume reaches 0.
     */
    private final float influenceRadius = 9f;
    
    private float alpha = 0f;
    
    /**
     * Reset count at which the UI task was last posted, so a context reset posts it again.
     */
    private int uiContextId = -1;
    private SpriteOrbit waterCircles = null;
    /**
     * Copy of hoverTile taken before tile drawing in renderObjects, so the split point used for
     * one frame stays fixed.
     */
    private int renderedTile = -1;
    /**
     * Draw position the picker is layered at in renderObjects. -1 means no tile is hovered, and
     * then the picker is not drawn.
     */
    private int hoverTile = -1;
    
    private int waveTexture = -1;
    private int smokeTexture = -1;
    private boolean dragReady = true;
    
    /**
     * Kept as the gap between camera target z and position z everywhere the position is set from
     * the target.
     */
    private float depthOffset = 0.01f;
    
    /**
     * Forces updateCamera to recompute the visible size. Pinch zoom sets it, and each
     * recomputation clears it.
     */
    private boolean cameraDirty = true;
    /**
     * Half width (x) and half depth (z) of the visible ground area in world units. updateCamera
     * computes it, and clamping, drag scaling and label projection use it.
     */
    private Vec2 viewHalfSize = new Vec2();
    /**
     * Camera target recorded in onRender before updateCamera; drawTextLabels places labels
     * relative to it.
     */
    private Vec3 lastCameraPos = new Vec3();
    /**
     * Half extent of the board the view is clamped to, around (centerX, centerY).
     */
    private Vec2 boardHalfSize = new Vec2();
    private float centerX = 0f;
    private float centerY = 0f;
    /**
     * Tile index of the last help step handled by onMessage, -1 before any.
     */
    private int helpTile = -1;
    /**
     * 25 tiles in portrait mode and 225 otherwise. It sizes tileText and tileStates and bounds the
     * loops in buildBoard and drawTextLabels.
     */
    public final int tileCount;

    private LandscapePicker waves;
    
    /**
     * Only affects scenes constructed afterward.
     */
    public static void setPortrait(boolean p){
        portrait = p;
    }
    
    /**
     * tileCount is assigned first because it is final. Then the constructor sets up the camera,
     * registers the scene for state 1 and builds one board layout. An exception after tileCount is
     * logged and swallowed, which leaves the scene partly set up.
     */
    public WaterfallLevel(){
        
        if(isPortrait()){
            tileCount = 25;
        }else{
            tileCount = 225;
        }
        
        try {
            instance = this;
            
            setSceneType(99, 1F);
            
            swipe = new Fling();
            
            {
                // Zoom limits. zoomMax is the larger factor, i.e. the camera can pull farther
                // out. The zoom target starts at the far limit.
                if(portrait){
                    zoomMin = 2f;
                    zoomMax = 4f;
                    
                }else{
                    zoomMin = 1.35f;
                    zoomMax = 4f;
                }
                zoomTarget = zoomMax;
                
                // Camera height is cameraOffset.y times the zoom, so the zoom factor works as a
                // height multiplier; the same formula is reapplied wherever zoomTarget changes.
                sceneCamera.position.y = cameraOffset.y * zoomTarget;
                sceneCamera.position.z += depthOffset;
                sceneCamera.up.set(0f, 0f, -1f);
            }
            
            tiles = new ArrayList();
            // The frame handler maps state 1 to this scene; onRender copies requestedState into
            // activeState each frame.
            requestedState = 1;
            AppContext.getFrameHandler().register(requestedState, this);
            
            waveTexture = AppContext.getTextures().getOrCreateId("wave7");
            smokeTexture = AppContext.getTextures().getOrCreateId("smokeparticle2"); 

            try {
                orientation = getOrientation();
                // viewAngle is the viewport's long side over its short side, e.g. 1920x1080 gives
                // about 1.778. If this throws, orientation stays 0 and viewAngle is not set here.
                viewAngle = (float) Math.max(Device.getViewport()[2], Device.getViewport()[3]) / (float) Math.min(Device.getViewport()[2], Device.getViewport()[3]);
            } catch (Exception e1) {
                e1.printStackTrace();
                ErrorFile.logger.log(e1);
            }
            // In orientation 1 all zoom values are divided by viewAngle, e.g. portrait limits 2 to
            // 4 become about 1.125 to 2.25 at 1.778. updateCamera reverses this when the
            // orientation changes.
            if (orientation == 1) {
                zoomTarget /= viewAngle;
                zoomMax /= viewAngle;
                zoomMin /= viewAngle;
                sceneCamera.position.y = cameraOffset.y * zoomTarget;
            }
            
            {
                world = AppContext.getModels();
                // In both setups the board spans 32 by 32 world units around (centerX, centerY).
                boardHalfSize.x = 16f;
                boardHalfSize.y = 16f;
                
                // Portrait uses the setup with the framed picker and 25 tiles; the other branch
                // uses the land picker and 225 tiles.
                if(portrait){
                    initLargeBoard();
                }else{
                    initSmallBoard();
                }
                
                // The wave picker is sized from tileScale, so it is created only after init*Board
                // has set tileScale.
                waves = new LandscapePicker(tileScale*1.1f, tileScale*1.1f);
            }
        } catch (Exception e) {
            ErrorFile.logger.log(e);
            e.printStackTrace();
        }
    }
        
    /**
     * Runs the full constructor, then loads the layout at once so the board exists before the
     * first render.
     */
    public WaterfallLevel(LayoutGroup layout){
        this();
        onLoad(layout, false);
    }
    
    /**
     * Order matters: BoardLayout.initTiles must run before positions are used. It also needs
     * world, centerX and centerY set by the init*Board caller.
     */
    private void createParticles(){
        BoardLayout.initTiles();
        WorldBuilder wb = new WorldBuilder();
        wb.placeLandTiles(centerX, centerY, world, (Scene) this);
        waterNearStoneParticles = wb.createLandscape(centerX, centerY, world, this);
        waterfallParticles = wb.createWaterFog(centerX, centerY, smokeTexture);
        fallingParticles = wb.createPosition(centerX, centerY, world, this);
    }
    
    /**
     * Posts the UI task once per GL context: a reset changes the reset count, so the task is
     * posted again. Setting started also enables volume updates in clampCamera.
     */
    private void scheduleUiUpdate(){
        if(!started || uiContextId != ContextManager.getResetCount()){
            started = true;
            uiContextId = ContextManager.getResetCount();
            MainActivity.instance.runOnUiThread(new WaterfallLevelTask(this));
        }
    }


    /**
     * Recomputes the visible ground area only when it is marked dirty or after a context reset. An
     * orientation change first multiplies or divides all zoom values by viewAngle, reversing the
     * constructor's scaling. The view is then either shrunk to fit the board or, if it already
     * fits, clamped inside it.
     */
    private void updateCamera(){
        if(cameraDirty || cameraContextId != ContextManager.getResetCount()){
            int orientationIsOn = getOrientation();
            if(orientationIsOn != orientation){
                if(orientation == 1 && orientationIsOn == 0){
                    zoomTarget *= viewAngle;
                    zoomMax *= viewAngle;
                    zoomMin *= viewAngle;
                } else if(orientation == 0 && orientationIsOn == 1){
                    zoomTarget /= viewAngle;
                    zoomMax /= viewAngle;
                    zoomMin /= viewAngle;
                }
                // Height and matrix are updated here, before the view size is measured below,
                // because groundPoint reads the view matrix.
                sceneCamera.position.y = cameraOffset.y * zoomTarget;
                sceneCamera.updateMatrix();
                orientation = orientationIsOn;
            }
            
            // groundPoint at screen pixel (0, 0) gives the ground position under one screen
            // corner. Its distance from the target on each axis is the half extent of the visible
            // area.
            viewHalfSize = Device.groundPoint(0, 0, sceneCamera.getViewMatrix(), Camera.getProjectionMatrix());
            viewHalfSize.x = Math.abs(viewHalfSize.x - sceneCamera.target.x);
            viewHalfSize.y = Math.abs(viewHalfSize.y - sceneCamera.target.z);
            // If the view is wider or taller than the board, the zoom is scaled down by the
            // tighter ratio and the camera is centred on that axis. Example: half-width 20 against
            // board 16 gives r = 0.8, so zoomTarget shrinks by 20% and the view fits exactly.
            if (viewHalfSize.x > boardHalfSize.x || viewHalfSize.y > boardHalfSize.y) {
                float r = 1f;
                if(viewHalfSize.x > boardHalfSize.x){
                    r = boardHalfSize.x / viewHalfSize.x;
                    sceneCamera.target.x = centerX;
                    sceneCamera.position.x = centerX;
                }
                if(viewHalfSize.y > boardHalfSize.y){
                    // The smaller ratio wins, so both axes end up fitting.
                    if(r > boardHalfSize.y / viewHalfSize.y){
                        r = boardHalfSize.y / viewHalfSize.y;
                    }
                    
                    sceneCamera.target.z = centerY;
                    sceneCamera.position.z = centerY+ depthOffset;
                }
                zoomTarget *= r;
                viewHalfSize.x *= r;
                viewHalfSize.y *= r;
                sceneCamera.position.y = cameraOffset.y * zoomTarget;
                
                sceneCamera.updateMatrix();
            } else {
                // clampCamera returns true only when it moved the target, so the matrix is rebuilt
                // only then.
                if (clampCamera()) {
                    sceneCamera.updateMatrix();
                }
            }
            
            cameraDirty = false;
            cameraContextId = ContextManager.getResetCount();
        }
    }
    
    /**
     * Pushes the target back so the visible rectangle (target ± viewHalfSize) stays inside board
     * centre ± boardHalfSize. Example: board half 16 centred at 0, view half 6, target x 12 gives
     * 18 > 16, so target x becomes 10. Hitting an edge during a scripted scroll lets
     * stopHorizontal or stopVertical snap, then zeroes that axis so the scroll does not keep
     * pushing into the edge. The position always follows the target.
     */
    private boolean clampCamera(){
        boolean updated = false;
        if (sceneCamera.target.x - viewHalfSize.x < -boardHalfSize.x + centerX) {
            sceneCamera.target.x = -boardHalfSize.x + viewHalfSize.x + centerX;
            if (cameraTarget3 != null) {
                stopHorizontal();
                cameraDirection.x = 0;
            }
            updated = true;
        } else if(sceneCamera.target.x + viewHalfSize.x > boardHalfSize.x + centerX){
            sceneCamera.target.x = boardHalfSize.x - viewHalfSize.x + centerX;
            if (cameraTarget3 != null) {
                stopHorizontal();
                cameraDirection.x = 0;
            }
            updated = true;
        }

        if (sceneCamera.target.z - viewHalfSize.y < -boardHalfSize.y + centerY) {
            sceneCamera.target.z = -boardHalfSize.y + viewHalfSize.y + centerY;
            if (cameraTarget3 != null) {
                stopVertical();
                cameraDirection.y = 0;
            }
            updated = true;
        }else if(sceneCamera.target.z + viewHalfSize.y > boardHalfSize.y + centerY){
            sceneCamera.target.z = boardHalfSize.y - viewHalfSize.y + centerY;
            if (cameraTarget3 != null) {
                stopVertical();
                cameraDirection.y = 0;
            }
            updated = true;
        }
        
        sceneCamera.position.x = sceneCamera.target.x;
        sceneCamera.position.z = sceneCamera.target.z + depthOffset;
        
        // Volume follows camera movement only after the UI task has been posted.
        if(started){
            if(MainActivity.instance != null){
                MainActivity.instance.setSoundVolume(waterfall, updateAlpha());
            }
        }
        
        return updated;
    }

    /**
     * When the fling reports finished, its current coordinates are applied as one more drag from
     * lastX/lastY, and lastX/lastY move there. Otherwise only dragReady is set back to true.
     */
    private void handleSwipe() {
        if(swipe.isFinished()){
            float x = swipe.getCurrX();
            float y = swipe.getCurrY();
            
            dragBy(x, y);
            
            lastX = x;
            lastY = y;
            
            dragReady = false;
        } else{
            if(!dragReady){
                dragReady = true;
            }
        }
    }    

    /**
     * Rebuilds the tile sprites for each index of stateContainers. The local name tiles is a new
     * BatchGroup that shadows the field list, while addItem still appends progress bars to the
     * field. A cell of mapped type 49 or 10 that has a layout is either replaced by the layout's
     * state cell or shown with a build or destroy sprite chosen by layout.kind. Cells of mapped
     * type 34 or 29 also get a smoke particle batch attached as the listener of their sprite.
     */
    private void buildBoard() {
        BatchGroup tiles = new BatchGroup(25);
        tileText = new String[tileCount];
        // tileStates is kept when present so loaded states survive a rebuild; tileText is always
        // replaced.
        if(tileStates == null){
            tileStates = new byte[tileCount];
        }
        
        SceneNode tileMesh = null;
        
        RenderBatch particleBatch = null;
        
        for (int i = 0; i < tileCount; i++) {
            if (stateContainers[i] != null) {
                // Precondition: stateContainers[i].basicData is dereferenced here and again below without a
                // check.
                int itemType = mapTileType(stateContainers[i].flags, stateContainers[i].basicData.tagA);
                PointRotationY position = BoardLayout.getMarkerTile(i);
                
                if (itemType == 49 || itemType == 10) {
                    tileStates[i] = 0;
                    tileMesh = null;
                    if (stateContainers[i].basicData.layout != null) {
                        // Once posX has reached posY, a nonzero state cell replaces this cell for
                        // the rest of the iteration, so the label and the addItem check below read
                        // the new cell's basicData.
                        if (stateContainers[i].basicData.layout.posX >= stateContainers[i].basicData.layout.posY) {
                            if (stateContainers[i].basicData.layout.state != null && stateContainers[i].basicData.layout.state.flags != 0) {
                                itemType = stateContainers[i].basicData.layout.state.flags;
                                stateContainers[i] = stateContainers[i].basicData.layout.state;
                                tileMesh = world.getSprite(itemType);
                            } else {
                                // Dropping the layout here means the check below adds no progress
                                // bar for this cell.
                                stateContainers[i].basicData.layout = null;
                                tileMesh = null;
                            }
                        } else {
                            
                            if (stateContainers[i].basicData.layout.kind == 0) {//build
                                tileMesh = world.getNamedSprite("progrbuild2d");
                            } else {//destroy
                                tileMesh = world.getNamedSprite("progrdestr2d");
                            }
                        }
                    }
                } else {
                    tileMesh = world.getSprite(itemType);
                }
                
                if(stateContainers[i].basicData != null){
                    // The label is tagA cast to int.
                    tileText[i] = "" + (int) stateContainers[i].basicData.tagA;
                }
                
                if (stateContainers[i].basicData.layout != null) {
                    addItem(stateContainers[i], i);
                }
                
                if (tileMesh != null) {
                    // Type 34 adds the shared marker position to the batch with flag false; type
                    // 29 adds a copy of its coordinates with flag true. At most one batch is
                    // created per tile, handed to the renderer below, then reset to null.
                    if (itemType == 34) {
                        if(particleBatch == null){
                            particleBatch = new RenderBatch(new NullEffect(this, smokeTexture));
                        }
                        particleBatch.addItem(position, false);
                    } else if(itemType == 29){
                        if(particleBatch == null){
                            particleBatch = new RenderBatch(new NullEffect(this, smokeTexture));
                        }
                        PointRotationY r1 = new PointRotationY();
                        r1.setPosition(position.getValues());
                        particleBatch.addItem(r1, true);
                    }
                    // Sprites are stored at the primary index rather than at i, so draw order can
                    // differ from cell order.
                    int index2 = BoardLayout.getPrimaryIndex(i);
                    tiles.setChild(index2, tileMesh, position, null);
                    
                    if(particleBatch != null){
                        tiles.setListener(index2, particleBatch);
                        particleBatch = null;
                    }
                }
            } else {
                tileText[i] = null;
                tileStates[i] = 0;
            }
        }
        // The renderer is swapped in only after the loop completes, so an exception leaves the
        // previous renderer in place.
        tileRenderer = tiles;
    }
    
    /**
     * Volume falls linearly with the distance d from viewOffset to the camera target: max(9 - d,
     * 0) / 9, capped at 0.75. If zoomTarget is below zoomMax and A is at least 0.25, up to 0.25 is
     * added in proportion to (zoomTarget - zoomMin) / (zoomMax - zoomMin + 0.1). The result is
     * scaled by 0.65. Example: d = 4.5, zoom limits 2 and 4, zoomTarget 3: A = 0.5, boost 0.25/2.1
     * ≈ 0.119, result 0.65 × 0.619 ≈ 0.402.
     */
    final float updateAlpha(){        
        float A = 1f;
        try {
            float d = 9f;

            Vec3 C = viewOffset;
            Vec3 D = this.sceneCamera.target;
            
            float distance = Vec3.distance(C, D);

            A = Math.max(influenceRadius-distance, 0f) / d;

            A = GameUtil.clampFloat(0f, 0.75f, A);
            
            float boosted = A;
            if(zoomTarget < zoomMax && A >= 0.25f){
                boosted = A + (zoomTarget-zoomMin)/(zoomMax-zoomMin+0.1f) * 0.25f;
            }

            A = 0.65f * boosted;
            
            alpha = A;
            
            // Below 0.05, which without a boost means a distance over about 8.3 units, the
            // waterfall particles are reset.
            if(alpha < 0.05f){
                waterfallParticles.reset();
            }
        } catch (Exception e1) {
            e1.printStackTrace();
            ErrorFile.logger.log(e1);
        }
        
        return A;
    }    
    
    /**
     * Advances a scripted scroll by elapsed frame time × moveSpeed on each axis's sign. Example:
     * speed 0.035 and 16 units of frame time move 0.56 world units. After clamping, each axis that
     * passed its target snaps to it. Once both axes are 0 the scroll ends and isMoving turns
     * false.
     */
    private void applyFling() {
        if (cameraTarget3 != null) {
            long timeDiff = GameUtil.getLastFrameTime();
            float xc = (timeDiff - lastMoveTime) * moveSpeed * cameraDirection.x;
            float zc = (timeDiff - lastMoveTime) * moveSpeed * cameraDirection.y;

            sceneCamera.target.x += xc;
            sceneCamera.target.z += zc;

            clampCamera();
            
            // Also called when clampCamera already zeroed an axis; with a 0 direction neither
            // overshoot test can match, so the call does nothing.
            stopHorizontal();
            stopVertical();
            if (cameraDirection.x == 0 && cameraDirection.y == 0) {
                cameraTarget3 = null;
                cameraDirection = null;
            }

            lastMoveTime = timeDiff;
        }
    }
    
    /**
     * Snaps x to the target once the camera has passed it in the direction of travel, e.g. moving
     * +x toward 5 and now at 5.2. Landing exactly on the target does not trigger; the next step
     * passes it.
     */
    private void stopHorizontal(){
        if((cameraDirection.x > 0 && cameraTarget3.x < sceneCamera.target.x) || (cameraDirection.x < 0 && cameraTarget3.x > sceneCamera.target.x)){
            sceneCamera.position.x = cameraTarget3.x;
            sceneCamera.target.x = cameraTarget3.x;
            cameraDirection.x = 0;
        }
    }
    
    /**
     * Same test as stopHorizontal for the z axis, keeping the position depthOffset past the
     * target.
     */
    private void stopVertical(){
        if((cameraDirection.y > 0 && cameraTarget3.y < sceneCamera.target.z) || (cameraDirection.y < 0 && cameraTarget3.y > sceneCamera.target.z)){
            sceneCamera.position.z = cameraTarget3.y + depthOffset;
            sceneCamera.target.z = cameraTarget3.y;
            cameraDirection.y = 0;
        }
    }
    
    /**
     * Remaps base types 5 to 9 into one of three codes by value: 1 or less keeps the type, 2 to 4
     * gives a second code, and 5 or more a third. Example: (7, 3) gives 27 and (7, 6) gives 32.
     * The three tests cover every int, so no case falls through; any other type is returned
     * unchanged.
     */
    public static int mapTileType(int type, int value) {
        switch(type){
            case 5:{
                if (value <= 1) {
                    return 5;
                }
                if (value >= 2 && value < 5) {
                    return 30;
                }
                if (value >= 5) {
                    return 35;
                }
            }
            case 6:{
                if (value <= 1) {
                    return 6;
                }
                if (value >= 2 && value < 5) {
                    return 31;
                }
                if (value >= 5) {
                    return 36;
                }
            }
            case 7:{
                if (value <= 1) {
                    return 7;
                }
                if (value >= 2 && value < 5) {
                    return 27;
                }
                if (value >= 5) {
                    return 32;
                }
            }
            case 8:{
                if (value <= 1) {
                    return 8;
                }
                if (value >= 2 && value < 5) {
                    return 28;
                }
                if (value >= 5) {
                    return 33;
                }
            }
            case 9:{
                if (value <= 1) {
                    return 9;
                }
                if (value >= 2 && value < 5) {
                    return 29;
                }
                if (value >= 5) {
                    return 34;
                }
            }
        }
        
        return type;
    }

    /**
     * Converts the pixel move since lastX/lastY into world units by scaling with the visible width
     * over the viewport width. Example: 100 px with viewHalfSize.x 8 on a 1080 px viewport is 100
     * × 16 / 1080 ≈ 1.48 units. A finger moving right lowers the target x. Callers update
     * lastX/lastY afterward.
     */
    private void dragBy(float x, float y) {
        float xc = ((lastX - x) * viewHalfSize.x * 2f) / Device.getViewport()[2];
        float zc = ((lastY - y) * viewHalfSize.y * 2f) / Device.getViewport()[3];

        sceneCamera.target.x += xc;
        sceneCamera.target.z += zc;

        clampCamera();
    }

    /**
     * Adds a progress bar for the cell at tile index position. The second point copies the
     * marker's x and z, with y and the last argument set to 0. The negative bar scale comes from
     * tileScale, so it depends on which board setup ran.
     */
    private void addItem(StateContainer cell, int position) {
        PointRotationY rotation = BoardLayout.getMarkerTile(position);
        PointRotationY position2 = new PointRotationY(rotation.getPosition(Axis.X), 0f, rotation.getPosition(Axis.Z), 0f);
        float barScale = -tileScale*0.15f;
        TimedProgressBar bi = new TimedProgressBar(cell, position, position2, barScale);
        tiles.add(bi);
    }

    // maps a touch point on the diamond-shaped landscape board to a tile
    private void pickTileAt(Vec2 touchPoint) {
        boolean isTilePicked = true;

        int selectedTile = 0;

        // Shifts the touch by 0.31 board heights; the key-list branch adds this back before
        // comparing against tile positions.
        touchPoint.y -= boardSize.y * 0.31f;

        float rx2 = touchPoint.x / boardSize.x;
        float ry2 = touchPoint.y / boardSize.y;

        // Doubling, truncating, stepping one away from zero and halving rounds to the nearest grid
        // index, with halves going away from zero. Example: 1.6 gives 3, then 4, then 2; 0.3 gives
        // 0, then -1, then 0; -0.6 gives -1, then -2, then -1.
        int rx3 = (int) (rx2 * 2f);
        int ry3 = (int) (ry2 * 2f);

        rx3 = rx3 > 0 ? rx3 + 1 : rx3 - 1;
        ry3 = ry3 > 0 ? ry3 + 1 : ry3 - 1;

        int rx4 = rx3 / 2;
        int ry4 = ry3 / 2;

        int rx5 = Math.abs(rx4);
        int ry5 = Math.abs(ry4);

        // Valid cells have indices of equal parity, which forms a diamond lattice. Otherwise the
        // fractional offsets, mirrored into the cell's own quadrant, are compared against both
        // diagonals to step to the neighbour on the side where the touch lies.
        if ((rx5 % 2 != ry5 % 2)) {
            float xOff = Math.abs(rx2 % 1.0F);
            float zOff = Math.abs(ry2 % 1.0F);

            if (Math.abs(rx2) < rx5) {
                xOff = -(1 - xOff);
            }

            if (Math.abs(ry2) < ry5) {
                zOff = -(1 - zOff);
            }

            if (rx4 < 0) {
                xOff = -xOff;
            }

            if (ry4 < 0) {
                zOff = -zOff;
            }

            if (zOff > xOff) {
                if (zOff < -xOff) {
                    rx4--;
                } else {
                    ry4++;
                }
            } else {
                if (zOff < -xOff) {
                    ry4--;
                } else {
                    rx4++;
                }
            }
            rx5 = Math.abs(rx4);
            ry5 = Math.abs(ry4);
        }

        // The diamond has rows -14 to 14, and row r holds 15 - |r| cells, 225 in all. n counts the
        // cells in all rows before ry4, and the column (14 - |ry4| + rx4) / 2 is added to it.
        // Example: ry4 = -13, rx4 = 1 gives n = 1 and column 1, so tile 2. hoverTile ends up as
        // ry4 + 14.
        if (rx5 < 15 && 14 - ry5 >= rx5) {
            if (rx5 % 2 == ry5 % 2) {
                hoverTile = 0;
                int n = 0;
                for (int i = -14; i < ry4; i++) {
                    n += 15 - Math.abs(i);
                    hoverTile++;
                }

                selectedTile = (14 - ry5 + rx4) / 2;
                selectedTile += n;

                // Tiles in the key list are resolved by squares of ±tileScale around the positions
                // keyed 186 and 191 instead of by the lattice. A hit on the 191 square selects
                // 131. A miss on the first square clears the pick, but a hit on the second square
                // restores it; hoverTile keeps its lattice value.
                if (BoardLayout.isInKeyList(selectedTile)) {

                    touchPoint.y += boardSize.y * 0.31f;

                    float x0 = BoardLayout.getTileByKey(186).getPosition(Axis.X);
                    float y0 = BoardLayout.getTileByKey(186).getPosition(Axis.Z);
                    if (touchPoint.x < x0 + tileScale && touchPoint.x > x0 - tileScale
                            && touchPoint.y < y0 + tileScale && touchPoint.y > y0 - tileScale) {
                        selectedTile = 186;
                        picker.show(x0 + 0.05f, y0 + 0.25f);
                        isTilePicked = true;
                    } else {
                        isTilePicked = false;
                    }
                    x0 = BoardLayout.getTileByKey(191).getPosition(Axis.X);
                    y0 = BoardLayout.getTileByKey(191).getPosition(Axis.Z);
                    if (touchPoint.x < x0 + tileScale && touchPoint.x > x0 - tileScale
                            && touchPoint.y < y0 + tileScale && touchPoint.y > y0 - tileScale) {
                        selectedTile = 131;
                        picker.show(x0 + 0.05f, y0 + 0.25f);
                        isTilePicked = true;
                    }
                } else {
                    picker.show((rx4 * boardSize.x) + 0.05f, (ry4 * boardSize.y) + 0.25f);
                }
            } else {
                isTilePicked = false;
            }
        } else {
            // Outside the diamond, cells on the line rx4 + ry4 = 16 in the positive quadrant map
            // to a key-list entry by rx4 - 1, with hoverTile set to ry4 + 13.
            if (rx4 > 0 && ry4 > 0 && rx4 + ry4 == 16) {
                selectedTile = BoardLayout.getKeyAt(rx4 - 1);
                picker.show((rx4 * boardSize.x) + 0.05f, (ry4 * boardSize.y) + 0.25f);
                hoverTile = ry4+13;
            } else {
                isTilePicked = false;
            }
        }

        if (!isTilePicked) {
            picker.hide();
            hoverTile = -1;
        }

        // Selection is reported only when a game instance exists; the picker and hoverTile are
        // updated either way.
        if (GameMain.instance != null) {
            if (isTilePicked) {
                GameMain.instance.onTileSelected();
                MapScreen.sendSelect(selectedTile);
            }
        }
    }

    /**
     * Returns the most recently constructed scene, or null before any has been constructed.
     */
    public static WaterfallLevel updateLoading(){
        return instance;
    }
    
    /**
     * Draws every progress bar in screen space by undoing the screen's travel offset; the finally
     * block restores it even if a bar throws. Bars that report finished write their result into
     * stateContainers. The board is reloaded once after the loop, because onLoad clears the list
     * being iterated.
     */
    private void drawOverlays(Element2 E) {
        float w3 = 0f; float h3 = 0f;
        boolean tilesUpdated = false;
        
        try {
            if(E.view != null && E.view.screen != null){
                w3 =  E.view.screen.getTravelX();
                h3 =  E.view.screen.getTravelY();
                E.view.screen.translate(-w3, -h3);
            }
            
            for (int i = 0; i < tiles.size(); i++) {
                ((TimedProgressBar)tiles.get(i)).render(E, sceneCamera, viewHalfSize);

                if(((TimedProgressBar)tiles.get(i)).isFinished()){
                    ((TimedProgressBar)tiles.get(i)).attachCell(stateContainers);
                    tilesUpdated = true;
                }
            }

            if (tilesUpdated) {
                onLoad(layoutGroup, false);
            }
        } finally {
            
            if(E.view != null && E.view.screen != null){
                E.view.screen.translate(w3, h3);
            }  
        }
    }
    
    /**
     * Portrait hit test against the 25 tile markers: a box of ±0.3 tileScale in x and from -0.3 to
     * +0.465 tileScale in z around each marker, first match wins. Example: tileScale 4 gives x
     * within ±1.2 and z from -1.2 to +1.86.
     */
    private void handleTap(Vec2 touchPoint) {
        boolean isTilePicked = false;
        
        float w15 = tileScale*0.3f;
        float h15 = 0.3f*tileScale;
        
        int selectedTile = 0;
                
        for (int i = 0; i < 25; i++) {
            float[] vertices = BoardLayout.getMarkerTile(i).getValues();
            if(touchPoint.x >= vertices[0]-w15 && touchPoint.x <= vertices[0]+w15 && touchPoint.y >= vertices[2]-h15 && touchPoint.y <= vertices[2]+1.55f*h15){
                picker.show(vertices[0]-tileScale*0.025f, vertices[2]+tileScale*0.1f);
                selectedTile = i;
                isTilePicked = true;
                break;
            }
        }
                
        if (GameMain.instance != null) {
            if (isTilePicked) {
                GameMain.instance.onTileSelected();
                // hoverTile is stored as the tile's secondary index, the value renderObjects
                // splits tile drawing at.
                hoverTile = BoardLayout.getSecondaryIndex(selectedTile);
                MapScreen.sendSelect(selectedTile);
            }
        }

        if (!isTilePicked) {
            picker.hide();
            hoverTile = -1;
        }
    }
    
    /**
     * Draws a shield icon and a text label over each tile, but only while LevelBadge flashing is
     * on and the event is a paint. Positions are projected linearly from world to screen using
     * lastCameraPos and the visible size. Example: a tile 4 units right of the camera, visible
     * width 16, on a 1080 px surface gives labelX = (4 + 8) / 16 × 1080 = 810.
     */
    private void drawTextLabels(Element2 E) {
        if(LevelBadge.isFlash()){
            if (E.type == ActionCodes.ACTION_PAINT) {
                int fontSize = LevelBadge.labelHeight;

                ClipCanvas canvas = E.getView();
                if (canvas != null) {
                    float w3 = E.view.screen.getTravelX();
                    float h3 = E.view.screen.getTravelY();

                    E.view.screen.translate(-w3, -h3);
                    try {
                        
                        for (int i = 0; i < tileCount; i++) {
                            if(tileText[i] != null && tileText[i] != ""){
                                try {
                                    int w = ClipCanvas.measureText(LevelBadge.labelStyle, tileText[i]);
                                    
                                    // The icon is a square as large as the wider of the text width
                                    // and the font height. The label point moves two thirds of
                                    // that size down from the projected tile position.
                                    int maxSize = Math.max(w, fontSize);

                                    float xOffset = BoardLayout.getMarkerTile(i).getPosition(Axis.X);
                                    float yOffset = BoardLayout.getMarkerTile(i).getPosition(Axis.Z);

                                    float cameraX = lastCameraPos.x;
                                    float cameraZ = lastCameraPos.z;
                                    
                                    float mw = viewHalfSize.x*2f;
                                    float mh = viewHalfSize.y*2f;
                                    
                                    int surfaceW = Camera.getViewport()[2];
                                    int surfaceH = Camera.getViewport()[3];
                                    
                                    int labelX = (int) ((xOffset - cameraX + 0.5f * mw) / mw * surfaceW);
                                    int labelY = (int) ((yOffset - cameraZ + 0.5f * mh) / mh * surfaceH) + maxSize / 3 * 2;
                                    
                                    {
                                        // tileStates[i] indexes shieldIcons directly, so state
                                        // codes must stay within that array. Tiles in state 0
                                        // labelled -1, 0 or 1 show only the icon; their continue
                                        // still runs the finally that disables the canvas.
                                        canvas.drawElementAt(LevelBadge.shieldIcons[tileStates[i]], labelX - (int) (maxSize * 0.5f), labelY - (int) (maxSize * 0.5f), maxSize, maxSize);
                                        if (tileStates[i] == 0) {
                                            if (tileText[i].equals("-1") || tileText[i].equals("0") || tileText[i].equals("1")) {
                                                continue;
                                            }
                                        }
                                    }
                                    
                                    int textX = labelX - w / 2;
                                    int textY = labelY - fontSize / 2;
                                    
                                    canvas.enabled = true;
                                    canvas.setTarget(LevelBadge.labelStyle);
                                    canvas.drawString(tileText[i], textX, textY);
                                } finally {
                                    canvas.enabled = false;
                                }
                            }
                        }
                    } finally {
                        E.view.screen.translate(w3, h3);
                    }
                }
            }
        }
    }
        
    public static boolean isPortrait(){
        return portrait;
    }

    /**
     * Landscape setup with the board centre at (0.7, 0.25), tileScale 1.5 and the land pick
     * cursor. createParticles runs last because it reads centerX, centerY and world.
     */
    private void initSmallBoard() {
        centerX = 0.7f;
        centerY = 0.25f;
        tileScale = 1.5f;
        boardSize = new Vec2(0.979f, 0.722f);
        
        AppContext.getModels().initLandSprites();

        picker = new WorldBuilder().createLandPick(boardSize.x, boardSize.y, world, (Scene) this);
        
        createParticles();
    }
    
    /**
     * Portrait setup at the origin with tileScale 4 and a framed cursor of 2 × 2.1 board sizes,
     * given four back and four front frame textures. The cursor starts hidden.
     */
    private void initLargeBoard(){
        centerX = 0f;
        centerY = 0f;
        tileScale = 4f;
        boardSize = new Vec2(2.6106665f, 1.9253334f);
        
        AppContext.getModels().initProgressSprites();
        picker = new FramedPickCursor(boardSize.x * 2f, boardSize.y*2.1f);
        
        int[] back = new int[4];
        int[] front = new int[4];
        
        for(int i =0; i<back.length; i++){
            back[i] = AppContext.getTextures().getOrCreateId("pickeuback"+i);
            front[i] = AppContext.getTextures().getOrCreateId("pickeufront"+i);
        }
        ((FramedPickCursor)picker).setFrames(back, front);
        
        picker.hide();
        
        createParticles();
    }
    
    /**
     * Starts a scripted scroll. Each axis's direction is the sign of target minus current target
     * (y is compared with z), and speed is stored for applyFling. lastMoveTime is reset so the
     * first step covers only time from now. Touch input is ignored until the scroll ends.
     */
    public void scrollTo(float x, float y, float speed){
        Vec2 target = new Vec2(x, y);
        Point2i cameraDirection = new Point2i();
        if(target.x == sceneCamera.target.x){
            cameraDirection.x = 0;
        }else if(target.x > sceneCamera.target.x){
            cameraDirection.x = 1;
        }else{
            cameraDirection.x = -1;
        }
        
        if(target.y == sceneCamera.target.z){
            cameraDirection.y = 0;
        }else if(target.y > sceneCamera.target.z){
            cameraDirection.y = 1;
        }else{
            cameraDirection.y = -1;
        }
        
        moveSpeed = speed;
        cameraTarget3 = target;
        this.cameraDirection = cameraDirection;
        lastMoveTime = GameUtil.getLastFrameTime();
    }
    
    public void setWaveMode(int mode) {
        waves.mark(mode);
    }

    @Override
    public void onLoad(LayoutGroup layout, boolean z) {
        tiles.clear();
        layoutGroup = layout;

        stateContainers = layout.cells[1].items;
        
        if(portrait){
            buildBoard();
        }
    }
    
    /**
     * Reads (tile index, status code) pairs; a trailing odd element is ignored. Example: [3, a, 7,
     * b] sets tileStates[3] and tileStates[7]. tileStates must already exist, which the
     * ACTION_STATES_CODE branch ensures.
     */
    public void loadTileTypes(ValueList list){
        if(list != null){
            for(int i=0; i<list.size()-1; i=i+2){
                tileStates[list.getIntValue(i)] = LevelBadge.toStateCode(BuildStatus.fromCode(list.getIntValue(i+1)));
            }
        }
    }
    
    @Override
    public void onMessage(Element2 E){
        // Labels and progress bars are drawn before the base class handles the event.
        drawTextLabels(E);
        drawOverlays(E);
        super.onMessage(E);
        
        if(E.type == ActionCodes.ACTION_PAINT){
            // Help ids from 200 to 425 target the tile index id minus 200.
            if (HelpBarrier.instance.currentId() >= 200 && HelpBarrier.instance.currentId() <= 425) {
                if(touchListener != null){
                    int index = HelpBarrier.instance.currentId()-200;

                    if(helpTile != index){
                        helpTile = index;
                        
                        hoverFrame = touchListener.buildSelectCommand(index);
                    }

                    if(HelpBarrier.instance.replaceContentIfCurrent(HelpBarrier.instance.currentId(), hoverFrame)){
                        float partsWidth = tileScale;
                        float partsHeight = tileScale;
                        
                        float tileCenterX = BoardLayout.getMarkerTile(index).getPosition(Axis.X);
                        float tileCenterY = BoardLayout.getMarkerTile(index).getPosition(Axis.Z);
                        
                        float cameraCenterX = sceneCamera.position.x;
                        float cameraCenterY = sceneCamera.position.z;
                        
                        float clipWidth = viewHalfSize.x * 2f;
                        float clipHeight = viewHalfSize.y * 2f;
                        
                        int surfaceW = Camera.getViewport()[2];
                        int surfaceH = Camera.getViewport()[3];
                        
                        // Unless a scroll is already running, the camera scrolls at speed 0.035
                        // toward the tile when the tile plus one board cell reaches outside the
                        // central 80% of the visible area on any side.
                        if(!isMoving()){
                            if(boardSize.x + tileCenterX > cameraCenterX + clipWidth*0.4f || tileCenterX - boardSize.x < cameraCenterX - clipWidth*0.4f ||
                                    tileCenterY - boardSize.y < cameraCenterY - clipHeight*0.4f || boardSize.y + tileCenterY > cameraCenterY + clipHeight*0.4f){
                                scrollTo(tileCenterX, tileCenterY, 0.035f);
                            }
                        }
                        
                        // The highlight is a tileScale square centred on the tile and shifted 0.1
                        // tileScale down, projected like the labels. Example: a tile at the camera
                        // centre, visible width 16, tileScale 4, 1080 px: postX = (8 - 2) / 16 ×
                        // 1080 = 405, width 4 × 1080 / 16 = 270.
                        int postX = (int) ((tileCenterX - cameraCenterX + clipWidth * 0.5f - partsWidth*0.5f) / clipWidth * surfaceW);
                        
                        int postY = (int) ((tileCenterY - cameraCenterY + clipHeight * 0.5f - partsHeight*0.5f + 0.1f*partsHeight) / clipHeight * surfaceH);
                        
                        HelpBarrier.instance.setTarget(postX, postY, (int) (partsWidth*surfaceW / clipWidth), (int) (partsHeight*surfaceH / clipHeight));
                    }
                }
            }        
        }else if(E.type == ACTION_STATES_CODE){
            if(tileStates == null){
                tileStates = new byte[tileCount];
            }
            // State updates carry their pair list as element 1 of the event value.
            loadTileTypes((ValueList)((ValueList)E.value).get(1));
        }
    }

    @Override
    public void onRender(AndroidGL20 gl) {
        activeState = requestedState;
        try {
            Clock.setStickyBottom(false);
            C_Canvas.setTouchDisabled(false);
            
            scheduleUiUpdate();

            if(waterfallParticles != null){      
                // Particle systems scale with the current zoom every frame.
                waterfallParticles.setScale(zoomTarget);
            }
            if(waterNearStoneParticles != null){      
                waterNearStoneParticles.setScale(zoomTarget);
            }
            if(waterNearStoneParticlesTop != null){      
                waterNearStoneParticlesTop.setScale(zoomTarget);
            }
            
            AppContext.getFrameHandler().deactivateOthers(this);
            applyFling();

            handleSwipe();
            
            super.onRender(gl);
            
            // Recorded before updateCamera, so labels use the target as it stood before this
            // frame's fit or clamp.
            lastCameraPos.set(sceneCamera.target);
            updateCamera();
            
            // Premultiplied-alpha blending for the first part of renderObjects, which later
            // switches to standard alpha blending.
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            
            AppContext.getShaders().useShaderByType(ShaderType.PerPixelTexturedShaderNoLight);

            renderObjects(gl);
            
            renderExtras(gl);
            
            endScene();
        } catch (Exception e1) {
            ErrorFile.logger.log(e1);
            e1.printStackTrace();
        }
        
        needsInit = false;
    }
    
    /**
     * This third particle system comes from outside; onRender scales it and onLeave resets it.
     */
    public void setOverlay(SpreadParticles particles1){
        waterNearStoneParticlesTop = particles1;
    }
    
    @Override
    public void onMessage(byte[] data) {
        // Command 0 loads falling-particle mode data[1] when it is 0 to 3; other commands and
        // values are ignored. A command 0 message needs at least two bytes.
        switch (data[0]) {
            case 0: {
                byte value1 = data[1];

                if (value1 >= 0 && value1 <= 3) {
                    fallingParticles.load(value1);
                }
                break;
            }
            default: {
                break;
            }
        }
    }
        
    @Override
    public boolean onMotionEvent(MotionEvent event) {
        // Touch is ignored while the game reports modal or a scripted scroll runs; the method
        // always returns false.
        if ((GameMain.instance == null || !GameMain.instance.isModal()) && !isMoving()) {
            final int action = event.getAction();

            float x = event.getX();
            float y = event.getY();


            switch (action & MotionEvent.ACTION_MASK) {

                case MotionEvent.ACTION_DOWN:

                    // Start of a possible tap or drag: movement and fling samples are reset and
                    // drag mode is entered.
                    lastX = event.getX();
                    lastY = event.getY();
                    dragDistanceX = 0f;
                    lastUpdate = System.currentTimeMillis();

                    swipe.reset();
                    touchMode = 1;
                    break;

                case MotionEvent.ACTION_UP:

                    // A tap lasts under 500 ms with total movement below 5% of screen bounds[3].
                    // Any other release in drag mode starts a fling from the release point.
                    if (System.currentTimeMillis() - lastUpdate < 500L && dragDistanceX < Device.getScreenBounds()[3] * 0.05f) {
                        // tap
                        Vec2 touchP = Device.groundPoint(x, y, sceneCamera.getViewMatrix(), PerspectiveCamera.getProjection());
                        if(portrait){
                            handleTap(touchP);
                        }else{
                            pickTileAt(touchP);
                        }
                    } else if (touchMode == 1) {
                        swipe.fling((int) x, (int) y);
                    }

                    // lastUpdate 0 and touchMode 0 end the gesture until the next down.
                    lastUpdate = 0;
                    dragging = false;
                    touchMode = 0;    
                    break;

                case MotionEvent.ACTION_MOVE: {
                    if (touchMode == 1) {
                        // The sum covers both axes, and it is the value the tap test on release
                        // checks.
                        dragDistanceX = dragDistanceX + Math.abs(lastX - x) + Math.abs(lastY - y);
                        
                        dragBy(x, y);
                        
                        // Per-move deltas feed the fling velocity used on release.
                        swipe.addSample((int) (x - lastX), (int) (y - lastY));

                        lastX = x;
                        lastY = y;
                        
                        break;
                    }
                    
                    if (touchMode == 2) {
                        
                        // Moving lastUpdate back 2 s during a pinch keeps the release from
                        // counting as a tap.
                        lastUpdate -= 2000L;
                        
                        float dist = getPinchDistance(event);
                        try {
                            float slideThreshold = Device.getScreenBounds()[3] * 0.005f;
                            // Pinch changes below 0.5% of screen bounds[3] are ignored and
                            // pinchScale is left unchanged, so small moves add up until they pass
                            // the threshold.
                            if (Math.abs(pinchScale - dist) > slideThreshold) {

                                float pinchDelta = pinchScale - dist;

                                // Once three deltas are stored, the oldest is dropped and the last
                                // three are averaged, e.g. [2, 4, 6] plus 9 becomes [4, 6, 9] with
                                // a delta of about 6.33. The first three deltas are used as they
                                // are.
                                if (pinchHistory.size() >= 3) {
                                    pinchHistory.remove(0);
                                    pinchHistory.add(Float.valueOf(pinchScale - dist));

                                    pinchDelta = (Float) pinchHistory.get(0) + (Float) pinchHistory.get(1);
                                    pinchDelta = ((Float) pinchHistory.get(2) + pinchDelta) / 3f;
                                } else {
                                    pinchHistory.add(Float.valueOf(pinchDelta));
                                }

                                float currentZoom = getZoomTarget();
                                // Fingers moving together give a positive delta, which raises the
                                // zoom factor and lifts the camera; the result is then clamped to
                                // [zoomMin, zoomMax].
                                setZoomTarget(currentZoom + (pinchDelta * viewScale * 0.1f));

                                if (getZoomTarget() > getZoomMax()) {
                                    setZoomTarget(getZoomMax());
                                }

                                if (getZoomTarget() < getZoomMin()) {
                                    setZoomTarget(getZoomMin());
                                }

                                sceneCamera.position.y = cameraOffset.y * zoomTarget;

                                // The visible size has changed, so updateCamera must remeasure and
                                // refit on the next frame.
                                cameraDirty = true;

                                pinchScale = getPinchDistance(event);
                            }
                        } catch (Exception e) {
                            // A failed pinch drops the gesture back to no mode.
                            touchMode = 0;
                        }
                    }
                    break;
                }

                case MotionEvent.ACTION_POINTER_DOWN:
                    // A second finger switches to pinch mode and stores the starting distance.
                    // After a finger lifts, moves are ignored until a new first touch arrives.
                    touchMode = 2;
                    pinchScale = getPinchDistance(event);
                    try {
                        swipe.reset();
                    } catch (Exception e) {
                        touchMode = 0;
                    }
                    break;

                case MotionEvent.ACTION_POINTER_UP:
                    touchMode = 0;

                    swipe.reset();
                    break;

                default:
                    break;
            }
        }
        return false;
    }
    
    public void setWaveState(int state){
        waves.unmark(state); 
    }
    
    public int handleStateChange(){
        return smokeTexture;
    }
    
    @Override
    protected void renderObjects(AndroidGL20 gl) {
        int i;
        for(i = 0; i<primaryObjects.size(); i++){
            primaryObjects.get(i).render(gl, sceneCamera, renderContext);            
        }
        
        try {
            if(waterCircles != null){
                waterCircles.render(gl, sceneCamera, renderContext);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ErrorFile.logger.log(e);
        }
        
        try {
            if(rocks != null){
                GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
                rocks.render(gl, sceneCamera, renderContext);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ErrorFile.logger.log(e);
        }
        
        renderedTile = hoverTile;

        if(tileRenderer != null){
            try {
                // With a hovered tile, the picker's main part is drawn first. The tiles are then
                // split at renderedTile + 1, and the picker's secondary part is drawn between the
                // two halves.
                if(renderedTile == -1){
                    tileRenderer.render(gl, sceneCamera, renderContext);
                } else {
                    picker.renderMain(gl, sceneCamera, renderContext);
                    tileRenderer.drawUpTo(renderedTile + 1, gl, sceneCamera, renderContext);
                    picker.renderSecondary(gl, sceneCamera, renderContext);
                    
                    tileRenderer.drawFrom(renderedTile + 1, gl, sceneCamera, renderContext);
                }
            } catch (Exception e) {
                e.printStackTrace();
                ErrorFile.logger.log(e);
            }
        }
        
        waves.render(gl, sceneCamera, renderContext);

        try {
            fallingParticles.update(gl, sceneCamera, renderContext);
        } catch (Exception e) {
            e.printStackTrace();
            ErrorFile.logger.log(e);
        }

        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        try {
            for(i = 0; i<secondaryObjects.size(); i++){
                secondaryObjects.get(i).render(gl, sceneCamera, renderContext);            
            }
        } catch (Exception e) {
            e.printStackTrace();
            ErrorFile.logger.log(e);
        }
        
        try {
            if(waterfallParticles != null){
                waterfallParticles.render(gl, sceneCamera, renderContext);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ErrorFile.logger.log(e);
        }
        
        try {
            for(i = 0; i<overlayObjects.size(); i++){
                overlayObjects.get(i).render(gl, sceneCamera, renderContext);            
            }
        } catch (Exception e) {
            e.printStackTrace();
            ErrorFile.logger.log(e);
        }
    }
    
    public void resetWaves() {
        waves.unmarkAll();
    }

    /**
     * True while a scripted scroll from scrollTo is active.
     */
    public boolean isMoving(){
        return cameraTarget3 != null;
    }

    @Override
    public void onLeave() {
        try {
            if(started){
                started = false;
                MainActivity.instance.stopSound(waterfall);
            }
            if(waterfallParticles != null){
                waterfallParticles.reset();
            }else{
                Log2.log(getClass(), "Exception here! waterfallParticles");
            }
            if(waterNearStoneParticles != null){
                waterNearStoneParticles.reset();
            }else{
                Log2.log(getClass(), "Exception here! waterNearStoneParticles");
            }
            if(waterNearStoneParticlesTop != null){
                waterNearStoneParticlesTop.reset();
            }else{
                Log2.log(getClass(), "Exception here! waterNearStoneParticlesTop");
            }
            if(waterCircles == null){
                Log2.log(getClass(), "Exception here! waterCircles");
            }
        } catch (Exception e) {
            e.printStackTrace();
            ErrorFile.logger.log(e);
        }
    }
    
    @Override
    public void release() {
        if(!needsInit){
            try {
                for(int i = 0; i<primaryObjects.size(); i++){
                    AppContext.getTextures().unloadMaterial(primaryObjects.get(i).getMaterial().getTextureHandle());
                    primaryObjects.get(i).getFlags().deleteBuffers();
                }
                for(int i = 0; i<secondaryObjects.size(); i++){
                    AppContext.getTextures().unloadMaterial(secondaryObjects.get(i).getMaterial().getTextureHandle());
                    secondaryObjects.get(i).getFlags().deleteBuffers();
                }
                if(rocks != null){
                    AppContext.getTextures().unloadMaterial(rocks.getMaterial().getTextureHandle());
                    rocks.getFlags().deleteBuffers();
                }
                if(waterfallParticles != null){
                    AppContext.getTextures().unloadMaterial(waterfallParticles.getMaterial().getTextureHandle());
                    waterfallParticles.getFlags().deleteBuffers();
                }
                if(tileRenderer != null){
                    tileRenderer.releaseAll();
                }
                if(!portrait && tileRenderer != null){
                    AppContext.getTextures().unloadMaterial(tileRenderer.getLayer());
                }
                if(fallingParticles != null){
                    fallingParticles.release();
                }
                AppContext.getTextures().unloadMaterial(waveTexture);
            } catch (Exception e) {
                e.printStackTrace();
                ErrorFile.logger.log(e);
            }
            
            needsInit = true;
        }
    }
 
}
