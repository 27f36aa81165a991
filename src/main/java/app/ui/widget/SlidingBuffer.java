/*
 * Keeps a window of widgets around an integer offset. behind holds earlier indices in reverse
 * order, with offset-1 at position 0. ahead holds offset and later indices in order. stepBack and
 * stepForward move one entry across the boundary, update offset and call onShift with the
 * direction so a subclass can react. trim pads both lists with null up to minLoad and drops the
 * farthest entries beyond maxLoad. getAt and setAt map absolute indices into these lists.
 */
package app.ui.widget;

import app.serial.Widget;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the items around an offset: {@code behind} has the items before the offset, nearest first,
 * {@code ahead} the items from the offset on.
 */
public abstract class SlidingBuffer {

    /**
     * Entries are Widgets or null placeholders added by trim.
     */
    final List behind = new ArrayList();
    final List ahead = new ArrayList();
    int offset;

    public SlidingBuffer(int minLoad, int maxLoad) {
        // Requires 1 <= minLoad < maxLoad.
        if (minLoad >= maxLoad || minLoad < 1) {
            throw new RuntimeException("minLoad=" + minLoad + " maxLoad" + maxLoad);
        }
        this.minLoad = minLoad;
        this.maxLoad = maxLoad;
    }

    public void stepBack() {
        // Nothing happens when no entry is behind or offset is already 0. Otherwise the nearest
        // earlier entry, which may be null, becomes the first ahead entry.
        if (behind.isEmpty() || offset <= 0) {
            return;
        }

        Widget w = (Widget) behind.get(0);
        behind.remove(0);
        ahead.add(0, w);

        offset--;

        onShift(w, -1);
    }

    public void stepForward(int maxCount) {
        // Keeps offset at most maxCount-1. Example: with maxCount 5, offset stops at 4.
        if (ahead.isEmpty() || offset >= maxCount - 1) {
            return;
        }

        Widget w = (Widget) ahead.get(0);
        ahead.remove(0);
        behind.add(0, w);

        offset++;

        onShift(w, 1);
    }

    public void setAt(int index, Widget w) {
        // Index offset-1 maps to behind[0] and offset-3 to behind[2]. Indices outside the current
        // lists are ignored and never grow them.
        int relative = index - getOffset();
        if (relative < 0) {
            relative = -relative - 1;
            if (relative < this.behind.size()) {
                this.behind.set(relative, w);
            }
        } else if (relative < this.ahead.size()) {
            this.ahead.set(relative, w);
        }
    }

    public abstract void onShift(Widget w, int dir);

    public Widget behindAt(int i) {
        return i < behind.size() ? (Widget) behind.get(i) : null;
    }

    public void trim() {
        // Padding creates the slots that setAt can fill. Trimming removes from the far end, the
        // entries farthest from the offset.
        while (behind.size() < minLoad) {
            behind.add(null);
        }
        while (behind.size() > maxLoad) {
            behind.remove(behind.size() - 1);
        }
        while (ahead.size() < minLoad) {
            ahead.add(null);
        }
        while (ahead.size() > maxLoad) {
            ahead.remove(ahead.size() - 1);
        }
    }

    public int behindCount() {
        return behind.size();
    }

    public Widget aheadAt(int i) {
        return i < ahead.size() ? (Widget) ahead.get(i) : null;
    }

    public int aheadCount() {
        return ahead.size();
    }

    /**
     * Same mapping as setAt. Returns null for indices outside the window and for placeholders.
     */
    public Widget getAt(int index) {
        int relative = index - getOffset();
        if (relative < 0) {
            relative = -relative - 1;
            if (relative < this.behind.size()) {
                return (Widget) this.behind.get(relative);
            }
        } else if (relative < this.ahead.size()) {
            return (Widget) this.ahead.get(relative);
        }
        return null;
    }

    /**
     * @return the index of the first item in {@code ahead}
     */
    public int getOffset() {
        return offset;
    }

    /**
     * center becomes the first ahead index. Both lists stay empty until trim runs.
     */
    public void reset(final int center) {
        behind.clear();
        ahead.clear();

        offset = center;
    }

    final int minLoad;
    final int maxLoad;
}
