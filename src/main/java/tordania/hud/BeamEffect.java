/*
 * Draws a shared beam quad at a target transform and, while active, an animated overlay quad twice
 * beside it, with the second copy a fixed number of frames ahead. The beam mesh and both animation
 * texture handles are static. The first instance creates them and every later instance shares
 * them, so setSkin and the attach calls change what all instances draw. setTransform must be
 * called before render, because render reads the target for the beam and for both overlay
 * positions.
 */
package tordania.hud;

import com.badlogic.gdx.backends.android.AndroidGL20;

import tordania.camera.Camera;
import tordania.core.AppContext;
import tordania.core.GameUtil;
import tordania.core.Log2;
import tordania.culling.CullVolume;
import tordania.light.Light;
import tordania.math.Axis;
import tordania.effect.Renderable;
import tordania.graphics.buffer.MeshRenderer;
import tordania.graphics.buffer.RenderState;
import tordania.graphics.buffer.SceneNode;
import tordania.effect2.FrameAnimation;
import tordania.effect2.Motion;
import tordania.g.mesh.QuadMesh;
import tordania.scene.CastleScreen;
import tordania.texture.CompressedTexture;
import tordania.transform.PointRotationY;
import tordania.transform.Transform;

public class BeamEffect implements SceneNode {
	private static Renderable beam;
	/**
	 * Current skin number used to build texture names; setSkin ignores 0.
	 */
	private static int skin = 1;
	private static int skinAnimFrameA = -1;
	private static int skinAnimFrameB = -1;
	private SceneNode overlay;
	private FrameAnimation overlayAnimator;
	private Transform target;
	private boolean active = false;

	public BeamEffect() {
		if (beam == null) {
			beam = new QuadMesh(CastleScreen.iconWidth, CastleScreen.iconHeight, 1, 1, null, false,
					true);
			beam.getFlags().clearHostCopies();
			beam.getFlags().depthTestEnabled = false;
			beam.getMaterial().setTextureName("b126" + skin);
			// The first frame handle loads the current skin's animation texture, the second one
			// always loads the skin 2 animation texture.
			skinAnimFrameA = AppContext.getTextures().addMaterial(
					new CompressedTexture("b126" + skin + "anim", true, 10).enableAssets());
			skinAnimFrameB = AppContext.getTextures().addMaterial(
					new CompressedTexture("b126" + 2 + "anim", true, 10).enableAssets());
		}
	}

	private void buildOverlay() {
		// Built lazily on the first active render, so an instance that never becomes active
		// creates no overlay.
		overlay = new QuadMesh(CastleScreen.iconWidth * 0.21f, CastleScreen.iconHeight * 0.194f, 1,
				1, null, false, true);
		overlay.getFlags().depthTestEnabled = false;
		overlay.getMaterial().setTextureHandle(skin == 2 ? skinAnimFrameB : skinAnimFrameA);
		// The grid gives 25 tiles of 0.2 by 0.2, which matches the wrap at 25 that render uses
		// when it offsets the frame.
		overlayAnimator = new FrameAnimation(GameUtil.createTileGrid(0.2f, 0.2f, 5, 5, 25), 70,
				overlay.getFlags());
		overlay.attach(overlayAnimator);
		overlay.getMaterial().setTextureByName("etcalpha");
		overlay.setTransform(new PointRotationY());
	}

	public static void setSkin(int n) {
		// Zero and the current skin are ignored. Otherwise the beam's texture name changes at once
		// if the beam exists, and render reapplies it every frame anyway.
		if (n == skin || n == 0)
			return;
		skin = n;
		if (beam != null) {
			beam.getMaterial().setTextureName("b126" + skin);
		}
	}

	@Override
	public void attach(CullVolume filter) {
		// Delegates to the static beam, so the filter or motion applies to every instance.
		beam.attach(filter);
	}

	@Override
	public void attach(Motion proc) {
		beam.attach(proc);
	}

	public void setActive(boolean p) {
		active = p;
		Log2.log(getClass(), "setActive " + p);
	}

	@Override
	public void render(AndroidGL20 gl, Camera cam, Light light) {
		if (beam != null) {
			beam.getMaterial().setTextureName("b126" + skin);
			beam.getFlags().draw(gl, beam.getMaterial(), target, cam, light);
			if (active) {
				if (overlay == null)
					buildOverlay();
				// Overlay offsets are fractions of the icon size, so they scale with
				// CastleScreen.iconWidth and iconHeight.
				overlay.getTransform().setPosition(
						target.getPosition(Axis.X) - CastleScreen.iconWidth * 0.0375f,
						target.getPosition(Axis.Y),
						target.getPosition(Axis.Z) - CastleScreen.iconHeight * 0.0575f);
				overlay.render(gl, cam, light);
				// the second overlay runs 12 frames ahead, then the frame is restored
				int baseFrame = overlayAnimator.getFrame();
				int pf = baseFrame + 12;
				// For base frames 0 to 24, pf stays in 0..24: base 20 gives 32, and 32 minus 25 is
				// 7.
				if (pf >= 25)
					pf -= 25;
				overlayAnimator.setFrame(pf);
				overlay.getTransform().setPosition(
						target.getPosition(Axis.X) + CastleScreen.iconWidth * 0.09f,
						target.getPosition(Axis.Y),
						target.getPosition(Axis.Z) - CastleScreen.iconHeight * 0.145f);
				overlay.render(gl, cam, light);
				// Restoring the saved frame keeps the second draw from shifting the animator's own
				// timeline.
				overlayAnimator.setFrame(baseFrame);
			}
		}
	}

	@Override
	public void setTransform(Transform trn) {
		target = trn;
	}

	@Override
	public MeshRenderer getFlags() {
		return beam.getFlags();
	}

	@Override
	public RenderState getMaterial() {
		return beam.getMaterial();
	}

	@Override
	public void update() {
		beam.update();
	}

	@Override
	public Transform getTransform() {
		return target;
	}

}
