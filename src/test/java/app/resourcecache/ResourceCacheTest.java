/*
 * Checks the path of images that the APK lacks. A first ask answers null while the file is fetched
 * from the server; later asks hand back the decoded image. Entries are evicted by a frame clock
 * when unused, reloaded from the disk without a new request, and a missing file gets an answer
 * that does not stall the page. A large deflated entry in the expansion archive must load whole.
 * Each test runs start() first, serve() puts files where the server reads them, and await() polls
 * until one has come. ResourceCache.instance, GameServer.LOG and the static useZipArchives flag
 * are shared by all tests.
 */
package app.resourcecache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import Platform.AssetStreams;
import Platform.Images.DecodedImage;

import app.codec2.VersionedWriter;
import app.expr.eval.ObjectCodec;
import app.game.GameMain;
import app.game.GameSetup;
import app.view.BackgroundWindow;

import com.garranor.BitmapManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.Random;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.MainActivity;

import stubs.server.GameServer;

import stuffs.RunningGame;

/**
 * Images that are not in the APK: asked of the server over its file channel (FILES/GETFIL), kept
 * in memory while they are drawn and in the record stores on the disk after that.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourceCacheTest {

	@Test
	public void anImageFromTheServerIsKeptOnTheDiskAndEvictedWhenUnused() throws Exception {
		// The game must be running and connected before ResourceCache.instance can fetch anything
		// from the server.
		start();
		ResourceCache cache = ResourceCache.instance;
		// Both files are built from the same money.png and differ only in their format byte, so
		// both decode to a width of 32, as checked below.
		serve("remote/coin.png", (byte) 1);
		serve("remote/gem.png", (byte) 0);

		// Neither image is in memory yet, so each first ask answers null and sends a GETFIL
		// request; the images come later.
		assertNull(cache.getImage("remote/coin.png", true));
		assertNull(cache.getImage("remote/gem.png", true));
		DecodedImage coin = await("remote/coin.png");
		DecodedImage gem = await("remote/gem.png");
		assertEquals(32, coin.getX());
		assertTrue(GameServer.LOG.contains("event FILES/GETFIL !remote/coin.png"));

		// Held while drawn each frame; dropped once a frame passes without it and something new
		// was stored.
		Map<?, ?> entries = (Map<?, ?>) GameSetup.get(cache, "entries");
		// Read before the three evictStale calls; the check below shows that each call moves the
		// clock on by exactly one.
		long clock = cache.clock;
		// Two passes with nothing new stored in between: coin must survive them, as the next
		// assert shows.
		cache.evictStale();
		cache.evictStale();
		assertSame(coin, cache.getImage("remote/coin.png", false));
		// Loading an APK image stores a new entry. This is the condition that lets the next pass
		// drop gem, which was not asked for since, while keeping coin, which was.
		cache.getImage("!Style/Win/money.png", false);
		cache.evictStale();
		assertTrue(cache.clock == clock + 3);
		assertFalse(entries.containsKey("remote/gem.png"));
		assertTrue(entries.containsKey("remote/coin.png"));

		// The next time they come from the record stores, without a request.
		GameServer.LOG.clear();
		// With memory emptied, each ask must go past it to the record stores. The log is cleared
		// first so any new request would show.
		entries.clear();
		for (String name : new String[] { "remote/coin.png", "remote/gem.png" }) {
			DecodedImage image = cache.getImage(name, true);
			assertNotNull(name, image);
			assertEquals(32, image.getX());
			assertTrue(image.hasData());
		}
		// Gives a request that might have been sent time to reach the log before the log is
		// checked for GETFIL.
		Thread.sleep(300);
		assertFalse(GameServer.LOG.toString(), GameServer.LOG.toString().contains("GETFIL"));
	}

	@Test
	public void aFileTheServerLacksIsAnsweredAndThePageGoesOn() throws Exception {
		GameMain game = start();
		ResourceCache cache = ResourceCache.instance;
		assertNull(cache.getImage("remote/none.png", true));
		// The answer carries the name and no object: the page waits for nothing and draws none.
		for (int i = 0; i < 100 && cache.getPendingCount() > 0; i++) {
			Thread.sleep(50);
		}
		// One frame lets the page act on the handled answer before the stack is inspected.
		GameSetup.frame();
		assertTrue(GameServer.LOG.contains("event FILES/GETFIL !remote/none.png"));
		Vector<?> screens = (Vector<?>) GameSetup.get(game.world, "stack");
		assertEquals(100, ((BackgroundWindow) screens.lastElement()).isEnabled());
		// The answer carried no object, so no image is stored for the name and a new ask still
		// gives null.
		assertNull(cache.getImage("remote/none.png", true));
	}

	@Test
	public void aLargeImageDeflatedInTheExpansionFileLoadsWhole() throws Exception {
		start();
		// a noise PNG of about 100 KB, deflated in the expansion file as zip tools store it
		BufferedImage noise = new BufferedImage(160, 160, BufferedImage.TYPE_INT_RGB);
		// A fixed seed gives the same noise, and so the same PNG bytes, on every run. Random
		// pixels hardly compress, which keeps the file large.
		Random random = new Random(1);
		for (int i = 0; i < 160 * 160; i++) {
			noise.setRGB(i % 160, i / 160, random.nextInt());
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(noise, "png", png);
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(RunningGame.writeExpansion()));
		// The entry sits under assets/, while the ask below names "!Style/noise.png".
		// ZipOutputStream deflates entries by default.
		zip.putNextEntry(new ZipEntry("assets/Style/noise.png"));
		zip.write(png.toByteArray());
		zip.close();
		// This is a static flag, so it is set only inside the try and always reset in finally,
		// leaving other tests reading from the APK.
		BitmapManager.useZipArchives = true;
		try {
			DecodedImage image = ResourceCache.instance.getImage("!Style/noise.png", true);
			// Comparing with the exact PNG bytes proves that the whole entry was read, not just a
			// first buffer of it.
			assertArrayEquals(png.toByteArray(), image.data);
		} finally {
			BitmapManager.useZipArchives = false;
		}
	}

	private static GameMain start() throws Exception {
		GameMain game = GameSetup.start();
		// The expansion files are there: the client connects and the server opens its first page.
		MainActivity.instance.getSdkHelper().onFilesAvailable();
		// Steps up to 250 frames, 20 ms apart (about 5 s), until the server's first page is on the
		// world. If it never comes, the method still returns and later asserts fail.
		for (int i = 0; i < 250 && game.world.isEmpty(); i++) {
			GameSetup.frame();
			Thread.sleep(20);
		}
		return game;
	}

	/**
	 * Puts an image in the server stand-in's file folder, written as the codec writes it.
	 */
	private static void serve(String name, byte format) throws Exception {
		// The server is kept in a private static field, so it is read by reflection with a null
		// target.
		Field server = GameSetup.class.getDeclaredField("server");
		server.setAccessible(true);
		// The name's folders, such as "remote/", are made under the server's file folder.
		File file = new File((File) GameSetup.get(server.get(null), "fileFolder"), name);
		file.getParentFile().mkdirs();
		InputStream in = AssetStreams.openStream("/Style/Win/money.png");
		// The stream's available() count is taken as the asset's full length and read in one call.
		byte[] png = new byte[in.available()];
		in.read(png);
		in.close();
		DecodedImage image = new DecodedImage(png, 2048, 2048);
		image.setFormat(format);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		VersionedWriter writer = new VersionedWriter(body, GameServer.VERSION);
		ObjectCodec.write(writer, image);
		writer.flush();
		FileOutputStream out = new FileOutputStream(file);
		// The writer's tables go before the body, the same layout wire() uses in WidgetKindsTest.
		out.write(writer.toBytes());
		out.write(body.toByteArray());
		out.close();
	}

	private static DecodedImage await(String name) throws Exception {
		// Polls up to 100 × 50 ms. On failure, the server log is put into the message to show
		// which requests it saw.
		for (int i = 0; i < 100; i++) {
			DecodedImage image = ResourceCache.instance.getImage(name, false);
			if (image != null) {
				return image;
			}
			Thread.sleep(50);
		}
		throw new AssertionError(name + " never came: " + GameServer.LOG);
	}
}
