/*
 * Stand-in for Google Play's APK expansion zip library (com.android.vending.expansion.zipfile),
 * which no Maven repository serves: reads entries of one or more zip files (the expansion files)
 * by path, as streams through java.util.zip, and, for entries stored without compression, as file
 * descriptors over the entry's bytes inside the zip.
 */
package com.android.vending.expansion.zipfile;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipResourceFile {
	private final List<File> files;

	/**
	 * Takes all files at once, patch last; the library's constructor takes one path and
	 * addPatchFile adds each patch.
	 */
	ZipResourceFile(List<File> files) {
		this.files = files;
	}

	/**
	 * The entry from the last file that holds the path, or null when none does.
	 */
	public InputStream getInputStream(String path) throws IOException {
		for (int i = files.size() - 1; i >= 0; i--) {
			// Each call opens and searches the zips again; the library reads every central
			// directory once, as a file is added, and looks paths up in that index.
			final ZipFile zip = new ZipFile(files.get(i));
			ZipEntry entry = zip.getEntry(path);
			if (entry != null) {
				// Closing this stream also closes the zip; the library keeps its zip files open.
				return new java.io.FilterInputStream(zip.getInputStream(entry)) {
					@Override
					public void close() throws IOException {
						super.close();
						zip.close();
					}
				};
			}
			zip.close();
		}
		return null;
	}

	/**
	 * Only entries stored without compression can be read in place; for others, and for paths
	 * not found, this returns null.
	 */
	public AssetFileDescriptor getAssetFileDescriptor(String path) {
		for (int i = files.size() - 1; i >= 0; i--) {
			File file = files.get(i);
			try {
				ZipFile zip = new ZipFile(file);
				ZipEntry entry;
				try {
					entry = zip.getEntry(path);
				} finally {
					zip.close();
				}
				if (entry == null) {
					continue;
				}
				if (entry.getMethod() != ZipEntry.STORED) {
					return null;
				}
				long offset = findDataOffset(file, path);
				if (offset < 0) {
					return null;
				}
				ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
				return new AssetFileDescriptor(descriptor, offset, entry.getSize());
			} catch (IOException e) {
				return null;
			}
		}
		return null;
	}

	/**
	 * Walks the central directory to the entry's local header and returns where its data starts.
	 */
	private static long findDataOffset(File file, String path) throws IOException {
		RandomAccessFile raf = new RandomAccessFile(file, "r");
		try {
			long length = raf.length();
			// The end-of-central-directory record (22 bytes) may be followed by a comment of up to
			// 65535 bytes.
			long end = -1;
			for (long pos = length - 22; pos >= Math.max(0, length - 22 - 65535); pos--) {
				raf.seek(pos);
				if (readInt(raf) == 0x06054b50) {
					end = pos;
					break;
				}
			}
			if (end < 0) {
				return -1;
			}
			raf.seek(end + 10);
			int entries = readShort(raf);
			raf.seek(end + 16);
			long directory = readInt(raf) & 0xffffffffL;
			raf.seek(directory);
			for (int i = 0; i < entries; i++) {
				if (readInt(raf) != 0x02014b50) {
					return -1;
				}
				raf.skipBytes(24);
				int nameLength = readShort(raf);
				int extraLength = readShort(raf);
				int commentLength = readShort(raf);
				raf.skipBytes(8);
				long localHeader = readInt(raf) & 0xffffffffL;
				byte[] name = new byte[nameLength];
				raf.readFully(name);
				raf.skipBytes(extraLength + commentLength);
				if (path.equals(new String(name, "UTF-8"))) {
					raf.seek(localHeader + 26);
					int localNameLength = readShort(raf);
					int localExtraLength = readShort(raf);
					return localHeader + 30 + localNameLength + localExtraLength;
				}
			}
			return -1;
		} finally {
			raf.close();
		}
	}

	private static int readShort(RandomAccessFile raf) throws IOException {
		int low = raf.read();
		int high = raf.read();
		return (high << 8) | low;
	}

	private static int readInt(RandomAccessFile raf) throws IOException {
		int low = readShort(raf);
		int high = readShort(raf);
		return (high << 16) | low;
	}
}
