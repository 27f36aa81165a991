/*
 * Allocates bitmaps, byte arrays and direct buffers, and loads ETC1 textures, retrying after
 * OutOfMemoryError. Every retry loop shares one static MemoryAllocator: it asks it to free twice
 * the estimated size, runs a garbage collection from the fifth attempt, and stops after six
 * failures. Texture and data files come either from raw resources or from an APK expansion zip
 * opened lazily under a "data" folder. That zip is opened with the Context given to setContext, so
 * setContext has to run before any expansion-file read.
 */
package com.garranor;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.opengl.ETC1Util;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.microedition.khronos.opengles.GL10;

import errorlog.ErrorFile;

public class BitmapManager {
	private static MemoryAllocator memoryAllocator = new MemoryAllocator();
	
	/**
	 * Chooses between the expansion zip and a raw resource in loadEtcTextureArchive.
	 */
	public static boolean useZipArchives = true;
	public static boolean useEtc1Textures = true;

	private static Context context;
	/**
	 * Opened on first use by getExpansionFile2 and cached for later reads.
	 */
	private static com.android.vending.expansion.zipfile.ZipResourceFile expansionFile = null;
	/**
	 * Passed as the main version, with the patch version below, when the expansion zip is opened.
	 */
	private static int expansionVersion = 32;
    private static int expansionPatchVersion = 0;
    
	public static int getExpansionVersion() {
		return expansionVersion;
	}

	/**
	 * whether to retry after an OOM by freeing external memory
	 */
	private static boolean retryOnOutOfMemory = true;

	/**
	 * Goes through getExpansionFile2, so the first call opens the zip and later calls reuse it.
	 */
	public static AssetFileDescriptor getAssetFileDescriptor(String path) {
		expansionFile = getExpansionFile2();
		return expansionFile.getAssetFileDescriptor(path);
	}

	public static Bitmap createBitmap(int width, int height, Bitmap.Config txtFormat) {
		Bitmap b = null;
		try {
			b = Bitmap.createBitmap(width, height, txtFormat);
		}
		catch (OutOfMemoryError e) {
			Log.e("BitmapManager", "Not enough memory to create bitmap " + width + "x" + height);
			int failCount = 0;
			long memNeeded = 4;
			if(retryOnOutOfMemory) {
				if(txtFormat != null && txtFormat == Bitmap.Config.ARGB_4444) {
					memNeeded = 2;
				}
				
				// Uses 4 bytes per pixel, or 2 for ARGB_4444. For example, a 256x256 ARGB_8888
				// bitmap needs 262144 bytes, so each retry asks the allocator to free 524288.
				memNeeded *= width * height;
				
				// Makes up to six more attempts. If all fail, or retries are disabled, b stays
				// null and null is returned.
				while(failCount < 6 && b == null) {
					memoryAllocator.freeExternalMemory(memNeeded+memNeeded);
					gcIfNeeded(failCount);
					try {
						b = Bitmap.createBitmap(width, height, txtFormat);
					}
					catch(OutOfMemoryError e2) {
						failCount++;
					}
				}
				
				if(failCount >= 6 && b == null) {
					ErrorFile.logger.logError("BitmapManager failed at createBitmap " + failCount + " " + b + " " + memNeeded);
					Log.e("BitmapManager", "BitmapManager failed at createBitmap " + failCount + " " + b + " " + memNeeded);
				}
			}
		}
		return b;
	}

