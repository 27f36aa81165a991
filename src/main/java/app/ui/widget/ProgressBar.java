/*
 * Draws a progress bar widget that either fills in proportion to progress over a maximum or, when
 * the maximum is negative, slides a fixed-width segment back and forth, with an optional secondary
 * fill and a centred content group. Bars with a name code keep progress, secondary progress and
 * content in static maps shared by every bar with that code, while unnamed bars use instance
 * fields, and the private getters and setters choose between the two. handleEvent answers value,
 * max, animation and content commands addressed to the bar, computes the height on layout events
 * and advances and draws the bar on paint events. readFields and writeFields store the same fields
 * in the same version-gated order.
 */
package app.ui.widget;

import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;

import Platform.Images.DecodedImage;
import app.codec.Stopwatch;
import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;
import app.event.ActionCodes;
import app.event.EventListener;
import app.expr.eval.ClipCanvas;
import app.expr.eval.Element2;
import app.expr.eval.Persistable;
import app.expr.value.BooleanValue;
import app.expr.value.IntValue;
import app.expr.value.LongValue;
import app.expr.value.StringValue;
import app.format.StandardFormat;
import app.format.Style;
import app.game.GameMain;
import app.layout.NamedSize;
import app.layout.NullSize;
import app.layout.PresetSize;
import app.layout.SizeRule;
import app.resourcecache.ResourceCache;
import app.serial.NamedWidget;
import app.ui.widget2.PGroup;

import java.io.IOException;

public class ProgressBar extends NamedWidget implements Persistable, EventListener {

    /** Progress values of named bars, keyed by name code */
    private static final SparseIntArray progressValues;

    /** Secondary progress values of named bars, keyed by name code */
    private static final SparseIntArray durations;

    /** Content groups of named bars, keyed by name code */
    private static final SparseArray stateBuffers;

    static {
        // The maps are static, so a bar created later with the same name code sees the values left
        // by an earlier bar with that code.
        progressValues = new SparseIntArray();
        durations = new SparseIntArray();
        stateBuffers = new SparseArray();
    }
    
    /**
     * Progress of an unnamed bar only; named bars keep theirs in progressValues, so read it
     * through getSmileyOverride.
     */
    public long progress;
    
    /**
     * Maximum progress; 0 becomes 1 on the next event, and any negative value switches painting to
     * the sliding segment, whose span paint then recomputes from the width.
     */
    public long duration;
    
    /**
     * -1 means no secondary fill is drawn.
     */
    public long secondaryProgress = -1;
    
    /**
     * When true, each paint advances progress by the time elapsed since the previous paint.
     */
    public boolean bouncing;

    /** Content group of an unnamed bar */
    private PGroup activeState = null;

    /**
     * Width in pixels of the sliding segment, a quarter of the inner width, set only in sliding
     * mode.
     */
    int offset = 0;

    /**
     * Direction of the sliding segment: true moves right, false moves left.
     */
    boolean forward = true;
    
    int lastWidth = 0;
    
    /**
     * Measures the time between paints; its last lap is the progress step.
     */
    Stopwatch timer = new Stopwatch();
    
    /**
     * When true, layout drops the 29-pixel minimum height.
     */
    boolean indeterminate = false;
    
    public SizeRule image = PresetSize.preset69;
    
    public SizeRule fillImage = PresetSize.preset70;
    
    public SizeRule secondaryImage = new NullSize("!Style/ProgressBar/a2.png");
    
    /**
     * Inset in pixels between the bar image edge and the fills, applied on every side.
     */
    public int padding = 3;
    
    public ProgressBar(boolean indeterminate) {
        this();
        this.indeterminate = indeterminate;
    }

    /**
     * Starts in sliding mode because duration is -1, with animation on.
     */
    public ProgressBar() {
        this(StandardFormat.PRESET_1);
        setProgress(0);
        duration = -1;
        bouncing = true;
    }

    public ProgressBar(int progress, int duration, boolean bouncing) {
        this(StandardFormat.PRESET_1);
        setProgress(progress);
        this.duration = duration;
        this.bouncing = bouncing;
    }

