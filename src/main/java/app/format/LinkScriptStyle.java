/*
 * A link style whose apply hands the event to an attached script rather than dispatching the link
 * itself. Resolution, the current-link checks and link text come from LinkStyle, and the script is
 * stored after them as a ChannelSet.
 */
package app.format;

import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;
import app.expr.eval.Element2;
import app.proto.ChannelSet;
import app.proto.Executable;

import java.io.IOException;

public class LinkScriptStyle extends LinkStyle {
    public Executable script;

    /**
     * Package-private so Style.readStyle can build an empty instance before readBody fills it.
     */
    LinkScriptStyle() {}

    public LinkScriptStyle(Style base, String link, Executable script) {
        super(base, link);
        this.script = script;
    }

    @Override
    public void apply(Element2 format) {
        this.script.handleEvent(format);
    }

    @Override
    public Style copy() {
        // The base is deep-copied but the script object is shared with the copy.
        return new LinkScriptStyle(this.base.copy(), this.link, this.script);
    }

    @Override
    public void readBody(VersionedReader reader) throws IOException {
        super.readBody(reader);
        // Reading always yields a ChannelSet, and writeBody casts to one, so only ChannelSet
        // scripts can be written without a ClassCastException.
        this.script = new ChannelSet();
        ((ChannelSet) this.script).readFields(reader);
    }

    @Override
    public void writeBody(VersionedWriter writer) throws IOException {
        super.writeBody(writer);
        ((ChannelSet) this.script).writeFields(writer);
    }

    @Override
    public boolean equals(Object obj) {
        boolean z = false;
        if (!(obj == null || getClass() != obj.getClass())) {
            LinkScriptStyle other = (LinkScriptStyle) obj;
            // Link text is compared case-sensitively here, unlike the case-insensitive match used
            // for the current link.
            if ((this.link == null ? other.link == null : this.link.equals(other.link)) && ((currentLink == null ? currentLink == null : currentLink.equals(currentLink)) && (this.script == null ? other.script == null : this.script.equals(other.script)))) {
                z = true;
            }
        }
        return z;
    }

    @Override
    public int hashCode() {
        // Includes LinkStyle's hash, which depends only on the link, so it stays stable when the
        // active link changes.
        int hashCode = super.hashCode();
        return this.script != null ? hashCode ^ this.script.hashCode() : hashCode;
    }

    @Override
    public String toString() {
        return "F_LinkScript[sLink=" + this.link + " super=" + super.toString() + "]";
    }
}
