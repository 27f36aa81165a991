/*
 * Runs the battle scene. It holds the player and enemy unit arrays, a fixed touch camera and two
 * cursor quads, and hands turn logic to a BattleTurnController it owns. Units come from load,
 * which reads a ParticleLayer, or from a hard-coded test set created on the first render if
 * playerUnits is still null. Each frame onRender updates the camera, lets the controller advance
 * its state, then draws scene objects, units and cursors. Touches are projected onto the ground
 * and passed to the controller, which calls back into pickPlayer and pickEnemy to move the
 * selection and the cursors.
 */
package tordania.battle;

import Platform.map.ParticleLayer;

import android.opengl.GLES20;
import android.view.MotionEvent;

import app.expr.eval.Element2;

import com.badlogic.gdx.backends.android.AndroidGL20;

import tordania.camera.Camera;
import tordania.camera2.Device;
import tordania.camera2.TouchController;
import tordania.c.location.CombatLocation;
import tordania.c.unit.RangedUnit;
import tordania.core.AppContext;
import tordania.core.ContextManager;
import tordania.core.Log2;
import tordania.effect2.FadeEffect;
import tordania.g.mesh.QuadMesh;
import tordania.light.DirectionalLight;
import tordania.math.Axis;
import tordania.math.Vec2;
import tordania.scene.Scene;
import tordania.transform.PointRotationY;

import start.MainActivity;

public class BattleStage extends Scene {
	
	/**
	 * Footprint of one slot in world units. findUnitIndex hit-tests against half of it on each
	 * axis, and the cursors are this wide and half as deep.
	 */
	public static final Vec2 CELL_SIZE = new Vec2(1.3f,1.3f);
	/**
	 * When true, release also stops the activity's music and clears its sound.
	 */
	protected static boolean needsActivityReset = false;

	
	/**
	 * Offset of a cursor along its Z axis from its slot: 1.3 × 0.45 = 0.585.
	 */
	public static final float CELL_GAP = CELL_SIZE.y*0.45f;

	

	/**
	 * Indexed by slot; entries may be null, and every loop here checks for that.
	 */
	protected Unit[] playerUnits;

	protected Unit[] enemyUnits;
	
	/**
	 * Slots per side. load sets it to half the layer's row count, and createTestCharacters sets it
	 * to 3.
	 */
	public int unitCount = 3;
	protected float cellWidth = 20f;
	protected float cellHeight = 10f;
	
	private boolean needsRefresh = true;

	/**
	 * -1 means nothing is selected; handleStateChange resets both to -1.
	 */
	protected int selectedPlayerIndex = -1;
	protected int selectedEnemyIndex = -1;

	

	/**
	 * Passed as the light argument to every render call and to the cursors' fade effects.
	 */
	protected DirectionalLight camera;
	

	/**
	 * Touch controller whose camera views the board; it decides which touches reach the controller
	 * and supplies scale and bounds to the units.
	 */
	protected TouchController scene;

	protected float windowRatio;

	

	
	protected BattleTurnController controller;

	
	protected QuadMesh playerCursor;
	protected QuadMesh enemyCursor;

	public BattleStage() {
		this(10f, 10f);
	}

