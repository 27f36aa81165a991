/*
 * Wraps a base style and overrides only the alignment byte of the format the base resolves to,
 * while every other query passes through the delegating parent to the base. The alignment is
 * written after the base and read back in that same order.
 */
package app.format;

import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;
import app.style.FormatResolver;

import java.io.IOException;

public class AlignStyle extends DelegatingStyle {
    public byte align;

    protected AlignStyle() {}

    public AlignStyle(byte align) {
        // Without an explicit base the style builds on StandardFormat.PRESET_1.
        this.base = StandardFormat.PRESET_1;
        this.align = align;
    }

    public AlignStyle(byte align, Style base) {
        this.base = base;
        this.align = align;
    }

    @Override
    public SimpleFormat resolve(FormatResolver resolver) {
        SimpleFormat format = new SimpleFormat(this.base.resolve(resolver));
        format.align = this.align;
        return format;
    }

    @Override
    public Style copy() {
        return new AlignStyle(this.align, this.base.copy());
    }

    @Override
    public void readBody(VersionedReader reader) throws IOException {
        super.readBody(reader);
        this.align = reader.readByte();
    }

    @Override
    public void writeBody(VersionedWriter writer) throws IOException {
        super.writeBody(writer);
        writer.writeByte(this.align);
    }

    @Override
    public boolean equals(Object obj) {
        // Checks class and alignment first, then defers to the parent for base equality.
        return obj == null ? false : getClass() != obj.getClass() ? false : this.align != ((AlignStyle) obj).align ? false : super.equals(obj);
    }

    @Override
    public int hashCode() {
        // Bitwise AND keeps only bits present in both, so align 2 with a base hash of 7 gives 2.
        return this.align & this.base.hashCode();
    }

    @Override
    public String toString() {
        return "F_ChangeAlign[iAlign=" + this.align + " super=" + super.toString() + "]";
    }
}
