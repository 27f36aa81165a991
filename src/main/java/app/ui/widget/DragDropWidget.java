/*
 * A slot widget for drag and drop. Pressing a slot that has copyOnDrag set stores it in the shared
 * static dragSource. When a drop-up event reaches a slot that accepts drops, has the same dropId
 * as the source and lies under the drop point, that slot takes the source's image, text and id. If
 * the source also accepts drops the two slots swap contents; otherwise the slot's previous
 * contents go back to the widget they came from through value, drop and value0 events. Other
 * branches draw the background and the centred images, answer queries addressed to the slot, and
 * size it from its background.
 */
package app.ui.widget;

import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;
import app.event.ActionCodes;
import app.expr.eval.Element2;
import app.expr.eval.Point;
import app.expr.eval.ValueList;
import app.expr.value.BooleanValue;
import app.expr.value.StringValue;
import app.format.Style;
import app.serial.NamedWidget;
import app.serial.ObjectSerializer;
import app.serial.Widget;

import java.io.IOException;

public class DragDropWidget extends NamedWidget
{
  /**
   * Copied from the source on a successful drop unless this slot's own value is -1.
   */
  public int dragId;
  /**
   * Slots exchange items only when source and target share the same dropId.
   */
  int dropId;
  /**
   * Whether pressing this slot makes it the drag source; it also suppresses the hover image.
   */
  boolean copyOnDrag;
  /**
   * Whether this slot accepts drops; when the source has it set too, a drop swaps the two slots'
   * contents.
   */
  boolean dropAllowed;
  Widget background;
  public Widget dragImage;
  Widget hoverImage;
  public String dragText;
  /**
   * Id of the widget the current contents came from, -1 when none; displaced contents are sent
   * back to it.
   */
  public int targetId = -1;
  /**
   * View travel captured at each paint and subtracted from the drop point to make that point
   * relative to this slot.
   */
  private int grabOffsetX;
  private int grabOffsetY;
  /**
   * Event codes built from names by ActionCodes.encode; DROP_UP_EVENT sent with the ALL code
   * carries the release point as a Point.
   */
  public static final int DRAG_EVENT = ActionCodes.encode("drag");
  public static final int DROP_EVENT = ActionCodes.encode("drop");
  public static final int INFO_EVENT = ActionCodes.encode("info");
  public static final int DROP_UP_EVENT = ActionCodes.encode("DDUp99");
  /**
   * The slot being dragged, shared by all instances; set on press and cleared after a completed
   * drop.
   */
  public static DragDropWidget dragSource;
  public static int dragStartX;
  public static int dragStartY;

  public DragDropWidget(Style style)
  {
    super(style);
  }

  private Widget readImage(VersionedReader in)
    throws IOException
  {
    // Reads a presence flag, then a container index and the widget resolved with it; a false flag
    // gives null. Must mirror writeImage.
    if (in.readBoolean()) {
      return ObjectSerializer.read(in, in.getFont(in.readVarInt()));
    }
    return null;
  }

  private void writeImage(VersionedWriter out, Widget widget)
    throws IOException
  {
    if (widget == null) {
      out.writeBoolean(false);
    } else {
      out.writeBoolean(true);
      // The container is registered with the writer and its index written before the widget, so
      // readImage can resolve it first.
      int index = out.addFont(widget.container);
      out.writeVarInt(index);
      ObjectSerializer.write(out, widget);
    }
  }

