/*
 * Shows a row of tab buttons above the selected tab's body, with that tab's header and footer
 * views around the body, which scrolls vertically. Each items entry is a SavedState holding a
 * button (extra), a body, header and footer views (first, second) and an enabled flag.
 * getSmileyOverride clamps selectedIndex2 and picks the header and footer, and isVisible
 * recomputes the body's horizontal offset and clamps scrollY. Layout measures and stretches the
 * buttons to the full width and sizes the body beneath them; paint draws the tab images, then the
 * body clipped and scrolled. When the list is empty or the first entry has no button, every event
 * goes to the plain PGroup handling instead.
 */
package app.ui.widget2;

import Platform.Browser.C_Canvas;

import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;
import app.event.ActionCodes;
import app.expr.eval.ClipCanvas;
import app.expr.eval.Element2;
import app.expr.eval.Point;
import app.expr.value.ByteValue;
import app.expr.value.IntValue;
import app.format.StandardFormat;
import app.format.Style;
import app.game.GameMain;
import app.game.HelpBarrier;
import app.layout.BoxSize;
import app.layout.MaxSize;
import app.layout.SizeRule;
import app.proto.ChannelSet;
import app.serial.Widget;
import app.ui.widget.ToggleWidget;
import app.serial.NamedWidget;

import java.io.IOException;
import java.util.ArrayList;

public class TabGroup extends PGroup {
  @Override
  public void readFields(VersionedReader reader) throws IOException {
    // Read order: fullHeight from 0x4D, base fields, item count and items, then the images, gap
    // and selected index from 0x4C; it must mirror writeFields.
    if (reader.version >= 0x4D) {
      fullHeight = reader.readBoolean();
    }
    // Clearing first empties both the base child list and the local children collection before the
    // base fields are read.
    clearChildren();

    super.readFields(reader);
    int k = reader.readVarInt();
    for (int i = 0; i < k; ++i)
      items.add(new SavedState(reader));

    if (reader.version >= 0x4C) {
      // Each image rule is looked up by a var-int index into the reader's background table,
      // matching writer.addBackground.
      onImages = reader.getBackground(reader.readVarInt());
      offImages = reader.getBackground(reader.readVarInt());
      mainImages = reader.getBackground(reader.readVarInt());
      gap = reader.readInt();
      selectedIndex2 = reader.readInt();
    }

    // Clamps a selected index read from the stream and picks the matching header and footer.
    getSmileyOverride();
  }

  @Override
  public void writeFields(VersionedWriter writer) throws IOException {
    if (writer.version >= 0x4D) {
      writer.writeBoolean(fullHeight);
    }

    // The base children are cleared before the base fields are written, so tab content is stored
    // only through the items list. The child list then stays empty until getSmileyOverride next
    // runs.
    super.clearChildren();
    super.writeFields(writer);

    writer.writeVarInt(items.size());
    for (int i = 0; i < items.size(); ++i) {
      ((SavedState)items.get(i)).writeFields(writer);
    }
    if (writer.version >= 0x4C) {
      writer.writeVarInt(writer.addBackground(onImages));
      writer.writeVarInt(writer.addBackground(offImages));
      writer.writeVarInt(writer.addBackground(mainImages));
      writer.writeInt(gap);
      writer.writeInt(selectedIndex2);
    }
  }

  @Override
  public void dispatchToChildren(Element2 event) {
    ArrayList<SavedState> items = this.items;
    // Every entry gets the event, unselected ones too: its button first, then its body, skipping
    // whichever is null.
    for (SavedState item : items) {
      if (item.extra != null)
        item.extra.handleEvent(event);
      if (item.body != null)
        item.body.handleEvent(event);
    }
  }

  @Override
  public void clearChildren() {
    super.clearChildren();
    children.clear();
  }


  public TabGroup() {
    this(StandardFormat.PRESET_1);
  }

  public TabGroup(Style style) {
    super(style);
    setBounds(10, 10, 10, 10);
  }

