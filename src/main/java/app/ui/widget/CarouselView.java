/*
 * Runs a looping carousel from the event stream. Paint events move a float position through a
 * pause phase and then a slide phase, both timed from lastTick. Pointer events stop the timer and
 * drag the position by the horizontal delta. Layout events size the widget from its largest item
 * or from the aligned size. Visibility events place the current item and the next one side by
 * side, shifted by the fractional part of position, and draw a row of dots over a background.
 * Fields are written and read back in the same order.
 */
package app.ui.widget;

import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;
import app.event.ActionCodes;
import app.expr.eval.Element2;
import app.expr.eval.Point;
import app.expr.eval.ScrollUndo;
import app.format.Style;
import app.layout.SizeRule;
import app.serial.NamedWidget;
import app.serial.ObjectSerializer;
import app.serial.Widget;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows its items one at a time, sliding to the next one after a pause,
 * with a row of dots marking the current item. Items can also be dragged sideways.
 */
public class CarouselView extends NamedWidget {

    public CarouselView(Style container) {
        super(container);
    }

    /**
     * Painted last, around the widget's own box, grown by margin on every side.
     */
    SizeRule background;
    int margin;
    SizeRule normalDot;
    SizeRule selectedDot;

    /**
     * Holds Widget instances; every access casts the element.
     */
    List items = new ArrayList();

    @Override
    public void handleEvent(Element2 e) {
        super.handleEvent(e);
        if (e.type == ActionCodes.ACTION_PAINT) {
            // step1 is the time since the last finished slide, or since the last release or
            // unpause.
            long T = System.currentTimeMillis();
            long step1 = T - lastTick;
            if (!paused && !items.isEmpty()) {

                // Dragging can make position negative, so it is wrapped back into the non-negative
                // range before the fractional part is taken.
                while (position < 0) {
                    position += items.size();
                }
                if (step1 < pauseMs) {
                    // While paused, settle a fractional position onto the nearest item
                    float f = position % 1;
                    if (f != 0) {

                        // Each paint halves the distance to the nearest item and snaps once it is
                        // within 0.001 or above 0.99. Example: 3.3 becomes (3.3+3)/2 = 3.15, and
                        // 3.8 becomes (3.8+3+1)/2 = 3.9.
                        if (f < 0.001) {
                            position = (int) position;
                        } else if (f > 0.99) {
                            position = (int) position + 1;
                        } else if (f < 0.5f) {
                            position = (position + ((int) position)) / 2;
                        } else {
                            position = ((position + ((int) position)) + 1) / 2;
                        }
                    }
                } else if (items.size() > 1) {

                    // Position is the item index plus the fraction of slideMs used up after the
                    // pause. Example: pauseMs 2000, slideMs 500, step1 2250 gives 4 + 0.5. Past
                    // 2500 ms it rounds to 5 and resets lastTick, which starts the next pause.
                    position = (int) position + ((step1 - pauseMs) / (float) (slideMs));
                    if (step1 > pauseMs + slideMs) {
                        position = (int) (position + 0.5f);
                        lastTick = T;
                    }

                }

            }
        }

        // For ACTION_MMOVI the only effect is setting e.key to INT_TWO; all other handling below
        // is skipped.
        if (e.type == ActionCodes.ACTION_MMOVI) {
            e.key = ActionCodes.INT_TWO;
        } else {

            if (e.type == ActionCodes.ACTION_MDOWN) {
                // Pressing stops the timed advance, so the paint branch leaves position to the
                // drag.
                this.paused = true;
            }


            if (e.type == ActionCodes.ACTION_MMOVE)  {

                ScrollUndo undo = e.createScroller(this);
                try {
                    if (e.value instanceof Point) {
                        Point p = (Point) e.value;
                        // Turns the pixel delta into a share of one item. Example: width3 300 and
                        // p.x -150 move position forward by 0.5.
                        position -= p.x / (float) width3;
                    }
                } finally {
                    undo.run();
                }
            }

            ScrollUndo undo = e.createScroller(this);

            // Clears the pause on release, or on any event while animations are off. The new
            // lastTick makes the settle phase run before the next slide.
            if (e.type == ActionCodes.ACTION_MUP || this.paused && !ToggleWidget.animationsEnabled) {
                this.lastTick = System.currentTimeMillis();
                this.paused = false;
            }

            try {


                // When either axis is sized from content, every item gets the layout event first
                // so its size is current. Only the axis that is sized from content takes the
                // largest item size.
                if (e.type == ActionCodes.ACTION_ALL) {
                    if (isHorizontalStart() || isVerticalStart()) {
                        int wd;
                        int ht;
                        wd = ht = 0;
                        for (int i = 0; i < items.size(); i++) {
                            Widget item = (Widget) items.get(i);
                            item.handleEvent(e);
                            wd = Math.max(wd, item.getWidth());
                            ht = Math.max(ht, item.getHeight());
                        }

                        if (isHorizontalStart()) {
                            width3 = wd;
                        } else {
                            width3 = super.alignedWidthOf(e);
                        }
                        if (isVerticalStart()) {
                            height4 = ht;
                        } else {
                            height4 = super.alignedHeightOf(e);
                        }
                    } else {
                        width3 = super.alignedWidthOf(e);
                        height4 = super.alignedHeightOf(e);
                    }
                }
                if (e.code == ActionCodes.ACTION_UNDERSCORE_VIS && !items.isEmpty()) {

                    // Wrapped into [0, size) so both the current index and the next index (modulo
                    // size) are valid.
                    while (position < 0) {
                        position += items.size();
                    }
                    position = position % items.size();

                    Widget current = (Widget) items.get((int) position);
                    Widget next = (Widget) items.get(((int) (position + 1)) % items.size());

                    // Example: width3 300 and position 2.25 put item 2 at left2 -75 and item 3 at
                    // 225, so both are partly visible.
                    current.left2 = - ((int) (position % 1 * width3));
                    next.left2 = width3 - ((int) (position % 1 * width3));

                    current.handleEvent(e);
                    next.handleEvent(e);

                    if (e.type == ActionCodes.ACTION_PAINT) {
                        // Dot spacing is width3 divided by at least 8, and each dot is 70% of the
                        // spacing. Example: width3 320 with 3 items gives d=40, h1=28, offset
                        // (320-120)/2+12 = 112, and y = height4-56.
                        int divider = items.size();
                        if (divider < 8) {
                            divider = 8;
                        }
                        int d = width3 / divider;
                        int h1 = (int) (d * 0.7f);
                        // The selected dot is the rounded position. With 3 items, 2.6 rounds to 3
                        // and 3 % 3 marks dot 0.
                        int drawPos = (int) (position + 0.5f) % items.size();
                        if (drawPos < 0) {
                            drawPos = items.size() - 1;
                        }
                        int offset = (width3 - items.size() * d) / 2 + (d - h1);

                        for (int i = 0; i < items.size(); i++) {
                            if (drawPos == i) {
                                e.getView().drawElementAt(selectedDot, offset + i * d, height4 - h1 - h1, h1, h1);
                            } else {
                                e.getView().drawElementAt(normalDot, offset + i * d, height4 - h1 - h1, h1, h1);
                            }
                        }
                    }
                } else if (e.code == ActionCodes.ACTION_UNDERSCORE_MOS) {
                    // Forwards the event only to items whose box strictly contains the point given
                    // by the available width and height.
                    int drawX = e.getAvailableWidth();
                    int drawY = e.getAvailableHeight();

                    for (int i = 0; i < items.size(); i++) {
                        Widget item = (Widget) items.get(i);
                        if (item.getX() < drawX && drawX < item.getX() + item.getWidth() && item.getY() < drawY && drawY < item.getY() + item.getHeight()) {
                            item.handleEvent(e);
                        }
                    }
                } else {
                    // Other event codes go to every item.
                    for (int i = 0; i < items.size(); i++) {
                        ((Widget) items.get(i)).handleEvent(e);
                    }
                }
            } finally {
                if (undo != null) {
                    undo.run();
                }
            }


            if (e.type == ActionCodes.ACTION_PAINT) {
                e.getView().drawElementAt(background, left2 - margin, top2 - margin, width3 + margin + margin, height4 + margin + margin);
            }

        }

    }

