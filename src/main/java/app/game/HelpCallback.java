/*
 * HelpBarrier calls this on the next tap or cancel, then drops it.
 */
package app.game;

public interface HelpCallback {
	void onDismissed();
}
