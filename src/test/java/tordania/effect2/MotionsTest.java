/*
 * Exercises the motion classes one apply at a time, driving them with a tick that sets both the
 * frame time and deltaTime. Each case builds a motion, advances the clock by a known number of ms
 * and checks the transform against the distance speed × time. It covers path following with wrap
 * and stop, bounded oscillations, constant drifts and steps, chains, and a timed move to a place.
 */
package tordania.effect2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import tordania.core.GameUtil;
import tordania.math.Axis;
import tordania.transform.PointRotationY;

/** The motions as the scenes set them up, applied frame by frame on the engine's clock. */
@RunWith(RobolectricTestRunner.class)
public class MotionsTest {

	/** Moves the engine's frame clock on by ms, as GameUtil.updateDeltaTime does each frame. */
	static void tick(long ms) {
		long last = ReflectionHelpers.getStaticField(GameUtil.class, "lastFrameTime");
		ReflectionHelpers.setStaticField(GameUtil.class, "lastFrameTime", last + ms);
		// deltaTime gets the same ms, so motions that read the per-frame delta see exactly this
		// step.
		ReflectionHelpers.setStaticField(GameUtil.class, "deltaTime", ms);
	}

	@Test
	public void pathMotionLoopsOrStopsAtItsLastPoint() {
		// a walker's loop: on to each point, facing it, then back to the first
		float[][] loop = { { 0, 0, 0 }, { 2, 0, 0 }, { 2, 0, 2 } };
		// At 0.001 units per ms, 1000 ms covers 1 unit: halfway to (2,0,0), turned to face it.
		PathMotion walk = new PathMotion(loop, 0);
		walk.setSpeed(0.001f);
		PointRotationY walker = new PointRotationY();
		assertTrue(walk.apply(walker));
		assertEquals(0f, walker.getPosition(Axis.X), 0f);
		tick(1000);
		walk.apply(walker);
		assertEquals(1f, walker.getPosition(Axis.X), 1e-4f);
		// The absolute value of the angle modulo 360 accepts either +90 or -90.
		assertEquals(90f, Math.abs(walker.getRotation(Axis.Y) % 360), 1e-3f);
		// 1500 ms would carry 1.5 units, but the walker stops exactly on (2,0,0) and targets index
		// 2.
		tick(1500);
		walk.apply(walker);
		assertEquals(2f, walker.getPosition(Axis.X), 0f);
		assertEquals(2, walk.getNextIndex());
		tick(2500);
		// After the last point is passed, the target index wraps to 0 and the motion stays active,
		// because looping is on by default.
		walk.apply(walker);
		walk.apply(walker);
		// past the last point it heads for the first again
		assertEquals(0, walk.getNextIndex());
		assertTrue(walk.isActive());

		// the ship's flight: paused until resumed, then it stops on the dock and stays there
		float[][] flight = { { 8, 0, 1 }, { 0, 0, 1 } };
		// The third argument starts the motion paused, so the first apply reports false and leaves
		// the hull alone.
		PathMotion ship = new PathMotion(flight, 0, true);
		ship.setLooping(false);
		ship.setSpeed(0.002f);
		ship.jumpTo(0);
		PointRotationY hull = new PointRotationY();
		assertFalse(ship.apply(hull));
		ship.resume();
		tick(1000);
		ship.apply(hull);
		// 0.002 × 1000 = 2 units, so X goes from 8 to 6.
		assertEquals(6f, hull.getPosition(Axis.X), 1e-4f);
		// 4000 ms would be 8 units, more than the 6 left, so the ship stops exactly on X 0 and
		// finishes.
		tick(4000);
		ship.apply(hull);
		assertTrue(ship.isFinished());
		assertEquals(0f, hull.getPosition(Axis.X), 0f);
		tick(1000);
		// Once finished, apply returns false and extra time moves nothing.
		assertFalse(ship.apply(hull));
		assertEquals(0f, hull.getPosition(Axis.X), 0f);
	}

