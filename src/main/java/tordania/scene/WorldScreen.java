/*
 * Runs the world map scene. The constructor builds the first ground block, and maps that arrive
 * later through onLoad are queued to the SectorManager, whose loader thread calls loadGroup to
 * build more blocks. onRender copies the manager's ground and province lists when they change and
 * draws them. A tap picks a cell, stores it in alternateSector and sets pendingLoad;
 * checkDelayedLoad completes the pick once that province is recorded. Positions are grid
 * coordinates taken relative to origin.
 */
package tordania.scene;

import android.view.MotionEvent;

import app.expr.eval.Element2;
import app.expr.eval.PropertyMap;
import app.frame.Frame;
import app.frame.LayoutGroup;
import app.frame.StateContainer;
import app.ui.widget2.PGroup;
import errorlog.ErrorFile;
import tordania.board.layout.MapBuilder;
import tordania.board.layout.SectorManager;
import tordania.camera.Camera;
import tordania.camera.PerspectiveCamera;
import tordania.camera2.Device;
import tordania.core.AppContext;
import tordania.effect.Effect;
import tordania.hud.AnchorOffset;
import tordania.hud.FogEffect;
import tordania.hud.MapOverlay;
import tordania.hud.PickCursor;
import tordania.hud.ScrollMenu;
import tordania.hud.SectorRenderer;
import tordania.hud.WorldMarkers;
import tordania.light.DirectionalLight;
import tordania.math.Point2i;
import tordania.math.Point3i;
import tordania.math.Vec2;
import tordania.math.Vec3;
import tordania.transform.PointRotationY;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The world map (state 2): the sectors around the player's castle, the cells the server marks,
 * the selected sector with its picture, and a camera that moves sector by sector inside the
 * bounds of the world.
 */
public class WorldScreen extends Scene {

	/**
	 * The screen constructed last; the static getters read it, and they return defaults while it
	 * is null.
	 */
	private static WorldScreen instance = null;

	/** View state: 0 roaming the map, 1 focused on a sector, 2 moving between sectors. */
	private int viewState = 0;
	/** 0 while a sector is picked by a tap, 1 while it is picked from the menu. */
	private int focusMode = 0;
	private boolean paused = false;

	/** Grid position of the sector the camera stands on. */
	private final Vec2 origin = new Vec2();
	/**
	 * Filled by setStates from the cell count and sector size.
	 */
	private final Vec2 minBounds = new Vec2();
	private final Vec2 maxBounds = new Vec2();
	/**
	 * One object reused by getViewSize; each call overwrites it, so callers must copy values they
	 * keep.
	 */
	private final Vec2 viewSize = new Vec2();
	/**
	 * Centre of the chosen sector, set by validatePosition and setSelection(Point2i).
	 */
	private final Vec3 selectionPoint = new Vec3();
	private PGroup selectedPicture = null;
	private final WorldMarkers markers;
	/**
	 * Null until setSelection(Point2i); onRender highlights the province standing at it.
	 */
	private Point2i selectedSector = null;

	/** Builds the ground on its loader thread and keeps the provinces (SectorRenderer) of the map. */
	private final SectorManager sectorManager;
	/** The commands shown for the picked cell. */
	private final ScrollMenu menu = new ScrollMenu();
	private final FogEffect fog;
	private final PickCursor pickCursor;
	/** The map of the focused sector, once its frame has arrived. */
	private MapOverlay mapOverlay = null;
	/**
	 * Lights only the provinces; the ground, fog, overlay and cursor use renderContext.
	 */
	private final DirectionalLight sectorLight = new DirectionalLight();
	/** Grid positions of the ground blocks built so far; the SectorManager trims them past 60. */
	private final List sectors = Collections.synchronizedList(new ArrayList());
	/** Grid position and version of each province drawn, aligned with the SectorManager's list. */
	private final List polarSectors = Collections.synchronizedList(new ArrayList());
	/** Ground blocks built on the loader thread, joining the sector list on its next pass. */
	private final List sectorAdds = new ArrayList();
	/**
	 * Render-thread snapshots of the SectorManager's lists, replaced by new copies in onRender
	 * rather than changed, and also walked by onMessage.
	 */
	private List grounds = new ArrayList();
	private List provinces = new ArrayList();
	/**
	 * Nothing in this class changes it from 0; checkDelayedLoad matches it against the type stored
	 * as each polar sector's third value.
	 */
	private int sectorVersion = 0;
	/** Set while a picked cell waits for its province to be drawn before it is selected. */
	private boolean pendingLoad = false;
	/**
	 * Mutated in place by onMotionEvent; getAlternateSector returns this same object.
	 */
	private final Point2i alternateSector = new Point2i();
	/** Last time the map had work for the loader; it stops after a while without any. */
	private long startTime = System.currentTimeMillis();
	/**
	 * Last camera target seen by updateViewport; only its x and z are compared.
	 */
	private final Vec3 lastTarget = new Vec3();
	private float touchDownX = 0;
	private float touchDownY = 0;

