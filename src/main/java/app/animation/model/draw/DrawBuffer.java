/*
 * Collects the quads of one frame in a pool of Part objects that is reused across frames instead
 * of reallocated.
 */
package app.animation.model.draw;

import app.animation.model.SpriteFile;

import java.util.ArrayList;
import java.util.List;

public class DrawBuffer {

    /**
     * Number of live items; Parts at this index and beyond still hold data from earlier frames.
     */
    int count;
    final List items = new ArrayList();

    public int size() {
        return count;
    }

    public Part getItem(int index) {
        if (index > count) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
        return (Part) items.get(index);
    }

    /**
     * Reuses the Part at count when the pool already has one; otherwise it grows the pool by one.
     */
    public void addItem(SpriteFile f,
                        float x1, float y1,
                        float x2, float y2,
                        float x3, float y3,
                        float x4, float y4,
                        float a) {
        Part item;
        if (count == items.size()) {
            item = new Part();
            items.add(item);
        } else {
            item = (Part) items.get(count);
        }

        item.setItem(f, x1, y1, x2, y2, x3, y3, x4, y4, a);
        count++;
    }

    public void reset() {
        count = 0;
    }
}
