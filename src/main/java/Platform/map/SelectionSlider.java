/*
 * Draws and handles a panel that slides in from the right edge of the screen with a list of items,
 * and sends the chosen item's id to its sink. MapScreen creates it from a menu message and calls
 * layout with the view size and draw on each paint. It calls handlePress, scrollBy, setDragging
 * and handleRelease from touch events. scrollPos is the panel's left x: unless a drag holds it,
 * draw moves it one pixel per millisecond in the current direction between minScroll (fully out)
 * and maxScroll (tucked in). Rows are numbered from 1 in selectedIndex, and 0 means none.
 */
package Platform.map;

import Platform.Images.DecodedImage;

import app.event.ActionCodes;
import app.expr.eval.Element2;
import app.game.GameMain;
import app.game.HelpBarrier;
import app.game.HelpCallback;
import app.proto.ChannelSet;
import app.proto.Executable;
import app.resourcecache.ResourceCache;

public class SelectionSlider implements HelpCallback {
    /**
     * Base for the help keys; item i uses imageKeyBase + i.
     */
    private static int imageKeyBase = ActionCodes.encode("msal0");

    int maxScroll;

    int trackTop;
    int selectedIndex;
    float scrollPos;
    int minScroll;
    boolean dragging;
    float direction;

    public SelectionSlider(String[] labels, int[] itemIds, float topRatio, float bottomRatio, float gapRatio, float thumbRatio, float thumbOffset, Executable messageSink, float startRatio, float endRatio) {
        this.selectedIndex = 0;
        // Starts beyond any bound so that the first draw clamps it to maxScroll, the tucked-in
        // end.
        this.scrollPos = Float.MAX_VALUE;
        this.minScroll = 0;
        this.dragging = false;
        this.direction = 1.0f;
        this.startRatio = 0.4f;
        this.endRatio = 0.6f;
        this.lastTime = System.currentTimeMillis();
        GameMain.stateCode = 865;
        // The defaults set above are replaced here by the caller's values.
        this.startRatio = startRatio;
        this.endRatio = endRatio;
        this.itemIds = itemIds;
        this.topRatio = topRatio;
        this.bottomRatio = bottomRatio;
        this.gapRatio = gapRatio;
        this.thumbRatio = thumbRatio;
        this.thumbOffset = thumbOffset;
        this.messageSink = messageSink;
        this.labels = labels;
    }

    float startRatio;
    float endRatio;
    int[] itemIds;
    int thumbLength;
    int trackLength;
    long lastTime;
    float topRatio;
    float bottomRatio;
    float gapRatio;
    float thumbRatio;
    float thumbOffset;
    Executable messageSink;
    String[] labels;

    @Override
    public void onDismissed() {
        // Called back when a help target set in draw is dismissed: the panel snaps back in and the
        // selection clears.
        this.direction = 1.0f;
        this.scrollPos = this.maxScroll;
        this.selectedIndex = 0;
    }

    public void scrollBy(int delta) {
        this.scrollPos += delta;
        // Left of the midpoint, toward the open end, the panel keeps opening once released;
        // otherwise it closes.
        if ((this.minScroll + this.maxScroll) / 2.0f > this.scrollPos) {
            this.direction = -1.0f;
        } else {
            this.direction = 1.0f;
        }
    }

    public void layout(int screenW, int screenH) {
        // Portrait uses topRatio and landscape uses bottomRatio, both as fractions of the height.
        // On 1280 by 720 with bottomRatio 0.5, gapRatio 0.5, thumbRatio 0.5 and thumbOffset 0.25,
        // this gives track 360, top 180, thumb 180, maxScroll 1235 and minScroll 1100.
        if (screenW < screenH) {
            this.trackLength = (int) (this.topRatio * screenH);
        } else {
            this.trackLength = (int) (this.bottomRatio * screenH);
        }

        this.trackTop = (int) ((screenH - this.trackLength) * this.gapRatio);
        this.thumbLength = (int) (this.trackLength * this.thumbRatio);

        this.maxScroll = screenW - (int) (this.thumbLength * this.thumbOffset);
        this.minScroll = screenW - this.thumbLength;
    }

