/*
 * Builds and runs a battle map scene: load() reads a layer of map size, player tile, HUD widget
 * and rows of tile, node and dragon records, and turns them into scene views, sprites and per-tile
 * command groups held in several id-keyed tables. Incoming messages in onMessage add or remove
 * entries in those tables and are then passed to every dragon, every sprite, the HUD and the
 * button panel. Each onRender call moves the perspective camera (home button, automatic scroll,
 * fling), recomputes view bounds when the zoom, orientation or GL context changes, draws the map
 * and objects, then removes at most one dragon that has left battle. onMotionEvent turns drag, tap
 * and pinch gestures into camera panning, cursor moves and zoom changes, sharing lastX, lastY,
 * touchMode and zoomTarget with the per-frame code. The constructor stores the object in a static
 * field, and release() clears every table so a later load() starts empty.
 */
package tordania.scene;

import Platform.Browser.C_Canvas;
import Platform.map.NullLayer;

import app.proto.Executable;
import app.game.GameMain;
import app.expr.eval.Element2;
import app.expr.eval.ValueList;
import app.frame.BoundsRecord;
import app.frame.NamedAmount;
import app.frame.RectRecord;
import app.frame.StatusRecord;
import app.event.ActionCodes;
import app.widget.Clock;
import app.ui.widget.ToggleWidget;

import android.opengl.GLES20;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.Surface;

import com.badlogic.gdx.backends.android.AndroidGL20;

import tordania.camera.Camera;
import tordania.camera.PerspectiveCamera;
import tordania.camera2.Device;
import tordania.camera2.Fling;
import tordania.core.AppContext;
import tordania.core.ContextManager;
import tordania.core.GameUtil;
import tordania.core.Log2;
import tordania.effect.Renderable;
import tordania.effect.RenderableList;
import tordania.effect2.FrameAnimation;
import tordania.hud.AnchorOffset;
import tordania.hud.Background;
import tordania.hud.ButtonPanel;
import tordania.hud.HuntDragon;
import tordania.hud.Hunter;
import tordania.hud.MessageScroller;
import tordania.hud.PickCursor;
import tordania.g.mesh.QuadMesh;
import tordania.graphics.buffer.SceneNode;
import tordania.light.DirectionalLight;
import tordania.math.Axis;
import tordania.math.Point2i;
import tordania.math.Vec2;
import tordania.math.Vec3;
import tordania.touch.HomeButton;
import tordania.touch.TouchManager;
import tordania.shader2.ShaderType;
import tordania.transform.PointRotationY;
import tordania.transform.Transform;

import errorlog.ErrorFile;

import java.util.ArrayList;
import java.util.List;

// This class can be seen like a Singleton
public class BattleScreen extends Scene {
	// Messages received by client
	static final public int MSG_SPAWN = ActionCodes.encode("HRWMAD");
	/**
	 * Like MSG_SPAWN, each code is an int made by ActionCodes.encode and compared with
	 * Element2.type in onMessage; MSG_HIT_TARGET and MSG_MOVE have no branch of their own but
	 * still reach the dragon, sprite and HUD updates at the end of onMessage.
	 */
	static final public int MSG_DRAGON_LIST = ActionCodes.encode("HRWGMH");
	static final public int MSG_REMOVE_DRAGON = ActionCodes.encode("HRWHDL");
	static final public int MSG_JUMP = ActionCodes.encode("HRWJMP");
	static final public int MSG_HIT_TARGET = ActionCodes.encode("HRWHRT");
	static final public int MSG_BATTLE_START = ActionCodes.encode("HRWHAD");
	static final public int MSG_DAMAGE = ActionCodes.encode("HRWHBT");
	static final public int MSG_MOVE = ActionCodes.encode("HRWMDL");
	static final public int MSG_SHIELD_ON = ActionCodes.encode("HRWGTB");
	static final public int MSG_SHIELD_OFF = ActionCodes.encode("HRWGPS");
	// Parsed location data
	private NullLayer battleData = null;
	// Marks the first iteration through the render method
	private boolean firstFrame = true;
	// Half size of the visible area in world units
	private Vec2 viewSize = new Vec2();
	/**
	 * One object, shared by reference with mapCamera from the constructor and handed to dragons
	 * and sprites; onRender overwrites it in place with set() each frame, so it must not be
	 * reassigned.
	 */
	private Vec3 cameraTarget2 = new Vec3();  //screen target used for compute nodes offset in map
	// SPRITES ZOOM
	private float zoomScale = 1;
	/**
	 * Starts true so the first refreshOnResize computes viewSize; pinch zoom and orientation
	 * changes set it again.
	 */
	private boolean dirtyLayout = true;
	/**
	 * Toggled by applyGestureInput to record whether the last frame applied a gesture step.
	 */
	private boolean touchIdle = true;
	/**
	 * Both bounds stay null until load(); clampCameraToBounds does nothing while either is null.
	 */
	private Point2i minBound = null;
	private Point2i maxBound = null;
	/**
	 * Subtracted from both bounds when clamping the camera target; built as (0, 0).
	 */
	private AnchorOffset screenOffset = null;
	/**
	 * Player tile from load(); the home button scrolls back to it, and addNode compares node
	 * positions with it, so it must be set before any node is added.
	 */
	private Point2i anchorPoint = null;
	/**
	 * Both anchor ids stay -1 until addNode meets a node at anchorPoint.
	 */
	private int anchorNodeId = -1;
	private int anchorBattleId = -1;
	// MODELS
	private DirectionalLight sceneState = new DirectionalLight();

