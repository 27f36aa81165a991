/*
 * Adds a stored size and a two-axis alignment rule to Widget. Each axis's alignment is one int: 0
 * keeps the reference size, a positive value takes that percentage of it, and a negative value is
 * a fixed pixel size. The align methods turn that rule into a size, measured against either a
 * given parent size or the event's view. handleEvent lets events addressed with
 * ACTION_UNDERSCORE_THIS set the percentages, and persistence writes the two alignments after
 * Widget's fields.
 */
package app.serial;

import app.codec.DebugUtil;
import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;
import app.event.ActionCodes;
import app.expr.eval.Element2;
import app.expr.value.IntValue;
import app.format.Style;

import java.io.IOException;

public abstract class AlignedWidget extends Widget {

  /**
   * Stored width, returned by getWidth and set by setWidth2; the align methods never change it,
   * and readFields and writeFields do not persist it.
   */
  public int width3;

  /**
   * Height counterpart of width3, read by getHeight and set by setHeight2.
   */
  public int height4;

  /**
   * Horizontal alignment: 0 none, positive a percentage, negative a pixel size.
   */
  protected int horizontalAlign;

  /**
   * Vertical alignment: 0 none, positive a percentage, negative a pixel size.
   */
  protected int verticalAlign;

  /**
   * Creates an aligned widget.
   * @param context the style container.
   */
  public AlignedWidget(final Style context) {
    super(context);
    width3 = 0;
    height4 = 0;
    horizontalAlign = 0;
    verticalAlign = 0;
  }

  /**
   * Returns the horizontal alignment.
   * @return the int value.
   */
  public int getHorizontalAlign() {
    return horizontalAlign;
  }

  /**
   * Returns the vertical alignment.
   * @return the int value.
   */
  public int getVerticalAlign() {
    return verticalAlign;
  }

  public void resetHorizontalAlign() {
    horizontalAlign = 0;
  }

  /**
   * 100 stands for 100 percent, so the aligned width equals the reference width; unlike
   * fillVertical, it returns this so calls can be chained.
   */
  public AlignedWidget fillHorizontal() {
    horizontalAlign = 100;
    return this;
  }

  public void resetVerticalAlign() {
    verticalAlign = 0;
  }

  public void fillVertical() {
    verticalAlign = 100;
  }

  /**
   * True only for the 0 setting, where the align methods return the reference size unchanged.
   */
  public boolean isHorizontalStart() {
    return horizontalAlign == 0;
  }

  public boolean isVerticalStart() {
    return verticalAlign == 0;
  }

  public boolean isHorizontalFull() {
    return horizontalAlign == 100;
  }

  public boolean isVerticalFull() {
    return verticalAlign == 100;
  }

  @Override
  public int getWidth() {
    return width3;
  }

  /**
   * The event's view is only checked for null here; the size itself comes from xiParentWidth. With
   * a parent of 320: 50 gives 160, 33 gives 105 (10560/100 with integer division), -80 gives 80,
   * and 0 gives 320. Without a view it logs and returns 0.
   */
  public int alignWidth(final Element2 xiEvent, final int xiParentWidth) {
    final int result;
    if (xiEvent.view != null) {
      int newWidth = xiParentWidth;
      if (horizontalAlign != 0) {
        if (horizontalAlign > 0) {
          newWidth = (horizontalAlign * xiParentWidth) / 100;
        } else {
          newWidth = -horizontalAlign;
        }
      }
      result = newWidth;
    } else {
      DebugUtil.logMessage(this, "GetAlignmentW");
      result = 0;
    }
    return result;
  }

  public int alignHeight(final Element2 xiEvent, final int xiParentHeight) {
    final int result;
    if (xiEvent.view != null) {
      int newHeight = xiParentHeight;
      if (verticalAlign != 0) {
        if (verticalAlign > 0) {
          newHeight = (verticalAlign * xiParentHeight) / 100;
        } else {
          newHeight = -verticalAlign;
        }
      }
      result = newHeight;
    } else {
      DebugUtil.logMessage(this, "GetAlignmentH");
      result = 0;
    }
    return result;
  }

  @Override
  public void setWidth2(final int x) {
    width3 = x;
  }

  @Override
  public int getHeight() {
    return height4;
  }

  @Override
  public void setHeight2(final int x) {
    height4 = x;
  }

  /**
   * Widget's handling runs first. Only events coded ACTION_UNDERSCORE_THIS with an IntValue are
   * used here: type ACTION_WPERC sets the horizontal percentage and ACTION_HPERC the vertical one.
   * A value outside 1..100 makes the setter throw IllegalArgumentException out of this method.
   */
  @Override
  public void handleEvent(final Element2 event) {

    super.handleEvent(event);

    final int code = event.code;
    if (code == ActionCodes.ACTION_UNDERSCORE_THIS) {
      if ((event.type == ActionCodes.ACTION_WPERC)
          && (event.value instanceof IntValue)) {
        if (event.value instanceof IntValue) {
          setHorizontalPercent(((IntValue) event.value).value);
        }
      } else if ((event.type == ActionCodes.ACTION_HPERC)
          && (event.value instanceof IntValue)
          && (event.value instanceof IntValue)) {
        setVerticalPercent(((IntValue) event.value).value);
      }
    }

  }

