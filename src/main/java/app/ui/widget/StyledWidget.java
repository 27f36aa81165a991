package app.ui.widget;

import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;
import app.event.ActionCodes;
import app.expr.eval.Element2;
import app.expr.eval.ObjectCodec;
import app.format.Style;
import app.layout.SizeRule;
import app.proto.ChannelSet;
import app.proto.Executable;
import app.proto.ScriptBlock;

import java.io.IOException;

/**
 A toggle button that switches between an on and an off set of images and
 scripts.
*/
public class StyledWidget extends ToggleWidget {
    /**
      Tells whether this toggle button is on or off.
    */
    boolean stateOn = true;
    /**
      The script used while this toggle button is on.
    */
    Executable onOverlay = null;
    /**
      The script used while this toggle button is off.
    */
    Executable offOverlay = null;
    /* The images used for this widget */
    private SizeRule normalImage2;
    private SizeRule pressedImage2;
    private SizeRule disabledImage;
    /**
      The pressed and hover image used in the off state.
    */
    private SizeRule hoverImage2;
    private boolean enabled = true;
    /** Creates a toggle button with the default style.
     */
    public StyledWidget() {
    }
    /**
     @param style The style for this object to use.
     */
    public StyledWidget(Style style) {
        super(style);
    }

    /** Applies the on-state or off-state images and script to this widget.
    */
    private void applyImages() {
        // Copies the state's images and script into the fields ToggleWidget paints and runs; each
        // setter calls this so they stay in sync.
        if (stateOn) {
            normalImage = isEnabled();
            // One image serves as both pressed and hover for the current state.
            pressedImage = hoverImage = isVisible();
            script = getOnOverlay();
        } else {
            normalImage = getLimit();
            pressedImage = hoverImage = getHoverImage();
            script = getOffOverlay();
        }
    }
    /**
      Sets the normal image used in the on state.
    */
    public StyledWidget addChild(SizeRule image) {
        normalImage2 = image;
        applyImages();
        return this;
    }
        /**
          Sets the script used while this widget is on.
        */
    public StyledWidget setOnOverlay(Executable onOverlay) {
        this.onOverlay = onOverlay;
        applyImages();
        return this;
    }
    /**
    Sets the pressed and hover image used in the on state.
     */
    public StyledWidget addChildDefault(SizeRule image) {
        pressedImage2 = image;
        applyImages();
        return this;
    }
    /**
      Sets the script used while this widget is off.
    */
    public StyledWidget setOffOverlay(Executable offOverlay) {
        this.offOverlay = offOverlay;
        applyImages();
        return this;
    }

    /** Sets the normal image used in the off state.
    */
    public StyledWidget setDisabledImage(SizeRule image) {
        disabledImage = image;
        applyImages();
        return this;
    }

    /**
     Sets the pressed and hover image used in the off state.
    */
    public StyledWidget setHoverImage(SizeRule image) {
        hoverImage2 = image;
        applyImages();
        return this;
    }
        /**
      @return The normal image used in the on state.
    */
    public SizeRule isEnabled(){
        return normalImage2;
    }
    /**
      @return The pressed and hover image used in the on state.
    */
    public SizeRule isVisible() {
        return pressedImage2;
    }
    /**
      @return The normal image used in the off state.
    */
    public SizeRule getLimit() {
        return disabledImage;
    }
    /**
      @return The pressed and hover image used in the off state.
    */
    public SizeRule getHoverImage() {
        return hoverImage2;
    }
    /**
      @return The script used while this widget is on.
    */
    public Executable getOnOverlay() {
        return onOverlay;
    }
    /** @return The script used while this widget is off.
    */
    public Executable getOffOverlay() {
        return offOverlay;
    }
    /** @return true if a click may switch this button from off to on.
    */
    public boolean isEnabled3() {
        return enabled;
    }
    @Override
    public void handleEvent(Element2 event) {
        // Same bounds check as the parent, so clicks outside do not toggle.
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
        super.handleEvent(event);
        if (event.code == nameCode || event.code == ActionCodes.ACTION_UNDERSCORE_THIS || event.code == ActionCodes.ACTION_UNDERSCORE_ALL) {
            // Forces the on state, also when addressed to all widgets.
            if (event.type == ActionCodes.ACTION_RESB2S) {
                stateOn = true;
                applyImages();
            }
        }
        if (event.type == ActionCodes.ACTION_MCLICK) {
            // A disabled button can still be switched off but never back on.
            if(!ScriptBlock.isRecentlyRun() && (isEnabled3() || stateOn)) {
                stateOn = !stateOn;
                applyImages();
            }
        }
    }

    /**{@inheritDoc}*/
    public void readFields(VersionedReader in)
        throws IOException
    {
        super.readFields(in);
        // Each setter reapplies images, and applyImages at the end settles on the final stateOn.
        addChild((SizeRule) ObjectCodec.read(in));
        addChildDefault((SizeRule) ObjectCodec.read(in));
        setDisabledImage((SizeRule) ObjectCodec.read(in));
        setHoverImage((SizeRule) ObjectCodec.read(in));
        byte onOffState = in.readByte();
        // Bit 1 marks an on script and bit 2 an off script, matching writeFields.
        if ((onOffState & 1) > 0) {
            setOnOverlay(new ChannelSet());
            ((ChannelSet) getOnOverlay()).readFields(in);
        }
        if ((onOffState & 2) > 0) {
            setOffOverlay(new ChannelSet());
            ((ChannelSet) getOffOverlay()).readFields(in);
        }
        enabled = in.readBoolean();
        // Streams before version 50 keep stateOn at its current value, true by default.
        if (in.version >= 50) {
            stateOn = in.readBoolean();
        }
        applyImages();
    }
    /**{@inheritDoc}*/
    public void writeFields(VersionedWriter out)
        throws IOException {
        super.writeFields(out);
        ObjectCodec.write(out, isEnabled());
        ObjectCodec.write(out, isVisible());
        ObjectCodec.write(out, getLimit());
        ObjectCodec.write(out, getHoverImage());
        byte onOffState = 0;
        // Only ChannelSet scripts are saved; other Executable types are lost on write.
        if (getOnOverlay() != null && getOnOverlay() instanceof ChannelSet)
            onOffState += 1;
        if (getOffOverlay() != null && getOffOverlay() instanceof ChannelSet)
            onOffState += 0x2;
        out.writeByte(onOffState);
        if (getOnOverlay() != null && getOnOverlay() instanceof ChannelSet)
            ((ChannelSet) getOnOverlay()).writeFields(out);
        if (getOffOverlay() != null && getOffOverlay() instanceof ChannelSet)
            ((ChannelSet) getOffOverlay()).writeFields(out);
        out.writeBoolean(enabled);
        if (out.version >= 50) {
            out.writeBoolean(stateOn);
        }
    }
}
