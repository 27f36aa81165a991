/*
 * Builds and drives the main castle scene: the castle model, a water grid, villagers, a king,
 * markers, a pick square, clouds and buildings generated from state containers. The constructor
 * registers the scene with the frame handler and builds every object inside one try, so a failure
 * leaves later fields null. Each frame, onRender pulls the camera from the gesture camera and
 * draws in a fixed order, and renderExtras advances pending construction tasks and rebuilds the
 * buildings through setStates when a task changes a slot. Text events, byte packets and touch
 * events each have their own handler. release unloads textures and buffers once per render cycle,
 * guarded by needsInit.
 */
package tordania.scene;

import Platform.Browser.C_Canvas;
import Platform.map.MapScreen;

import app.event.ActionCodes;
import app.expr.eval.Element2;
import app.expr.eval.ValueList;
import app.frame.LayoutGroup;
import app.frame.StateContainer;
import app.game.GameMain;
import app.widget.Clock;
import app.ui.widget2.RunningLine;

import android.opengl.GLES20;
import android.view.MotionEvent;

import com.badlogic.gdx.backends.android.AndroidGL20;

import errorlog.ErrorFile;
import tordania.io.ModelLoader;
import tordania.camera.Camera;
import tordania.camera.PerspectiveCamera;
import tordania.camera2.Device;
import tordania.camera2.GestureCamera;
import tordania.core.AppContext;
import tordania.core.GameUtil;
import tordania.core.Log2;
import tordania.effect.LevelBadge;
import tordania.effect.Renderable;
import tordania.graphics.buffer.SceneNode;
import tordania.graphics.buffer.WorldBuilder;
import tordania.hud.BeamEffect;
import tordania.hud.PickCircle;
import tordania.hud.CloudLayer;
import tordania.hud.ConstructionProgress;
import tordania.hud.FrameAnimation2;
import tordania.hud.KingAnimation;
import tordania.hud.LevelSprite;
import tordania.hud.MarkerGroup;
import tordania.hud.WallBuilder;
import tordania.hud.WaterSprite;
import tordania.g.mesh.GridMesh;
import tordania.light.PointLight;
import tordania.math.Axis;
import tordania.board.layout.BoardLayout;
import tordania.board.layout.MapBuilder;
import tordania.shader2.ShaderType;
import tordania.texture.CompressedTexture;
import tordania.transform.PointRotationY;
import stuffs.billing.BillingManager;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Main scene with building surroundings.
 *
 */
public class CastleScene extends Scene {

    /**
     * Expected to hold ConstructionProgress entries; renderExtras casts each one and skips nulls.
     * Every setStates call empties it.
     */
    public ArrayList pendingTasks;
    /** Press state of the current touch: when it began, whether it is down, how many presses. */
    private long pressTime;
    private boolean pressed;
    private int pressCount;
    private WaterSprite castle;
    private CloudLayer banner;
    private Renderable water;
    private MarkerGroup markers;
    private LevelBadge buildings;
    private FrameAnimation2[] workers;
    private KingAnimation soundManager;
    protected PickCircle cameraController;
    private WallBuilder wallEntity;
    private BoardLayout terrain;
    /**
     * Visibility taken from the last onLoad. When finished tasks force a refresh, renderExtras
     * passes it to setStates, where it decides whether the wall is re-added.
     */
    private boolean refreshFlag;
    private final int sceneType2;
    /**
     * Loop cursor kept as a field. After renderExtras returns, it holds the last task visited.
     */
    protected ConstructionProgress currentSprite;
    /**
     * Owns the camera used for drawing. onRender replaces sceneCamera with its camera every frame.
     */
    private GestureCamera touchSelector;
    /**
     * Set in the constructor, so it refers to the most recently constructed scene.
     */
    private static CastleScene instance = null;

    public static CastleScene updateLoading() {
        return instance;
    }


