/*
 * Wraps the byte array without copying it; a null array means the image is not ready.
 */
package com.ralretro.media;

/**
 * Holder for the bytes of a downloaded image; it is ready once it holds bytes.
 */
public class ImageData {
	private final byte[] data;

	public ImageData(byte[] data) {
		this.data = data;
	}

	public boolean isReady() {
		return data != null;
	}

	public byte[] getData() {
		return data;
	}
}
