/*
 * Locates the error log on external storage and lets callers fetch it once: readAndDeleteErrorFile
 * returns its bytes and removes it, so the next logger write starts a fresh file. Both static
 * fields refer to the same ErrorLogger.
 */
package errorlog;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;

public class ErrorFile {
	public static final ErrorLogger logger = new ErrorLogger();
	public static final ErrorLogger instance = logger;

	private static String fileNamePrefix = "GOKRU";
	
	static public String errorFilePath() {
		// With the default prefix the path ends in GOKRUError.txt; the logger re-resolves this
		// path on every write, so setFileNamePrefix changes both later writes and later reads.
		return Environment.getExternalStorageDirectory().getPath() + File.separator + fileNamePrefix + "Error.txt";
	}
	
	public static void setFileNamePrefix(String prefix) {
		fileNamePrefix = prefix;
	}

	public static byte[] readAndDeleteErrorFile() {
		// Stays null when no file exists or the stream cannot be opened.
		byte[] result = null;
		final File errorFile = new File(errorFilePath());
		if (errorFile.exists()) {
			try {
				final FileInputStream fis = new FileInputStream(errorFile);
				try {
					result = new byte[fis.available()];
					//noinspection ResultOfMethodCallIgnored
					fis.read(result);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					try {
						fis.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					// The delete sits in finally, so the file is removed even when reading failed.
					errorFile.delete();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}
	
}
