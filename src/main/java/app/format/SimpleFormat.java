/*
 * Holds a concrete set of text attributes (style flags, size, alignment, colours, scale, margins,
 * indent, border, spacing and font name) and serializes them in a layout gated by version.
 * readBody and writeBody mirror each other field for field. They pack the four flags, size and
 * alignment into one leading byte, and add later groups only when the stream version reaches 39,
 * 50 or 68. resolve must return a SimpleFormat, and this class meets that by returning itself.
 * Every constructor first lays down the same defaults, then overwrites them with its arguments,
 * and copy rebuilds through one of them before copying the rest.
 */
package app.format;

import java.io.IOException;

import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;
import app.expr.eval.Element2;
import app.style.FormatResolver;

public class SimpleFormat extends Style {

    /**
     * Flags are stored as bytes: writeBody and hashCode test them with > 0 and toString with != 0,
     * while constructors and readBody only ever store 0 or 1.
     */
    public byte bold;
    public byte italic;
    public byte underline;
    public byte pattern;
    /**
     * Only the low two bits of align and size survive a write and read, so values 0 to 3
     * round-trip; a size of 5 would come back as 1 and would also set the low alignment bit.
     */
    public byte align;
    public byte size;
    /**
     * Written and read as raw single bytes; constructors default top to 0 and bottom to 1 unless
     * the ten-argument forms supply them.
     */
    public byte top;
    public byte bottom;

    /**
     * Colours are kept as whole ints; every constructor sets colorBackground to 1 before any
     * argument can override it.
     */
    public int colorText;
    public int colorBackground;

    /**
     * Used by constructors without a font argument, and restored by readBody for streams older
     * than version 68.
     */
    public String fontName = "georgia.ttf";
    /**
     * Serialized only from version 39; hashCode folds it in as scale times one million truncated
     * to int, so 1.5 contributes 1500000.
     */
    public float scale = 1f;

    /**
     * spaceBefore, spaceAfter, both margins, indent and the two border fields are serialized only
     * from version 50.
     */
    public int spaceBefore = 1;
    public int spaceAfter = 1;

    public byte marginLeft;
    public byte marginRight;

    public int indent = 1;

    /**
     * Must be non-null whenever writeBody or hashCode runs, since both call methods on it.
     */
    public BorderStyle borderType = BorderStyle.NULL;
    public byte borderWidth = 5;

    /**
     * Result: no flags, background 1, top 0, bottom 1, indent 1, and every other field at its
     * initializer.
     */
    public SimpleFormat() {
        colorBackground = 1;

        bold = 0;
        italic = 0;
        underline = 0;
        pattern = 0;

        top = 0;
        bottom = 1;

        indent = 1;

        underline = 0;
        italic = 0;
        bold = 0;
    }

    /**
     * Copies every field that equals compares, so the result equals style whenever style is
     * exactly a SimpleFormat; style must be non-null.
     */
    public SimpleFormat(SimpleFormat style) {
        colorBackground = 1;

        bold = 0;
        italic = 0;
        underline = 0;
        pattern = 0;

        top = 0;
        bottom = 1;

        indent = 1;

        fontName = style.fontName;
        bold = style.bold;
        italic = style.italic;
        underline = style.underline;
        pattern = style.pattern;

        colorText = style.colorText;
        colorBackground = style.colorBackground;

        align = style.align;
        size = style.size;
        scale = style.scale;

        top = style.top;
        bottom = style.bottom;

        marginLeft = style.marginLeft;
        marginRight = style.marginRight;
        indent = style.indent;

        borderType = style.borderType;
        borderWidth = style.borderWidth;
        spaceBefore = style.spaceBefore;
        spaceAfter = style.spaceAfter;
    }