	/**
	 * Reads the whole stream into memory and then decodes it through decodeByteArray. Returns null
	 * for a null stream or when nothing was read.
	 */
	public static Bitmap decodeStream(InputStream is, Rect outPadding, BitmapFactory.Options opts) {
			byte[] data = null;
		int size = 0;
	if(is==null) {
		return null;
	}else{
		try {
			// available() is only an initial size estimate; the stream is read to its end below.
			size = is.available();
			try {
				data = new byte[size];
			}
			catch(OutOfMemoryError e) {
				int failCount = 0;
				if(retryOnOutOfMemory) {
					
					while(failCount < 6 && data == null) {
						memoryAllocator.freeExternalMemory(size+size);
						gcIfNeeded(failCount);
						try {
							data = new byte[size];
						}
						catch(OutOfMemoryError e2) {
							failCount++;
						}
					}
					
					if(failCount >= 6 && data == null) {
						ErrorFile.logger.logError("BitmapManager failed at decodeStream " + failCount + " " + data + " " + size);
						Log.e("BitmapManager", "BitmapManager failed at decodeStream " + failCount + " " + data + " " + size);
					}
				}
			}

			// First fills the array sized by the estimate. The loop stops early at end of stream,
			// and size is trimmed to the bytes actually read.
			int total = 0;
			int count;
			while(total < size && (count = is.read(data, total, size - total)) != -1) {
				total += count;
			}
			size = total;
			ByteArrayOutputStream bos = null;
			// Bytes beyond the estimate are appended in 5 KiB chunks. For example, available() of
			// 4096 on a 10000-byte stream reads 4096 first, then chunks of 5120 and 784, giving
			// size 10000. bos is created only when extra bytes exist, so an exact estimate keeps
			// the first array.
			byte[] chunk = new byte[5 * 1024];
			while((count = is.read(chunk)) != -1) {
				if(bos == null) {
					bos = new ByteArrayOutputStream();
					bos.write(data, 0, size);
				}
				bos.write(chunk, 0, count);
			}
			if(bos != null) {
				data = bos.toByteArray();
				size = data.length;
			}
		}
		catch(Exception e) {
			e.printStackTrace();
			ErrorFile.logger.logException(e);
		}
	}
		return decodeByteArray(data, 0, size, opts);
	}

	/**
	 * Returns null without decoding when data is null or length is zero. On OOM it retries using
	 * the full array length as the size estimate, even when only a slice is decoded.
	 */
	public static Bitmap decodeByteArray(byte[] data, int offset, int length, BitmapFactory.Options opts) {
		Bitmap b=null;
		if(data==null || length==0) return b;
		try {
			b = BitmapFactory.decodeByteArray(data, offset, length, opts);
		}
		catch(OutOfMemoryError e) {
			Log.e("BitmapManager", "Not enough memory to create bitmap from array " + data);
			int failCount = 0;
			long memNeeded = data.length;
			if(retryOnOutOfMemory) {
				while(failCount < 6 && b == null) {
					memoryAllocator.freeExternalMemory(memNeeded+memNeeded);
					gcIfNeeded(failCount);
					try {
						b = BitmapFactory.decodeByteArray(data, offset, length, opts);
					}
					catch(OutOfMemoryError e2) {
						failCount++;
					}
				}

				if(failCount >= 6 && b == null) {
					ErrorFile.logger.logError("BitmapManager failed at decodeByteArray " + failCount + " " + b + " " + memNeeded);
					Log.e("BitmapManager", "BitmapManager failed at decodeByteArray " + failCount + " " + b + " " + memNeeded);
				}
			}
		}

		
		return b;
	}

	/**
	 * Direct buffers are allocated outside the Java heap. On OOM, the same free-and-retry loop
	 * runs with the requested size.
	 */
	public static java.nio.ByteBuffer allocateBuffer(int size) {

		java.nio.ByteBuffer buffer = null;
		try {
			buffer = ByteBuffer.allocateDirect(size);
		}
		catch(OutOfMemoryError e) {
			Log.e("BitmapManager", "Not enough memory to allocate buffer " + size);
			int failCount = 0;

			if(retryOnOutOfMemory) {
				while(failCount < 6 && buffer == null) {
					memoryAllocator.freeExternalMemory(size + size);
					gcIfNeeded(failCount);
					try {
						buffer = ByteBuffer.allocateDirect(size);
					}
					catch(OutOfMemoryError e2) {
						failCount++;
					}
				}

				if(failCount >= 6 && buffer == null) {
					ErrorFile.logger.logError("BitmapManager failed at decodeByteArray " + failCount + " " + buffer + " " + size);
					Log.e("BitmapManager", "BitmapManager failed at decodeByteArray " + failCount + " " + buffer + " " + size);
				}
			}
		}

		return buffer;
	}

	public static void setContext(Context c) {
		context = c;
	}