	@Test
	public void oscillationsTurnAtTheirBounds() {
		// a map symbol's wobble (MapOverlay): scale swings 0.3 either side of 1.1, Y against X and Z
		Wobble wobble = new Wobble(1.10f, 0.3f, 0.0f, 0.001f);
		PointRotationY symbol = new PointRotationY();
		symbol.setScale(1.1f);
		float low = 2, high = 0;
		for (int i = 0; i < 200; i++) {
			tick(50);
			wobble.apply(symbol);
			low = Math.min(low, symbol.getScale(Axis.Y));
			high = Math.max(high, symbol.getScale(Axis.Y));
		}
		assertEquals(0.8f, low, 1e-4f);
		assertEquals(1.4f, high, 1e-4f);
		assertTrue(wobble.isActive());

		// a cage's pulse (CampScene) between -5 and 5
		Pulse pulse = new Pulse(-5, 5, 0.015f, 0.001f);
		PointRotationY cage = new PointRotationY();
		low = 0;
		high = 0;
		for (int i = 0; i < 4000; i++) {
			tick(100);
			pulse.apply(cage);
			low = Math.min(low, cage.getPosition(Axis.Y));
			high = Math.max(high, cage.getPosition(Axis.Y));
		}
		assertEquals(-5f, low, 0f);
		assertEquals(5f, high, 0f);

		// a world marker (MarkerGroup) spins while it bobs between its height and half a unit above
		PingPongMotion bob = new PingPongMotion(Axis.Y, 0.075f, Axis.Y, 2, 2.5f, 0.0005f);
		PointRotationY mark = new PointRotationY(0, 2, 0, 0);
		low = 3;
		high = 0;
		for (int i = 0; i < 200; i++) {
			tick(20);
			bob.apply(mark);
			low = Math.min(low, mark.getPosition(Axis.Y));
			high = Math.max(high, mark.getPosition(Axis.Y));
		}
		assertEquals(2f, low, 1e-4f);
		assertEquals(2.5f, high, 1e-4f);
		assertEquals(300f, mark.getRotation(Axis.Y), 1e-2f);

		// the turn banner's slide (TurnBanner) grows its scale to the end and stops there
		LinearSweep slide = new LinearSweep(0, 3.5f, 0.01f);
		PointRotationY banner = new PointRotationY();
		tick(100);
		assertTrue(slide.apply(banner));
		assertEquals(1f, banner.getScale(Axis.X), 1e-4f);
		tick(300);
		slide.apply(banner);
		assertEquals(3.5f, banner.getScale(Axis.X), 0f);
		assertFalse(slide.apply(banner));
		assertFalse(slide.isActive());

		// a pick marker's breathing (WorldMarkers) turns back at each end
		LinearSweep breath = new LinearSweep(0.95f, 1.05f, 0.00025f);
		breath.setPingPong(true);
		PointRotationY marker = new PointRotationY();
		tick(500);
		breath.apply(marker);
		assertEquals(1.05f, marker.getScale(Axis.X), 0f);
		tick(200);
		breath.apply(marker);
		assertEquals(1.05f, marker.getScale(Axis.X), 0f);
		tick(200);
		breath.apply(marker);
		assertEquals(1.0f, marker.getScale(Axis.X), 1e-4f);
		assertTrue(breath.isActive());
	}

	@Test
	public void steadyMotionsFollowTheClockAndChainsRunEveryPart() {
		// clouds (CloudLayer) drift on X and start over once past the end
		LinearMotion drift = new LinearMotion(Axis.X, -20, 20, 0.25f);
		PointRotationY cloud = new PointRotationY(19, 0, 0, 0);
		tick(2000);
		drift.apply(cloud);
		assertEquals(19.5f, cloud.getPosition(Axis.X), 1e-4f);
		tick(2000);
		drift.apply(cloud);
		assertEquals(-20f, cloud.getPosition(Axis.X), 0f);

		// a steady step on one axis, and a chain (Cart, CastleWalkers) running each of its parts
		VelocityMotion step = new VelocityMotion(Axis.Z, 0.01f);
		Wobble settled = new Wobble(1f, 0f, 0f, 0.001f);
		EffectChain chain = new EffectChain();
		chain.add(settled);
		chain.add(step);
		PointRotationY cart = new PointRotationY();
		cart.setScale(3f);
		tick(20);
		assertTrue(chain.apply(cart));
		assertEquals(0.2f, cart.getPosition(Axis.Z), 1e-5f);
		assertEquals(1f, cart.getScale(Axis.Y), 0f);
		assertFalse(settled.isActive());
		tick(30);
		chain.apply(cart);
		assertEquals(0.5f, cart.getPosition(Axis.Z), 1e-5f);

		// a move to a place (the battle's attack runs) arrives in its time
		MoveTo run = new MoveTo(new PointRotationY(4, 0, -2, 0), 200);
		PointRotationY unit = new PointRotationY();
		tick(0);
		run.apply(unit);
		tick(100);
		run.apply(unit);
		assertEquals(2f, unit.getPosition(Axis.X), 1e-4f);
		assertTrue(run.isActive());
		tick(100);
		run.apply(unit);
		assertFalse(run.isActive());
		assertEquals(4f, unit.getPosition(Axis.X), 0f);
		assertEquals(-2f, unit.getPosition(Axis.Z), 0f);
	}
}
