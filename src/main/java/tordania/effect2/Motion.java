package tordania.effect2;

import tordania.transform.Transform;

/**
 * A motion changes a transform each time it is applied.
 */
public interface Motion {

    /**
     * Returns whether this motion is still active.
     *
     * @return true while the motion is active
     */
    public boolean isActive();

    /**
     * Applies the motion to a given transform.
     *
     * @param transform the transform to move
     * @return true if the motion was applied to the transform.
     */
    public boolean apply(Transform transform);
}
