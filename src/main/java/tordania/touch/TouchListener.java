/*
 * Contract for on-screen touch widgets: TouchManager calls resize, render and dispose on them and
 * routes pointer down, drag and up events to them.
 */
package tordania.touch;

import com.badlogic.gdx.backends.android.AndroidGL20;

import tordania.camera.Camera;
import tordania.light.Light;

public abstract interface TouchListener
{
	public abstract void resize();

	public abstract void render(AndroidGL20 gl, Camera camera, Light ambient);

	public abstract void dispose();

	/**
	 * Returning true claims the pointer, so TouchManager sends its drags and its release to this
	 * listener alone.
	 */
	public abstract boolean onTouchDown(float x, float y);

	public abstract boolean onTouchDrag(float x, float y);

	public abstract void onTouchUp(float x, float y);
}
