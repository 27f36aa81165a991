/*
 * Wraps the picture bytes of a camera or gallery result so that the waiting listener can take them
 * from the event.
 */
package android.ident;

/**
 * The encoded bytes (JPEG or PNG) of a picture taken with the camera or picked from the gallery;
 * null when the pick was cancelled or could not be read.
 */
public class ImageResult extends ResultEvent {
	private final byte[] imageData;

	public ImageResult(byte[] imageData) {
		this.imageData = imageData;
	}

	public byte[] getImageData() {
		return imageData;
	}
}
