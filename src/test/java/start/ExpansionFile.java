package start;

import android.content.Context;
import android.os.Environment;

import com.garranor.BitmapManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Lays the expansion file where the client looks for it (the OBB folder), made from
 * src/main/assets: every file under "assets/" (AssetStreams reads the archive there) and the music
 * under "music/" (the players' paths), stored uncompressed as the players read them in place.
 */
public class ExpansionFile {

	public static File write(Context context) throws IOException {
		// The OBB folder is on the external storage, which the host has only once it is added and
		// mounted.
		File storage = ShadowEnvironment.addExternalDir("storage");
		ShadowEnvironment.setExternalStorageState(storage, Environment.MEDIA_MOUNTED);
		new File(storage, "Android/obb/" + context.getPackageName()).mkdirs();
		// The host's media player decodes nothing: each track of the file plays as one second.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		File file = new File(context.getObbDir(), "main." + BitmapManager.getExpansionVersion() + "." + context.getPackageName() + ".obb");
		file.getParentFile().mkdirs();
		File assets = new File("src/main/assets");
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
		try {
			add(zip, assets, "assets/");
			add(zip, new File(assets, "music"), "music/");
		} finally {
			zip.close();
		}
		return file;
	}

	private static void add(ZipOutputStream zip, File folder, String prefix) throws IOException {
		for (File child : folder.listFiles()) {
			if (child.isDirectory()) {
				add(zip, child, prefix + child.getName() + "/");
				continue;
			}
			byte[] bytes = Files.readAllBytes(child.toPath());
			ZipEntry entry = new ZipEntry(prefix + child.getName());
			CRC32 crc = new CRC32();
			crc.update(bytes);
			entry.setMethod(ZipEntry.STORED);
			entry.setSize(bytes.length);
			entry.setCrc(crc.getValue());
			zip.putNextEntry(entry);
			zip.write(bytes);
			zip.closeEntry();
		}
	}
}