    private void handleRawBytes(byte[] bits) {
    }


    /**
     * Constructs the castle level.
     */
    public CastleScene() {
        this.sceneType2 = 0;
        this.refreshFlag = true;
        this.setSceneType(7, 3.0F);
        this.touchSelector = new GestureCamera(20.0F, 48.0F, 48.0F);
        // The maximum pan distance is half the product of sceneType and zoomLevel, after
        // setSceneType has set both.
        this.touchSelector.setMaxPan(this.sceneType * this.zoomLevel * 0.5F);
        this.touchSelector.setPosition(this.sceneCamera.position);
        this.pendingTasks = new ArrayList();

        // Everything from registration onward sits in one try. An exception logs and stops setup,
        // so fields assigned after the failing step remain null.
        try {
            instance = this;
            this.requestedState = 0;
            // Registers under state 0, the value just stored in requestedState. onRender later
            // uses the same value for activeState.
            AppContext.getFrameHandler().register(this.requestedState, this);
            this.renderContext = new PointLight();
            this.terrain = new BoardLayout(this.zoomLevel, 0.19F);
            this.world = AppContext.getModels();
            CompressedTexture water = new CompressedTexture("wateretc", true);
            water.setBatching(true);
            CompressedTexture CU = new CompressedTexture("bottomcastle", false, 9).enableAssets();
            ModelLoader aser = new ModelLoader();
            this.castle = new WaterSprite(aser.loadModel("bottomcastle", false, true));
            this.castle.setTransform(new PointRotationY(3.5F, 0.0F, -1.7F, 0.0F));
            this.castle.getTransform().setScale(1.25F, 1.0F, 1.25F);
            // Normals and colours are switched off and host-side copies dropped, presumably once
            // uploaded, so the castle is drawn from texture and positions alone.
            this.castle.getFlags().hasNormals = false;
            this.castle.getFlags().hasColors = false;
            this.castle.getFlags().clearHostCopies();
            this.castle.getMaterial().setTexture(CU);
            // A 48 by 48 grid drawn with the "keawaves" shader. It goes into the secondary list,
            // so onRender draws it after the buildings.
            this.water = new GridMesh(48.0F, 48.0F, 10, 10, 1, 1, null, true, false, true);
            this.water.setTransform(new PointRotationY(0.0F, -0.06F, 0.0F, 0.0F));
            this.water.getMaterial().setTexture(water);
            this.water.getFlags().clearHostCopies();
            this.water.getMaterial().shaderId = AppContext.getShaders().getShaderId("keawaves");
            this.addSecondary(this.water);
            WorldBuilder bwrap = new WorldBuilder();
            bwrap.placeCastle(this.world, this);
            bwrap.addFountain(this.world, this);
            this.workers = bwrap.createVillagers(this.world, this);
            this.soundManager = bwrap.createKing(this.world, this);
            this.markers = new MarkerGroup(this.zoomLevel * 1.1F, this.zoomLevel * 1.1F);
            this.addObject(this.markers);
            this.cameraController = bwrap.createPickSquare(this.zoomLevel, this.world, this);
            // setStates removes this sprite and adds it back, so the wall appears only when that
            // call's flag is true.
            this.wallEntity = (WallBuilder) this.world.getNamedSprite("wall");
            this.banner = bwrap.positionClouds(40.0F, this.world, this);
            this.banner.getMaterial().setVisible(true);
            this.banner.getFlags().clearHostCopies();
            // A start event of its own is sent only while billing is enabled. Its failure is
            // logged without stopping scene setup.
            if (BillingManager.isEnabled()) {
                try {
                    Element2.defaultTarget.handleEvent(new Element2(ActionCodes.encode("TRE"), ActionCodes.encode("TREGKP"), null));
                } catch (Exception e) {
                    ErrorFile.logger.log(e);
                    e.printStackTrace();
                }
            }

            Element2.defaultTarget.handleEvent(new Element2(SCENE_TAG, ACTION_START_CODE, null));
        } catch (Exception e) {
            ErrorFile.logger.log(e);
            e.printStackTrace();
        }

    }