	/**
	 * Gets each touch event first; when it consumes the event, onMotionEvent does nothing else.
	 */
	private TouchManager overlay;
	/**
	 * Node views keyed by the node record's getMaxX; removeNode uses the same key.
	 */
	private SparseArray<SceneNode> nodeViews;
	/**
	 * Dragons keyed by the record's getMaxX, matching removeDragon, queueFight and the damage
	 * message.
	 */
	private SparseArray<HuntDragon> dragonsById;
	/**
	 * Node records keyed by getMaxX, used for labels and to find a node's sprite id.
	 */
	private SparseArray<NamedAmount> nodeDataById;
	/**
	 * Draw and update order for sprites; kept in step with spritesById.
	 */
	private List<Hunter> nodeSprites;
	/**
	 * Sprites keyed by a node's getAmount or a RectRecord's getLeft.
	 */
	private SparseArray<Hunter> spritesById;
	/**
	 * Two-level lookup: tile x (getMinX) then tile y (getMinY) to the command group the HUD shows
	 * when that tile is picked; a later group for the same tile replaces the earlier one.
	 */
	private SparseArray<SparseArray<ValueList>> groupsBySlot;
	/**
	 * Shows the picked tile's command group and scrolls out when the tile has none.
	 */
	private MessageScroller hud;
	/**
	 * Receives the button lists of the shield on/off messages.
	 */
	private ButtonPanel eventLog;
	/**
	 * Dragons are drawn by the loops in renderObjects, not through addObject.
	 */
	private List<HuntDragon> dragons;
	/**
	 * Dragons waiting to leave the scene after battle; filled by queueFight without duplicates and
	 * drained one per frame.
	 */
	private List<HuntDragon> fightQueue;
	/** La traslacion hecha por el usuario mediante gesto de deslizado */
	private Fling touchGesture;
	/** Esta clase define como se pintan los tiles del mapa */
	private Background renderer;
	/** Clase que muestra los iconos/acciones disponibles sobre la casilla tocada */
	private PickCursor pickCursor;
	/** Boton que al tocar fija como posicion de la camara a la del jugador */
	private HomeButton mapCamera;
	// Automatic camera scroll towards a tile
	private Point2i targetPos;
	/**
	 * Per-axis direction -1, 0 or 1; snapX/snapY set an axis to 0 once the target is passed, and
	 * updateCamera clears all scroll fields when both are 0.
	 */
	private Point2i scrollDir;
	/**
	 * In the units of GameUtil.getLastFrameTime, which updateCamera multiplies by scrollSpeed.
	 */
	private long lastScrollTime;
	/**
	 * World units per time unit, computed by moveCameraTo.
	 */
	private Vec2 scrollSpeed;
	/**
	 * Latest constructed object, returned by handleStateChange.
	 */
	static private BattleScreen instance = null;

	/** Orientation and GL context the camera was last set up for; the last pinch deltas. */
	private int lastOrientation;
	/**
	 * Compared with ContextManager.getResetCount so refreshOnResize also reruns after a GL context
	 * reset.
	 */
	private int lastContextVersion;
	/**
	 * Holds up to the last three pinch steps for averaging.
	 */
	private ArrayList<Float> pinchHistory = new ArrayList<Float>();

	/**
	 * World x and z form the map plane (a tile's y is the camera's z throughout), and the camera
	 * height position.y follows the zoom.
	 */
	public BattleScreen() {
		super();

		// Each new object replaces the static reference, so handleStateChange returns the most
		// recent one.
		instance = this;
		setSceneType(99, 1.0f);

		zoomMax = 1;
		// Recorded now so refreshOnResize reacts only to later context resets or to dirtyLayout.
		lastContextVersion = ContextManager.getResetCount();

		screenOffset = new AnchorOffset(0, 0, true);

		overlay = new TouchManager();

		sceneCamera = new PerspectiveCamera();
		sceneCamera.up.set(0, 0, -1);
		// onRender copies this value into activeState on every frame.
		requestedState = 8;
		AppContext.getFrameHandler().register(requestedState, this);

		/// CONTAINERS
		nodeViews = new SparseArray<SceneNode>();
		dragonsById = new SparseArray<HuntDragon>();
		nodeDataById = new SparseArray<NamedAmount>();
		nodeSprites = new ArrayList<Hunter>();
		spritesById = new SparseArray<Hunter>();
		groupsBySlot = new SparseArray<SparseArray<ValueList>>();

		hud = new MessageScroller();
		eventLog = new ButtonPanel();
		dragons = new ArrayList<HuntDragon>();
		fightQueue = new ArrayList<HuntDragon>();

		//THE ESCALATION COEFFICIENT FOR ZOOMING OF OBJECTS (SPRITES/MODELS ETC OF BATTLE SCREEN...)
		try {
			lastOrientation = getOrientation();

			// Long over short screen side, e.g. 1920 by 1080 gives 1.78; refreshOnResize scales
			// the zoom fields by it when the orientation switches between ROTATION_0 and
			// ROTATION_90.
			float divisor = (float) Math.max(Device.getScreenBounds()[2], Device.getScreenBounds()[3]);
			float divider = Math.min(Device.getScreenBounds()[2], Device.getScreenBounds()[3]);

			viewAngle = divisor / divider;
		} catch (Exception e) {
			e.printStackTrace();
			ErrorFile.logger.logException(e);
		}

		touchGesture = new Fling();

		// Camera height is cameraOffset.y times the zoom; the same formula is reapplied after
		// pinch and orientation changes.
		sceneCamera.position.y = cameraOffset.y * zoomTarget;

		world = AppContext.getModels();
		renderer = new Background(sceneState);
		pickCursor = new PickCursor(zoomLevel * 1.05f, zoomLevel * 1.1f);
		pickCursor.setTextureHandles(
				AppContext.getTextures().getOrCreateId("pickback"),
				AppContext.getTextures().getOrCreateId("pickfront"));
		pickCursor.setBlendSource(1);
		pickCursor.hide();

		// Home button inset is 10% of the shorter screen side, e.g. 108 px on a 1080 px side.
		float cornerX = Math.min(Device.getScreenBounds()[2],
				Device.getScreenBounds()[3]) * 0.1f;
		float cornerY = cornerX;

		mapCamera = new HomeButton(cornerX, cornerY, cameraTarget2);
		mapCamera.setForceDraw(true);
	}

