/*
 * Builds and runs an animated castle board scene: it loads named sprites into layers, lays out up
 * to 32 board slots from state containers, and draws them with water, a back wall, waves and a
 * ship that sails to a port on a countdown. Object messages go through onMessage(Element2), which
 * ticks progress bars, steers help highlights and places the countdown and ship button. Byte
 * messages switch on a leading mode byte to set building markers and indicator icons. onRender
 * updates the touch camera and calls renderObjects, which draws the layers in a fixed order and
 * advances the ship state machine each frame. onMotionEvent maps a touch onto the ground plane and
 * picks a slot or the anchor, and release frees GPU resources at most once per render.
 */
package tordania.scene;

import Platform.Browser.C_Canvas;
import Platform.map.MapScreen;

import app.event.ActionCodes;
import app.expr.eval.Element2;
import app.expr.eval.ValueList;
import app.frame.LayoutGroup;
import app.frame.PairedState;
import app.frame.StateContainer;
import app.expr.value.LongValue;
import app.game.GameMain;
import app.game.HelpBarrier;
import app.layout.BlankSize;
import app.proto.ChannelSet;
import app.proto.MessageCommand;
import app.proto.ScriptBlock;
import app.ui.widget2.RunningLine;
import app.widget.Clock;
import app.widget.Countdown;
import app.ui.widget.ToggleWidget;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.view.MotionEvent;

import com.badlogic.gdx.backends.android.AndroidGL20;
import com.ralretro.media.ImageData;
import com.garranor.BitmapManager;

import errorlog.ErrorFile;

import tordania.camera.Camera;
import tordania.camera2.Device;
import tordania.camera2.TouchController;
import tordania.core.AppContext;
import tordania.core.ContextManager;
import tordania.core.GameUtil;
import tordania.core.Log2;
import tordania.effect.LevelBadge;
import tordania.effect.Renderable;
import tordania.graphics.buffer.SceneNode;
import tordania.graphics.buffer.SpriteCatalog;
import tordania.effect2.FadeEffect;
import tordania.effect2.FrameAnimation;
import tordania.effect2.PathMotion;
import tordania.effect2.PulseEffect;
import tordania.effect.castle.CastleScene;
import tordania.hud.BeamEffect;
import tordania.hud.CastleTravelerIcon;
import tordania.hud.SceneNodeList;
import tordania.hud.LevelSprite;
import tordania.hud.ProgressBar;
import tordania.hud.TimedProgressBar;
import tordania.hud.WaveMover;
import tordania.g.mesh.QuadMesh;
import tordania.light.DirectionalLight;
import tordania.math.Axis;
import tordania.math.Vec2;
import tordania.board.layout.BoardLayout;
import tordania.texture.BitmapTexture;
import tordania.transform.PointRotationY;
import tordania.transform.Transform;

import stuffs.billing.BillingManager;

import java.util.ArrayList;
import java.util.List;

public class CastleScreen extends Scene {
	/**
	 * Event codes encoded from short strings. progressCode is both sent out by setStates and
	 * handled in onMessage to move progressBar; stateCode carries countdown data for the ship, and
	 * stopCode sends the ship away from the dock.
	 */
	static public final int progressCode = ActionCodes.encode("GT1GTA");
	static public final int buildKey = ActionCodes.encode("BISHWL");
	static public final int buildTag = ActionCodes.encode("BIW");
	static public final int stateCode = ActionCodes.encode("GT1CSC");
	static public final int stopCode = ActionCodes.encode("GT1TSB");

	/**
	 * Static, so it is shared by every instance; setStates sets it from the tagA of a type-22 slot
	 * in bands of five, and it picks sprite id 220 plus the level.
	 */
	static public int wallLevel = 0;
	/**
	 * Icon size in world units; it scales the board markers, the progress bar offsets, the help
	 * highlight box and the pick mesh offset.
	 */
	static public float iconWidth = 1.8181819f;
	static public float iconHeight = 1.8181819f;
	/**
	 * Set by the constructor to the most recently built screen.
	 */
	static private CastleScreen instance = null;
	/**
	 * Polled by onRender; once the data reports ready it is decoded into the texture of badge slot
	 * 24 and cleared, so each image is applied once.
	 */
	static public ImageData pendingBitmapData = null;
	/**
	 * Cached click script for the help overlay; it is rebuilt only when the help target changes.
	 */
	private ChannelSet pendingMessage;
	private float millAnimTime;
	private FrameAnimation fountainAnim;
	private FrameAnimation waterMillAnim;
	private float backWallAnimTime;
	/**
	 * Highlight quad moved onto the tapped slot or the anchor; its one-shot FadeEffect is
	 * restarted on each hit.
	 */
	protected QuadMesh pickMesh;
	protected float castleWidth = 20.f;
	protected float castleHeight = 20.f;	
	/**
	 * Half-width of a slot's hit box on the ground; in depth the box reaches 0.4 of this back and
	 * 1.6 forward, so a tile at z 2 is hit for y between about 1.673 and 3.309.
	 */
	private float clickRadius = 0.8181818f;
	private float clickOffsetY = 0.5f;
	private final int initialSlot = 0;
	/**
	 * Last slot picked by touch; drawFlag uses it to draw the highlight between the badge
	 * children. It stays set after a miss.
	 */
	private int touchedIndex = -1;
	/**
	 * Starts true and is set again by onResume; the next onRender uses it once to reattach the
	 * ship button if the ship is waiting in state 3.
	 */
	private boolean pendingResume = true;
	private int lastHelpIndex = -1;
	private LevelBadge levelBadge = null;
	/**
	 * Single bar for a type-140 slot; setStates keeps it only if such a slot is still present.
	 */
	private ProgressBar progressBar = null;
	/**
	 * Bar built by placeFlag from a layout message; tickPlacement draws it and, when it finishes,
	 * advances the level badge and drops it.
	 */
	private TimedProgressBar timedBar = null;
	/**
	 * One TimedProgressBar per slot whose container has a layout; the list is cleared and rebuilt
	 * on every setStates.
	 */
	private List progressBars = new ArrayList();
	private boolean altWall = false;
	private SceneNode port0 = null;
	private SceneNode port1 = null; 
	private SceneNode port2 = null;
	private SceneNode wall1 = null;
	private SceneNode wall2 = null;
	private SceneNode ship = null;
	private Renderable crane1 = null;
	private Renderable crane0 = null;
	private PathMotion shipMotion = null;
	/**
	 * Row 0 is the start point out at sea (x 14, z 8) and row 1 the dock (x 0, z 5.44); arrival,
	 * departure, the countdown and the button are all placed from these rows.
	 */
	private float[][] shipPath = new float[][] {{14.f, 0.f, 8.f}, {0.f, 0.f, 5.44f}};
	private byte shipState = 0;
	/**
	 * Set when a ship button is created so that its first paint is preceded by an ACTION_ALL pass.
	 */
	private boolean pendingShow = false;
	private ToggleWidget shipButton = null;
	private Countdown shipCountdown = null;
	/**
	 * Type of the last countdown; a new type stops the current ship run before the new countdown
	 * starts.
	 */
	private int currentKind = -1;
	private SceneNode water1 = null;
	private SceneNode water2 = null;
	private SceneNode water3 = null;
	private SceneNode water4 = null;
	private CastleScene castleScene = null;
	private SceneNode wave = null;
	private SceneNode unusedNodes[] = null;
	private boolean waveDescending = true;
	/**
	 * Swings between -0.5 and -0.25 in drawWaves and also sets the wave brightness.
	 */
	private float waveOffset = 0.f;
	private final float tuningA = 23.0f;
	private final float tuningB = 0.0f;
	private final float tuningC = 0.001f;
	private ArrayList backgrounds = new ArrayList();
	private SceneNode backWall = null;
	private boolean backWallFlip = false;
	private int backWallFrames[] = null;
	private SceneNode backWallOverlay = null;
	private int backWallOverlayFrames[] = null;
	private SceneNode mill = null;
	private int millFrame = 0;
	private int millFrames[] = null;
	/**
	 * Ground point (x -5.4, z 4) of the extra target outside the grid; it is used for its hit box,
	 * help step 606, the badge anchor and the timed bar placed by placeFlag.
	 */
	private Vec2 anchor = new Vec2(-5.4f, 4.f);
	protected DirectionalLight light;
	protected TouchController touch;
	/**
	 * Indicator icons keyed by building type (141, 24, 22, 101); onMessage(byte[]) queues them and
	 * renderObjects draws them after the back wall.
	 */
	private SceneNodeList indicators;
	/** Size-change count the overlays were last laid out for. */
	private int activeContext;
	
