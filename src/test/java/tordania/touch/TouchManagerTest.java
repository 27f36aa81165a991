/*
 * Builds a HomeButton from 72, 72 and a view point, gives it speed limits and a camera point, adds
 * it to a TouchManager and renders once so its icon is placed. Touch events then check the tap
 * rules: a short, nearly still press on the icon is released once. A move too far or a press held
 * past half a second is not a tap, and a touch away from the icon is not taken. A second finger on
 * the icon counts through its own pointer up.
 */
package tordania.touch;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import app.event.ActionCodes;

import com.badlogic.gdx.backends.android.AndroidGL20;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import tordania.camera.PerspectiveCamera;
import tordania.g.mesh.QuadMesh;
import tordania.math.Axis;
import tordania.math.Vec3;
import tordania.scene.SceneHarness;

/**
 * The hunt's home button as the hunt joins it: a listener of its TouchManager, fed the view's
 * touches, shown once the view has left the player's camp.
 */
@RunWith(RobolectricTestRunner.class)
public class TouchManagerTest {

	@Test
	public void homeButtonTakesTapsOnItsIconOnly() throws Exception {
		SceneHarness.start();
		SceneHarness.readMap(ActionCodes.encode("GT1ST3"), SceneHarness.world(0, 0));
		TouchManager touch = new TouchManager();
		Vec3 view = new Vec3(12, 0, 9);
		HomeButton home = new HomeButton(72, 72, view);
		home.setSpeedLimits(3, 5);
		home.setCamera(new Vec3(2, 0, 2));
		touch.addListener(home);
		touch.refresh();
		touch.render(new AndroidGL20(), new PerspectiveCamera());

		// the icon points from the camp toward the view, at 45% of the short side from the centre
		QuadMesh icon = ReflectionHelpers.getField(home, "homeIcon");
		float x = icon.getTransform().getPosition(Axis.X);
		// The transform's y counts up from the bottom while touches count from the top, so it is
		// flipped against the 1280 px surface height.
		float y = 1280 - icon.getTransform().getPosition(Axis.Y);
		assertTrue(x < 360);

		// touches come with y from the top; a tap on the icon is reported once
		assertTrue(touch.onTouchEvent(SceneHarness.touch(MotionEvent.ACTION_DOWN, x, y)));
		// A 5 px move stays within the tap limit.
		touch.onTouchEvent(SceneHarness.touch(MotionEvent.ACTION_MOVE, x + 5, y));
		touch.onTouchEvent(SceneHarness.touch(MotionEvent.ACTION_UP, x + 5, y));
		assertTrue(home.consumeRelease());
		assertFalse(home.consumeRelease());

		// a drag that starts on the icon is no tap; a touch elsewhere is not taken
		touch.onTouchEvent(SceneHarness.touch(MotionEvent.ACTION_DOWN, x, y));
		// A move of 50 across and 40 down, about 64 px, is too far for a tap.
		touch.onTouchEvent(SceneHarness.touch(MotionEvent.ACTION_MOVE, x + 50, y + 40));
		touch.onTouchEvent(SceneHarness.touch(MotionEvent.ACTION_UP, x + 50, y + 40));
		assertFalse(home.consumeRelease());
		assertFalse(touch.onTouchEvent(SceneHarness.touch(MotionEvent.ACTION_DOWN, 700, 20)));

		// a second finger held on the icon while the first is up elsewhere: its lift is the tap
		touch.onTouchEvent(SceneHarness.touch(MotionEvent.ACTION_UP, 700, 20));
		touch.onTouchEvent(SceneHarness.touch(MotionEvent.ACTION_DOWN, 700, 20));
		// 1 << 8 puts pointer index 1 into the action's index bits, so the second pair, on the
		// icon, is the finger that went down.
		MotionEvent second = SceneHarness.touch(MotionEvent.ACTION_POINTER_DOWN | (1 << 8), 700, 20, x, y);
		assertTrue(touch.onTouchEvent(second));
		touch.onTouchEvent(SceneHarness.touch(MotionEvent.ACTION_POINTER_UP | (1 << 8), 700, 20, x, y));
		assertTrue(home.consumeRelease());

		// a press held past the half second is no tap, even without moving
		touch.onTouchEvent(SceneHarness.touch(MotionEvent.ACTION_UP, 700, 20));
		touch.onTouchEvent(SceneHarness.touch(MotionEvent.ACTION_DOWN, x, y));
		// 520 ms is just past the half-second limit.
		Thread.sleep(520);
		touch.onTouchEvent(SceneHarness.touch(MotionEvent.ACTION_UP, x, y));
		assertFalse(home.consumeRelease());
	}
}