  /**
   * Clamps the selected tab index, takes the header and footer of that tab
   * and rebuilds the child list with all tab buttons and the selected body.
   */
  private void getSmileyOverride() {
    // Every selection change resets the scroll, so a newly chosen tab opens at its top.
    scrollY = 0;
    if (items.size() == 0)
      return;
    // Clamping lets next and previous simply step the index; e.g. with 3 tabs, 5 becomes 2 and -1
    // becomes 0.
    if (selectedIndex2 < 0)
      selectedIndex2 = 0;
    if (selectedIndex2 >= items.size())
      selectedIndex2 = items.size() - 1;
    // Reads items.get(selectedIndex2).body, so it runs once the index is clamped.
    isVisible();
    headerView = ((SavedState) items.get(selectedIndex2)).first;
    footerView = ((SavedState) items.get(selectedIndex2)).second;
    GameMain.stateCode = 3467;
    // The base child list is rebuilt only when the first entry has no button; with buttons, this
    // class's own handleEvent routes events.
    if (!isEnabled()) {
      super.clearChildren();
      for (int i = 0; i < items.size(); ++i) {
        SavedState item = (SavedState) items.get(i);
        if (item.extra != null) {
          super.addChild(item.extra);
        }
      }
      SavedState extra = (SavedState) items.get(selectedIndex2);
      if (extra.body != null) {
        super.addChild(extra.body);
      }
    }
  }

  private boolean isEnabled() {
    return (items.size() > 0 && ((SavedState) items.get(0)).extra != null);
  }

  // Centers the selected body horizontally and clamps the vertical scroll.
  private void isVisible() {
    // i is the negative overflow of the body. E.g. height4 400, button row 40, insets 10 and 10,
    // header 30, footer 20 and a body of 500 give i = -210, so scrollY is kept within -210 to 0. A
    // body that fits gives i 0.
    int i = height4 - maxChildHeight - top - height - headerHeight - footerHeight - ((SavedState) items.get(selectedIndex2)).body.getHeight();
    Widget widget = ((SavedState) items.get(selectedIndex2)).body;
    // E.g. width3 300, insets 10 and 10 and a body 200 wide give offsetX 40.
    offsetX = (width3 - left - width - widget.getWidth()) / 2;
    if (i > 0)
      i = 0;
    if (scrollY > 0)
      scrollY = 0;
    if (scrollY < 0 + i)
      scrollY = 0 + i;
  }

