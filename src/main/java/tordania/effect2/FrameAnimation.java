/*
 * Steps a sprite through a sequence of frames. The constructor used picks one of two modes:
 * texture ids whose handle is set on a RenderState, or texture-coordinate buffers assigned to a
 * MeshRenderer. Each constructor fills only one of frameIds and frames, and every method branches
 * on which one is set. apply moves to the next frame once frameDuration has elapsed, wrapping when
 * looping, or holding the last frame and going inactive otherwise. It also re-binds or re-uploads
 * its frames whenever generation differs from the context reset count.
 */
package tordania.effect2;

import tordania.core.AppContext;
import tordania.core.ContextManager;
import tordania.core.GameUtil;
import tordania.graphics.buffer.MeshRenderer;
import tordania.graphics.buffer.RenderState;
import tordania.graphics.buffer.TextureCoordinateBuffer;
import tordania.transform.Transform;

public class FrameAnimation implements Motion {
	private boolean active = true;
	private int frame = 0;
	private float frameDuration;
	private long lastFrameTime;
	private MeshRenderer renderer;

	private boolean paused = false;

	private boolean loop = true;

	private TextureCoordinateBuffer[] frames;

	private RenderState target;

	private int[] frameIds;

	/**
	 * When this differs from ContextManager's reset count, apply re-binds or re-uploads the frames
	 * and then copies the count in. reload decrements it to force that on the next apply.
	 */
	private int generation = -5;

	public FrameAnimation(int[] frames, float duration, RenderState target) {
		frameIds = frames;
		frameDuration = duration;
		this.target = target;
		this.target.setTextureHandle(frameIds[0]);
		lastFrameTime = GameUtil.getLastFrameTime();
	}

	public FrameAnimation(TextureCoordinateBuffer[] frames, float duration,
			MeshRenderer renderer) {
		this.frames = frames;
		frameDuration = duration;
		this.renderer = renderer;
		this.renderer.texCoords = frames[0];

		lastFrameTime = GameUtil.getLastFrameTime();
	}

	public void setFrame(int frameIndex) {
		frame = frameIndex;
	}

	public void setTarget(RenderState renderer) {
		this.target = renderer;
	}

	public void setLoop(boolean loop) {
		this.loop = loop;
	}

	@Override
	public boolean isActive() {
		return active;
	}

	@Override
	public boolean apply(Transform transform) {
		if (paused) {
			return true;
		}

		if (generation != ContextManager.getResetCount()) {
			if (frameIds != null) {
				for (int i = 0; i < frameIds.length; i++) {
					AppContext.getTextures().getMaterial(frameIds[i]).bind();
				}
				generation = ContextManager.getResetCount();
			} else {
				// Only buffers whose context id is out of date are uploaded again, whereas in
				// texture mode every id is re-bound.
				for (int i = 0; i < frames.length; i++)
					if (frames[i].getContextId() != ContextManager
							.getResetCount())
						frames[i].upload();
				generation = ContextManager.getResetCount();
			}
		}

		long currentTime = GameUtil.getLastFrameTime();
		// Only one frame is advanced per call, and lastFrameTime jumps to now. With frameDuration
		// 120 and a 300-unit gap, the animation moves one frame, not two.
		if (currentTime - lastFrameTime >= frameDuration) {
			frame++;
			if (frameIds != null) {

				if (frame >= frameIds.length) {
					if (loop)
						frame = 0;
					else {
						frame = frameIds.length - 1;
						active = false;
					}
				}

				target.setTextureHandle(frameIds[frame]);
			} else {

				if (frame >= frames.length) {
					if (loop)
						frame = 0;
					else {
						frame = frames.length - 1;
						active = false;
					}
				}
			}
			lastFrameTime = currentTime;
		}
		// Buffer mode assigns texCoords on every call, so a frame chosen with setFrame shows on
		// the next apply. Texture mode sets the handle only when the frame advances or applyFrame
		// is called.
		if (frames != null)
			renderer.texCoords = frames[frame];

		return active;
	}

	public int getFrame() {
		return this.frame;
	}

	public int getFrameCount() {
		if (frameIds != null)
			return frameIds.length;
		return frames.length;
	}

	public void randomizeFrame() {
		int count = getFrameCount();
		// Picks a value from 0 to 99 and wraps it by the frame count. The frame is not shown until
		// applyFrame or the next apply call.
		frame = (int) (Math.random() * 100) % count;
	}

	public void applyFrame() {
		if (frameIds != null)
			target.setTextureHandle(frameIds[frame]);
		else
			renderer.texCoords = frames[frame];
	}

	public void pause() {
		paused = true;
	}

	public void resume() {
		paused = false;
	}

	public void reload() {

		if (frameIds != null) {
			for (int i = 0; i < frameIds.length; i++) {
				AppContext.getTextures().getMaterial(frameIds[i]).dispose();
			}
		} else {
			for (int i = 0; i < frames.length; i++) {
				frames[i].delete();
			}
		}

		// The lowered generation no longer matches the reset count, so the next apply binds or
		// uploads again what was just disposed or deleted.
		generation--;
	}
}
