/*
 * Vertical list that keeps only a SlidingBuffer window of widgets around an offset index. Each
 * paint asks for missing indices near the offset by sending a LOAD_ACTION event through this
 * widget. A loaInd event then reads the index asked for, and a setval event supplies (index,
 * widget). sSzIn sets the item count and the focus index. scrollOffset is the y of the first ahead
 * item: dragging changes it, and crossing the top or bottom steps the window by one item. The
 * count and focus are serialized.
 */
package app.ui.widget;

import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;
import app.event.ActionCodes;
import app.expr.eval.Element2;
import app.expr.eval.Point;
import app.expr.eval.ScrollUndo;
import app.expr.eval.ValueList;
import app.expr.value.IntValue;
import app.format.StandardFormat;
import app.format.Style;
import app.game.GameMain;
import app.serial.NamedWidget;
import app.serial.Widget;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * A vertical list that only keeps a window of items around the current offset.
 * Missing items are requested with a "load" event and supplied later with "setval".
 */
public class VirtualList extends NamedWidget {

    public static final int LOAD_ACTION = ActionCodes.encode("load");
    private static final int KEY_LOAIND = ActionCodes.encode("loaInd");
    private static final int KEY_SSZIN = ActionCodes.encode("sSzIn");
    private static final int KEY_SETVAL = ActionCodes.encode("setval");

    int itemCount;

    // Integer.MIN_VALUE means: place at half the height on the next layout pass
    int scrollOffset;
     /**
      * Requests reach windowSize indices on each side of the offset. The buffer keeps between
      * windowSize and twice that.
      */
     int windowSize = 10;
     int savedFirst = 0;
     int savedLast = 0;
    /**
     * Field initializers run in declaration order, so windowSize must be declared above this.
     * Otherwise the buffer would get 0 and its constructor would throw.
     */
    private final SlidingBuffer window = new SlidingBuffer(windowSize, windowSize * 2) {
        @Override
        public void onShift(Widget w, int dir) {
            // A null entry reuses the last known height. Moving scrollOffset by the item's height
            // times dir keeps the visible content in place while the boundary moves.
            blankSize = w != null ? w.getHeight() : blankSize;
            scrollOffset += blankSize * dir;
        }
    };

    /**
     * Boxed indices already asked for, so a load event is not sent again until setval arrives.
     */
    Set pendingRequests = new HashSet();

    public VirtualList() {
        super(StandardFormat.PRESET_1);
    }

    public VirtualList(Style container) {
        super(container);
    }
    int blankSize = 0;

    // Requests the item at index once, if it is in range and not loaded yet
    private void requestItem(int index) {
        if (index < 0 || index >= itemCount || this.window.getAt(index)!=null ) {
            return;
        }
        if (this.pendingRequests.contains(index)) {
            return;
        }

        this.pendingRequests.add(index);
        this.focusIndex = index;

        // The load event's type is not a paint, so this nested handleEvent call does not request
        // items again.
        handleEvent(new Element2(nameCode, LOAD_ACTION, null));

        GameMain.stateCode = 278462;
    }

    private int focusIndex = 0;

    /**
     * @param sizeItems the number of items in the list
     * @param setFocus a value of -1 will leave the window alone
     */
    private void resetWindow(int sizeItems, int setFocus) {
        itemCount = sizeItems;
        // savedFirst keeps the item count and savedLast the focus index, which writeFields stores.
        savedFirst = sizeItems;

        if (setFocus != -1) {
            savedLast = setFocus;
            // Drop the buffered items and recentre on the focus item
            window.reset(setFocus);
            scrollOffset = Integer.MIN_VALUE;
        }
    }

    private void replaceItem(int index, Widget item) {
        if (index < 0 || index >= itemCount) {
            return;
        }
        // trim runs first so the target slot exists. Example: offset 10 and minLoad 10 leave slots
        // for indices 0 to 19; indices outside the slots are dropped, but they still leave
        // pendingRequests.
        window.trim();
        window.setAt(index, item);
        this.pendingRequests.remove(index);
    }

    public void drawItem(Element2 renderContext, Widget item, int offset) {
        if (item != null) {
            // Moves the event down by offset for the item and undoes the move in finally.
            renderContext.setPosition(0, offset);
            try {
                item.handleEvent(renderContext);
            } finally {
                renderContext.setPosition(0, -offset);
            }
        }
    }