    /**
     * Changes town themeskin.
     *
     * @param raceId selected race
     */
    public void changeSkin(int raceId) {
        // Does nothing when the workers are missing or already use this race. The code touches
        // indices 0 to 3, so the array needs at least four entries.
        if (this.workers != null && this.workers[0].getState() != raceId) {
            int texid = AppContext.getTextures().addMaterial(new CompressedTexture("willager" + raceId, false, 9));
            // The old handle is read before the new texture is assigned, and it is removed only
            // after all six sprites have switched.
            int oldTexid = this.workers[0].getMaterial().getTextureHandle();
            this.workers[0].setState(raceId, texid);
            this.workers[1].setState(raceId, texid);
            this.workers[2].setState(raceId, texid);
            this.workers[3].setState(raceId, texid);
            ((FrameAnimation2) this.world.getNamedSprite("builder")).setState(raceId, texid);
            ((FrameAnimation2) this.world.getNamedSprite("willager")).setState(raceId, texid);
            AppContext.getTextures().removeMaterial(oldTexid);
        }

    }

    @Override
    public void setMapScreen(MapScreen screen) {
        this.touchListener = screen;
        this.touchSelector.setHelperProvider(screen);
    }

    @Override
    public void onLoad(LayoutGroup state, boolean fx) {
        // Only the first cell's items become the building states. The fx flag is passed on as the
        // wall flag.
        this.setStates(state.cells[0].items, fx);
        this.refreshFlag = state.visible;
    }

    @Override
    public void onMessage(Element2 event) {
        // After the specific branch, every event also goes to the buildings' style handler, the
        // base class and the gesture camera, in that order.
        if (event.type == ACTION_INPUT_CODE) {
            this.inputHandler.updateFromInput(event);
        } else if (event.type == ACTION_RESET_CODE) {
            ValueList o = new ValueList();
            o.addInt(this.activeState);
            // Echoes the reset back under the scene tag, carrying the currently active state as
            // its only value.
            Element2.defaultTarget.handleEvent(new Element2(SCENE_TAG, ACTION_RESET_CODE, o));
        } else if (event.type == ACTION_FLUSH_CODE) {
            LevelBadge.toggleFlash();
        } else if (event.type == ACTION_STATES_CODE && this.buildings != null) {
            // The event value is read as a list whose first element is itself a list of states.
            this.buildings.applyStates((ValueList) ((ValueList) event.value).get(0));
        }

        if (this.buildings != null) {
            this.buildings.setStyle(event);
        }

        super.onMessage(event);
        this.touchSelector.handleEvent(event);
    }

