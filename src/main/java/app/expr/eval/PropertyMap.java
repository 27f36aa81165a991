/*
 * Maps integer codes to Persistable values, and also keeps a class-wide template registry that
 * turns template keys into fresh widgets. At class load, each entry of the signed "Template" cache
 * is decoded and put in templateCache under a TypeKey parsed from its name. store adds entries to
 * both that map and the disk cache. resolveView looks up a TypeKey and lets a ChildTarget template
 * compute its result. It then wraps a Value in a TextLabel, or deep-copies the template through a
 * write/read round trip. Instance entries are written as a varint count followed by pairs of int
 * key and encoded value.
 */
package app.expr.eval;

import Platform.cache.SignedFileCache;
import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;
import app.event.ActionCodes;
import app.expr.value.FloatValue;
import app.expr.value.IntValue;
import app.expr.value.LongValue;
import app.expr.value.StringValue;
import app.expr.value.Value;
import app.format.Style;
import app.handler.ChildTarget;
import protocol.PlatformInfo;
import app.serial.Widget;
import app.widget.TextLabel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class PropertyMap implements Persistable {

    private static final Map templateCache;
    private static SignedFileCache templateStore;

    static {
        templateCache = new HashMap();
        templateStore = new SignedFileCache("Template", PlatformInfo.maxVersion());

        for (String key : templateStore.getKeys()) {
            byte[] val = templateStore.get(key);
            {
                VersionedReader reader;
                try {
                    // Each stored blob holds the object tables followed by the data, so readTables
                    // must run before ObjectCodec.read.
                    reader = new VersionedReader(new ByteArrayInputStream(val), PlatformInfo.maxVersion());
                    reader.readTables();
                    Object template = ObjectCodec.read(reader);

                    // The cache key is the stored name parsed as an int. A non-numeric name throws
                    // NumberFormatException, which is not caught here.
                    templateCache.put(new TypeKey(Integer.parseInt(key)), template);
                } catch (IOException e) {
                    // A blob that fails to decode is skipped after its stack trace prints, and the
                    // remaining entries still load.
                    e.printStackTrace();
                }
            }
        }
    }

    private final Map properties = new HashMap();
    private boolean dirty = false;

    /**
     * Карта свойств из пар key=value.<br>
     * key может быть числом (код действия) или строкой, которая кодируется через ActionCodes.<br>
     * Поддержано String/Number как начальные значения, также Persistable в любом виде, что поддержало массивы и списки параметров.<br>
     * Boolean сохраняется как String.<br>
     */
    public PropertyMap(Object... pFields) {

        // Проверяем параметры на парность
        int pLength = pFields.length;
        // An odd length means a key has no value, and it is rejected before anything is stored.
        if (pLength % 2 == 1) {
            throw new IllegalArgumentException("The number of parameters must be even");
        }

        for (int i = 0; i < pLength; i += 2) {
            // Извлекаем N=N+1 параметр
            Object lName = pFields[i];
            Object lDefaultValue = pFields[i + 1];
            Integer key;
            // Сначала определяет значение ключа
            if (lName instanceof Integer) {
                key = (Integer) lName;
            } else if (lName instanceof String) { // Пока называется через кодировщик
                key = ActionCodes.encode((String) lName);
            } else {
                throw new IllegalArgumentException("The parameter is incorrect. key=" + lName);
            }
            // Добавляем значение
            if (lDefaultValue instanceof String) {
                // Example: ("w", 5, 12, "a") stores IntValue 5 under the code for w and
                // StringValue a under 12.
                putString(key, (String) lDefaultValue);
            } else if (lDefaultValue instanceof Number) {
                putNumber(key, (Number) lDefaultValue);
            } else if (lDefaultValue instanceof Persistable) { // Это допускает массивы и списки объектов
                put(key, (Persistable) lDefaultValue);
            } else if (lDefaultValue instanceof Boolean) { // Это пока в String
                putString(key, lDefaultValue.toString());
            }
            // Неподдержанные объекты игнорируются

        }
    }

    /**
     * Глубокое копирование: объект записывается нашим кодеком в поток и читается обратно.
     */
    public static Persistable deepCopy(Persistable pValue) throws IOException {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // The writer keeps the object tables apart from the stream data. toBytes gives the tables,
        // and concat puts them first so that readTables finds them.
        VersionedWriter writer = new VersionedWriter(stream, PlatformInfo.maxVersion());
        ObjectCodec.write(writer, pValue);
        // The writer is flushed before either byte array is taken.
        writer.flush();
        byte[] buf1 = writer.toBytes();
        // Таблицы объектов идут перед данными потока
        byte[] buf2 = stream.toByteArray();
        VersionedReader reader = new VersionedReader(new ByteArrayInputStream(concat(buf1, buf2)), PlatformInfo.maxVersion());
        reader.readTables(); // Чтение таблиц объектов
        return ObjectCodec.read(reader);
    }

    /**
     * Прочитать и построить представление из шаблона.
     */
    public static Widget resolveView(Persistable pType, Style pTool) {
        Persistable cPattern;
        if (pType instanceof TypeKey) {
            // A missing key yields null, which is passed on to deepCopy.
            cPattern = (Persistable) templateCache.get((TypeKey) pType);
        } else {
            cPattern = pType;
        }

        if (cPattern instanceof ChildTarget) {
            // A ChildTarget writes its result into the entry's key field, as ValueList.handleEvent
            // does, and that result replaces the template.
            Element2 lEntry = new Element2();
            ((ChildTarget) cPattern).handleEvent(lEntry);
            cPattern = (Persistable) lEntry.key;
        }

        Widget view;

        // Воспроизводим паттерн в его конкретику или на базе паттерна получаем текстовую ветвь
        if (cPattern instanceof Value) {
            // Plain values become a text label with the given style; anything else must deep-copy
            // into a Widget.
            view = new TextLabel(((Value) cPattern).toString(), pTool);
        } else {
            try {
                view = (Widget) deepCopy(cPattern);
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure, including a copy that is not a Widget and raises
                // ClassCastException, yields a placeholder label instead of an exception.
                view = new TextLabel("?Exception?", pTool);
            }
        }

        return view;
    }



    /**
     * Добавить (или заменить) паттерн элемента, который будет разворачиваться в конкретику
     */
    public static void store(TypeKey pKey, Persistable pType) {
        // The in-memory map is updated first, so the template can be used even if writing it to
        // the store fails.
        templateCache.put(pKey, pType); // Кэшируем
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            VersionedWriter writer = new VersionedWriter(stream, PlatformInfo.maxVersion());
            ObjectCodec.write(writer, pType);
            byte[] buf1 = writer.toBytes();
            // Таблицы объектов идут перед данными потока
            byte[] buf2 = stream.toByteArray();
            // The template is saved under its decimal id as the name, which the static block
            // parses back.
            templateStore.put(Integer.toString(pKey.id), concat(buf1, buf2));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Есть ли в справочнике паттерн с заданным ключом, для безошибочности вставки.
     */
    public static boolean contains(TypeKey pKey) {
        // Only the in-memory map is checked; after class load it also holds every stored template.
        return templateCache.containsKey(pKey);
    }

    public static byte[] concat(byte[] a, byte[] b) {
        // When one side is null, the other array itself is returned, not a copy; when both are
        // null, the result is null.
        if (a == null) {
            return b;
        }
        if (b == null) {
            return a;
        }
        byte[] r = new byte[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    /**
     * После создания, добавляем свойства
     */
    public PropertyMap put(Integer pKey, Persistable pValue) {
        // Null keys and values are rejected, so the map never holds null and writeFields never
        // encodes one.
        if ((pKey == null) || (pValue == null)) {
            throw new IllegalArgumentException();
        }
        properties.put(pKey, pValue);
        return this;
    }


    public PropertyMap putNumber(Integer pKey, Number pValue) {
        if ((pKey == null) || (pValue == null)) {
            throw new IllegalArgumentException();
        }
        // Integer becomes IntValue and Long becomes LongValue. Any other Number is narrowed to a
        // float, so Short 7 becomes FloatValue 7.0.
        if (pValue instanceof Integer) {
            properties.put(pKey, new IntValue(pValue.intValue()));
        } else if (pValue instanceof Long) {
            properties.put(pKey, new LongValue(pValue.longValue()));
        } else {
            properties.put(pKey, new FloatValue(pValue.floatValue()));
        }
        return this;
    }


    public PropertyMap putString(Integer pKey, String pValue) {
        if ((pKey == null) || (pValue == null)) {
            throw new IllegalArgumentException();
        }
        properties.put(pKey, new StringValue(pValue));
        return this;
    }

    // Аналоги работы через строки, естественно могут быть медленные, лучше использовать цело-кодов

    public PropertyMap put(String pKey, Persistable pValue) {
        // String keys go through ActionCodes.encode on every call.
        return put(ActionCodes.encode(pKey), pValue);
    }


    public PropertyMap putNumber(String pKey, Number pValue) {
        return putNumber(ActionCodes.encode(pKey), pValue);
    }


    public PropertyMap putString(String pKey, String pValue) {
        return putString(ActionCodes.encode(pKey), pValue);
    }

    ///////////////////////////////////////////////////////////////////////////////////
    // Извлечение единичных значений
    /////////////////////////////////////////////////////////////////////////////////

    public Persistable get(String pName) {
        // Returns null for a name that is absent.
        return (Persistable) properties.get(ActionCodes.encode(pName));
    }

    public Widget resolve(Integer pKey, Style pStyle) {
        // The stored value is treated as a template key or pattern; see resolveView.
        return resolveView((Persistable) properties.get(pKey), pStyle);
    }

    public void setDirty(boolean pState) {
        // The flag changes only here; put and readFields leave it alone.
        dirty = pState;
    }

    public boolean isDirty() {
        return dirty;
    }

    @Override
    public void readFields(VersionedReader pJournalStream) throws IOException {
        // The map is cleared first, so reading replaces the contents instead of merging into them.
        properties.clear();
        int lSize = pJournalStream.readVarInt();
        for (int i = 0; i < lSize; i++) {
            Integer lK = pJournalStream.readInt();
            Persistable lV = ObjectCodec.read(pJournalStream);
            properties.put(lK, lV);
        }
    }

    @Override
    public void writeFields(VersionedWriter pJournalStream) throws IOException {
        Set lS = properties.entrySet();
        // readFields expects the same layout: a varint count, then each pair as a fixed int key
        // and an encoded value.
        pJournalStream.writeVarInt(lS.size());
        for (Iterator i = lS.iterator(); i.hasNext();) {
            Map.Entry lE = (Map.Entry) i.next();
            pJournalStream.writeInt(((Integer) lE.getKey()).intValue());
            ObjectCodec.write(pJournalStream, (Persistable) lE.getValue());
        }
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        for (Iterator i = properties.entrySet().iterator(); i.hasNext();) {
            Map.Entry p = (Map.Entry) i.next();
            // The pairs are concatenated with no separator between them.
            buf.append(ActionCodes.decode(((Integer) p.getKey()).intValue())).append("=").append(p.getValue());
        }
        return buf.toString();
    }



}