	/** Mueve la camara horizontalmente */
	private void snapX() {
		// Snaps only after the target has moved past targetPos in the travel direction, e.g.
		// direction +1, targetPos.x 10 and target.x 10.2 snap both camera x values to 10; an exact
		// hit does not stop the axis yet.
		if (scrollDir.x > 0 && targetPos.x < sceneCamera.target.x ||
				scrollDir.x < 0 && targetPos.x > sceneCamera.target.x) {
			sceneCamera.position.x = targetPos.x;
			sceneCamera.target.x = targetPos.x;
			scrollDir.x = 0;
		}

	}

	/** Mueve la camara verticalmente */
	private void snapY() {
		// Same as snapX but compares the tile y with the camera's z.
		if (scrollDir.y > 0 && targetPos.y < sceneCamera.target.z ||
				scrollDir.y < 0 && targetPos.y > sceneCamera.target.z) {
			sceneCamera.position.z = targetPos.y;
			sceneCamera.target.z = targetPos.y;
			scrollDir.y = 0;
		}

	}

	/**
	 * Procesa en orden los nodos a partir de la capa.
	 * */
	private void dispatchQueuedEvents() {
		// Each row holds an action in column 0, a record in column 1 and its command group in
		// column 2: 1 adds a dragon, 2 adds a node, and any other value adds a plain tile view
		// plus its group.
		for (int i = 0; i < battleData.getRowCount(); i++) {
			int action = battleData.getIntAt(i, 0);

			switch (action){
				// NEW DRAGON
				case 1:
					addDragon((app.frame.Element2) battleData.getObjectAt(i, 1), (ValueList) battleData.getObjectAt(i, 2));
					break;
				// NEW NODE
				case 2:
					addNode((NamedAmount) battleData.getObjectAt(i, 1), (ValueList) battleData.getObjectAt(i, 2));
					break;
				default:
					BoundsRecord record = (BoundsRecord) battleData.getObjectAt(i, 1);
					createNodeView(record);
					registerNodeGroup(record, (ValueList) battleData.getObjectAt(i, 2));
			}
		}
	}

	/**
	 * Scans in queue order and stops at the first dragon with no listeners; removeThis is reset
	 * for every dragon still in battle, so it is non-null only after such a break, and at most one
	 * dragon leaves per frame, e.g. queue [A in battle, B, C] removes B now and C next frame.
	 */
	private void processFightQueue() {
		if (!fightQueue.isEmpty()) {
			Log2.debug(getClass(), "queue size " + fightQueue.size());
			HuntDragon removeThis = null;

			int i;
			for (i = 0; i < fightQueue.size(); i++) {
				removeThis = fightQueue.get(i);
				Log2.debug(getClass(), "queue " + i + " " + fightQueue.get(i) + " " + removeThis);

				if (fightQueue.get(i).hasNoListeners()) {
					Log2.debug(getClass(), "dragon NOT in battle " + fightQueue.get(i).getHp());
					break;
				}
				removeThis = null;
				Log2.debug(getClass(), "dragon in battle " + fightQueue.get(i).getHp());
			}
			// Remove the first dragon that left the battle
			if (removeThis != null) {
				// Close an open cursor near the leaving dragon, since removeDragon drops the
				// command group of that dragon's tile.
				if (isNearPickCursor(removeThis.getTransform().getPosition(Axis.X), removeThis
						.getTransform().getPosition(Axis.Z))) {
					if (pickCursor.isActive()) {
						// Near cursor and open => close
						pickCursor.hide();
						hud.scrollOut();
					}
				}
				Log2.debug(getClass(), "removed dragon " + removeThis.getHp() + " after battle");
				removeDragon(removeThis);
				fightQueue.remove(removeThis);
			}
		}
	}

	/**
	 * Builds the mesh for the record, places it at its tile through makeOffset and adds it to the
	 * scene; addNode keeps the returned view for later removal.
	 */
	private SceneNode createNodeView(BoundsRecord view) {
		SceneNode node;
		Transform off = null;

		node = createView(view);

		off = makeOffset(view.getMinX(), view.getMinY());

		node.setTransform(off);
		addObject(node);

		return node;
	}

	/**
	 * Created once per getAmount and placed at the tile minimum plus Hunter.wideRange; a later
	 * node with the same amount reuses the sprite without moving it.
	 */
	private Hunter getOrCreateNodeSprite(NamedAmount elem) {
		Hunter sprite;

		sprite = spritesById.get(elem.getAmount());

		if (sprite == null) {
			sprite = new Hunter(this, elem.getAmount(), elem.getMaxX());
			sprite.setName(elem.getName());
			// SET RELATIVE POSITION ON TILE
			sprite.moveTo(elem.getMinX() + Hunter.wideRange.x,
					elem.getMinY() + Hunter.wideRange.y);

			spritesById.put(elem.getAmount(), sprite);
			nodeSprites.add(sprite);
		}

		return sprite;
	}

	/**
	 * Labelled from getNodeLabel(getTop), which is null if that node is not known yet;
	 * setPendingEffect runs on every call, for new and existing sprites alike.
	 */
	private Hunter getOrCreateUnitSprite(RectRecord rec) {
		Hunter nodeSprite;

		nodeSprite = spritesById.get(rec.getLeft());
		// Create
		if (nodeSprite == null) {
			nodeSprite = new Hunter(this, rec.getLeft(), rec.getTop());
			nodeSprite.setName(getNodeLabel(rec.getTop()));
			spritesById.put(rec.getLeft(), nodeSprite);
			nodeSprites.add(nodeSprite);
		}

		nodeSprite.setPendingEffect(rec);

		return nodeSprite;
	}

	private void addNode(NamedAmount elem, ValueList msgGroup) {
		// anchorPoint must be non-null here, so nodes can only be added after load() has set it.
		if (elem.getMinX() == anchorPoint.x && elem.getMinY() == anchorPoint.y) {
			anchorNodeId = elem.getMaxX();
			anchorBattleId = elem.getAmount();
		}

		SceneNode node = createNodeView(elem);

		nodeViews.put(elem.getMaxX(), node);
		nodeDataById.put(elem.getMaxX(), elem);

		registerNodeGroup(elem, msgGroup);
		getOrCreateNodeSprite(elem);
	}

