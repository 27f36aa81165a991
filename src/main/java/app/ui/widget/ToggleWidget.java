package app.ui.widget;

import Platform.Browser.C_Canvas;

import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;
import app.event.ActionCodes;
import app.expr.eval.Element2;
import app.expr.eval.ObjectCodec;
import app.format.StandardFormat;
import app.format.Style;
import app.layout.PresetSize;
import app.layout.SizeRule;
import app.proto.Executable;
import app.proto.ScriptBlock;
import app.resourcecache.ResourceCache;
import app.ui.widget2.PGroup;

import java.io.IOException;

/**
 * A button that swaps its background among normal, pressed and hover images and animates a corner
 * radius while pressed.
 */
public class ToggleWidget extends PGroup {
    /**
      Image shown normally.
    */
    public SizeRule normalImage;
    /**
      Image shown while {@link #pressed} is set.
     */
    public SizeRule pressedImage;
    /**
      Image shown while {@link #hovered} is also set.
    */
    public SizeRule hoverImage;
    /**
      Set by a mouse-on event and cleared after each paint.
    */
    boolean pressed = false;
    /**
      Set by a mouse-down event and cleared by mouse-up.
    */
    boolean hovered = false;
    /**
      Tells whether the UI elements involved in this button's operation are
      animated.
    */
    private boolean animated = true;
    /** X position of this widget recorded at the last paint. */
    public int touchX = 0;

    /** Y position of this widget recorded at the last paint. */
    public int touchY = 0;


    public ToggleWidget(){
        this(StandardFormat.PRESET_62);
    }
    /**
     @param style The style object to associate with this widget.
     */
    public ToggleWidget(Style style) {
        super(style);
        consumeEvents = true;
        setBounds(17, 17, 3, 2);
        defaultStyle = StandardFormat.PRESET_55;
        normalImage = PresetSize.preset16;
        pressedImage = PresetSize.preset17;
        hoverImage = PresetSize.preset18;
        background = normalImage;
    }


    /**
     @param text The text to display in this widget's label.
     @param onClick The script to run when this button is clicked.
     */
    public ToggleWidget(String text,
                            Executable onClick) {
        this();
        this.script = onClick;
        setText(text);
    }
    /*
      Asks the resource cache for this button's images.
     */
    private void isEnabled() {
        if (normalImage != null) ResourceCache.isImageLoaded(normalImage);
        if (hoverImage != null) ResourceCache.isImageLoaded(hoverImage);
        if (pressedImage != null && !C_Canvas.isIntroActive()) ResourceCache.isImageLoaded(pressedImage);
    }

