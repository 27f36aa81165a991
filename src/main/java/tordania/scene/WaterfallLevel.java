package tordania.scene;

import Platform.Browser.C_Canvas;
import Platform.events.TileEvents;

import app.event.ActionCodes;
import app.expr.eval.ClipCanvas;
import app.expr.eval.Element2;
import app.expr.eval.ValueList;
import app.frame.LayoutGroup;
import app.frame.layout.Link;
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
import tordania.graphics.hud.PickerBase;
import tordania.graphics.hud.TexturedPicker;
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

/**
 * Scene for the waterfall level. The board has two layouts: portrait with 25 tiles and landscape
 * with 225 tiles on a diamond grid. The constructor sets the static instance, so only the most
 * recently built level is returned by updateLoading.
 */
public class WaterfallLevel extends Sprite {

    private static WaterfallLevel instance = null;
    /**
     * tileScale and boardSize are static and are overwritten by initSmallBoard or initLargeBoard.
     * Every instance, and every static reader, sees the values of the layout built last.
     */
    public static float tileScale = 4f;
    public static Vec2 boardSize = new Vec2(0.979f, 0.722f);
    
    /**
     * Read by the constructor to pick the tile count and board type, so it must be set before a
     * level is constructed. Changing it afterwards leaves tileCount and the built board out of
     * step.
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
     * Destination of a scripted scroll in board x/z. While non-null the camera counts as moving
     * (isMoving), which blocks touch input. It is cleared in applyFling once both axes of
     * cameraDirection reach 0.
     */
    private Vec2             cameraTarget3;
    /**
     * Per-axis sign of the scripted scroll: -1, 0 or 1. Here y holds the world z axis. It is
     * nulled together with cameraTarget3.
     */
    private Point2i          cameraDirection;
    private long             lastMoveTime;
    private float            moveSpeed;
    
    private ChannelSet hoverFrame;
    private ArrayList tiles;    
    private String[] tileText;
    private byte[] tileStates;
    
    private LayoutGroup layoutGroup;
    private PickerBase picker;
    private DualSprite fallingParticles;
    
    String waterfall = "waterfall";
    
    private boolean started = false;
    
    /**
     * World point that the waterfall sound volume is measured from. See updateAlpha.
     */
    private Vec3 viewOffset = new Vec3(7f, 0f, 8.5f);
    
    /**
     * Camera targets closer than this distance to viewOffset get a non-zero waterfall volume.
     */
    private final float influenceRadius = 9f;
    
    private float alpha = 0f;
    
    private int uiContextId = -1;
    private SpriteOrbit waterCircles = null;
    private int renderedTile = -1;
    private int hoverTile = -1;
    
    private int waveTexture = -1;
    private int smokeTexture = -1;
    private boolean dragReady = true;
    
    /**
     * Small z offset kept between camera position and target. With the up vector set to (0,0,-1),
     * this keeps the view direction from lining up with up.
     */
    private float depthOffset = 0.01f;
    
    /**
     * Set by pinch zoom. It makes updateCamera recompute the visible half-extents on the next
     * frame.
     */
    private boolean cameraDirty = true;
    /**
     * Half-width and half-height of the visible board area in world x/z. dragBy, clampCamera and
     * the label projection all read it.
     */
    private Vec2 viewHalfSize = new Vec2();
    private Vec3 lastCameraPos = new Vec3();
    private Vec2 boardHalfSize = new Vec2();
    private float centerX = 0f;
    private float centerY = 0f;
    private int helpTile = -1;
    public final int tileCount;

    private LandscapePicker waves;
    
    public static void setPortrait(boolean p){
        portrait = p;
    }
    
    /**
     * The tile count is fixed by the orientation flag at construction: 25 for portrait, 225
     * otherwise. Any failure during setup is logged and swallowed, so the object may be left
     * partly initialised.
     */
    public WaterfallLevel(){
        
        if(isPortrait()){
            tileCount = 25;
        }else{
            tileCount = 225;
        }
        
        try {
            instance = this;
            
            setSceneMode(99, 1F);
            
            swipe = new Fling();
            
            {
                // Zoom limits. setLimitMin is the larger factor, i.e. the camera can pull farther
                // out. The base zoom starts at the far limit.
                if(portrait){
                    setLimitMax = 2f;
                    setLimitMin = 4f;
                    
                }else{
                    setLimitMax = 1.35f;
                    setLimitMin = 4f;
                }
                setLimitBase = setLimitMin;
                
                camera.position.y = cameraBase.y * setLimitBase;
                camera.position.z += depthOffset;
                // Looking straight down the y axis, so -z becomes screen up.
                camera.up.set(0f, 0f, -1f);
            }
            
            tiles = new ArrayList();
            sceneId = 1;
            AppContext.scenes().register(sceneId, this);
            
            waveTexture = AppContext.textures().load("wave7");
            smokeTexture = AppContext.textures().load("smokeparticle2"); 

            try {
                orientation = getOrientation();
                // Long side over short side, so it is always >= 1. For a 1920x1080 viewport it is
                // about 1.78.
                aspectRatio = (float) Math.max(Device.viewport()[2], Device.viewport()[3]) / (float) Math.min(Device.viewport()[2], Device.viewport()[3]);
            } catch (Exception e1) {
                e1.printStackTrace();
                ErrorFile.logger.log(e1);
            }
            // In orientation 1 all three zoom factors are divided by the aspect ratio, and
            // updateCamera multiplies them back on a switch to 0. If the aspect ratio lookup
            // failed, aspectRatio keeps its prior value.
            if (orientation == 1) {
                setLimitBase /= aspectRatio;
                setLimitMin /= aspectRatio;
                setLimitMax /= aspectRatio;
                camera.position.y = cameraBase.y * setLimitBase;
            }
            
            {
                meshLibrary = AppContext.meshes();
                // Half-size of the area the camera may show. clampCamera and updateCamera keep the
                // view inside centerX/centerY ± these values.
                boardHalfSize.x = 16f;
                boardHalfSize.y = 16f;
                
                if(portrait){
                    initLargeBoard();
                }else{
                    initSmallBoard();
                }
                
                waves = new LandscapePicker(tileScale*1.1f, tileScale*1.1f);
            }
        } catch (Exception e) {
            ErrorFile.logger.log(e);
            e.printStackTrace();
        }
    }
        
