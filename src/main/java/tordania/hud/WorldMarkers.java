/*
 * Keeps marked world points and draws each one as a pulsing marker quad with alpha blending. mark,
 * unmark and unmarkAll edit three index-aligned lists under the object lock and raise a volatile
 * dirty flag. When the flag is set, render copies the transforms and sweeps, then draws from the
 * copies. setOffset shifts only marks added after it, because the offset is applied when a mark's
 * transform is created.
 */
package tordania.hud;

import android.opengl.GLES20;

import com.badlogic.gdx.backends.android.AndroidGL20;

import tordania.camera.Camera;
import tordania.core.Log2;
import tordania.light.DirectionalLight;
import tordania.light.Light;
import tordania.math.Axis;
import tordania.math.Point2i;
import tordania.effect.Renderable;
import tordania.effect2.LinearSweep;
import tordania.g.mesh.QuadMesh;
import tordania.shader2.ShaderType;
import tordania.shading.ShaderSupport;
import tordania.transform.PointRotationY;
import tordania.transform.Transform;

import java.util.ArrayList;
import java.util.List;

/**
 * Marker of chosen positions in the game world space.
 */
public class WorldMarkers extends Renderable {
	private List<Point2i> markedPoints;
	private List<Transform> markedPositions;
	private List<Transform> markTransforms;
	private List<LinearSweep> markEffects;
	private List<LinearSweep> shownEffects;
	private int offsetX = 0;
	private int offsetZ = 0;
	private volatile boolean dirty = false;
	private float lastScale = 1;
	private DirectionalLight colorState;

	public WorldMarkers(float w, float h) {
		super(new QuadMesh(w, h, 1, 1, null, false, true));
		state.setTextureName("markworld");
		this.texture = new PointRotationY();
		colorState = new DirectionalLight();
		state.setTextureByName("landspick");
		markedPoints = new ArrayList<Point2i>();
		markedPositions = new ArrayList<Transform>();
		markTransforms = new ArrayList<Transform>();
		markEffects = new ArrayList<LinearSweep>();
		shownEffects = new ArrayList<LinearSweep>();
	}

	/**
	 * Mark a given block
	 * 
	 * @param x
	 *            - world x location
	 * @param z
	 *            - world z location
	 */
	public synchronized void mark(int x, int z) {
		Log2.log(getClass(), "mark " + x + " " + z);
		markedPoints.add(new Point2i(x, z));
		// The transform sits at y 0, shifted by the current offset; with offset (10, 20), a mark
		// at (12, 25) lands at (2, 0, 5).
		markTransforms.add(new PointRotationY(x - offsetX, 0, z - offsetZ, 0));
		LinearSweep eff = new LinearSweep(0.95f, 1.05f, 0.00025f);
		eff.setPingPong(true);
		markEffects.add(eff);
		dirty = true;
	}

	public synchronized void unmark(int x, int z) {
		Log2.log(getClass(), "unmark " + x + " " + z);
		boolean found = false;
		int location = -1;
		// Only the first matching point is removed; an unmatched point leaves every list
		// unchanged.
		for (int i = 0; i < markedPoints.size(); i++)
			if (markedPoints.get(i).isAt(x, z)) {
				location = i;
				found = true;
				break;
			}
		if (found) {
			markTransforms.remove(location);
			markedPoints.remove(location);
			markEffects.remove(location);
			dirty = true;
		}
	}

	@Override
	public void render(AndroidGL20 gl, Camera cam, Light light) {
		// dirty is volatile, so this unlocked check sees changes made on other threads; the copy
		// itself runs under the lock.
		if (dirty) {
			synchronized (this) {
				markedPositions.clear();
				markedPositions.addAll(markTransforms);
				shownEffects.clear();
				shownEffects.addAll(markEffects);
				dirty = false;
			}
		}
		if (markedPositions.isEmpty())
			return;
		// as in PickCursor: without lighting only the unlit shader is set and nothing is drawn
		if (!ShaderSupport.isLightingEnabled()) {
			state.shaderId = ShaderType.PerPixelTexturedShaderNoLight.getId();
			return;
		}
		// Alpha blending for the markers. Afterwards the function is set to GL_ONE,
		// GL_ONE_MINUS_SRC_ALPHA, not to whatever was active before.
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		for (int z = 0; z < markedPositions.size(); z++) {
			shownEffects.get(z).apply(markedPositions.get(z));
			// Same mapping as the landscape picker: X scale 1.0 gives 0.5, 0.95 gives 1 capped at
			// 0.8, and 1.05 and above give 0.
			lastScale = 1f - (((PointRotationY) markedPositions.get(z)).getScale(Axis.X) - 0.95f) * 10f;
			lastScale = Math.min(lastScale, 0.8f);
			if (lastScale < 0) {
				colorState.intensity = 0;
			} else {
				colorState.intensity = lastScale;
			}
			mesh.draw(gl, state, markedPositions.get(z), cam, colorState);
		}
		GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
	}

	public synchronized void unmarkAll() {
		Log2.log(getClass(), "unmarkAll ");
		markedPoints.clear();
		markTransforms.clear();
		markEffects.clear();
		dirty = true;
	}

	/**
	 * Affects only later calls to mark; existing transforms keep the offset they were built with.
	 */
	public void setOffset(int x, int z) {
		this.offsetX = x;
		this.offsetZ = z;
	}
}