	public BattleStage(float cellWidth, float cellHeight) {
		this.cellWidth = cellWidth;
		this.cellHeight = cellHeight;
		camera = new DirectionalLight(); 

		scene = new TouchController(1f,1f,1f);
		

		scene.setPosition(0, 10, 0);
		scene.getCamera().up.set(0, 0, -1);
		
		// Bounds are half the given cell size, e.g. 5 by 5 for the default 10 by 10.
		scene.setBounds(0.5f*cellWidth, this.cellHeight*0.5f);

		// Scaling and both pan directions are disabled, so the view stays fixed.
		scene.disableScale();
		scene.disableVertical();
		scene.disableHorizontal();
		scene.refreshScale();

		windowRatio = ContextManager.getWindowRatio();
		
		// The controller is created only after scene is configured, because its constructor reads
		// scene.getBounds().
		controller = new BattleTurnController(this);

		// Both cursors start hidden with depth testing off, so they draw regardless of depth, and
		// they become visible only once a pick succeeds.
		playerCursor = new QuadMesh(CELL_SIZE.x, CELL_SIZE.y*0.5f,1.0f, 1.0f, null, false, true);
		playerCursor.setTransform(new PointRotationY());
		
		playerCursor.getFlags().clearHostCopies();

		playerCursor.getFlags().depthTestEnabled = false;

		playerCursor.getMaterial().setVisible(false);

		playerCursor.attach(new FadeEffect(camera, 0.3f, 0.8f,0.0f,0.0015f));

		playerCursor.getMaterial().setTextureName("aselect");
		playerCursor.getMaterial().setTextureByName("faone");
		
		enemyCursor = new QuadMesh(CELL_SIZE.x, CELL_SIZE.y*0.5f, 1.0f, 1.0f, null, false, true);
		enemyCursor.setTransform(new PointRotationY());
		
		enemyCursor.getFlags().clearHostCopies();

		enemyCursor.getFlags().depthTestEnabled = false;

		enemyCursor.getMaterial().setVisible(false);

		enemyCursor.attach(new FadeEffect(camera, 0.3f, 0.8f,0.0f,0.0015f));
		enemyCursor.getMaterial().setTextureName("aselectedslot");
		enemyCursor.getMaterial().setTextureByName("faone");
	}

	/**
	 * Scans slots in order and stops at the first slot whose square, ±0.65 around the slot's x and
	 * z, contains the touch (touch.y is compared to z). If that slot's unit is null, unselectable
	 * or dead, the result is -1 without trying other slots. Example: player slot 1 sits at x -1.7,
	 * z -0.31, so a touch at (-1.5, -0.1) returns 1 if that unit can be picked.
	 */
	private int findUnitIndex(boolean mine, Vec2 touch) {

		Vec2 d = new Vec2(CELL_SIZE.x*0.5f, CELL_SIZE.y*0.5f);

		for (int i = 0; i < unitCount; i++) {

			float[] pos = CharacterPositions.getPosition(mine,i).getValues();


			if (touch.x >= pos[0] - d.x && touch.x <= pos[0] + d.x) {
				if (touch.y >= pos[2] - d.y && touch.y <= pos[2] + d.y) {

					if (mine) {
						if (playerUnits[i] != null && playerUnits[i].isSelectable() && playerUnits[i].isAlive()) {
							return i;
						}
						else {
							return -1;
						}

					}
					else {
						if (enemyUnits[i] != null && enemyUnits[i].isSelectable() && enemyUnits[i].isAlive()) {
							return i;
						}
						else {
							return -1;
						}
					}
				}
			}

		}

		return -1;
	}

	

	/**
	 * Type 1 gives a plain Unit and type 2 a RangedUnit with the fireball texture. Any other type
	 * gives a RangedUnit with arrow2 for index 0 or 3, and a plain Unit otherwise. The status
	 * value is stored as the unit's cost, which getUnit later matches ids against.
	 */
	private Unit createUnit(boolean mine, int status, int type, int index) {

		Unit unit;

		switch (type) {

		case 1:
			unit = new Unit(mine);
			break;
		case 2:
			unit = new RangedUnit(mine, AppContext.getTextures().getOrCreateId("fireball"));
			break;
		default:
		{
			if (index == 0 || index == 3) {
				unit = new RangedUnit(mine, AppContext.getTextures().getOrCreateId("arrow2"));
			}
			else {
				unit = new Unit(mine);
			}
		}
		}

		unit.getMaterial().setTextureName("unit" + index);
		unit.setUnitType(type);
		unit.setCost(status);

		
		return unit;

	}
	
	/**
	 * Both branches build the same test location, so the type argument does not change the result.
	 */
	public static BattleStage getInstance(byte type) {
		
		CombatLocation l;
		
		switch (type) {
		
		case 1:
			l = CombatLocation.createTestCharacters();
		break;
		
		default:
			l = CombatLocation.createTestCharacters();
		break;
		
		}
		
		return l;
	}
	
