/*
 * Keeps one decoded picture in a static field shared by every caller: openStream replaces it and
 * getBuffer hands it out as a Persistable.
 */
package Platform.service;

import Platform.Images.DecodedImage;
import app.expr.eval.Persistable;

/**
 * Holds the last picture taken with the camera or picked from the gallery. The resource cache
 * hands it out under the name "!!Camera".
 */
public class FileStreamHandler {
	/**
	 * Static, so the picture outlives any screen, and each new openStream drops the one before it.
	 */
	private static DecodedImage buffer = null;

	/**
	 * Decodes the picture, scaled down until it fits maxWidth x maxHeight, and keeps it as the
	 * camera buffer in place of the previous one.
	 */
	public static void openStream(byte[] data, int maxWidth, int maxHeight) {
		buffer = new DecodedImage(data, maxWidth, maxHeight);
	}

	/**
	 * Null until a picture has been taken.
	 */
	public static Persistable getBuffer() {
		return buffer;
	}
}
