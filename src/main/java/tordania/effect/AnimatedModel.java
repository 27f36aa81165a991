/*
 * Plays a frame animation on a wrapped scene node by swapping its texture coordinate buffer on
 * each render. The constructor builds one buffer per frame from the node's own coordinates, and
 * render advances the frame index on a time delay and installs that frame's buffer before
 * delegating the draw. Every other SceneNode call is forwarded to the wrapped node. Frame buffers
 * are re-uploaded whenever the context reset count from ContextManager changes.
 */
package tordania.effect;

import com.badlogic.gdx.backends.android.AndroidGL20;

import tordania.camera.Camera;
import tordania.core.ContextManager;
import tordania.core.GameUtil;
import tordania.culling.CullVolume;
import tordania.graphics.buffer.MeshRenderer;
import tordania.graphics.buffer.RenderState;
import tordania.graphics.buffer.SceneNode;
import tordania.graphics.buffer.TextureCoordinateBuffer;
import tordania.effect2.Motion;
import tordania.light.Light;
import tordania.material.AtlasPacker;
import tordania.transform.Transform;

/**
 * Animates a model by cycling through precomputed texture coordinate frames.
 */
public class AnimatedModel implements SceneNode {
	/**
	 * Reset count the frame buffers were last uploaded under; -1 makes the first render upload
	 * them unless the count already matches.
	 */
	private int                             lastSeed    = -1;
	private SceneNode                       model;
	private int                             frame       = 0;
	private int                             frameCount;
	private float                           frameDelay;
	/**
	 * Extra wait added only before leaving frame 0, so several copies can share frames but start
	 * out of step.
	 */
	private float                           delayOffset = 0;
	private TextureCoordinateBuffer[]       frames;
	private boolean                         loop        = true;
	private boolean                         finished    = false;
	/**
	 * Time of the last frame change; it moves only when a frame advances, not on every render.
	 */
	private long                            lastTime;

	/**
	 * Builds one texture coordinate buffer per frame from the model's texture coordinates.
	 * @param  model  the model to animate
	 * @param  frames number of frames
	 * @param  delay  delay between frames
	 */
	public AnimatedModel(SceneNode model, int width, int depth, float effect, float count, int frames, float delay) {
		this.model     = model;
		this.frameCount = frames;
		this.frameDelay = delay;
		int numCoords = model.getFlags().texCoords.count;
		this.frames    =
		new TextureCoordinateBuffer[frames];
		float[] coords = new float[numCoords];
		AtlasPacker texture = new AtlasPacker(width, depth);
		for (int i = 0; i < frames; i++) {
			// Each frame starts from the node's untouched coordinates, which is why the node's
			// buffer is replaced only after the loop.
			System.arraycopy(model.getFlags().texCoords.data, 0, coords, 0, numCoords);
			texture.placeQuad(coords, count, effect);
			this.frames[i] = new TextureCoordinateBuffer(numCoords);
			this.frames[i].allocate();
			this.frames[i].setPosition(0);
			this.frames[i].writeData(coords);
		}
		// Until the first render, the node shows frame 0.
		model.getFlags().texCoords = this.frames[0];
		lastTime = GameUtil.getLastFrameTime();
	}

	public AnimatedModel(SceneNode model, int width, int depth, int effect, int count, int frames, float delay) {
		this(model, width, depth, (float)effect, (float)count, frames, delay);
	}

	public AnimatedModel(AnimatedModel orig) {
		// The wrapped node is duplicated, but the frames array is the same object as the
		// original's, so rotateFrames on either one reorders both.
		this.model      = new Renderable((Renderable) orig.getModel(), true);
		this.frames     = orig.getFrames();
		this.frameCount = frames.length;
		this.frameDelay = orig.getFrameDelay();
		this.delayOffset= orig.getDelayOffset();
		lastTime        = GameUtil.getLastFrameTime();
		// Because the buffers are shared, taking the original's seed lets the copy skip an upload
		// the original already made under the same reset count.
		lastSeed        = orig.getLastSeed();
	}
		
	private void refreshFrames() {
		// Uploads run only once per reset count, not on every render.
		if (lastSeed == ContextManager.getResetCount()) {
			return;
		}
		for (int i = 0; i < frameCount; i++) {
			frames[i].upload();
		}
		lastSeed = ContextManager.getResetCount();
	}

	/**
	 * Shifts every buffer one slot later and wraps the last one to slot 0; with frames A,B,C the
	 * order becomes C,A,B.
	 */
	public void rotateFrames() {
		TextureCoordinateBuffer tc = frames[frames.length-1];
		for (int i=frames.length-1; i > 0; i--) {
			frames[i] = frames[i-1];
		}
		frames[0] = tc;
	}
	
	public void setDelayOffset(float offset){
		this.delayOffset = offset;
	}
	/**
	 * No bounds check here: render indexes frames with this value, so it must lie in 0 to
	 * frameCount-1.
	 */
	public void setFrame(int i){
		frame = i;
	}

	@Override
	public void attach(CullVolume r) {
		model.attach(r);
	}

	@Override
	public void attach(Motion r) {
		model.attach(r);
	}

	public void setLoop(boolean val) {
		loop = val;
	}

	@Override
	public void render(AndroidGL20 gl, Camera camera, Light light) {
		refreshFrames();
		long time = GameUtil.getLastFrameTime();
		// Frame 0 waits frameDelay+delayOffset and the others wait frameDelay; with delay 100 and
		// offset 50, frame 0 is held 150 units and each later frame 100. At most one frame
		// advances per call, however long the gap.
		if (!finished && ((frame != 0 && time-lastTime >= frameDelay) || (frame == 0 && time-lastTime >= (frameDelay+delayOffset)))) {
			frame++;
			if (frame >= frameCount) {
				// A non-looping animation stops on its last frame and stays there, since finished
				// blocks any further advance.
				if (!loop) {
					finished = true;
					frame = frameCount-1;
				} else {
					frame = 0;
				}
			}
			lastTime = time;
		}
		model.getFlags().texCoords = this.frames[frame];
		model.render(gl, camera, light);
	}

	@Override
	public void setTransform(Transform transform){
		model.setTransform(transform);
	}

	public boolean isFinished() {
		return finished;
	}

	public void randomizeFrame() {
		// Takes a random 0 to 99 modulo frameCount; with 6 frames the result is 0 to 5, and with
		// more than 100 frames only the first 100 can be chosen.
		frame = ((int)(Math.random()*100))%frameCount;
	}

	@Override
	public Object clone() {
		// Returns a plain Renderable built by copy, not an AnimatedModel.
		return this.copy();
	}

	public int getFrame() {
		return frame;
	}

	public int getFrameCount() {
		return frameCount;
	}

	public SceneNode getModel() {
		return model;
	}

	public TextureCoordinateBuffer[] getFrames() {
		return frames;
	}

	public float getFrameDelay() {
		return frameDelay;
	}

	public float getDelayOffset() {
		return delayOffset;
	}

	@Override
	public MeshRenderer getFlags() {
		return model.getFlags();
	}

	@Override
	public RenderState getMaterial() {
		return model.getMaterial();
	}

	@Override
	public void update() {
		model.update();
	}

	@Override
	public Transform getTransform() {
		return model.getTransform();
	}

	public int getLastSeed() {
		return lastSeed;
	}

	public Renderable copy(){
		// The copied flags carry whichever frame buffer render last installed, so the copy is
		// frozen on that frame.
		return new Renderable(this.model.getFlags().copy(), this.model.getMaterial().copy());
	}
}
