/*
 * Thin wrappers over android.util.Log that prefix every tag with "LOA " followed by the given name
 * or the class's simple name. log, debug, info and trace all write at debug level, and error
 * writes at error level. For example, error(ContextManager.class, msg) becomes Log.e("LOA
 * ContextManager", msg).
 */
package tordania.core;

import android.util.Log;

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

	public static void log(final Class name, final String msg) {
		logDebug(name, msg);
	}

	public static void log(final String name, final String msg) {
		logDebug(name, msg);
	}

	public static void debug(final Class name, final String msg) {
		logDebug(name, msg);
	}

	public static void info(final Class name, final String msg) {
		logDebug(name, msg);
	}

	public static void trace(final Class name, final String msg) {
		logDebug(name, msg);
	}

	public static void error(final Class name, final String msg) {
		logError(name, msg);
	}
}