	public WorldScreen(StateContainer[] cells, boolean flag) {
		// instance is set first so static readers see this screen even if ground building below
		// fails.
		instance = this;
		requestedState = 2;
		renderContext = new DirectionalLight();
		world = AppContext.getModels();
		// Long viewport side over short side, whatever the orientation: 1920 by 1080 gives 1.78,
		// so getViewSize makes x the longer extent.
		viewAngle = (float) Math.max(Device.getViewport()[2], Device.getViewport()[3]) / (float) Math.min(Device.getViewport()[2], Device.getViewport()[3]);
		markers = new WorldMarkers(1, 1);
		addOverlay(markers);
		fog = new FogEffect();
		MapOverlay.loadTextures();
		pickCursor = new PickCursor(1.05f, 1.1f);
		pickCursor.setTextureHandles(
				AppContext.getTextures().getOrCreateId("pickback"),
				AppContext.getTextures().getOrCreateId("pickfront"));
		pickCursor.hide();
		sectorManager = SectorManager.getInstance();
		sectorManager.setRegistry(this);
		setSceneType(2, 1f);
		setStates(cells, flag);
		try {
			// The first block is built at grid 0, 0 and flushed at once so sectors holds it
			// immediately; any exception is logged and swallowed, leaving the screen without that
			// block.
			buildGround(cells, 0, 0, flag);
			flushSectorAdds();
		} catch (Exception e) {
			ErrorFile.logger.log(e);
			e.printStackTrace();
		}
	}

	/**
	 * Builds the 9x9 ground block whose top-left cell is gridX, gridY, centred like the provinces
	 * around the origin.
	 */
	private void buildGround(StateContainer[] states, int gridX, int gridY, boolean fixed) {
		AnchorOffset key = new AnchorOffset(gridX, gridY, fixed);
		// The block's centre cell is 4 cells in from its corner; with zoomLevel 8, gridX 9 and
		// origin.x 3, x is 9 + 4 - 4 - 3 = 6.
		PointRotationY position = new PointRotationY(gridX + 4 - zoomLevel / 2f - origin.x, 0, gridY + 4 - zoomLevel / 2f - origin.y, 0);
		// The key joins sectorAdds only when buildWorldTiles returns non-null; the lock is needed
		// because the loader thread and the constructor both add while flushSectorAdds drains.
		if (MapBuilder.buildWorldTiles(requestedState, 1f, states, position, world, this, key, gridX, gridY) != null) {
			synchronized (sectorAdds) {
				sectorAdds.add(key);
			}
			sectorManager.markDirty();
		}
	}

	/** A new map from the server: its world layer is built on the loader thread. */
	@Override
	public void onLoad(LayoutGroup group, boolean isClient) {
		// Queues the group, restarts the idle timer so the loader keeps running, then starts the
		// loader.
		sectorManager.addTask(group);
		startTime = System.currentTimeMillis();
		sectorManager.start2();
	}

	/** Called by the SectorManager's loader thread for each queued map. */
	public void loadGroup(LayoutGroup group, boolean visible) {
		// Uses the group's cells[2] items and grid corner; the flag becomes the key's fixed value.
		buildGround(group.cells[2].items, group.gridX, group.gridY, visible);
	}

	public int getSectorVersion() {
		return sectorVersion;
	}

	public boolean isPendingLoad() {
		return pendingLoad;
	}

	/** The picked cell that waits for its province. */
	public Point2i getAlternateSector() {
		return alternateSector;
	}

	public PickCursor getPickManager() {
		return pickCursor;
	}

	public ScrollMenu getSelectionManager() {
		return menu;
	}

	/** Sets or clears the wait for the picked cell's province. */
	public void setActiveScene(boolean pending) {
		pendingLoad = pending;
	}

