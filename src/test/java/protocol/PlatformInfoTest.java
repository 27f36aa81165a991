/*
 * Drives PlatformInfo against a ServerSocket on the loopback address, with the test writing and
 * reading the server's side of the line. connect builds the client, sends the two handshake bytes
 * (version, then mode), runs receiveLoop on a daemon thread and waits until the worker is ready.
 * sendFrame and readFrame build and check frames byte by byte. The tests cover traffic in both
 * directions, compression, keep-alives, a bad channel index and the older frame layout.
 */
package protocol;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import Platform.connection.HostListConnection;

import app.BinaryUtil;
import app.codec2.CountingReader;
import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;
import app.event.ActionCodes;
import app.event.ClassWrapper;
import app.event.EventListener;
import app.expr.eval.Element2;
import app.expr.eval.ObjectCodec;
import app.expr.eval.Persistable;
import app.expr.value.IntValue;
import app.expr.value.StringValue;
import app.game.GameMain;
import app.resourcecache.ResourceCache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ProtocolException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.MainActivity;

import tordania.scene.SceneHarness;

/**
 * The multiplexer over a loopback socket, joined as GameMain joins it: HostListConnection, the
 * event channel (ClassWrapper) at index 0 and the file channel (ResourceCache) at index 1, the
 * receive loop on a thread of its own. The test plays the server, framing with the same writer.
 */
@RunWith(RobolectricTestRunner.class)
public class PlatformInfoTest {
	/**
	 * The handshake version that most tests send, and the version the test's own writers and
	 * readers use.
	 */
	private static final byte VERSION = 85;
	private static final int TO = ActionCodes.encode("TEST"), SAY = ActionCodes.encode("SAY");
	/**
	 * 300 characters, long enough that the client sends it compressed while "short" goes plain.
	 */
	private static final String LONG_TEXT = String.join("", Collections.nCopies(60, "line "));

	private final BlockingQueue<Element2> received = new LinkedBlockingQueue<>();
	private ServerSocket server;
	private Socket peer;
	private HostListConnection connection;
	private PlatformInfo worker;
	private ClassWrapper events;
	/**
	 * Written by the receive thread when receiveLoop throws and read by the test thread, hence
	 * volatile.
	 */
	private volatile IOException receiveError;
	private EventListener savedTarget;
	private String savedServer;

	private interface Body {
		void write(VersionedWriter writer) throws IOException;
	}

	@Before
	public void listen() throws Exception {
		// close reattaches the cache to GameMain.instance.worker, so a game must exist before any
		// test runs.
		if (GameMain.instance == null) {
			SceneHarness.start(); // the game's handlers hold the tables the file cache's stores read
		}
		// Port 0 picks a free port, a backlog of 1 is enough for the single client, and the 10 s
		// accept timeout keeps a failed connect from hanging.
		server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		server.setSoTimeout(10000);
		savedTarget = Element2.defaultTarget;
		savedServer = System.getProperty(MainActivity.SERVER_PROPERTY);
	}

	@After
	public void close() throws IOException {
		Element2.defaultTarget = savedTarget;
		// Only a property that was set before is put back; one that was unset keeps this test's
		// address.
		if (savedServer != null) {
			System.setProperty(MainActivity.SERVER_PROPERTY, savedServer);
		}
		// ResourceCache.instance was given to this test's worker as adapter 1, and attaching it to
		// the game's worker at index 1 returns it to the game.
		ResourceCache.instance.attach(GameMain.instance.worker, (byte) 1); // back to the game's channel
		if (connection != null) {
			connection.setMode(0);
		}
		server.close();
	}

	/**
	 * The steps run in this order: start the connection, accept its socket, wait until it is
	 * active, write the handshake, then start receiveLoop and wait for isReady.
	 */
	private void connect(int version, int mode) throws Exception {
		// the server setting goes first in the host list, as the program points at its server
		System.setProperty(MainActivity.SERVER_PROPERTY, "127.0.0.1:" + server.getLocalPort());
		connection = new HostListConnection('T', new String[] { "socket://127.0.0.1:" + server.getLocalPort() });
		events = new ClassWrapper(received::add);
		worker = new PlatformInfo(connection, new MessageAdapter[] { events, ResourceCache.instance }, true);
		connection.start();
		peer = server.accept();
		peer.setSoTimeout(10000);
		while (!connection.isActive()) {
			Thread.sleep(10);
		}
		peer.getOutputStream().write(new byte[] { (byte) version, (byte) mode });
		// An IOException ends the loop and is kept for the bad-index test to inspect. The daemon
		// flag lets the JVM exit while the loop still blocks on the socket.
		Thread receiver = new Thread(() -> {
			try {
				worker.receiveLoop();
			} catch (IOException e) {
				receiveError = e;
			}
		});
		receiver.setDaemon(true);
		receiver.start();
		while (!worker.isReady()) {
			Thread.sleep(10);
		}
		worker.flushAll(false); // waits for the handshake to take both bytes
	}