    public void draw(Element2 param) {
        long m = System.currentTimeMillis();
        if (!dragging) {
            // The panel moves one pixel per elapsed millisecond; lastTime is updated even while
            // dragging, so no jump follows a release.
            scrollPos += direction * (m - lastTime);
        }
        lastTime = m;
        if (scrollPos < minScroll) {
            scrollPos = minScroll;
        }
        if (scrollPos > maxScroll) {
            scrollPos = maxScroll;
        }
        String label;
        // With no selection, the first label shows when the panel is tucked in and the last label
        // otherwise; a selected row shows its own label.
        if (selectedIndex == 0) {
            if (scrollPos == maxScroll)
                label = labels[0];
            else {
                label = labels[labels.length - 1];
            }

        } else {
            label = labels[selectedIndex];
        }
        DecodedImage label_image = ResourceCache.instance.getImage(label, true);


        if (label_image != null) {// Рисование слайдер фона и кнопки
            // With a track of 360, the rows start 10 pixels down and span about 335.5 pixels,
            // split evenly among the items.
            int phase = (int) ((float) (maxScroll - minScroll) * 0.6f);
            int offsetX = (trackLength * 23 / 824);
            float stride = (float) trackLength * 768f / 824f;
            for (int i = 0; i < itemIds.length; i++) {
                // messageSink must be a ChannelSet here. When the help barrier takes item i's
                // channel, the panel starts opening and the help target is set to that item's row,
                // shifted right by phase.
                if (HelpBarrier.instance.replaceContentIfCurrent(imageKeyBase + i, ((ChannelSet) messageSink).getChannel(itemIds[i]))) {
                    direction = -1.0f;
                    HelpBarrier.instance.setTargetWithCallback((int) (param.view.screen.getTravelX() + scrollPos + phase), param.view.screen.getTravelY() + trackTop + offsetX + ((int) (i * stride / (float) itemIds.length)), thumbLength - phase, (int) (stride / (float) itemIds.length), this);
                }
            }
            // The label image is stretched over the panel at its current position.
            param.view.screen.drawStringRect(label, label_image, (int) scrollPos, trackTop, thumbLength, trackLength);
        }

    }

    public void setDragging(boolean dragging) {
        if (!dragging) {
            // Ending a drag clears the selection.
            selectedIndex = 0;
        }
        this.dragging = dragging;
    }

    public void resetDirection() {
        direction = 1.0F;
    }

    public boolean handlePress(int x, int y) {
        boolean ret = false;
        // Beyond the thumb the whole track height counts; on the thumb only the band between startRatio and endRatio
        if (x > scrollPos + thumbLength * thumbOffset
                ? (y >= trackTop) && (y <= trackTop + trackLength)
                : !(x < scrollPos) && !(y < trackTop + trackLength * startRatio) && !(y > trackTop + trackLength * endRatio)) {
            ret = true;
            // Only a press right of the visible edge at thumbLength * thumbOffset selects a row.
            // With trackTop 180, trackLength 360 and three items the band is 120, so y = 310
            // selects row 2, which is itemIds[1].
            if (x - scrollPos > thumbLength * thumbOffset) {
                // The row comes from integer division by trackLength / item count. With more items
                // than track pixels the selection is kept; itemIds must be non-empty.
                int band = trackLength / itemIds.length;
                if (band > 0) {
                    selectedIndex = 1 + (y - trackTop) / band;
                }
            }
        }
        return ret;
    }

    public boolean contains(int x, int y) {
        return x > scrollPos + thumbLength * thumbOffset
                ? (y >= trackTop) && (y <= trackTop + trackLength)
                : !(x < scrollPos) && !(y < trackTop + trackLength * startRatio) && !(y > trackTop + trackLength * endRatio);
    }

    /** The slider is closed while it rests at its retracted end. */
    public boolean isClosed() {
        return scrollPos >= maxScroll;
    }

    public boolean isDragging() {
        return dragging;
    }

    public boolean handleRelease(int x, int y) {
        boolean ret = false;
        if (x > scrollPos + thumbLength * thumbOffset
                ? (y >= trackTop) && (y <= trackTop + trackLength)
                : !(x < scrollPos) && !(y < trackTop + trackLength * startRatio) && !(y > trackTop + trackLength * endRatio)) {
            ret = true;
            // Every accepted release flips the slide direction, which toggles the panel open or
            // closed.
            direction = -direction;
            if (x - scrollPos > thumbLength * thumbOffset) {
                int band = trackLength / itemIds.length;
                if (band > 0) {
                    selectedIndex = 1 + (y - trackTop) / band;
                }
            }
            // A valid row sends its id with a null value and snaps the panel closed; row 0 or a
            // row past the list sends nothing.
            if ((selectedIndex > 0) && (selectedIndex < itemIds.length + 1)) {
                messageSink.handleEvent(new Element2(ActionCodes.ACTION_UNDERSCORE_ALL, itemIds[(selectedIndex - 1)], null));
                direction = 1.0F;
                scrollPos = maxScroll;
                selectedIndex = 0;
            }
        }
        return ret;
    }
}