	public List getSectors() {
		return sectors;
	}

	public List getPolarSectors() {
		return polarSectors;
	}

	public long getStartTime() {
		return startTime;
	}

	/** Moves the ground blocks built since the last pass into the sector list. */
	public void flushSectorAdds() {
		synchronized (sectorAdds) {
			// The sectorAdds lock is held while the sectors list takes its own lock, so code
			// holding both must take them in this order.
			sectors.addAll(sectorAdds);
			sectorAdds.clear();
		}
	}

	/** A moving camera counts as work, so the loader keeps running while the map is moved. */
	public void updateViewport(Vec3 target) {
		if (target.x != lastTarget.x || target.z != lastTarget.z) {
			lastTarget.set(target);
			startTime = System.currentTimeMillis();
		}
	}

	/**
	 * A picked cell whose province is already drawn gets no new pack, so it is selected here
	 * instead of in the SectorManager.
	 */
	public void checkDelayedLoad() {
		if (pendingLoad) {
			// Rounds to the sector corner with the remainder: width 10 and x 23 give 20. Java's
			// remainder keeps the sign, so x -3 gives 0.
			int sectorX = alternateSector.x - alternateSector.x % SectorRenderer.getSectorWidth();
			int sectorY = alternateSector.y - alternateSector.y % SectorRenderer.getSectorHeight();
			synchronized (polarSectors) {
				for (int i = 0; i < polarSectors.size(); i++) {
					// Only a province recorded with this corner and a type equal to sectorVersion
					// counts; the first match shows the menu at the picked cell and ends the wait.
					if (((Point3i) polarSectors.get(i)).isAtXYZ(sectorX, sectorY, sectorVersion)) {
						menu.showAt(alternateSector.x, alternateSector.y);
						pendingLoad = false;
						break;
					}
				}
			}
		}
	}

	/** Records the provinces drawn for the first time, keeping polarSectors aligned with them. */
	private void recordPolarSectors() {
		synchronized (polarSectors) {
			// Compares every province with every entry, so the cost grows with both lists; entries
			// are only appended here.
			for (int i = 0; i < provinces.size(); i++) {
				SectorRenderer r = (SectorRenderer) provinces.get(i);
				boolean known = false;
				for (int j = 0; j < polarSectors.size() && !known; j++) {
					known = ((Point3i) polarSectors.get(j)).isAtXYZ(r.getGridX(), r.getGridY(), r.getType());
				}
				if (!known) {
					polarSectors.add(new Point3i(r.getGridX(), r.getGridY(), r.getType()));
				}
			}
		}
	}

	public static WorldScreen getInstance() {
		return instance;
	}

	@Override
	protected void setStates(StateContainer[] cells, boolean flag) {
		stateContainers = cells;
		// The cells cover a square of sectors; the camera may stand on any of them.
		int side = cells == null ? 0 : (int) Math.sqrt(cells.length);
		// Sqrt of the count, truncated: 9 cells give side 3, and with width 10 x runs from 0.5 *
		// 10 - 0.5 = 4.5 to 4.5 + 2 * 10 = 24.5; null cells give side 0 and a maximum one sector
		// below the minimum.
		minBounds.x = 0.5f * SectorRenderer.getSectorWidth() - 0.5f;
		minBounds.y = 0.5f * SectorRenderer.getSectorHeight() - 0.5f;
		maxBounds.x = minBounds.x + (side - 1) * SectorRenderer.getSectorWidth();
		maxBounds.y = minBounds.y + (side - 1) * SectorRenderer.getSectorHeight();
	}

	public int getState() {
		return viewState;
	}

	/**
	 * The view state of the world map opened last; 0 (roaming) while none has been opened. Static,
	 * like isPaused, as the hunt's home button reads both whether a world map exists or not.
	 */
	public static int handleStateChange() {
		return instance == null ? 0 : instance.viewState;
	}

	public int getFocusMode() {
		return focusMode;
	}

	public boolean isFocused() {
		return viewState == 1;
	}

	public boolean isTransitioning() {
		return viewState == 2;
	}

	public static boolean isPaused() {
		return instance != null && instance.paused;
	}

	@Override
	public void onPause() {
		paused = true;
	}

	@Override
	public void onResume() {
		paused = false;
	}

	/** 0 for portrait, 1 for landscape. */
	public int getViewMode() {
		return getOrientation();
	}

