/*
 * Shows the time left in a countdown and runs an optional script once when it reaches zero. Time
 * left is the duration minus the milliseconds since construction, recomputed on each paint and
 * clamped at zero. formatDuration turns milliseconds into text with an optional day count and
 * flags that control minutes and seconds. From version 59, the stream also carries the display
 * flags and the optional script.
 */
package app.widget;

import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;
import app.event.ActionCodes;
import app.event.EventListener;
import app.expr.eval.ClipCanvas;
import app.expr.eval.Element2;
import app.expr.eval.Persistable;
import app.format.StandardFormat;
import app.format.Style;
import app.proto.ScriptBlock;
import app.serial.Widget;

import java.io.IOException;

public class Countdown extends Widget implements Persistable, EventListener {
    /**
     * Static, so it changes the day wording for every countdown. When true, English "day"/"days"
     * is used; otherwise a short suffix is used.
     */
    public static boolean abbreviate = false;
    long duration;
    /**
     * Construction time in milliseconds; the countdown runs from here, not from when it was read
     * or shown.
     */
    long startedAt;
    public boolean showMinutes;
    public boolean showSeconds;
    public ScriptBlock onExpire;

    public Countdown() {
        this(StandardFormat.PRESET_9);
    }

    public Countdown(long duration) {
        this();
        this.duration = duration;
    }

    public Countdown(Style cFontAndColor) {
        super(cFontAndColor);

        startedAt = System.currentTimeMillis();
        duration = 0L;
        showMinutes = true;
        showSeconds = false;
        onExpire = null;
    }

    public static String formatDuration(long delta, boolean showMinutes, boolean showSeconds) {
        // Seconds within the minute, then total minutes, which are split into minutes within the
        // hour, hours within the day, and whole days.
        long totalSeconds = delta / 1000L % 60L;
        long totalMinutes = delta / 1000L / 60L;
        long minutes = totalMinutes % 60;
        long hours = totalMinutes / 60 % 24;
        long days = totalMinutes / 60 / 24;

        StringBuilder sb = new StringBuilder(9);
        if (days > 0) {
            if (abbreviate) {
                if (days == 1) {
                    sb.append(days).append(" day ");
                } else {
                    sb.append(days).append(" days ");
                }
            } else {
                sb.append(days).append(" д ");
            }
        }
        // Hours appear only once there is at least an hour or a day, so 65,000 ms renders as
        // "01:05" with no hours field.
        if (days > 0 || hours > 0) {
            // append hours
            if (hours < 10) {
                sb.append('0');
            }
            sb.append(hours);
        }
        // Minutes are always shown under a day; from one day up they need showMinutes, and the
        // same rule applies to seconds with showSeconds. For example, 3,723,000 ms gives
        // "01:02:03". With the defaults, 90,061,000 ms gives 1 day, 1 h, 1 min, 1 s, shown as the
        // day count, then "01:01", with seconds hidden.
        if (days == 0 || days != 0 && showMinutes) {
            if (hours > 0 || days > 0) {
                sb.append(':');
            }
            if (minutes < 10) {
                sb.append('0');
            }
            sb.append(minutes);
        }
        if (days == 0 || days != 0 && showSeconds) {
            sb.append(':');
            if (totalSeconds < 10) {
                sb.append('0');
            }
            sb.append(totalSeconds);
        }
        return sb.toString();
    }

    @Override
    public int getWidth() {
        // Measured from the full duration rather than the remaining time, so the width stays fixed
        // as the count runs down.
        return ClipCanvas.measureText(container,
                formatDuration(duration, showMinutes, showSeconds));
    }

    @Override
    public void setWidth2(int cWidth) {
    }

    @Override
    public int getHeight() {
        return ClipCanvas.getLineHeight(container);
    }

    /**
     * Same remaining-time calculation as painting, but not clamped, so it goes negative after
     * expiry.
     */
    public long getSmileyOverride() {
        return duration - (System.currentTimeMillis() - startedAt);
    }

    @Override
    public void setHeight2(int cHeight) {
    }

    @Override
    public void handleEvent(Element2 e) {
        super.handleEvent(e);
        if (e.type == ActionCodes.ACTION_PAINT && e.value instanceof ClipCanvas) {
            ClipCanvas g = e.getView();
            g.setTarget(container);
            long remaining = 0;
            remaining = duration - (System.currentTimeMillis() - startedAt);
            // The script is cleared right after it runs, so later paints past expiry do not run it
            // again; the display then stays at zero.
            if (remaining < 0) {
                if (this.onExpire != null) {
                    this.onExpire.handleEvent(e);
                    this.onExpire = null;
                }
                remaining = 0;
            }
            g.drawString(formatDuration(remaining, showMinutes, showSeconds),
                    left2, top2);
        }
    }

    @Override
    public void readFields(VersionedReader buffer)
            throws IOException {
        duration = buffer.readLong();
        // Older streams carry only the duration, so the flags and the script keep their
        // constructor defaults.
        if (buffer.version >= 59) {
            this.showMinutes = buffer.readBoolean();
            this.showSeconds = buffer.readBoolean();
            if (buffer.readBoolean()) {
                this.onExpire = new ScriptBlock();
                this.onExpire.readFrom(buffer);
            } else {
                this.onExpire = null;
            }
        }
    }

    @Override
    public void writeFields(VersionedWriter buffer)
            throws IOException {
        buffer.writeLong(duration);
        if (buffer.version >= 59) {
            buffer.writeBoolean(this.showMinutes);
            buffer.writeBoolean(this.showSeconds);
            if (this.showSeconds) {
                this.showMinutes = true;
            }
            // A boolean marks whether script data follows, matching the check in readFields.
            if (this.onExpire != null) {
                buffer.writeBoolean(true);
                this.onExpire.writeTo(buffer);
            } else {
                buffer.writeBoolean(false);
            }
        }
    }
}
