/*
 * Moves a quad along Z between baseZ - range and baseZ + range at speed times the frame delta,
 * wrapping to the other end when it passes either bound. Its place in that span sets a scale from
 * 0.5 to 1, a sideways sine offset from baseX and, once setFade is called, a tint intensity. State
 * carries between frames only through the transform's Z, which step reads and applyMotion writes
 * back.
 */
package tordania.hud;

import com.badlogic.gdx.backends.android.AndroidGL20;

import tordania.camera.Camera;
import tordania.core.GameUtil;
import tordania.light.DirectionalLight;
import tordania.light.Light;
import tordania.math.Axis;
import tordania.effect.Renderable;
import tordania.graphics.buffer.SceneNode;
import tordania.g.mesh.QuadMesh;
import tordania.transform.Transform;

/**
 * Moves a quad along Z in a repeating wave while swaying it along X.
 *
 */
public class WaveMover extends Renderable {
	private float range;
	private float speed;
	private float baseLength;
	private DirectionalLight tint;
	private float baseX;
	private float baseZ;
	private float fadeStart;
	private float fadeEnd;
	private boolean randomizeY = false;
	private float minY;
	private float maxY;
	private boolean firstFrame = true;

	public WaveMover(float w, float h, Transform initialPos, float pRange, float pSpeed) {
		SceneNode quad = new QuadMesh(w, h, 1, 1, null, false, true);
		quad.getFlags().depthTestEnabled = false;
		quad.getFlags().clearHostCopies();
		mesh = quad.getFlags();
		state = quad.getMaterial();
		texture = initialPos;
		baseZ = initialPos.getPosition(Axis.Z);
		baseX = initialPos.getPosition(Axis.X);
		range = pRange;
		speed = pSpeed;
		baseLength = h * 0.75f;
	}

	/**
	 * Maps offset -range to 1, offset 0 to 0.5 and offset range to 0.
	 */
	private float wrapOffset(float delta) {
		return 1f - (range + delta) / (range * 2);
	}

	private void applyWave(Transform where, float k) {
		float ck = k * 0.75f;
		float amplitude = 0.35f * ck + 0.75f;
		// At k 1: ck is 0.75, amplitude is 1.0125 and sin(2.6625π) is about 0.873, so X shifts
		// about 0.44 from baseX.
		float xdelta = amplitude * (float) Math.sin(ck * Math.PI * 3.55f) / 2f;
		where.setPosition(Axis.X, xdelta + baseX);
	}

	private void updateFade(float tposZ) {
		if (tint == null)
			return;
		float t = Math.abs(tposZ);
		// Example with fadeStart 2 and fadeEnd 4: a distance of 3 gives intensity 0.5.
		if (t > fadeEnd)
			tint.intensity = 0f;
		else if (t > fadeStart)
			tint.intensity = 1f - GameUtil.clampFloat(0, 1,
					(t - fadeStart) / (fadeEnd - fadeStart));
		else
			tint.intensity = 1f;
	}

	private void applyMotion(Transform before, float tposZ) {
		float k = wrapOffset(tposZ);
		before.setPosition(Axis.Z, baseZ + tposZ);
		updateFade(tposZ);
		applyWave(before, k);
		// Scale runs from 0.5 at offset +range to 1 at offset -range.
		before.setScale(k * .5f + 0.5f);
	}

	private void randomizeHeight(Transform before) {
		if (randomizeY) {
			float r = (float) Math.random();
			// Example with minY 1, maxY 3 and r 0.537: 53.7 mod 2 is 1.7, giving Y 2.7. The result
			// stays in [minY, maxY) when maxY exceeds minY.
			before.setPosition(Axis.Y, (r * 100.0f % (maxY - minY)) + minY);
		}
	}

	public float step(Transform before) {
		float tposZ;
		if (firstFrame) {
			// The first call picks a random start in [-range, range) instead of reading the
			// transform.
			tposZ = -range + ((float) Math.random()) * 2.0f * range;
			firstFrame = false;
		} else {
			tposZ = before.getPosition(Axis.Z) - baseZ - speed * GameUtil.getDeltaTime();
		}
		// Wrapping adds or subtracts one full span of 2 * range, and picks a new height if
		// setRandomRange was called.
		if (tposZ <= -range) {
			tposZ = tposZ + range * 2.0f;
			randomizeHeight(before);
		} else if (tposZ >= range) {
			tposZ = tposZ - range * 2.0f;
			randomizeHeight(before);
		}
		return tposZ;
	}

	public WaveMover setRandomRange(float min, float max) {
		randomizeY = true;
		minY = min;
		maxY = max;
		return this;
	}

	public WaveMover setFade(DirectionalLight t, float fs, float fe) {
		tint = t;
		fadeStart = fs;
		fadeEnd = fe;
		state.setTextureByName("fa");
		return this;
	}

	@Override
	public void render(AndroidGL20 gl, Camera cam, Light light) {
		float tposZ = step(texture);
		applyMotion(texture, tposZ);
		mesh.draw(gl, state, texture, cam, light);
	}
}