    public WaterfallLevel(LayoutGroup layout){
        this();
        onLoad(layout, false);
    }
    
    /**
     * Order matters: BoardLayout.init must run before positions are used. It also needs
     * meshLibrary, centerX and centerY set by the init*Board caller.
     */
    private void createParticles(){
        BoardLayout.init();
        WorldBuilder wb = new WorldBuilder();
        wb.createStones(centerX, centerY, meshLibrary, (Sprite) this);
        waterNearStoneParticles = wb.createStoneSplashes(centerX, centerY, meshLibrary, this);
        waterfallParticles = wb.createWaterfall(centerX, centerY, smokeTexture);
        fallingParticles = wb.createFallingWater(centerX, centerY, meshLibrary, this);
    }
    
    /**
     * Starts the waterfall sound volume update once per GL context. A new context id (for example
     * after the surface is recreated) schedules it again. The volume is set on the UI thread.
     */
    private void scheduleUiUpdate(){
        if(!started || uiContextId != ContextManager.contextId()){
            started = true;
            uiContextId = ContextManager.contextId();
            MainActivity.instance.runOnUiThread(new Runnable() {
                public void run() {
                    MainActivity.instance.setSoundVolume(waterfall, updateAlpha());
                }
            });
        }
    }


    /**
     * Runs only after a zoom or a context change. It first re-scales the zoom limits if the
     * orientation flipped. Then it measures the visible half-extent by unprojecting the screen
     * corner (0,0) and comparing it with the camera target.
     */
    private void updateCamera(){
        if(cameraDirty || cameraContextId != ContextManager.contextId()){
            int orientationIsOn = getOrientation();
            if(orientationIsOn != orientation){
                if(orientation == 1 && orientationIsOn == 0){
                    setLimitBase *= aspectRatio;
                    setLimitMin *= aspectRatio;
                    setLimitMax *= aspectRatio;
                } else if(orientation == 0 && orientationIsOn == 1){
                    setLimitBase /= aspectRatio;
                    setLimitMin /= aspectRatio;
                    setLimitMax /= aspectRatio;
                }
                camera.position.y = cameraBase.y * setLimitBase;
                camera.update();
                orientation = orientationIsOn;
            }
            
            viewHalfSize = Device.unproject(0, 0, camera.getViewMatrix(), Camera.getMatrix());
            viewHalfSize.x = Math.abs(viewHalfSize.x - camera.target.x);
            viewHalfSize.y = Math.abs(viewHalfSize.y - camera.target.z);
            // If the view is wider or taller than the board, the zoom is scaled down by the
            // tighter ratio and the camera is centred on that axis. Example: half-width 20 against
            // board 16 gives r = 0.8, so setLimitBase shrinks by 20% and the view fits exactly.
            if (viewHalfSize.x > boardHalfSize.x || viewHalfSize.y > boardHalfSize.y) {
                float r = 1f;
                if(viewHalfSize.x > boardHalfSize.x){
                    r = boardHalfSize.x / viewHalfSize.x;
                    camera.target.x = centerX;
                    camera.position.x = centerX;
                }
                if(viewHalfSize.y > boardHalfSize.y){
                    if(r > boardHalfSize.y / viewHalfSize.y){
                        r = boardHalfSize.y / viewHalfSize.y;
                    }
                    
                    camera.target.z = centerY;
                    camera.position.z = centerY+ depthOffset;
                }
                setLimitBase *= r;
                viewHalfSize.x *= r;
                viewHalfSize.y *= r;
                camera.position.y = cameraBase.y * setLimitBase;
                
                camera.update();
            } else {
                // Otherwise only pan clamping is needed. The camera is updated only if a limit was
                // hit.
                if (clampCamera()) {
                    camera.update();
                }
            }
            
            cameraDirty = false;
            cameraContextId = ContextManager.contextId();
        }
    }
    
