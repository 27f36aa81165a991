/*
 * Holds a current and a target 2D position, both clamped to an optional rectangle, and leaves the
 * motion from one to the other to subclasses. advance and advanceTarget read the wall clock, store
 * the milliseconds since the previous call of either one, and pass that to stepCurrent or
 * stepTarget. Setters clamp before storing, so positions stay inside the bounds unless a subclass
 * step writes the fields directly.
 */
package app.anim;

public abstract class Tweener {
  protected float curX = 0;
  protected float curY = 0;
  protected float targetX = 0;
  protected float targetY = 0;

  /**
   * Starts at construction, so the first advance measures from creation; advance and advanceTarget
   * share it.
   */
  private long lastTime = System.currentTimeMillis();
  protected long elapsed = 0;

  /**
   * Bounds default to the full int range, so nothing is clamped until setBounds is called.
   */
  int minX = Integer.MIN_VALUE;
  int minY = Integer.MIN_VALUE;
  int maxX = Integer.MAX_VALUE;
  int maxY = Integer.MAX_VALUE;

  public void setBounds(int minX, int minY, int maxX, int maxY) {
    this.minX = minX;
    this.minY = minY;
    this.maxX = maxX;
    this.maxY = maxY;
    // Existing positions are pulled into the new bounds, e.g. with bounds 0..100 a target x of 150
    // becomes 100.
    if (targetX < minX) {
      targetX = minX;
    } else if (targetX > maxX) {
      targetX = maxX;
    }
    if (targetY < minY) {
      targetY = minY;
    } else if (targetY > maxY) {
      targetY = maxY;
    }
    if (curX < minX) {
      curX = minX;
    } else if (curX > maxX) {
      curX = maxX;
    }
    if (curY < minY) {
      curY = minY;
    } else if (curY > maxY) {
      curY = maxY;
    }
  }

  public void setCurrentY(int y) {
    if (y < minY) {
      y = minY;
    } else if (y > maxY) {
      y = maxY;
    }
    curY = y;
  }

  public void setBothY(int y) {
    if (y < minY) {
      y = minY;
    } else if (y > maxY) {
      y = maxY;
    }
    targetY = y;
    curY = y;
  }

  public void reset() {
  }

  public void setTarget(float x, float y) {
    if (x < minX) {
      x = minX;
    } else if (x > maxX) {
      x = maxX;
    }
    if (y < minY) {
      y = minY;
    } else if (y > maxY) {
      y = maxY;
    }
    targetX = x;
    targetY = y;
  }

  protected abstract void stepCurrent(long elapsedTime);

  public void advance() {
    long currTime = System.currentTimeMillis();
    elapsed = currTime - lastTime;
    lastTime = currTime;
    stepCurrent(elapsed);
  }

  public void snapTo(float x, float y) {
    if (x < minX) {
      x = minX;
    } else if (x > maxX) {
      x = maxX;
    }
    if (y < minY) {
      y = minY;
    } else if (y > maxY) {
      y = maxY;
    }
    targetX = x;
    curX = x;
    targetY = y;
    curY = y;
  }

  public void setTargetY(int y) {
    if (y < minY) {
      y = minY;
    } else if (y > maxY) {
      y = maxY;
    }
    targetY = y;
  }

  protected abstract void stepTarget(long elapsedTime);

  public void advanceTarget() {
    long currTime = System.currentTimeMillis();
    elapsed = currTime - lastTime;
    lastTime = currTime;
    stepTarget(elapsed);
  }

  public int getCurrentX() {
    // The cast truncates toward zero, so 2.7 gives 2 and -2.7 gives -2.
    return (int) curX;
  }

  public int getCurrentY() {
    return (int) curY;
  }

  public int getTargetX() {
    return (int) targetX;
  }

  public int getTargetY() {
    return (int) targetY;
  }

  public int getMinX() {
    return minX;
  }

  public int getMinY() {
    return minY;
  }
}
