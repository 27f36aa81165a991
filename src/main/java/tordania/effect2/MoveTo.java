package tordania.effect2;

import tordania.core.GameUtil;
import tordania.math.Axis;
import tordania.math.Vec3;
import tordania.transform.Transform;

public class MoveTo implements Motion {

	// --- fields ---
	// fields storing the state required by the move to execution
	private Vec3 current = null;
	private long startTime;
	private boolean done = false;
	private Vec3 destination = new Vec3();
	private float duration;
	
	// takes the given transform's values as destination and the travel duration
	public MoveTo(Transform transform, float duration)
	{
		// The destination is copied from the transform's values now; later changes to that
		// transform are not followed.
		this.destination.set(transform.getValues());
		this.duration = duration;
	}

	// indicates whether the effect still needs to be updated
	@Override
	public boolean isActive() {
		return !this.done;
	}
	
	// interpolates the actor toward the configured destination values
	@Override
	public boolean apply(Transform transform) {
		boolean flag = false;
		if (!this.done)
		{
			if (this.current == null)
			{
				// A zero or negative duration jumps straight to the destination, which also avoids
				// dividing by zero.
				if (this.duration <= 0.0F)
				{
					transform.setPosition(this.destination.x, this.destination.y, this.destination.z);
					this.done = true;
					return flag;
				}
				this.current = new Vec3();
				// Per-millisecond velocity, taken from the transform's position on the first
				// apply.
				this.current.x = (this.destination.x - transform.getPosition(Axis.X)) / this.duration;
				this.current.y = (this.destination.y - transform.getPosition(Axis.Y)) / this.duration;
				this.current.z = (this.destination.z - transform.getPosition(Axis.Z)) / this.duration;
				
				this.startTime = GameUtil.getLastFrameTime();
			}
			
			transform.translate(Axis.X, this.current.x * GameUtil.getDeltaTime());
			transform.translate(Axis.Y, this.current.y * GameUtil.getDeltaTime());
			transform.translate(Axis.Z, this.current.z * GameUtil.getDeltaTime());
			// Snapping at the end removes drift from adding up per-frame deltas.
			if (GameUtil.getLastFrameTime() - this.startTime >= this.duration)
		    {
		      transform.setPosition(this.destination.x, this.destination.y, this.destination.z);
		      this.done = true;
		    }
			flag = isActive();
		}
		return flag;
	}

}
