/*
 * Creates one LoginManager when the process starts and keeps it in a package-visible static field,
 * which MainActivity.onCreate then reads.
 */
package start;

import android.app.Application;

import app.login.LoginManager;

/**
 * The game's application. It sets up the VK login here, since the VK SDK may only be initialised
 * from Application#onCreate; the activity attaches itself to it.
 */
public class GameApplication extends Application {
	static LoginManager loginManager;

	@Override
	public void onCreate() {
		super.onCreate();
		loginManager = new LoginManager().init(this);
	}
}