  @Override
  public void handleEvent(Element2 event) {
    if (event.type == ActionCodes.ACTION_MMOVE)
    {
      // Move events are answered with INT_TWO and go no further, not even to the superclass.
      event.key = ActionCodes.INT_TWO;
    } else {
      super.handleEvent(event);
      if ((event.code == ActionCodes.ACTION_UNDERSCORE_ALL) && (event.type == DROP_UP_EVENT))
      {
        Point point = (Point) event.value;
        // Turns the drop point into slot coordinates: point (130, 80) with offsets (100, 50) gives
        // (30, 30), inside a 64×64 slot. The tests are strict, so a drop exactly on an edge is
        // rejected.
        int dx = point.x - this.grabOffsetX;
        int dy = point.y - this.grabOffsetY;
        if ((this.dropAllowed) && (dragSource != null) && (dragSource.dropId == this.dropId) && (dx > 0) && (dy > 0) && (dx < getWidth()) && (dy < getHeight()))
        {
          if (this.dragId != -1)
            this.dragId = dragSource.dragId;
          if (dragSource != this)
          {
            // Keeps the current contents so they can be handed to the source or back to the widget
            // they came from.
            Widget previousImage = this.dragImage;
            String previousText = this.dragText;
            int previousTarget = this.targetId;
            this.dragImage = dragSource.dragImage;
            this.dragText = dragSource.dragText;
            // A source with a dragId passes that on as the origin; one without passes on its own
            // origin.
            this.targetId = (dragSource.dragId != -1 ? dragSource.dragId : dragSource.targetId);
            if (dragSource.dropAllowed) {
              // swap contents with the source
              dragSource.dragImage = previousImage;
              dragSource.dragText = previousText;
              dragSource.targetId = previousTarget;
            }
            else if (previousTarget != -1) {
              // With a source that does not accept drops, the displaced image and text go to
              // previousTarget as a value, followed by a drop notice and a value0 event set to
              // true.
              Element2.defaultView.handleEvent(new Element2(previousTarget, ActionCodes.ACTION_VALUE, new ValueList().add(previousImage).add(new StringValue(previousText))));
              Element2.defaultView.handleEvent(new Element2(previousTarget, DROP_EVENT, null));
              Element2.defaultView.handleEvent(new Element2(previousTarget, ActionCodes.ACTION_VALUE0, new BooleanValue(true)));
            }
          }

          // The same event object notifies the source with a drag event and this slot with a drop
          // event, and then gets its type back so later handlers still see a drop-up.
          event.type = DRAG_EVENT;
          dragSource.handleEvent(event);
          event.type = DROP_EVENT;
          handleEvent(event);
          event.type = DROP_UP_EVENT;
          dragSource = null;
        }
      }
      // For this code the event is dropped unless its point lies inside the slot, edges included.
      if (event.code == ActionCodes.ACTION_UNDERSCORE_MOS) {
        int x = event.getAvailableWidth();
        if ((x < this.left2) || (this.left2 + getWidth() < x))
          return;
        int y = event.getAvailableHeight();
        if ((y < this.top2) || (this.top2 + getHeight() < y)) {
          return;
        }
      }
      event.setPosition(this.left2, this.top2); try {
        // Pressing a copy-on-drag slot starts a drag and records where it began.
        if ((event.type == ActionCodes.ACTION_MDOWN) && (this.copyOnDrag)) {
          dragSource = this;
          dragStartX = event.getAvailableWidth();
          dragStartY = event.getAvailableHeight();
        }
        if (this.background != null) {
          this.background.handleEvent(event);
        }
        // The dragged image is hidden in its own source slot during the drag, and both images are
        // centred: a slot 64 wide with an image 32 wide gives left 16.
        if ((this.dragImage != null) && (dragSource != this))
        {
          this.dragImage.left2 = ((this.width3 - this.dragImage.getWidth()) / 2);
          this.dragImage.top2 = ((this.height4 - this.dragImage.getHeight()) / 2);
          this.dragImage.handleEvent(event);
        }
        if ((this.hoverImage != null) && (!this.copyOnDrag) && (!this.dropAllowed))
        {
          this.hoverImage.left2 = ((this.width3 - this.hoverImage.getWidth()) / 2);
          this.hoverImage.top2 = ((this.height4 - this.hoverImage.getHeight()) / 2);
          this.hoverImage.handleEvent(event);
        }
        // Requests sent to this slot by name, by this or to all: info answers the text in
        // event.key, value sets image and text from a two-element list, and value0 and value1 set
        // copyOnDrag and dropAllowed.
        if ((event.code == this.nameCode) || (event.code == ActionCodes.ACTION_UNDERSCORE_THIS) || (event.code == ActionCodes.ACTION_UNDERSCORE_ALL))
        {
          if (event.type == INFO_EVENT)
            event.key = new StringValue(this.dragText);
          if (event.type == ActionCodes.ACTION_VALUE) {
            this.dragImage = ((Widget)((ValueList)event.value).get(0));
            this.dragText = ((StringValue)((ValueList)event.value).get(1)).value;
          }
          if (event.type == ActionCodes.ACTION_VALUE0)
            this.copyOnDrag = ((BooleanValue)event.value).value;
          if (event.type == ActionCodes.ACTION_VALUE1) {
            this.dropAllowed = ((BooleanValue)event.value).value;
          }
        }
        if (event.type == ActionCodes.ACTION_MMOVI) {
          // Answered with INT_TWO and returns early; the finally block still restores the
          // position.
          event.key = ActionCodes.INT_TWO;
          return;
        }
        if (event.type == ActionCodes.ACTION_ALL) {
          // The slot takes its size from the background.
          this.width3 = this.background.getWidth();
          this.height4 = this.background.getHeight();
        }
        if (event.type == ActionCodes.ACTION_PAINT) {
          // Captured here for the drop test above.
          this.grabOffsetX = event.getView().getTravelX();
          this.grabOffsetY = event.getView().getTravelY();
        }
      } finally {
        event.setPosition(-this.left2, -this.top2);
      }
    }
  }

  @Override
  public void readFields(VersionedReader in) throws IOException {
    // Order must match writeFields exactly: inherited fields, both ids, both flags, three optional
    // images, then the text.
    super.readFields(in);
    this.dragId = in.readInt();
    this.dropId = in.readInt();
    this.copyOnDrag = in.readBoolean();
    this.dropAllowed = in.readBoolean();
    this.background = readImage(in);
    this.dragImage = readImage(in);
    this.hoverImage = readImage(in);
    this.dragText = in.readString();
  }

  @Override
  public void writeFields(VersionedWriter out) throws IOException
  {
    super.writeFields(out);
    out.writeInt(this.dragId);
    out.writeInt(this.dropId);
    out.writeBoolean(this.copyOnDrag);
    out.writeBoolean(this.dropAllowed);
    writeImage(out, this.background);
    writeImage(out, this.dragImage);
    writeImage(out, this.hoverImage);
    out.writeString(this.dragText);
  }
}
