/*
 * Keeps an ordered list of widgets with one selected index, an optional capacity that evicts the
 * oldest item, and Slot handles whose index follows their item through inserts and removals. An
 * item counts as selectable only if it answers a probe event, unless the list is frozen. The find
 * methods move the selection by direction, rectangle or point within a vertical range, dispatch
 * forwards events to the selected item, and layoutAndSend delivers an event to on-screen items,
 * chaining scrollable or line-wrapping groups.
 */
package app.views;

import app.event.ActionCodes;
import app.expr.eval.Bounds;
import app.expr.eval.Element2;
import app.game.GameMain;
import app.serial.Widget;
import app.ui.widget2.PGroup;
import app.ui.widget2.ScrollPane;

import java.util.NoSuchElementException;

public class ViewList {
  /**
   * Only the first size entries are live; null before the first add and after clear.
   */
  private Widget[] items;
  /**
   * Only the first slotCount entries are live; a slot with index -1 no longer points at an item.
   */
  private Slot[]   slots;
  private boolean frozen = false;

  /**
   * Zero or below means no limit; otherwise adds evict item 0 once size reaches it.
   */
  private int capacity  = -1;
  private int size      = 0;
  private int selected  = -1;

  private int slotCount = 0;

  /**
   * Reused probes: an item accepts by setting key to non-null while handling one, so key is
   * cleared before each probe.
   */
  private final Element2 pressEvent   = new Element2(ActionCodes.ACTION_UNDERSCORE_ALL, ActionCodes.ACTION_MMOVI, ActionCodes.BOOL_TRUE_3);
  private final Element2 releaseEvent = new Element2(ActionCodes.ACTION_UNDERSCORE_ALL, ActionCodes.ACTION_MMOVI, ActionCodes.BOOL_FALSE);


  private boolean canSelect(Widget item) {
    if(frozen) {
      return true;
    } else {
      releaseEvent.key = null;
      item.handleEvent(releaseEvent);
      if (releaseEvent.key == null) {
        return false;
      }
    }
    return true;
  }

  private boolean canPress(Widget item) {
    if(frozen) {
      return true;
    } else {
      pressEvent.key = null;
      item.handleEvent(pressEvent);
      if (pressEvent.key == null) {
        return false;
      }
    }
    return true;
  }

  private static int scrollOffset(Widget item) {
    return (item instanceof PGroup) ? ((PGroup) item).getScrollDelta() : 0;
  }

  /**
   * Grows to exactly slotsCount, copying the live slots; never shrinks.
   */
  private void ensureSlots(int slotsCount) {
    if (slotsCount < 0) throw new IllegalArgumentException();
    if (slotsCount != 0) {
      synchronized (lock) {
        if (slots==null) {
          slots = new Slot[slotsCount];

        } else if (slots.length < slotsCount) {
          Slot[] newSlots = new Slot[slotsCount];
          System.arraycopy(slots, 0, newSlots, 0, slotCount);
          slots = newSlots;
        }
      }
    }
  }

  /**
   * Drops slots with index -1 by moving the last live slot into the gap, so slot order is not
   * kept.
   */
  private void compactSlots() {
    for (int i = 0; i < slotCount; i++) {
      if(slots[i].index == -1) {
        slotCount--;
        slots[i] = slots[slotCount];
        slots[slotCount] = null;
      }
    }
  }