    @Override
    public void onRender(AndroidGL20 gl) {
        // Promotes the requested state before drawing, so state changes take effect at the start
        // of a frame.
        this.activeState = this.requestedState;
        try {
            Clock.setStickyBottom(true);
            C_Canvas.setTouchDisabled(false);
            AppContext.getFrameHandler().deactivateOthers(this);

            // The camera is taken and updated before super.onRender, and its matrix is rebuilt
            // before the buildings receive the projection and view matrices.
            this.sceneCamera = this.touchSelector.getCamera();
            this.touchSelector.update(this.sceneCamera);
            super.onRender(gl);

            this.sceneCamera.updateMatrix();
            if (this.buildings != null) {
                this.buildings.setMatrices(Camera.getProjectionMatrix(), this.sceneCamera.getViewMatrix());
            }

            // Blending is off for the opaque passes. The light is then transformed into this
            // frame's camera before any object uses it.
            GLES20.glDisable(GLES20.GL_BLEND);
            this.renderContext.updateTransform(this.sceneCamera);
            AppContext.getShaders().useShaderByType(ShaderType.PerPixelTexturedShaderNoLight);
            this.castle.render(gl, this.sceneCamera, this.renderContext);
            // Pending construction tasks run here, before the main object lists. The setStates
            // call they may trigger has therefore rebuilt the buildings before they are drawn
            // below.
            this.renderExtras(gl);
            int i;
            for (i = 0; i < this.primaryObjects.size(); ++i) {
                ((SceneNode) this.primaryObjects.get(i)).render(gl, this.sceneCamera, this.renderContext);
            }

            if (this.buildings != null) {
                this.buildings.render(gl, this.sceneCamera, this.renderContext);
            }

            for (i = 0; i < this.secondaryObjects.size(); ++i) {
                ((SceneNode) this.secondaryObjects.get(i)).render(gl, this.sceneCamera, this.renderContext);
            }

            for (i = 0; i < this.overlayObjects.size(); ++i) {
                ((SceneNode) this.overlayObjects.get(i)).render(gl, this.sceneCamera, this.renderContext);
            }

            // The clouds and the gesture camera's own drawing come last, on top of everything
            // else.
            this.banner.render(gl, this.sceneCamera, this.renderContext);
            this.touchSelector.render(gl, this.sceneCamera, this.renderContext);
            this.endScene();
        } catch (Exception e) {
            ErrorFile.logger.log(e);
            e.printStackTrace();
        }

        // Cleared even when rendering threw, which lets release free resources afterwards.
        this.needsInit = false;
    }

    /**
     * Handles a command packet; the first byte selects the mode.
     *
     * @param bits command bytes
     */
    @Override
    public void onMessage(byte[] bits) {
        // Modes 0, 2 and 3 read bits[1], so those packets need at least two bytes. An empty array
        // throws here, and unknown modes are ignored.
        byte pars = bits[0];
        Log2.debug(this.getClass(), "passByteArray mode " + pars + ", size " + bits.length);
        switch (pars) {
            case 0:
                byte value = bits[1];
                // Only race values 0 to 3 apply. Anything else leaves the style, skin and icon
                // unchanged.
                if (value >= 0 && value <= 3) {
                    this.soundManager.setStyle(value);
                    this.changeSkin(value);
                    RunningLine.loadRaceIcon(value);
                }
                break;
            case 1:
                this.handleRawBytes(bits);
                break;
            case 2:
                BeamEffect.setSkin(bits[1]);
                break;
            case 3:
                // A second byte of 0 turns the animation on, and any other value turns it off.
                if (bits[1] == 0) {
                    RunningLine.setAnimated(true);
                } else {
                    RunningLine.setAnimated(false);
                }
        }

    }

    @Override
    protected void setStates(StateContainer[] dbuilds, boolean flag) {
        Log2.info(this.getClass(), "refreshBuildings(D_Build[] dbuilds, boolean flag)");
        // The old buildings' state bytes are saved first and copied into the rebuilt set, so
        // per-building state survives the rebuild.
        byte[] states = this.buildings != null ? this.buildings.getStates() : null;
        this.stateContainers = dbuilds;
        // Clearing here is why renderExtras calls this only after its iterator has finished.
        this.pendingTasks.clear();
        // Removing before the optional add keeps the wall from being listed twice.
        this.removeObject(this.wallEntity);
        if (flag) {
            this.addObject(this.wallEntity);
        }

        this.buildings = MapBuilder.createObjects(dbuilds, this);
        if (states != null) {
            this.buildings.setStateArray(states);
        }

    }

