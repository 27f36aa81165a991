package tordania.effect2;

import tordania.core.GameUtil;
import tordania.math.Axis;
import tordania.transform.Transform;

public class Pulse implements Motion {

	// --- fields ---
	//  variables managing the vertical movement of the effect
	private boolean rising = true;
	private float minY;
	private float maxY;
	private float baseY;
	private float speedFactor;
	private long lastTime;

	// Controller that Pulses between two y (height) values when applied
	public Pulse(float minY, float maxY, float baseY, float speedFactor)
	{
		this.minY = minY;
	    this.maxY = maxY;
	    this.baseY = baseY;
	    this.speedFactor = speedFactor;
	    
	    this.lastTime = GameUtil.getLastFrameTime();
	}
	
	// indicates whether the effect still needs to be updated
	@Override
	public boolean isActive() {
		return false;
	}

	// moves the transform's y value toward the current bound and turns around there
	@Override
	public boolean apply(Transform transform) {
		long now = GameUtil.getLastFrameTime();
	    long span = now - this.lastTime;
	    // Frame time is clamped to 0..100 ms so a long pause can't throw the value far past a
	    // bound.
	    float delta = GameUtil.clampFloat(0.0F, 100.0F, span);
	    
	    float y = transform.getPosition(Axis.Y);
	    float step;
	    if (y > 0.0F) {
	      // Step speed is baseY at y = 0 and speedFactor at a bound, so motion slows near maxY or
	      // minY; minY and maxY must be non-zero.
	      step = (this.maxY - y) / this.maxY * (this.baseY - this.speedFactor) + this.speedFactor;
	    } else {
	      step = (this.minY - y) / this.minY * (this.baseY - this.speedFactor) + this.speedFactor;
	    }
	    float nextY;
	    if (this.rising)
	    {
	      nextY = step * delta + y;
	      if (nextY >= this.maxY)
	      {
	        nextY = this.maxY;
	        this.rising = false;
	      }
	    }
	    else
	    {
	      nextY = y - step * delta;
	      if (nextY <= this.minY)
	      {
	        nextY = this.minY;
	        this.rising = true;
	      }
	    }
	    transform.setPosition(Axis.Y, nextY);
	    this.lastTime = now;
	    return false;
	}

}
