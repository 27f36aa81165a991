/*
 * Runs the client's per-frame loop and routes every incoming event. The constructor wires the
 * style and store handlers, the default view and target, the host list, the connection worker and
 * two background threads. processFrame drains the EventBus, turns the frame's pointer input into
 * mouse events, lays out and paints the screen stack and the tutorial overlay, and picks a
 * HelpState whose screen covers the game until it reaches OK. handleEvent sends each event to the
 * first route or handler that matches it and otherwise to the screens. The busy counter and
 * stallStartTime decide when the waiting screen comes back.
 */
package app.game;

import Platform.AssetStreams;
import Platform.Browser.C_Canvas;
import Platform.Images.TextRenderer;
import Platform.connection.HostListConnection;
import app.event.ActionCodes;
import app.event.ClassWrapper;
import app.event.EventListener;
import app.expr.eval.ClipCanvas;
import app.expr.eval.Element2;
import app.expr.eval.Point;
import app.expr.eval.ValueList;
import app.expr.value.ByteValue;
import app.expr.value.StringValue;
import app.proto.ChannelSet;
import app.proto.MessageCommand;
import app.resourcecache.ResourceCache;
import app.state.Caches;
import app.store.Handler2;
import app.store.HashStoreHandler;
import app.store.MemoryStoreHandler;
import app.store.StyleManager;
import app.store.TransitionRegistry;
import app.style.LoadScreenStyle;
import app.ui.widget2.PGroup;
import app.view.BoardView;
import errorlog.ErrorFile;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import protocol.MessageAdapter;
import protocol.PlatformInfo;
import start.MainActivity;
import start.SdkHelper;
import stuffs.share.ShareContent;

/**
 * The client's game loop. It connects to the game server (PlatformInfo over HostListConnection,
 * with the event channel first and the file channel second), takes the server's events and the
 * widgets' own ones on the game thread, keeps the stack of screens (world) and draws it with the
 * tutorial overlay and, while the game is not ready, the loading and connection screens.
 */
public class GameMain implements EventListener {
	/**
	 * Set by the constructor; the static helpers such as addDialogue use it, so a GameMain must
	 * exist before they are called.
	 */
	public static GameMain instance = null;
	/**
	 * The last step the client passed, logged with each error.
	 */
	public static int stateCode = 0;
	/**
	 * When the client began waiting for an answer, moved on by every byte of traffic; -1 while it
	 * is not waiting.
	 */
	public static long stallStartTime = -1L;
	/**
	 * Last pointer position that was sent; the move step and the held event both read it.
	 */
	public static int pointerX = 0;
	public static int pointerY = 0;
	/**
	 * Each frame's paint marks the map screen it reaches as the one to show.
	 */
	public static int ftmMsgType = ActionCodes.ACTION_PAINT;
	public static LoadScreenStyle styleLoader = null;
	public static int repaintMode = 0;

	/**
	 * Waiting for an answer longer than this shows the waiting screen.
	 */
	private static final long STALL_MILLIS = 10000L;
	/**
	 * Compared with event.code in handleEvent so that billing answers reach the billing manager.
	 */
	private static final int BILLING_CODE = ActionCodes.encode("TRE");

	public final C_Canvas canvas;
	public ClipCanvas screen = null;
	/**
	 * The screen stack that every pointer, layout and paint event goes through; disconnect empties
	 * it.
	 */
	public final ScreenStack world = new ScreenStack();
	public int screenWidth;
	public int screenHeight;
	public final EventBus eventBus;
	public final PlatformInfo worker;
	public final StyleManager sessionTimer;
	/**
	 * Roll-up notifications and push id answers from the server, for the map screen.
	 */
	public final List pending = Collections.synchronizedList(new ArrayList());