    /**
     * Keeps the camera target so that the view stays within the board on both axes. When a
     * scripted scroll hits an edge, that axis of the scroll is stopped. It always re-syncs the
     * position to the target and refreshes the sound volume, and returns true only if the target
     * was moved.
     */
    private boolean clampCamera(){
        boolean updated = false;
        if (camera.target.x - viewHalfSize.x < -boardHalfSize.x + centerX) {
            camera.target.x = -boardHalfSize.x + viewHalfSize.x + centerX;
            // cameraDirection is non-null whenever cameraTarget3 is, so the null check covers
            // both.
            if (cameraTarget3 != null) {
                stopHorizontal();
                cameraDirection.x = 0;
            }
            updated = true;
        } else if(camera.target.x + viewHalfSize.x > boardHalfSize.x + centerX){
            camera.target.x = boardHalfSize.x - viewHalfSize.x + centerX;
            if (cameraTarget3 != null) {
                stopHorizontal();
                cameraDirection.x = 0;
            }
            updated = true;
        }

        if (camera.target.z - viewHalfSize.y < -boardHalfSize.y + centerY) {
            camera.target.z = -boardHalfSize.y + viewHalfSize.y + centerY;
            if (cameraTarget3 != null) {
                stopVertical();
                cameraDirection.y = 0;
            }
            updated = true;
        }else if(camera.target.z + viewHalfSize.y > boardHalfSize.y + centerY){
            camera.target.z = boardHalfSize.y - viewHalfSize.y + centerY;
            if (cameraTarget3 != null) {
                stopVertical();
                cameraDirection.y = 0;
            }
            updated = true;
        }
        
        // Position follows the target with the fixed depth offset, keeping the camera straight
        // overhead.
        camera.position.x = camera.target.x;
        camera.position.z = camera.target.z + depthOffset;
        
        if(started){
            if(MainActivity.instance != null){
                MainActivity.instance.setSoundVolume(waterfall, updateAlpha());
            }
        }
        
        return updated;
    }

    /**
     * Continues the pan from the fling after the finger lifts. dragReady goes false while the
     * fling moves the camera and back to true once it stops.
     */
    private void handleSwipe() {
        if(swipe.isActive()){
            float x = swipe.getX();
            float y = swipe.getY();
            
            dragBy(x, y);
            
            touchX = x;
            touchY = y;
            
            dragReady = false;
        } else{
            if(!dragReady){
                dragReady = true;
            }
        }
    }    

    /**
     * Rebuilds the tile batch from links. Finished progress is promoted to its result cell, in
     * progress tiles get a build or destroy mesh, and types 34 and 29 get a smoke particle batch.
     * tileStates is kept across rebuilds. tileText is reset each time.
     */
    private void buildBoard() {
        BatchGroup tiles = new BatchGroup(25);
        tileText = new String[tileCount];
        if(tileStates == null){
            tileStates = new byte[tileCount];
        }
        
        SceneNode tileMesh = null;
        
        RenderBatch particleBatch = null;
        
        for (int i = 0; i < tileCount; i++) {
            if (links[i] != null) {
                // Precondition: links[i].state is dereferenced here and again below without a
                // check.
                int itemType = mapTileType(links[i].type, links[i].state.level);
                PointRotationY position = BoardLayout.positionOf(i);
                
                if (itemType == 49 || itemType == 10) {
                    tileStates[i] = 0;
                    if (links[i].state.progress != null) {
                        // Progress is complete. The cell is replaced by its result when the result
                        // has a non-zero type. Otherwise the progress is dropped and the tile
                        // shows no mesh.
                        if (links[i].state.progress.current >= links[i].state.progress.total) {
                            if (links[i].state.progress.result != null && links[i].state.progress.result.type != 0) {
                                itemType = links[i].state.progress.result.type;
                                links[i] = links[i].state.progress.result;
                                tileMesh = meshLibrary.byType(itemType);
                            } else {
                                links[i].state.progress = null;
                                tileMesh = null;
                            }
                        } else {
                            
                            if (links[i].state.progress.kind == 0) {//build
                                tileMesh = meshLibrary.byName("progrbuild2d");
                            } else {//destroy
                                tileMesh = meshLibrary.byName("progrdestr2d");
                            }
                        }
                    }
                } else {
                    tileMesh = meshLibrary.byType(itemType);
                }
                
                if(links[i].state != null){
                    tileText[i] = "" + (int) links[i].state.level;
                }
                
                // Tiles still in progress get a TimedProgressBar overlay. drawOverlays later
                // promotes it when it finishes.
                if (links[i].state.progress != null) {
                    addItem(links[i], i);
                }
                
                if (tileMesh != null) {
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
                    int index2 = BoardLayout.slotOf(i);
                    tiles.setChild(index2, tileMesh, position, null);
                    
                    // The particle batch is attached to the tile index and then handed off. A
                    // fresh batch is made for the next tile that needs one.
                    if(particleBatch != null){
                        tiles.setListener(i, particleBatch);
                        particleBatch = null;
                    }
                }
            } else {
                tileText[i] = null;
                tileStates[i] = 0;
            }
        }
        tileRenderer = tiles;
    }
    
    /**
     * Waterfall volume from the camera distance to viewOffset: (9 - distance)/9, clamped to [0,
     * 0.75]. At distance 3 that gives 0.667. When zoomed in past the minimum and A >= 0.25, a
     * boost of up to about 0.25 scaled by zoom is added. The total is then scaled by 0.65. Below
     * 0.05 the waterfall particles are stopped. On exception it returns 1.
     */
    final float updateAlpha(){        
        float A = 1f;
        try {
            float d = 9f;

            Vec3 C = viewOffset;
            Vec3 D = this.camera.target;
            
            float distance = Vec3.distance(C, D);

            A = Math.max(influenceRadius-distance, 0f) / d;

            A = GameUtil.clampFloat(0f, 0.75f, A);
            
            float boosted = A;
            if(setLimitBase < setLimitMin && A >= 0.25f){
                boosted = A + (setLimitBase-setLimitMax)/(setLimitMin-setLimitMax+0.1f) * 0.25f;
            }

            A = 0.65f * boosted;
            
            alpha = A;
            
            if(alpha < 0.05f){
                waterfallParticles.stop();
            }
        } catch (Exception e1) {
            e1.printStackTrace();
            ErrorFile.logger.log(e1);
        }
        
        return A;
    }    
    
