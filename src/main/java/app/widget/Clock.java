/*
 * Shows a running HH:MM:SS time in its own style, which is separate from the container style. The
 * displayed time is the stored elapsed value plus the milliseconds since this instance was
 * constructed. It is reformatted on each paint, and its width is measured from a fixed template so
 * it does not change as the digits change. Serialization stores the elapsed value and, from
 * version 49, the style.
 */
package app.widget;

import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;
import app.event.ActionCodes;
import app.event.EventListener;
import app.expr.eval.ClipCanvas;
import app.expr.eval.Element2;
import app.expr.eval.Persistable;
import app.format.SimpleFormat;
import app.format.StandardFormat;
import app.format.Style;
import app.serial.Widget;

import java.io.IOException;

public class Clock extends Widget implements Persistable, EventListener {
    private static boolean enabled = true;
    /**
     * Set once at construction; painting adds the time since then to elapsed.
     */
    private long startTime;
    /**
     * Base time in milliseconds, set by readFields; it stays 0 for a clock that was never read.
     */
    private long elapsed;
    private Style font;

    public Clock() {
        this(StandardFormat.PRESET_9);
    }

    public Clock(Style cFontAndColor) {
        super(cFontAndColor);
        startTime = System.currentTimeMillis();
        // The default style is used until setFont or a version-49-or-later stream replaces it.
        font = new SimpleFormat("georgia.ttf", false, false, false, false,
                0xffffff, (byte) 0, (byte) 0);
    }

    /**
     * Splits milliseconds into seconds, minutes and hours, with hours wrapping at 24. For example,
     * 3,725,000 gives 3725 s, which is 5 s and 62 min, which is 2 min and 1 h, so the result is
     * "01:02:05". And 90,000,000 gives 25 hours, which wraps to "01:00:00".
     */
    public static String formatTime(long l) {
        long l1 = l / 1000L;
        long l2 = l1 % 60L;
        l1 /= 60L;
        long l3 = l1 % 60L;
        l1 /= 60L;
        l1 %= 24L;
        String s = "";
        if (l1 < 10L)
            s += "0";
        s += Long.toString(l1) + ":";
        if (l3 < 10L)
            s += "0";
        s += Long.toString(l3) + ":";
        if (l2 < 10L)
            s += "0";
        s += Long.toString(l2);
        return s;
    }

    public static void setStickyBottom(boolean flag) {
        enabled = flag;
    }

    @Override
    public int getWidth() {
        // Measured from a fixed widest-looking template so the layout width stays stable from
        // second to second.
        return ClipCanvas.measureText(font, "99:99:99");
    }

    public void setFont(Style cFontAndColor1) {
        font = cFontAndColor1;
    }

    @Override
    public void setWidth2(int cWidth) {
    }

    @Override
    public int getHeight() {
        return ClipCanvas.getLineHeight(font);
    }

    public Style getSmileyOverride() {
        return font;
    }

    @Override
    public void setHeight2(int cHeight) {
    }

    @Override
    public void handleEvent(Element2 e) {
        super.handleEvent(e);
        if (e.type == ActionCodes.ACTION_PAINT && e.value instanceof ClipCanvas) {
            ClipCanvas g = e.getView();
            g.setTarget(getSmileyOverride());
            // Since startTime is fixed, (elapsed - startTime) + now equals elapsed plus the time
            // since construction.
            g.drawString(formatTime((elapsed - startTime) + System.currentTimeMillis()), left2, top2);
        }
    }

    @Override
    public void readFields(VersionedReader buffer)
            throws IOException {
        elapsed = buffer.readLong();
        // Streams older than 49 carry no style, so the constructor's default stays in place.
        if (buffer.version >= 49)
            setFont(Style.readStyle(buffer));
    }

    @Override
    public void writeFields(VersionedWriter buffer)
            throws IOException {
        buffer.writeLong(elapsed);
        if (buffer.version >= 49)
            getSmileyOverride().writeWithType(buffer);
    }

    @Override
    public String toString() {
        return "CLASS{71}";
    }
}
