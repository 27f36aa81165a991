/*
 * Base for positioned elements: it holds a top-left position and an optional Style container, and
 * it reports a zero size unless a subclass overrides the size methods. Edges, centre, containment
 * and distances are all derived from the position and that size. handleEvent reacts to three
 * mouse-related event types through the container, while persistence and postEvent do nothing at
 * this level.
 */
package app.serial;

import app.codec.AbstractValue;
import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;
import app.event.ActionCodes;
import app.event.EventListener;
import app.expr.eval.Element2;
import app.expr.eval.Persistable;
import app.expr.eval.Point;
import app.expr.value.BooleanValue;
import app.format.LinkStyle;
import app.format.Style;
import app.handler.Bounded;
import app.handler.EventTarget;

import java.io.IOException;

public abstract class Widget extends AbstractValue implements Persistable,
    EventTarget, Bounded, EventListener {

  public int left2;

  public int top2;

  public Style container;

  public Widget(Style xiContainer) {
    left2 = 0;
    top2 = 0;
    container = xiContainer;
  }

  @Override
  public int getWidth() {
    return 0;
  }

  /**
   * Sets the key to the event's point shifted by the target's centre; for example, event (5,5) and
   * a target centred at (40,30) give (45,35).
   */
  protected void placeAt(Element2 event, Widget xiTarget) {
    event.key = new Point(event.getX() + xiTarget.getCenterX(),
        event.getY()
            + xiTarget.getCenterY());
  }

  /**
   * Adds the horizontal and vertical gaps to the box, with edges inclusive, so a point inside or
   * on the box gives 0. Example: with left2 10 and width 20, x = 40 with y inside gives 10.
   */
  public int distanceToPoint(int xiX, int xiY) {
    final int dx;
    final int dy;
    if (xiX < left2) {
      dx = left2 - xiX;
    } else if (xiX > left2 + getWidth()) {
      dx = xiX - (left2 + getWidth());
    } else {
      dx = 0;
    }

    if (xiY < top2) {
      dy = top2 - xiY;
    } else if (xiY > top2 + getHeight()) {
      dy = xiY - (top2 + getHeight());
    } else {
      dy = 0;
    }
    return dx + dy;
  }

  @Override
  public int getHeight() {
    return 0;
  }

  public void setHeight2(int x) {
    // NOP
  }

  public void setWidth2(int x) {
    // NOP
  }

  /**
   * For ACTION_MON, a non-null container requires event.view to be non-null, because the sprite
   * lookup goes through view.screen; with a null container the lookup is skipped.
   */
  @Override
  public void handleEvent(Element2 event) {
    if (event.type == ActionCodes.ACTION_MON) {
      final LinkStyle t = container == null ? null : event.view.screen.getSprite(container);
      if (t != null) {
        t.activate();
      }
    } else if (event.type == ActionCodes.ACTION_MMOVI) {
      // Puts INT_TWO in the key only when the value is a BooleanValue and the container accepts
      // it; otherwise the key is left as it was.
      if (event.value instanceof BooleanValue) {
        if (container != null) {
          if (container.isApplicable(
              ((BooleanValue) event.value).value)) {
            event.key = ActionCodes.INT_TWO;
          }
        }
      }
    } else if (event.type == ActionCodes.ACTION_MCLICK) {
      if (container != null && container.isCurrent()) {
        container.apply(event);
      }
    }

    if (event.type == ActionCodes.ACTION_PAINT) {
    }

  }

  /**
   * Both ranges are closed, so a point on the right or bottom edge counts as inside; with the
   * default zero size, only the exact position matches.
   */
  public boolean containsPoint(int x, int y) {
    return ((left2 <= x) && (x <= (left2 + getWidth()))
        && (top2 <= y) && (y <= (top2 + getHeight())));
  }

  public void postEvent(Element2 xiEvent) {
    // NOP
  }

  @Override
  public void readFields(VersionedReader reader) throws IOException {
    // NOP
  }

  @Override
  public void writeFields(VersionedWriter writer) throws IOException {
    // NOP
  }

  /**
   * Sums the gap between this box and the rectangle l,t,r,b on each axis; an axis contributes 0
   * when the two overlap or touch on it.
   */
  public int distanceToRect(int l, int t, int r, int b) {
    final int dx;
    final int dy;
    if (r < left2) {
      dx = left2 - r;
    } else if (l > left2 + getWidth()) {
      dx = l - (left2 + getWidth());
    } else {
      dx = 0;
    }

    if (b < top2) {
      dy = top2 - b;
    } else if (t > top2 + getHeight()) {
      dy = t - (top2 + getHeight());
    } else {
      dy = 0;
    }
    return dx + dy;
  }

  public void setX(int x) {
    left2 = x;
  }

  public void setY(int y) {
    top2 = y;
  }

  public int getX() {
    return left2;
  }

  public int getY() {
    return top2;
  }

  public int getRight() {
    return left2 + getWidth();
  }

  public int getBottom() {
    return top2 + getHeight();
  }

  public int getCenterX() {
    return getX() + getWidth() / 2;
  }

  public int getCenterY() {
    return getY() + getHeight() / 2;
  }
}
