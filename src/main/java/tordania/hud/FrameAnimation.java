/*
 * Plays sprite frames for a small state machine, such as idle, lifting, hovering and falling, with
 * one frame set per state. setAnimationState picks the entry frame and restarts the timer. Each
 * render then calls advanceFrame, which steps the index every 170 ms, may move to a follow-up
 * state, and sets the texture handle to the chosen frame. Some states loop, some play once and
 * hold their last frame, and two play backward and end in idle.
 */
package tordania.hud;

import com.badlogic.gdx.backends.android.AndroidGL20;

import tordania.camera.Camera;
import tordania.core.GameUtil;
import tordania.effect.Renderable;
import tordania.light.Light;

/** Sprite frame animation driven by an animation state.
 * 
 */
public class FrameAnimation extends Renderable {
	private final int[] frames;
	private byte animationState = ANIMATION_IDLE;
	private static final byte ANIMATION_IDLE = 0; 
	private static final byte ANIMATION_LIFTING = 1; 
	private static final byte ANIMATION_ON_AIR = 2; 
	private static final byte ANIMATION_HOVERING = 3; 
	private static final byte ANIMATION_GETTING_DOWN = 4; 
	private static final byte ANIMATION_FALLING = 5; 
	private static final byte ANIMATION_ON_HAND = 6; 
	private static final byte ANIMATION_LIFTING_CANCEL = 7; 
	private static final byte ANIMATION_SHAKING = 8; 
	/**
	 * These are static index lists into frames, filled by the first instance. The highest index is
	 * 20, so frames needs at least 21 handles for every state to show.
	 */
	private static int[] idleFrames;
	private static int[] liftFrames;
	private static int[] dropFrames;
	private static int[] cycleFrames;
	private static int[] strikeFrames;
	private int frameIndex;
	private long frameStartTime;
	private long frameDuration = 170;
	/**
	 * This value is subtracted from the timer on each state change, so a larger value makes the
	 * first frame of a new state come due sooner.
	 */
	private long timeOffset = 0;
    public FrameAnimation(Renderable sprite, int[] spriteFrames) {
        super(sprite, true);
        frames = spriteFrames;
        initialize();
    }
    // ---------- sprite animation ----------
    private void showFrame(int[] frameSetIdx){
    	getMaterial().setTextureHandle(frames[frameSetIdx[frameIndex]]);
    }
    
    private boolean isFrameDue(long now){
    	return now>=frameStartTime+frameDuration;
    }
    
    private boolean isPastEnd(int[] frameSetIdx){
    	return frameIndex>=frameSetIdx.length;
    }

    /**
     * All states share frameIndex and the timer, so a state that holds a frame pins the index on
     * every call.
     */
    private void advanceFrame(){
    	long now = GameUtil.getLastFrameTime();
    	switch(animationState){
			case ANIMATION_IDLE:
				if(isFrameDue(now)){
					frameIndex++;
					resetTimer();
					if(isPastEnd(idleFrames)){
						frameIndex = 0;
					}
				}
				showFrame(idleFrames);
				break;
				
				
			// Trace: index 0, then 1, then 2, then 3, which is past the end. At that point the
			// state becomes ON_AIR and the index goes back to 2, and liftFrames[2] is shown in the
			// same call.
			case ANIMATION_LIFTING:
				if(isFrameDue(now)){
					frameIndex++;
					resetTimer();
					if(isPastEnd(liftFrames)){
						animationState = ANIMATION_ON_AIR;
						frameIndex = liftFrames.length-1;
					}
				}
				showFrame(liftFrames);
				break;
				
				
			case ANIMATION_ON_AIR:
				frameIndex = liftFrames.length-1;
				showFrame(liftFrames);
				break;
				
				
			case ANIMATION_HOVERING:
				if(isFrameDue(now)){
					frameIndex++;
					resetTimer();
					if(isPastEnd(cycleFrames)){
						frameIndex = 0;
					}
				}
				showFrame(cycleFrames);
				break;
				
				
			// Plays liftFrames backward from the last index that setAnimationState set: 2, then 1,
			// then 0, then -1. The -1 is clamped to 0 and the state becomes idle.
			case ANIMATION_GETTING_DOWN:
				if(isFrameDue(now)){
					frameIndex--;
					resetTimer();
					if(frameIndex<0){
						frameIndex=0;
						animationState=ANIMATION_IDLE;
					}
				}
				showFrame(liftFrames);
				break;
				
				
			// Plays dropFrames once forward, then hands over to ON_HAND, which keeps showing the
			// last drop frame.
			case ANIMATION_FALLING:
				if(isFrameDue(now)){
					frameIndex++;
					resetTimer();
					if(isPastEnd(dropFrames)){
						animationState = ANIMATION_ON_HAND;
						frameIndex = dropFrames.length-1;
					}
				}
				showFrame(dropFrames);
				break;
				
				
			case ANIMATION_ON_HAND:
				frameIndex = dropFrames.length-1;
				showFrame(dropFrames);
				break;
				
				
			case ANIMATION_LIFTING_CANCEL:
				if(isFrameDue(now)){
					frameIndex++;
					resetTimer();
					if(isPastEnd(strikeFrames)){
						frameIndex = 0;
					}
				}
				showFrame(strikeFrames);
				break;
				
				
			// Plays dropFrames backward, like GETTING_DOWN does for liftFrames, and returns to
			// idle.
			case ANIMATION_SHAKING:
				if(isFrameDue(now)){
					frameIndex--;
					resetTimer();
					if(frameIndex<0){
						frameIndex=0;
						animationState=ANIMATION_IDLE;
					}
				}
				showFrame(dropFrames);
				break;
    	}
    }
    
    private void resetTimer(){
    	frameStartTime = GameUtil.getLastFrameTime();
    } 
    private void initialize(){
		resetTimer();
		frameIndex = 0;
		if(idleFrames==null){
			idleFrames = new int[]{0, 1, 2, 3, 4, 5};
			liftFrames = new int[]{6, 7, 8};
			cycleFrames = new int[]{8, 9, 10, 8, 11, 12};
			dropFrames = new int[]{13, 14, 15};
			strikeFrames = new int[]{16, 17, 18, 16, 19, 20};
		}
    }
    /**
     * Setting the current state again does nothing, so a running animation is not restarted. The
     * two backward states start at their set's last index; all other states start at 0.
     */
    public void setAnimationState(byte state){
		if(animationState != state){
			animationState = state;
			if(state == ANIMATION_GETTING_DOWN){
				frameIndex = liftFrames.length-1;
			}else if(state == ANIMATION_SHAKING){
				frameIndex = dropFrames.length-1;
			}else{
				frameIndex = 0;
			}
			resetTimer();
			// Example: with timeOffset 100 and frameDuration 170, the first step comes 70 ms after
			// the change.
			frameStartTime -= timeOffset;
		}
    }
    public void setTimeOffset(long timeOffset) {
		this.timeOffset = timeOffset;
	}
	@Override
	public void render(AndroidGL20 gl, Camera camera, Light light) {
    	advanceFrame();
    	mesh.draw(gl, state, texture, camera, light);
    }
	public byte getAnimationState() {
		return animationState;
	}
}
