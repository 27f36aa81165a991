package app.anim2;

/**
 * One oscillating value at track x, row y. The player turns time plus phase into a sine at
 * frequency, maps it into min to max shifted down by 1, and writes slot as the overlay.
 */
public class Point {
  private final int x, y;
  private final float minValue, maxValue;
  /**
   * Added in milliseconds to wall time before the sine is taken.
   */
  private final long phase;
  private final float frequency;
  private final int slot;
  
  public Point(int x, int y, float minValue, float maxValue, long phase, float frequency, int slot) {
    this.x = x;
    this.y = y;
    this.minValue = minValue;
    this.maxValue = maxValue;
    this.phase = phase;
    this.frequency = frequency;
    this.slot = slot;
  }
  
  public int getX() {
    return x;
  }
  
  public int getY() {
    return y;
  }
  
  public float getMin() {
    return minValue;
  }
  
  public float getMax() {
    return maxValue;
  }
  
  public long getPhase() {
    return phase;
  }
  
  public float getFrequency() {
    return frequency;
  }
  
  public int getSlot() {
    return slot;
  }
}
