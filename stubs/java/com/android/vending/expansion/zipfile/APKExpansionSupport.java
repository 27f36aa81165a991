/*
 * Stand-in for Google Play's APK expansion zip library (com.android.vending.expansion.zipfile),
 * which no Maven repository serves: finds the expansion files (OBB) of the app in its OBB folder
 * and opens them as one ZipResourceFile.
 */
package com.android.vending.expansion.zipfile;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public class APKExpansionSupport {

	/**
	 * Opens main.<mainVersion>.<package>.obb and, when patchVersion is above 0,
	 * patch.<patchVersion>.<package>.obb; entries of the patch file override those of the main
	 * file. Versions whose file is missing are skipped; when neither exists this throws.
	 */
	public static ZipResourceFile getAPKExpansionZipFile(Context context, int mainVersion, int patchVersion) throws IOException {
		// The library builds this folder on external storage, and finds nothing while that is
		// unmounted.
		File obbDir = context.getObbDir();
		String packageName = context.getPackageName();
		ArrayList<File> files = new ArrayList<File>();
		if (mainVersion > 0) {
			File main = new File(obbDir, "main." + mainVersion + "." + packageName + ".obb");
			if (main.isFile()) {
				files.add(main);
			}
		}
		if (patchVersion > 0) {
			File patch = new File(obbDir, "patch." + patchVersion + "." + packageName + ".obb");
			if (patch.isFile()) {
				files.add(patch);
			}
		}
		// The library returns null here instead.
		if (files.isEmpty()) {
			throw new FileNotFoundException("No expansion file in " + obbDir);
		}
		return new ZipResourceFile(files);
	}
}