	/**
	 * Builds the waving marker for an empty slot: a copy of the slot's tile transform moved back
	 * by a quarter icon height, carrying a WaveMover that fades with the light and sways within a
	 * random range of -35 to 35.
	 */
	private SceneNode buildIcon(int slot) {
		Transform transform = new PointRotationY(BoardLayout.getGridTile(slot));
		transform.translate(Axis.Z, -iconHeight*0.25f);
		WaveMover plane = new WaveMover(iconWidth*0.2f, iconHeight*0.2f, transform, iconHeight*0.35f, 0.00025f);
		SceneNode node = plane.setFade(light, iconHeight*0.2f, iconHeight*0.3f).setRandomRange(-35.f, 35.f);
		node.getMaterial().setTextureName("castleiconactivity");
		return node;
	}
	
	/**
	 * Wraps the turn and index from a layout message in a new kind-1 layout so a TimedProgressBar
	 * can time it; slot -1 keeps it off the board grid and the bar sits just beside the anchor. It
	 * replaces any previous timed bar.
	 */
	private void placeFlag(int lastTurn, int index) {
		StateContainer state = new StateContainer((byte)0);
		state.basicData.layout = new PairedState();
		state.basicData.layout.kind = 1;
		state.basicData.layout.posY = lastTurn;
		state.basicData.layout.count = (short) index;
		timedBar = new TimedProgressBar(
			state, -1,
			new PointRotationY(anchor.x - iconWidth*0.05f, 0.f, anchor.y - iconHeight*0.15f, 0.f),
			-1.25f
		);
	}
	
	/**
	 * Drops the old countdown and ship motion first. A change of type also parks the ship and
	 * removes its button. A countdown and button are made for every t except -1; createShipButton
	 * does nothing when a button exists, so an existing button keeps its earlier script.
	 */
	private void startCountdown(long t, MessageCommand command, int type) {
		shipCountdown = null;
		shipMotion = null;
		if (type != currentKind) {
			stopShipAnimation();
			currentKind = type;
		}
		ScriptBlock script = new ScriptBlock();
		if (command != null) {
			script.add(command);
		}
		ChannelSet message = new ChannelSet();
		message.putChannel(ActionCodes.ACTION_MCLICK, script);
		if (t == 0) {
			shipCountdown = new Countdown(t);
			createShipButton(message);
		} else if (t != -1L) {
			shipCountdown = new Countdown(t);
			createShipButton(message);
		}
	}

	/**
	 * Places the bar slightly right of the slot's tile and lifts it by 0.15 icon heights, then
	 * keeps it for updateBuildings to draw each message.
	 */
	private void addBuildingIcon(StateContainer state, int slot) {
		PointRotationY transform = BoardLayout.getGridTile(slot);
		TimedProgressBar bar = new TimedProgressBar(
			state,
			slot,
			new PointRotationY(
				transform.getPosition(Axis.X) + iconWidth*0.025f,
				0.f,
				transform.getPosition(Axis.Z),
				0.f
			),
			-iconHeight*0.15f
		);
		progressBars.add(bar);
	}

	/**
	 * Button side is 6% of the larger viewport side, e.g. 0.06 x 1920 gives 115 px on a 1920 x
	 * 1080 view. It is only built when none exists and is not attached to the canvas here;
	 * updateShip attaches it in state 3.
	 */
	private void createShipButton(ChannelSet msg) {
		if (shipButton == null) {
			shipButton = new ToggleWidget();
			shipButton.normalImage = new BlankSize("!Style/buildings/shipbutton.png");
			int size = (int) (Math.max(Camera.getViewport()[2], Camera.getViewport()[3])*0.06f);
			shipButton.setWidth(size);
			shipButton.setHeight(size);
			shipButton.script = msg;
			pendingShow = true;
		}
	}

	/**
	 * Builds a two-point, non-looping path from the given start to the dock and plays it from the
	 * beginning. Rotations, culling and cranes are reset so that a ship left turned by a departure
	 * comes in facing forward.
	 */
	private void startShipFlight(float[] startPosition) {
		float[][] path = new float[][] {startPosition, shipPath[1]};
		shipMotion = new PathMotion(path, 0, true);
		shipMotion.setLooping(false);
		shipMotion.setSpeed(0.000781f);
		ship.getTransform().setRotation(Axis.Z, 0.f);
		ship.getTransform().setRotation(Axis.Y, 0.f);
		ship.getFlags().cullDisabled = false;
		resetCranes();
		shipMotion.jumpTo(0);
		shipMotion.resume();
	}
	
	/**
	 * Draws every building bar in screen space with the view offset taken out, and the finally
	 * block puts the offset back even if a bar throws. A finished bar writes its cell into
	 * stateContainers.
	 */
	private void updateBuildings(Element2 msg) {
		boolean finished = false;
		float dispY = 0.f;
		float dispX = 0.f;
		try {
			// progress bars are positioned without the view offset
			if (msg.view != null && msg.view.screen != null) {
				dispX = msg.view.screen.getTravelX();
				dispY = msg.view.screen.getTravelY();
				msg.view.screen.translate(-dispX, -dispY);
			} else {
				dispY = dispX = 0.f;
			}
			// setStates runs only after the loop, because it clears progressBars; calling it
			// inside the loop would change the list while it is walked.
			for (int i=0; i<progressBars.size(); ++i) {
				((TimedProgressBar)progressBars.get(i)).render(msg, sceneCamera, touch.getProjection());
				if (((TimedProgressBar)progressBars.get(i)).isFinished()) {
					((TimedProgressBar)progressBars.get(i)).attachCell(stateContainers);
					finished = true;
				}
			}
			if (finished) {
				setStates(stateContainers, altWall);
			}
		} finally {
			if (msg.view != null && msg.view.screen != null) {
				msg.view.screen.translate(dispX, dispY);
			}
		}
	}
	
