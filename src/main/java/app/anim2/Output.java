/*
 * Mutable record that the reel code fills for each symbol position it draws; it has no behaviour
 * of its own.
 */
package app.anim2;

/**
 * One symbol position of the reels: column is the track, row the cycle position minus the spin
 * fraction, symbol the image shown; overlay is a point's slot image (-1 none), drawn grown by
 * extend.
 */
public class Output {
  public int column;
  public float row;
  public int symbol;
  public int overlay;
  public float extend;
}
