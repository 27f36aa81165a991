/*
 * Draws a pole quad and an animated flag quad at a given transform, moving the flag along Z with
 * the time left and stepping it through three animations. Four static prototypes are built on the
 * first construction, and each instance draws copies of them. initFlag sets the timing and the
 * starting animation, setTransform derives the pole and flag transforms, and render advances the
 * phase, moves the flag and draws the pole and then the flag. Phases go 0, 1, 2, 3, at most one
 * step per frame, and 3 is final.
 */
package tordania.hud;

import com.badlogic.gdx.backends.android.AndroidGL20;

import tordania.camera.Camera;
import tordania.core.GameUtil;
import tordania.effect.AnimatedModel;
import tordania.effect.Renderable;
import tordania.g.mesh.QuadMesh;
import tordania.light.Light;
import tordania.math.Axis;
import tordania.transform.PointRotationY;
import tordania.transform.Transform;

public class FlagPole extends Renderable {

	private static Renderable flagBase = null;
	private static AnimatedModel flagRaise = null;
	private static AnimatedModel flagDone = null;
	private static AnimatedModel flagLower = null;

	private PointRotationY flagMatrix;
	private final float scale = 0.85f;

	private long totalTime;
	private long duration;
	private long startTime;

	private byte phase;

	private AnimatedModel flagAnim;

	public FlagPole(long duration, long totalTime, Transform transform) {
		super();
		// initFlag must come first, because setTransform hands flagMatrix to flagAnim, which
		// initFlag creates.
		initFlag(duration, totalTime);		
		setTransform(transform);
	}

	@Override
	public void setTransform(Transform transform) {
		this.texture = new PointRotationY(transform);
		this.texture.translate(Axis.X, -0.250f);
		this.texture.translate(Axis.Z, -0.050f);
		flagMatrix = new PointRotationY(this.texture);	
		flagMatrix.translate(Axis.X, -0.1425f);
		flagAnim.setTransform(flagMatrix);
	}

	private void updatePosition(float delta) {
		// The Z offset from the pole grows linearly with delta/totalTime. With scale 0.85 the
		// fixed part is -0.425 + 0.1615 = -0.2635 and the span is 0.62 * 0.85 = 0.527, so delta 0
		// gives -0.2635 and delta equal to totalTime gives +0.2635.
		flagMatrix.setPosition(Axis.Z, 
				texture.getPosition(Axis.Z) - 0.425f + scale*0.19f
				+ (1.0f - 0.19f*2.0f)*scale * (delta/totalTime));
	}

	private void initFlag(long duration, long totalTime) {
		this.duration = duration;
		this.totalTime = totalTime;
		this.startTime = GameUtil.getLastFrameTime();

		// A non-positive duration becomes 0, which skips the timed phases and starts directly in
		// phase 3 with a flagDone copy.
		if (this.duration <= 0) {
			this.duration = 0;
		}

		if (flagBase == null) {
			flagBase = new QuadMesh(0.595f*0.5f, 1.7f*0.5f, 1, 1, null, false, true);
			flagBase.getFlags().depthTestEnabled = false;
			flagBase.getMaterial().setTextureName("whiteflagpole");

			QuadMesh quadMesh = new QuadMesh(0.595f*0.5f, 0.595f*0.5f, 1, 1, null, false, true);
			flagRaise = new AnimatedModel(quadMesh, 256, 256, 64, 64, 16, 60.0f);
			flagRaise.getFlags().depthTestEnabled = false;
			flagRaise.getMaterial().setTextureName("whiteflag2");

			quadMesh = new QuadMesh(0.595f*0.5f, 0.595f*0.5f, 1, 1, null, false, true);
			flagDone = new AnimatedModel(new Renderable(quadMesh, true), 256, 256, 64, 64, 15, 60.0f);
			flagDone.getFlags().depthTestEnabled = false;
			flagDone.getMaterial().setTextureName("whiteflag1");

			quadMesh = new QuadMesh(0.595f*0.5f, 0.595f*0.5f, 1, 1, null, false, true);
			flagLower = new AnimatedModel(new Renderable(quadMesh, true), 256, 256, 64, 64, 14, 60.0f);
			flagLower.getFlags().depthTestEnabled = false;
			flagLower.getMaterial().setTextureName("whiteflag3");
		}

		Renderable temp = new Renderable(flagBase, true);
		this.mesh = temp.getFlags();
		this.state = temp.getMaterial();

		if (this.duration > 0) {
			flagAnim = new AnimatedModel(flagRaise);
			phase = 0;
		}
		else {
			flagAnim = new AnimatedModel(flagDone);
			phase = 3;
		}
		flagAnim.randomizeFrame();
	}

	@Override
	public void render(AndroidGL20 gl, Camera cam, Light light) {

		long delta = this.duration - (GameUtil.getLastFrameTime() - startTime);
		delta = (delta < 0) ? 0 : delta;
		// Phase 0 loops until duration has elapsed, then turns looping off so the current cycle
		// ends. Phase 1 waits for that end and swaps to a non-looping flagLower copy. Phase 2
		// waits for that copy to finish and swaps to flagDone.
		if (phase != 3) {
			if (phase == 0) {
				if (GameUtil.getLastFrameTime() - startTime >= duration) {
					phase = 1;
					flagAnim.setLoop(false);
				}
			}
			else if (phase == 1) {
				if (flagAnim.isFinished()) {
					phase = 2;
					flagAnim = new AnimatedModel(flagLower);
					flagAnim.setLoop(false);
					// Each new copy is given flagMatrix so it stays placed beside the pole.
					flagAnim.setTransform(flagMatrix);
				}
			}
			else if (phase == 2) {
				if (flagAnim.isFinished()) {
					phase = 3;
					flagAnim = new AnimatedModel(flagDone);
					flagAnim.setTransform(flagMatrix);
				}
			}
		}

		updatePosition(delta);
		// Depth testing is off for both quads, so draw order decides the overlap: the flag, drawn
		// second, covers the pole.
		mesh.draw(gl, state, texture, cam, light);

		flagAnim.render(gl, cam, light);
	}
}
