/*
 * Caches the default display's width and height in static fields. They are filled lazily from
 * MainActivity's window manager whenever a getter finds its value still 0.
 */
package tordania.core;

import android.view.Display;

import start.MainActivity;

public class DisplayInfo {
	private static int width = 0, height = 0;
	private static float aspectRatio = -1.0f;
	
	public static void updateDisplaySize() {
		try {
			// Without a MainActivity instance the sizes stay 0, so each later getter call tries
			// again.
			if(MainActivity.instance != null) {
				Display display = MainActivity.instance.getWindowManager().getDefaultDisplay();
				width = display.getWidth();  // deprecated
				height = display.getHeight();  // deprecated
				aspectRatio = ((float)width)/((float)height);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public static int getWidth() {
		if(width == 0) {
			updateDisplaySize();
		}
		return width;
	}
	
	public static int getHeight() {
		if(height == 0) {
			updateDisplaySize();
		}
		return height;
	}
}