	/**
	 * Builds one server frame: the adapter index, a varint length that counts the payload plus one
	 * for the flag byte, the compression flag, then the payload.
	 */
	private void sendFrame(int adapter, boolean compress, Body body) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		VersionedWriter writer = new VersionedWriter(bytes, VERSION);
		body.write(writer);
		// The writer's toBytes output goes before the body bytes, which matches readFrame, where
		// readTables runs before the element is read.
		byte[] payload = BinaryUtil.concat(writer.toBytes(), bytes.toByteArray());
		if (compress) {
			payload = Compressor.compress(payload, 3);
		}
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		VersionedWriter out = new VersionedWriter(frame, VERSION);
		out.writeByte(adapter);
		out.writeVarInt(payload.length + 1);
		out.writeBoolean(compress);
		out.writeRaw(payload);
		peer.getOutputStream().write(frame.toByteArray());
	}

	/**
	 * Reads one client frame and decodes its element. The index must be 0 (events), followed by a
	 * varint length. From version 17 the frame's first byte is the compression flag, which must
	 * match compressed. Below version 17 the frame starts straight with the payload.
	 */
	private Element2 readFrame(byte version, boolean compressed) throws IOException {
		CountingReader in = new CountingReader(peer.getInputStream());
		assertEquals(0, in.readByte());
		byte[] frame = new byte[in.readVarInt()];
		new DataInputStream(peer.getInputStream()).readFully(frame);
		if (version >= 17) {
			assertEquals(compressed, frame[0] != 0);
			frame = Arrays.copyOfRange(frame, 1, frame.length);
		}
		VersionedReader reader = new VersionedReader(new ByteArrayInputStream(compressed ? Compressor.decompress(frame) : frame), version);
		reader.readTables();
		return new Element2(reader);
	}

	@Test
	public void eventsAndFilesTravelBothWaysAfterTheHandshake() throws Exception {
		connect(VERSION, 0);
		assertEquals(VERSION, worker.getRemoteVersion());
		assertTrue(worker.isCompatible());

		sendFrame(0, false, w -> new Element2(TO, SAY, new StringValue("hello")).writeFields(w));
		Element2 in = received.poll(5, SECONDS);
		assertEquals(SAY, in.type);
		assertEquals(new StringValue("hello"), in.value);

		events.fire(new Element2(TO, SAY, new IntValue(7)));
		worker.flushAll(false);
		assertEquals(new IntValue(7), readFrame(VERSION, false).value);

		// the cache asks for a file through the server target, as GameMain's ServerTarget sends it
		Element2.defaultTarget = e -> {
			try {
				events.fire(e);
				worker.flushAll(false);
			} catch (IOException ex) {
				throw new IllegalStateException(ex);
			}
		};
		// The nanoTime suffix gives a name that nothing has cached yet, so the first lookup must
		// miss and send a request.
		String name = "note" + System.nanoTime() + ".txt";
		// This miss sends a GETFIL request through Element2.defaultTarget, which here fires it on
		// the event channel and flushes it.
		assertNull(ResourceCache.instance.getResource(name, 0, true));
		Element2 request = readFrame(VERSION, false);
		assertEquals(ActionCodes.ACTION_GETFIL, request.type);
		assertEquals(new StringValue("!" + name), request.value);
		// The answer comes on adapter 1, the cache, as the requested name followed by the encoded
		// object.
		sendFrame(1, false, w -> {
			w.writeString("!" + name);
			ObjectCodec.write(w, new StringValue("contents"));
		});
		Persistable file = null;
		// The reply is handled on the receive thread, so the lookup is retried every 20 ms for up
		// to 5 s.
		for (long end = System.currentTimeMillis() + 5000; file == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
			file = ResourceCache.instance.getResource(name, 0, false);
		}
		assertEquals(new StringValue("contents"), file);
	}

	@Test
	public void serverFramesArePlainOrCompressedAndABadIndexDropsTheLine() throws Exception {
		connect(VERSION, 0);
		peer.getOutputStream().write(-1); // keep-alive
		sendFrame(0, false, w -> new Element2(TO, SAY, new StringValue(LONG_TEXT)).writeFields(w)); // three-byte length
		sendFrame(0, true, w -> new Element2(TO, SAY, new StringValue(LONG_TEXT)).writeFields(w));
		assertEquals(new StringValue(LONG_TEXT), received.poll(5, SECONDS).value);
		assertEquals(new StringValue(LONG_TEXT), received.poll(5, SECONDS).value);

		peer.getOutputStream().write(2); // no adapter has index 2
		for (long end = System.currentTimeMillis() + 5000; receiveError == null && System.currentTimeMillis() < end; ) {
			Thread.sleep(20);
		}
		assertTrue(String.valueOf(receiveError), receiveError instanceof ProtocolException);
		assertFalse(worker.isConnected());
	}

	@Test
	public void clientFramesAreCompressedWhenLongAndIdlenessSendsAKeepAlive() throws Exception {
		connect(VERSION, 0);
		events.fire(new Element2(TO, SAY, new StringValue("short")));
		events.fire(new Element2(TO, SAY, new StringValue(LONG_TEXT)));
		worker.flushAll(false);
		assertEquals(new StringValue("short"), readFrame(VERSION, false).value);
		assertEquals(new StringValue(LONG_TEXT), readFrame(VERSION, true).value);

		// three minutes in the program, with no setter, timed by the wall clock (which the host's
		// shadow clock does not move): the test shortens it
		Field idle = PlatformInfo.class.getDeclaredField("timeoutMillis");
		idle.setAccessible(true);
		idle.setInt(worker, 0);
		Thread.sleep(5);
		worker.flushAll(false);
		// The keep-alive is the single byte 0xFF, read back as -1. It is the same byte the server
		// side sends in the bad-index test.
		assertEquals(-1, new CountingReader(peer.getInputStream()).readByte());
	}

	@Test
	public void belowVersion17FramesCarryNoFlagAndAModeAbove85IsIncompatible() throws Exception {
		// Version 16 is sent with mode 86. The remote version is kept and compatibility is
		// refused, yet frames still flow, in the layout with no compression flag.
		connect(16, 86);
		assertEquals(16, worker.getRemoteVersion());
		assertFalse(worker.isCompatible());
		events.fire(new Element2(TO, SAY, new IntValue(3)));
		worker.flushAll(false);
		assertEquals(new IntValue(3), readFrame((byte) 16, false).value);
	}
}