	/**
	 * The dragon is not passed to addObject; renderObjects and onMessage reach it through the
	 * dragons list.
	 */
	private void addDragon(app.frame.Element2 elem, ValueList msgGroup) {
		HuntDragon dragon;

		dragon = new HuntDragon(elem);
		dragon.setTransform(makeOffset(elem.getMinX(),
				elem.getMinY()));
		dragonsById.put(elem.getMaxX(), dragon);
		dragons.add(dragon);
		registerNodeGroup(elem, msgGroup);
	}

	/**
	 * Stores the group at [getMinX][getMinY], creating the column map on first use.
	 */
	private void registerNodeGroup(BoundsRecord view, ValueList msgGroup) {
		SparseArray<ValueList> groupMap;

		// Posicion dentro del bloque
		groupMap = groupsBySlot.get(view.getMinX());

		if (groupMap == null) {
			groupMap = new SparseArray<ValueList>();
			groupsBySlot.put(view.getMinX(), groupMap);
		}

		for (int i = 0; i < msgGroup.size(); i+=2) {
			Executable action = (Executable) msgGroup.get(i+1);
		}

		groupMap.put(view.getMinY(), msgGroup);
	}

	/**
	 * Null is ignored; removes the group by the owner's tile and the id by its getMaxX, the same
	 * keys addDragon used.
	 */
	private void removeDragon(HuntDragon dragon) {
		if (dragon != null) {
			removeGroupEntry(dragon.getOwner().getMinX(), dragon.getOwner().getMinY());
			dragons.remove(dragon);
			dragonsById.remove(dragon.getOwner().getMaxX());
		}
	}

	/**
	 * The cursor sits 0.05 toward -z from the tile point; tapping the tile it already marks
	 * toggles cursor and HUD, e.g. cursor at (3, 3.95) and a tap on (3, 0, 4) hides an open
	 * cursor, while another tile moves the cursor and shows that tile's commands.
	 */
	private void moveCursor(Vec3 where) {
		if (where.x == pickCursor.getTransform().getPosition(Axis.X)
				&& where.z + -0.05f == pickCursor.getTransform().getPosition(Axis.Z)) {
			if (!pickCursor.isActive()) {
				pickCursor.show(where.x, where.z + -0.05f);
				hud.start();
			} else {
				pickCursor.hide();
				hud.scrollOut();
			}
		} else {
			pickCursor.show(where.x, where.z
					+ -0.05f);
			// The casts truncate toward zero, so the group lookup uses integer tile coordinates.
			showGroupCommand((int)where.x, (int)where.z);
		}
	}

	/**
	 * Builds the view of a record depending on its type.
	 * 
	 * @param frame
	 *                the record
	 */
	private SceneNode createView(BoundsRecord frame) {
		float SIZE_RATIO = 1.3f;
		SceneNode node;

		if (frame.getMaxY() == 1)
		{
			Renderable nodeBack = new QuadMesh(SIZE_RATIO, SIZE_RATIO, 1, 1, null, false, true);
			nodeBack.getFlags().hasNormals = false;
			RenderableList nodeLabel = new RenderableList();
			nodeBack.getMaterial().setTextureName( "b149");
			nodeBack.getFlags().refresh();
			nodeLabel.addModelTransformed( nodeBack, new PointRotationY(-0.05f,0,-0.185f,0));
			int [] messingPolishPantsAnim = new int[10];

			// Ten texture handles, one per suffix 0 to 9, looked up or created by name.
			for (int i = 0; i < messingPolishPantsAnim.length; i++) {
				messingPolishPantsAnim[i] = AppContext.getTextures().getOrCreateId("huntaltaranim" + i);
			}

			Renderable nodeAnim = new QuadMesh(0.25f, 0.5f, 1, 1, false);
			nodeAnim.getMaterial().setTextureHandle( messingPolishPantsAnim[0]);
			nodeAnim.getFlags().hasNormals = false;
			nodeAnim.getFlags().refresh();
			// Cycles the ten handles on the animated quad's material with 70.0f as its timing
			// value, starting at once via resume().
			FrameAnimation anim = new FrameAnimation(messingPolishPantsAnim,70.0f, nodeAnim.getMaterial());
			anim.resume();
			nodeAnim.attach(anim);
			
			nodeLabel.addModelTransformed( nodeAnim, new PointRotationY(-0f,0,-0.275f,0));
			node = nodeLabel;
		}
		else if (frame.getMaxY() == 2)
			node = new HuntDragon((app.frame.Element2) frame);
		else {
			QuadMesh nodeImage = new QuadMesh(SIZE_RATIO, SIZE_RATIO, 1,
					1, null, false, true);
			node = nodeImage;
			nodeImage.getFlags().hasNormals = false;
			nodeImage.getMaterial().setTextureName( "b1");

			nodeImage.getFlags().refresh();
		}

		return node;
	}

	/**
	 * Position and target share x and z, so the camera stays directly over the point it looks at.
	 */
	private void setCameraTarget(float x, float y) {
		sceneCamera.position.x = x;
		sceneCamera.position.z = y;
		sceneCamera.target.x = x;
		sceneCamera.target.z = y;
	}

	/**
	 * Creates the scene on first use; the constructor sets instance.
	 */
	public static BattleScreen handleStateChange() {
		if (instance == null)
			new BattleScreen();

		return instance;
	}

