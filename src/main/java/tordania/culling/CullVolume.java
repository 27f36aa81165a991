/*
 * Base cull volume whose test always passes, so attached nodes are never culled.
 */
package tordania.culling;

import tordania.camera.Frustum;

public class CullVolume {

  public boolean isVisible(Frustum frustum)
  {
    return true;
  }
  @Override
  public String toString()
  {
    return "this is parent empty class";
  }
}