    public ProgressBar(Style style) {
        super(style);
    }

    /**
     * Forwards an event to the content group in the bar's coordinates: the origin is shifted by
     * the bar position and the view's screenWidth narrowed to the bar width, and the finally block
     * restores both even if the group throws, so later widgets are not left offset.
     */
    private void drawState(Element2 e) {
        PGroup teState = isVisible();
        if (teState != null) {
            if (e.view != null) {
                int oldScreenWidth = e.view.screenWidth;
                e.setPosition(left2, top2);
                e.view.screenWidth = width3;
                try {
                    teState.handleEvent(e);
                } finally {
                    e.view.screenWidth = oldScreenWidth;
                    e.setPosition(-left2, -top2);
                }
            } else {
                teState.handleEvent(e);
            }
        }
    }

    private void setCustomContent(PGroup content) {
        if (nameCode == ActionCodes.ACTION_EMPTY) {
            activeState = content;
        } else {
            stateBuffers.put(nameCode, content);
        }
    }

    /**
     * Returns the progress from this bar's storage; a named bar with no stored entry reads 0.
     */
    private long getSmileyOverride() {
        return nameCode == ActionCodes.ACTION_EMPTY
                ? (int) progress
                : progressValues.get(nameCode);
    }
    
    /**
     * Returns the secondary progress, or -1 for a named bar with none stored, which paint treats
     * as no secondary fill.
     */
    private long isEnabled() {
        return nameCode == ActionCodes.ACTION_EMPTY
                ? (int) secondaryProgress
                : durations.get(nameCode, -1);
    }

    private PGroup isVisible() {
        return nameCode == ActionCodes.ACTION_EMPTY
                ? activeState
                : (PGroup) stateBuffers.get(nameCode);
    }

    /**
     * Replaces the content with a horizontally filling group holding the styled text.
     */
    public ProgressBar setImage(String image) {
        PGroup group = new PGroup();
        group.fillHorizontal();
        group.setTextStyled(image);
        setCustomContent(group);
        return this;
    }

    public ProgressBar setImageWithContext(String image, Style context) {
        PGroup group = new PGroup();
        group.fillHorizontal();
        group.addTextWithStyle(image, context);
        setCustomContent(group);
        return this;
    }

    /**
     * Named bars store progress as int, so values beyond the int range wrap.
     */
    public void setProgress(long progress) {
        if (nameCode == ActionCodes.ACTION_EMPTY) {
            this.progress = progress;
        } else {
            progressValues.put(nameCode, (int) progress);
        }
    }