    @Override
    public void handleEvent(Element2 e) {
        super.handleEvent(e);

        if (e.type == ActionCodes.ACTION_PAINT) {
            // Covers offset-windowSize to offset+windowSize-1; requestItem skips indices out of
            // range and those already loaded.
            for (int i= window.getOffset() - windowSize; i < window.getOffset() + windowSize; i++) {
                requestItem(i);
            }
        }

        if (e.code == this.nameCode || e.code == ActionCodes.ACTION_UNDERSCORE_THIS || e.code == ActionCodes.ACTION_UNDERSCORE_ALL) {
            if (e.type == KEY_SSZIN) {
                // The value list is (count, focus); a focus of -1 keeps the current window.
                ValueList v = (ValueList) e.value;
                this.resetWindow(v.getInteger(0), v.getInteger(1));
            }

            if (e.type == KEY_LOAIND) {
                e.key = new IntValue(this.focusIndex);
            }

            if (e.type == KEY_SETVAL) {
                ValueList v = (ValueList) e.value;
                // The value list is (index, widget).
                this.replaceItem(v.getInteger(0), (Widget) v.get(1));
            }
        }

        if (e.type == ActionCodes.ACTION_ALL) {
            this.width3 = super.alignedWidthOf(e);
            this.height4 = super.alignedHeightOf(e);

            if (this.scrollOffset == Integer.MIN_VALUE) {
                this.scrollOffset = this.height4 / 2;
            }
        }

        // Until a layout pass replaces the MIN_VALUE marker, nothing is placed or drawn.
        if (this.scrollOffset != Integer.MIN_VALUE) {
            ScrollUndo undo = e.createScroller(this);

            try {

                if (e.type == ActionCodes.ACTION_PAINT) {
                    // Missing items count as 1000 pixels high
                    int h = 0;
                    // Adds up to windowSize earlier items; h for the ahead side then starts at 1.
                    for (int i = window.getOffset() - 1; i >= Math.max(window.getOffset() - windowSize, 0); i--) {
                        Widget item = window.getAt(i);
                        h += item != null ? item.getHeight() : 1000;
                    }
                    int heightAbove = h;
                    h = 1;
                    for (int i = window.getOffset(); i < Math.min(window.getOffset() + windowSize, this.itemCount); i++) {
                        Widget item = window.getAt(i);
                        h += item != null ? item.getHeight() : 1000;
                    }

                    // If the content is taller than the view, scrollOffset is clamped so no gap
                    // opens at the top or the bottom. Example: heightAbove=3000, h=1001, height4=500
                    // keeps scrollOffset between -501 and 3000. Shorter content is pinned to the
                    // top.
                    if (heightAbove + h > this.height4) {
                        if (this.scrollOffset>heightAbove){
                            this.scrollOffset=heightAbove;
                        }
                        if ((this.height4 - this.scrollOffset) > h){
                            this.scrollOffset=this.height4-h;
                        }
                    } else {
                        this.scrollOffset=heightAbove;
                    }
                }

                // Earlier items stack upward from scrollOffset, each drawn at its top after its
                // height is taken off. Null entries take blankSize but are not drawn.
                int h = this.scrollOffset;

                for (int i=0; i<window.behindCount(); i++) {
                    Widget item = window.behindAt(i);
                    h -= item != null ? item.getHeight() : this.blankSize;
                    drawItem(e, item, h);
                }

                h = this.scrollOffset;

                for (int i=0; i<window.aheadCount(); i++) {
                    Widget item = window.aheadAt(i);
                    drawItem(e, item, h);
                    h += item != null ? item.getHeight() : this.blankSize;
                }

            } finally {
                if (undo != null) {
                    undo.run();
                }
            }
        }

        if (e.type == ActionCodes.ACTION_MMOVI) {
            e.key = ActionCodes.INT_TWO;

        } else if (e.type == ActionCodes.ACTION_MMOVE) {
            if (e.value instanceof Point) {
                Point p = (Point) e.value;
                this.scrollOffset += p.y;

            }

            // At most one step per move event: forward once the first ahead item is above the top,
            // back once it is below the view's height.
            if (this.scrollOffset < 0) {
                this.window.stepForward(this.itemCount);
            }
            if (this.scrollOffset > this.height4) {
                this.window.stepBack();
            }
        }
    }

    @Override
    public void readFields(VersionedReader input) throws IOException {
        super.readFields(input);
        // Reads the count and the focus index and rebuilds the window from them; a focus of -1
        // leaves it as it is.
        savedFirst = input.readInt();
        savedLast = input.readInt();
        resetWindow(savedFirst, savedLast);
    }

    @Override
    public void writeFields(VersionedWriter output) throws IOException {
        super.writeFields(output);
        output.writeInt(savedFirst);
        output.writeInt(savedLast);
    }
}