	/**
	 * data holds, in order, cost, type, index (texture and default-branch choice), health, max
	 * health and three damage values, all as Integers; the unit is stored at slot index, not at
	 * data[2]. Example: {1,0,0, 50,100, 30,30,30} gives cost 1 and the default type with index 0,
	 * so a RangedUnit with texture unit0 at 50 of 100 health.
	 */
	private void setupUnit(boolean mine, int index, Object[] data) {

		Unit unit = createUnit(mine, (Integer)data[0], (Integer)data[1], (Integer)data[2]);
		
		unit.setHealth((Integer)data[3]);
		unit.setMaxHealth((Integer)data[4]);
		unit.setDamage((Integer)data[5], (Integer)data[6], (Integer)data[7]);
		
		unit.setPosition(index);
		
		if (mine) {
			playerUnits[index] = unit;
		}
		else {
			enemyUnits[index] = unit;
		}
		
	}

	/**
	 * Builds three units per side, with costs 0–2 for the player and 3–5 for the enemy, replacing
	 * both arrays.
	 */
	private void createTestCharacters() {

		unitCount = 3;

		playerUnits = new Unit[unitCount];

		setupUnit(true, 0, new Object[]{ 0,0,0, 100,100, 20,20,20 });

		setupUnit(true, 1, new Object[]{ 1,0,0, 50,100, 30,30,30 });

		setupUnit(true, 2, new Object[]{ 2,0,0, 85, 100, 20,20,20 });


		// ENEMIES!
		
		enemyUnits = new Unit[unitCount];

		setupUnit(false, 0, new Object[]{ 3,0,0, 25,100, 20,20,20 });

		setupUnit(false, 1, new Object[]{ 4,0,0, 100,100, 20,20,20 });

		setupUnit(false, 2, new Object[]{ 5,0,0, 100,100, 20,20,20 });
		
		Log2.debug(getClass(), "createTestCharacters");

	}

	

	public int getSelectedPlayerIndex() {
		return selectedPlayerIndex;
	}

	public int getSelectedEnemyIndex() {
		return selectedEnemyIndex;
	}

	public Unit getPlayerUnit(int i) {
		return playerUnits[i];
	}

	public Unit getEnemyUnit(int i) {
		return enemyUnits[i];
	}
	
	/**
	 * Looks a unit up by its cost rather than its slot and returns the first match on that side,
	 * or null. The controller uses this to resolve ids received in attack messages.
	 */
	public Unit getUnit(boolean mine, int id) {
		
		if (mine) {
			for (int i = 0; i < unitCount; i++) {
				if (playerUnits[i] != null) {
					if (playerUnits[i].getCost() == id) {
						return playerUnits[i];
					}
				}
			}
		}
		else {
			for (int i = 0; i < unitCount; i++) {
				if (enemyUnits[i]!= null) {
					if (enemyUnits[i].getCost() == id) {
						return enemyUnits[i];
					}
				}
			}
		}
		
		return null;
	}
	


	/**
	 * Unlike getUnit, index here is the slot, and there is no bounds check, so it must be below
	 * unitCount.
	 */
	public Unit getUnitAt(boolean mine, int index) {

		return mine ? getPlayerUnit(index) : getEnemyUnit(index);

	}

	
	
	/**
	 * Creates the test set on the first draw if load never ran. The selection markers of all units
	 * are drawn first, then both cursors, then the units, so the cursors overlay the markers and
	 * the units come last.
	 */
	protected void renderCursorsAndUnits(AndroidGL20 gl) {

		if (playerUnits == null) {
			createTestCharacters();
		}


		Unit unit;

		for (int i = 0; i < unitCount; i++) {
			unit = playerUnits[i];
			if (unit != null) {
				unit.drawSelection(gl, sceneCamera, camera);
			}
			unit = enemyUnits[i];
			if (unit != null) {
				unit.drawSelection(gl, sceneCamera, camera);
			}
		}
		playerCursor.render(gl, sceneCamera, camera);
		enemyCursor.render(gl, sceneCamera, camera);
		for (int i = 0; i < unitCount; i++) {
			unit = playerUnits[i];
			if (unit != null) {
				unit.render(gl, sceneCamera, camera);
			}
			unit = enemyUnits[i];
			if (unit != null) {
				unit.render(gl, sceneCamera, camera);
			}
		}
	}