    /** Tells whether the UI elements involved in this button's operation are
     * animated.
     @param animations If true, the UI elements involved in this button's
     operation will be animated.
     */
    public void setStickyBottom(boolean animations) {
        animated = animations;
    }
    /**{@inheritDoc}*/
    @Override
    public void handleEvent(Element2 event) {

        // Positional events outside the widget bounds are dropped before any state changes.
        if (event.code == ActionCodes.ACTION_UNDERSCORE_MOS)
        {
            int x = event.getAvailableWidth();
            if (x < left2
               || x > left2 + getWidth())
            {
                return;
            }
            // Adds the scroll offset so the hit test matches what is shown on screen.
            int y = event.getAvailableHeight() + getScrollDelta();
            if (y < top2
               || y > top2 + getHeight())
            {
                return;
            }
        }
        if (event.code == nameCode || event.code == ActionCodes.ACTION_UNDERSCORE_THIS){
            if (event.type == ActionCodes.ACTION_BIMG1){
                normalImage = (SizeRule) event.value;
            }
            if (event.type == ActionCodes.ACTION_BIMG2){
                pressedImage = (SizeRule) event.value;
            }
            if (event.type == ActionCodes.ACTION_BIMG3){
                hoverImage = (SizeRule) event.value;
            }
        }
        if (event.code == ActionCodes.ACTION_UNDERSCORE_MOS)
        {
            int x = event.getAvailableWidth();
            if (x < left2
               || x > left2 + getWidth())
            {
                return;
            }
            int y = event.getAvailableHeight() + getScrollDelta();
            if (y < top2
               || y > top2 + getHeight())
            {
                return;
            }
        }
        if(event.type == ActionCodes.ACTION_MON){
            pressed = true;
        } else if (event.type == ActionCodes.ACTION_MDOWN){
            // Presses arriving right after a script run are ignored.
            if(!ScriptBlock.isRecentlyRun()){
                pressTime = System.currentTimeMillis();
                hovered = true;
            }
        } else if (event.type == ActionCodes.ACTION_MUP){
            hovered = false;
        } else if (event.type == ActionCodes.ACTION_PAINT){
            touchX = event.getX()+left2;
            touchY = event.getY()+top2;
            background = normalImage;
            long curTime = System.currentTimeMillis();
            // The global flag gates all press visuals; when off, the widget always paints as
            // released.
            if(pressed && animationsEnabled){
                if(animated){
                    // Radius grows by elapsed ms over 20 and is capped at a tenth of the height.
                    cornerRadius += (curTime-pressTime)/20F;
                    if(cornerRadius>height4/10){
                        cornerRadius = height4/10;
                    }
                }
                // The pressed image is not shown while the intro is active.
                if(!C_Canvas.isIntroActive()){
                    background = pressedImage;
                }
                if(hovered)
                {
                    background = hoverImage;
                }
            } else {
                if(animated){
                    cornerRadius -= (curTime-pressTime)/20F;
                    if(cornerRadius<0F){
                        cornerRadius = 0F;
                    }
                }
                hovered = false;
            }
            // Resets the timer each paint so the next step uses only the time since this frame.
            pressTime = curTime;
            // pressed must be set again by a mouse-on event before each paint to stay active.
            pressed = false;
        }
        super.handleEvent(event);
    }
    /**{@inheritDoc}*/
    public void readFields(VersionedReader in)
            throws IOException
    {
        super.readFields(in);
        // The background follows normalImage right after loading.
        background = normalImage = (SizeRule) ObjectCodec.read(in);
        pressedImage = (SizeRule) ObjectCodec.read(in);
        hoverImage = (SizeRule) ObjectCodec.read(in);
        // Streams before version 48 keep the default animated value of true.
        if(in.version >= 48) {
            setStickyBottom(in.readBoolean());
        }
        isEnabled();
    }
    /**{@inheritDoc}*/
    public void writeFields(VersionedWriter out)
            throws IOException {
        super.writeFields(out);
        ObjectCodec.write(out, normalImage);
        ObjectCodec.write(out, pressedImage);
        ObjectCodec.write(out, hoverImage);
        if(out.version >= 48)
        {
            out.writeBoolean(isAnimated());
        }
    }
    /**{@inheritDoc}*/
    public boolean equals(Object obj) {
        boolean returnVal = false;
        if (obj == this) {
            returnVal = true;
        } else if (obj == null || getClass() != obj.getClass()
                || !super.equals(obj)) {
            //check superclass
            returnVal = false;
        } else {
            ToggleWidget widget = (ToggleWidget) obj;
            //check images for equality
            returnVal =
                   ((normalImage != null) ?
                        normalImage.equals(widget.normalImage) :
                        widget.normalImage == null)

                && (((pressedImage != null) ?
                        pressedImage.equals(widget.pressedImage) :
                        widget.pressedImage == null)
                && ((hoverImage != null) ?
                        hoverImage.equals(widget.hoverImage) :
                        widget.hoverImage == null))
                    ;
        }
        return returnVal;
    }
    /**{@inheritDoc}*/
    public String toString() {
        return "CLASS{31}";
    }
    /** Tells whether this button's press animation is on. */
    public boolean isAnimated() {
        return animated;
    }
    /** Time of the last press or paint, in milliseconds. */
    long pressTime = 0;
    public static boolean animationsEnabled = false;

}