    public void setSecondaryProgress(long value) {
        if (nameCode == ActionCodes.ACTION_EMPTY) {
            this.secondaryProgress = value;
        } else {
            durations.put(nameCode, (int) value);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void handleEvent(Element2 e) {
        // Paint divides by duration, so a zero maximum is raised to 1 before anything else runs.
        if (duration == 0) {
            duration = 1;
        }

        super.handleEvent(e);

        // Forward non-paint events to the content
        if (e.type != ActionCodes.ACTION_PAINT) {
            // Non-paint events reach the content first; on paint the content is drawn last,
            // further below, so it sits over the bar images.
            drawState(e);
        }

        // Addressed to this widget
        if (e.code == ActionCodes.ACTION_UNDERSCORE_THIS
                || e.code == nameCode) {
            
            // ProgressBar set value
            if (e.type == ActionCodes.ACTION_VALUE || e.type == ActionCodes.ACTION_DEF) {
                if (e.value instanceof LongValue) {
                    setProgress((int) ((LongValue) e.value).value);
                }

                if (e.value instanceof IntValue) {
                    setProgress(((IntValue) e.value).value);
                }

                // The reply carries the progress after any update, so a command without a numeric
                // value works as a read.
                e.key = new LongValue(getSmileyOverride());
                return;
            }

            // ProgressBar set max
            if (e.type == ActionCodes.ACTION_MAX) {
                if (e.value instanceof LongValue) {
                    duration = (int) ((LongValue) e.value).value;
                }

                if (e.value instanceof IntValue) {
                    duration = ((IntValue) e.value).value;
                }

                e.key = new LongValue(duration);
                return;
            }

            // ProgressBar set animation
            if (e.type == ActionCodes.ACTION_RUN) {
                if (e.value instanceof BooleanValue) {
                    bouncing = ((BooleanValue) e.value).value;
                }

                e.key = new BooleanValue(bouncing);
                return;
            }

            // ProgressBar set content
            if (e.type == ActionCodes.ACTION_TEXT) {
                if (e.value instanceof StringValue) {
                    setCustomContent(new PGroup(((StringValue) e.value).value));
                } else if (e.value instanceof PGroup) {
                    setCustomContent((PGroup) e.value);
                }

                e.key = isVisible();

                GameMain.stateCode = 19;
                return;
            }
        }

        // Layout
        if (e.type == ActionCodes.ACTION_ALL) {
            // Height comes from the bar image's height when the bar is aligned to the vertical
            // start, otherwise from alignment; 10 is used when the image is missing or not a named
            // image.
            width3 = alignedWidthOf(e);

            int combinedHeight;
            if (isVerticalStart()) {
                combinedHeight = 0;
                if (image instanceof NamedSize) {
                    DecodedImage imaginary = ResourceCache.instance.getImage(((NamedSize)image).name, true);
                    if (imaginary == null) {
                        combinedHeight = 10;
                        Log.e("err", "ProgressBar. Not found image. img=" + ((NamedSize)image).name);
                    } else {
                        combinedHeight += imaginary.getY();
                    }
                } else {
                    combinedHeight += 10;
                }
            } else {
                combinedHeight = alignedHeightOf(e);
            }

            // A zero height, such as from an image with no height, falls back to 29 before the
            // content height is added.
            if (combinedHeight == 0) {
                combinedHeight = 29;
            }
            combinedHeight += (isVisible() != null ? isVisible().height4 : 0);

            // Floor of 3.3% of the shorter screen side, truncated: on a 1080 by 1920 screen it is
            // 35, which overrides the 29 floor.
            int finalMinHeight = (int) (
                    Math.min(GameMain.instance.screenWidth, GameMain.instance.screenHeight)
                            * 0.033F);

            if (!indeterminate && (combinedHeight < 29)) {
                combinedHeight = 29;
            }

            if (combinedHeight < finalMinHeight) {
                combinedHeight = finalMinHeight;
            }

            height4 = combinedHeight;
            return;
        }

        // Paint
        if (e.type == ActionCodes.ACTION_PAINT) {
            if (e.value instanceof ClipCanvas) {
                timer.recordLap();
                // Detect dynamic progress bar
                if (duration < 0) {
                    // Sliding mode resizes itself on each paint from the current width: with
                    // width3 106 and padding 3 the inner width is 100, offset 25 and duration
                    // -1200, so progress runs 0 to 1200 and the segment's left edge, progress /
                    // 16, moves from 0 to 75.
                    offset = (width3 - padding - padding) / 4;
                    duration = -(width3 - padding - padding - offset) * 16;
                }
                e.view.screen.drawElementInView(image, this);
                if (duration >= 0) {
                    if (bouncing) {
                        // Progress grows by the elapsed lap time and stops at the maximum; it does
                        // not wrap around.
                        setProgress(getSmileyOverride() + timer.getLastLap());
                        if (getSmileyOverride() > duration) {
                            setProgress((int) duration);
                        }
                    }
                    // Fill width is the inner width times progress over duration: inner 100,
                    // progress 300 and duration 1200 give 25 pixels.
                    e.view.screen.drawElementAt(fillImage,
                        left2 + padding,
                        top2 + padding,
                        (int) ((width3 - padding - padding) * getSmileyOverride() / duration),
                        height4 - padding - padding);
                    if (isEnabled() != -1) {
                        // The secondary fill is drawn after the main fill, so it covers it where
                        // they overlap.
                        e.view.screen.drawElementAt(secondaryImage,
                            left2 + padding,
                            top2 + padding,
                            (int) ((width3 - padding - padding) * isEnabled() / duration),
                            height4 - padding - padding);
                    }
                } else {
                    if (bouncing) {
                        // Ping-pongs between 0 and -duration, clamping at each end and then
                        // flipping direction.
                        if (forward) {
                            setProgress(getSmileyOverride() + timer.getLastLap());
                            if (getSmileyOverride() > -duration) {
                                setProgress((int) -duration);
                                forward = false;
                            }
                        } else {
                            setProgress(getSmileyOverride() - timer.getLastLap());
                            if (getSmileyOverride() < 0) {
                                setProgress(0);
                                forward = true;
                            }
                        }
                    }
                    e.view.screen.drawElementAt(fillImage,
                        (int) (left2 + padding + getSmileyOverride() / 16),
                        top2 + padding,
                        offset, height4 - padding - padding);
                    if (isEnabled() != -1) {
                        e.view.screen.drawElementAt(secondaryImage,
                            (int) (left2 + padding + isEnabled() / 16),
                            top2 + padding,
                            offset, height4 - padding - padding);
                    }
                }
                if (isVisible() != null) {
                    // Centres the content vertically within the bar height before it is drawn over
                    // the bar.
                    isVisible().top2 = (height4 - isVisible().height4) / 2;
                    drawState(e);
                }
            }
        }
    }

    @Override
    public void readFields(VersionedReader in) throws IOException {
        // Base fields: none before version 27, the older base layout up to 63, the full widget
        // fields from 64.
        if (in.version < 64) {
            if (in.version >= 27) {
                super.readBase(in);
            }
        } else {
            super.readFields(in);
        }

        bouncing = in.readBoolean();
        setProgress(in.readInt());
        duration = in.readInt();

        // Versions 41 to 44 store content as a text string, and a non-empty one is rebuilt into a
        // horizontally filling group; from 45 a presence flag precedes the group's own fields.
        if (in.version >= 41) {
            if (in.version < 45) {
                String img = in.readString();
                if (!"".equals(img)) {
                    PGroup group = new PGroup();
                    group.fillHorizontal();
                    group.setTextStyled(img);
                    setCustomContent(group);
                }
            } else {
                if (in.readBoolean()) {
                    // The new group is set first so isVisible returns it, whether it lives on the
                    // instance or in the shared map, before its fields are read.
                    setCustomContent(new PGroup());
                    isVisible().readFields(in);
                }
            }
            padding = in.readInt();
            // Images are stored as indices into the stream's background table.
            image = in.getBackground(in.readVarInt());
            fillImage = in.getBackground(in.readVarInt());
        }

        // Version 75 and later store padding a second time, and this later value replaces the one
        // read above.
        if (in.version >= 75) {
            padding = in.readInt();
            setSecondaryProgress(in.readInt());
            secondaryImage = in.getBackground(in.readVarInt());
        }
    }

    @Override
    public void writeFields(VersionedWriter out) throws IOException {
        // Must write exactly what readFields reads for the same version, in the same order, or
        // every later field in the stream is misread.
        if (out.version < 64) {
            if (out.version >= 27) {
                super.writeBase(out);
            }
        } else {
            super.writeFields(out);
        }

        out.writeBoolean(bouncing);
        // For named bars the stored progress comes from the shared map, not from the progress
        // field.
        out.writeInt((int) getSmileyOverride());
        out.writeInt((int) duration);

        if (out.version >= 41) {
            if (out.version < 45) {
                if (isVisible() == null) {
                    out.writeString(null);
                } else {
                    out.writeString(isVisible().getText());
                }
            } else {
                if (isVisible() != null) {
                    out.writeBoolean(true);
                    isVisible().writeFields(out);
                } else {
                    out.writeBoolean(false);
                }
            }
            out.writeInt(padding);
            out.writeVarInt(out.addBackground(image));
            out.writeVarInt(out.addBackground(fillImage));
        }

        if (out.version >= 75) {
            out.writeInt(padding);
            out.writeInt((int) isEnabled());
            out.writeVarInt(out.addBackground(secondaryImage));
        }
    }

    @Override
    public String toString() {
        return "CLASS{33}";
    }
}
