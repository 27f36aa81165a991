/*
 * Stand-in for the configuration holder of an outside SDK (com.sdk.config), which no repository
 * serves: the build settings GameUtil writes at start-up.
 */
package com.sdk.config;

public class SdkConfig {
	public static boolean debug;
	public static String packageName;
}
