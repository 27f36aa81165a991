package tordania.core;

import android.util.Log;

/**
 * Every tag gets the "LOA " prefix, e.g. logError(Foo.class, m) logs under "LOA Foo".
 */
public class Log2 {
	public static void logError(final Class name, final String msg) {
		logError(name.getSimpleName(), msg);
	}
	
	public static void logError(final String name, final String msg) {
		Log.e("LOA " + name, msg);
	}
	
	public static void logDebug(final Class name, final String msg) {
		logDebug(name.getSimpleName(), msg);
	}
	
	public static void logDebug(final String name, final String msg) {
		Log.d("LOA " + name, msg);
	}
}
