/*
 * Checks TimedProgressBar against a building state whose layout posX holds the start time and posY
 * the end time. A paint after a short sleep must advance posX by about the time passed and leave
 * posY alone. A state whose start equals its end counts as finished, and it hands its layout state
 * into the cell array at the bar's index.
 */
package tordania.hud;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.event.ActionCodes;
import app.expr.eval.Element2;
import app.frame.PairedState;
import app.frame.StateContainer;
import app.game.GameMain;
import tordania.camera.PerspectiveCamera;
import tordania.math.Vec2;
import tordania.scene.SceneHarness;
import tordania.transform.PointRotationY;

/** A building's build timer as the castle sets it: end - start counts down as the map paints. */
@RunWith(RobolectricTestRunner.class)
public class TimedProgressBarTest {

	private static StateContainer building(int start, int end) {
		// posX and posY carry the start and end that the bar reads and rewrites.
		StateContainer state = new StateContainer((byte) 0);
		state.basicData.layout = new PairedState();
		state.basicData.layout.kind = 1;
		state.basicData.layout.posX = start;
		state.basicData.layout.posY = end;
		return state;
	}

	@Test
	public void paintCountsTheRangeDownAndAFinishedBuildingTakesItsCell() throws Exception {
		SceneHarness.start();
		StateContainer state = building(1000, 61000);
		TimedProgressBar bar = new TimedProgressBar(state, 3, new PointRotationY(1, 0, 1, 0), -0.5f);
		assertFalse(bar.isFinished());
		// Both clocks move: SystemClock.sleep advances Robolectric's clock by 500 and Thread.sleep
		// lets real time pass, so the paint sees elapsed time either way.
		android.os.SystemClock.sleep(500);
		Thread.sleep(30);
		GameMain game = GameMain.instance;
		bar.render(new Element2(game, ActionCodes.ACTION_UNDERSCORE_VIS, ActionCodes.ACTION_PAINT, game.screen),
				new PerspectiveCamera(), new Vec2(5, 8));
		// the start moved on by the time passed, so end - start is what is left
		int start = state.basicData.layout.posX;
		// The bounds allow for either clock: above 1000, and well below 6000.
		assertTrue("start " + start, start > 1000 && start < 6000);
		assertEquals(61000, state.basicData.layout.posY);

		StateContainer done = building(5000, 5000);
		TimedProgressBar finished = new TimedProgressBar(done, 3, new PointRotationY(1, 0, 1, 0), -0.5f);
		assertTrue(finished.isFinished());
		StateContainer[] cells = new StateContainer[5];
		// cells has five slots and the bar was built with 3, so slot 3 receives the finished
		// building's state.
		finished.attachCell(cells);
		assertSame(done.basicData.layout.state, cells[3]);
	}
}