	/**
	 * Turns a pixel step from lastX/lastY into world units: step times twice the half view size
	 * over the screen size, e.g. lastX - x = 108 px, viewSize.x 5 and width 1080 move the target 1
	 * unit in +x, so the map follows the finger.
	 */
	private void panCamera(float x, float y) {
		float distX = (lastX - x) * viewSize.x * 2;// left right
		float distY = (lastY - y) * viewSize.y * 2;// back forth
		distX /= Device.getScreenBounds()[2];
		distY /= Device.getScreenBounds()[3];
		sceneCamera.target.x += distX;
		sceneCamera.target.z += distY;
		sceneCamera.position.x = sceneCamera.target.x;
		sceneCamera.position.z = sceneCamera.target.z;

		if (minBound != null && maxBound != null) {
			clampCameraToBounds();
		}
	}


	/**
	 * Removes the node view and the sprite of the node.
	 * 
	 * @param elem
	 *                the node id
	 */
	private void removeNode(int elem) {
		SceneNode node = nodeViews.get(elem);

		if (node != null) {
			removeObject(node);
			nodeViews.remove(elem);
		}

		NamedAmount info = nodeDataById.get(elem);

		if (info != null) {
			removeSprite(info.getAmount());
		}
	}

	/**
	 * Any tile without a stored group scrolls the HUD out.
	 */
	private void showGroupCommand(int where, int px) {
		SparseArray<ValueList> groupMap;
		ValueList msgGroup;

		groupMap = groupsBySlot.get(where);

		if (groupMap == null)
			hud.scrollOut();
		else {
			msgGroup = groupMap.get(px);
			if (msgGroup != null)
				hud.showMessages(msgGroup);
			else
				hud.scrollOut();
		}
	}

	/**
	 * A home button release cancels the fling and starts a scroll back to anchorPoint; while
	 * scrolling, each frame moves elapsed time times speed times direction, e.g. speed 0.032 for
	 * 100 time units moves 3.2 world units.
	 */
	private void updateCamera() {
		if (mapCamera.consumeRelease()) {
			touchGesture.reset();
			moveCameraTo(anchorPoint.x, anchorPoint.y);
		}

		if (targetPos != null) {
			long now = GameUtil.getLastFrameTime();
			float distX = (now - lastScrollTime) * (float) scrollSpeed.x * (float) scrollDir.x;
			float distY = (now - lastScrollTime) * (float) scrollSpeed.y * (float) scrollDir.y;

			sceneCamera.target.x += distX;
			sceneCamera.target.z += distY;
			clampCameraToBounds();
			snapX();
			snapY();
			if (scrollDir.x == 0 && scrollDir.y == 0) {
				targetPos = null;
				scrollDir = null;
				scrollSpeed = null;
			}
			lastScrollTime = now;
		}
	}

	/**
	 * Does nothing when no sprite is stored under the given id.
	 */
	private void removeSprite(int where) {
		Hunter sprite;

		sprite = spritesById.get(where);

		if (sprite != null) {
			spritesById.remove(sprite.getLevel());
			nodeSprites.remove(sprite);
		}
	}

	/**
	 * A missing column or row is ignored.
	 */
	private void removeGroupEntry(int where, int px) {
		SparseArray<ValueList> groupMap;

		groupMap = groupsBySlot.get(where);

		if (groupMap != null) {
			if (groupMap.indexOfKey(px) >= 0)
				groupMap.remove(px);
		}
	}

	/**
	 * Tile column and row go into the first and third slots of the same PointRotationY form used
	 * by createView.
	 */
	private Transform makeOffset(int k, int l) {
		return new PointRotationY(k,0,l,0);
	}

	/**
	 * When touchGesture.isFinished() is true, its current x/y are treated as a touch point:
	 * panCamera moves by the difference from lastX/lastY, which are then updated so successive
	 * calls pan step by step.
	 */
	private void applyGestureInput() {
		if (touchGesture.isFinished()) {
			// Sumar al que ya estaba
			float incrX = touchGesture.getCurrX();
			float incrY = touchGesture.getCurrY();

			panCamera(incrX, incrY);
			lastX = incrX;
			lastY = incrY;
			touchIdle = false;
		} else if (!touchIdle) {
			touchIdle = true;
		}

	}

	/**
	 * groundPoint gives the ground point under screen corner (0, 0); its distance from the target
	 * is the half view size, e.g. target x 10 and corner at 5 give viewSize.x 5.
	 */
	private void recomputeViewBounds() {
		// Mitad del area visible en coordenadas de mundo
		viewSize = Device.groundPoint(0, 0, sceneCamera.getViewMatrix(),
				Camera.getProjectionMatrix());
		viewSize.x = Math.abs(viewSize.x - sceneCamera.target.x);
		viewSize.y = Math.abs(viewSize.y - sceneCamera.target.z);

		// Obtenemos los pixeles equivalentes a una Unidad en coordenadas del mundo
		zoomScale = Math
				.abs((Camera.getViewport()[2] / viewSize.x / 2));
	}

	/**
	 * Keeps the target within [min - offset, max - offset] on each axis, then puts the position
	 * over it.
	 */
	private void clampCameraToBounds() {
		if (minBound != null && maxBound != null) {
			// clamp position to stayed inside bounds
			if (sceneCamera.target.x < (minBound.x - screenOffset.x))
				sceneCamera.target.x = minBound.x - screenOffset.x;
			else if (sceneCamera.target.x > (maxBound.x - screenOffset.x))
				sceneCamera.target.x = maxBound.x - screenOffset.x;

			if (sceneCamera.target.z < (minBound.y - screenOffset.y))
				sceneCamera.target.z = minBound.y - screenOffset.y;
			else if (sceneCamera.target.z > (maxBound.y - screenOffset.y))
				sceneCamera.target.z = maxBound.y - screenOffset.y;

			sceneCamera.position.x = sceneCamera.target.x;
			sceneCamera.position.z = sceneCamera.target.z;
		}
	}

