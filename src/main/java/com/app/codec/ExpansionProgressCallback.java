/*
 * Only onProgress carries data, pairing a float amount with display text; isProgressDisabled alone
 * returns a value.
 */
package com.app.codec;

/**
 * Told of the expansion files' state: present, download started, incomplete or failed,
 * completed, and the download's progress.
 */
public interface ExpansionProgressCallback {
    void onDownloadStarted();

    void onFilesAvailable();

    void onDownloadIncomplete();

    void onDownloadCompleted();

    boolean isProgressDisabled();

    void onProgress(float progress, String progressText);
}
