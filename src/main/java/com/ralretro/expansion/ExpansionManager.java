/*
 * Checks whether the expansion files are already on the device and, if not, starts the expansion
 * downloader service and relays its state and progress to an ExpansionProgressCallback.
 * startDownloadIfNeeded is the entry point: it either starts the service and connects a client
 * stub, or reports the files as available and launches validation. The service then calls back
 * into onServiceConnected, onDownloadStateChanged and onDownloadProgress. setCallback must be
 * called before any of these, because callback is used without a null check.
 */
package com.ralretro.expansion;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Messenger;
import android.util.Log;

import com.app.codec.ExpansionProgressCallback;
import com.ralretro.kings_ru.PolarActivity;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

import tordania.core.AppContext;
import tordania.core.GameUtil;
import tordania.core.Log2;

public class ExpansionManager implements IDownloaderClient {

    /**
     * Static, so it is shared by every manager instance and built only once per process, on the
     * first startDownloadIfNeeded call.
     */
    static ExpansionFileInfo[] expansionFiles;

    boolean ready = false;

    ExpansionProgressCallback callback = null;

    private IDownloaderService remoteService;
    private IStub clientStub;

    /**
     * Copies the isMain, fileVersion and fileSize of each ExpansionHelper.files entry, so the two
     * arrays have the same length and order; later calls leave the array as it is.
     */
    private void initExpansionFiles() {
        if (expansionFiles == null) {
            expansionFiles = new ExpansionFileInfo[ExpansionHelper.files.length];
            for (int i = 0; i < expansionFiles.length; i++) {
                expansionFiles[i] = new ExpansionFileInfo(ExpansionHelper.files[i].isMain, ExpansionHelper.files[i].fileVersion, ExpansionHelper.files[i].fileSize);
            }
        }
    }