	private final HostListConnection connection;
	private final ClassWrapper classWrapper;
	/**
	 * Scanned in order by handleEvent; the first handler whose code equals the event's code takes
	 * the event.
	 */
	private final Handler2[] handlers;
	/**
	 * Starts at CONNECT_TO_SERVER and is recomputed on every frame by nextState.
	 */
	private HelpState state = HelpState.CONNECT_TO_SERVER;
	/**
	 * Count of requests still waiting for an answer; addBusyDelta keeps it from going below 0.
	 */
	private int busy = 0;
	/**
	 * HUD insets: the top bar's height, the bottom bar's height and the side panel's width, in
	 * pixels. Nothing in the client sets them; they stay 0.
	 */
	private int primaryOffset = 0;
	private int secondaryOffset = 0;
	private int inset = 0;

	public GameMain(C_Canvas canvas) {
		instance = this;
		this.canvas = canvas;
		styleLoader = new LoadScreenStyle("!StyleLoad/DatingBlue/");
		sessionTimer = new StyleManager(ActionCodes.ACTION_STYLE);
		// Each store handler answers a single action code, and handleEvent matches them only after
		// its fixed routes.
		handlers = new Handler2[] { sessionTimer, new HashStoreHandler(ActionCodes.ACTION_MEM), new MemoryStoreHandler(ActionCodes.ACTION_MEMQ), new TransitionRegistry(ActionCodes.ACTION_ANIM) };
		eventBus = new EventBus(this);

		// defaultView must be set before the ClassWrapper that is built from it, and both must
		// exist before the worker that receives the wrapper as an adapter.
		Element2.defaultView = new GameMain$1(this);
		classWrapper = new ClassWrapper(Element2.defaultView);
		Element2.defaultTarget = new ServerTarget(this, classWrapper);
		connection = new HostListConnection('0', readHosts());
		worker = new PlatformInfo(connection, new MessageAdapter[] { classWrapper, ResourceCache.instance }, true);
		stateCode = 1;

		// Started only after every final field has been assigned, so both threads see the object
		// fully set up.
		new Thread(new GameMain$2(this)).start();
		new Thread(new GameMain$3(this)).start();
	}

	/**
	 * The hosts in the asset "/conect.conf", one "socket://host:port" a line; the server set in
	 * MainActivity.getInfoString goes first (HostListConnection puts it there).
	 */
	private static String[] readHosts() {
		List hosts = new ArrayList();
		// A missing asset leaves the list empty, and the fallback below then supplies the host.
		InputStream in = AssetStreams.openStream("/conect.conf");
		if (in != null) {
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
				try {
					String line;
					while ((line = reader.readLine()) != null) {
						// Each line is trimmed and blank lines are skipped, so stray spaces or
						// carriage returns do not reach the connection.
						if (line.trim().length() > 0) {
							hosts.add(line.trim());
						}
					}
				} finally {
					reader.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				ErrorFile.logger.logException(e);
			}
		}
		if (hosts.isEmpty() && MainActivity.getInfoString() != null) {
			hosts.add("socket://" + MainActivity.getInfoString());
		}
		return (String[]) hosts.toArray(new String[hosts.size()]);
	}

	/**
	 * Pushes a popup onto the screens at the given place.
	 */
	public static void addDialogue(BoardView dialog, int x, int y) {
		dialog.left2 = x;
		dialog.top2 = y;
		instance.world.push(dialog);
	}

	/**
	 * Registers a group that was read and needs its layout again.
	 */
	public static void addLogger(PGroup group) {
		C_Canvas.addListener(group);
	}

	/**
	 * The styles changed: the cached drawing state built from the old ones is dropped.
	 */
	public static void resetState() {
		Caches.clearAll();
	}

	public void onScreenChanged(ClipCanvas canvas, boolean changed) {
		screen = canvas;
		// The loading screens draw before any widget sets a style: the session's default style.
		canvas.setTexture(sessionTimer.getDefaultStyle(), sessionTimer.getDefaultIndex());
		screenWidth = C_Canvas.screenSize.x;
		screenHeight = C_Canvas.screenSize.y;
	}