    @Override
    public boolean onMotionEvent(MotionEvent event) {
        // Picking happens only when the gesture camera accepts the touch. An index of -1 means no
        // tile was hit, which deselects.
        if (this.touchSelector.onTouchEvent(event)) {
            int tileId = Device.pickIndex(this.sceneType, this.zoomLevel, event.getX(), event.getY(), this.sceneCamera.getViewMatrix(), PerspectiveCamera.getProjection(), this.terrain);
            if (tileId != -1) {
                PointRotationY pos = BoardLayout.getBaseTile(tileId);
                // The pick marker moves to the base tile's x and z at a fixed height of 0.18.
                this.cameraController.moveTo(pos.getValues()[0], 0.18F, pos.getValues()[2]);
                if (GameMain.instance != null) {
                    GameMain.instance.beginBusy();
                    MapScreen.sendSelect(tileId);
                }
            } else {
                this.cameraController.deselect();
            }
        }

        // The clouds show only while the camera is more than 1.5 above them. For example, clouds
        // at y 3 stay visible with the camera at 5 (3.5 > 3) and hide with it at 4.
        if (this.touchSelector.getCamera().position.y - 1.5F > this.banner.getTransform().getValues()[1]) {
            this.banner.getMaterial().setVisible(true);
        } else {
            this.banner.getMaterial().setVisible(false);
        }

        // Always returns false, even when the touch was used.
        return false;
    }

    @Override
    public void onRenderOverlay(AndroidGL20 gl) {
        try {
            Log2.info(this.getClass(), "init children");
        } catch (Exception e) {
            ErrorFile.logger.log(e);
            e.printStackTrace();
        }

    }

    public void markBuilding(int id) {
        Log2.info(this.getClass(), "mark " + id);
        // The marker height is the building's opacity times its Y scale, or 0.5 when no building
        // sits at that id. Requires buildings to be non-null.
        this.markers.mark(id, this.buildings.getChild(id) != null ? this.buildings.getChild(id).getMaterial().getOpacity() * this.buildings.getTexture(id).getScale(Axis.Y) : 0.5F);
    }

    public void handleStateChange() {
        this.markers.unmarkAll();
    }

    public void unmarkBuilding(int id) {
        Log2.info(this.getClass(), "unmark " + id);
        this.markers.unmark(id);
    }

    @Override
    protected void renderExtras(AndroidGL20 gl) {
        if (!this.pendingTasks.isEmpty()) {
            // Each task gets the time of the last frame update from GameUtil, not a per-frame
            // difference.
            long dt = GameUtil.getLastFrameTime();
            boolean refresh = false;

            Iterator iterator = this.pendingTasks.iterator();

            tasks:
            while (true) {
                while (true) {
                    do {
                        if (!iterator.hasNext()) {
                            break tasks;
                        }

                        this.currentSprite = (ConstructionProgress) iterator.next();
                    } while (this.currentSprite == null);

                    // Only tasks whose update returns true are reconciled and removed. The rest
                    // stay queued for the next frame.
                    if (this.currentSprite.update(dt, gl, this.sceneCamera, this.renderContext)) {
                        // Slot flag 140 always replaces the slot with the task's building. The
                        // shared level drops to 1 when the slot has no layout state, or when
                        // either the slot's layout state or the new building has flags 0.
                        if (this.stateContainers[this.currentSprite.getLevelIndex()].flags == 140) {
                            if (this.stateContainers[this.currentSprite.getLevelIndex()].basicData.layout.state == null || this.stateContainers[this.currentSprite.getLevelIndex()].basicData.layout.state.flags == 0 || this.currentSprite.getBuilding().flags == 0) {
                                LevelSprite.setSharedLevel(1);
                            }

                            this.stateContainers[this.currentSprite.getLevelIndex()] = this.currentSprite.getBuilding();
                            refresh = true;
                        } else if (this.currentSprite.getBuilding().flags == 0) {
                            this.stateContainers[this.currentSprite.getLevelIndex()] = null;
                            refresh = true;
                        } else if (this.currentSprite.getBuilding().flags != this.stateContainers[this.currentSprite.getLevelIndex()].flags) {
                            this.stateContainers[this.currentSprite.getLevelIndex()] = this.currentSprite.getBuilding();
                            refresh = true;
                        } else if (this.currentSprite.getBuilding() != null && this.currentSprite.getBuilding().basicData != null && this.buildings != null && this.buildings.getChild(this.currentSprite.getLevelIndex()) != null) {
                            // The level is 0 when tagB is at most 1. Otherwise it is 1 when tagA
                            // equals tagB and 2 when it does not; for example tagA 2 with tagB 3
                            // gives 2.
                            int state = this.currentSprite.getBuilding().basicData.tagB > 1 ? (this.currentSprite.getBuilding().basicData.tagA == this.currentSprite.getBuilding().basicData.tagB ? 1 : 2) : 0;
                            this.buildings.setLevel(this.currentSprite.getLevelIndex(), (byte) state, this.currentSprite.getBuilding().basicData.tagA);
                        }

                        // Removal goes through the iterator, so the list can shrink during the
                        // loop.
                        iterator.remove();
                    }
                }
            }

            // The rebuild runs after the loop because setStates clears pendingTasks, which would
            // break the iteration above.
            if (refresh) {
                this.setStates(this.stateContainers, this.refreshFlag);
            }
        }

    }

