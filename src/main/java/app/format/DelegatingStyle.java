/*
 * Forms the inner links of a style chain: each instance holds a base style and forwards apply, the
 * current-link and applicability checks and link lookup to it, so subclasses override only what
 * they change. Serialization writes the base with its type tag, so nested chains are stored
 * recursively, outermost first.
 */
package app.format;

import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;
import app.expr.eval.Element2;
import app.style.FormatResolver;

import java.io.IOException;

public abstract class DelegatingStyle extends Style {
    /**
     * Must be non-null before any forwarding call or write; only equals and hashCode handle null.
     */
    public Style base;

    @Override
    public void apply(Element2 format) {
        this.base.apply(format);
    }

    @Override
    public boolean isCurrent() {
        return this.base.isCurrent();
    }

    @Override
    public boolean isApplicable(boolean allowLinks) {
        return this.base.isApplicable(allowLinks);
    }

    @Override
    public LinkStyle resolveLink(FormatResolver resolver) {
        return this.base.resolveLink(resolver);
    }

    @Override
    public void readBody(VersionedReader reader) throws IOException {
        this.base = Style.readStyle(reader);
    }

    @Override
    public void writeBody(VersionedWriter writer) throws IOException {
        this.base.writeWithType(writer);
    }

    @Override
    public boolean equals(Object obj) {
        boolean z = false;
        if (obj != null && getClass() == obj.getClass()) {
            DelegatingStyle other = (DelegatingStyle) obj;
            // The same-reference test covers two null bases; otherwise the base's own equals
            // decides.
            if (this.base == other.base || (this.base != null && this.base.equals(other.base))) {
                z = true;
            }
        }
        return z;
    }

    @Override
    public int hashCode() {
        return this.base != null ? this.base.hashCode() : 16777215;
    }

    @Override
    public String toString() {
        return "FA_MainChange[fc=" + this.base.toString() + "]";
    }
}
