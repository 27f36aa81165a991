/*
 * Plays a looping flip-book on one quad drawn without depth testing. Setup loads one texture id
 * per numbered barrel frame name. Each render call first advances the frame index when enough time
 * has passed, then puts that frame's texture on the quad and draws it.
 */
package tordania.effect.castle;

import com.badlogic.gdx.backends.android.AndroidGL20;

import tordania.camera.Camera;
import tordania.core.AppContext;
import tordania.core.GameUtil;
import tordania.effect.Renderable;
import tordania.g.mesh.QuadMesh;
import tordania.light.Light;
import tordania.transform.PointRotationY;

public class BarrelAnimation {
	private long lastFrameTime;
	private int frameIndex = 0;

	private int frameCount = 17;
	private long frameDelay = 170;

	private int[] frameIds;

	private Renderable sprite;

	public BarrelAnimation() {
		setup();
	}

	private void showFrame() {
		sprite.getMaterial().setTextureHandle(frameIds[frameIndex]);
	}

	private void advanceFrame(long currentTime) {
		// The index moves by one at most per call, even if several delays have gone by, so a slow
		// frame rate slows the animation rather than skipping frames.
		if (currentTime < lastFrameTime + frameDelay)
			return;

		lastFrameTime = currentTime;

		frameIndex++;
		if (frameIndex >= frameCount)
			frameIndex = 0;
	}

	private void setup() {
		PointRotationY t = new PointRotationY(1.5f, 0, 7.25f, 0);
		sprite = 
				new QuadMesh(0.5f, 0.25f, 1.0f, 1.0f, null, false, true);
		sprite.getFlags().depthTestEnabled = false;
		sprite.setTransform(t);

		lastFrameTime = GameUtil.getLastFrameTime();

		frameIds = new int[frameCount];
		for (int i = 0; i < frameCount; i++) {
			frameIds[i] = AppContext.getTextures().getOrCreateId(
					"castleanimbarrel" + i);
		}
	}

	public void render(final AndroidGL20 gl, Camera camera, Light light) {
		advanceFrame(GameUtil.getLastFrameTime());
		showFrame();
		sprite.render(gl, camera, light);
	}
}
