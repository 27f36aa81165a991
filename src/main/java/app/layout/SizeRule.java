/*
 * Base for layout size rules: each subclass reports a minimum and a maximum for a given style and
 * stores its own fields, while this class reads and writes the one-byte type tag that picks the
 * subclass. read builds the matching subclass and lets it fill its fields. It then returns an
 * equal, recently read rule from a small cache when one exists. write emits the tag for the
 * object's runtime class, then its fields; load and save handle only the fields, so their caller
 * must already know the concrete class.
 */
package app.layout;

import app.codec.DebugUtil;
import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;
import app.expr.eval.Persistable;
import app.style.FormatResolver;

import java.io.IOException;

public abstract class SizeRule implements Persistable {

    /**
     * Most-recently-used list of the last ten distinct rules read, with index 0 the newest. It is
     * static, so every read call shares it.
     */
    private static final CacheEntry[] cache = new CacheEntry[10];

    /**
     * Returns null for type 7, for an unknown type, and for any exception thrown while reading or
     * hashing, which is logged first. The result may be a cached instance already handed to
     * earlier callers, so treat it as shared.
     */
    public static SizeRule read(VersionedReader desin) {
        SizeRule item = null;

        try {
            // The tag byte decides which subclass reads the rest of the record. Its numbers must
            // stay in step with those used in write.
            byte type = desin.readByte();

            switch (type) {
                case 1:
                    // ПРЕДУСТАНОВКА РАЗМЕРА
                    item = new PresetSize();
                    break;
                case 2:
                    // ПРОСТОЙ РАЗМЕР
                    item = new ConstantSize();
                    break;
                case 3:
                    // ПАРА РАЗМЕРОВ ПО ДВУМ КООРДИНАТАМ
                    item = new PairSize();
                    break;
                case 4:
                    // ПУСТОЙ РАЗМЕР
                    item = new EmptySize();
                    break;
                case 5:
                    // РАЗМЕР НА СЕТКЕ
                    item = new GridSize();
                    break;
                case 6:
                    // ИМЕНОВАННЫЙ РАЗМЕР
                    item = new NamedSize();
                    break;
                // Type 7 has no body. item is still null, so null is returned without reading any
                // more bytes.
                case 7:
                    // НЕОПРЕДЕЛЕННЫЙ
                    return item;
                case 8:
                    // ФОНОВОЕ ИЗОБРАЖЕНИЕ
                    item = new BlankSize();
                    break;
                case 9:
                    // ЗАГЛУШКА
                    item = new NullSize();
                    break;
                case 10:
                    // РАЗМЕР НЕ УКАЗАН
                    item = new NoneSize();
                    break;
                case 11:
                    // СТАТИЧЕСКИЙ РАЗМЕР
                    item = new IgnoredSize();
                    break;
                case 12:
                    // РАЗМЕР МАКСИМУМ ИЗ ПАРЫ ВНУТРЕННИХ
                    item = new MaxSize();
                    break;
                case 13:
                    // РАЗМЕР МАКСИМУМ ИЗ ПАРЫ ВНУТРЕННИХ
                    item = new MaxSizeVariant();
                    break;
                case 14:
                    // МНИМЫЙ РАЗМЕР
                    item = new PlaceholderSize();
                    break;
                case 15:
                    // РАЗМЕР ПРОИЗВОЛЬНОГО ТИПА
                    item = new NamedByteSize();
                    break;
                case 16:
                    // РАЗМЕР ОТНОСИТЕЛЬНО ЭКРАНА
                    item = new RelativeSize();
                    break;
                case 18:
                    // РАЗМЕР С ОТСТУПАМИ
                    item = new InsetSize();
                    break;
                case 19:
                    item = new SpacerSize();
                    break;
                case 20:
                    item = new FillerSize();
                    break;
                case 21:
                    // ИМЕНОВАННЫЙ РАЗМЕР с четырьмя дробными полями
                    item = new FloatBoxSize();
                    break;
                case 22:
                    // РАЗМЕР С ОТСТУПАМИ и вложенным элементом
                    item = new BoxSize();
                    break;
                case 23:
                    // ЭЛЕМЕНТ С РЕСУРСОМ
                    item = new ResourceSize();
                    break;
                case 24:
                    // РАЗМЕР С ОТСТУПАМИ дробными
                    item = new FloatInsetSize();
                    break;
                default:
                    // Any other tag is logged together with its value; the stream is left just
                    // past the tag byte.
                    DebugUtil.logMessage("BA_Main", "\u041d\u0435\u043e\u043f\u043e\u0437\u043d\u0430\u043d\u043d\u044b\u0439 \u043d\u043e\u043c\u0435\u0440 \u0444\u043e\u043d\u0430(" + type + ")");
                    return item;
            }
            // Запихиваем поля в объект
            item.readFields(desin);

            // Ищем дубликат в кэше последних прочитанных значений
            int hash = item.hashCode();

            // Linear scan that compares the stored hash first and calls equals only on a hash
            // match. Example: a hit at index 3 moves entries 0 to 2 down one slot and puts the hit
            // at 0, while entries 4 to 9 stay where they are.
            for (int i = 0; i < cache.length; i++) {
                CacheEntry entry = cache[i];

                if ((entry != null) && (hash == entry.hash) && item.equals(entry.value)) {
                    for (; i > 0; i--) {
                        cache[i] = cache[i - 1];
                    }

                    cache[0] = entry;

                    // The freshly read item is dropped, and the cached equal one is returned
                    // instead.
                    return entry.value;
                }
            }

            // On a miss every entry shifts right one slot, the entry at index 9 falls off, and the
            // new item takes index 0.
            System.arraycopy(cache, 0, cache, 1, cache.length - 1);
            cache[0] = new CacheEntry(item);

        } catch (Exception e) {
            // Catches any Exception, including runtime ones from readFields, hashCode or equals.
            // Nothing is cached on this path.
            DebugUtil.logErrorWithMessage("BA_Main", e, "\u041e\u0448\u0438\u0431\u043a\u0430 \u0432\u0432\u043e\u0434\u0430.");
            item = null;
        }
        // If readFields threw, null is returned rather than the partly filled item.
        return item;
    }