	/**
	 * Switching from ROTATION_90 to ROTATION_0 multiplies zoomTarget and its limits by viewAngle
	 * and the reverse divides, e.g. 2 becomes 3.56 with a ratio of 1.78; other rotation changes
	 * only update lastOrientation.
	 */
	private void refreshOnResize() {
		if (dirtyLayout || lastContextVersion != ContextManager.getResetCount() ) {
			int currentOrientation = getOrientation();

			boolean orientationChanged = (currentOrientation != lastOrientation);

			if (orientationChanged) {
				boolean orientationUpdated = false;

				if (lastOrientation == Surface.ROTATION_90 &&
						currentOrientation == Surface.ROTATION_0) {
					zoomTarget *= viewAngle;
					zoomMax *= viewAngle;
					zoomMin *= viewAngle;
					orientationUpdated = true;
				} else if (lastOrientation == Surface.ROTATION_0 &&
						currentOrientation == Surface.ROTATION_90) {
					zoomTarget /= viewAngle;
					zoomMax /= viewAngle;
					zoomMin /= viewAngle;
					orientationUpdated = true;
				}

				if (orientationUpdated) {
					sceneCamera.position.y = cameraOffset.y * zoomTarget;
					sceneCamera.updateMatrix();
					dirtyLayout = true;
				}

				lastOrientation = currentOrientation;
			}

			// The view matrix must be current before recomputeViewBounds reads it through
			// groundPoint.
			sceneCamera.updateMatrix();
			recomputeViewBounds();
			// si cambió recalcular matrices y demás
			sceneCamera.updateMatrix();
			mapCamera.setSpeedLimits(viewSize.x, viewSize.y);
			lastContextVersion =  ContextManager.getResetCount();
		}
	}

	/**
	 * Returns null for an unknown node id.
	 */
	public String getNodeLabel(int elem) {
		NamedAmount info = nodeDataById.get(elem);
		return info == null ? null : info.getName();
	}

	/**
	 * Each axis gets a direction from its sign and a speed of distance / 250, so both axes arrive
	 * together, e.g. x from 2 to 10 gives direction 1 and speed 0.032; while targetPos is set,
	 * onMotionEvent ignores touches.
	 */
	public void moveCameraTo(int where, int px) {
		Point2i obj;
		Vec2 newSpeed;
		Point2i newDir;

		obj = new Point2i(where, px);
		newDir = new Point2i();
		newSpeed = new Vec2();

		if (obj.x == sceneCamera.target.x) {
			newDir.x = 0;
		} else if (obj.x > sceneCamera.target.x) {
			newDir.x = 1;
			newSpeed.x = obj.x - sceneCamera.target.x;
		} else {
			newDir.x = -1;
			newSpeed.x = sceneCamera.target.x - obj.x;
		}

		if (obj.y == sceneCamera.target.z) {
			newDir.y = 0;
		} else if (obj.y > sceneCamera.target.z) {
			newDir.y = 1;
			newSpeed.y = sceneCamera.target.z - obj.y;
		} else {
			newDir.y = -1;
			newSpeed.y = obj.y - sceneCamera.target.z;
		}

		// Cover the distance in 250 ms
		newSpeed.x = Math.abs(newSpeed.x) / 250f;
		newSpeed.y = Math.abs(newSpeed.y) / 250f;
		scrollSpeed = newSpeed;
		targetPos = obj;
		scrollDir = newDir;
		lastScrollTime = GameUtil.getLastFrameTime();
	}

	/**
	 * Integer slots 0 and 1 hold the map size and 2 and 3 the player tile; anchorPoint is set
	 * before dispatchQueuedEvents because addNode reads it.
	 */
	public void load(NullLayer battle) {
		battleData = battle;
		Point2i bounds = new Point2i(
				battle.getInt(0),
				battle.getInt(1));

		Point2i playerOffset = new Point2i(
				battle.getInt(2),
				battle.getInt(3));
		setCameraTarget(playerOffset.x, playerOffset.y);

		/// CURSOR
		anchorPoint = new Point2i(playerOffset.x, playerOffset.y);
		mapCamera.setCamera(new Vec3(playerOffset.x, 0,
				playerOffset.y));
		overlay.addListener(mapCamera);

		// Camera bounds run from (0, 0) to the map size and are used by every clamp after this.
		minBound = new Point2i(0, 0);
		maxBound = new Point2i(bounds.x, bounds.y);
		renderer.buildWalls(bounds.x, bounds.y);
		// Display Battle Menu
		hud.setBubble((ToggleWidget) battle.getObject(4));

		dispatchQueuedEvents();
		pickCursor.show(playerOffset.x, playerOffset.y);
		panCamera(playerOffset.x,
				playerOffset.y);
	}

	/**
	 * Type-specific work comes first; every message, whatever its type, is then passed to all
	 * dragons, all sprites, the HUD and the button panel.
	 */
	@Override
	public void onMessage(Element2 receipt) {
		if (receipt.type == MSG_DRAGON_LIST) {
			ValueList elements = (ValueList) receipt.value;

			for (int i = 0; i < elements.size(); i++) {
				getOrCreateUnitSprite((RectRecord) elements.get(i));
			}

		} else if (receipt.type == MSG_BATTLE_START) {
			ValueList entity = (ValueList) receipt.value;
			// 0 -> node record, 1 -> its command group
			addNode((NamedAmount) entity.get(0),  (ValueList) entity.get(1));

		} else if (receipt.type == MSG_REMOVE_DRAGON) {
			ValueList point = (ValueList) receipt.value;
			// Slot 0 is the node id used as the nodeViews key.
			int spriteId = point.getIntValue(0);
			removeNode(spriteId);
		} else if (receipt.type == MSG_JUMP) {
			ValueList elements = (ValueList) receipt.value;
			RectRecord frame = (RectRecord) elements.get(0);
			Hunter hunter = spritesById.get(frame.getLeft());

			if (hunter != null) {
				// A sprite with no current action gets the frame as its pending effect before it
				// is queued.
				if (hunter.getAction() == null)
					hunter.setPendingEffect(frame);
				hunter.queueEffect(frame);
			} else {
				hunter = getOrCreateUnitSprite(frame);
				hunter.queueEffect(frame);
			}
		} else if (receipt.type == MSG_HIT_TARGET) {
			// Handled by the sprite updates below
		} else if (receipt.type == MSG_DAMAGE) {
			ValueList buffer = (ValueList) receipt.value;
			StatusRecord frame = (StatusRecord) buffer.get(0);
			Hunter item = spritesById.get(frame.getWidth());
			HuntDragon dragon = dragonsById
					.get(frame.getOriginX());
			// Unknown sprites end the method early, skipping the forwarding loops; the dragon may
			// be null.
			if (item == null)
				return;

			item.configure(frame, dragon);
		} else if (receipt.type == MSG_SPAWN) {
			ValueList entity = (ValueList) receipt.value;
			addDragon((app.frame.Element2) entity.get(0), (ValueList) entity.get(1));
		} else if (receipt.type == MSG_MOVE){
			// Handled by the sprite updates below
		} else if (receipt.type == MSG_SHIELD_ON) {
			eventLog.setNewButtonsRight((ValueList) receipt.value);
		} else if (receipt.type == MSG_SHIELD_OFF) {
			eventLog.setNewButtonsLeft((ValueList) receipt.value);
		}

		for (int i = 0; i < dragons.size(); i++) {
			dragons.get(i).update(receipt, zoomScale,
					viewSize, cameraTarget2);
		}
		for (int i = 0; i < nodeSprites.size(); i++) {
			nodeSprites.get(i).drawIfVisible(receipt, zoomScale,
					viewSize, cameraTarget2, zoomTarget);
		}
		hud.render(receipt);
		eventLog.handleEvent(receipt);
	}