  /**
   * Bits of status: 0x1 keeps candidates wholly left of the selected item, 0x2 wholly right, 0x4
   * wholly above, 0x8 wholly below, and 0x10 switches to a sequential scan. Returns the new
   * selection, or -1 with the selection unchanged.
   */
  public int findDirectional(byte status, int ifrom, int ito) {
    int index = selected;
    if(selected==-1) {
      return -1;
    } else {

      boolean dl = (status & 0x1) > 0;
      boolean dh = (status & 0x2) > 0;
      boolean dw = (status & 0x4) > 0;
      boolean dn = (status & 0x8) > 0;
      boolean over = (status & 0x10) > 0;

      index = -1;
      // Walks from the selection up (0x4) or down (0x8) to the first selectable item, stopping at
      // an item wholly outside ifrom..ito; with neither bit nothing is found.
      if(over) {
        if (dw) {
          for (int i = selected -1; i >= 0; i--) {
            Widget item = items[i];
            if (item.getBottom() < ifrom) {
              break;
            } else if (canSelect(item)) {
              index = i;
              break;
            }
          }
        } else if (dn) {
          for (int i = selected + 1; i < size; i++) {
            Widget item = items[i];
            if (item.top2 > ito) {
              break;
            } else if (canSelect(item)) {
              index = i;
              break;
            }
          }
        }

      } else {
        int top, bottom, left, right;
        Widget item = items[selected];
        top    = item.top2;
        bottom = item.getBottom();
        left   = item.left2;
        right  = item.getRight();

        // Candidates must overlap ifrom..ito and meet every set direction bit; the smallest
        // distanceToRect wins, ties keep the lower index, and distances of 1000000 or more never
        // win.
        int min = 1000000;
        index = -1;
        for (int i = 0; i < size; i++) {
          Widget cur = items[i];
          if(!canSelect(cur)) continue;
          boolean pass = (
              cur.top2 <= ito &&
              cur.getBottom() >= ifrom &&
              ((!dl) || left >= cur.getRight()) &&
              ((!dh) || cur.left2 >= right) &&
              ((!dw) || top >= cur.getBottom()) &&
              ((!dn) || cur.top2 >= bottom));
          if (pass) {
            int distance = cur.distanceToRect(left, top, right, bottom);
            if (distance < min) {
              index = i;
              min = distance;
            }
          }
        }
      }
      if(index != -1) {
        selected = index;
      }
      return index;
    }
  }

  /**
   * Same closest-rectangle search measured from the given bounds, with no direction filter; still
   * needs an existing selection.
   */
  public int findNearest(Bounds bounds, int ifrom, int ito) {
    if(selected==-1) {
      return -1;
    } else {

      int top, bottom, left, right;
      top = bounds.top;
      bottom = bounds.getBottom();
      left = bounds.left;
      right = bounds.getRight();

      int index = -1;

      int min = 1000000;
      for(int i=0;i<size;i++) {
        Widget cur = items[i];
        if(!canSelect(cur)) continue;
        if(cur.top2 <= ito &&
           cur.getBottom() >= ifrom) {
          int distance = cur.distanceToRect(left, top, right, bottom);
          if(distance<min) {
            index = i;
            min = distance;
          }
        }
      }
      if(index != -1) {
        selected = index;
      }
      return index;
    }
  }

  public void selectFirst() {
    selected = -1;
    for(int i=0;i<size;i++) {
      if (canSelect(items[i])) {
        selected = i;
        break;
      }
    }
  }

  public void setCapacity(int capacity) {
    this.capacity = capacity;
  }

  public void onScroll(int dx, int dy) {
  }

  /**
   * Nearest pressable item to the point, with range and y shifted by each item's scroll delta;
   * e.g. delta 50 turns range 0..100 into 50..150 and y 20 into 70.
   */
  public void findNearestAt(int x, int y, int ifrom, int ito) {
    if(selected==-1) {
      return;
    } else {

      int index = -1;

      int min = 1000000;
      for(int i=0;i<size;i++) {
        Widget cur = items[i];
        if(!canPress(cur)) continue;
        int off = scrollOffset(cur);
        if(cur.top2 <= ito + off &&
           cur.getBottom() >= ifrom + off) {
          int distance = cur.distanceToPoint(x, off + y);
          if(distance<min) {
            index = i;
            min = distance;
          }
        }
      }
      if(index != -1) {
        selected = index;
      }
    }
  }

  /**
   * Down and up events, and clicks carrying a value, are withheld when their point
   * (getAvailableWidth, getAvailableHeight plus scroll delta) lies outside the selected item;
   * other events pass.
   */
  public void dispatch(Element2 event) {
    if(selected >= 0) {
      Widget item = items[selected];
      int off = scrollOffset(item);
      if(!((event.type == ActionCodes.ACTION_MDOWN || event.type == ActionCodes.ACTION_MUP ||
            (event.type == ActionCodes.ACTION_MCLICK && event.value != null))
            && !item.containsPoint(event.getAvailableWidth(), off + event.getAvailableHeight()))) {
        item.handleEvent(event);
      }
    }
  }

