package tordania.math;

/**
 * 
 * Class that wraps a 2-vector.
 * 
 *
 */
public class Vec2 {
  public float x = 0.0f;
  public float y = 0.0f;

  /**
   * Both components stay at zero when built with no arguments.
   */
  public Vec2() {}
  
  public Vec2(float x, float y) {
    this.x = x;
    this.y = y;
  }
}
