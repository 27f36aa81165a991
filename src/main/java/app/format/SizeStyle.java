package app.format;

import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;
import app.style.FormatResolver;

import java.io.IOException;

/**
 * Overrides the scale on top of the resolved base format.
 */
public class SizeStyle extends DelegatingStyle {
    public float size;

    protected SizeStyle() {}

    public SizeStyle(float size, Style base) {
        this.base = base;
        this.size = size;
    }

    @Override
    public SimpleFormat resolve(FormatResolver resolver) {
        SimpleFormat format = new SimpleFormat(this.base.resolve(resolver));
        format.scale = this.size;
        return format;
    }

    @Override
    public Style copy() {
        return new SizeStyle(this.size, this.base.copy());
    }

    @Override
    public void readBody(VersionedReader reader) throws IOException {
        super.readBody(reader);
        this.size = reader.readFloat();
    }

    @Override
    public void writeBody(VersionedWriter writer) throws IOException {
        super.writeBody(writer);
        writer.writeFloat(this.size);
    }

    @Override
    public boolean equals(Object obj) {
        return obj == null ? false : getClass() != obj.getClass() ? false : this.size != ((SizeStyle) obj).size ? false : super.equals(obj);
    }

    @Override
    public int hashCode() {
        // Size is scaled to thousandths for hashing, so sizes 1.0001 and 1.0 hash alike; equality
        // still compares the exact float.
        return ((int) (1000.0f * this.size)) ^ this.base.hashCode();
    }

    @Override
    public String toString() {
        return "F_ChangeSize[size=" + this.size + " super=" + super.toString() + "]";
    }
}