	/**
	 * A recycled bitmap must not be drawn or read afterwards.
	 */
	public static void recycleBitmap(Bitmap b) {
		b.recycle();
	}

	/**
	 * Uploads one ETC1 texture into the GL texture named by id, from either the expansion zip or a
	 * raw resource. getIdentifier with null type and package needs the full resource name, so
	 * prefix has to supply that part.
	 */
	public static void loadEtcTexture(String prefix, String filename, int id, Resources r, boolean checkZipFile) {
		// Fallback estimate used for freeing memory if the OOM happens before available() has been
		// read.
		long available = 3 * 1024 * 1024;
		InputStream is = null;

		try {
			if(checkZipFile) {
				is = openDataFile(filename+".pkm");
			}
			else {
				is = r.openRawResource(r.getIdentifier(prefix + filename, null, null));
			}
			available = is.available();

			ETC1Util.loadTexture(GL10.GL_TEXTURE_2D, id, 0, GL10.GL_RGB, GL10.GL_UNSIGNED_BYTE, is);
		}
		catch(OutOfMemoryError e) {
			Log.e("BitmapManager", "Not enough memory to create etc bitmap " + filename);
			int failCount = 0;
			long memNeeded = available;
			if(retryOnOutOfMemory) {
				// Loops until six failures or a drained stream.
				while(failCount < 6) {
					memoryAllocator.freeExternalMemory(available+available);
					gcIfNeeded(failCount);

					try {
						if(is != null) {
							memNeeded = is.available();
							// a drained stream means the texture has been loaded
							if(memNeeded == 0) {
								break;
							}

							is.close();
						}
						// Reopens the same source as the first attempt, since the failed load may
						// have consumed part of the stream.
						if(checkZipFile) {
							is = openDataFile(filename+".pkm");
						}
						else {
							is = r.openRawResource(r.getIdentifier(prefix + filename, null, null));
						}

						ETC1Util.loadTexture(GL10.GL_TEXTURE_2D, id, 0, GL10.GL_RGB, GL10.GL_UNSIGNED_BYTE, is);

						// After a successful load the loop does not exit at once. The next pass
						// frees memory again and then breaks on the drained stream.
						memNeeded = is.available();
					}
					catch(OutOfMemoryError e2) {
						failCount++;
					}
					catch(IOException e2) {
						e2.printStackTrace();
						ErrorFile.logger.logException(e2);
						failCount++;
					}
				}

				// The error is logged only when retries ran out and the stream still held unread
				// bytes.
				if(failCount >= 6 && memNeeded > 0) {
					ErrorFile.logger.logError("BitmapManager: Error loading ETC1 texture. Filename: " + filename);
					Log.e("BitmapManager", "BitmapManager: Error loading ETC1 texture. Filename: " + filename);
				}
			}
		}
		catch(Exception e) {
			Log.e("BitmapManager", "BitmapManager: Error loading ETC1 texture. Filename: " + filename);
			ErrorFile.logger.logError("BitmapManager: Error loading ETC1 texture. Filename: " + filename);
			e.printStackTrace(); 
			ErrorFile.logger.logException(e);
		}
		finally {
			// Closes whichever stream is current, including one reopened inside the retry loop.
			try {
				if(is != null)
					is.close();
			}
			catch(IOException e2) {
				Log.e("BitmapManager", "CompressedMaterial: Stream not closed");
				ErrorFile.logger.logException(e2);
			}
		}
	}

