/*
 * Defines the style chain and its binary form: writeWithType writes a one-byte type tag and then
 * the subclass body, and readStyle reads the tag, creates the matching empty style and lets it
 * read its body. Freshly read styles pass through a small cache ordered by most recent use, so a
 * style equal to one read recently comes back as that same object.
 */
package app.format;

import app.codec.DebugUtil;
import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;
import app.expr.eval.Element2;
import app.expr.eval.Persistable;
import app.style.FormatResolver;

import java.io.IOException;

public abstract class Style implements Persistable {
    /**
     * Holds up to 20 recently read styles, most recent at index 0; the last entry drops off when a
     * new style is inserted.
     */
    private static final FormatEntry[] cache = new FormatEntry[20];

    @Override
    public void readFields(VersionedReader reader) {
        // Serialization goes through readBody and writeBody; these two only log a message.
        DebugUtil.logMessage(this, "Не перегруженый ввод стиля.2");
    }

    @Override
    public void writeFields(VersionedWriter writer) {
        DebugUtil.logMessage(this, "Не перегруженый вывод стиля.2");
    }

    public static Style readStyle(VersionedReader reader) throws IOException {
        // The tag is a signed byte widened to int; only tags 1 to 7 build a style, while 15 and
        // any other tag return null, the others also logging a message.
        int readByte = reader.readByte();
        Style format = null;
        switch (readByte) {
            case 1:
                format = new StandardFormat();
                break;
            case 2:
                format = new LinkScriptStyle();
                break;
            case 3:
                format = new LinkStyle();
                break;
            case 4:
                format = new SimpleFormat();
                break;
            case 5:
                format = new AlignStyle();
                break;
            case 6:
                format = new ColorStyle();
                break;
            case 7:
                format = new SizeStyle();
                break;
            case 15:
                return format;
            default:
                DebugUtil.logMessage("ST_Main", "Неопознанный номер ошибки(" + readByte + ")");
                return format;
        }
        format.readBody(reader);
        // From here readByte holds the hash. A hit needs an equal hash and equals; the found entry
        // moves to the front and its stored instance replaces the freshly read one, so a caller
        // may receive an object shared with earlier reads.
        readByte = format.hashCode();
        int i = 0;
        while (i < cache.length) {
            FormatEntry entry = cache[i];
            if (entry == null || readByte != entry.hash || !format.equals(entry.format)) {
                i++;
            } else {
                // move the found entry to the front of the cache
                while (i > 0) {
                    cache[i] = cache[i - 1];
                    i--;
                }
                cache[0] = entry;
                format = entry.format;
                return format;
            }
        }
        // On a miss every entry shifts down one slot, dropping the last, and the new style takes
        // slot 0.
        i = cache.length - 1;
        while (i > 0) {
            cache[i] = cache[i - 1];
            i--;
        }
        cache[0] = new FormatEntry(format);
        return format;
    }

    public abstract void apply(Element2 format);

    public void writeWithType(VersionedWriter writer) throws IOException {
        if (this instanceof StandardFormat) {
            writer.writeByte(1);
        } else if (this instanceof LinkScriptStyle) {
            // Checked before LinkStyle, since a LinkScriptStyle is also a LinkStyle and would
            // otherwise be tagged 3 and read back without its script.
            writer.writeByte(2);
        } else if (this instanceof LinkStyle) {
            writer.writeByte(3);
        } else if (this instanceof SimpleFormat) {
            writer.writeByte(4);
        } else if (this instanceof AlignStyle) {
            writer.writeByte(5);
        } else if (this instanceof ColorStyle) {
            writer.writeByte(6);
        } else if (this instanceof SizeStyle) {
            writer.writeByte(7);
        } else {
            writer.writeByte(15);
            return;
        }
        writeBody(writer);
    }

    public abstract boolean isCurrent();

    public abstract boolean isApplicable(boolean includeLinks);

    public abstract Style copy();

    public abstract LinkStyle resolveLink(FormatResolver resolver);

    public abstract SimpleFormat resolve(FormatResolver resolver);

    public abstract void readBody(VersionedReader reader) throws IOException;

    public abstract void writeBody(VersionedWriter writer) throws IOException;
}
