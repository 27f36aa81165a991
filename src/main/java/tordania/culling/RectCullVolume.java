/*
 * Holds an axis-aligned rectangle by centre and half sizes, and tests whether a camera's target,
 * read on the X-Z ground plane, falls inside it; its isVisible never culls.
 */
package tordania.culling;

import tordania.camera.Camera;
import tordania.camera.Frustum;
import tordania.math.Vec2;

public class RectCullVolume extends CullVolume {
  /**
   * 中心x坐标
   */
  private float x;

  /**
   * 中心y坐标
   */
  private float y;

  /**
   * 宽度的一半
   */
  private float halfWidth;

  /**
   * 高度的一半
   */
  private float halfHeight;

  public RectCullVolume(float startX, float startY, float width, float height)
  {
    x = startX;
    y = startY;
    // Width and height are stored halved, and the start coordinates are used as the centre by the
    // containment tests.
    halfWidth = width * 0.5f;
    halfHeight = height * 0.5f;
  }

  public float getX() {
    return x;
  }

  public void setPosition(float newX, float newY) {
    this.x = newX;
    this.y = newY;
  }

  public boolean containsPoint(Camera c) {
    float pX = c.target.x;
    float pY = c.target.z;
    // The bounds are strict, so a target lying exactly on an edge counts as outside.
    return (pX > this.x - this.halfWidth && pX < this.x + this.halfWidth
        && pY > this.y - this.halfHeight && pY < this.y + this.halfHeight);
  }

  public boolean containsPointOffset(Camera c, Vec2 vec2) {
    float pX = c.target.x;
    float pY = c.target.z;
    // Grows the rectangle by vec2 on every side: centre 0, half width 5 and vec2.x of 2 accept
    // target x values strictly between -7 and 7.
    return (pX + vec2.x > this.x - this.halfWidth && pX - vec2.x < this.x + this.halfWidth
        && pY + vec2.y > this.y - this.halfHeight && pY - vec2.y < this.y + this.halfHeight);
  }

  @Override
  public boolean isVisible(final Frustum frustum) {
    return true;
  }

  public float getY() {
    return y;
  }

  public float getHalfWidth() {
    return halfWidth;
  }

  public float getHalfHeight() {
    return halfHeight;
  }
}
