/*
 * Runs through AsyncTask. doInBackground opens each expansion file as a zip and streams every
 * entry to its end. onPostExecute, on the UI thread, stores the outcome in the manager.
 */
package com.ralretro.expansion;

import android.os.AsyncTask;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import tordania.core.AppContext;

/**
 * Reads every entry of the expansion files in the background; reading checks each entry's CRC.
 * A damaged file reports the download as incomplete.
 */
class ValidateExpansionTask extends AsyncTask<Object, Void, Boolean> {
    private final ExpansionManager manager;

    ValidateExpansionTask(ExpansionManager manager) {
        this.manager = manager;
    }

    @Override
    protected Boolean doInBackground(Object... params) {
        // One 64 KiB buffer is reused for every entry; the bytes are read only to be discarded.
        byte[] buffer = new byte[64 * 1024];
        for (ExpansionFileInfo info : ExpansionManager.expansionFiles) {
            try (ZipInputStream zip = new ZipInputStream(new FileInputStream(
                    ExpansionHelper.getExpansionFile(AppContext.getActivity(), info)))) {
                ZipEntry entry = zip.getNextEntry();
                // A file that is no archive shows no entry at all.
                if (entry == null) {
                    return false;
                }
                for (; entry != null; entry = zip.getNextEntry()) {
                    // Draining each entry to its end is what makes ZipInputStream check its CRC. A
                    // mismatch raises an IOException, which ends the whole check with false.
                    while (zip.read(buffer) > 0) {
                    }
                }
            } catch (IOException e) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean valid) {
        // ready is set from the result either way; only a failure reaches the callback.
        manager.ready = valid;
        if (!valid) {
            manager.callback.onDownloadIncomplete();
        }
    }
}
