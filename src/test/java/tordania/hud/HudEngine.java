/*
 * Gives the tests one shared engine per sandbox. start() creates the activity, a ContextManager
 * sized 720 by 1280 and the loaded model groups only when they are missing, so every test's setup
 * can call it cheaply. tick() pushes GameUtil's frame clock forward, so time-driven motion
 * advances without real waiting.
 */
package tordania.hud;

import android.app.Activity;

import org.robolectric.Robolectric;

import tordania.camera.Camera;
import tordania.core.AppContext;
import tordania.core.ContextManager;
import tordania.graphics.buffer.SpriteCatalog;
import tordania.material.MaterialManager;

/**
 * Sets the engine up as the start does (activity, ContextManager, scale, every model group
 * loaded), once per sandbox.
 */
final class HudEngine {
	/**
	 * Static so that it outlives a single test: start() builds it once, and other tests read its
	 * gl from here.
	 */
	static ContextManager context;

	static void start() {
		if (AppContext.getActivity() == null) {
			AppContext.setActivity(Robolectric.buildActivity(Activity.class).setup().get());
		}
		if (context == null) {
			context = new ContextManager();
			// Runs only alongside the first ContextManager, so a later start() never sets the
			// scale again.
			MaterialManager.updateScale(720);
			context.onSizeChanged(720, 1280);
		}
		// Slot 1 of SpriteCatalog.loaded is taken as the sign that loadAll already ran, so the
		// models load once per sandbox.
		if (!SpriteCatalog.loaded[1]) {
			AppContext.getModels().loadAll();
		}
		// Set on every call, so a test that changed the viewport gets 720 by 1280 back.
		Camera.setViewport(720, 1280);
	}

	/** Moves the engine's frame clock on by ms, as GameUtil.updateDeltaTime does each frame. */
	static void tick(long ms) throws Exception {
		java.lang.reflect.Field last = tordania.core.GameUtil.class.getDeclaredField("lastFrameTime");
		java.lang.reflect.Field delta = tordania.core.GameUtil.class.getDeclaredField("deltaTime");
		last.setAccessible(true);
		delta.setAccessible(true);
		// lastFrameTime moves by ms while deltaTime is set to exactly ms, so the next frame sees
		// ms elapsed. For example, five tick(100) calls add 500 to lastFrameTime.
		last.setLong(null, last.getLong(null) + ms);
		delta.setLong(null, ms);
	}
}
