/*
 * Stand-in for the game server: a plain local server that lets the client run. It is not the real
 * server and holds none of its game logic. It listens on the loopback address at the port a setting
 * gives (first argument or system property kings.server.port), greets each client with the
 * protocol version and mode bytes, then speaks PlatformInfo's framing: [channel byte][varint length]
 * [compressed flag][tables + body], channel 0 carrying events (ClassWrapper) and channel 1 files
 * (ResourceCache). It opens the session's first screen from a page file (second argument or
 * kings.server.page), with it names the icon images of its folder's "smilies" (SMILES), answers
 * the client's file requests (FILES/GETFIL) from a folder (third
 * argument or kings.server.files), a file it lacks with a null object, and logs each event the
 * client sends.
 *
 * Page and folder files hold one object as the client's own codec writes it: the VersionedWriter
 * tables followed by ObjectCodec's bytes (PageWriter writes the first page).
 */
package stubs.server;

import app.codec2.CountingReader;
import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;
import app.event.ActionCodes;
import app.expr.eval.Element2;
import app.expr.eval.ObjectCodec;
import app.expr.eval.Persistable;
import app.expr.eval.ValueList;
import app.expr.value.StringValue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import protocol.Compressor;

public class GameServer implements Runnable {
	/**
	 * The highest version the client reads (PlatformInfo.maxVersion); pages are written for it.
	 */
	public static final byte VERSION = 85;
	public static final byte MODE = 0;
	static final byte EVENT_CHANNEL = 0;
	static final byte FILE_CHANNEL = 1;

	/**
	 * Every line logged, for a client run in the same process to read.
	 */
	public static final List<String> LOG = Collections.synchronizedList(new ArrayList<String>());

	private final ServerSocket serverSocket;
	private final File pageFile;
	private final File fileFolder;

	public GameServer(int port, File pageFile, File fileFolder) throws IOException {
		this.serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		this.pageFile = pageFile;
		this.fileFolder = fileFolder;
	}

