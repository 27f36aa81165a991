/*
 * Tests a point, stored in the three normal fields, against the six frustum planes, with offset
 * acting as a margin around it.
 */
package tordania.culling;

import tordania.camera.Frustum;

/**
 * 视锥剔除。
 */

public class FrustumCullVolume extends CullVolume {

  float normalX, normalY, normalZ;

  float offset = 0.0f;

  public FrustumCullVolume(final float[] normal, float offset)
  {
      normalX = normal[0];
      normalY = normal[1];
      normalZ = normal[2];
      this.offset = offset;
  }

  @Override
  public boolean isVisible(final Frustum frustum)
  {
      boolean visible = false;
      // Not visible as soon as it lies behind one of the six planes by more than the offset
      for (int i = 0; i < 6; ++ i)
      {
          float x = normalX * frustum.getPlanes()[i][0];
          float y = normalY * frustum.getPlanes()[i][1];
          float z = normalZ * frustum.getPlanes()[i][2];
          float total = frustum.getPlanes()[i][3];

          // Example: plane (0,0,1,0) with a stored z of -3 and an offset of 2 gives -3, which is
          // at most -2, so the volume is culled.
          if (x + y + z + total <= -offset)
              return visible;
      }
      visible = true;
      return visible;
  }
  
  @Override
  public String toString()
  {
    return normalX + " " + normalY + " " + normalZ;
  }
}
