/*
 * Animates a sprite by choosing one of four frame sets from the sign of a path motion's direction
 * vector, then stepping through that set on a timer. A PathMotion given through setDirection moves
 * the transform and supplies that vector each frame. render runs the selection and timing before
 * it draws.
 */
package tordania.hud;

import com.badlogic.gdx.backends.android.AndroidGL20;

import tordania.camera.Camera;
import tordania.core.GameUtil;
import tordania.effect.Renderable;
import tordania.effect2.PathMotion;
import tordania.light.Light;
import tordania.math.Axis;

/** Frame animation that picks its frame set from the movement direction.
 * 
 */
public class DirectionalAnimation extends Renderable {
	private final int[] upFrames;
	private final int[] downFrames;
	private final int[] leftFrames;
	private final int[] rightFrames;
	private final int[] frames;
	private long frameDuration = 150;
	private long frameStartTime;
	private PathMotion direction;
	private int[] currentFrames;
	private int frameIndex;
	/**
	 * The four direction arrays hold indexes into spriteFrames, not texture handles.
	 */
	public DirectionalAnimation(Renderable sprite, int[] spriteFrames, int[] _upFrames, int[] _downFrames, int[] _leftFrames, int[] _rightFrames){
		super(sprite,true);
    	state.setTextureHandle(spriteFrames[0]);
    	frames = spriteFrames;
    	upFrames = _upFrames;
    	downFrames = _downFrames;
    	leftFrames = _leftFrames;
    	rightFrames = _rightFrames;
    }
    public void setDirection(PathMotion _direction){
    	direction = _direction;
    }
    
    /**
     * setDirection must be called before the first render, because direction is dereferenced here.
     */
    private void updateFrame(){
    	direction.apply(getTransform());
    	float[] velocity = direction.getDirection();
		// Mapping: x>0 and z>0 gives right; x>0 and z<=0 gives down; x<=0 and z>0 gives left;
		// otherwise up. Left and up turn the quad 180 degrees about Z and disable culling so the
		// flipped face still draws.
		if(velocity[0]>0){
			if(velocity[2]>0){
				currentFrames = rightFrames;
				mesh.cullDisabled = false;
				texture.setRotation(Axis.Z, 0);
			}else{
				currentFrames = downFrames;
				mesh.cullDisabled = false;
				texture.setRotation(Axis.Z, 0);
			}
		}else{
			if(velocity[2]>0){
				currentFrames = leftFrames;
				mesh.cullDisabled = true;
				texture.setRotation(Axis.Z, 180);
			}else{
				currentFrames = upFrames;
				mesh.cullDisabled = true;
				texture.setRotation(Axis.Z, 180);
			}
		}
		long now = GameUtil.getLastFrameTime();
        // Advances one frame every 150 ms and wraps to index 0 past the set's end.
        if(now >= frameStartTime+frameDuration){
			frameIndex++;
			if(frameIndex>=currentFrames.length){
				frameIndex=0;
			}
        	frameStartTime = now;
        }
		state.setTextureHandle(frames[currentFrames[frameIndex]]);
    }
    
	@Override
	public void render(AndroidGL20 gl, Camera camera, Light light) {
    	updateFrame();
    	mesh.draw(gl, state, texture, camera, light);
    }
}
