/*
 * Keeps a list of marked board locations and draws each one as a pulsing marker quad plus a border
 * quad. mark, unmark and unmarkAll change the mark lists under the object lock and set dirty.
 * render copies those lists into the shown lists under the same lock, then draws from the copies
 * without holding it. The three mark lists stay index-aligned: entry i of marks, markTransforms
 * and markEffects describes the same location.
 */
package tordania.hud;

import com.badlogic.gdx.backends.android.AndroidGL20;

import tordania.camera.Camera;
import tordania.core.AppContext;
import tordania.core.Log2;
import tordania.light.DirectionalLight;
import tordania.light.Light;
import tordania.math.Axis;
import tordania.effect.Renderable;
import tordania.effect2.LinearSweep;
import tordania.g.mesh.QuadMesh;
import tordania.scene.WaterfallLevel;
import tordania.board.layout.BoardLayout;
import tordania.shader2.ShaderType;
import tordania.transform.PointRotationY;
import tordania.transform.Transform;

import java.util.ArrayList;
import java.util.List;

/**
 * Marker of chosen position in a landscape world
 */
public class LandscapePicker extends Renderable {
	private List<Integer> marks;
	private List<Transform> shownMarks;
	private List<Transform> markTransforms;
	private List<LinearSweep> markEffects;
	private List<LinearSweep> shownEffects;
	private boolean dirty = false;
	private boolean flag = false;
	private float step = 0.0015f;
	private float minDelta = -0.05f;
	private float maxDelta = 1.0f;
	private float delta = maxDelta;
	private int markTexture = AppContext.getTextures().getOrCreateId("markworld");
	private int borderTexture = AppContext.getTextures().getOrCreateId("markborder");
	private DirectionalLight colorState;

	public LandscapePicker(float w, float h) {
		super(new QuadMesh(w, h, 1, 1, null, false, true));
		mesh.depthTestEnabled = false;
		this.texture = new PointRotationY();
		colorState = new DirectionalLight();
		state.setTextureByName("landspick");
		marks = new ArrayList<Integer>();
		shownMarks = new ArrayList<Transform>();
		markTransforms = new ArrayList<Transform>();
		markEffects = new ArrayList<LinearSweep>();
		shownEffects = new ArrayList<LinearSweep>();
	}

	/**
	 * Uses the board tile's position when one exists. Otherwise, location 17 gives x 2 and z 1, so
	 * the position is ((1 + 2 - 14) * boardSize.x, 0, (1 - 2) * boardSize.y + 0.15).
	 */
	private PointRotationY transformFor(int location) {
		PointRotationY t = new PointRotationY();
		if (BoardLayout.hasTile(location)) {
			t.setPosition(BoardLayout.getTileByKey(location).getValues());
		} else {
			int x = location % 15;
			int z = location / 15;
			t.setPosition((z + x - 14) * WaterfallLevel.boardSize.x, 0,
					(z - x) * WaterfallLevel.boardSize.y + 0.15f);
		}
		return t;
	}

	/**
	 * Mark a given block. Blocks without a board tile are numbered row by row, 15 to a row.
	 * 
	 * @param location
	 *            the index linear location of the block to highlight
	 */
	public synchronized void mark(int location) {
		marks.add(location);
		Log2.log(getClass(), "mark " + location);
		markTransforms.add(transformFor(location));
		// Each mark gets its own ping-pong sweep, so its scale pulses independently of the others.
		LinearSweep eff = new LinearSweep(0.95f, 1.05f, 0.00025f);
		eff.setPingPong(true);
		markEffects.add(eff);
		dirty = true;
	}

	/**
	 * The location must already be marked; otherwise indexOf gives -1 and the removal by index
	 * throws. With duplicates, the first occurrence is removed from all three lists.
	 */
	public synchronized void unmark(int location) {
		Log2.log(getClass(), "unmark " + location + " -> " + marks.indexOf(location));
		// Both removals use the index from marks before marks itself changes, which keeps the
		// lists aligned.
		markTransforms.remove(marks.indexOf(location));
		this.markEffects.remove(marks.indexOf(location));
		// The Integer cast selects removal by value rather than by index.
		marks.remove((Integer) location);
		dirty = true;
	}

	@Override
	public void render(AndroidGL20 gl, Camera cam, Light light) {
		synchronized (this) {
			if (dirty) {
				shownMarks.clear();
				shownMarks.addAll(markTransforms);
				shownEffects.clear();
				shownEffects.addAll(markEffects);
				dirty = false;
			}
		}
		if (shownMarks.isEmpty())
			return;
		for (int z = 0; z < shownMarks.size(); z++) {
			shownEffects.get(z).apply(shownMarks.get(z));
			// Maps the mark's X scale to a light intensity: 0.95 gives 1, which is capped to 0.8;
			// 1.0 gives 0.5; 1.05 gives 0; anything larger goes negative and is set to 0.
			delta = 1f - (((PointRotationY) shownMarks.get(z)).getScale(Axis.X) - 0.95f) * 10f;
			delta = Math.min(delta, 0.8f);
			if (delta < 0) {
				colorState.intensity = 0;
			} else {
				colorState.intensity = delta;
			}
			state.setTextureByName("landspick");
			state.setTextureHandle(markTexture);
			mesh.draw(gl, state, shownMarks.get(z), cam, colorState);
			// The marker pass uses the landspick shader set above; the border pass switches to the
			// unlit textured shader, which setTextureByName replaces again for the next mark.
			state.shaderId = ShaderType.PerPixelTexturedShaderNoLight.getId();
			state.setTextureHandle(borderTexture);
			mesh.draw(gl, state, shownMarks.get(z), cam, colorState);
		}
	}

	/**
	 * Clears only the mark lists; the shown copies empty on the next render because dirty is set.
	 */
	public synchronized void unmarkAll() {
		Log2.log(getClass(), "unmarkAll ");
		marks.clear();
		markTransforms.clear();
		markEffects.clear();
		dirty = true;
	}

}
