/*
 * A page group that can take its title and body size from a markup asset, keep its softkeys and
 * store page flags. parseLink opens the asset, and parseDocument scans tags up to the body tag: it
 * takes the title text and turns fractional width and height attributes into percentages.
 * handleEvent passes STFRAM to the right softkey first, then lets the group handle the event. For
 * events addressed to this page it records CLOSE and replaces a softkey from a MENUDN or MENUUP
 * payload. readFields and writeFields share a two-byte marker, a field order and one version-gated
 * flag.
 */
package app.ui.widget2;

import Platform.AssetStreams;
import app.codec.DebugUtil;
import app.codec2.TagParser;
import app.codec2.Tokenizer;
import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;
import app.event.ActionCodes;
import app.event.EventListener;
import app.expr.eval.Element2;
import app.expr.eval.Flagged;
import app.expr.eval.ObjectCodec;
import app.format.StandardFormat;
import app.serial.Stateful;
import app.serial.Widget;
import app.ui.style.ComponentStyle;

import java.io.IOException;
import java.io.InputStream;

/**
 * Страница разметки.
 *
 */
public class MarkupPage extends PGroup implements Flagged,EventListener, Stateful
{
    /**
     * Text taken from the title tag; null until it is parsed or read.
     */
    public String		title;
    public boolean		fullscreen;
    public boolean		highlighted;
    public Widget	leftSoftkey;
    public Widget	rightSoftkey;
    /**
     * Stored only when the stream version is 29 or higher.
     */
    private boolean autoFit;
    private boolean closed;

    public MarkupPage()
    {
        super(StandardFormat.PRESET_1);
        title=null;
        fullscreen=false;
        highlighted=false;
        fillHorizontal();
        setTop(1);
        setHeight(3);
        autoFit=false;
    }

    private void parseDocument(Tokenizer p)
    {
        try
        {
            TagParser tagParser= new TagParser();
            // Each parseTag call advances the tokenizer; the loop ends when it returns false or
            // just after the body tag.
            while(tagParser.parseTag(p))
            {
                if(!tagParser.isText)
                {
                    if(tagParser.isTagName("title"))
                        title=p.readUntil('<');
                    else if(tagParser.isTagName("body"))
                    {
                        if(tagParser.findAttribute("width"))
                            setHorizontalPercent((int)(100* Float.parseFloat(tagParser.getLastValue())));
                        if(tagParser.findAttribute("height"))
                            setVerticalPercent((int)(100* Float.parseFloat(tagParser.getLastValue())));
                        // Nothing after the opening body tag is scanned.
                        break;
                    }
                }
            }
        }
        catch (Exception ex)
        {
            // Parse errors are logged, not thrown, so a bad file keeps whatever title and size
            // were set before the error.
            DebugUtil.logError(this,ex);
        }
    }

    @Override
    public void parseLink(String link) throws IOException {
        // The link resolves from the asset root, since a slash is put in front of it.
        InputStream inputStream= AssetStreams.openStream("/"+link);
        parseDocument(new Tokenizer(inputStream));
        inputStream.close();
    }

    public void setStickyBottom(boolean value)
    {
        autoFit=value;
    }

    @Override
    public void handleEvent(Element2 e)
    {
        // The right softkey sees STFRAM before the group does.
        if(e.type== ActionCodes.ACTION_STFRAM&&rightSoftkey!=null)
            rightSoftkey.handleEvent(e);
        super.handleEvent(e);

        // Acts only on events addressed by this page's nameCode or by the this-code.
        if((e.code==nameCode)||(e.code==ActionCodes.ACTION_UNDERSCORE_THIS))
        {
            // Nothing in this class resets the closed flag.
            if(e.type== ActionCodes.ACTION_CLOSE)
                closed=true;
            if(e.type== ActionCodes.ACTION_MENUDN)
            {
                // A ComponentStyle payload replaces the softkey, and the key then carries the
                // softkey in effect, so a sender without a payload gets the current one back.
                if(e.value instanceof ComponentStyle)
                    leftSoftkey=(ComponentStyle)e.value;
                e.key=leftSoftkey;
            }
            if(e.type== ActionCodes.ACTION_MENUUP)
            {
                if(e.value instanceof ComponentStyle)
                    rightSoftkey=(ComponentStyle)e.value;
                e.key=rightSoftkey;
            }
        }
    }

    @Override
    public void readFields(VersionedReader in) throws IOException
    {
        // The second marker byte is read only if the first matches; on a mismatch nothing more is
        // read, not even the group's own fields.
        if((in.readByte()== 93)&&(in.readByte()==0))
        {
            highlighted=in.readBoolean();
            // This version gate must match the one in writeFields, or every later field shifts.
            if(in.version>=29) autoFit=in.readBoolean();
            leftSoftkey=(Widget) ObjectCodec.read(in);
            rightSoftkey=(Widget) ObjectCodec.read(in);
            fullscreen=in.readBoolean();
            title=in.readString();
            // The group's fields come after this page's own fields, the reverse of the widget
            // classes beside it.
            super.readFields(in);
        }
    }

    @Override
    public void writeFields(VersionedWriter out) throws IOException
    {
        // The marker that readFields checks before it reads anything else.
        out.writeByte(93);
        out.writeByte(0);
        out.writeBoolean(highlighted);
        if(out.version>=29) out.writeBoolean(autoFit);
        ObjectCodec.write(out,leftSoftkey);
        ObjectCodec.write(out,rightSoftkey);
        out.writeBoolean(fullscreen);
        out.writeString(title);
        super.writeFields(out);
    }

    /**
     * Reports the flag set by setStickyBottom.
     */
    public boolean getSmileyOverride()	{
        return autoFit;
    }

    /**
     * Set once the page has been sent CLOSE; a canvas showing a closed page no longer counts as
     * open.
     */
    public boolean isClosed() {
        return closed;
    }

    /**
     * The highlighted flag set here is what isEnabled reports.
     */
    public void setActive(boolean active) {
        highlighted=active;
    }

    /**
     * A full-screen page replaces the page before it through the screen transition; an inline
     * page takes its place at once.
     */
    public boolean hasTransition() {
        return fullscreen;
    }

    /**
     * A page that is not full-screen leaves its background to the window that shows it.
     */
    public boolean isSuspended() {
        return !fullscreen;
    }

    @Override
    public boolean isEnabled() {
        return highlighted;
    }

    @Override
    public boolean isVisible() {
        // Visibility is the fullscreen flag, so an inline page reports that it is not visible.
        return fullscreen;
    }
}
