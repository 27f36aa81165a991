/*
 * Shows four loaded fountain models in turn at one transform, stepping to the previous model once
 * more than intervalMs time units have passed, so the order runs 0, 3, 2, 1, 0. All four draw with
 * the first model's texture. setTransform also builds the frustum cull volume that render checks;
 * until then every camera counts as visible.
 */
package tordania.hud;

import com.badlogic.gdx.backends.android.AndroidGL20;

import tordania.camera.Camera;
import tordania.core.GameUtil;
import tordania.culling.CullVolume;
import tordania.culling.FrustumCullVolume;
import tordania.light.Light;
import tordania.io.ModelLoader;
import tordania.effect.Renderable;
import tordania.graphics.buffer.MeshRenderer;
import tordania.graphics.buffer.RenderState;
import tordania.graphics.buffer.SceneNode;
import tordania.effect2.Motion;
import tordania.transform.Transform;

public class FountainGroup implements SceneNode {
	private Transform transform;
	private Renderable[] fountains;
	private int current = 0;
	private int count = 4;
	private long lastSwitch;
	private long intervalMs = 100;
	protected CullVolume filter = null;

	public FountainGroup() {
		super();

		ModelLoader io = new ModelLoader();

		fountains = new Renderable[4];
		fountains[0] = io.loadModel("fountain1");
		fountains[1] = io.loadModel("fountain2", false);
		fountains[2] = io.loadModel("fountain3", false);
		fountains[3] = io.loadModel("fountain4", false);

		// The three models loaded with the extra false argument take model one's texture handle
		// instead.
		fountains[1].getMaterial().setTextureHandle(fountains[0].getMaterial().getTextureHandle());
		fountains[2].getMaterial().setTextureHandle(fountains[0].getMaterial().getTextureHandle());
		fountains[3].getMaterial().setTextureHandle(fountains[0].getMaterial().getTextureHandle());

		lastSwitch = GameUtil.getLastFrameTime();
		// Clears host-side copies of every model; resetFountains repeats this step.
		for (int c = 0; c < fountains.length; c++)
			fountains[c].getFlags().clearHostCopies();
	}
	
	public void resetFountains() {
		for (int c = 0; c < fountains.length; c++)
			fountains[c].getFlags().clearHostCopies();
	}
	
	/**
	 * Filters and motions passed in are ignored; culling comes only from the volume built in
	 * setTransform.
	 */
	@Override
	public void attach(CullVolume filter) {
	}

	@Override
	public void attach(Motion proc) {
	}
	
	protected boolean isVisible(Camera c) {
		return filter != null ? filter.isVisible(c.getFrustum()) : true;
	}

	@Override
	public void render(AndroidGL20 gl, Camera cam, Light light) {
		if (!isVisible(cam))
			return;
		long curTime = GameUtil.getLastFrameTime();
		if (curTime - lastSwitch > intervalMs) {
			// Counting down from 0 wraps to count - 1, which is 3.
			current--;
			if (current < 0)
				current = count - 1;
			lastSwitch = curTime;
		}
		// Draws the current model's mesh and material with the group's shared transform.
		fountains[current].getFlags().draw(gl, fountains[current].getMaterial(), transform, cam,
				light);
	}

	@Override
	public void setTransform(Transform trn) {
		// The volume is built from the transform's values with a 1.2 factor, so each setTransform
		// call rebuilds it.
		filter = new FrustumCullVolume(trn.getValues(), 1.2f);
		transform = trn;
	}

	@Override
	public MeshRenderer getFlags() {
		// Returns the model that is current at call time, so callers get a different object after
		// each switch.
		return fountains[current].getFlags();
	}

	@Override
	public RenderState getMaterial() {
		return fountains[current].getMaterial();
	}

	@Override
	public void update() {
		// Uploads buffers for all four models, not just the current one, so any of them can be
		// drawn after a switch.
		for (int c = 0; c < count; c++)
			fountains[c].getFlags().uploadBuffers(fountains[c].getMaterial());
	}

	@Override
	public Transform getTransform() {
		return transform;
	}

}
