/*
 * Wraps a base style and replaces the text color of the format the base resolves to, leaving its
 * other properties as the base set them. The int color is written after the base style and read
 * back in the same order.
 */
package app.format;

import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;
import app.style.FormatResolver;

import java.io.IOException;

public class ColorStyle extends DelegatingStyle {
    public int color;

    protected ColorStyle() {}

    public ColorStyle(int color, Style base) {
        this.base = base;
        this.color = color;
    }

    @Override
    public SimpleFormat resolve(FormatResolver resolver) {
        SimpleFormat format = new SimpleFormat(this.base.resolve(resolver));
        format.colorText = this.color;
        return format;
    }

    @Override
    public Style copy() {
        return new ColorStyle(this.color, this.base.copy());
    }

    @Override
    public void readBody(VersionedReader reader) throws IOException {
        super.readBody(reader);
        this.color = reader.readInt();
    }

    @Override
    public void writeBody(VersionedWriter writer) throws IOException {
        super.writeBody(writer);
        writer.writeInt(this.color);
    }

    @Override
    public boolean equals(Object obj) {
        // Equal only with the same class, the same color and, through the parent, an equal base.
        return obj == null ? false : getClass() != obj.getClass() ? false : this.color != ((ColorStyle) obj).color ? false : super.equals(obj);
    }

    @Override
    public int hashCode() {
        // Color XOR base hash: color 5 over a base hash of 3 gives 6.
        return this.color ^ this.base.hashCode();
    }

    @Override
    public String toString() {
        return "F_ChangeColorText[iColor=" + this.color + " super=" + super.toString() + "]";
    }
}
