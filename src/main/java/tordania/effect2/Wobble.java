/*
 * Squashes and stretches a transform's scale around a center value in a damped oscillation, then
 * settles it on the center. Each apply moves the y scale toward the current limit by speed times
 * the capped frame delta, while x and z move the opposite way. Crossing a limit snaps all three
 * axes, reverses direction and shrinks both the speed and the half-width. Once the half-width or
 * the speed reaches zero, the transform is set to the uniform center scale and isActive turns
 * false.
 */
package tordania.effect2;

import tordania.core.GameUtil;
import tordania.math.Axis;
import tordania.transform.Transform;

public class Wobble implements Motion {


	// --- fields ---
	// state of the damped back-and-forth oscillation around the center
	private boolean movingRight = false;
	private boolean active = true;
	/**
	 * Subtracted from halfWidth at each reversal, and subtracted from speed after scaling by
	 * 0.001.
	 */
	private float amplitude;
	private float halfWidth;
	private float center;
	private float speed;
	private Axis axis;
	private long lastTime;
	
	public Wobble(float center, float halfWidth, float amplitude, float speed)
	{
		this.amplitude = amplitude;
	    this.halfWidth = halfWidth;
	    this.center = center;
	    this.speed = speed;
	    this.axis = null;
	    
	    this.lastTime = GameUtil.getLastFrameTime();
	}
	
	// returns true while the oscillation is still running
	@Override
	public boolean isActive() {
		return this.active;
	}

	// advances the oscillation and finally snaps the transform to the center
	@Override
	public boolean apply(Transform transform) {
		if (this.active)
	    {
	      long now = GameUtil.getLastFrameTime();
	      // cap the frame delta at 75 ms
	      long elapsed = now - this.lastTime;
	      if (elapsed > 75L) {
	        elapsed = 75L;
	      }
	      // E.g. speed 0.002 over a 20-unit frame gives a step of 0.04.
	      float step = this.speed * (float)elapsed;
	      float nextPos;
	      if (this.movingRight)
	      {
	        nextPos = this.axis == null ? (transform.getScale(Axis.Y) + step) : (transform.getScale(this.axis) + step);
	        // Crossing snaps y to the limit and x and z to the mirror limit, e.g. center 1 and
	        // halfWidth 0.2 give scale (0.8, 1.2, 0.8).
	        if (nextPos > this.center + this.halfWidth)
	        {
	          if (this.axis == null) {
	            transform.setScale(this.center - this.halfWidth, this.center + this.halfWidth, this.center - this.halfWidth);
	          } else {
	            transform.setScale(this.axis, nextPos);
	          }
	          this.movingRight = false;
	          this.speed -= this.amplitude * 0.001F;
	          // The floor keeps speed above zero, so the end comes from halfWidth; with amplitude
	          // 0.05, a halfWidth of 0.2 tightens by 0.05 per reversal until it is zero or below.
	          if (this.speed < 0.00001F) {
	            this.speed = 0.00001F;
	          }
	          this.halfWidth -= this.amplitude;
	        }
	        else if (this.axis == null)
	        {
	          // Between the limits, x and z change by the opposite of y's step, stretching height
	          // while thinning width.
	          transform.setScale(transform.getScale(Axis.X) - step, nextPos, transform.getScale(Axis.Z) - step);
	        }
	        else
	        {
	          transform.setScale(this.axis, nextPos);
	        }
	      }
	      else
	      {
	    	  nextPos = this.axis == null ? (transform.getScale(Axis.Y) - step) : (transform.getScale(this.axis) - step);
	        if (nextPos < this.center - this.halfWidth)
	        {
	          if (this.axis == null) {
	            transform.setScale(this.center + this.halfWidth, this.center - this.halfWidth, this.center + this.halfWidth);
	          } else {
	            transform.setScale(this.axis, nextPos);
	          }
	          this.movingRight = true;
	          this.speed -= this.amplitude * 0.001F;
	          if (this.speed < 0.00001F) {
	              this.speed = 0.00001F;
	          }
	          this.halfWidth -= this.amplitude;
	        }
	        else if (this.axis == null)
	        {
	          transform.setScale(transform.getScale(Axis.X) + step, nextPos, step + transform.getScale(Axis.Z));
	        }
	        else
	        {
	          transform.setScale(this.axis, nextPos);
	        }
	      }
	      this.lastTime = now;
	      if ((this.speed <= 0.0F) || (this.halfWidth <= 0.0F))
	      {
	        this.active = false;
	        if (this.axis == null) {
	          transform.setScale(this.center);
	        } else {
	          transform.setScale(this.axis, this.center);
	        }
	      }
	      // True for every call made while active, including the one that ends the oscillation.
	      return true;
	    }
	    return false;
	}

}