    public void startDownloadIfNeeded() {
        initExpansionFiles();

        Log2.logError("ExpansionManager", "0 onCreate");

        if (!ExpansionHelper.expansionFilesDelivered(AppContext.getActivity())) {

            Log2.logError("ExpansionManager", "1 expansionFiles not Delivered");

            try {
                Intent launchIntent = AppContext.getActivity().getIntent();
                // Builds the intent the download notification fires, so tapping it reopens
                // PolarActivity with the same action and categories as the current launch intent.
                Intent intentToLaunchThisActivityFromNotification =
                        new Intent(AppContext.getActivity(), PolarActivity.class);
                // NEW_TASK is needed because the intent can be started from outside an activity;
                // CLEAR_TOP reuses an existing PolarActivity instead of stacking a copy.
                intentToLaunchThisActivityFromNotification.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP);

                intentToLaunchThisActivityFromNotification.setAction(launchIntent.getAction());

                if (launchIntent.getCategories() != null) {
                    for (String category : launchIntent.getCategories()) {
                        intentToLaunchThisActivityFromNotification.addCategory(category);
                    }
                }

                // FLAG_UPDATE_CURRENT makes an existing pending intent with request code 0 take
                // this intent's contents instead of keeping its old ones.
                PendingIntent pendingIntent = PendingIntent.getActivity(AppContext.getActivity(), 0,
                        intentToLaunchThisActivityFromNotification, PendingIntent.FLAG_UPDATE_CURRENT);

                int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(AppContext.getActivity(), pendingIntent, ExpansionDownloaderService.class);

                Log2.logError("ExpansionManager", "2 startResult " + startResult);
                // 0 means no download is required
                if (startResult != 0) {
                    Log2.logError("ExpansionManager", "3 downloading");

                    // Only a nonzero result reaches this call; when no download is required,
                    // neither onDownloadStarted nor onFilesAvailable fires in this method.
                    callback.onDownloadStarted();

                    // The stub receives the downloader service's messages and dispatches them to
                    // this object's IDownloaderClient methods.
                    clientStub = DownloaderClientMarshaller.CreateStub(this, ExpansionDownloaderService.class);

                    if (clientStub != null) {
                        Log.e("ExpansionHelper", "mDownloaderClientStub connect");
                        clientStub.a(AppContext.getActivity());
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                Log.e("ExpansionManager", "Cannot find own package! MAYDAY!");
                e.printStackTrace();
            }
        } else {
            Log2.logError("ExpansionManager", "1 File exists. ValidateXAPKZipFiles");

            // Files already present are reported at once and then checked by a background task,
            // without contacting the downloader.
            callback.onFilesAvailable();

            validateExpansionFiles();
        }
    }

    @Override
    public void onDownloadStateChanged(int newState) {
        // Called when the downloader state changes; codes are the downloader's STATE_ values

        switch (newState) {
            // Every listed code other than 5 ends in onDownloadIncomplete; they differ only in the
            // log text. Codes not listed are ignored and reach no callback.
            case 1:
            case 2:
            case 3:
            case 4:
                Log2.logError("ExpansionManager", "STATE_IDLE " + newState);
                callback.onDownloadIncomplete();

                break;

            case 7:
                Log2.logError("ExpansionManager", "STATE_PAUSED_BY_REQUEST " + newState);
                callback.onDownloadIncomplete();
                break;
            case 12:
            case 14:
                Log2.logError("ExpansionManager", "STATE_PAUSED_ROAMING " + newState);

                callback.onDownloadIncomplete();
                break;

            // The only code that reports completion.
            case 5:

                Log2.logError("ExpansionManager", "IDownloaderClient.STATE_COMPLETED");

                callback.onDownloadCompleted();
                break;

            case 8:
                Log2.logError("ExpansionManager", "STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION ");
                callback.onDownloadIncomplete();
                break;
            case 9:
                Log2.logError("ExpansionManager", "STATE_PAUSED_NEED_CELLULAR_PERMISSION ");
                callback.onDownloadIncomplete();
                break;
            case 15:
                Log2.logError("ExpansionManager", "STATE_FAILED_UNLICENSED ");
                callback.onDownloadIncomplete();
                break;
            case 16:
                Log2.logError("ExpansionManager", "STATE_FAILED_FETCHING_URL ");
                callback.onDownloadIncomplete();
                break;
            case 18:
                Log2.logError("ExpansionManager", "STATE_FAILED_CANCELED ");
                callback.onDownloadIncomplete();
                break;

            case 19:
                Log2.logError("ExpansionManager", "STATE_FAILED ");
                callback.onDownloadIncomplete();
                break;

            default:
                break;
        }
    }

    @Override
    public void onServiceConnected(Messenger m) {
        Log.e("ExpansionManager", "onServiceConnected");

        // Wraps the service's Messenger in a proxy so calls can be sent to the service.
        remoteService = DownloaderServiceMarshaller.CreateProxy(m);

        // Passing the stub's Messenger tells the service where to send later state and progress
        // updates; without a stub the service is not given this client's address.
        if (clientStub != null)
            remoteService.onClientUpdated(clientStub.getMessenger());
    }

    public void setCallback(ExpansionProgressCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onDownloadProgress(DownloadProgressInfo progress) {
        String progressText = Helpers.a(progress.mOverallProgress, progress.mOverallTotal);
        // The first division is integer division, so the fraction moves in steps of 0.01: 512 of
        // 2048 bytes gives 51200 / 2048 = 25, then 25 / 100.0 = 0.25.
        float percent = (progress.mOverallProgress * 100) / progress.mOverallTotal / 100.0f;
        // Passed through GameUtil.clampFloat with bounds 0 and 1.
        percent = GameUtil.clampFloat(0, 1.0f, percent);

        // The percent and text are computed even when the callback has progress disabled; only the
        // delivery is skipped.
        if (!callback.isProgressDisabled())
            callback.onProgress(percent, progressText);
    }

    void validateExpansionFiles() {
        // Creates a new task on each call, since an AsyncTask-style execute can run only once per
        // instance; the Object argument is a placeholder, and the task receives this manager.
        new ValidateExpansionTask(this).execute(new Object());
    }
}
