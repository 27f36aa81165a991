/*
 * Animates an unlit, blended quad through nine texture frames per kind in a four-phase cycle.
 * Phase 0 ping-pongs over frames 0–3, phase 1 rises through 4–5, phase 2 ping-pongs over 6–8, and
 * phase 3 falls through 5 and 4 back to phase 0. render calls advance, which steps at most one
 * frame per currentScale time units; update loads the textures. Frame tables are static and shared
 * by every well of the same kind.
 */
package tordania.hud;

import com.badlogic.gdx.backends.android.AndroidGL20;

import tordania.camera.Camera;
import tordania.core.AppContext;
import tordania.core.ContextManager;
import tordania.core.GameUtil;
import tordania.g.mesh.QuadMesh;

/**
 * Renders an energy well while keeping track of what frames to render.
 */
public class EnergyWell extends QuadMesh {
	/**
	 * Indexed by kind, which is the constructor byte minus 105, so only bytes 105 to 107 fit the
	 * three tables.
	 */
	private static int[][] wellTextures;
	private long lastUpdate;
	private int kind = 0;
	private int frame = 0;
	private float startScale = 80;
	/**
	 * How long phase 0 must run, measured from phaseStart, before the rise can begin; growScale
	 * plays the same role for phase 2.
	 */
	private float endScale = 3500;
	private float growScale = 2500;
	private boolean reversing = true;
	private int lastRevision = -1;
	private byte variantByte;
	private float currentScale;
	private byte phase;
	private long phaseStart;

	public EnergyWell() {
		this((byte)105);
	}
	
	public EnergyWell(byte v) {
		super(1, 1, 1, 1, false);
		mesh.depthTestEnabled = false;
		mesh.blendEnabled = true;
		variantByte = v;
		kind = variantByte - 105;
		currentScale = startScale;
		if (wellTextures == null)
			wellTextures = new int[3][];
		if (wellTextures[kind] == null) {
			String texBaseName = "energywell";
			if ( kind == 0 )
				texBaseName += "neutral";
			else if ( kind == 1 )
				texBaseName += "blue";
			else if ( kind == 2 )
				texBaseName += "red";
			wellTextures[kind] = new int[9];
			for (int c = 0; c < wellTextures[kind].length; c++)
				wellTextures[kind][c] = AppContext.getTextures().getOrCreateId(texBaseName + (c + 1));
		}
		// A random phase from 0 to 3, so wells created together start at different points of the
		// cycle.
		phase = (byte) (Math.random() * 4);
		phaseStart = GameUtil.getLastFrameTime();
	}

	private void advance() {
		// Re-prepares every frame texture whenever ContextManager's reset count differs from the
		// one last seen, which starts at -1.
		if (lastRevision != ContextManager.getResetCount()) {
			for (int c = 0; c < wellTextures[kind].length; c++)
				AppContext.getTextures().getMaterial(wellTextures[kind][c]).prepare();
			lastRevision = ContextManager.getResetCount();
		}
		long curTime = GameUtil.getLastFrameTime();
		// Steps only after currentScale time units have passed since the last step; until then the
		// current texture stays.
		if (curTime - lastUpdate < currentScale)
			return;
		switch (phase) {
		case 0:
			// Trace from frame 0 with reversing true: 1, 2, 3, then 4 overshoots and becomes 2;
			// then 1, 0, and -1 becomes 1 again. Only this bottom bounce can switch to phase 1,
			// and only once endScale has elapsed.
			if (reversing) {
				frame++;
				if (frame > 3) {
					frame = 2;
					reversing = false;
				}
			} else {
				frame--;
				if (frame < 0) {
					frame = 1;
					reversing = true;
					if (curTime - phaseStart >= endScale) {
						phase = 1;
						frame = 3;
					}
				}
			}
			break;
		case 1:
			frame++;
			if (frame >= 5) {
				// reversing is always true on reaching phase 2, because every path into phase 1 or
				// 2 leaves it true, so phase 2 climbs 6, 7, 8.
				phase = 2;
				phaseStart = curTime;
			}
			break;
		case 2:
			if (reversing) {
				frame++;
				if (frame > 8) {
					frame = 7;
					reversing = false;
				}
			} else {
				frame--;
				if (frame < 6) {
					frame = 7;
					reversing = true;
					if (curTime - phaseStart >= growScale) {
						phase = 3;
						frame = 6;
					}
				}
			}
			break;
		case 3:
			frame--;
			// Falls to 5, then 4, which restarts phase 0 at frame 0 and resets its timer.
			if (frame <= 4) {
				phase = 0;
				frame = 0;
				phaseStart = curTime;
			}
			break;
		}
		// Every path leaves frame within 0..8, matching the nine textures per kind.
		state.setTextureHandle(wellTextures[kind][frame]);
		lastUpdate = curTime;
	}

	@Override
	public void render(AndroidGL20 gl, Camera cam, tordania.light.Light light) {
		// Advances only while visible, so a hidden well does not move through its cycle.
		if (isVisible(cam)) {
			advance();
			mesh.draw(gl, state, texture, cam, light);
		}
	}

	@Override
	public void update() {
		super.update();
		// Requests loading of every frame texture of this kind; because the tables are shared,
		// each well of that kind asks for the same ids.
		for (int c = 0; c < wellTextures[kind].length; c++)
			AppContext.getTextures().loadMaterial(wellTextures[kind][c]);
	}
}
