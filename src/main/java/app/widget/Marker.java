/*
 * Writes a one-byte value that the widget also reports as its width, with a height of zero. The
 * byte defaults to 15 and is read and written only for stream version 17 and later.
 */
package app.widget;

import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;
import app.format.StandardFormat;
import app.format.Style;
import app.serial.Widget;

import java.io.IOException;

public class Marker extends Widget {
    /**
     * Returned directly as the width. Because it is a signed byte, a stored value above 127 reads
     * back as a negative width.
     */
    byte flags = (byte)0xf;

    public Marker() {
        this(StandardFormat.PRESET_1);
    }

    public Marker(Style cFontAndColor) {
        super(cFontAndColor);
    }

    @Override
    public int getWidth() {
        return flags;
    }

    @Override
    public void setWidth2(int cWidth) {
    }

    @Override
    public int getHeight() {
        return 0;
    }

    @Override
    public void setHeight2(int cHeight) {
    }

    @Override
    public void readFields(VersionedReader buffer)
            throws IOException {
        // Streams older than 17 do not contain the byte, so the default of 15 is kept.
        if (buffer.version >= 17)
            flags = buffer.readByte();
    }

    @Override
    public void writeFields(VersionedWriter buffer)
            throws IOException {
        if (buffer.version >= 17)
            buffer.writeByte(flags);
    }

    @Override
    public String toString() {
        return "CLASS{39}";
    }
}