  private final Object lock = new Object();

  public void add(Widget item) {
    if (item == null) {
      throw new NullPointerException();
    }
    synchronized (lock) {
      // Eviction runs before the append, and removeAt shifts the selection and slots to match.
      if (capacity > 0 && size >= capacity) {
        removeAt(0);
      }
      if (selected == -1 && canSelect(item)) {
        selected = size;
      }
      // Grows to exactly one more element, so each add past the array length copies the array.
      ensureItems(size + 1);
      items[size] = item;
      size++;
    }
    GameMain.stateCode = 13;
  }

  public void addWithHint(Widget item, ScrollPane where) {
    if(item == null) {
      throw new NullPointerException();
    }
    synchronized (lock) {
      if(capacity>0 && size >= capacity) {

        // Before evicting, if the first two items do not overlap, scrolls the pane by the gap
        // between their tops, e.g. tops 0 and 40 scroll by 40.
        if(capacity>2 && selected!=-1 && where!=null) {
          Widget a0 = items[0];
          Widget a1 = items[1];
          if(a0.getBottom() <= a1.top2) {
            where.scrollBy(a1.top2-a0.top2);
          }
        }
        removeAt(0);
      }
      if(selected == -1 && canSelect(item)) {
        selected = size;
      }
      ensureItems(size+1);
      items[size] = item;
      size++;
    }
    GameMain.stateCode = 14;
  }

  public void insert(Widget item, int index) {
    if(item == null) {
      throw new NullPointerException();
    } else if(index < 0 || index > size) {
      throw new NoSuchElementException("index=" + index);
    }
    synchronized (lock) {
      if(selected == -1) {
        if(canSelect(item)) {
          selected = index;
        }
      } else {
        // The selection and any slot at or after the insert point move up by one, staying on the
        // same items.
        if(selected >= index) {
          selected++;
        }
      }
      ensureItems(size+1);
      System.arraycopy(items, index, items, index+1, size-index);
      items[index] = item;
      size++;
      compactSlots();
      for(int i=0;i<slotCount;i++) {
        if(slots[i].index>=index) {
          slots[i].index++;
        }
      }
    }
    GameMain.stateCode = 15;
  }

  public void setFrozen(boolean frozen) {
    this.frozen = frozen;
    selectFirst();
  }

  public void selectLast() {
    int index = -1;
    for(int i=size-1; i>=0; i--) {
      if(canSelect(items[i])) {
        index = i;
        break;
      }
    }
    selected = index;
  }

  public void replaceAt(Widget item, int index) {
    if(item == null) {
      throw new NullPointerException();
    } else if(index < 0 || index >= size) {
      throw new NoSuchElementException("index=" + index);
    }
    synchronized (lock) {
      items[index] = item;
      if (selected == -1) {
        if (canSelect(item)) {
          selected = index;
        }
      } else if(selected == index && !canSelect(item)) {
        selectFirst();
      }
    }
  }

  public int getCapacity() {
    return capacity;
  }

  public void removeAt(int index) {
    if(index < 0 || index >= size) {
      throw new NoSuchElementException("index=" + index);
    }
    synchronized (lock) {
      size--;
      System.arraycopy(items, index+1, items, index, size-index);
      items[size] = null;
      // Removing the selected item picks the first selectable item again; otherwise the selection
      // adjusts for the removal.
      if(selected == index) {
        selectFirst();
      } else if(index < selected) {
        selected--;
      }
      compactSlots();
      // Later slots shift down; the removed item's slot gets index -1 and is dropped at the next
      // compaction.
      for(int i=0;i<slotCount;i++) {
        if(slots[i].index > index) {
          slots[i].index--;
        } else if(slots[i].index == index) {
          slots[i].index = -1;
        }
      }
    }
    GameMain.stateCode = 16;
  }