    /**
     * Moves the camera toward cameraTarget3 by elapsed time × speed on each active axis. The stop*
     * methods snap an axis once it passes the target, and the scroll ends when both axes are done.
     */
    private void applyFling() {
        if (cameraTarget3 != null) {
            long timeDiff = GameUtil.getDeltaTime();
            float xc = (timeDiff - lastMoveTime) * moveSpeed * cameraDirection.x;
            float zc = (timeDiff - lastMoveTime) * moveSpeed * cameraDirection.y;

            camera.target.x += xc;
            camera.target.z += zc;

            clampCamera();
            
            stopHorizontal();
            stopVertical();
            if (cameraDirection.x == 0 && cameraDirection.y == 0) {
                cameraTarget3 = null;
                cameraDirection = null;
            }

            lastMoveTime = timeDiff;
        }
    }
    
    private void stopHorizontal(){
        // An axis has passed its target when the camera has crossed it in the direction of travel.
        // The camera is then snapped exactly onto the target.
        if((cameraDirection.x > 0 && cameraTarget3.x < camera.target.x) || (cameraDirection.x < 0 && cameraTarget3.x > camera.target.x)){
            camera.position.x = cameraTarget3.x;
            camera.target.x = cameraTarget3.x;
            cameraDirection.x = 0;
        }
    }
    
    private void stopVertical(){
        if((cameraDirection.y > 0 && cameraTarget3.y < camera.target.z) || (cameraDirection.y < 0 && cameraTarget3.y > camera.target.z)){
            camera.position.z = cameraTarget3.y + depthOffset;
            camera.target.z = cameraTarget3.y;
            cameraDirection.y = 0;
        }
    }
    
    /**
     * Maps a base type and level to a display type. Levels <= 1 keep the base type, levels 2 to 4
     * map to a mid type, and levels >= 5 map to a high type. Example: type 9 at level 5 gives 34.
     * Types other than 5 to 9 pass through unchanged.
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
     * Converts screen pixel motion to world units through the visible extent. Example: dragging
     * 100 px on a 1000 px wide view that shows 10 world units moves the camera 1 unit the opposite
     * way.
     */
    private void dragBy(float x, float y) {
        float xc = ((touchX - x) * viewHalfSize.x * 2f) / Device.viewport()[2];
        float zc = ((touchY - y) * viewHalfSize.y * 2f) / Device.viewport()[3];

        camera.target.x += xc;
        camera.target.z += zc;

        clampCamera();
    }

    /**
     * The bar sits at the tile's x/z with y 0. The negative scale is tied to tileScale.
     */
    private void addItem(Link cell, int position) {
        PointRotationY rotation = BoardLayout.positionOf(position);
        PointRotationY position2 = new PointRotationY(rotation.get(Axis.X), 0f, rotation.get(Axis.Z), 0f);
        float scale2_ = -tileScale*0.15f;
        TimedProgressBar bi = new TimedProgressBar(cell, position, position2, scale2_);
        tiles.add(bi);
    }

    // maps a touch point on the diamond-shaped landscape board to a tile
    private void pickTileAt(Vec2 touchPoint) {
        // Converts a landscape touch in world x/z to a tile index on a 15-wide diamond. The y is
        // first shifted by 0.31 of a cell. Coordinates are then halved onto a grid where a valid
        // cell has matching parity of |x| and |y|.
        boolean isTilePicked = true;

        int selectedTile = 0;

        touchPoint.y -= boardSize.y * 0.31f;

        float rx2 = touchPoint.x / boardSize.x;
        float ry2 = touchPoint.y / boardSize.y;

        int rx3 = (int) (rx2 * 2f);
        int ry3 = (int) (ry2 * 2f);

        // Rounds away from zero before halving. This gives symmetric cell indices on both sides of
        // 0.
        rx3 = rx3 > 0 ? rx3 + 1 : rx3 - 1;
        ry3 = ry3 > 0 ? ry3 + 1 : ry3 - 1;

        int rx4 = rx3 / 2;
        int ry4 = ry3 / 2;

        int rx5 = Math.abs(rx4);
        int ry5 = Math.abs(ry4);

        // Mismatched parity means the point is in a corner between diamonds. The offsets inside
        // the cell decide which diagonal neighbour it belongs to.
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

        // Inside the diamond when |x| < 15 and |x| + |y| <= 14.
        if (rx5 < 15 && 14 - ry5 >= rx5) {
            if (rx5 % 2 == ry5 % 2) {
                hoverTile = 0;
                int n = 0;
                // Adds the lengths of all rows above this one. A row at offset i holds 15 - |i|
                // cells.
                for (int i = -14; i < ry4; i++) {
                    n += 15 - Math.abs(i);
                    hoverTile++;
                }

                selectedTile = (14 - ry5 + rx4) / 2;
                selectedTile += n;

                if (BoardLayout.isLandmark(selectedTile)) {

                    // Undoes the offset applied above before testing against the landmark centres.
                    touchPoint.y += boardSize.y * 0.31f;

                    float x0 = BoardLayout.landmarkAt(186).get(Axis.X);
                    float y0 = BoardLayout.landmarkAt(186).get(Axis.Z);
                    if (touchPoint.x < x0 + tileScale && touchPoint.x > x0 - tileScale
                            && touchPoint.y < y0 + tileScale && touchPoint.y > y0 - tileScale) {
                        selectedTile = 186;
                        picker.moveTo(x0 + 0.05f, y0 + 0.25f);
                        isTilePicked = true;
                    } else {
                        isTilePicked = false;
                    }
                    x0 = BoardLayout.landmarkAt(191).get(Axis.X);
                    y0 = BoardLayout.landmarkAt(191).get(Axis.Z);
                    if (touchPoint.x < x0 + tileScale && touchPoint.x > x0 - tileScale
                            && touchPoint.y < y0 + tileScale && touchPoint.y > y0 - tileScale) {
                        selectedTile = 131;
                        picker.moveTo(x0 + 0.05f, y0 + 0.25f);
                        isTilePicked = true;
                    }
                } else {
                    picker.moveTo((rx4 * boardSize.x) + 0.05f, (ry4 * boardSize.y) + 0.25f);
                }
            } else {
                isTilePicked = false;
            }
        } else {
            // Cells just beyond the diamond edge in the +x/+y quadrant, where x + y == 16, map to
            // extra edge tiles.
            if (rx4 > 0 && ry4 > 0 && rx4 + ry4 == 16) {
                selectedTile = BoardLayout.edgeTileAt(rx4 - 1);
                picker.moveTo((rx4 * boardSize.x) + 0.05f, (ry4 * boardSize.y) + 0.25f);
                hoverTile = ry4+13;
            } else {
                isTilePicked = false;
            }
        }

        if (!isTilePicked) {
            picker.hide();
            hoverTile = -1;
        }

        if (GameMain.instance != null) {
            if (isTilePicked) {
                GameMain.instance.onTileSelected();
                TileEvents.selectLandscapeTile(selectedTile);
            }
        }
    }