	@Override
	protected void renderObjects(AndroidGL20 gl) {

		// Objects in primaryObjects go beneath the units and cursors; secondaryObjects are drawn
		// after them.
		for (int i = 0; i < primaryObjects.size(); i++) {
			primaryObjects.get(i).render(gl, sceneCamera, camera);
		}

		renderCursorsAndUnits(gl);

		for (int i = 0; i < secondaryObjects.size(); i++) {
			secondaryObjects.get(i).render(gl, sceneCamera, camera);
		}

	}
	
	@Override
	public void onMessage(Element2 msg) {
		
		// Every unit sees the message first, together with the touch controller's scale and bounds
		// and the camera position. The controller then updates its turn state, and the base scene
		// handles the message last.
		for (int i = 0; i < unitCount; i++) {

			if (playerUnits[i] != null) {
				playerUnits[i].draw(msg, scene.getScale(), scene.getBounds(), sceneCamera.position);
			}
			if (enemyUnits[i] != null) {
				enemyUnits[i].draw(msg, scene.getScale(), scene.getBounds(), sceneCamera.position);
			}
		}

		controller.onMessage(msg);
		super.onMessage(msg);
	}
	
	@Override
	public void onRender(AndroidGL20 gl) {

		// Makes this the only active frame before anything is drawn.
		AppContext.getFrameHandler().deactivateOthers(this);

		markActiveState();

		updateWindowRatio();

		// The camera is updated from the touch controller before the base render, so this frame
		// uses the current view.
		scene.update(sceneCamera);

		super.onRender(gl);

		// Standard alpha blending for the translucent cursors, banners and units drawn below.
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

		// The controller advances its state before anything is drawn, so a turn change shows in
		// the same frame.
		controller.update();

		renderObjects(gl);
		controller.draw(gl, sceneCamera, camera);

		endScene();

	}

	@Override
	public boolean onMotionEvent(MotionEvent e) {

		// Only touches the touch controller accepts are projected to a ground point through the
		// current view and projection and passed to the controller. The event is always reported
		// as not consumed.
		if (scene.onTouchEvent(e)) {
			Vec2 coord = Device.groundPoint(e.getX(), e.getY(),
					sceneCamera.getViewMatrix(), Camera.getProjectionMatrix());

			controller.onTap(coord);
		}

		return false;
	}
	
	/**
	 * On a hit, the slot becomes the selected player, and the cursor is moved to that slot's
	 * transform, shifted by CELL_GAP along Z, and shown. A miss returns false and leaves the
	 * previous selection and cursor unchanged.
	 */
	public boolean pickPlayer(Vec2 touch) {

		int index = findUnitIndex(true, touch);

		boolean picked = true;

		if (index >= 0) {
			if (!playerUnits[index].isAlive() || !playerUnits[index].isAlive()) {
				index = 0;
				playerCursor.getMaterial().setVisible(false);
			}
		}

		if (index >= 0) {

			selectedPlayerIndex = index;

			Log2.debug(getClass(), "pickedCharacter " + index);

			PointRotationY r = CharacterPositions.getPlayerPosition(index);

			playerCursor.getTransform().setValues(r.getValues());
			playerCursor.getTransform().translate(Axis.Z, CELL_GAP);
			playerCursor.getMaterial().setVisible(true);

		}
		else {
			picked = false;
		}

		return picked;
	}

	
	/**
	 * Only hides the cursors; the selected indices stay until handleStateChange.
	 */
	public void clearCursors() {
		playerCursor.getMaterial().setVisible(false);
		enemyCursor.getMaterial().setVisible(false);
	}