  /**
   * Must read in the same order writeFields writes: Widget's fields first, then horizontal, then
   * vertical, each as a var-int.
   */
  @Override
  public void readFields(final VersionedReader xiStream) throws IOException {
    super.readFields(xiStream);
    horizontalAlign = xiStream.readVarInt();
    verticalAlign = xiStream.readVarInt();
  }

  @Override
  public void writeFields(final VersionedWriter xiStream) throws IOException {
    super.writeFields(xiStream);
    xiStream.writeVarInt(horizontalAlign);
    xiStream.writeVarInt(verticalAlign);
  }

  /**
   * Stores both values without the range checks the single-axis setters apply, so callers must
   * already pass the encoded form (positive for percent, negative for pixels, 0 for none).
   */
  public void setAlignment(final int xiHorizontal, final int xiVertical) {
    horizontalAlign = xiHorizontal;
    verticalAlign = xiVertical;
  }

  /**
   * Returns the width aligned against the event's view.
   * @param xiEvent Element2
   * @return int
   */
  public int alignedWidthOf(final Element2 xiEvent) {
    // Works like alignWidth, but the reference is the view's screenWidth; for example, a 480-wide
    // screen with 25 gives 120.
    final int result;
    if (xiEvent.view != null) {
      int newWidth = xiEvent.view.screenWidth;
      if (horizontalAlign != 0) {
        if (horizontalAlign > 0) {
          newWidth = (horizontalAlign * newWidth) / 100;
        } else {
          newWidth = -horizontalAlign;
        }
      }
      result = newWidth;
    } else {
      DebugUtil.logMessage(this, "GetAlignmentW");
      result = 0;
    }
    return result;
  }

  /**
   * Returns the height aligned against the event's view.
   * @param xiEvent Element2
   * @return int
   */
  public int alignedHeightOf(final Element2 xiEvent) {
    final int result;
    if (xiEvent.view != null) {
      int newHeight = xiEvent.view.screenHeight;
      if (verticalAlign != 0) {
        if (verticalAlign > 0) {
          newHeight = (verticalAlign * newHeight) / 100;
        } else {
          newHeight = -verticalAlign;
        }
      }
      result = newHeight;
    } else {
      DebugUtil.logMessage(this, "GetAlignmentH");
      result = 0;
    }
    return result;
  }

  /**
   * Same calculation as alignWidth but with no view check, so there is no logged fallback to 0.
   */
  public int alignWidthValue(final int xiParentWidth) {
    final int result;
    int newWidth = xiParentWidth;
    if (horizontalAlign != 0) {
      if (horizontalAlign > 0) {
        newWidth = (horizontalAlign * xiParentWidth) / 100;
      } else {
        newWidth = -horizontalAlign;
      }
    }
    result = newWidth;
    return result;
  }

  public int alignHeightValue(final int xiParentHeight) {
    final int result;
    int newHeight = xiParentHeight;
    if (verticalAlign != 0) {
      if (verticalAlign > 0) {
        newHeight = (verticalAlign * xiParentHeight) / 100;
      } else {
        newHeight = -verticalAlign;
      }
    }
    result = newHeight;
    return result;
  }

  /**
   * Accepts 1..100 only; to store 0, use resetHorizontalAlign instead.
   */
  public void setHorizontalPercent(final int xiPercent) {
    if ((xiPercent <= 0) || (xiPercent > 100)) {
      throw new IllegalArgumentException("0<xiPercent<=100" + " xiPercent="
          + xiPercent);
    }
    horizontalAlign = xiPercent;
  }

  /**
   * Stores the size negated, e.g. 120 becomes -120, which the align methods turn back into 120
   * whatever the parent size is.
   */
  public void setHorizontalPixels(final int xiPixel) {
    if (xiPixel <= 0) {
      throw new IllegalArgumentException("xiPixel>0" + " xiPixel=" + xiPixel);
    }
    horizontalAlign = -xiPixel;
  }

  public void setVerticalPercent(final int xiPercent) {
    if ((xiPercent <= 0) || (xiPercent > 100)) {
      throw new IllegalArgumentException("0<xiPercent<=100" + " xiPercent="
          + xiPercent);
    }
    verticalAlign = xiPercent;
  }

  public void setVerticalPixels(final int xiPixel) {
    if (xiPixel <= 0) {
      throw new IllegalArgumentException("xiPixel>0" + " xiPixel=" + xiPixel);
    }
    verticalAlign = -xiPixel;
  }
}