    public static WaterfallLevel updateLoading(){
        return instance;
    }
    
    /**
     * Draws the progress bars with the renderer offset removed and restores it in finally. Any
     * finished bar writes its cell into links, and the board is then rebuilt through onLoad.
     */
    private void drawOverlays(Element2 E) {
        float w3 = 0f; float h3 = 0f;
        boolean tilesUpdated = false;
        
        try {
            if(E.view != null && E.view.renderer != null){
                w3 =  E.view.renderer.getOffsetX();
                h3 =  E.view.renderer.getOffsetY();
                E.view.renderer.setOffset(-w3, -h3);
            }
            
            for (int i = 0; i < tiles.size(); i++) {
                ((TimedProgressBar)tiles.get(i)).render(E, camera, viewHalfSize);

                if(((TimedProgressBar)tiles.get(i)).isFinished()){
                    ((TimedProgressBar)tiles.get(i)).attachCell(links);
                    tilesUpdated = true;
                }
            }

            if (tilesUpdated) {
                onLoad(layoutGroup, false);
            }
        } finally {
            
            if(E.view != null && E.view.renderer != null){
                E.view.renderer.setOffset(w3, h3);
            }  
        }
    }
    
    /**
     * Portrait hit test against the 25 tile positions. The box reaches farther toward +z (1.55×)
     * than toward -z. The first match wins.
     */
    private void handleTap(Vec2 touchPoint) {
        boolean isTilePicked = false;
        
        float w15 = tileScale*0.3f;
        float h15 = 0.3f*tileScale;
        
        int selectedTile = 0;
                
        for (int i = 0; i < 25; i++) {
            float[] vertices = BoardLayout.positionOf(i).getValues();
            if(touchPoint.x >= vertices[0]-w15 && touchPoint.x <= vertices[0]+w15 && touchPoint.y >= vertices[2]-h15 && touchPoint.y <= vertices[2]+1.55f*h15){
                picker.moveTo(vertices[0]-tileScale*0.025f, vertices[2]+tileScale*0.1f);
                selectedTile = i;
                isTilePicked = true;
                break;
            }
        }
                
        if (GameMain.instance != null) {
            if (isTilePicked) {
                GameMain.instance.onTileSelected();
                hoverTile = BoardLayout.rowOf(selectedTile);
                TileEvents.selectPortraitTile(selectedTile);
            }
        }

        if (!isTilePicked) {
            picker.hide();
            hoverTile = -1;
        }
    }
    
    /**
     * Draws a shield icon and level number over each tile, projected with the camera position from
     * before this frame's updateCamera. Tiles with state 0 and level -1, 0 or 1 show only the
     * icon.
     */
    private void drawTextLabels(Element2 E) {
        if(LevelBadge.isFlash()){
            if (E.action == ActionCodes.ACTION_PAINT) {
                int fontSize = LevelBadge.labelHeight;

                ClipCanvas canvas = E.getCanvas();
                if (canvas != null) {
                    float w3 = E.view.renderer.getOffsetX();
                    float h3 = E.view.renderer.getOffsetY();

                    E.view.renderer.setOffset(-w3, -h3);
                    try {
                        
                        for (int i = 0; i < tileCount; i++) {
                            if(tileText[i] != null && tileText[i] != ""){
                                try {
                                    int w = ClipCanvas.stringWidth(LevelBadge.labelStyle, tileText[i]);
                                    
                                    int maxSize = Math.max(w, fontSize);

                                    float xOffset = BoardLayout.positionOf(i).get(Axis.X);
                                    float yOffset = BoardLayout.positionOf(i).get(Axis.Z);

                                    float cameraX = lastCameraPos.x;
                                    float cameraZ = lastCameraPos.z;
                                    
                                    float mw = viewHalfSize.x*2f;
                                    float mh = viewHalfSize.y*2f;
                                    
                                    int surfaceW = Camera.surfaceRect()[2];
                                    int surfaceH = Camera.surfaceRect()[3];
                                    
                                    int labelX = (int) ((xOffset - cameraX + 0.5f * mw) / mw * surfaceW);
                                    // World to pixel: the offset from the camera plus half the
                                    // view, divided by the view size, times the surface size. The
                                    // label is pushed down by two thirds of its size.
                                    int labelY = (int) ((yOffset - cameraZ + 0.5f * mh) / mh * surfaceH) + maxSize / 3 * 2;
                                    
                                    {
                                        canvas.drawImage(LevelBadge.shieldIcons[tileStates[i]], labelX - (int) (maxSize * 0.5f), labelY - (int) (maxSize * 0.5f), maxSize, maxSize);
                                        if (tileStates[i] == 0) {
                                            if (tileText[i].equals("-1") || tileText[i].equals("0") || tileText[i].equals("1")) {
                                                continue;
                                            }
                                        }
                                    }
                                    
                                    int textX = labelX - w / 2;
                                    int textY = labelY - fontSize / 2;
                                    
                                    canvas.setTextMode(true);
                                    canvas.setFont(LevelBadge.labelStyle);
                                    canvas.drawString(tileText[i], textX, textY);
                                } finally {
                                    canvas.setTextMode(false);
                                }
                            }
                        }
                    } finally {
                        E.view.renderer.setOffset(w3, h3);
                    }
                }
            }
        }
    }
        