	/**
	 * array[0] is the mode byte, so a one-byte array only clears the pending icons.
	 */
	private void applyBuildingState(byte array[]) {
		if (array.length == 1) {
			Log2.debug(getClass(), "CastleActivity reset");
			levelBadge.setPending(null);
		}
		List pending = new ArrayList();
		// entries come in pairs: slot, state
		for (int i=1; i<array.length; i+=2) {
			Log2.debug(getClass(), "CastleActivity array["+i+"] = "+array[i]+" "+array[i+1]);
			if (array[i+1] == 0 && array[i] < 32) {
				pending.add(buildIcon(array[i]));
			}	
			if (levelBadge.getChild(array[i]) instanceof BeamEffect) {
				((BeamEffect)levelBadge.getChild(array[i])).setActive(array[i+1] != 0);
			}
		}
		// An empty list is stored as null, so setPending always gets either null or a non-empty
		// list.
		if (pending.isEmpty()) {
			levelBadge.setPending(null);
		} else {
			levelBadge.setPending(pending);
		}
	}

	
	/**
	 * Registers with the frame handler under state 0 and pulls every sprite by name: backgrounds
	 * into their list, scenery into the primary and secondary layers, and the ports, walls, ship
	 * and cranes into fields. On a low-detail setting waters 1, 3 and 4 and the mill animation are
	 * skipped. An exception is logged and leaves the fields that come after it null.
	 */
	private void setupScene() {
		requestedState = 0;
		AppContext.getFrameHandler().register(requestedState, this);
		try {
			addBackground(world.getNamedSprite("castleback1"));
			addBackground(world.getNamedSprite("castleback2"));
			if (!SpriteCatalog.isLowDetail()) {
				water3 = world.getNamedSprite("castlewater3");
			}
			if (!SpriteCatalog.isLowDetail()) {
				water4 = world.getNamedSprite("castlewater4");
			}
			addObject(world.getNamedSprite("castlecloud0"));
			addObject(world.getNamedSprite("castlecloud1"));
			addObject(world.getNamedSprite("castlecloud2"));
			addObject(world.getNamedSprite("castleback3"));
			addObject(world.getNamedSprite("castlebase0"));
			addObject(world.getNamedSprite("castlebase1"));
			addObject(world.getNamedSprite("castlebase2"));
			addObject(world.getNamedSprite("castlebase3"));
			addObject(world.getNamedSprite("castlebase4"));
			addObject(world.getNamedSprite("castlebase5"));
			if (!SpriteCatalog.isLowDetail()) {
				water1 = world.getNamedSprite("castlewater1");
			}
			water2 = world.getNamedSprite("castlewater2");
			addObject(world.getNamedSprite("castlewatermill"));
			if (!SpriteCatalog.isLowDetail()) {
				waterMillAnim = (FrameAnimation)((Renderable)world.getNamedSprite("castlewatermill")).getRenderListener();
			}
			addObject(world.getNamedSprite("castlefountain"));
			fountainAnim = (FrameAnimation)((Renderable)world.getNamedSprite("castlefountain")).getRenderListener();
			port0 = world.getNamedSprite("castleport0");
			port1 = world.getNamedSprite("castleport1");
			port2 = world.getNamedSprite("castleport2");
			wall1 = world.getNamedSprite("castlewall1");
			wall2 = world.getNamedSprite("castlewall2");
			ship = world.getNamedSprite("castleship");
			crane1 = (Renderable)world.getNamedSprite("castlecrane1");
			crane0 = (Renderable)world.getNamedSprite("castlecrane0");
			// Both cranes are held on frame 0 until a ship docks; updateShip resumes them.
			FrameAnimation fa = (FrameAnimation)crane0.getRenderListener();
			fa.setFrame(0);
			fa.applyFrame();
			fa.pause();
			fa = (FrameAnimation)crane1.getRenderListener();
			fa.setFrame(0);
			fa.applyFrame();
			fa.pause();
			addSecondary(
					world.getNamedSprite("castlefront0")
			);
			addSecondary(
					world.getNamedSprite("castlefront1")
			);
			addSecondary(
					world.getNamedSprite("castlefront2")
			);
			loadWave();
			SceneNode sun = world.getNamedSprite("castlesun1");
			// The two suns share their fade settings and differ only in the third value, which
			// changes how they pulse against each other.
			sun.attach(new FadeEffect(light, -2.f, 1.1f, 0.5f, 0.0004f, 0.3f, 0.00025f, 2000.f));
			addSecondary(sun);
			sun= world.getNamedSprite("castlesun2");
			sun.attach(new FadeEffect(light, -2.f, 1.1f, 1.f, 0.0004f, 0.3f, 0.00025f, 2000.f));
			addSecondary(sun);
			pickMesh = (QuadMesh)
				world.getNamedSprite("castlepick");
			pickMesh.attach(new FadeEffect(light, -0.5f, 1.1f, 0.f, 0.0045f, 0.6f, 0.0025f, 500.f));
			((FadeEffect)pickMesh.getRenderListener()).setOneShot(true);
			pickMesh.getMaterial().setTextureByName("faone");
		} catch (Exception ex) {
			ErrorFile.logger.log(ex);
			ex.printStackTrace();
		}
	}
	
	/**
	 * Uses the same camera and projection as the building bars; once its timer finishes it
	 * advances the level badge and drops the bar.
	 */
	private void tickPlacement(Element2 msg) {
		if (timedBar != null) {
			timedBar.render(msg, sceneCamera, touch.getProjection());
			if (timedBar.isFinished()) {
				if (levelBadge != null) {
					levelBadge.advance();
				}
				timedBar = null;
			}
		}
	}
	
	/**
	 * Both wave passes in drawWaves reuse this sprite at depth 7.65 and move only its x.
	 */
	private void loadWave() {
		wave = world.getNamedSprite("castlewave1");
		wave.getMaterial().setTextureByName("faone");
		wave.setTransform(new PointRotationY(0.f, 0.f, 7.65f, 0.f));
	}
	
	/**
	 * Same steps setupScene applies to the cranes; used whenever the ship leaves the dock or
	 * starts a new run.
	 */
	private void resetCranes() {
		FrameAnimation fa;
		fa = (FrameAnimation)crane0.getRenderListener();
		fa.setFrame(0);
		fa.applyFrame();
		fa.pause();
		fa = (FrameAnimation)crane1.getRenderListener();
		fa.setFrame(0);
		fa.applyFrame();
		fa.pause();
	}
	
	private void addBackground(SceneNode node) {
		backgrounds.add(node);
	}
	