	@Override
	protected void renderObjects(AndroidGL20 gl) {
		// Draw order: cursor main pass, primary objects, sprite and dragon shaded passes, cursor
		// second pass, unshaded sprite and dragon passes, then secondary and overlay objects, so
		// each later group draws over earlier ones.
		pickCursor.renderMain(gl, sceneCamera, renderContext);

		int i;
		for (i = 0; i < primaryObjects.size(); i++) {
			primaryObjects.get(i).render(gl, sceneCamera,
					renderContext);
		}

		// Shaded draw
		for (i = 0; i < nodeSprites.size(); i++) {
			nodeSprites.get(i).drawMover(gl, sceneCamera,sceneState);
		}

		for (i = 0; i < dragons.size(); i++) {
			dragons.get(i).render(gl, sceneCamera,
					renderContext);
		}

		pickCursor.renderSecondary(gl, sceneCamera, renderContext);

		// Unshaded draw
		for (i = 0; i < nodeSprites.size(); i++) {
			nodeSprites.get(i).render(gl, sceneCamera,sceneState);
		}

		for (i = 0; i < dragons.size(); i++) {
			dragons.get(i).draw(gl, sceneCamera,sceneState);
		}

		for (i = 0; i < secondaryObjects.size(); i++) {
			secondaryObjects.get(i).render(gl,sceneCamera,
					renderContext);
		}

		for (i = 0; i < overlayObjects.size(); i++) {
			overlayObjects.get(i).render(gl,sceneCamera,renderContext);
		}
	}

	@Override
	public void release() {
		// Runs only once the scene is initialized; setting needsInit makes repeat calls do nothing
		// until onRender clears it.
		if (!needsInit) {
			sceneCamera.position.x = 0;
			sceneCamera.target.x = 0;
			hud.reset();
			// Each object's buffers are deleted and its texture handle unloaded before the lists
			// are cleared.
			for (int i = 0; i < primaryObjects.size(); i++) {
				primaryObjects.get(i).getFlags().deleteBuffers();
				AppContext.getTextures().unloadMaterial(primaryObjects.get(i).getMaterial().getTextureHandle());
			}
			for (int i = 0; i < dragons.size(); i++) {
				dragons.get(i).getFlags().deleteBuffers();
				AppContext.getTextures().unloadMaterial(dragons.get(i).getMaterial().getTextureHandle());
			}
			for (int i = 0; i < nodeSprites.size(); i++) {
				nodeSprites.get(i).releaseTextures();
			}
			for (int i = 0; i < secondaryObjects.size(); i++) {
				secondaryObjects.get(i).getFlags().deleteBuffers();
				AppContext.getTextures().unloadMaterial(secondaryObjects.get(i).getMaterial().getTextureHandle());
			}
			for (int i = 0; i < overlayObjects.size(); i++) {
				overlayObjects.get(i).getFlags().deleteBuffers();
				AppContext.getTextures().unloadMaterial(overlayObjects.get(i).getMaterial().getTextureHandle());
			}

			primaryObjects.clear();
			dragons.clear();
			nodeSprites.clear();
			secondaryObjects.clear();
			overlayObjects.clear();
			fightQueue.clear();
			Log2.debug(getClass(), "CLEAR LOC");
			nodeViews.clear();
			nodeDataById.clear();
			dragonsById.clear();
			spritesById.clear();
			groupsBySlot.clear();
			needsInit = true;
		}
	}

	@Override
	public void onRender(AndroidGL20 gl) {
		try {
			// Order matters: camera and gesture updates come before super.onRender, view bounds
			// and clamping after, and cameraTarget2 is copied before drawing so the home button
			// and sprites see this frame's target.
			activeState = requestedState;
			AppContext.getFrameHandler().deactivateOthers(this);
			Clock.setStickyBottom(false);
			C_Canvas.setTouchDisabled(true);

			// LAZY INITIALIZATION
			if (firstFrame) {
				if (hud != null)
					hud.drawItems();
				firstFrame = false;
			}

			overlay.refresh();
			updateCamera();
			applyGestureInput();

			super.onRender(gl);

			refreshOnResize();

			clampCameraToBounds();

			cameraTarget2.set(sceneCamera.target);
			// Premultiplied-alpha blending for the map and object draws.
			GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
			AppContext.getShaders().useShaderByType(ShaderType.PerPixelTexturedShaderNoLight);
			renderer.draw(gl, sceneCamera, sceneState, viewSize);
			renderObjects(gl);
			overlay.render(gl,sceneCamera);
			endScene();

			overlay.reset();
			// Dragons leave only after the frame is drawn; exceptions are logged, the frame ends
			// early and needsInit is still cleared.
			processFightQueue();
		} catch (Exception e) {
			ErrorFile.logger.logException(e);
			e.printStackTrace();
		}

		needsInit = false;
	}

