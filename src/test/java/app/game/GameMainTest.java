/*
 * Starts the launcher activity under Robolectric, points it at a local ServerSocket through a
 * system property, and moves GameMain forward by calling processFrame by hand. States are read
 * from GameMain's log lines that begin with "state ", so the first test asserts on the order in
 * which they were logged. The second feeds events to handleEvent and checks where each one lands:
 * the message list, billing, the help barrier, and the host list used for the next connection.
 * Every socket the tests open is closed after each test.
 */
package app.game;

import Platform.Browser.C_Canvas;

import app.event.ActionCodes;
import app.expr.eval.Element2;
import app.expr.eval.ValueList;
import app.expr.value.BooleanValue;
import app.expr.value.IntValue;
import app.expr.value.StringValue;
import app.proto.ChannelSet;
import app.ui.widget2.PGroup;

import com.ralretro.kings_ru.PolarActivity;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import start.MainActivity;
import start.SdkHelper;
import start.StartRunner;
import stuffs.billing.BillingManager;

/**
 * GameMain as the launcher activity's surface creates it: which screen it shows from the
 * expansion download's and the connection's state, and where it routes the server's messages.
 */
@RunWith(RobolectricTestRunner.class)
public class GameMainTest {
	/**
	 * Every opened socket is kept here so close shuts it after the test, even when the test fails.
	 */
	private final List<ServerSocket> hosts = new ArrayList<ServerSocket>();

	private ServerSocket host() throws Exception {
		// Port 0 takes any free port, with a backlog of 5; the 5 s timeout makes accept throw
		// instead of hanging when the client never connects.
		ServerSocket host = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		host.setSoTimeout(5000);
		hosts.add(host);
		return host;
	}

	private static String address(ServerSocket host) {
		// The host:port form that the server property takes.
		return host.getInetAddress().getHostAddress() + ":" + host.getLocalPort();
	}

	/**
	 * The activity with its surface, pointed at the given host, and a game of its own.
	 */
	private GameMain start(ServerSocket host) {
		// Set before the activity is built, so its start-up sees this host.
		System.setProperty(MainActivity.SERVER_PROPERTY, address(host));
		PolarActivity activity = Robolectric.buildActivity(PolarActivity.class).setup().get();
		C_Canvas canvas = StartRunner.findCanvas(activity.getWindow().getDecorView());
		// Gives the canvas a 720 by 1280 surface before GameMain is created on it.
		canvas.onSurfaceChanged(null, 720, 1280);
		GameMain game = new GameMain(canvas);
		game.onScreenChanged(canvas.getGraphics(), true);
		return game;
	}

	private static List<String> states() {
		List<String> states = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GameMain")) {
			// Drops the six characters of "state " and keeps the state name.
			if (item.msg.startsWith("state ")) {
				states.add(item.msg.substring(6));
			}
		}
		return states;
	}

	private static void frames(GameMain game, String untilState) throws Exception {
		// Runs at most 300 frames, 10 ms apart, which is about 3 s, and stops early once the state
		// is logged; it never fails by itself, so the assertions after it report a state that
		// never appeared.
		for (int i = 0; i < 300 && !states().contains(untilState); i++) {
			game.processFrame(new InputState());
			Thread.sleep(10);
		}
	}

	@After
	public void close() throws Exception {
		for (ServerSocket host : hosts) {
			host.close();
		}
	}

	@Test
	public void helpStateFollowsDownloadThenHandshake() throws Exception {
		ServerSocket host = host();
		GameMain game = start(host);
		SdkHelper sdk = MainActivity.instance.getSdkHelper();
		// A frame follows each download callback, so every state is logged before the next
		// callback changes it.
		sdk.onDownloadStarted();
		game.processFrame(new InputState());
		sdk.onDownloadIncomplete();
		game.processFrame(new InputState());
		sdk.onFilesAvailable();
		game.processFrame(new InputState());
		// The files are there: the client connects, and the server answers a mode the client
		// does not know.
		Socket socket = host.accept();
		OutputStream out = socket.getOutputStream();
		out.write(new byte[] { 85, 86 });
		out.flush();
		frames(game, "CLIENT_OUTDATED");
		List<String> states = states();
		// The download states are logged first and in order, and the state after the server's
		// answer is the last one.
		assertEquals(states.toString(), "DOWNLOADING_ADDITION", states.get(0));
		assertEquals(states.toString(), "EXCEPTION_ADDITION", states.get(1));
		assertEquals(states.toString(), "CLIENT_OUTDATED", states.get(states.size() - 1));
		socket.close();
	}

	@Test
	public void routesServerMessages() throws Exception {
		ServerSocket first = host();
		GameMain game = start(first);
		MainActivity.instance.getSdkHelper().onFilesAvailable();

		// These two event kinds are kept in the message list and not handled at once, as the size
		// and contains checks show.
		Element2 roll = new Element2(ActionCodes.ACTION_ROLL, ActionCodes.ACTION_ROLL_UP, new BooleanValue(true));
		Element2 gcm = new Element2(ActionCodes.ACTION_GCM, ActionCodes.ACTION_GCMUID, new StringValue("id"));
		game.handleEvent(roll);
		game.handleEvent(gcm);
		assertEquals(2, game.getMessageList().size());
		assertTrue(game.getMessageList().contains(roll) && game.getMessageList().contains(gcm));

		// Billing is turned on only for this one event; finally turns it off again so later tests
		// see it off even if handling throws.
		BillingManager.setEnabled(true);
		try {
			game.handleEvent(new Element2(ActionCodes.encode("TRE"), ActionCodes.encode("TREGKP"), new ValueList().add(new StringValue("key"))));
		} finally {
			BillingManager.setEnabled(false);
		}
		assertTrue(ShadowLog.getLogsForTag("BillingManager").toString().contains("got public key"));

		// The tip's first item, 7, is the id the help barrier reports afterwards; the other items
		// fill the positions the handler reads.
		ValueList tip = new ValueList().add(new IntValue(7)).add(new PGroup()).add(new StringValue("tip")).add(new ValueList()).add(new ChannelSet()).add(new BooleanValue(false));
		game.handleEvent(new Element2(ActionCodes.ACTION_UNDERSCORE_ALL, ActionCodes.ACTION_ADHELP, tip));
		assertEquals(7, HelpBarrier.instance.currentId());
		// Resets the shared barrier so its id does not carry over into other tests.
		HelpBarrier.instance.reset();

		// A new host goes in front of the list: the next connection goes there.
		ServerSocket second = host();
		game.handleEvent(new Element2(ActionCodes.ACTION_UNDERSCORE_ALL, ActionCodes.ACTION_NWHOST, new ValueList().add(new StringValue("socket://" + address(second)))));
		// One frame makes the client connect; accept returns only if that connection went to the
		// second host, and otherwise times out after 5 s and fails the test.
		game.processFrame(new InputState());
		second.accept().close();
	}
}
