package tordania.effect2;

import java.util.ArrayList;
import java.util.List;

import tordania.transform.Transform;

/**
 * Runs children in the order added; their own return values and active states are ignored.
 */
public class EffectChain implements Motion {
	
	private List children = new ArrayList();

	// --- behavior methods ---
	// always reports the chain as active
	@Override
	public boolean isActive() {
		return true;
	}
	
	// adds an effect that runs on every apply
	public void add(Motion effect)
	{
		this.children.add(effect);
	}
	
	// applies every added effect to the transform
	@Override
	public boolean apply(Transform transform) {
		for (int i = 0; i < this.children.size(); i++) {
	      ((Motion)this.children.get(i)).apply(transform);
	    }
	    return true;
	}

}