    @Override
    public void onPause() {
    }

    @Override
    public void onLeave() {
        Log2.info(this.getClass(), "leaving scene. Lock is active: " + GameMain.instance.isBusy());
        // Resets the touch bookkeeping and slide so the next visit starts with no press in
        // progress.
        this.pressTime = 0L;
        this.pressed = false;
        this.pressCount = 0;
        this.touchSelector.resetSlide();
        if (this.buildings != null && this.buildings.getPending() != null) {
            this.buildings.getPending().clear();
        }

    }

    @Override
    public void release() {
        int i;
        // Runs only after a render has cleared needsInit. Setting it back to true afterwards turns
        // repeated calls into no-ops until the next render.
        if (!this.needsInit) {
            try {
                for (i = 0; i < this.primaryObjects.size(); ++i) {
                    AppContext.getTextures().unloadMaterial(((SceneNode) this.primaryObjects.get(i)).getMaterial().getTextureHandle());
                    ((SceneNode) this.primaryObjects.get(i)).getFlags().deleteBuffers();
                }

                for (i = 0; i < this.secondaryObjects.size(); ++i) {
                    AppContext.getTextures().unloadMaterial(((SceneNode) this.secondaryObjects.get(i)).getMaterial().getTextureHandle());
                    ((SceneNode) this.secondaryObjects.get(i)).getFlags().deleteBuffers();
                }

                for (i = 0; i < this.overlayObjects.size(); ++i) {
                    AppContext.getTextures().unloadMaterial(((SceneNode) this.overlayObjects.get(i)).getMaterial().getTextureHandle());
                    ((SceneNode) this.overlayObjects.get(i)).getFlags().deleteBuffers();
                }

                AppContext.getTextures().unloadMaterial(this.banner.getMaterial().getTextureHandle());
                this.banner.getFlags().deleteBuffers();

                AppContext.getTextures().unloadMaterial(this.castle.getMaterial().getTextureHandle());
                this.castle.getFlags().deleteBuffers();

                // Unloads the catalog's texture id 1 and, when present, sprite 22's texture,
                // alongside the scene's own objects.
                AppContext.getTextures().unloadMaterial(this.world.getTextureId(1));

                if (this.buildings != null) {
                    this.buildings.releaseAll();
                }

                if (this.world.getSprite(22) != null) {
                    AppContext.getTextures().unloadMaterial(this.world.getSprite(22).getMaterial().getTextureHandle());
                }
            } catch (Exception e) {
                e.printStackTrace();
                ErrorFile.logger.log(e);
            }

            // Set even if an unload threw part-way, so the remaining resources are not retried.
            this.needsInit = true;
            if (this.buildings != null && this.buildings.getPending() != null) {
                this.buildings.getPending().clear();
            }
        }

    }
}
