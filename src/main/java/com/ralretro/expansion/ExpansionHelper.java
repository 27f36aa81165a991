/*
 * Lists the expected expansion files and builds each one's path in the app's OBB directory. The
 * delivery check succeeds only when every listed file exists as a regular file.
 */
package com.ralretro.expansion;

import android.content.Context;

import com.garranor.BitmapManager;

import java.io.File;

/**
 * The expansion files the game needs, and where they lie on the device. Their size is not known
 * to the client; ValidateExpansionTask checks the archive's entries instead.
 */
public class ExpansionHelper {
    static final ExpansionFileInfo[] files = {
            new ExpansionFileInfo(true, BitmapManager.getExpansionVersion(), 0L)
    };

    static File getExpansionFile(Context context, ExpansionFileInfo info) {
        // Example: a main file of version 3 gives main.3.<package name>.obb in the OBB directory.
        return new File(context.getObbDir(), (info.isMain ? "main." : "patch.") + info.fileVersion + "."
                + context.getPackageName() + ".obb");
    }

    static boolean expansionFilesDelivered(Context context) {
        for (ExpansionFileInfo info : files) {
            if (!getExpansionFile(context, info).isFile()) {
                return false;
            }
        }
        return true;
    }
}