    @Override
    public void readFields(VersionedReader input) throws IOException {
        super.readFields(input);
        // Order must match writeFields: background, margin, both dots, pauseMs, slideMs, count,
        // then a font index and a serialized item for each entry.
        background = SizeRule.read(input);
        margin = input.readInt();
        normalDot = SizeRule.read(input);
        selectedDot = SizeRule.read(input);
        pauseMs = input.readLong();
        slideMs = input.readLong();
        int count = input.readInt();
        // Cleared first so reading again replaces the items instead of adding to them.
        items.clear();
        for (int i = 0; i < count; i++) {
            // The style found by the varint index that comes before each item is passed to
            // readOrDefault with the stream.
            items.add(ObjectSerializer.readOrDefault(input, input.getFont(input.readVarInt())));
        }
    }

    @Override
    public void writeFields(VersionedWriter output) throws IOException {
        super.writeFields(output);
        background.write(output);
        output.writeInt(margin);
        normalDot.write(output);
        selectedDot.write(output);
        output.writeLong(pauseMs);
        output.writeLong(slideMs);
        output.writeInt(items.size());
        for(int i = 0; i < items.size(); i++) {
            Widget wid=(Widget) items.get(i);
            // Writes the style index from addFont ahead of each item, which is what readFields
            // reads back with getFont.
            output.writeVarInt(output.addFont(wid.container));
            ObjectSerializer.write(output, wid);
        }

    }

    long lastTick = System.currentTimeMillis();
    long pauseMs = 2000l;
    long slideMs = 500l;
    /**
     * The integer part is the current item and the fraction is progress towards the next item.
     */
    float position = 0;
    /**
     * Set by a press and cleared by a release, or at once when animations are off.
     */
    private boolean paused = false;
}