	public int getTypeIndex() {
		return sceneType;
	}

	public Vec2 getViewSize() {
		// zoomCurrent 10 with viewAngle 1.5 gives 15 by 10.
		viewSize.x = zoomCurrent * viewAngle;
		viewSize.y = zoomCurrent;
		return viewSize;
	}

	public Vec2 getOrigin() {
		return origin;
	}

	public Vec2 getMinBounds() {
		return minBounds;
	}

	public Vec2 getMaxBounds() {
		return maxBounds;
	}

	public Vec3 getCameraOffset() {
		return getCameraPos();
	}

	public Vec3 getSelectionPoint() {
		return selectionPoint;
	}

	/** Moves the camera over the grid point, keeping its height and offset. */
	public void moveCamera(float gridX, float gridY) {
		viewState = 2;
		// The target is relative to origin; the position keeps the camera's offset from it, taking
		// its height unchanged from getCameraPos.
		sceneCamera.target.set(gridX - origin.x, 0, gridY - origin.y);
		sceneCamera.position.set(sceneCamera.target.x + getCameraPos().x, getCameraPos().y, sceneCamera.target.z + getCameraPos().z);
	}

	/** The camera has arrived at the sector with this top-left corner. */
	public void validatePosition(int sectorX, int sectorY) {
		viewState = 0;
		// Width 10 and sectorX 20 give x 25.
		selectionPoint.set(sectorX + 0.5f * SectorRenderer.getSectorWidth(), 0, sectorY + 0.5f * SectorRenderer.getSectorHeight());
	}

	/** Makes the sector with this top-left corner the origin of the marks. */
	public void updateAnchors(int sectorX, int sectorY) {
		// origin feeds buildGround, moveCamera and the tap conversion, so changing it shifts all
		// of them; the markers get the same offset.
		origin.x = sectorX;
		origin.y = sectorY;
		markers.setOffset(sectorX, sectorY);
	}

	/** @return the top-left corner of the sector holding the grid point */
	public Point2i computeSector(int x, int y) {
		// Same remainder rounding as checkDelayedLoad, so a negative coordinate rounds toward
		// zero.
		return new Point2i(x - x % SectorRenderer.getSectorWidth(), y - y % SectorRenderer.getSectorHeight());
	}

	public void setSelection(Point2i sector) {
		selectedSector = sector;
		focusMode = 0;
		viewState = 1;
		selectionPoint.set(sector.x + 0.5f * SectorRenderer.getSectorWidth(), 0, sector.y + 0.5f * SectorRenderer.getSectorHeight());
	}

	public void setSelection(PropertyMap properties) {
		// A menu pick: selectedSector and selectionPoint keep their old values, and the picture is
		// whatever "title" holds, cast to PGroup.
		focusMode = 1;
		viewState = 1;
		selectedPicture = (PGroup) properties.get("title");
	}

	public PGroup getSelectedPicture() {
		return selectedPicture;
	}

	/** Whether the touch falls inside the middle of the view, where the selected sector stands. */
	public boolean isTapInside(float touchX, float touchY) {
		int[] screen = tordania.camera2.Device.getScreenBounds();
		// Inside the middle half on both axes, with integer quarters: on a screen 1080 wide, x
		// must lie strictly between 270 and 810.
		return touchX > screen[2] / 4 && touchX < screen[2] * 3 / 4 && touchY > screen[3] / 4 && touchY < screen[3] * 3 / 4;
	}

	public void markCell(int x, int z) {
		markers.mark(x, z);
	}

	public void unmarkCell(int x, int z) {
		markers.unmark(x, z);
	}

	public void resetOverlay() {
		markers.unmarkAll();
		viewState = 0;
	}

	/**
	 * Every event goes to the menu and the province labels; a sector's frame opens its map.
	 */
	@Override
	public void onMessage(Element2 event) {
		super.onMessage(event);
		if (event.value instanceof Frame) {
			// Each Frame replaces any earlier overlay, anchored at the current origin.
			mapOverlay = new MapOverlay((Frame) event.value, (int) origin.x, (int) origin.y);
		}
		menu.update(event);
		Vec2 view = getViewSize();
		// Pixels per world unit across the view: viewport width 1080 over 2 * 15 gives 36.
		float scale = Camera.getViewport()[2] / (2f * view.x);
		for (int i = 0; i < provinces.size(); i++) {
			((SectorRenderer) provinces.get(i)).drawSector(event, scale, view, sceneCamera.target, view.x);
		}
		// Grounds draw their sprites at scale 1 with a last value of 0, not the view width.
		for (int i = 0; i < grounds.size(); i++) {
			((Effect) grounds.get(i)).renderSprites(event, 1f, view, sceneCamera.target, 0f);
		}
	}

