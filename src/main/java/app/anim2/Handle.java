/*
 * Holds a sprite's quad as four fixed corner points and an image index, with alpha the one field
 * that changes after construction.
 */
package app.anim2;

/**
 * A sprite drawn over the reels: four corners (in reel cells) and the image to draw. The player
 * sets alpha to its channel's fade each update.
 */
public class Handle {
  public final float x1, y1, x2, y2, x3, y3, x4, y4;
  public final int imageIndex;
  /**
   * The constructor does not set it, so it stays 0 until the player first sets it.
   */
  public float alpha;

  public Handle(float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4, int imageIndex) {
    this.x1 = x1;
    this.y1 = y1;
    this.x2 = x2;
    this.y2 = y2;
    this.x3 = x3;
    this.y3 = y3;
    this.x4 = x4;
    this.y4 = y4;
    this.imageIndex = imageIndex;
  }
}
