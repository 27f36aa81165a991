/*
 * Flies one crow quad along one of four fixed straight paths while flipping its texture through a
 * wing-beat cycle. The first instance built loads five crow textures into static arrays that every
 * later instance reuses. The constructor picks the path from the flock index and staggers the
 * animation start per crow. Each apply call first advances the path, restarting it once the path
 * reports it has finished, then runs a timed cycle: a burst of frame switches, then a pause on the
 * last texture.
 */
package tordania.effect2;

import tordania.core.AppContext;
import tordania.core.GameUtil;
import tordania.graphics.buffer.SceneNode;
import tordania.texture.CompressedTexture;
import tordania.transform.Transform;

public class CrowFlock implements Motion {

	// --- fields ---
	// flight paths and animation timing
	private static float[][][] waypoints = { 
			{{14.0F, 0.0F, -3.0F}, {-14.0F, 0.0F, -3.0F}}, 
			{{-13.0F, 0.0F, -2.5F}, {12.0F, 0.0F, -2.5F}}, 
			{{12.0F, 0.0F, -5.0F}, {-12.0F, 0.0F, -5.0F}}, 
			{{-12.0F, 0.0F, -4.0F}, {14.0F, 0.0F, -4.0F}} 
	  };
	private int frameIndex = 0;
	private float frameDelay = 65.0F;
	private float pauseDelay = 1200.0F;
	private int stepCount = 0;
	private int maxSteps = 16;
	private boolean moving = true;
	private float phase = 0.0F;
	private SceneNode layer;
	/**
	 * Index into the four waypoint pairs, taken straight from flockIndex, so only 0 to 3 are
	 * valid; each pair crosses the scene along x at a fixed depth.
	 */
	private int pathIndex;
	private PathMotion path;
	private long lastSwitch;
	private static int[] crowTextures = null;
	/**
	 * Plays textures 0, 1, 2, 3 and back 2, 1, so six switches make one full wing beat; texture 4
	 * is shown only during the pause.
	 */
	private static int[] frameOrder = null;
	
	// moves a crow along its flight path while cycling its texture frames
	public CrowFlock(SceneNode layer, int flockIndex)
	{
		this.layer = layer;
		
		this.layer.getMaterial().setTextureByName("etcalpha");
		
		this.pathIndex = flockIndex;
		
		if (crowTextures == null)
        {
          crowTextures = new int[5];
          for (int x = 0; x < crowTextures.length; x++) {
            crowTextures[x] = AppContext.getTextures().addMaterial(new CompressedTexture("acampcrow" + x, true, 9).enableAssets());
          }
          frameOrder = new int[] { 0, 1, 2, 3, 2, 1 };
        }
        layer.getMaterial().setTextureHandle(crowTextures[frameIndex]);
        
        this.path = new PathMotion(waypoints[this.pathIndex], 0, true);
        this.path.setLooping(false);
        // Later crows fly a little faster, e.g. flockIndex 2 gives 0.001 + 0.0005 * 2 / 5 =
        // 0.0012.
        this.path.setSpeed(0.001F + 0.0005F * flockIndex / 5.0F);
        
        this.lastSwitch = GameUtil.getLastFrameTime();
        this.frameIndex = flockIndex * 2;
        // stepCount starts at the staggered frame, so crow 1 pauses after 14 switches instead of
        // 16. For crow 3 frameIndex starts at 6, which wraps to 0 on the first switch.
        this.stepCount = this.frameIndex;
	}

	// indicates whether the effect still needs to be updated
	@Override
	public boolean isActive() {
		return false;
	}

	// advances the animation associated with this behavior
	@Override
	public boolean apply(Transform transform) {
		if (!this.path.apply(transform))
	    {
	      this.path.setPath(waypoints[this.pathIndex], 0);
	      this.path.restart();
	    }
	    long now = GameUtil.getLastFrameTime();
	    if (this.moving)
	    {
	      if (now - this.lastSwitch >= this.frameDelay)
	      {
	        this.frameIndex += 1;
	        this.stepCount += 1;
	        if (this.frameIndex >= frameOrder.length) {
	          this.frameIndex = 0;
	        }
	        if (this.stepCount >= this.maxSteps)
	        {
	          this.stepCount = 0;
	          this.moving = false;
	          this.layer.getMaterial().setTextureHandle(crowTextures[(crowTextures.length - 1)]);
	        }
	        else
	        {
	          this.layer.getMaterial().setTextureHandle(crowTextures[frameOrder[this.frameIndex]]);
	        }
	        this.lastSwitch = now;
	      }
	    }
	    else if (now - this.lastSwitch >= this.pauseDelay)
	    {
	      // lastSwitch still holds the time the pause began, so the next frame switch comes on the
	      // very next call.
	      this.moving = true;
	      this.layer.getMaterial().setTextureHandle(crowTextures[frameOrder[this.frameIndex]]);
	    }
	    return false;
	}

}
