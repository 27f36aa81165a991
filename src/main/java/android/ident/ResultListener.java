/*
 * Single callback through which the activity returns a finished result event.
 */
package android.ident;

/**
 * Waits for one result from the activity: the input dialog or the camera/gallery pick.
 */
public interface ResultListener {

	void onResult(ResultEvent event);
}