  public void layoutAndSend(Element2 e) {
    if (e.view != null) {
      int lo = (e.view.screen.getOffsetY());
      int lb = (lo + e.view.screen.getContentHeight());

      int b = 0;
      // b ends at the first item whose bottom exceeds lo, f at the last whose top is under lb
      // (never below 0); an empty list gives f of -1.
      for (; (b < size) && (items[b].getBottom() <= lo); b++) {
        ;
      }
      int f = size - 1;
      for (; (f > 0) && (items[f].top2 >= lb); f--) {
        ;
      }

      // Scrollable or line-wrapping groups skip this pass; the passes below handle them.
      for (int i = b; i <= f; i++) {
        if((items[i] instanceof PGroup) && (((PGroup) items[i]).scrollable || ((PGroup) items[i]).wrapLines)) {
          continue;
        }
        items[i].handleEvent(e);
      }
      PGroup cur = null;
      PGroup prev;
      // From f upward, chains only scrollable or wrapping groups; one whose scrolled bottom
      // reaches the next chained group's top is offset to end there, e.g. next top 100, own bottom
      // 110, zero offsets gives -10.
      for(int i = f; i>=0; i--) {
        if (items[i] instanceof PGroup) {
          prev = cur;
          cur = (PGroup) items[i];
          if((cur.scrollable || cur.wrapLines)) {
            if (prev != null) {
              if (cur.getBottom() + cur.computeScrollOffset(e) >= prev.top2) {
                cur.verticalOffset = prev.top2 + prev.computeScrollOffset(e) + prev.verticalOffset - (cur.getBottom() + cur.computeScrollOffset(e));
              } else {
                cur.verticalOffset = 0;
              }
            }
          } else {
            cur = prev;
          }
        }

      }
      cur = null;
      // From 0 to f, a wrapLines group turns scrollable only when the previous chained group's
      // scrolled top and bottom both reach its top, then inherits that group's scrollBase shifted
      // by their y difference.
      for(int i = 0; i<=f; i++) {
        if (items[i] instanceof PGroup) {
          prev = cur;
          cur = (PGroup) items[i];
          if(cur.wrapLines) {
            cur.scrollable = false;
            if (prev != null) {
              if (prev.getBottom() + prev.computeScrollOffset(e) >= cur.top2 && prev.top2 + prev.computeScrollOffset(e) >= cur.top2) {
                cur.scrollable = true;
                cur.scrollBase = prev.scrollBase + prev.getY() - cur.getY();
              }
            }
          }
          if (cur.scrollable || cur.wrapLines) {
            items[i].handleEvent(e);
          } else {
            cur = prev;
          }
        }
      }
    }
  }

  public void broadcast(Element2 event) {
    for (int i=0;i<size;i++) {
      items[i].handleEvent(event);
    }
  }

  /**
   * Grows to exactly itemsCount, copying the live entries; zero does nothing and negatives throw.
   */
  public void ensureItems(int itemsCount) {
    if (itemsCount < 0) throw new IllegalArgumentException();
    if (itemsCount != 0) {
      synchronized (lock) {
        if (items==null) {
          items = new Widget[itemsCount];
        } else if (items.length < itemsCount) {
          Widget[] newItems = new Widget[itemsCount];
          System.arraycopy(items, 0, newItems, 0, size);
          items = newItems;
        }
      }
    }
  }

  public Widget getItem(int index) {
    return items[index];
  }

  /**
   * Each slot gets index -1 before being dropped, so any Slot still held shows it points at no
   * item.
   */
  public void clear() {
    synchronized (lock) {
      selected = -1;
      items = null;
      size = 0;
      for (int i = 0; i < slotCount; i++) {
        slots[i].index = -1;
        slots[i] = null;
      }
      slotCount = 0;
    }
    GameMain.stateCode = 17;
  }

  /**
   * Returns the live slot already on index or appends a new one; compacting first keeps slots at
   * -1 from being matched or counted.
   */
  public Slot acquireSlot(int index) {
    synchronized (lock) {
      compactSlots();
      for (int i = 0; i < slotCount; i++) {
        if(slots[i].index == index) {
          return slots[i];
        }
      }
      Slot slot = new Slot(index, this);
      ensureSlots(slotCount+1);
      slots[slotCount] = slot;
      slotCount++;
      return slot;
    }
  }

  public boolean isEmpty() {
    return size == 0;
  }

  public int getSize() {
    return size;
  }

  public int getSelected() {
    return selected;
  }
}