	/**
	 * One frame on the GL thread: the waiting events, the touches, then layout and paint of the
	 * screens, the tutorial overlay and, while the game is not ready, the loading screen.
	 */
	public void processFrame(InputState input) {
		// Queued events run first, so changes that arrived from the network are visible to this
		// frame's input and paint; the call also marks this thread as the game thread for
		// EventBus.post.
		eventBus.deliverPending();
		screenWidth = C_Canvas.screenSize.x;
		screenHeight = C_Canvas.screenSize.y;
		if (input.pointerOne != null) {
			// Down, move, held and up are sent in this order, so a press and release within one
			// frame still reach the widget as a press followed by a release.
			sendPointer(ActionCodes.ACTION_MDOWN, input.pointerOne.x, input.pointerOne.y, null);
		}
		if (input.pointerThree != null) {
			// A move carries its step from the last pointer position; the drags read it.
			sendPointer(ActionCodes.ACTION_MMOVE, input.pointerThree.x, input.pointerThree.y, new Point(input.pointerThree.x - pointerX, input.pointerThree.y - pointerY));
		}
		// While the pointer is held, each frame tells the pressed widget so (its pressed look, a
		// list's choice).
		if (C_Canvas.listenerActive) {
			// Uses the last stored position, which may already be this frame's down or move.
			sendPointer(ActionCodes.ACTION_MON, pointerX, pointerY, null);
		}
		if (input.pointerTwo != null) {
			sendPointer(ActionCodes.ACTION_MUP, input.pointerTwo.x, input.pointerTwo.y, null);
			// The gesture ended as a tap.
			if (input.isMultiTouch) {
				sendPointer(ActionCodes.ACTION_MCLICK, input.pointerTwo.x, input.pointerTwo.y, ActionCodes.BOOL_TRUE_1);
			}
		}

		// The layout pass runs before the paint, and the screen size is read again between the two
		// so the paint uses the latest value.
		world.handleEvent(new Element2(this, ActionCodes.ACTION_UNDERSCORE_ALL, ActionCodes.ACTION_ALL, null));
		screenWidth = C_Canvas.screenSize.x;
		screenHeight = C_Canvas.screenSize.y;
		world.handleEvent(new Element2(this, ActionCodes.ACTION_UNDERSCORE_VIS, ActionCodes.ACTION_PAINT, screen));
		// Drawn after the screens so that the overlay lies on top of them.
		HelpBarrier.instance.draw(screen);

		HelpState next = nextState();
		if (next != state) {
			Log.i("GameMain", "state " + next);
		}
		state = next;
		// The status screens are drawn last, over the game, in every state except OK.
		if (state != HelpState.OK) {
			state.draw(this);
		}
		// Runs once per frame, after everything that could still ask for a resource has drawn.
		ResourceCache.instance.evictStale();
	}

	private void sendPointer(int type, int x, int y, Object value) {
		// Every pointer event updates the shared last position, which the move step and the held
		// event read.
		pointerX = x;
		pointerY = y;
		world.handleEvent(new Element2(this, ActionCodes.ACTION_UNDERSCORE_MOS, type, value));
	}