	/**
	 * A drag moves the map sector by sector; a tap picks the cell under it, which is selected once
	 * its province is drawn.
	 */
	@Override
	public boolean onMotionEvent(MotionEvent e) {
		switch (e.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				touchDownX = lastX = e.getX();
				touchDownY = lastY = e.getY();
				if (mapOverlay != null) {
					mapOverlay.reset();
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (mapOverlay != null) {
					// The drag is passed to the overlay only; this method does not move the
					// camera.
					mapOverlay.onDrag(e.getX() - lastX, e.getY() - lastY);
				}
				lastX = e.getX();
				lastY = e.getY();
				break;
			case MotionEvent.ACTION_UP:
				if (mapOverlay != null) {
					mapOverlay.endDrag();
				}
				// A tap moves less than 5% of the screen height on both axes: 54 pixels on a
				// 1080-high screen.
				if (Math.abs(e.getX() - touchDownX) < Device.getScreenBounds()[3] * 0.05f
						&& Math.abs(e.getY() - touchDownY) < Device.getScreenBounds()[3] * 0.05f) {
					Vec2 ground = Device.groundPoint(e.getX(), e.getY(), sceneCamera.getViewMatrix(), PerspectiveCamera.getProjection());
					if (mapOverlay != null) {
						mapOverlay.onTap(ground.x, ground.y);
					}
					// Ground coordinates are relative to origin, so origin is added before
					// rounding to an absolute cell; the cursor gets it back in relative form.
					int cellX = Math.round(ground.x + origin.x);
					int cellY = Math.round(ground.y + origin.y);
					pickCursor.show(cellX - origin.x, cellY - origin.y);
					menu.setTouch((int) e.getX(), (int) e.getY());
					alternateSector.x = cellX;
					alternateSector.y = cellY;
					// The loader is restarted with a fresh idle timer so it can draw the picked
					// province; the wait then ends in checkDelayedLoad or in the SectorManager.
					setActiveScene(true);
					startTime = System.currentTimeMillis();
					sectorManager.start2();
				}
				break;
			default:
				break;
		}
		return true;
	}

	@Override
	public void onRender(com.badlogic.gdx.backends.android.AndroidGL20 gl) {
		super.onRender(gl);
		// Nothing is drawn and endScene is not called until loading reaches 1.
		if (getLoadProgress() >= 1.0f) {
			// The loader thread reports changed lists; the copies are drawn here.
			if (sectorManager.consumeDirty()) {
				grounds = new ArrayList(sectorManager.getTrackedObjects());
			}
			// recordPolarSectors follows each new province copy, so polarSectors keeps up with the
			// drawn provinces.
			if (sectorManager.consumeChanged()) {
				provinces = new ArrayList(sectorManager.getSectors());
				recordPolarSectors();
			}
			Vec2 view = getViewSize();
			for (int i = 0; i < grounds.size(); i++) {
				Effect ground = (Effect) grounds.get(i);
				// A ground block is rendered, with its attachments, only when updateAndRender
				// returns true.
				if (ground.updateAndRender(gl, sceneCamera, renderContext, view)) {
					ground.render(gl, sceneCamera, renderContext);
					ground.renderAttachments(gl, sceneCamera, renderContext);
				}
			}
			// The order sets the layering: ground, objects, fog, provinces, map overlay, then both
			// cursor passes.
			renderObjects(gl);
			fog.render(gl, sceneCamera, renderContext);
			for (int i = 0; i < provinces.size(); i++) {
				SectorRenderer province = (SectorRenderer) provinces.get(i);
				province.renderSector(gl, sceneCamera, sectorLight, view, selectedSector != null && province.isAt(selectedSector.x, selectedSector.y));
			}
			if (mapOverlay != null) {
				mapOverlay.render(gl, sceneCamera, renderContext);
			}
			pickCursor.renderMain(gl, sceneCamera, renderContext);
			pickCursor.renderSecondary(gl, sceneCamera, renderContext);
			endScene();
		}
	}
}
