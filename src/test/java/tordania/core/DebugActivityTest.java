/*
 * Starts DebugActivity under Robolectric and checks that it registers itself with AppContext and
 * places a GLSurfaceView first in its content. It then reads the private renderer field by
 * reflection and calls onSurfaceCreated, onSurfaceChanged at 720 by 1280 and onDrawFrame three
 * times, in GLSurfaceView's order. The test passes as long as none of these throw.
 */
package tordania.core;

import android.opengl.GLSurfaceView;
import android.view.ViewGroup;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The one-scene start: the activity shows a GL view whose renderer draws the battle scene; the
 * test does GLSurfaceView's part by calling the renderer's three callbacks.
 */
@RunWith(RobolectricTestRunner.class)
public class DebugActivityTest {

	@Test
	public void startsOneSceneAndDrawsIt() throws Exception {
		DebugActivity activity = Robolectric.buildActivity(DebugActivity.class).setup().get();
		assertSame(activity, AppContext.getActivity());
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		assertTrue(content.getChildAt(0) instanceof GLSurfaceView);

		// The renderer is private to the activity, so it is reached through reflection.
		Field field = DebugActivity.class.getDeclaredField("renderer");
		field.setAccessible(true);
		DebugRenderer renderer = (DebugRenderer) field.get(activity);
		// Null is passed for GL10 and EGLConfig, so the renderer must not read them.
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, 720, 1280);
		for (int i = 0; i < 3; i++) {
			renderer.onDrawFrame(null);
		}
	}
}
