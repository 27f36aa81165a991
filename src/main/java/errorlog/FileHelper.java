/*
 * Wraps the file operations ErrorLogger needs so that each catches its own exception, prints it
 * and returns null, false or -1 instead of throwing.
 */
package errorlog;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class FileHelper {
	
	/**
	 * Returns null for a null stream, so a failed open in openAppendStream yields a null writer as
	 * well.
	 */
	public DataOutputStream toDataOutputStream(final FileOutputStream outStream) {
		DataOutputStream result = null;
		if (outStream != null) {
			try {
				result = new DataOutputStream(outStream);
			} catch (final Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	public File newFile(final String path) {
		File result = null;
		try {
			result = new File(path);
		} catch (final Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Closing a DataOutputStream also closes the stream it wraps, so the later closeStream call
	 * meets an already closed stream.
	 */
	public void closeWriter(final DataOutputStream writer) {
		try {
			if (writer != null) {
				writer.flush();
				writer.close();
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns whether the file is non-null and exists.
	 */
	public boolean fileExists(final File file) {
		boolean exists = false;
		try {
			if (file != null) {
				if (file.exists()) {
					exists = true;
				}
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
		return exists;
	}
	
	/**
	 * File.length gives 0 for a missing file; a null file throws inside the try and yields -1, and
	 * the cast to int truncates lengths above Integer.MAX_VALUE.
	 */
	public int fileLength(final File file) {
		int len = -1;
		try {
			len = (int)file.length();
		} catch (final Exception e) {
			e.printStackTrace();
			len = -1;
		}
		return len;
	}
	
	public void closeStream(final FileOutputStream stream) {
		try {
			if (stream != null) {
				stream.flush();
				stream.close(); 
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Append mode keeps existing content and creates the file when absent; null is returned for a
	 * null file or when opening fails.
	 */
	public FileOutputStream openAppendStream(final File file) {
		FileOutputStream outStream = null;
		try {
			if (file != null) {
				outStream = new FileOutputStream(file, true);
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
		return outStream;
	}

}