	/**
	 * The expansion download comes first; then the connection, the handshake, the server's
	 * version and the first screen.
	 */
	private HelpState nextState() {
		SdkHelper sdk = MainActivity.instance.getSdkHelper();
		// The checks run in priority order and the first that holds wins, so for example a lost
		// connection shows the connect screen even while screens are open.
		if (sdk.getState() == SdkHelper.DOWNLOADING) {
			return HelpState.DOWNLOADING_ADDITION;
		}
		if (sdk.getState() == SdkHelper.FAILED) {
			return HelpState.EXCEPTION_ADDITION;
		}
		if (!connection.isActive()) {
			// start is called on every frame while the connection is inactive; the screen shown
			// depends on whether that attempt has failed.
			connection.start();
			return connection.isFailed() ? HelpState.EXCEPTION_CONNECT : HelpState.CONNECT_TO_SERVER;
		}
		if (!worker.isReady()) {
			return HelpState.WAITING_ANSWER;
		}
		if (!worker.isCompatible()) {
			return HelpState.CLIENT_OUTDATED;
		}
		// Connected and compatible, but the server has not opened a screen yet.
		if (world.isEmpty()) {
			return HelpState.WAITING_ANSWER;
		}
		// Read once into a local, since other code may reset it to -1 between the two checks
		// below.
		long since = stallStartTime;
		// With busy at 1 and the stall starting 12000 ms ago, 12000 > 10000 and the waiting screen
		// shows; at 9000 ms the game stays visible.
		if (isBusy() && since != -1L && System.currentTimeMillis() - since > STALL_MILLIS) {
			return HelpState.WAITING_ANSWER;
		}
		return HelpState.OK;
	}

	/**
	 * The frame's paint message, for the map screen's loading transition.
	 */
	public Element2 buildFrameMessage(InputState input) {
		return new Element2(this, ActionCodes.ACTION_UNDERSCORE_VIS, ActionCodes.ACTION_PAINT, input.pendingEvent);
	}

	/**
	 * Takes the server's events and the widgets' 'G' messages on the game thread: push and roll-up
	 * answers wait for the map screen, billing answers go to billing, share posts to the social
	 * manager, the stores take their own codes, the chat's icon names go to the text renderer, and
	 * everything else goes to the screens.
	 */
	@Override
	public void handleEvent(Element2 event) {
		Log.i("GameMain", "event " + ActionCodes.decode(event.code) + "/" + ActionCodes.decode(event.type) + " " + event.value);
		if (event.code == ActionCodes.ACTION_ROLL || event.code == ActionCodes.ACTION_GCM) {
			// Returns at once, so these events never reach the store handlers or the screens.
			pending.add(event);
			return;
		}
		if (event.code == BILLING_CODE) {
			MainActivity.instance.getBillingManager().handleMessage(event);
			return;
		}
		if (event.code == ActionCodes.ACTION_SOCIAL) {
			if (event.type == ActionCodes.ACTION_SOC_PO && event.value instanceof ValueList) {
				// The post: type, message, picture, link, the id its answer carries.
				ValueList post = (ValueList) event.value;
				// A null at index 1 is passed on as a null message instead of being read as a
				// string.
				MainActivity.instance.share(new ShareContent(((ByteValue) post.get(0)).value, post.get(1) == null ? null : post.getStringValue(1), post.getStringValue(2), post.getStringValue(3), post.getIntValue(4)));
			}
			// Social events of any other type are consumed and have no effect.
			return;
		}
		if (event.code == ActionCodes.ACTION_SOUND) {
			if (event.type == ActionCodes.ACTION_PLAY_ALARM && event.value instanceof StringValue) {
				MainActivity.instance.playSoundOnce(((StringValue) event.value).value);
			}
			// Sound events of any other type are consumed in the same way.
			return;
		}
		// Checked after the fixed routes above, so a handler whose code equals one of those codes
		// never receives the event.
		for (int i = 0; i < handlers.length; i++) {
			if (event.code == handlers[i].code) {
				handlers[i].handleEvent(event);
				return;
			}
		}
		// From here on the routing goes by event type rather than code, for events that no handler
		// claimed.
		if (event.type == ActionCodes.ACTION_ADHELP && event.value instanceof ValueList) {
			// The tip: id, view, content, data, the listener for a tap on the target, locking.
			ValueList help = (ValueList) event.value;
			HelpBarrier.instance.enqueue(help.getIntValue(0), (PGroup) help.get(1), help.get(2), (ValueList) help.get(3), (ChannelSet) help.get(4), help.getBooleanValue(5).booleanValue());
			return;
		}
		if (event.type == ActionCodes.ACTION_NWHOST && event.value instanceof ValueList) {
			connection.addHostList((ValueList) event.value);
			return;
		}
		if (event.type == ActionCodes.ACTION_SMILES && event.value instanceof ValueList) {
			// The images of the icons that the characters from U+F5A1 on stand for, in order.
			ValueList names = (ValueList) event.value;
			// A new array replaces the old one, so an empty list leaves no icon names.
			TextRenderer.iconNames = new String[names.size()];
			for (int i = 0; i < names.size(); i++) {
				TextRenderer.iconNames[i] = names.getStringValue(i);
			}
			return;
		}
		// Anything that no route claimed goes to the screen stack.
		world.handleEvent(event);
	}

