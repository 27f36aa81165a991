package tordania.effect2;

import java.util.ArrayList;

import tordania.math.Axis;
import tordania.scene.WaterfallLevel;
import tordania.transform.Transform;

/**
 * Runs the shared target effect on every registered transform, passing each item's highlight flag.
 */
public class RenderBatch implements Motion {
	
	private NullEffect target = null;
	
	private ArrayList items;
	
	public RenderBatch(NullEffect target)
	{
		this.target = target;
		this.items = new ArrayList();
	}
	
	// --- behavior methods ---
	// registers an item to be processed by the motion
	public void addItem(Transform transform, boolean flag)
	{
		if (flag)
        {
          // Highlighted items are shifted once by a fraction of the tile scale when added, not on
          // each apply.
          transform.translate(Axis.X, WaterfallLevel.tileScale * 0.225F);
          transform.translate(Axis.Z, WaterfallLevel.tileScale * 0.285F);
        }
        this.items.add(new PendingItem(this, transform, flag));
	}

	// indicates whether the effect still needs to be updated
	@Override
	public boolean isActive() {
		return true;
	}

	// applies the target effect to every registered item
	@Override
	public boolean apply(Transform transform) {
		for (int i = 0; i < this.items.size(); i++)
	    {
	      this.target.setReversed(((PendingItem)this.items.get(i)).highlighted);
	      this.target.apply(((PendingItem)this.items.get(i)).state);
	    }
		
		return false;
	}

}
