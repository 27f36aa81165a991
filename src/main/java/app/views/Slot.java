/*
 * Keeps an index into its ViewList and edits the list through it. setHead replaces the item at the
 * index, setTail inserts right after it, and refresh undoes setTail.
 */
package app.views;

import app.serial.Widget;

/**
 * A place in a ViewList that follows its item when items are inserted or removed before it. The
 * index is -1 once the item is removed or the list cleared. A slot can also split its item into
 * a head, kept at the index, and a tail, inserted right after it.
 */
public class Slot {
  public int index;

  private final ViewList owner;
  private Widget head;
  private Widget tail;

  public Slot(int index, ViewList owner) {
    this.index = index;
    this.owner = owner;
  }

  /**
   * attach does not test this itself, so a removed slot with index -1 must be checked here before
   * attaching.
   */
  public boolean canAttach() {
    return index != -1;
  }

  /**
   * Puts the widget in the list at this slot's index, in place of the item there.
   */
  public void attach(Widget item) {
    owner.replaceAt(item, index);
  }

  public Widget getHead() {
    return head;
  }

  public void setHead(Widget item) {
    head = item;
    attach(item);
  }

  public Widget getTail() {
    return tail;
  }

  public void setTail(Widget item) {
    tail = item;
    owner.insert(item, index + 1);
  }

  /**
   * Joins a split back: the tail inserted by setTail is taken out of the list again, so only the
   * head stays at this index.
   */
  public void refresh() {
    // The tail is removed only when the item after the slot is still that same object, so a list
    // changed since setTail is left alone; tail is cleared either way.
    if (tail != null && canAttach() && index + 1 < owner.getSize() && owner.getItem(index + 1) == tail) {
      owner.removeAt(index + 1);
    }
    tail = null;
  }
}
