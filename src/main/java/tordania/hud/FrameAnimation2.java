/*
 * Plays an array of Renderable frames in a loop as a scene node, drawing the current frame's mesh
 * with one transform. render advances an elapsed counter from the frame clock and steps to the
 * next frame once the counter reaches frameDuration, wrapping to frame 0. setState rescales that
 * transform for each state and points every frame's material at a new texture handle, returning
 * the handle frame 0 had before. The copy constructor reuses the source's frame array, so both
 * animations draw the same Renderable objects.
 */
package tordania.hud;

import com.badlogic.gdx.backends.android.AndroidGL20;

import tordania.camera.Camera;
import tordania.core.GameUtil;
import tordania.culling.CullVolume;
import tordania.effect.Renderable;
import tordania.effect2.Motion;
import tordania.graphics.buffer.MeshRenderer;
import tordania.graphics.buffer.RenderState;
import tordania.graphics.buffer.SceneNode;
import tordania.light.Light;
import tordania.transform.PointRotationY;
import tordania.transform.Transform;

/**
 * Looping frame animation that shares the frames of another animation
 * and applies a per-state scale to its transform.
 */
public class FrameAnimation2 implements SceneNode{
	private Transform color = new PointRotationY(0, 0, 0, 0);
	private Motion listener;
	private int frameCount = 8;
	private int frameIndex = 0;
	private float frameDuration = 0.1f;
	private float elapsed = 0;
	private long lastTime = 0, deltaTime = 0;
	/**
	 * Converts clock ticks to animation time: a 50-tick gap adds 0.06, so with frameDuration 0.1
	 * the frame advances on the second such render.
	 */
	private float timeScale =  0.0012f;
	private boolean playing = true;
	private int state = 0;
	
	private Renderable[] frames;
	
	/**
	 * Plays the given frames in a loop, each for frameDuration units of animation time.
	 */
	public FrameAnimation2(Renderable[] frames, float frameDuration)
	{
		this.frames = frames;
		this.frameCount = frames.length;
		this.frameDuration = frameDuration;
	}
	
	public FrameAnimation2(FrameAnimation2 b)
	{
		this.frames = b.getFrames();
		this.frameCount = frames.length;
		this.frameDuration = b.getFrameDuration();
		this.state = b.getState();
	}
	
	public int getState()
	{
		return this.state;
	}
	
	//Returns the previous texture handle, or -1 if the state is unchanged
	public int setState(int m, int textureId)
	{
		if( m == this.state)
			return -1;
		switch(m)
		{
			case 0: 
				this.color.setScale(1, 1, 1);
				break;
			case 1: 
				this.color.setScale(0.95f,1.1f,0.95f);
				break;
			case 2: 
				this.color.setScale(1.0f, 0.85f,1.0f);
				break;
			case 3: 
				this.color.setScale(1.05f,1,1.05f);
				break;
			default: 
				break;
		}
		
		// Read before the loop overwrites it. States other than 0 to 3 keep the current scale but
		// still swap the texture.
		int r = frames[0].getMaterial().getTextureHandle();
		//Swap out the texture
		for(int i=0; i<frames.length;i++)
			this.frames[i].getMaterial().setTextureHandle(textureId);
		this.state = m;
		return r;
	}
	
	@Override
	public void attach(CullVolume cullVolume) {
		//Cull volume is ignored
	}

	@Override
	public void attach(Motion listener)
	{
		this.listener = listener;	
	}
	
	@Override
	public void render(AndroidGL20 gl, Camera camera, Light light) 
	{
		if( this.playing)
		{
			long now = GameUtil.getLastFrameTime();
			// On the first render the delta is zero instead of the whole clock value.
			if( lastTime == 0)
				this.lastTime = now;
			deltaTime = now-lastTime;
			elapsed += this.timeScale * deltaTime;
			
			if(listener != null )
				listener.apply(color);
			if( elapsed >= this.frameDuration )
			{
				// Reset to 0 rather than reduced, so any time past frameDuration is dropped.
				elapsed = 0;
				this.frameIndex++;
				//Looping animations
				if( this.frameIndex >= frameCount)
					this.frameIndex = 0;
			}
			frames[this.frameIndex].getFlags().draw(gl, frames[this.frameIndex].getMaterial(), color, camera, light);
			lastTime = now;
		}
	}

	@Override
	public void setTransform(Transform transform) 
	{
		// Replaces the scaled transform, and later setState calls scale the new one.
		this.color = transform;
	}

	public Renderable[] getFrames() {
		return frames;
	}

	public int getFrameIndex() {
		return frameIndex;
	}

	public int getFrameCount() {
		return this.frames.length;
	}

	public float getFrameDuration() {
		return frameDuration;
	}
	
	@Override
	public MeshRenderer getFlags() {
		return frames[frameIndex].getFlags();
	}

	@Override
	public RenderState getMaterial() {
		return frames[frameIndex].getMaterial();
	}

	@Override
	public void update() 
	{
		for(int i=0;i<frameCount;i++)
			frames[i].getFlags().uploadBuffers(frames[i].getMaterial());
	}

	@Override
	public Transform getTransform() {
		return this.color;
	}
}
