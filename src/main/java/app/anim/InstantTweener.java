/*
 * Jumps the current position straight to the target on every step, whatever time has elapsed.
 */
package app.anim;

public class InstantTweener extends Tweener {
  @Override
  protected void stepCurrent(long elapsedTime) {
    curX = targetX;
    curY = targetY;
  }

  @Override
  protected void stepTarget(long elapsedTime) {
    curX = targetX;
    curY = targetY;
  }
}
