package tordania.effect2;

import tordania.transform.Transform;

/**
 * One transform with its highlight flag, held by a RenderBatch.
 */
class PendingItem
{
  
  final RenderBatch owner;
  
  public PendingItem(RenderBatch batch, Transform transform, boolean flag)
  {
    this.owner = batch;
    this.state = transform;
    this.highlighted = flag;
  }
  
	// --- fields ---
	// fields storing the state required by the batch execution
	public Transform state;
	public boolean highlighted;
}