	/**
	 * Near means inside a square of half side 0.4 around the cursor, edges included, e.g. cursor
	 * (3, 3.95) counts x 3.4 and y 4.35 as near but not x 3.41.
	 */
	public boolean isNearPickCursor(float x, float y) {
		float cursorX = pickCursor.getTransform().getPosition(Axis.X);
		float cursorY = pickCursor.getTransform()
				.getPosition(Axis.Z);

		if ((x < cursorX - 0.05f * 8) || x > cursorX + 0.05f * 8
				|| y < cursorY - 0.05f * 8 || y > cursorY + 0.05f * 8)
			return false;

		return true;
	}

	@Override
	public boolean onMotionEvent(MotionEvent e) {
		// Handles touches only when the game is present and idle, no automatic scroll runs and the
		// overlay did not consume the event; the return value tells whether the scene handled it.
		boolean result = GameMain.instance != null && !GameMain.instance.isBusy() && targetPos == null && !overlay.onTouchEvent(e);
		if (result) {
			float x = e.getX();
			float y = e.getY();
			switch (e.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					lastX = e.getX();
					lastY = e.getY();
					dragDistanceX = 0;
					lastUpdate = System.currentTimeMillis();
					touchGesture.reset();
					touchMode = 1;
					break;

				case MotionEvent.ACTION_UP:
					// A short tap without dragging moves the cursor
					if (System.currentTimeMillis() - lastUpdate < 500
							&& dragDistanceX < Device.getScreenBounds()[3] * 0.05f) {
						// A tap is under 500 ms with under 5% of the screen height of travel, e.g.
						// 54 px at 1080; longer or farther single-finger releases start a fling
						// instead.
						moveCursor(Device.snapToGrid(0, zoomLevel, e.getX(), e.getY(),
								sceneCamera.getViewMatrix(), PerspectiveCamera.getProjection()));
					}
					else if (touchMode == 1) {
						touchGesture.fling((int) x, (int) y);
					}

					lastUpdate = 0;
					dragging = false;
					touchMode = 0;
					break;

				case MotionEvent.ACTION_POINTER_1_DOWN:
					touchMode = 2;
					dragDistanceX = 0;
					// Starts pinch mode from the current finger distance with an empty history.
					pinchScale = getPinchDistance(e);
					pinchHistory.clear();
					try {
						touchGesture.reset();
					} catch (Exception ex) {
						touchMode = 0;
					}
					break;

				case MotionEvent.ACTION_POINTER_1_UP:
					touchMode = 0;
					touchGesture.reset();
					break;

				case MotionEvent.ACTION_MOVE:
					if (touchMode == 1) {// MODO 1 DRAG
						float distX = Math.abs(lastX - x);
						float distY = Math.abs(lastY - y);

						// Total travel in both axes feeds the tap test on release.
						dragDistanceX = dragDistanceX + distX + distY;
						panCamera(x, y);
						touchGesture.addSample((int) (x - lastX), (int) (y - lastY));
						lastX = x;
						lastY = y;
					} else if (touchMode == 2) {// MODO DOS O MAS DRAGS (ZOOM)
						// Pushes lastUpdate back 2000 ms so a release after pinching never counts
						// as a tap.
						lastUpdate -= 2000;
						float pinchCurrent = getPinchDistance(e);

						try
						{
							float distX = Math.abs(pinchScale - pinchCurrent);

							// Steps under 0.5% of the screen height are ignored, e.g. 5.4 px at
							// 1080.
							if (distX > Device.getScreenBounds()[3] * 0.005f) {
								float newPos = pinchScale - pinchCurrent;
								// Average of the last three pinch steps
								if (pinchHistory.size() >= 3) {
									// With three steps stored, the oldest is dropped and the three
									// latest averaged, e.g. [6, 4, 5] and a new 8 give (4 + 5 + 8)
									// / 3 ≈ 5.67; before that the raw step is used.
									pinchHistory.remove(0);
									pinchHistory.add(pinchScale
											- pinchCurrent);
									newPos = (pinchHistory.get(0)
											+ pinchHistory.get(1) + pinchHistory
											.get(2)) / 3;
								} else {
									pinchHistory.add(newPos);
								}
								dragDistanceX += pinchScale - pinchCurrent;
								// The zoom changes by the step times viewScale times 0.1, is
								// limited to [zoomMin, zoomMax] and moves the camera height.
								float tmp = getZoomTarget() + newPos * viewScale * 0.1f;
								setZoomTarget(tmp);
								// Limite de zoom
								if (getZoomTarget() > getZoomMax())
									setZoomTarget(getZoomMax());
								if (getZoomTarget() < getZoomMin())
									setZoomTarget(getZoomMin());

								sceneCamera.position.y = cameraOffset.y * zoomTarget;
								dirtyLayout = true;

								// Resetting the base distance makes each step relative to the last
								// applied one.
								pinchScale = getPinchDistance(e);
							}
						} catch(Exception ex) {
							ex.printStackTrace();
							ErrorFile.logger.logException(ex);
							touchMode = 0;
							return false;
						}
					}
					break;
			}
		}
		return result;
	}

	/**
	 * Returns -1 until a node at the player tile has been added.
	 */
	public int getAnchorBattleId() {
		return anchorBattleId;
	}

	/**
	 * Unknown ids are ignored and a dragon already queued is not added twice.
	 */
	public void queueFight(int dragonId) {
		HuntDragon dragon = dragonsById.get(dragonId);
		if (dragon != null) {
			if (!fightQueue.contains(dragon))
				fightQueue.add(dragon);
		}
	}
}