    /**
     * Minimum size under the given style. Some rules pass the style on to nested rules or use it
     * to look up presets.
     */
    public abstract int minSize(FormatResolver style);

    /**
     * An IOException from the writer propagates to the caller; a RuntimeException is logged and
     * not rethrown.
     */
    public void write(VersionedWriter ser) throws IOException {
        try {
            // Branches are tried in order, so every subclass of NamedSize must be tested before
            // the NamedSize branch. Otherwise it would be tagged 6 and read back as a plain
            // NamedSize.
            if (this instanceof PresetSize) {
                // ПРЕДУСТАНОВКА РАЗМЕРА
                ser.writeByte((byte) 1);
            } else if (this instanceof ConstantSize) {
                // ПРОСТОЙ РАЗМЕР
                ser.writeByte((byte) 2);
            } else if (this instanceof PairSize) {
                // ПАРА РАЗМЕРОВ ПО ДВУМ КООРДИНАТАМ
                ser.writeByte((byte) 3);
            } else if (this instanceof EmptySize) {
                // ПУСТОЙ РАЗМЕР
                ser.writeByte((byte) 4);
            } else if (this instanceof GridSize) {
                // РАЗМЕР НА СЕТКЕ
                ser.writeByte((byte) 5);
            } else if (this instanceof FloatBoxSize) {
                // ИМЕНОВАННЫЙ РАЗМЕР с четырьмя дробными полями
                ser.writeByte((byte) 21);
            } else if (this instanceof BoxSize) {
                // A BoxSize saved for such a version reads back as a BlankSize, without its edges
                // or child.
                if (ser.version < 72) {
                    // В версиях формата ниже 72 пишется как тип 8, только имя
                    ser.writeByte((byte) 8);
                    ser.writeString(((BoxSize) this).name);
                    return;
                } else {
                    ser.writeByte((byte) 22);
                }
            } else if (this instanceof BlankSize) {
                // ФОНОВОЕ ИЗОБРАЖЕНИЕ
                ser.writeByte((byte) 8);
            } else if (this instanceof NullSize) {
                // ЗАГЛУШКА
                ser.writeByte((byte) 9);
            } else if (this instanceof NoneSize) {
                // РАЗМЕР НЕ УКАЗАН
                ser.writeByte((byte) 10);
            } else if (this instanceof IgnoredSize) {
                // СТАТИЧЕСКИЙ РАЗМЕР
                ser.writeByte((byte) 11);
            } else if (this instanceof PlaceholderSize) {
                // МНИМЫЙ РАЗМЕР
                ser.writeByte((byte) 14);
            } else if (this instanceof NamedByteSize) {
                // РАЗМЕР ПРОИЗВОЛЬНОГО ТИПА
                ser.writeByte((byte) 15);
            } else if (this instanceof MaxSize) {
                // РАЗМЕР МАКСИМУМ ИЗ ПАРЫ ВНУТРЕННИХ
                ser.writeByte((byte) 12);
            } else if (this instanceof MaxSizeVariant) {
                // РАЗМЕР МАКСИМУМ ИЗ ПАРЫ ВНУТРЕННИХ
                ser.writeByte((byte) 13);
            } else if (this instanceof RelativeSize) {
                // РАЗМЕР ОТНОСИТЕЛЬНО ЭКРАНА
                ser.writeByte((byte) 16);
            } else if (this instanceof InsetSize) {
                // РАЗМЕР С ОТСТУПАМИ
                ser.writeByte((byte) 18);
            } else if (this instanceof SpacerSize) {
                ser.writeByte((byte) 19);
            } else if (this instanceof FillerSize) {
                ser.writeByte((byte) 20);
            } else if (this instanceof NamedSize) {
                // ИМЕНОВАННЫЙ РАЗМЕР
                ser.writeByte((byte) 6);
            } else if (this instanceof ResourceSize) {
                // ЭЛЕМЕНТ С РЕСУРСОМ
                ser.writeByte((byte) 23);
            } else if (this instanceof FloatInsetSize) {
                // РАЗМЕР С ОТСТУПАМИ дробными
                ser.writeByte((byte) 24);
            } else {
                // НЕОПРЕДЕЛЕННЫЙ
                ser.writeByte((byte) 7);
                // A class not listed writes only tag 7 and no fields, and read turns that into
                // null.
                return;
            }

            // The field layout is up to the subclass and must mirror its readFields.
            this.writeFields(ser);
        } catch (RuntimeException e) {
            DebugUtil.logErrorWithMessage(this, e, "\u041e\u0448\u0438\u0431\u043a\u0430 \u0432\u044b\u0432\u043e\u0434\u0430.");
        }
    }

    public abstract int maxSize(FormatResolver style);

    public abstract void readFields(VersionedReader desin) throws IOException;

    public abstract void writeFields(VersionedWriter ser) throws IOException;

    /**
     * Fills the fields from the stream with no tag byte and no cache lookup, unlike read.
     */
    public void load(VersionedReader desin) throws IOException {
        readFields(desin);
    }

    /**
     * Writes the fields only, so data saved this way cannot be restored through read, which
     * expects a leading tag.
     */
    public void save(VersionedWriter ser) throws IOException {
        writeFields(ser);
    }
}