    public static boolean isPortrait(){
        return portrait;
    }

    private void initSmallBoard() {
        centerX = 0.7f;
        centerY = 0.25f;
        tileScale = 1.5f;
        boardSize = new Vec2(0.979f, 0.722f);
        
        AppContext.meshes().loadSmall();

        picker = new WorldBuilder().createPicker(boardSize.x, boardSize.y, meshLibrary, (Sprite) this);
        
        createParticles();
    }
    
    private void initLargeBoard(){
        centerX = 0f;
        centerY = 0f;
        tileScale = 4f;
        boardSize = new Vec2(2.6106665f, 1.9253334f);
        
        AppContext.meshes().loadLarge();
        picker = new TexturedPicker(boardSize.x * 2f, boardSize.y*2.1f);
        
        int[] back = new int[4];
        int[] front = new int[4];
        
        for(int i =0; i<back.length; i++){
            back[i] = AppContext.textures().load("pickeuback"+i);
            front[i] = AppContext.textures().load("pickeufront"+i);
        }
        ((TexturedPicker)picker).setTextures(back, front);
        
        picker.hide();
        
        createParticles();
    }
    
    /**
     * Starts a scripted scroll toward (x, z) at speed units per time unit. The direction is fixed
     * now and not re-evaluated, so the stop* methods snap once the target is passed.
     */
    public void scrollTo(float x, float y, float speed){
        Vec2 target = new Vec2(x, y);
        Point2i cameraDirection = new Point2i();
        if(target.x == camera.target.x){
            cameraDirection.x = 0;
        }else if(target.x > camera.target.x){
            cameraDirection.x = 1;
        }else{
            cameraDirection.x = -1;
        }
        
        if(target.y == camera.target.z){
            cameraDirection.y = 0;
        }else if(target.y > camera.target.z){
            cameraDirection.y = 1;
        }else{
            cameraDirection.y = -1;
        }
        
        moveSpeed = speed;
        cameraTarget3 = target;
        this.cameraDirection = cameraDirection;
        lastMoveTime = GameUtil.getDeltaTime();
    }
    
    public void setWaveMode(int mode) {
        waves.setMode(mode);
    }

    @Override
    public void onLoad(LayoutGroup layout, boolean z) {
        tiles.clear();
        layoutGroup = layout;

        links = layout.layers[1].links;
        
        if(portrait){
            buildBoard();
        }
    }
    
    /**
     * The list holds pairs of (tile index, status code). A trailing odd entry is ignored. The
     * indices must be below tileCount.
     */
    public void loadTileTypes(ValueList list){
        if(list != null){
            for(int i=0; i<list.size()-1; i=i+2){
                tileStates[list.getIntValue(i)] = LevelBadge.stateOf(BuildStatus.fromCode(list.getIntValue(i+1)));
            }
        }
    }
    
    @Override
    public void onMessage(Element2 E){
        drawTextLabels(E);
        drawOverlays(E);
        super.onMessage(E);
        
        if(E.action == ActionCodes.ACTION_PAINT){
            // Help step ids 200 to 425 refer to tile id - 200. The help frame is looked up only
            // when the tile changes.
            if (HelpBarrier.instance.currentId() >= 200 && HelpBarrier.instance.currentId() <= 425) {
                if(helpResources != null){
                    int index = HelpBarrier.instance.currentId()-200;

                    if(helpTile != index){
                        helpTile = index;
                        
                        hoverFrame = helpResources.frameAt(TileGrid.cellKey(index, 15));
                    }

                    if(HelpBarrier.instance.replaceContentIfCurrent(HelpBarrier.instance.currentId(), hoverFrame)){
                        float partsWidth = tileScale;
                        float partsHeight = tileScale;
                        
                        float tileCenterX = BoardLayout.positionOf(index).get(Axis.X);
                        float tileCenterY = BoardLayout.positionOf(index).get(Axis.Z);
                        
                        float cameraCenterX = camera.position.x;
                        float cameraCenterY = camera.position.z;
                        
                        float clipWidth = viewHalfSize.x * 2f;
                        float clipHeight = viewHalfSize.y * 2f;
                        
                        int surfaceW = Camera.surfaceRect()[2];
                        int surfaceH = Camera.surfaceRect()[3];
                        
                        // Scrolls the camera to the tile when it lies outside the central 80% of
                        // the view, unless a scroll is already running.
                        if(!isMoving()){
                            if(boardSize.x + tileCenterX > cameraCenterX + clipWidth*0.4f || tileCenterX - boardSize.x < cameraCenterX - clipWidth*0.4f ||
                                    tileCenterY - boardSize.y < cameraCenterY - clipHeight*0.4f || boardSize.y + tileCenterY > cameraCenterY + clipHeight*0.4f){
                                scrollTo(tileCenterX, tileCenterY, 0.035f);
                            }
                        }
                        
                        int postX = (int) ((tileCenterX - cameraCenterX + clipWidth * 0.5f - partsWidth*0.5f) / clipWidth * surfaceW);
                        
                        int postY = (int) ((tileCenterY - cameraCenterY + clipHeight * 0.5f - partsHeight*0.5f + 0.1f*partsHeight) / clipHeight * surfaceH);
                        
                        HelpBarrier.instance.setTarget(postX, postY, (int) (partsWidth*surfaceW / clipWidth), (int) (partsHeight*surfaceH / clipHeight));
                    }
                }
            }        
        }else if(E.action == tileStateAction){
            if(tileStates == null){
                tileStates = new byte[tileCount];
            }
            loadTileTypes((ValueList)((ValueList)E.payload).get(1));
        }
    }