  @Override
  public void handleEvent(Element2 Element2) {
    // A reload event replaces the body of the first entry whose NamedWidget nameCode equals the
    // event code with the event value. RELOD also resets and clamps the scroll. A selection
    // deferred by a tab click is applied here.
    if (Element2.type == ActionCodes.ACTION_RELOAD || Element2.type == ActionCodes.ACTION_RELOD) {
      for (int i = 0; i < items.size(); ++i) {
        Widget widget = ((SavedState) items.get(i)).body;
        if (widget instanceof NamedWidget && ((NamedWidget) widget).nameCode == Element2.code) {
          ((SavedState) items.get(i)).body = (Widget) Element2.value;
          if (Element2.type == ActionCodes.ACTION_RELOD) {
            scrollY = 0;
            isVisible();
          }
          GameMain.stateCode = 34512;
          break;
        }
      }
      if (pendingIndex != -1) {
        selectedIndex2 = pendingIndex;
        pendingIndex = -1;
        getSmileyOverride();
      }
    }
    // Events addressed to this group by its nameCode change or query the selection and return
    // without further dispatch.
    if (Element2.code == nameCode) {
      if (Element2.type == ActionCodes.ACTION_VALUE) {
        if (Element2.value instanceof IntValue) {
          selectedIndex2 = ((IntValue) Element2.value).value;
          pendingIndex = -1;
          getSmileyOverride();
        }
        // The reply is the index after clamping; e.g. a request for 10 with 3 tabs answers 2.
        Element2.key = new IntValue(selectedIndex2);
        return;
      }
      if (Element2.type == ActionCodes.ACTION_PGNEXT) {
        ++selectedIndex2;
        pendingIndex = -1;
        getSmileyOverride();
        return;
      }
      if (Element2.type == ActionCodes.ACTION_PREVIO) {
        --selectedIndex2;
        pendingIndex = -1;
        getSmileyOverride();
        return;
      }
      // Only IntValue and ByteValue set the index; any other value keeps it, but the scroll is
      // still reset.
      if (Element2.type == ActionCodes.ACTION_PGSET) {
        if (Element2.value instanceof IntValue)
          selectedIndex2 = ((IntValue) Element2.value).value;
        else if (Element2.value instanceof ByteValue)
          selectedIndex2 = ((ByteValue) Element2.value).value;
        pendingIndex = -1;
        getSmileyOverride();
        return;
      }
    }
    if (!isEnabled()) {
      super.handleEvent(Element2);
    } else {
      float shift;
      // While the help barrier blocks, each paint scrolls by half of the gap between its target
      // bottom and 10/11 of the height. E.g. target bottom 500 and height4 440 give a shift of
      // 100, so scrollY drops by 50 and is then clamped.
      if (Element2.type == ActionCodes.ACTION_PAINT && HelpBarrier.instance.isBlocking()) {
        if (HelpBarrier.instance.getTargetBottom() - HelpBarrier.instance.getTargetTop() > height4 / 3) {
          shift = (HelpBarrier.instance.getTargetBottom() - height4 * 10 / 11);
        } else {
          shift = (HelpBarrier.instance.getTargetBottom() - height4 * 10 / 11);
        }
        float halfShift = shift / 2.0F;
        scrollY = (int) (scrollY - halfShift);
        isVisible();
      }

      // The event is in this group's coordinates until the outer finally undoes the shift.
      Element2.setPosition(left2, top2);
      try {
        if (Element2.type == ActionCodes.ACTION_MMOVI) {
          Element2.key = ActionCodes.INT_TWO;
        }
        // A drag with no key yet scrolls the body by point.y. INT_TWO goes into the key only if
        // scrollY really changed after clamping, so a drag at a scroll limit leaves the key null.
        if (Element2.type == ActionCodes.ACTION_MMOVE && Element2.value instanceof Point && (Element2.key == null)) {
          Point point = (Point) Element2.value;
          int i = scrollY;
          scrollY = scrollY + point.y;
          isVisible();
          if (i != scrollY)
            Element2.key = ActionCodes.INT_TWO;
        }
        // The layout pass overwrites view.screenWidth and view.screenHeight, and the outer finally restores
        // the caller's values.
        if (Element2.type == ActionCodes.ACTION_ALL) {
          int savedWidth = Element2.view.screenWidth;
          int savedHeight = Element2.view.screenHeight;
          try {
            width3 = alignedWidthOf(Element2);
            this.height4 = alignedHeightOf(Element2);

            // fullHeight stretches the group to the bottom of the screen, less its own top2, the
            // game's secondary offset and 6 px.
            if (fullHeight) {
                height4 = C_Canvas.screenSize.y - top2 - GameMain.instance.getSecondaryOffset() - 6;
            }

            Element2.view.screenWidth = width3;
            Element2.view.screenHeight = this.height4;
            if (headerView != null) {
              headerView.handleEvent(Element2);
              headerHeight = headerView.getHeight();
            } else
              headerHeight = 0;
            if (footerView != null) {
              footerView.handleEvent(Element2);
              footerHeight = footerView.getHeight();
            } else
              footerHeight = 0;
            Element2.view.screenWidth = width3;
            Element2.view.screenHeight = this.height4;
            int remainingWidth = 0;
            int usedWidth = 0;
            // First pass: buttons lay out at their natural width. Those aligned at or below 0
            // count as fixed width, the rest as stretchable.
            for (int tabIndex = 0; tabIndex < items.size(); ++tabIndex) {
              ToggleWidget tabWidget = ((SavedState) items.get(tabIndex)).extra;
              tabWidget.handleEvent(Element2);
              if (tabWidget.getHorizontalAlign() <= 0) {
                usedWidth += tabWidget.width3;
              } else {
                remainingWidth += tabWidget.width3;
              }
            }
            // E.g. width3 400, fixed 100 + 100 and stretchable 50 + 50 give stretchScale 2, so
            // each stretchable button becomes 100. With no stretchable buttons and fixed 150 +
            // 150, fixedScale is 4/3, so each becomes 200.
            float stretchScale = 1.0F;
            float fixedScale = 1.0F;
            if (remainingWidth > 0) {
              stretchScale = (float) (width3 - usedWidth) / remainingWidth;
            } else {
              fixedScale = (float) width3 / usedWidth;
            }
            maxChildHeight = 0;
            for (int tabIndex = 0; tabIndex < items.size(); ++tabIndex) {
              ToggleWidget toggleWidget = ((SavedState) items.get(tabIndex)).extra;
              int savedHorizontal = toggleWidget.getHorizontalAlign();
              int savedVertical = toggleWidget.getVerticalAlign();
              // Alignment is forced to fill only for the second layout and restored in finally.
              // maxChildHeight ends as the tallest button, which becomes the height of the button
              // row.
              try {
                if (toggleWidget.getHorizontalAlign() <= 0) {
                  if (fixedScale != 1.0F) {
                    Element2.view.screenWidth = (int) (toggleWidget.width3 * fixedScale);
                    toggleWidget.fillHorizontal();
                    toggleWidget.handleEvent(Element2);
                  }
                } else if (stretchScale != 1.0F) {
                  Element2.view.screenWidth = (int) (toggleWidget.width3 * stretchScale);
                  toggleWidget.fillHorizontal();
                  toggleWidget.handleEvent(Element2);
                }
              } finally {
                toggleWidget.setAlignment(savedHorizontal, savedVertical);
              }
              if (toggleWidget.height4 > maxChildHeight) {
                maxChildHeight = toggleWidget.height4;
              }
            }
            Element2.view.screenHeight = maxChildHeight;
            ToggleWidget toggleWidget = null;
            int nextLeft = 0;
            // Last pass: buttons are placed left to right and filled to the row height. Their own
            // hover, pressed and normal images are cleared; paint draws onImages or offImages at
            // each button instead.
            for (int tabIndex = 0; tabIndex < items.size(); ++tabIndex) {
              toggleWidget = ((SavedState) items.get(tabIndex)).extra;
              int savedHorizontal = toggleWidget.getHorizontalAlign();
              int savedVertical = toggleWidget.getVerticalAlign();
              try {
                Element2.view.screenWidth = toggleWidget.width3;
                toggleWidget.left2 = nextLeft;
                nextLeft += toggleWidget.width3;
                toggleWidget.fillHorizontal();
                toggleWidget.fillVertical();
                toggleWidget.handleEvent(Element2);
                toggleWidget.hoverImage = null;
                toggleWidget.pressedImage = null;
                toggleWidget.normalImage = null;
              } finally {
                toggleWidget.setAlignment(savedHorizontal, savedVertical);
              }
            }
            // The last tab takes the remaining width.
            if (toggleWidget != null) {
              toggleWidget.width3 = width3 - toggleWidget.left2;
            }
            // The body gets the space inside the insets below the button row and header and above
            // the footer.
            Element2.view.screenWidth = width3 - left - width;
            Element2.view.screenHeight = this.height4 - maxChildHeight - top - height - headerHeight - footerHeight;
            Widget widget = ((SavedState) items.get(selectedIndex2)).body;
            widget.handleEvent(Element2);
            widget.left2 = left;
            widget.top2 = top + maxChildHeight + headerHeight;

            // A collapsible group without fullHeight shrinks to its content. E.g. row 40, insets
            // 10 and 10, header 30, footer 20 and a body of 100 cap height4 at 210.
            if (isCollapsible() && !fullHeight)
                this.height4 = Math.min(this.height4, maxChildHeight + top + widget.getHeight() + height + headerHeight + footerHeight);

            if (headerView != null) {
              // The header is centred just below the button row; the footer is centred at the
              // bottom above the lower inset.
              headerView.left2 = (width3 - headerView.getWidth()) / 2;
              headerView.top2 = top + maxChildHeight;
            }
            if (footerView != null) {
              footerView.left2 = (width3 - footerView.getWidth()) / 2;
              footerView.top2 = this.height4 - height - footerHeight;
            }
          } finally {
            Element2.view.screenWidth = savedWidth;
            Element2.view.screenHeight = savedHeight;
          }
          // Clamps the scroll again because the sizes may have changed.
          isVisible();
        } else {
          int y;
          if (Element2.code == ActionCodes.ACTION_UNDERSCORE_MOS && Element2.type == ActionCodes.ACTION_MCLICK) {
            y = Element2.getAvailableHeight();
            // Only clicks inside the button row select tabs. If the clicked tab's script is an
            // active ChannelSet and the entry is enabled, the change waits in pendingIndex until a
            // reload event and the entry is disabled; otherwise it applies at once.
            if (y < maxChildHeight) {
              int x = Element2.getAvailableWidth();
              for (int tabIndex = 0; tabIndex < items.size(); ++tabIndex) {
                ToggleWidget toggleWidget = ((SavedState) items.get(tabIndex)).extra;
                if (toggleWidget.containsPoint(x, y)) {
                  if (selectedIndex2 != tabIndex) {
                    if (((toggleWidget.script != null) && ((SavedState) items.get(tabIndex)).enabled && (((ChannelSet) toggleWidget.script).isActive()))) {
                      pendingIndex = tabIndex;
                      ((SavedState) items.get(tabIndex)).enabled = false;
                    } else {
                      selectedIndex2 = tabIndex;
                      getSmileyOverride();
                    }
                  }
                  break;
                }
              }
            }
          }
          if (Element2.type == ActionCodes.ACTION_PAINT) {
            ClipCanvas canvas = Element2.getView();
            // The main background starts gap pixels above the bottom of the button row, so it
            // overlaps the buttons.
            canvas.drawElementAt(mainImages, 0, maxChildHeight - gap, width3, this.height4 - (maxChildHeight - gap));
            // paint unsel
            for (int tabIndex = 0; tabIndex < items.size(); ++tabIndex) {
              ToggleWidget toggleWidget = ((SavedState) items.get(tabIndex)).extra;
              canvas.drawElementInView(tabIndex == selectedIndex2 ? onImages : offImages, toggleWidget);
            }
            // paint selected

            canvas.pushClip(0, maxChildHeight + top + headerHeight, width3, this.height4 - (maxChildHeight + top + height + headerHeight + footerHeight));
            // Only the body is clipped to the area between header and footer and shifted by
            // offsetX and scrollY; the translate is undone in finally before the clip is popped.
            canvas.translate((float) offsetX, (float) scrollY);
            try {
              ((SavedState) items.get(selectedIndex2)).body.handleEvent(Element2);
            } finally {
              canvas.translate((float) -offsetX, (float) -scrollY);
            }
            canvas.popClip();
          } else {
            // Mouse-coded events reach the selected body only when y lies inside the body area;
            // all other events reach it always, in scrolled coordinates.
            if (Element2.code != ActionCodes.ACTION_UNDERSCORE_MOS || (maxChildHeight + top + headerHeight < Element2.getAvailableHeight() && Element2
                    .getAvailableHeight() < this.height4 - height - footerHeight)) {
              Element2.setPosition(offsetX, scrollY);
              try {
                ((SavedState) items.get(selectedIndex2)).body.handleEvent(Element2);
              } finally {
                Element2.setPosition(-offsetX, -scrollY);
              }
            }
            // Unselected bodies still get every event whose code is neither mouse nor visibility,
            // unscrolled.
            if (Element2.code != ActionCodes.ACTION_UNDERSCORE_MOS && Element2.code != ActionCodes.ACTION_UNDERSCORE_VIS) {
              for (int tabIndex = 0; tabIndex < items.size(); ++tabIndex) {
                if (tabIndex != selectedIndex2 && (((SavedState) items.get(tabIndex)).body != null)) {
                  ((SavedState) items.get(tabIndex)).body.handleEvent(Element2);
                }
              }
            }
          }
          // After the bodies, every button receives the event.
          for (int tabIndex = 0; tabIndex < items.size(); ++tabIndex) {
            ToggleWidget toggleWidget = ((SavedState) items.get(tabIndex)).extra;
            toggleWidget.handleEvent(Element2);
          }
          // Mouse-coded events reach the header or footer only when y falls within its vertical
          // span.
          if (Element2.code == ActionCodes.ACTION_UNDERSCORE_MOS) {
            y = Element2.getAvailableHeight();
            if (headerView != null && headerView.top2 <= y && y <= headerView.top2 + headerView.getHeight()) {
              headerView.handleEvent(Element2);
            }
            if (footerView != null && footerView.top2 <= y && y <= footerView.top2 + footerView.getHeight()) {
              footerView.handleEvent(Element2);
            }
          } else {
            if (headerView != null) {
              headerView.handleEvent(Element2);
            }
            if (footerView != null) {
              footerView.handleEvent(Element2);
            }
          }
        }
      } finally {
        Element2.setPosition(-left2, -top2);
      }
    }
  }

