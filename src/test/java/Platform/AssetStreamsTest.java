/*
 * Checks where AssetStreams.openStream reads a path from. The test writes an expansion archive
 * with other bytes for the font and the splash, then starts the activity. It expects the archive's
 * font, the app's own splash, null for an unknown path, and the app's font once
 * BitmapManager.useZipArchives is off.
 */
package Platform;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import com.garranor.BitmapManager;
import com.ralretro.kings_ru.PolarActivity;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stuffs.RunningGame;

@RunWith(RobolectricTestRunner.class)
public class AssetStreamsTest {

	@Test
	public void pathsComeFromTheExpansionFileUnlessListedOrArchivesAreOff() throws Exception {
		// The app's own asset bytes are read from the source tree to compare against.
		byte[] font = Files.readAllBytes(new File("src/main/assets/fonts/regular.otf").toPath());
		byte[] splash = Files.readAllBytes(new File("src/main/assets/fenix.jpg").toPath());
		RunningGame.writeExpansion("assets/fonts/regular.otf", "from the expansion".getBytes(), "assets/fenix.jpg", "other splash".getBytes());
		Robolectric.buildActivity(PolarActivity.class).setup();

		assertArrayEquals("from the expansion".getBytes(), read(AssetStreams.openStream("/fonts/regular.otf")));
		// A listed path (the splash, shown before the expansion file is there) comes from the app.
		assertArrayEquals(splash, read(AssetStreams.openStream("/fenix.jpg")));
		assertNull(AssetStreams.openStream("/no/such.png"));
		BitmapManager.useZipArchives = false;
		try {
			assertArrayEquals(font, read(AssetStreams.openStream("/fonts/regular.otf")));
		} finally {
			// The finally restores the static flag, so later tests in the same JVM still read from
			// archives.
			BitmapManager.useZipArchives = true;
		}
	}

	/**
	 * Reads the whole stream and closes it even when reading throws; a null stream ends in
	 * NullPointerException.
	 */
	private static byte[] read(InputStream in) throws Exception {
		try {
			return in.readAllBytes();
		} finally {
			in.close();
		}
	}
}