    @Override
    public void onRender(AndroidGL20 gl) {
        activeSceneId = sceneId;
        try {
            Clock.setStickyBottom(false);
            C_Canvas.setTouchDisabled(false);
            
            scheduleUiUpdate();

            if(waterfallParticles != null){      
                waterfallParticles.setZoom(setLimitBase);
            }
            if(waterNearStoneParticles != null){      
                waterNearStoneParticles.setZoom(setLimitBase);
            }
            if(waterNearStoneParticlesTop != null){      
                waterNearStoneParticlesTop.setZoom(setLimitBase);
            }
            
            AppContext.scenes().setActive(this);
            applyFling();

            handleSwipe();
            
            // The camera position from before updateCamera is saved for the label projection.
            super.onRender(gl);
            
            lastCameraPos.copyFrom(camera.target);
            updateCamera();
            
            // Premultiplied alpha blending for the tiles and the opaque pass.
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            
            AppContext.shaders().use(ShaderType.PerPixelTexturedShaderNoLight);

            renderObjects(gl);
            
            renderExtras(gl);
            
            finishRender();
        } catch (Exception e1) {
            ErrorFile.logger.log(e1);
            e1.printStackTrace();
        }
        
        texturesReleased = false;
    }
    
    public void setOverlay(SpreadParticles particles1){
        waterNearStoneParticlesTop = particles1;
    }
    
    @Override
    public void onMessage(byte[] data) {
        // Message 0 sets the falling water phase. Only values 0 to 3 are accepted.
        switch (data[0]) {
            case 0: {
                byte value1 = data[1];

                if (value1 >= 0 && value1 <= 3) {
                    fallingParticles.setPhase(value1);
                }
                break;
            }
            default: {
                break;
            }
        }
    }
        
    @Override
    public boolean onTouch(MotionEvent event) {
        // Touch is ignored while a modal is open or a scripted scroll runs. The method always
        // returns false.
        if ((GameMain.instance == null || !GameMain.instance.isModal()) && !isMoving()) {
            final int action = event.getAction();

            float x = event.getX();
            float y = event.getY();


            switch (action & MotionEvent.ACTION_MASK) {

                case MotionEvent.ACTION_DOWN:

                    touchX = event.getX();
                    touchY = event.getY();
                    touchDelta = 0f;
                    touchTime = System.currentTimeMillis();

                    swipe.reset();
                    touchState = 1;
                    break;

                case MotionEvent.ACTION_UP:

                    // A tap must last under 500 ms and travel less than 5% of the screen height.
                    // Otherwise, in a single finger drag, the release feeds the fling.
                    if (System.currentTimeMillis() - touchTime < 500L && touchDelta < Device.screenRect()[3] * 0.05f) {
                        // tap
                        Vec2 touchP = Device.unproject(x, y, camera.getViewMatrix(), PerspectiveCamera.getProjection());
                        if(portrait){
                            handleTap(touchP);
                        }else{
                            pickTileAt(touchP);
                        }
                    } else if (touchState == 1) {
                        swipe.release((int) x, (int) y);
                    }

                    touchTime = 0;
                    touchDragging = false;
                    touchState = 0;    
                    break;

                case MotionEvent.ACTION_MOVE: {
                    if (touchState == 1) {
                        touchDelta = touchDelta + Math.abs(touchX - x) + Math.abs(touchY - y);
                        
                        dragBy(x, y);
                        
                        swipe.addDelta((int) (x - touchX), (int) (y - touchY));

                        touchX = x;
                        touchY = y;
                        
                        break;
                    }
                    
                    if (touchState == 2) {
                        
                        // Pushes touchTime back so that a pinch can never be treated as a tap on
                        // release.
                        touchTime -= 2000L;
                        
                        float dist = getPinchDistance(event);
                        try {
                            float slideThreshold = Device.screenRect()[3] * 0.005f;
                            if (Math.abs(pinchScaleStart - dist) > slideThreshold) {

                                float result3 = pinchScaleStart - dist;

                                // Smooths the zoom with a running average of the last 3 pinch
                                // deltas.
                                if (pinchScale.size() >= 3) {
                                    pinchScale.remove(0);
                                    pinchScale.add(Float.valueOf(pinchScaleStart - dist));

                                    result3 = (Float) pinchScale.get(0) + (Float) pinchScale.get(1);
                                    result3 = ((Float) pinchScale.get(2) + result3) / 3f;
                                } else {
                                    pinchScale.add(Float.valueOf(result3));
                                }

                                float result4 = getZoomTarget();
                                setZoomTarget(result4 + (result3 * viewScale * 0.1f));

                                if (getZoomTarget() > getZoomMax()) {
                                    setZoomTarget(getZoomMax());
                                }

                                if (getZoomTarget() < getZoomMin()) {
                                    setZoomTarget(getZoomMin());
                                }

                                camera.position.y = cameraBase.y * setLimitBase;

                                cameraDirty = true;

                                pinchScaleStart = getPinchDistance(event);
                            }
                        } catch (Exception e) {
                            touchState = 0;
                        }
                    }
                    break;
                }

                case MotionEvent.ACTION_POINTER_DOWN:
                    touchState = 2;
                    pinchScaleStart = getPinchDistance(event);
                    try {
                        swipe.reset();
                    } catch (Exception e) {
                        touchState = 0;
                    }
                    break;

                case MotionEvent.ACTION_POINTER_UP:
                    touchState = 0;

                    swipe.reset();
                    break;

                default:
                    break;
            }
        }
        return false;
    }
    
