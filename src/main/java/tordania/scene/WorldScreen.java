package tordania.scene;

import app.expr.eval.PropertyMap;
import app.frame.StateContainer;
import app.ui.widget2.PGroup;
import tordania.core.AppContext;
import tordania.hud.SectorRenderer;
import tordania.hud.WorldMarkers;
import tordania.math.Point2i;
import tordania.math.Vec2;
import tordania.math.Vec3;

/**
 * The world map (state 2): the sectors around the player's castle, the cells the server marks,
 * the selected sector with its picture, and a camera that moves sector by sector inside the
 * bounds of the world.
 */
public class WorldScreen extends Scene {

	private static WorldScreen instance = null;

	/** View state: 0 roaming the map, 1 focused on a sector, 2 moving between sectors. */
	private int viewState = 0;
	/** 0 while a sector is picked by a tap, 1 while it is picked from the menu. */
	private int focusMode = 0;
	private boolean paused = false;

	/** Grid position of the sector the camera stands on. */
	private final Vec2 origin = new Vec2();
	private final Vec2 minBounds = new Vec2();
	private final Vec2 maxBounds = new Vec2();
	private final Vec2 viewSize = new Vec2();
	private final Vec3 selectionPoint = new Vec3();
	private PGroup selectedPicture = null;
	private final WorldMarkers markers;

	public WorldScreen(StateContainer[] cells, boolean flag) {
		instance = this;
		requestedState = 2;
		world = AppContext.getModels();
		markers = new WorldMarkers(1, 1);
		addOverlay(markers);
		setSceneType(2, 1f);
		setStates(cells, flag);
	}

	public static WorldScreen getInstance() {
		return instance;
	}

	@Override
	protected void setStates(StateContainer[] cells, boolean flag) {
		stateContainers = cells;
		// The cells cover a square of sectors; the camera may stand on any of them.
		int side = cells == null ? 0 : (int) Math.sqrt(cells.length);
		minBounds.x = 0.5f * SectorRenderer.getSectorWidth() - 0.5f;
		minBounds.y = 0.5f * SectorRenderer.getSectorHeight() - 0.5f;
		maxBounds.x = minBounds.x + (side - 1) * SectorRenderer.getSectorWidth();
		maxBounds.y = minBounds.y + (side - 1) * SectorRenderer.getSectorHeight();
	}

	public int getState() {
		return viewState;
	}

	public int handleStateChange() {
		return viewState;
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

	public boolean isPaused() {
		return paused;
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
		sceneCamera.target.set(gridX - origin.x, 0, gridY - origin.y);
		sceneCamera.position.set(sceneCamera.target.x + getCameraPos().x, getCameraPos().y, sceneCamera.target.z + getCameraPos().z);
	}

	/** The camera has arrived at the sector with this top-left corner. */
	public void validatePosition(int sectorX, int sectorY) {
		viewState = 0;
		selectionPoint.set(sectorX + 0.5f * SectorRenderer.getSectorWidth(), 0, sectorY + 0.5f * SectorRenderer.getSectorHeight());
	}

	/** Makes the sector with this top-left corner the origin of the marks. */
	public void updateAnchors(int sectorX, int sectorY) {
		origin.x = sectorX;
		origin.y = sectorY;
		markers.setOffset(sectorX, sectorY);
	}

	/** @return the top-left corner of the sector holding the grid point */
	public Point2i computeSector(int x, int y) {
		return new Point2i(x - x % SectorRenderer.getSectorWidth(), y - y % SectorRenderer.getSectorHeight());
	}

	public void setSelection(Point2i sector) {
		focusMode = 0;
		viewState = 1;
		selectionPoint.set(sector.x + 0.5f * SectorRenderer.getSectorWidth(), 0, sector.y + 0.5f * SectorRenderer.getSectorHeight());
	}

	public void setSelection(PropertyMap properties) {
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

	@Override
	public void onRender(com.badlogic.gdx.backends.android.AndroidGL20 gl) {
		super.onRender(gl);
		if (getLoadProgress() >= 1.0f) {
			renderObjects(gl);
			endScene();
		}
	}
}
