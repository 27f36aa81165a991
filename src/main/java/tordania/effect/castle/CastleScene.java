/*
 * Builds the castle backdrop from several separate effect objects and a flying bird sprite, and
 * splits drawing into a background pass (render) and a foreground pass (renderForeground). The
 * constructor builds every effect once, but creates the shadow effect only when low detail is off.
 * The bird is a quad with two motions in one effect chain attached to it: a frame animation
 * changes its texture, and a path motion moves it through fixed waypoints. lightEffect is drawn in
 * both passes, through different methods.
 */
package tordania.effect.castle;

import com.badlogic.gdx.backends.android.AndroidGL20;

import tordania.camera.Camera;
import tordania.effect2.EffectChain;
import tordania.effect2.FrameAnimation;
import tordania.effect2.PathMotion;
import tordania.g.mesh.QuadMesh;
import tordania.graphics.buffer.SceneNode;
import tordania.graphics.buffer.SpriteCatalog;
import tordania.light.Light;
import tordania.core.AppContext;
import tordania.transform.PointRotationY;

public class CastleScene {
	private SceneNode birdSprite;
	
	private Moose flagEffect;
	private Talker dustEffect;
	private Cart debrisEffect;
	private BarrelAnimation barrelAnimation;
	private Fisherman shadowEffect;
	private CastleScene2 lightEffect;
	private CastleWalkers smokeEffect;
	
	private void createBird() {
		birdSprite = 
				new QuadMesh(0.75f, 0.75f, 1.0f, 1.0f, null, false, true);
		birdSprite.getFlags().depthTestEnabled = false;
		birdSprite.setTransform(new PointRotationY());

		// =====================ANIMATION========================
		int[] frames = new int[10];
		for (int i = 0; i < frames.length; i++)
			frames[i] = AppContext.getTextures().getOrCreateId(
					"castleanimbird" + i);
		
		birdSprite.getMaterial().setTextureHandle(frames[0]);

		// Ten bird textures are shown for 120 time units each, in the same units as GameUtil's
		// last frame time, so one cycle through the frames takes 1200 units.
		FrameAnimation birdAnim = new FrameAnimation(frames, 120.0f,
				 birdSprite.getMaterial());
		
		float[][] waypoints = { { -10, 0, -11 }, { 15, 0, 11 },
				{ 12, 0, 11 }, { 12, 0, -11 }, { 0, 0, -11 },
				{ 12, 0, -2 }, { 12, 0, -11 }, { -15, 0, -11 }, { 10, 0, 11 },
				{ 12, 0, 11 }, { 12, 0, -11 }, { 5, 0, -11 }, { 12, 0, -5 },
				{ 12, 0, -11 }, { -5, 0, -11 }, { 12, 0, 3 }, { 12, 0, -11 } };

		PathMotion pathMotion = new PathMotion(waypoints, 0);
		pathMotion.setLooping(false);
		pathMotion.setSpeed(0.002f);

		EffectChain effectChain = new EffectChain();
		effectChain.add(birdAnim);
		effectChain.add(pathMotion);

		birdSprite.attach(effectChain);
	}

	public CastleScene() {
		flagEffect = new Moose();
		dustEffect = new Talker();
		barrelAnimation = new BarrelAnimation();
		
		// render checks the same flag before drawing the shadow effect, so the shadow effect is
		// used only under the flag value it was built with.
		if(!SpriteCatalog.isLowDetail()) {
			shadowEffect = new Fisherman();
		}
		
		debrisEffect = new Cart();
		lightEffect = new CastleScene2();
		smokeEffect = new CastleWalkers();
		
		createBird();
	}

	private void renderBird(final AndroidGL20 gl, Camera camera, Light light) {
		birdSprite.render(gl, camera, light);
	}

	public void render(final AndroidGL20 gl, Camera camera, Light light) {
		flagEffect.draw(gl, camera, light);
		dustEffect.draw(gl, camera, light);
		barrelAnimation.render(gl, camera, light);
		if(!SpriteCatalog.isLowDetail())
			shadowEffect.draw(gl, camera, light);
		debrisEffect.draw(gl, camera, light);
		lightEffect.drawWalkers(gl, camera, light);
		smokeEffect.draw(gl, camera, light);
	}

	public void renderForeground(final AndroidGL20 gl, Camera camera, Light light) {
		// Runs after render's pass. lightEffect's full draw comes here, after its walkers were
		// drawn in the background pass. The bird is drawn last, so it ends up over everything
		// drawn before it.
		lightEffect.drawAll(gl, camera, light);
		renderBird(gl, camera, light);
	}
}