    public void setWaveState(int state){
        waves.setState(state); 
    }
    
    public int handleStateChange(){
        return smokeTexture;
    }
    
    @Override
    protected void renderObjects(AndroidGL20 gl) {
        int i;
        for(i = 0; i<opaqueNodes.size(); i++){
            ((SceneNode)opaqueNodes.get(i)).draw(gl, camera, light);            
        }
        
        try {
            if(waterCircles != null){
                waterCircles.draw(gl, camera, light);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ErrorFile.logger.log(e);
        }
        
        try {
            if(rocks != null){
                GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
                rocks.draw(gl, camera, light);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ErrorFile.logger.log(e);
        }
        
        // Tiles up to the hovered row are drawn between the picker's back and front. This layers
        // the picker around that tile.
        renderedTile = hoverTile;

        if(tileRenderer != null){
            try {
                if(renderedTile == -1){
                    tileRenderer.draw(gl, camera, light);
                } else {
                    picker.drawBack(gl, camera, light);
                    tileRenderer.drawBefore(renderedTile + 1, gl, camera, light);
                    picker.drawFront(gl, camera, light);
                    
                    tileRenderer.drawFrom(renderedTile + 1, gl, camera, light);
                }
            } catch (Exception e) {
                e.printStackTrace();
                ErrorFile.logger.log(e);
            }
        }
        
        waves.draw(gl, camera, light);

        try {
            fallingParticles.drawLayers(gl, camera, light);
        } catch (Exception e) {
            e.printStackTrace();
            ErrorFile.logger.log(e);
        }

        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        try {
            for(i = 0; i<blendedNodes.size(); i++){
                ((SceneNode)blendedNodes.get(i)).draw(gl, camera, light);            
            }
        } catch (Exception e) {
            e.printStackTrace();
            ErrorFile.logger.log(e);
        }
        
        try {
            if(waterfallParticles != null){
                waterfallParticles.draw(gl, camera, light);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ErrorFile.logger.log(e);
        }
        
        try {
            for(i = 0; i<overlayNodes.size(); i++){
                ((SceneNode)overlayNodes.get(i)).draw(gl, camera, light);            
            }
        } catch (Exception e) {
            e.printStackTrace();
            ErrorFile.logger.log(e);
        }
    }
    
    public void resetWaves() {
        waves.reset();
    }

    public boolean isMoving(){
        return cameraTarget3 != null;
    }

    @Override
    public void onPause2() {
        try {
            if(started){
                started = false;
                MainActivity.instance.stopSound(waterfall);
            }
            if(waterfallParticles != null){
                waterfallParticles.stop();
            }else{
                Log2.log(getClass(), "Exception here! waterfallParticles");
            }
            if(waterNearStoneParticles != null){
                waterNearStoneParticles.stop();
            }else{
                Log2.log(getClass(), "Exception here! waterNearStoneParticles");
            }
            if(waterNearStoneParticlesTop != null){
                waterNearStoneParticlesTop.stop();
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
    public void releaseTextures() {
        // Guarded by texturesReleased, which onRender resets, so a release happens once per render
        // cycle.
        if(!texturesReleased){
            try {
                for(int i = 0; i<opaqueNodes.size(); i++){
                    AppContext.textures().release(((SceneNode) opaqueNodes.get(i)).getTexture().getId());
                    ((SceneNode) opaqueNodes.get(i)).getMesh().dispose();
                }
                for(int i = 0; i<blendedNodes.size(); i++){
                    AppContext.textures().release(((SceneNode) blendedNodes.get(i)).getTexture().getId());
                    ((SceneNode) blendedNodes.get(i)).getMesh().dispose();
                }
                if(rocks != null){
                    AppContext.textures().release(rocks.getTexture().getId());
                    rocks.getMesh().dispose();
                }
                if(waterfallParticles != null){
                    AppContext.textures().release(waterfallParticles.getTexture().getId());
                    waterfallParticles.getMesh().dispose();
                }
                if(tileRenderer != null){
                    tileRenderer.release();
                }
                if(!portrait && tileRenderer != null){
                    AppContext.textures().release(tileRenderer.getTextureId());
                }
                if(fallingParticles != null){
                    fallingParticles.release();
                }
                AppContext.textures().release(waveTexture);
            } catch (Exception e) {
                e.printStackTrace();
                ErrorFile.logger.log(e);
            }
            
            texturesReleased = true;
        }
    }
 
}