	/**
	 * light and world must exist before setupScene, which reads sprites from world and attaches
	 * fade effects to light. The camera sits 20 units above the ground with up set to -Z, and the
	 * pan bounds come to (20 + 2.5) x 0.49 = 11.025 by 20 x 0.49 = 9.8.
	 */
	public CastleScreen() {
		instance = this;
		light = new DirectionalLight();
		world = AppContext.getModels();
		touch = new TouchController(0.5f, 3.f, 3.f);
		touch.setPosition(0.f, 20.f, 0.f);
		touch.getCamera().up.set(0.f, 0.f, -1.f);
		touch.setBounds((castleWidth+1.25f*2)*0.49f, castleHeight*0.49f);
		touch.setZoomSpeed(0.01f);
		touch.update(sceneCamera);
		// Seeded from the touch controller; updateLoading then overwrites it with the size-change
		// count on the first render.
		activeContext = touch.getActivePointer();
		indicators = new SceneNodeList();
		setupScene();
		castleScene = new CastleScene();
		// Start-up events go out only when a default target exists; the billing event is sent only
		// when billing is enabled, and each failure is logged without stopping construction.
		if (Element2.defaultTarget != null) {
			if (BillingManager.isEnabled()) {
				try {
					Element2.defaultTarget.handleEvent(new Element2(
						ActionCodes.encode("TRE"), ActionCodes.encode("TREGKP"), null
					));
				} catch (Exception ex) {
					ErrorFile.logger.log(ex);
					ex.printStackTrace();
				}
			}
			try {
				Element2.defaultTarget.handleEvent(new Element2(
					SCENE_TAG, ACTION_START_CODE, null
				));
				Element2.defaultTarget.handleEvent(new Element2(
					SCENE_TAG, ACTION_INPUT_CODE, null
				));
			} catch (Exception ex) {
				ErrorFile.logger.log(ex);
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Uses the group's visible flag as the alternate-wall choice.
	 */
	public CastleScreen(LayoutGroup group) {
		this();
		onLoad(group, group.visible);
	}

	public CastleScreen(StateContainer spriteArray[], boolean altWall) {
		this();
		try {
			this.stateContainers = spriteArray;
			setStates(spriteArray, altWall);
		} catch (Exception ex) {
			ErrorFile.logger.log(ex);
			ex.printStackTrace();
		}
	}
	
	@Override
	public void setMapScreen(MapScreen listener) {
		touchListener = listener;
	}
	
	@Override
	public void onLoad(LayoutGroup group, boolean flipped) {
		// Only the items of the group's first cell are used.
		setStates(group.cells[0].items, flipped);
	}
	
	@Override
	protected void setStates(StateContainer spriteArray[], boolean altWall) {
		this.stateContainers = spriteArray;
		this.altWall = altWall;
		progressBars.clear();
		timedBar = null;
		LevelBadge badge = new LevelBadge(32);
		boolean hasProgress = false;
		for (int i=0; i<32; ++i) {
			if (spriteArray[i] != null) {
				SceneNode node = null;
				int type = spriteArray[i].flags;
				// Types outside this list draw nothing, even if their container has a layout.
				if (1 <= type && type <= 40 || type == 44 || type == 46 || type == 49 || type == 52 || type == 54 || type == 55
						|| type == 59 || type == 96 || type == 101 || type == 102 || type == 126 || type >= 128 && type <= 137
						|| type == 140 || type == 141 || type == 149) {
					if (type == 22) {
						byte level = spriteArray[i].basicData.tagA;
						// Example: tagA 12 falls in the 10 to 14 band, giving wallLevel 2 and
						// sprite 222.
						if (level < 5) {
							wallLevel = 0;
						} else if (level < 10) {
							wallLevel = 1;
						} else if (level < 15) {
							wallLevel = 2;
						} else if (level < 20) {
							wallLevel = 3;
						} else {
							wallLevel = 4;
						}
						node = world.getSprite(wallLevel + 220);
					} else if (type != 49 && type != 10) {
						node = world.getSprite(type);
					}
					PointRotationY tile = BoardLayout.getGridTile(i);
					if (type == 140 && node != null) {
						((LevelSprite)node).applyLevel(spriteArray[i].basicData.tagA);
						if (progressBar == null) {
							progressBar = new ProgressBar(null, 0, true);
						}
						// a bar that belongs to another tile starts over
						Transform transform = progressBar.getTransform();
						// A bar left from another tile is reset: it counts as another tile when x
						// differs by more than 0.1 icon widths (about 0.18) or z by more than 0.5
						// icon heights. The negated comparisons also reset on a NaN position.
						if (transform != null && (!(Math.abs(transform.getPosition(Axis.X) - tile.getPosition(Axis.X)) <= iconWidth*0.1f)
								|| !(Math.abs(transform.getPosition(Axis.Z) - tile.getPosition(Axis.Z)) <= iconHeight*0.5f))) {
							progressBar.setProgress(0.f);
						}
						progressBar.setPosition(-iconWidth*0.1f, -iconHeight*0.1f);
						progressBar.place(tile.getPosition(Axis.X), 0.f, tile.getPosition(Axis.Z), 90.f);
						try {
							// hasProgress is set even when sending the event fails, so the bar
							// survives this rebuild either way.
							Element2.defaultTarget.handleEvent(new Element2(SCENE_TAG, progressCode, null));
							hasProgress = true;
						} catch (Exception ex) {
							ErrorFile.logger.log(ex);
							ex.printStackTrace();
							hasProgress = true;
						}
					}
					// A layout overrides the slot's sprite: kind 0 shows the build sprite, other
					// kinds except 1 show the destroy sprite, and kinds 0 and 1 copy tagA and tagB
					// from the layout's state.
					if (this.stateContainers[i].basicData.layout != null) {
						addBuildingIcon(this.stateContainers[i], i);
						try {
							if (this.stateContainers[i].basicData.layout.kind == 0) {
								node = world.getNamedSprite("progrbuildcastle");
								badge.setLevel(i, (byte)2, -1);
								this.stateContainers[i].basicData.tagA = this.stateContainers[i].basicData.layout.state.basicData.tagA;
								this.stateContainers[i].basicData.tagB = this.stateContainers[i].basicData.layout.state.basicData.tagB;
							} else if (this.stateContainers[i].basicData.layout.kind == 1) {
								if (this.stateContainers[i].basicData.layout.state.basicData.tagA == this.stateContainers[i].basicData.layout.state.basicData.tagB) {}
								this.stateContainers[i].basicData.tagA = this.stateContainers[i].basicData.layout.state.basicData.tagA;
								this.stateContainers[i].basicData.tagB = this.stateContainers[i].basicData.layout.state.basicData.tagB;
							} else {
								node = world.getNamedSprite("progrdestrcastle");
								badge.setLevel(i, (byte)2, -1);
								badge.setLevel(i, (byte)0, 0);
							}
						} catch (Exception ex) {
							ErrorFile.logger.log(ex);
							ex.printStackTrace();
						}
					}
					if (node != null) {
						// The tags passed here are the ones just copied from the layout, when
						// there was one.
						badge.setLevelWithMax(i, node, tile, null, spriteArray[i].basicData.tagA, spriteArray[i].basicData.tagB);
					}
				}
			}
		}
		if (!hasProgress) {
			progressBar = null;
		}
		// Icons queued by applyBuildingState and the badge's other state carry over into the
		// rebuilt badge.
		if (levelBadge != null) {
			badge.setPending(levelBadge.getPending());
			badge.copyFrom(levelBadge);
		}
		if (Element2.defaultTarget != null) {
			Element2.defaultTarget.handleEvent(new Element2(SCENE_TAG, ACTION_LAYOUT_CODE, null));
		}
		// wall1 is swapped here, and release frees only the wall1 current at that time.
		if (this.altWall) {
			wall1 = world.getNamedSprite("castlewall0");
		} else {
			wall1 = world.getNamedSprite("castlewall1");
		}
		levelBadge = badge;
	}
	
	@Override
	public void onMessage(Element2 msg) {
		updateBuildings(msg);
		tickPlacement(msg);
		if (msg.type == progressCode) {
			if (progressBar == null) {
				return;
			} else {
				ValueList v = (ValueList)msg.value;
				if (v.size() < 2) {
					return;
				}
				// Example: values 3 and 12 give 0.25. A second value of zero yields infinity or
				// NaN through float division.
				float progress = v.getIntValue(0)/(float)v.getIntValue(1);
				progressBar.setProgress(progress);
			}
		} else if (msg.type == ACTION_LAYOUT_CODE) {
			ValueList l = (ValueList)msg.value;
			if (l == null || levelBadge == null) {
				return;
			}
			// Both branches set the anchor from elements 0 and 1; a longer list also places the
			// timed bar, with element 3 as the turn and element 2 as the index.
			if (l.size() == 2) {
				levelBadge.setAnchor(anchor, l.getIntValue(0), l.getIntValue(1));
			} else {
				levelBadge.setAnchor(anchor, l.getIntValue(0), l.getIntValue(1));
				placeFlag(
					(int)((LongValue)l.get(3)).value,
					(int)((LongValue)l.get(2)).value
				);
			}
		} else if (msg.type == ACTION_INPUT_CODE) {
			inputHandler.updateFromInput(msg);
		} else if (msg.type == ACTION_RESET_CODE) {
			// Answers the reset with the current activeState.
			ValueList v = new ValueList();
			v.addInt(activeState);
			Element2.defaultTarget.handleEvent(new Element2(
				SCENE_TAG,
				ACTION_RESET_CODE,
				v
			));
		} else if (msg.type == ACTION_FLUSH_CODE) {
			LevelBadge.toggleFlash();
		} else if (msg.type == ACTION_STATES_CODE) {
			if (levelBadge != null) {
				levelBadge.applyStates((ValueList)((ValueList)msg.value).get(0));
			}
		}
		if (msg.type == ActionCodes.ACTION_PAINT) {
			// help steps 100..150 point at a board slot, 606 at the anchor
			if ((HelpBarrier.instance.currentId() >= 100 &&
			 HelpBarrier.instance.currentId() <= 150) ||
			HelpBarrier.instance.currentId() == 606) {
				if (messenger != null) {
					messenger.suppressNextFrame();
				}
				if (touchListener == null) {
					return;
				}
				// Example: help id 112 points at slot 12, and 606 keeps its own value to mean the
				// anchor.
				int helpIndex = HelpBarrier.instance.currentId()-100;
				if (HelpBarrier.instance.currentId() == 606) {
					helpIndex = 606;
				}
				// The script is rebuilt only when the target changes; the anchor gets a build
				// command with argument -1, and a slot gets the map screen's select command.
				if (lastHelpIndex != helpIndex) {
					lastHelpIndex = helpIndex;
					if (helpIndex == 606) {
						ValueList arg = new ValueList();
						arg.addInt(-1);
						MessageCommand command = new MessageCommand(
							's',
							buildTag,
							buildKey,
							arg
						);
						pendingMessage = new ChannelSet(
							ActionCodes.ACTION_MCLICK,
							new ScriptBlock(command)
						);
					} else {
						pendingMessage = touchListener.buildSelectCommand(helpIndex);
					}
				}
				// The target box is only placed when the help barrier accepts the script for the
				// current step.
				if (HelpBarrier.instance.replaceContentIfCurrent(HelpBarrier.instance.currentId(), pendingMessage)) {
					float iconW = iconWidth;
					float iconH = iconHeight;
					float dispX, dispY;
					if (helpIndex == 606) {
						dispX = anchor.x;
						dispY = anchor.y;
						iconW *= 1.5f;
						iconH *= 1.5f;
					} else {
						dispX = BoardLayout.getGridTile(helpIndex).getPosition(Axis.X);
						dispY = BoardLayout.getGridTile(helpIndex).getPosition(Axis.Z) +
							iconH*0.15f;
					}
					// Slot 24 gets a box twice the size, moved back by 0.1 of the doubled height.
					if (helpIndex == 24) {
						iconH *= 2.f;
						dispY -= iconH*0.1f;
						iconW *= 2.f;
					}
					float eyeX = sceneCamera.position.x;
					float eyeY = sceneCamera.position.z;
					// bX and bY serve as the world width and height that span the viewport; they
					// convert world offsets to pixels below.
					float bX = touch.getProjection().x*2.f;
					float bY = touch.getProjection().y*2.f;
					int width = Camera.getViewport()[2];
					int height = Camera.getViewport()[3];
					// When the box crosses outside the middle 80% of the view and the camera is
					// not moving, the camera flings to centre it.
					if (!touch.isAnimating()) {
							if (dispX + iconW > eyeX + bX*0.4f || dispX - iconW < eyeX - bX*0.4f ||
							dispY - iconH < eyeY - bY*0.4f || dispY + iconH > eyeY + bY*0.4f) {
								touch.startFling(dispX, dispY, 2.f);
							}
					}
					// Pixel = (world - eye + b/2) / b x size. Example: icon centred on the eye
					// with bX 10, width 1000 px and iconW 1.818 gives left (5 - 1.091) / 10 x 1000
					// = 390 and width 1.818 x 1.2 x 100 = 218.
					HelpBarrier.instance.setTarget(
						(int)((dispX-eyeX+bX*0.5f-iconW*0.6f)/bX*width),
						(int)((dispY-eyeY+bY*0.5f-iconH*0.6f+0.1f*iconH)/bY*height),
						
						(int)(iconW*1.2f*width/bX),
						(int)(iconH*1.2f*height/bY)
					);
				}
			}
			// The countdown is pinned just right of and behind the dock while the ship is not in
			// state 3, drawn with the view offset removed and restored in the finally block.
			if (shipCountdown != null && shipState != 3) {
				if (msg.view != null && msg.view.screen != null) {
					float dispX = shipPath[1][0]+iconWidth*0.3f;
					float dispY = shipPath[1][2]+iconHeight*0.278f;
					float eyeX = sceneCamera.position.x;
					float eyeY = sceneCamera.position.z;
					float bX = touch.getProjection().x*2.f;
					float bY = touch.getProjection().y*2.f;
					int width = Camera.getViewport()[2];
					int height = Camera.getViewport()[3]; 
					float m_20 = msg.view.screen.getTravelX();
					float m_21 = msg.view.screen.getTravelY();
					msg.view.screen.translate(-m_20, -m_21);
					try {
						shipCountdown.left2 = (int)((dispX-eyeX+bX*0.5f)/bX*width)-shipCountdown.getWidth()/2;
						shipCountdown.top2 = (int)((dispY-eyeY+bY*0.5f)/bY*height)-shipCountdown.getHeight()/2;
						shipCountdown.handleEvent(msg);
					} finally {
						msg.view.screen.translate(m_20, m_21);
					}
				}
			}
		}
		if (msg.type == ActionCodes.ACTION_ALL) {
			if (shipCountdown != null) {
				shipCountdown.handleEvent(msg);
			}
			if (shipButton != null) {
				shipButton.handleEvent(msg);
			}
		}
		// Element 0 is the countdown time, element 1 the click command and the optional element 2
		// the type, which defaults to -1.
		if (msg.type == stateCode) {
			ValueList v = (ValueList)msg.value;
			long t = ((LongValue)v.get(0)).value;
			int type = -1;
			if (v.size() >= 3) {
				type = v.getIntValue(2);
			}
			startCountdown(t, (MessageCommand)v.get(1), type);
		}
		// The button is only placed and fed events in state 3, above the dock and centred on its
		// own size; without a view it still receives the message at its old position.
		if (msg.type == ActionCodes.ACTION_ALL ||
		msg.type == ActionCodes.ACTION_PAINT ||
		msg.type == ActionCodes.ACTION_MCLICK) {
			if (shipButton != null && shipState == 3) {
				if (msg.view != null && msg.view.screen != null) {
					float dispX = shipPath[1][0]+iconWidth*0.35f;
					float dispY = shipPath[1][2]-iconWidth*0.6f;
					float eyeX = sceneCamera.position.x;
					float eyeY = sceneCamera.position.z;
					float bX = touch.getProjection().x*2.f;
					float bY = touch.getProjection().y*2.f;
					int width = Camera.getViewport()[2];
					int height = Camera.getViewport()[3]; 
					float m_20 = msg.view.screen.getTravelX();
					float m_21 = msg.view.screen.getTravelY();
					msg.view.screen.translate(-m_20, -m_21);
					try {
						shipButton.left2 = (int)((dispX-eyeX+bX*0.5f)/bX*width)-shipButton.getWidth()/2;
						shipButton.top2 = (int)((dispY-eyeY+bY*0.5f)/bY*height)-shipButton.getHeight()/2;
						// the first paint after showing the button is preceded by an update
						if (pendingShow && msg.type == ActionCodes.ACTION_PAINT) {
							msg.type = ActionCodes.ACTION_ALL;
							shipButton.handleEvent(msg);
							msg.type = ActionCodes.ACTION_PAINT;
							pendingShow = false;
						}
						shipButton.handleEvent(msg); 
					} finally {
						msg.view.screen.translate(m_20, m_21);
					}
				} else {
					shipButton.handleEvent(msg);
				}
			}
		}
		// Sends the ship to its departure and detaches the button, which stays stored.
		if (msg.type == stopCode) {
			shipToPort();
			C_Canvas.removeListener(shipButton);
		}
		if (levelBadge != null) {
			levelBadge.drawFrame(msg, sceneCamera, touch.getProjection());
		}
		super.onMessage(msg);
	}

	/**
	 * Only copies the current size-change count.
	 */
	protected void updateLoading() {
		if (activeContext != ContextManager.getSizeChangeCount()) {
			activeContext = ContextManager.getSizeChangeCount();
		}
	}
	
	@Override
	protected void renderExtras(AndroidGL20 gl) {
	}
	
	/**
	 * Parks the ship off-screen at x 15 in state 0 and drops the button, so the next countdown
	 * builds a new one with its own script.
	 */
	private void stopShipAnimation() {
		if (ship != null) {
			shipState = 0;
			ship.getTransform().setRotation(Axis.Z, 0.f);
			ship.getTransform().setRotation(Axis.Y, 0.f);
			ship.getFlags().cullDisabled = false;
			resetCranes();
			ship.getTransform().setPosition(Axis.X, 15.f);
			if (shipButton != null) {
				C_Canvas.removeListener(shipButton);
			}
			shipButton = null;
		}
		
	}
	
	/**
	 * The offset moves by (0.0006 + offset/1000) x delta x 0.7 per frame and reverses at each
	 * limit; at -0.3 with a delta of 16 that is about 0.00336. Two passes mirror the sprite around
	 * x -0.1 with brightness -offset and 0.5 minus that, so the two always add up to 0.5.
	 */
	private void drawWaves(AndroidGL20 gl) {
		if (wave != null) {
		float prev = waveOffset;
		waveOffset = (waveDescending ? -1.f : 1.f)*(0.0006f+waveOffset/1000.f)*GameUtil.getDeltaTime()*0.7f+prev;
		if (waveOffset <= -0.5f) {
			waveDescending = false;
			waveOffset = -0.5f;
		} else if (waveOffset >= -0.25f) {
			waveDescending = true;
			waveOffset = -0.25f;
		}
		light.intensity = -waveOffset;
		wave.getTransform().setPosition(Axis.X, waveOffset+0.15f);
		wave.render(gl, sceneCamera, light);
		light.intensity = 0.5f-light.intensity;
		wave.getTransform().setPosition(Axis.X, -0.5f-waveOffset+0.15f);
		wave.render(gl, sceneCamera, light);
		}
	}
	
	/**
	 * Cross-fades the three mill textures: the current frame is drawn at 1 - t and the next at t,
	 * where t climbs 0.0008 per unit of delta time and advances the frame on reaching 1. Texture
	 * ids are looked up on the first draw.
	 */
	private void drawMill(AndroidGL20 gl) {
		if (mill != null) {
		if (millFrames == null) {
			millFrames = new int[] {
				AppContext.getTextures().getOrCreateId("castlemill0"),
				AppContext.getTextures().getOrCreateId("castlemill1"),
				AppContext.getTextures().getOrCreateId("castlemill2"),
			};
		}
		millAnimTime += 0.0008*GameUtil.getDeltaTime();
		if (millAnimTime >= 1.f) {
			++millFrame;
			if (millFrame >= millFrames.length) {
				millFrame = 0;
			}
			millAnimTime = 0.f;
		}
		// cross-fade the current frame into the next one
		int nextFrame = (millFrame+1) % 3;
		mill.getMaterial().setTextureHandle(this.millFrames[this.millFrame]);
		light.intensity = 1-millAnimTime;
		mill.render(gl, sceneCamera, light);
		mill.getMaterial().setTextureHandle(this.millFrames[nextFrame]);
		light.intensity = millAnimTime;
		mill.render(gl, sceneCamera, light);
		}
	}
	
	/**
	 * Ping-pongs the fade between 0 and 1 instead of wrapping, so the two wall textures blend back
	 * and forth; the overlay, when present, uses the same weights.
	 */
	private void drawBackWall(AndroidGL20 gl) {
		if (backWall != null) {
		if (backWallFrames == null) {
			backWallFrames = new int[] {
				AppContext.getTextures().getOrCreateId("castlebackw1"),
				AppContext.getTextures().getOrCreateId("castlebackw2"),
			};
		}
		if (backWallFlip) {
			backWallAnimTime += 0.0008*GameUtil.getDeltaTime();
			if (backWallAnimTime >= 1.f) {
				backWallAnimTime = 1.f;
				backWallFlip = false;
			}
		} else {
			backWallAnimTime -= 0.0008*GameUtil.getDeltaTime();

			if (backWallAnimTime <= 0.f) {
				backWallAnimTime = 0.f;
				backWallFlip = true;
			}
		}
		GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		backWall.getMaterial().setTextureHandle(this.backWallFrames[0]);
		light.intensity = backWallAnimTime;
		backWall.render(gl, sceneCamera, light);
		backWall.getMaterial().setTextureHandle(this.backWallFrames[1]);
		light.intensity = 1-backWallAnimTime;
		backWall.render(gl, sceneCamera, light);
		if (backWallOverlay != null) {
			backWallOverlay.getMaterial().setTextureHandle(this.backWallOverlayFrames[0]);
			light.intensity = backWallAnimTime;
			backWallOverlay.render(gl, sceneCamera, light);
			backWallOverlay.getMaterial().setTextureHandle(this.backWallOverlayFrames[1]);
			light.intensity = 1-backWallAnimTime;
			backWallOverlay.render(gl, sceneCamera, light);
		}
		}
	}
	
	/**
	 * Snaps the ship to the dock and sets state 4; updateShip builds the departure path on the
	 * next frame.
	 */
	private void shipToPort() {
		if (ship != null) {
			shipState = 4;
			resetCranes();
			ship.getTransform().setPosition(shipPath[1]);
		}				
	}
	
	// ship states: 0 away, 1 arriving, 2 docked, 3 button shown, 4 leaving
	private void updateShip(AndroidGL20 gl) {
		// Advances the ship by one step of its state machine each frame and then draws crane1, the
		// ship and crane0 in that order, so the ship sits between the cranes.
		if (ship != null) {
		boolean refreshButton = true;
		if (shipState == 0) {
			if (shipCountdown != null) {
				// Arrival starts once 18000 or less remains. Example: t 9000 gives pos 0.5 and a
				// start at x 7, z 5.44 + 2.56 x 0.5 = 6.72, so the time left sets how far out the
				// ship starts.
				long t = shipCountdown.getSmileyOverride();
				if (t <= 18000) {
					// An already expired countdown skips the voyage and docks at once with the
					// button shown.
					if (t <= 0) {
						ship.getTransform().setPosition(shipPath[1]);
						ship.getTransform().setRotation(Axis.Z, 0.f);
						ship.getTransform().setRotation(Axis.Y, 0.f);
						ship.getFlags().cullDisabled = false;
						shipState = 3;
						C_Canvas.addListener(shipButton);
						refreshButton = false;
					} else {
						shipState = 1;
						float pos = (float)t / 18000F;
						startShipFlight(new float[] {
							shipPath[0][0]*pos,
							0,
							shipPath[1][2]+(shipPath[0][2]-shipPath[1][2])*pos
						});
						refreshButton = false;
					}
				}
			}
			// With no countdown, or more than 18000 left, the ship stays parked out of view at x
			// 15.
			if (refreshButton) {
				ship.getTransform().setPosition(Axis.X, 15.f);
				shipMotion = null;
			}
		} else if (shipState == 1) {
			if (shipMotion == null) {
				startShipFlight(shipPath[0]);
			}
			shipMotion.apply(ship.getTransform());
			// The ship also counts as docked once it is within 0.15 of the dock and the countdown
			// is at least 150 overdue.
			if (shipMotion.isFinished() ||
			 (ship.getTransform().getPosition(Axis.X) <= 0.15f && shipCountdown != null && shipCountdown.getSmileyOverride() <= -150)
			) {
				// Docking starts both cranes from frame 0.
				shipState = 2;
				ship.getTransform().setPosition(shipPath[1]);
				FrameAnimation fa;
				fa = (FrameAnimation)crane0.getRenderListener();
				fa.setFrame(0);
				fa.applyFrame();
				fa.resume();
				fa = (FrameAnimation)crane1.getRenderListener();
				fa.setFrame(0);
				fa.applyFrame();
				fa.resume();
				shipMotion = null;
			}
		} else if (shipState == 2) { 
			ship.getTransform().setPosition(shipPath[1]);
			// The button appears only once the countdown reaches zero.
			if (shipCountdown != null && shipCountdown.getSmileyOverride() <= 0) {
				shipState = 3;
				C_Canvas.addListener(shipButton);
			}
		} else if (shipState == 4) { 
			if (shipMotion == null) {
				// The departure starts from a copy of the dock row, so setting its x leaves the
				// docked position and the button placement as they are.
				float[][] path = new float[][] {shipPath[1].clone(), shipPath[0]};
				path[0][0] = 0.5f;
				shipMotion = new PathMotion(path, 0, true);
				shipMotion.setLooping(false);
				shipMotion.setSpeed(0.000781f);
				// For the departure the ship is turned around, showing its back face, so face
				// culling is turned off; every other path resets both rotations and culling.
				ship.getTransform().setRotation(Axis.Z, 180.f);
				ship.getTransform().setRotation(Axis.Y, -6.5f);
				ship.getFlags().cullDisabled = true;
				resetCranes();
				shipMotion.jumpTo(0);
				shipMotion.resume();
			}
			shipMotion.apply(ship.getTransform());
			// A finished departure returns to state 0 at the start point; the next frame in state
			// 0 parks the ship at x 15 unless a countdown is close.
			if (shipMotion.isFinished()) {
				shipState = 0;
				ship.getTransform().setPosition(shipPath[0]);
				shipMotion = null;
			}
		} else {
			// State 3: the button is kept attached, and dropping the countdown stops it being
			// drawn and triggers no new arrival.
			if (shipButton != null && !C_Canvas.hasListener(shipButton)) {
				C_Canvas.addListener(shipButton);
			}
			shipCountdown = null;
		}
		// In every state but 3 the button is detached from the canvas, so it cannot be tapped
		// while the ship is away or moving.
		if (shipState != 3 && shipButton != null) {
			if (C_Canvas.hasListener(shipButton)) {
				C_Canvas.removeListener(shipButton);
			}
		}
		crane1.render(gl, sceneCamera, null);
		ship.render(gl, sceneCamera, null);
		crane0.render(gl, sceneCamera, null);
		}
	}
	
	@Override
	public void onRender(AndroidGL20 gl) {
		// Any exception in the frame is logged, and needsInit is still cleared afterwards, which
		// allows release to run.
		try {
			Clock.setStickyBottom(true);
			C_Canvas.setTouchDisabled(false);
			AppContext.getFrameHandler().deactivateOthers(this);
			if (pendingResume) {
				if (shipButton != null && shipState == 3) {
					C_Canvas.addListener(shipButton);
				}
				pendingResume = false;
			}
			updateLoading();
			if (pendingBitmapData != null) {
	
				if (pendingBitmapData.isReady()) {
					// replace the texture of slot 24 with the received image
					Bitmap bitmap = BitmapManager.decodeByteArray(pendingBitmapData.getData(), 0, pendingBitmapData.getData().length, null);
					pendingBitmapData = null;
					// Slot 24's child is taken to have a BitmapTexture; its old image is disposed
					// before the new bitmap is set and prepared.
					SceneNode node = levelBadge.getChild(24);
					BitmapTexture texture = (BitmapTexture)AppContext.getTextures().getMaterial(node.getMaterial().getTextureHandle());
					texture.dispose();
					texture.setBitmap(bitmap);
					texture.prepare();
				}
			}
			// The camera is updated before super.onRender and the layers, so the frame uses this
			// frame's pan and zoom.
			touch.update(sceneCamera);
			super.onRender(gl);
			GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
			renderObjects(gl);
			endScene();
		} catch (Exception ex) {
			ErrorFile.logger.log(ex);
			ex.printStackTrace();
		}
		needsInit = false;
	}

	/**
	 * While the highlight is visible on a valid slot, the badge children up to the touched slot
	 * are drawn first, then the highlight, then the rest, so later slots overlap it.
	 */
	protected void drawFlag(AndroidGL20 gl) {
		if (levelBadge != null) {
			if (pickMesh.getMaterial().isVisible() && touchedIndex >= 0 && touchedIndex < 32) {
				levelBadge.drawUpTo(touchedIndex, gl, sceneCamera, light);
				pickMesh.render(gl, sceneCamera, light);
				levelBadge.drawFrom(touchedIndex, gl, sceneCamera, light);
			} else {
				pickMesh.render(gl, sceneCamera, light);
				levelBadge.render(gl, sceneCamera, light);
			}
		}
	}
	
	@Override
	protected void renderObjects(AndroidGL20 gl) {
		int i;
		GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		for (i=0; i<backgrounds.size(); ++i) {
			((SceneNode)backgrounds.get(i)).render(gl, sceneCamera, light);
		}
		// Each water layer gets its own light intensity, and the value set before a group stays in
		// effect for the draws that follow.
		light.intensity = 2.5f;
		if (water3 != null) {
			water3.render(gl, sceneCamera, light);
		}
		if (water4 != null) {
			water4.render(gl, sceneCamera, light);
		}
		drawMill(gl);
		GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		for (i=0; i<primaryObjects.size(); ++i) { 
			primaryObjects.get(i).render(gl, sceneCamera, light);
		}
		light.intensity = 0.5f;
		if (water2 != null) {
			water2.render(gl, sceneCamera, light);
		}
		light.intensity = 1.5f;
		if (water1 != null) {
			water1.render(gl, sceneCamera, light);
		}
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		castleScene.render(gl, sceneCamera, renderContext);
		drawFlag(gl);
		renderExtras(gl);
		if (progressBar != null) {
			progressBar.render(gl, sceneCamera, renderContext);
		}
		if (wall2 != null && wall1 != null) {
			wall1.render(gl, sceneCamera, null);
			wall2.render(gl, sceneCamera, null);
		}
			if (port0 != null) {
				port0.render(gl, sceneCamera, null);
				port1.render(gl, sceneCamera, null);
			}
			// The ship is drawn after ports 0 and 1 and before port 2, so port 2 covers it.
			updateShip(gl);
			if (port2 != null) {
				port2.render(gl, sceneCamera, null);
			}
		GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		drawWaves(gl);
		for (i=0; i<secondaryObjects.size(); ++i) { 
			secondaryObjects.get(i).render(gl, sceneCamera, light);
		}
		drawBackWall(gl);
		indicators.renderAll(gl, sceneCamera, light);
		for (i=0; i<overlayObjects.size(); ++i) { 
			overlayObjects.get(i).render(gl, sceneCamera, renderContext);
		}
		castleScene.renderForeground(gl, sceneCamera, renderContext);
	}
	
	@Override
	public void onResume() {
		pendingResume = true;
		if (shipButton != null) {
			if (shipState == 3) {
					C_Canvas.removeListener(shipButton);
			}
		}
	}
	
	@Override
	public void onMessage(byte array[]) {
		int loadLevel = 0;
		byte mode = array[0];
		if (array.length > 1) {
			Log2.debug(getClass(), "passByteArray mode "+mode+", "+"[1] = "+array[1]+", size "+array.length);
		} else {
			Log2.debug(getClass(), "passByteArray mode "+mode+", "+"size "+array.length);
		}
		switch (mode) {
			case 0:
				if (inputHandler != null) {
					inputHandler.reset();
				}
				// Only values 0 to 3 load a race icon.
				loadLevel = array[1];
				if (loadLevel >= 0 && loadLevel <= 3) {
					RunningLine.loadRaceIcon((byte)loadLevel);
				}
			break;
			case 1:
				applyBuildingState(array); 
			break;
			case 2:
				BeamEffect.setSkin(array[1]);
			break;
			case 3:
				if (array[1] == 0) {
					RunningLine.setAnimated(true);
				} else {
					RunningLine.setAnimated(false);
				}
			break;
			case 5:
				loadLevel = array[1];
				// Hospital icon: cleared at level 3 or when no type-141 slot exists, otherwise
				// drawn with the texture for that level a sixth of an icon back from the tile.
				int index = indicators.findIndex(141, this.stateContainers);
				Log2.info(getClass(), "indexHospital "+index);
				if (loadLevel == 3 || index < 0) {
					indicators.queue(141, (SceneNode)null);
				} else {
					PointRotationY transform = new PointRotationY(BoardLayout.getGridTile(index));
					transform.translate(Axis.Z, -iconHeight/6);
					QuadMesh hospital = new QuadMesh(iconWidth/3.5f, iconHeight/3.5f, 1.f, 1.f, null, false, true);
					hospital.getFlags().hasNormals = false;
					hospital.getMaterial().setTextureName("castleiconhospital"+loadLevel);
					hospital.setTransform(transform);
					indicators.queue(141, hospital);
				}
			break;
			case 8:
				loadLevel = array[1];
				// Nothing happens when no type-24 slot exists; level 0 clears the icon and any
				// other level shows the traveller icon.
				int index2 = indicators.findIndex(24, this.stateContainers);
				if (index2 >= 0) {
					if (loadLevel == 0) {
						indicators.queue(24, (SceneNode)null);
					} else {
						PointRotationY transform2 = new PointRotationY(BoardLayout.getGridTile(index2));
						transform2.translate(Axis.Z, -iconHeight/6);
						SceneNode icon = new CastleTravelerIcon(iconWidth/3.5f, iconHeight/3.5f);
						icon.setTransform(transform2);
						indicators.queue(24, icon);
					}
				}
			break;
			case 6:
				loadLevel = (int)array[1];
				// Uses grid tile 24 directly under key 22; level 1 shows the flag, 2 and 3 clear
				// it, and other values leave it as it is.
				if (loadLevel == 3 || loadLevel == 2) {
					indicators.queue(22, (SceneNode)null);
				} else if (loadLevel == 1) {
					PointRotationY transform = new PointRotationY(BoardLayout.getGridTile(24));
					transform.translate(Axis.Z, -iconHeight/6);
					QuadMesh icon = new QuadMesh(iconWidth/3.f, iconHeight/3.f, 1.f, 1.f, null, false, true);
					icon.getFlags().hasNormals = false;
					icon.getMaterial().setTextureName("castleiconwhiteflag");
					icon.setTransform(transform);
					indicators.queue(22, icon);
				}
			break;
			case 7:
				loadLevel = array[1];
				// Falls back to type 102 when no type-101 slot exists; the icon pulses.
				int index3 = indicators.findIndex(101, this.stateContainers);
				if (index3 == -1) {
					index3 = indicators.findIndex(102, this.stateContainers);
				}
				if (loadLevel == 0 || index3 < 0) {
					indicators.queue(101, (SceneNode)null);
				} else {
					PointRotationY transform = new PointRotationY(BoardLayout.getGridTile(index3));
					transform.translate(Axis.Z, -iconHeight/6);
					QuadMesh icon = new QuadMesh(iconWidth/3.5f, iconHeight/3.5f, 1.f, 1.f, null, false, true);
					icon.getFlags().hasNormals = false;
					icon.getMaterial().setTextureName("castleiconkey");
					icon.attach(new PulseEffect());
					icon.setTransform(transform);
					indicators.queue(101, icon);
				}
			break;
		}
	}
	
	@Override
	public boolean onMotionEvent(MotionEvent event) {
		if (GameMain.instance != null && !GameMain.instance.isBusy()) {
			// Picking runs only when the touch controller returns true; the screen point is
			// projected onto the ground plane.
			if (touch.onTouchEvent(event)) {
				Vec2 coord = Device.groundPoint(
					event.getX(),
					event.getY(),
					sceneCamera.getViewMatrix(),
					Camera.getProjectionMatrix()
				);
				boolean madeValid = false;
				// Slots are tried in order and the first hit wins, so overlapping boxes go to the
				// lower slot.
				for (int i=0; i<32; ++i) {
					float values[] = BoardLayout.getGridTile(i).getValues();
					if (coord.x >= (values[0]-clickRadius) &&
					 coord.x <= (values[0]+clickRadius) &&
					 coord.y >= (values[2]-clickRadius*0.4f) &&
					 coord.y <= (values[2]+clickRadius*1.6f)) {
						pickMesh.getTransform().setPosition(
							values[0]+iconWidth*0.1f,
							0,
							values[2]+clickOffsetY
						);
						pickMesh.getMaterial().setVisible(true);
						((FadeEffect)pickMesh.getRenderListener()).setValue(0.f, true);
						if (GameMain.instance != null) {
							Log2.info(getClass(), "click "+i);
							GameMain.instance.registerClick();
							MapScreen.sendSelect(i);
						}
						touchedIndex = i;
						madeValid = true;
						break;
					}
				}
				if (!madeValid) {
					
					// The anchor box is a square of ±1.8 click radii, about ±1.47 units, and a hit
					// sends the build command with argument -1.
					if (coord.x >= (anchor.x-clickRadius*1.8f) &&
					coord.x <= (anchor.x+clickRadius*1.8f) &&
					coord.y >= (anchor.y-clickRadius*1.8f) &&
					coord.y <= (anchor.y+clickRadius*1.8f)) {
						pickMesh.getTransform().setPosition(
							anchor.x+iconWidth*0.01f,
							0,
							anchor.y+clickOffsetY
						);

						pickMesh.getMaterial().setVisible(true);
						((FadeEffect)pickMesh.getRenderListener()).setValue(0.f, true);
						ValueList v = new ValueList();
						v.addInt(-1);
						Element2.defaultTarget.handleEvent(new Element2(
							buildTag,
							buildKey,
							v
						));
					} else {
						// A miss hides the highlight but keeps touchedIndex.
						pickMesh.getMaterial().setVisible(false);
					}
					Log2.info(getClass(), "click: "+(coord.x)+" "+(coord.y)+" pixels: "+(event.getX())+" "+(event.getY()));
				}
			}
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public void release() {
		int i;
		// Resources are freed only after a render has run, and needsInit guards against a double
		// release.
		if (!needsInit) {
			touch.getCamera().position.x = 0.f;
			touch.getCamera().target.x = 0.f;
			if (fountainAnim != null) {
				fountainAnim.reload();
			}
			if (waterMillAnim != null) {
				waterMillAnim.reload();
			}
			if (wave != null) {
				wave.getFlags().deleteBuffers();
				AppContext.getTextures().unloadMaterial(wave.getMaterial().getTextureHandle());
			}
			if (port0 != null) {
				port0.getFlags().deleteBuffers();
				AppContext.getTextures().unloadMaterial(port0.getMaterial().getTextureHandle());
				port1.getFlags().deleteBuffers();
				AppContext.getTextures().unloadMaterial(port1.getMaterial().getTextureHandle());
				port2.getFlags().deleteBuffers();
				AppContext.getTextures().unloadMaterial(port2.getMaterial().getTextureHandle());
			}
			if (wall1 != null) {
				wall1.getFlags().deleteBuffers();
				AppContext.getTextures().unloadMaterial(wall1.getMaterial().getTextureHandle());
			}
			if (wall2 != null) {
				wall2.getFlags().deleteBuffers();
				AppContext.getTextures().unloadMaterial(wall2.getMaterial().getTextureHandle());
			}
			for (i=0; i<primaryObjects.size(); ++i) {
				primaryObjects.get(i).getFlags().deleteBuffers();
				AppContext.getTextures().unloadMaterial(primaryObjects.get(i).getMaterial().getTextureHandle());
			}
			for (i=0; i<secondaryObjects.size(); ++i) {
				secondaryObjects.get(i).getFlags().deleteBuffers();
				AppContext.getTextures().unloadMaterial(secondaryObjects.get(i).getMaterial().getTextureHandle());
			}
			for (i=0; i<overlayObjects.size(); ++i) {
				overlayObjects.get(i).getFlags().deleteBuffers();
				AppContext.getTextures().unloadMaterial(overlayObjects.get(i).getMaterial().getTextureHandle());
			}
			needsInit = true;
		}
	}
	
}
