/*
 * Dispatches Android multi-touch events to registered TouchListeners and draws them with an
 * orthographic camera. Each of maxPointers slots binds one pointer id to the listener that claimed
 * it on touch down. Drags go to every active slot's listener at that pointer's current index, and
 * an up event frees the slot whose id matches. Y coordinates are flipped to a bottom origin using
 * screenHeight, which stays 0 until updateScreen runs.
 */
package tordania.touch;

import android.view.MotionEvent;

import com.badlogic.gdx.backends.android.AndroidGL20;

import tordania.camera.Camera;
import tordania.camera.OrthoCamera;
import tordania.camera2.Device;
import tordania.core.ContextManager;

import java.util.ArrayList;

public class TouchManager
{
	private int screenHeight;

	private int frameStamp;

	private int screenStamp;

	/**
	 * Holds TouchListener entries; their order decides which listener first gets the chance to
	 * claim a touch down.
	 */
	private ArrayList listeners;

	private boolean touching;

	/**
	 * Set after a pointer lifts while others remain, so the next event re-maps slot indices before
	 * it is handled.
	 */
	private boolean pointerChanged;

	private OrthoCamera renderer;

	/**
	 * Number of simultaneous pointers tracked; the four per-slot arrays are all sized to it.
	 */
	private final int maxPointers;

	private TouchListener[] targets;

	/**
	 * Android pointer id owned by each active slot; it stays fixed for the whole gesture.
	 */
	private int[] pointerIds;

	/**
	 * Index of that pointer inside the current MotionEvent, which can shift as other pointers go
	 * down or up.
	 */
	private int[] pointerIndices;

	private boolean[] activePointers;

	public TouchManager()
	{
		this(3);
	}

	public TouchManager(int count)
	{
		frameStamp = -1;
		screenStamp = -1;
		listeners = new ArrayList();
		touching = false;
		pointerChanged = false;
		renderer = new OrthoCamera();
		maxPointers = count;
		targets = new TouchListener[maxPointers];
		pointerIds = new int[maxPointers];
		pointerIndices = new int[maxPointers];
		activePointers = new boolean[maxPointers];
		for (int i = 0; i < maxPointers; i++)
			activePointers[i] = false;
	}

	// Converts a top-origin screen y into a bottom-origin one
	private float flipY(float y)
	{
		return screenHeight - y;
	}

	/**
	 * Asks listeners in registration order and stops at the first that accepts, so later
	 * overlapping listeners never see the touch; returns null if none accept.
	 */
	private TouchListener findTarget(float x, float y)
	{
		TouchListener target = null;
		for (int i = 0; i < listeners.size(); i++)
			if (((TouchListener) listeners.get(i)).onTouchDown(x, y))
			{
				touching = true;
				target = (TouchListener) listeners.get(i);
				break;
			}
		return target;
	}

	/**
	 * Stores each event pointer's index in the slot holding its id. count grows once per active
	 * slot per pointer, so it is 0 only when no slot is active, which clears touching.
	 */
	private void updatePointers(MotionEvent event)
	{
		int count = 0;
		for (int j = 0; j < event.getPointerCount(); j++)
		{
			int id = event.getPointerId(j);
			for (int i = 0; i < maxPointers; i++)
				if (activePointers[i])
				{
					if (pointerIds[i] == id)
						pointerIndices[i] = j;
					count++;
				}
		}
		if (count == 0)
			touching = false;
		pointerChanged = false;
	}

	private int actionIndex(MotionEvent event)
	{
		// Takes the pointer-index byte of the action; for example, action 0x0105 gives index 1.
		return (event.getAction() & 65280) >> 8;
	}

	public void reset()
	{
	}

	/**
	 * Draws every listener in screen space between a matrix push and pop, passing null as the
	 * ambient light.
	 */
	public void render(AndroidGL20 gl, Camera camera)
	{
		if (!listeners.isEmpty())
		{
			Camera.pushMatrix();
			OrthoCamera.setupOrtho();
			renderer.updateMatrix();
			for (int i = 0; i < listeners.size(); i++)
				((TouchListener) listeners.get(i)).render(gl, renderer, null);
			Camera.popMatrix();
		}
	}

	public void addListener(TouchListener listener)
	{
		listeners.add(listener);
	}

	public boolean onTouchEvent(MotionEvent event)
	{
		boolean res = false;
		if (!listeners.isEmpty())
		{
			// The low byte is the action code, matching MotionEvent: 0 down, 5 pointer down, 2
			// move, 1 up and 6 pointer up.
			int action = event.getAction() & 255;
			if (pointerChanged)
				updatePointers(event);
			switch (action)
			{
			case 0:
			case 5:
				// Only the first free slot is tried; if every slot is busy, or no listener claims
				// the touch, the new pointer is ignored.
				for (int i = 0; i < maxPointers; i++)
					if (!activePointers[i])
					{
						int index = actionIndex(event);
						float x = event.getX(index);
						float y = flipY(event.getY(index));
						targets[i] = findTarget(x, y);
						if (targets[i] != null)
						{
							activePointers[i] = true;
							pointerIndices[i] = index;
							pointerIds[i] = event.getPointerId(index);
							touching = true;
						}
						// Re-maps the existing slots, since adding a pointer can shift the indices
						// of the others.
						updatePointers(event);
						break;
					}

				break;

			case 2:
				// touching is set by a claimed down and cleared by updatePointers once no slot is
				// active.
				if (touching)
				{
					for (int i = 0; i < maxPointers; i++)
						if (activePointers[i])
						{
							targets[i].onTouchDrag(
									event.getX(pointerIndices[i]), flipY(event.getY(pointerIndices[i])));
							touching = true;
						}

				} else
				{
					res = false;
					break;
				}
				break;

			case 1:
			case 6:
				int index = actionIndex(event);
				int id = event.getPointerId(index);
				// Frees the slot owning the lifted pointer id before notifying its listener, then
				// drops the target.
				for (int i = 0; i < maxPointers; i++)
					if (activePointers[i] && (pointerIds[i] == id))
					{
						activePointers[i] = false;
						targets[i].onTouchUp(
								event.getX(index), flipY(event.getY(index)));
						targets[i] = null;
						break;
					}

				// Remaining pointers may get new indices in the next event, so that event re-maps
				// them first.
				if (event.getPointerCount() > 1)
					pointerChanged = true;
				break;

			default:
				break;
			}
			// Tells the caller whether a claimed touch is still in progress, meaning the event was
			// consumed.
			res = touching;
		}
		return res;
	}

	public void refresh()
	{
		updateScreen();
		updateFrame();
	}

	public void updateScreen()
	{
		// Runs only when the context's size-change counter differs from the last value seen,
		// starting from -1. Listeners resize before the screen is refreshed and the new height is
		// read for flipY.
		if (screenStamp != ContextManager.getSizeChangeCount())
		{
			if (!listeners.isEmpty())
				for (int i = 0; i < listeners.size(); i++)
					((TouchListener) listeners.get(i)).resize();
			Device.refreshScreen();
			screenHeight = Camera.getViewport()[3];
			screenStamp = ContextManager.getSizeChangeCount();
		}
	}

	public void updateFrame()
	{
		// Calls dispose on each listener once per change of the context reset counter, starting
		// from -1.
		if (frameStamp != ContextManager.getResetCount())
		{
			if (!listeners.isEmpty())
				for (int i = 0; i < listeners.size(); i++)
					((TouchListener) listeners.get(i)).dispose();
			frameStamp = ContextManager.getResetCount();
		}
	}
}