	public void handleStateChange() {
		selectedPlayerIndex = -1;
		selectedEnemyIndex = -1;
	}

	/**
	 * Works like pickPlayer for the enemy side, but on success it also passes the enemy slot to
	 * the selected player's setAbility. A player must therefore already be selected; the
	 * controller calls this only after pickPlayer has succeeded.
	 */
	public boolean pickEnemy(Vec2 touch) {

		int index = findUnitIndex(false, touch);

		if (index >= 0) {
			if (!enemyUnits[index].isAlive() || !enemyUnits[index].isAlive()) {
				index = -1;
			}
		}

		boolean picked = true;

		if (index >= 0) {

			selectedEnemyIndex = index;

			Log2.debug(getClass(), "pickedEnemy " + index);

			PointRotationY r = CharacterPositions.getEnemyPosition(index);

			enemyCursor.getTransform().setValues(r.getValues());
			enemyCursor.getTransform().translate(Axis.Z, CELL_GAP);
			enemyCursor.getMaterial().setVisible(true);

			playerUnits[selectedPlayerIndex].setAbility(index);
		}
		else {
			picked = false;
		}

		return picked;
	}

	/**
	 * Returns null while nothing is selected, so callers must check.
	 */
	public Unit getSelectedPlayer() {
		return selectedPlayerIndex < 0 ? null : playerUnits[selectedPlayerIndex];
	}

	public Unit getSelectedEnemy() {
		return selectedEnemyIndex < 0 ? null : enemyUnits[selectedEnemyIndex];
	}

	public void load(int index, ParticleLayer particle) {
	}
	
	public void load(ParticleLayer particle) {

		// setupIds runs first, so the controller's ids and starting turn are set before any units
		// exist.
		controller.setupIds(particle);

		// the first half of the entries holds the player units, the second half the enemies
		unitCount = particle.getRowCount()/2;

		playerUnits = new Unit[unitCount];
		enemyUnits = new Unit[unitCount];

		for (int i = 0; i < unitCount; i++) {
			// A null row leaves that slot empty.
			if (particle.getEntry(i) != null)
				setupUnit(true, i, particle.getEntry(i));
		}

		for (int i = 0; i < unitCount; i++) {
			if (particle.getEntry(unitCount+i) != null)
				setupUnit(false, i, particle.getEntry(unitCount+i));
		}

	}
	
	@Override
	public void onLeave() {
		this.needsRefresh = true;
	}
	
	/**
	 * The reset runs only while needsInit is false, and setting needsInit at the end makes it
	 * happen once. It deletes the buffers and unloads the textures of every primary, secondary and
	 * overlay object.
	 */
	@Override
	public void release() {

		if (!needsInit) {

			// Audio is stopped only when the reset flag is set and an activity instance exists.
			if (needsActivityReset && MainActivity.instance != null) {
				MainActivity.instance.stopMusic();
				MainActivity.instance.loadSound(null);
			}

			// Cancels any touch in progress before the GPU resources are released.
			scene.onCancel();

			for (int i = 0; i < primaryObjects.size(); i++) {

				primaryObjects.get(i).getFlags().deleteBuffers();

				AppContext.getTextures().unloadMaterial(primaryObjects.get(i).getMaterial().getTextureHandle());

			}

			for (int i = 0; i < secondaryObjects.size(); i++) {

				secondaryObjects.get(i).getFlags().deleteBuffers();

				AppContext.getTextures().unloadMaterial(secondaryObjects.get(i).getMaterial().getTextureHandle());

			}

			for (int i = 0; i < overlayObjects.size(); i++) {

				overlayObjects.get(i).getFlags().deleteBuffers();

				AppContext.getTextures().unloadMaterial(overlayObjects.get(i).getMaterial().getTextureHandle());

			}

			needsInit = true;

		}
	}
	
	protected void updateWindowRatio() {

		// Stores the context's current window ratio only when it differs from the held value.
		if (windowRatio != ContextManager.getWindowRatio()) {
			windowRatio = ContextManager.getWindowRatio();
		}
	}

}