	/**
	 * Scans a zip of ETC1 textures and loads each entry whose name is a key of idHashMap, using
	 * the mapped Integer as the GL texture id. Entries not in the map are skipped.
	 */
	public static void loadEtcTextureArchive(String prefix, String filename, Resources r, HashMap idHashMap) {
		ZipInputStream zis = null;
		InputStream is = null;
		ByteArrayInputStream bis = null;
		ByteArrayOutputStream bos = null;

		// Doubles as the per-read byte count below. After an OOM, memNeeded is therefore the last
		// chunk length, -1 at an entry's end, or this 3 MiB default if no read happened.
		long bytesAllocated = 3 * 1024 * 1024;

		try {
			if(useZipArchives) {
				is = openDataFile(filename+".zip");
				zis = new ZipInputStream(is);
			}
			else {
				zis = new ZipInputStream(r.openRawResource(r.getIdentifier(prefix + filename, null, null)));
			}

			ZipEntry ze;

			long t1 = System.currentTimeMillis();
			while((ze = zis.getNextEntry()) != null) {
				if(idHashMap.containsKey(ze.getName())) {
					// Each matching entry is copied whole into a byte array and handed to ETC1Util
					// through a ByteArrayInputStream.
					bos = new ByteArrayOutputStream();
					byte[] buffer = new byte[5 * 1024];
					while((bytesAllocated = zis.read(buffer)) != -1) {
						bos.write(buffer, 0, (int)bytesAllocated);
					}

					buffer = bos.toByteArray();
					bis = new ByteArrayInputStream(buffer);

					long t2 = System.currentTimeMillis();

					ETC1Util.loadTexture(GL10.GL_TEXTURE_2D, ((Integer)idHashMap.get(ze.getName())).intValue(), 0, GL10.GL_RGB, GL10.GL_UNSIGNED_BYTE, bis);
				}
			}
		}
		catch(OutOfMemoryError e) {
			Log.e("BitmapManager", "Not enough memory to create archieved bitmap " + filename);
			int failCount = 0;
			long memNeeded = bytesAllocated;

			if(retryOnOutOfMemory) {
				// Frees memory a bounded number of times; the archive is not reloaded here.
				while(failCount < 6) {
					memoryAllocator.freeExternalMemory(memNeeded+memNeeded);
					gcIfNeeded(failCount);
					failCount++;
				}
			}
		}
		catch(Exception ze) {
			ze.printStackTrace();
			ErrorFile.logger.logException(ze); 
		}
		finally {
			try {
				// Only the last entry's bis and bos are still referenced here. Closing zis also
				// closes the expansion stream it wraps.
				if(zis != null)
					zis.close();

				if(bis != null)
					bis.close();

				if(bos != null)
					bos.close();
			}
			catch(IOException _ze) {
				Log.e("BitmapManager", "CompressedMaterial: Stream not closed");
				ErrorFile.logger.logException(_ze);
			}
		}
	}

	/**
	 * Opens the expansion zip once, using the static context and versions. On failure it logs and
	 * returns null, and expansionFile stays null so the next call tries again.
	 */
	private static com.android.vending.expansion.zipfile.ZipResourceFile getExpansionFile2() {
		com.android.vending.expansion.zipfile.ZipResourceFile a = null;

		try {
			if(expansionFile == null)
				expansionFile = com.android.vending.expansion.zipfile.APKExpansionSupport.getAPKExpansionZipFile(context, expansionVersion, expansionPatchVersion);
			
			a = expansionFile;
		}
		catch(Exception e) {
			Log.e("error", "getExpansionFile() failed " + expansionFile + ", context " + context + ", versions " + expansionVersion + expansionPatchVersion);
		}

		return a;
	}

	/**
	 * Returns null after logging if the zip can't be opened or gives no stream for filename.
	 */
	public static InputStream getExpansionFileInputStream(String filename) {
		InputStream str = null;
		try {
			expansionFile = getExpansionFile2();
			str = expansionFile.getInputStream(filename);
		}
		catch(Exception e) {
			Log.e("error", "getExpansionFileInputStream failed " + expansionFile + " stream " + str + " file " + filename);
		}

		if(str == null)
			Log.e("error", "getExpansionFileInputStream stream null " + expansionFile + " stream " + str + " file " + filename);

		return str;
	}

	/**
	 * Skips the costly full collection on early retries. Only failCount 4 and 5 call System.gc,
	 * which means only the last two retries collect.
	 */
	private static void gcIfNeeded(int failCount)
	{
		if (failCount >= 4)
			System.gc();
	}

	/**
	 * Data files live under a "data" folder in the zip. For example, "tex.pkm" becomes
	 * "data/tex.pkm" where the separator is "/".
	 */
	private static InputStream openDataFile(String filename) {
		return getExpansionFileInputStream("data" + File.separator + filename);
	}
}
