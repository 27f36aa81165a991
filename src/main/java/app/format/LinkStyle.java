/*
 * Marks text as a link: it resolves to a fixed link format, reports whether its link matches the
 * one shared current link, and on apply raises an event carrying the link text to the element's
 * parent. The static currentLink is set by activate, cleared by clearCurrentLink and read by every
 * instance, so activating one link changes how all matching links resolve. The link string is
 * written after the base style.
 */
package app.format;

import Platform.Browser.C_Canvas;
import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;
import app.event.ActionCodes;
import app.expr.eval.Element2;
import app.expr.value.StringValue;
import app.game.GameMain;
import app.style.FormatResolver;

import java.io.IOException;

public class LinkStyle extends DelegatingStyle {
    /**
     * Shared by all instances; null means no link is active.
     */
    public static String currentLink;
    public String link = null;

    protected LinkStyle() {}

    public LinkStyle(Style base, String link) {
        this.base = base;
        this.link = link;
    }

    public static void clearCurrentLink() {
        currentLink = null;
    }

    @Override
    public SimpleFormat resolve(FormatResolver resolver) {
        // Link text ignores its base: PRESET_12 normally, PRESET_13 when this link is current and
        // a pointer is down. A null link throws only while currentLink is set.
        SimpleFormat format = StandardFormat.PRESET_12.resolve(resolver);
        return currentLink != null && this.link.equalsIgnoreCase(currentLink) && C_Canvas.listenerActive ? StandardFormat.PRESET_13.resolve(resolver) : format;
    }

    @Override
    public void apply(Element2 format) {
        // Calls the game's pressY first, then builds a new event from the given one with the link
        // wrapped in a StringValue and sends it to that element's parent.
        GameMain.instance.pressY();
        format.parent.handleEvent(new Element2(format, ActionCodes.ACTION_UNDERSCORE_THIS, ActionCodes.ACTION_SETDIR, new StringValue(this.link)));
    }

    @Override
    public boolean isCurrent() {
        // Matching ignores case, so "Home" is current while currentLink is "HOME"; a null on
        // either side is never current.
        return (this.link == null || currentLink == null || !this.link.equalsIgnoreCase(currentLink)) ? false : true;
    }

    @Override
    public boolean isApplicable(boolean allowLinks) {
        // A style applies only when it has a link, and a current link only when allowLinks is
        // true.
        return this.link != null && (allowLinks || !isCurrent());
    }

    @Override
    public Style copy() {
        return new LinkStyle(this.base.copy(), this.link);
    }

    @Override
    public LinkStyle resolveLink(FormatResolver resolver) {
        // Delegating styles forward resolveLink inward, so the first LinkStyle met in a chain
        // answers.
        return this;
    }

    @Override
    public void readBody(VersionedReader reader) throws IOException {
        super.readBody(reader);
        this.link = reader.readString();
    }

    @Override
    public void writeBody(VersionedWriter writer) throws IOException {
        super.writeBody(writer);
        writer.writeString(this.link);
    }

    public void activate() {
        currentLink = this.link;
    }

    @Override
    public boolean equals(Object obj) {
        boolean z = false;
        if (!(obj == null || getClass() != obj.getClass())) {
            LinkStyle other = (LinkStyle) obj;
            if ((this.link == null ? other.link == null : this.link.equals(other.link)) && (currentLink == null ? currentLink == null : currentLink.equals(currentLink))) {
                z = true;
            }
        }
        return z;
    }

    @Override
    public int hashCode() {
        int hashCode = 0;
        if (this.link != null) {
            hashCode = 0 ^ this.link.hashCode();
        }
        // The hash depends only on this style's link, so it stays stable while the active link
        // changes.
        return hashCode;
    }

    @Override
    public String toString() {
        return "F_LinkText[sLink=" + this.link + " super=" + super.toString() + "]";
    }
}