	public static void main(String[] args) throws IOException {
		// 8740 is the port of the host in the client's asset conect.conf.
		int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("kings.server.port", "8740"));
		GameServer server = new GameServer(port, new File(args.length > 1 ? args[1] : System.getProperty("kings.server.page", "stubs/server/pages/start.page")),
				new File(args.length > 2 ? args[2] : System.getProperty("kings.server.files", "stubs/server/files")));
		server.run();
	}

	/**
	 * "host:port" of the listening socket, as the client's host list takes it.
	 */
	public String getAddress() {
		return serverSocket.getInetAddress().getHostAddress() + ":" + serverSocket.getLocalPort();
	}

	/**
	 * Serves on a thread of its own; for a client run in the same process.
	 */
	public GameServer startThread() {
		Thread thread = new Thread(this, "GameServer");
		thread.setDaemon(true);
		thread.start();
		return this;
	}

	@Override
	public void run() {
		log("listening on " + getAddress());
		try {
			while (true) {
				Socket socket = serverSocket.accept();
				log("client connected from " + socket.getRemoteSocketAddress());
				Thread session = new Thread(new Session(socket), "GameServer session");
				session.setDaemon(true);
				session.start();
			}
		} catch (IOException e) {
			log("stopped: " + e);
		}
	}

	static void log(String text) {
		LOG.add(text);
		System.out.println("[game server] " + text);
	}

	/**
	 * Reads one object as the codec wrote it: tables, then ObjectCodec's bytes.
	 */
	static Persistable readObject(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			VersionedReader reader = new VersionedReader(in, VERSION);
			reader.readTables();
			return ObjectCodec.read(reader);
		} finally {
			in.close();
		}
	}

	class Session implements Runnable {
		private final Socket socket;
		private OutputStream out;

		Session(Socket socket) {
			this.socket = socket;
		}

		@Override
		public void run() {
			try {
				out = socket.getOutputStream();
				// The client sends no greeting; it waits for these two bytes.
				out.write(new byte[] { VERSION, MODE });
				out.flush();

				sendPage();
				log("opened the first screen from " + pageFile);
				sendIconNames();

				CountingReader in = new CountingReader(socket.getInputStream());
				while (true) {
					byte channel = in.readByte();
					if (channel == -1) {
						log("keep-alive");
						continue;
					}
					int length = in.readVarInt();
					byte[] frame = new byte[length];
					int read = 0;
					while (read < length) {
						int n = in.readCounted(frame, read, length - read);
						if (n < 0) {
							throw new IOException("connection closed inside a message");
						}
						read += n;
					}
					receive(channel, frame);
				}
			} catch (IOException e) {
				log("client gone: " + e);
			} finally {
				try {
					socket.close();
				} catch (IOException e) {
				}
			}
		}

		private void receive(byte channel, byte[] frame) throws IOException {
			byte[] payload = new byte[frame.length - 1];
			System.arraycopy(frame, 1, payload, 0, payload.length);
			if (frame[0] != 0) {
				payload = Compressor.decompress(payload);
			}
			VersionedReader reader = new VersionedReader(new ByteArrayInputStream(payload), VERSION);
			reader.readTables();
			if (channel != EVENT_CHANNEL) {
				log("channel " + channel + ": " + payload.length + " bytes");
				return;
			}
			Element2 event = new Element2(reader);
			log("event " + ActionCodes.decode(event.code) + "/" + ActionCodes.decode(event.type) + " " + event.value);
			if (event.code == ActionCodes.ACTION_FILES && event.type == ActionCodes.ACTION_GETFIL && event.value instanceof StringValue) {
				sendFile(((StringValue) event.value).value);
			}
		}

		/**
		 * Opens the page as the file holds it, tables and object's bytes, behind the event's code
		 * and type: the client reads a map widget (PageWriter's MapWidget) that its own MapScreen
		 * could not write again.
		 */
		private void sendPage() throws IOException {
			byte[] stored = Files.readAllBytes(pageFile.toPath());
			ByteArrayInputStream in = new ByteArrayInputStream(stored);
			new VersionedReader(in, VERSION).readTables();
			int tables = stored.length - in.available();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			VersionedWriter writer = new VersionedWriter(body, VERSION);
			writer.writeInt(ActionCodes.ACTION_UNDERSCORE_ALL);
			writer.writeInt(ActionCodes.ACTION_ADDDIL);
			writer.writeRaw(Arrays.copyOfRange(stored, tables, stored.length));
			writer.flush();
			send(EVENT_CHANNEL, Arrays.copyOf(stored, tables), body.toByteArray());
		}

		/**
		 * The icons that the characters from U+F5A1 on stand for: the images in the folder's
		 * "smilies", in the order of their names. Nothing is sent when there are none.
		 */
		private void sendIconNames() throws IOException {
			String[] icons = new File(fileFolder, "smilies").list();
			if (icons == null || icons.length == 0) {
				return;
			}
			Arrays.sort(icons);
			ValueList names = new ValueList();
			for (String icon : icons) {
				names.addString("smilies/" + icon);
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			VersionedWriter writer = new VersionedWriter(body, VERSION);
			writer.writeInt(ActionCodes.ACTION_UNDERSCORE_ALL);
			writer.writeInt(ActionCodes.ACTION_SMILES);
			ObjectCodec.write(writer, names);
			writer.flush();
			send(EVENT_CHANNEL, writer.toBytes(), body.toByteArray());
			log("sent the icon names " + names);
		}

		/**
		 * The request names the file as "!name"; the answer repeats that name before the object,
		 * which is null for a file the folder does not have (the client stops waiting for it).
		 */
		private void sendFile(String requested) throws IOException {
			File file = new File(fileFolder, requested.substring(1));
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			VersionedWriter writer = new VersionedWriter(body, VERSION);
			writer.writeString(requested);
			ObjectCodec.write(writer, file.isFile() ? readObject(file) : null);
			writer.flush();
			send(FILE_CHANNEL, writer.toBytes(), body.toByteArray());
			log((file.isFile() ? "sent file " : "no file, sent null for ") + file);
		}

		/**
		 * One frame, uncompressed: channel, length, the flag, the tables and the body.
		 */
		private synchronized void send(byte channel, byte[] tables, byte[] body) throws IOException {
			ByteArrayOutputStream frame = new ByteArrayOutputStream();
			VersionedWriter writer = new VersionedWriter(frame, VERSION);
			writer.writeByte(channel);
			writer.writeVarInt(tables.length + body.length + 1);
			writer.writeBoolean(false);
			writer.writeRaw(tables);
			writer.writeRaw(body);
			writer.flush();
			out.write(frame.toByteArray());
			out.flush();
		}
	}
}
