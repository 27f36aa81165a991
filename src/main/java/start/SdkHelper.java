/*
 * Holds the expansion-download status for the loading screen: the downloader's callbacks write
 * state, progress and two texts, and the screen polls them through the getters. state starts as
 * READY and moves to DOWNLOADING on start. It ends as READY when the download completes or the
 * files are available, or as FAILED when the download is incomplete.
 */
package start;

import com.app.codec.ExpansionProgressCallback;

/**
 * Follows the download of the expansion files for the loading screens. Until the downloader
 * reports otherwise, the files count as present and the game connects as usual.
 */
public class SdkHelper implements ExpansionProgressCallback {
	public static final int READY = 0;
	public static final int DOWNLOADING = 1;
	public static final int FAILED = 2;

	/**
	 * Every field is volatile and state is written last in each callback, so a reader that sees
	 * the new state also sees the texts and progress set before it.
	 */
	private volatile int state = READY;
	private volatile float progress = 0.0f;
	private volatile String statusText = "";
	private volatile String statusDetail = "";

	@Override
	public void onDownloadStarted() {
		progress = 0.0f;
		statusText = "";
		statusDetail = "Downloading additional game files";
		state = DOWNLOADING;
	}

	@Override
	public void onFilesAvailable() {
		state = READY;
	}

	@Override
	public void onDownloadIncomplete() {
		statusText = "The additional game files could not be downloaded";
		statusDetail = "";
		state = FAILED;
	}

	@Override
	public void onDownloadCompleted() {
		progress = 1.0f;
		state = READY;
	}

	@Override
	public boolean isProgressDisabled() {
		return state != DOWNLOADING;
	}

	@Override
	public void onProgress(float progress, String progressText) {
		this.progress = progress;
		this.statusText = progressText;
	}

	public int getState() {
		return state;
	}

	/**
	 * From 0 to 1.
	 */
	public float getProgress() {
		return progress;
	}

	public String getStatusText() {
		return statusText;
	}

	public String getStatusDetail() {
		return statusDetail;
	}
}
