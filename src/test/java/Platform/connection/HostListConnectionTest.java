/*
 * Drives HostListConnection against local server sockets. The hosts in a list are tried in order
 * until one accepts, and the working host is saved first in an ObjectStore for later starts. A
 * list with no live host ends failed. A server that closes during the handshake makes
 * PlatformInfo's receive loop throw and the connection drop. await polls the connection's thread
 * field, which the test reads as the end of the connect attempt.
 */
package Platform.connection;

import Platform.cache.ObjectStore;
import Platform.cache.SignedFileCache;

import app.event.ClassWrapper;
import app.expr.eval.ValueList;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import protocol.MessageAdapter;
import protocol.PlatformInfo;
import start.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class HostListConnectionTest {

	/** The host list is saved in the app's files, as C_Canvas sets them up at the start. */
	@Before
	public void setUp() {
		SignedFileCache.setContext(RuntimeEnvironment.getApplication());
	}

	private static String host(ServerSocket socket) {
		return "socket://" + socket.getInetAddress().getHostAddress() + ":" + socket.getLocalPort();
	}

	private static ServerSocket listen() throws IOException {
		// Port 0 lets the system pick a free port on loopback, and the 5 s accept timeout makes
		// accept throw instead of hanging when no connection comes.
		ServerSocket socket = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		socket.setSoTimeout(5000);
		return socket;
	}

	private static void await(HostListConnection connection) throws InterruptedException {
		// Waits at most 500 × 10 ms = 5 s for thread to become null; on timeout it returns quietly
		// and the asserts fail.
		for (int i = 0; i < 500 && connection.thread != null; i++) {
			Thread.sleep(10);
		}
	}

	@Test
	public void triesHostsInTurnAndKeepsTheOneThatAnswered() throws Exception {
		// LayersPageTest sets this property to its server's address, so clearing it keeps that
		// address out of these tests.
		System.clearProperty(MainActivity.SERVER_PROPERTY);
		ServerSocket dead = listen();
		String deadHost = host(dead);
		// The port is closed at once, so connecting to deadHost is refused.
		dead.close();
		ServerSocket live = listen();
		HostListConnection connection = new HostListConnection('R', new String[] { deadHost, host(live) });
		connection.start();
		// Accepting and closing the one connection is enough for the attempt to count as answered.
		live.accept().close();
		await(connection);
		assertTrue(connection.isActive());
		assertFalse(connection.isFailed());
		// The host that failed went to the end; the order is kept for the next start.
		ValueList saved = (ValueList) new ObjectStore("CONN1R", PlatformInfo.maxVersion()).load("GG");
		assertEquals(host(live), saved.getStringValue(0));
		assertEquals(deadHost, saved.getStringValue(1));
		live.close();

		// A list holding only the closed port must end failed and never active.
		HostListConnection none = new HostListConnection('S', new String[] { deadHost });
		none.start();
		await(none);
		assertTrue(none.isFailed());
		assertFalse(none.isActive());
	}

	@Test
	public void serverHangingUpInTheHandshakeResetsTheLink() throws Exception {
		System.clearProperty(MainActivity.SERVER_PROPERTY);
		ServerSocket server = listen();
		HostListConnection connection = new HostListConnection('H', new String[] { host(server) });
		// The one-element array lets the anonymous listener count closes from inside it.
		final int[] closed = { 0 };
		connection.listener = new ConnectionListener() {
			@Override
			public void onConnectionClosed() {
				closed[0]++;
			}
		};
		PlatformInfo worker = new PlatformInfo(connection, new MessageAdapter[] { new ClassWrapper(event -> { }) }, true);
		connection.start();
		Socket socket = server.accept();
		await(connection);
		// Closes counted while connecting are reset, so only those after the hang-up count.
		closed[0] = 0;
		// No version and mode bytes: the server hangs up.
		socket.close();
		try {
			// receiveLoop runs on the test thread and must throw IOException when the stream ends
			// before the handshake bytes.
			worker.receiveLoop();
			fail("the handshake read past the end of the stream");
		} catch (IOException e) {
		}
		assertFalse(worker.isReady());
		assertFalse(connection.isActive());
		assertTrue(closed[0] > 0);
		server.close();
	}
}