  /**
   * Both initial views are replaced by the selected entry's first and second whenever
   * getSmileyOverride runs with at least one item.
   */
  private Widget headerView = new PGroup("aaa\na");
  private Widget footerView = new PGroup("bbb");
  private int headerHeight = 0;
  private int footerHeight = 0;
  int gap = 6;
  /**
   * Height of the button row from the last layout; click tests, the body area and the background
   * start all depend on it.
   */
  int maxChildHeight;
  /**
   * Holds SavedState entries; the button, selection and scroll code all index it by
   * selectedIndex2.
   */
  private final ArrayList items = new ArrayList();
  private int selectedIndex2 = 0;
  /**
   * -1 means no selection is deferred.
   */
  private int pendingIndex = -1;
  /**
   * Only written and read from stream version 0x4D.
   */
  boolean fullHeight = false;

  int offsetX = 0;
  /**
   * Kept at or below 0 by isVisible; a negative value scrolls the body up.
   */
  int scrollY = 0;

  /**
   * The three image rules are serialized, and replaced on read, from stream version 0x4C.
   */
  SizeRule onImages = new MaxSize(new BoxSize("!Style/MultiGroup/onBackground.png",34, 34, 28, 2), new BoxSize("!Style/MultiGroup/onLine.png",34, 34, 28, 2));
  SizeRule offImages = new MaxSize(new BoxSize("!Style/MultiGroup/offBackground.png",34, 34, 28, 2), new BoxSize("!Style/MultiGroup/offLine.png",34, 34, 28, 2));
  SizeRule mainImages = new MaxSize(new BoxSize("!Style/MultiGroup/mainBackground.png",24, 24, 24, 24), new BoxSize("!Style/MultiGroup/mainLine.png",24, 24, 24, 24));
}