	/**
	 * A failed send or receive: the link has been reset already and is made again by the next
	 * frame.
	 */
	public void handleError(Exception e) {
		e.printStackTrace();
		// The last stateCode is logged with the error to show how far the client had got.
		ErrorFile.logger.logException("stateCode=" + stateCode, e);
	}

	public boolean isBusy() {
		return busy > 0;
	}

	/**
	 * The client sent something and waits for the server's answer.
	 */
	public void beginBusy() {
		addBusyDelta((byte) 1);
	}

	public void endBusy() {
		addBusyDelta((byte) -1);
	}

	public void resetBusy() {
		// Clears the count and the stall clock whatever the count was, unlike endBusy, which takes
		// off only one.
		busy = 0;
		stallStartTime = -1L;
	}

	public void addBusyDelta(byte delta) {
		// Clamped at 0, so an extra endBusy cannot cancel a later request: busy at 0, then
		// endBusy, then beginBusy gives 1.
		busy = Math.max(0, busy + delta);
		// The stall clock restarts on each new request but not when one of several ends: at busy
		// 2, endBusy leaves stallStartTime where the last beginBusy put it.
		if (busy == 0) {
			stallStartTime = -1L;
		} else if (delta > 0) {
			stallStartTime = System.currentTimeMillis();
		}
	}

	/**
	 * A dialog or a tutorial tip is open over the screen.
	 */
	public boolean isModal() {
		// True when the screen stack reports it is visible or the tutorial overlay is active.
		return world.isVisible() || HelpBarrier.instance.isActive();
	}

	public boolean isReady() {
		return worker.isReady();
	}

	/**
	 * Drops the link and the screens; the next frame connects again and the server opens its
	 * first screen anew.
	 */
	public void disconnect() {
		// stateCode 2 marks this step in later error logs.
		stateCode = 2;
		connection.setMode(8);
		worker.resetState();
		world.clear();
	}

	public void sendMessage(MessageCommand message) {
		// A MessageCommand is posted like any other event: handled at once on the game thread,
		// queued on any other thread.
		eventBus.post(message);
	}

	public List getMessageList() {
		return pending;
	}

	public int getPrimaryOffset() {
		return primaryOffset;
	}

	public int getSecondaryOffset() {
		return secondaryOffset;
	}

	public int getInset() {
		return inset;
	}

	/**
	 * Time left of the HUD's slide; nothing starts one, so it is 0.
	 */
	public float getTimeLeft() {
		return 0.0f;
	}

	/**
	 * A tile or a building was picked and its message goes to the server: the client waits for
	 * the answer, which the map screen's update ends (resetBusy).
	 */
	public void onTileSelected() {
		// Starts the stall clock; the waiting screen appears if no answer ends the wait within
		// STALL_MILLIS.
		beginBusy();
	}

	public void registerClick() {
		// Counts as a request that waits for an answer, just like a tile pick.
		beginBusy();
	}

	/**
	 * A link was pressed (LinkStyle). Its page loads on its own; the client gives no feedback of
	 * its own here.
	 */
	public void pressY() {
	}
}