    /**
     * Booleans become 0 or 1 bytes and the background stays 1; an exception inside the try is
     * printed, and fields assigned before it keep their new values.
     */
    public SimpleFormat(String font, boolean bold, boolean italic, boolean underline, boolean pattern, int colorText, byte align, byte size) {
        colorBackground = 1;
        this.bold = 0;
        this.italic = 0;
        this.underline = 0;
        this.pattern = 0;

        top = 0;
        bottom = 1;

        indent = 1;
        this.underline = 0;
        this.italic = 0;
        this.bold = 0;

        try {
            setFontName(font);

            this.bold = bold ? (byte) 1 : (byte) 0;
            this.italic = italic ? (byte) 1 : (byte) 0;
            this.underline = underline ? (byte) 1 : (byte) 0;
            this.pattern = pattern ? (byte) 1 : (byte) 0;

            this.colorText = colorText;

            this.align = align;
            this.size = size;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes no font or pattern, so the font name keeps its default and pattern stays 0.
     */
    public SimpleFormat(boolean bold, boolean italic, boolean underline, int color, byte align, byte size) {
        colorBackground = 1;
        this.bold = 0;
        this.italic = 0;
        this.underline = 0;
        this.pattern = 0;

        top = 0;
        bottom = 1;

        indent = 1;

        this.bold = bold ? (byte) 1 : (byte) 0;
        this.italic = italic ? (byte) 1 : (byte) 0;
        this.underline = underline ? (byte) 1 : (byte) 0;
        colorText = color;
        this.align = align;
        this.size = size;
    }

    /**
     * Same as the eight-argument font form, but it also takes the background colour.
     */
    public SimpleFormat(String font, boolean bold, boolean italic, boolean underline, boolean pattern, int colorText, int colorBackground, byte align, byte size) {
        this.colorBackground = 1;
        this.bold = 0;
        this.italic = 0;
        this.underline = 0;
        this.pattern = 0;

        top = 0;
        bottom = 1;

        indent = 1;
        try {
            setFontName(font);

            this.bold = bold ? (byte) 1 : (byte) 0;
            this.italic = italic ? (byte) 1 : (byte) 0;
            this.underline = underline ? (byte) 1 : (byte) 0;
            this.pattern = pattern ? (byte) 1 : (byte) 0;

            this.colorText = colorText;
            this.colorBackground = colorBackground;

            this.align = align;
            this.size = size;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps the default font name and a background of 1.
     */
    public SimpleFormat(boolean bold, boolean italic, boolean underline, boolean pattern, int colorText, byte align, byte size) {
        colorBackground = 1;
        this.bold = 0;
        this.italic = 0;
        this.underline = 0;
        this.pattern = 0;

        top = 0;
        bottom = 1;

        indent = 1;

        this.bold = bold ? (byte) 1 : (byte) 0;
        this.italic = italic ? (byte) 1 : (byte) 0;
        this.underline = underline ? (byte) 1 : (byte) 0;
        this.pattern = pattern ? (byte) 1 : (byte) 0;

        this.colorText = colorText;
        this.align = align;
        this.size = size;
    }

    /**
     * The trailing top and bottom arguments replace the defaults 0 and 1.
     */
    public SimpleFormat(String font, boolean bold, boolean italic, boolean underline, boolean pattern, int colorText, byte align, byte size, byte top, byte bottom) {
        colorBackground = 1;
        this.bold = 0;
        this.italic = 0;
        this.underline = 0;
        this.pattern = 0;

        this.top = 0;
        this.bottom = 1;

        indent = 1;
        try {
            setFontName(font);

            this.bold = bold ? (byte) 1 : (byte) 0;
            this.italic = italic ? (byte) 1 : (byte) 0;
            this.underline = underline ? (byte) 1 : (byte) 0;
            this.pattern = pattern ? (byte) 1 : (byte) 0;

            this.colorText = colorText;

            this.align = align;
            this.size = size;
            this.top = top;
            this.bottom = bottom;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes the flags, both colours, top and bottom but no font; copy builds through this form.
     */
    public SimpleFormat(boolean bold, boolean italic, boolean underline, boolean pattern, int colorText, int colorBackground, byte align, byte size, byte top, byte bottom) {
        this.colorBackground = 1;
        this.bold = 0;
        this.italic = 0;
        this.underline = 0;
        this.pattern = 0;

        this.top = 0;
        this.bottom = 1;

        indent = 1;
        this.bold = bold ? (byte) 1 : (byte) 0;
        this.italic = italic ? (byte) 1 : (byte) 0;
        this.underline = underline ? (byte) 1 : (byte) 0;
        this.pattern = pattern ? (byte) 1 : (byte) 0;

        this.colorText = colorText;
        this.colorBackground = colorBackground;

        this.align = align;
        this.size = size;
        this.top = top;
        this.bottom = bottom;
    }

    /**
     * Already concrete, so the resolver is not consulted.
     */
    @Override
    public SimpleFormat resolve(FormatResolver view) {
        return this;
    }

    @Override
    public void apply(Element2 ve) {
    }

    /**
     * Stores font as given, null included; getFontName then returns null.
     */
    public void setFontName(String font) {
        try {
            fontName = font;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * isCurrent and isApplicable both report false whatever the input.
     */
    @Override
    public boolean isCurrent() {
        return false;
    }

    @Override
    public boolean isApplicable(boolean current) {
        return false;
    }

    /**
     * Goes through the ten-argument constructor, which turns each flag into 0 or 1, so a bold byte
     * of 3 copies as 1. The remaining fields are then assigned directly.
     */
    @Override
    public Style copy() {
        SimpleFormat format = new SimpleFormat(bold == 0 ? false : true, italic == 0 ? false : true, underline == 0 ? false : true,
                pattern == 0 ? false : true, colorText, colorBackground, align, size, top, bottom);
        format.scale = scale;
        format.fontName = fontName;
        format.marginLeft = marginLeft;
        format.marginRight = marginRight;
        format.indent = indent;

        format.borderType = borderType;
        format.borderWidth = borderWidth;
        format.spaceBefore = spaceBefore;
        format.spaceAfter = spaceAfter;
        return format;
    }

    /**
     * Carries no link style.
     */
    @Override
    public LinkStyle resolveLink(FormatResolver view) {
        return null;
    }

    /**
     * Reads fields in exactly the order writeBody writes them. Groups gated by version are skipped
     * for older streams, and those fields keep whatever the object already held; fontName is the
     * exception, since it is reset to the default first.
     */
    @Override
    public void readBody(VersionedReader in) throws IOException {
        // Style flags in the low four bits, size and alignment packed above them
        byte meta = in.readByte();
        // Example: meta 101 (binary 0110 0101) gives bold 1, italic 0, underline 1, pattern 0,
        // size (101 >>> 4) & 3 = 2 and align (101 >>> 6) & 3 = 1.
        if ((meta & 1) > 0) {
            bold = 1;
        } else {
            bold = 0;
        }
        if ((meta & 2) > 0) {
            italic = 1;
        } else {
            italic = 0;
        }
        if ((meta & 4) > 0) {
            underline = 1;
        } else {
            underline = 0;
        }
        if ((meta & 8) > 0) {
            pattern = 1;
        } else {
            pattern = 0;
        }
        // meta is a signed byte, so it widens to a negative int when align is 2 or 3, and the & 3
        // masks drop the extended sign bits; for meta -128, (-128 >>> 6) & 3 is 2.
        size = (byte) ((meta >>> 4) & 3);
        align = (byte) ((meta >>> 6) & 3);
        colorText = in.readInt();
        colorBackground = in.readInt();
        top = in.readByte();
        bottom = in.readByte();
        if (in.version >= 39) {
            scale = in.readFloat();
        }
        // The version 50 group must keep this exact order to match writeBody.
        if (in.version >= 50) {
            marginLeft = in.readByte();
            marginRight = in.readByte();
            indent = in.readInt();

            borderType = BorderStyle.read(in);
            borderWidth = in.readByte();
            spaceBefore = in.readInt();
            spaceAfter = in.readInt();
        }
        // Reset before the version check so that streams older than 68 end with the default font
        // instead of a previous value.
        fontName = "georgia.ttf";

        if (in.version >= 68) {
            fontName = in.readString();
        }
    }

    /**
     * out.version decides which groups are emitted, so the reader must see the same version number
     * to stay aligned.
     */
    @Override
    public void writeBody(VersionedWriter out) throws IOException {
        byte meta = 0;
        if (bold > 0) {
            meta |= 1;
        }
        if (italic > 0) {
            meta |= 2;
        }
        if (underline > 0) {
            meta |= 4;
        }
        if (pattern > 0) {
            meta |= 8;
        }
        // size lands in bits 4 and 5 and align in bits 6 and 7; for example, size 2 and align 1
        // add 32 and 64.
        meta |= (byte) (size << 4);
        meta |= (byte) (align << 6);
        out.writeByte(meta);
        out.writeInt(colorText);
        out.writeInt(colorBackground);
        out.writeByte(top);
        out.writeByte(bottom);
        if (out.version >= 39) {
            out.writeFloat(scale);
        }
        if (out.version >= 50) {
            out.writeByte(marginLeft);
            out.writeByte(marginRight);
            out.writeInt(indent);

            borderType.write(out);
            out.writeByte(borderWidth);
            out.writeInt(spaceBefore);
            out.writeInt(spaceAfter);
        }
        // The font name is written only from version 68.
        if (out.version >= 68) {
            out.writeString(fontName);
        }
    }

    /**
     * Returns fontName, or null when it is null.
     */
    public String getFontName() {
        try {
            if (fontName != null) {
                return fontName;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The font is compared by reference first, so two nulls match, and scale is compared with ==.
     * The exact class is required, so an instance of a subclass never equals a SimpleFormat.
     */
    @Override
    public boolean equals(Object object) {
        boolean result = false;
        if (object != null && getClass() == object.getClass()) {
            final SimpleFormat other = (SimpleFormat) object;
            if ((fontName == other.fontName || (fontName != null && fontName.equals(other.fontName)))
                    && size == other.size
                    && colorText == other.colorText
                    && colorBackground == other.colorBackground
                    && align == other.align
                    && bold == other.bold
                    && italic == other.italic
                    && underline == other.underline
                    && pattern == other.pattern
                    && top == other.top
                    && bottom == other.bottom
                    && scale == other.scale
                    && marginLeft == other.marginLeft
                    && marginRight == other.marginRight
                    && indent == other.indent
                    && borderType == other.borderType
                    && borderWidth == other.borderWidth
                    && spaceBefore == other.spaceBefore
                    && spaceAfter == other.spaceAfter) {
                result = true;
            }
        }
        return result;
    }

    /**
     * XORs the flag bits, shifted top, bottom, align and size, and the other numeric fields,
     * leaving fontName out. For example, bold and italic give 3, and align 1 with size 2 gives (1
     * << 7) | (2 << 4) = 160, so 3 ^ 160 = 163 before the rest is folded in.
     */
    @Override
    public int hashCode() {
        int result = 0;
        if (bold > 0) {
            result |= 1;
        }
        if (italic > 0) {
            result |= 2;
        }
        if (underline > 0) {
            result |= 4;
        }
        if (pattern > 0) {
            result |= 8;
        }

        result = result
                ^ ((top << 24) | (bottom << 16) | (align << 7) | (size << 4))
                ^ (colorText)
                ^ (colorBackground)
                ^ ((int) (scale * 1000000))
                ^ marginLeft ^ marginRight ^ indent
                ^ borderType.ordinal() ^ borderWidth ^ spaceBefore ^ spaceAfter;
        return result;
    }

    /**
     * Shows the flags as the letters B, I, U and P, then size, colours, alignment, top and bottom;
     * font, scale, margins, border and spacing are left out.
     */
    @Override
    public String toString() {
        String result = "F_Simple[";
        if (bold != 0) {
            result += "B";
        }
        if (italic != 0) {
            result += "I";
        }
        if (underline != 0) {
            result += "U";
        }
        if (pattern != 0) {
            result += "P";
        }
        result += " Size=" + size;
        result += " ColorText=" + colorText;
        result += " ColorBackground=" + colorBackground;
        result += " Align=" + align;
        result += " Top=" + top;
        result += " Bottom=" + bottom;
        return result + "]";
    }
}
