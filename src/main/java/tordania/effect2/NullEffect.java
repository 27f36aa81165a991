package tordania.effect2;

import tordania.scene.Scene;
import tordania.transform.Transform;

/**
 * Takes the constructor arguments but stores nothing; every method leaves state unchanged.
 */
public class NullEffect implements Motion {

	public NullEffect(int spawnX)
	{
		
	}
	
	public NullEffect(Scene scene, int spawnX)
    {
      this(spawnX);
    }
	
	// ignores the value and returns this
	public NullEffect setScale(float value)
	{
		return this;
    }
	
	// ignores the flag and returns this
	public NullEffect setReversed(boolean flag)
	{
		return this;
    }
	
	// ignores the flag and returns this
	public NullEffect setLooping(boolean flag)
	{
		return this;
    }
	
	// ignores the position and returns this
	public NullEffect setPosition(Transform position)
	{
		return this;
    }
	
	// ignores the rate and returns this
	public NullEffect setRate(float rate)
	{
		return this;
    }
	
	// indicates whether the effect still needs to be updated
	@Override
	public boolean isActive() {
		return true;
	}

	// no-op placeholder that keeps the interface shared between motions
	@Override
	public boolean apply(Transform transform) {
		return false;
	}
  
	// returns this without touching the transform
	public NullEffect applyOnce(Transform transform)
    {
      return this;
    }
}
