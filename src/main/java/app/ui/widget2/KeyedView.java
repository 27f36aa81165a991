/*
 * Shows one widget, picked by a group index and key pair from a per-instance LRU cache, and
 * forwards every event to it, shifted to this view's position. Value events whose code equals the
 * key store the value in a static SparseArray shared by all instances, resolve it to a widget and
 * cache that widget. ST1TMP events carrying a dirty property map resolve it again. Width and
 * height come from the cached widget, or from a shared empty label when nothing is cached. From
 * stream version 0x41 the cached widget is written after the two ints.
 */
package app.ui.widget2;

import android.util.SparseArray;

import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;
import app.event.ActionCodes;
import app.expr.eval.Element2;
import app.expr.eval.Persistable;
import app.expr.eval.PropertyMap;
import app.format.StandardFormat;
import app.format.Style;
import app.game.GameMain;
import app.serial.ObjectSerializer;
import app.serial.Widget;
import app.util.cache.LruCache;
import app.widget.TextLabel;

import java.io.IOException;

public class KeyedView extends Widget {
    /**
     * Shared by all instances and returned on a cache miss, so size queries and event forwarding
     * always have a widget to call.
     */
    private static TextLabel placeholder = new TextLabel("");

    private final LruCache viewCache = new LruCache();

    /**
     * Static and keyed by key alone, without the group index, so every KeyedView with the same key
     * reads back the same stored value.
     */
    private static final SparseArray viewsById = new SparseArray();

    int groupIndex;

    public int key = ActionCodes.ACTION_EMPTY;


    public KeyedView() {
        this(StandardFormat.PRESET_1);
    }

    public KeyedView(int groupIndex, int key, Style style) {
        this(style);
        this.groupIndex = groupIndex;
        this.key = key;
    }

    public KeyedView(Style style) {
        super(style);
        this.groupIndex = 0;
    }

   // Cache entries are keyed by group index in the high and key in the low 32 bits.
   private void cacheView(Widget view) {
        // E.g. groupIndex 2 and key 5 give 0x0000000200000005. A negative key borrows from the
        // high word, but pairs stay distinct because keys span less than 2^32.
        long j = (long) this.key + ((long) this.groupIndex << 32);
        viewCache.store(j, view);
    }

   private Widget getSmileyOverride() {
        long j = (long) this.key + ((long) this.groupIndex << 32);
        // On a miss this returns the placeholder, never null, so callers get the empty label's
        // size and behaviour.
        Widget m = (Widget) viewCache.lookup(j);
        return m == null ? placeholder : m;
    }

    @Override
    public int getWidth() {
        // With nothing cached, this is the placeholder label's width.
        return this.getSmileyOverride() != null ? this.getSmileyOverride().getWidth() : 0;
    }

    @Override
    public int getHeight() {
        return this.getSmileyOverride() != null ? this.getSmileyOverride().getHeight() : 0;
    }

    @Override
    public void handleEvent(Element2 event) {
        super.handleEvent(event);
        // A null value only queries: the reply key gets the value last stored for this key, or
        // null if none was ever stored.
        if (event.code == this.key && event.type == ActionCodes.ACTION_VALUE) {
            if (event.value != null) {
                viewsById.put(this.key, (Persistable) event.value);
                this.cacheView(PropertyMap.resolveView((Persistable) event.value, this.container));
            }
            event.key = viewsById.get(this.key);
        }
        // Marks the map dirty so the ST1TMP branch below resolves it again; the finally block
        // clears the flag.
        if (event.code == this.key && event.value instanceof PropertyMap) {
            ((PropertyMap) event.value).setDirty(true);
        }

        try {
            if (event.type == ActionCodes.ACTION_ST1TMP && event.value instanceof PropertyMap) {
                PropertyMap propertyMap = (PropertyMap) event.value;
                // The view is resolved again only when the map is dirty or the code is
                // ACTION_UNDERSCORE_ALL, with groupIndex passed to resolve.
                if (propertyMap.isDirty() || event.code == ActionCodes.ACTION_UNDERSCORE_ALL) {
                    Widget view = propertyMap.resolve(Integer.valueOf(this.groupIndex), this.container);
                    if (view != null) {
                        this.cacheView(view);
                    }

                    GameMain.stateCode = 763;
                }
            }

            // Moves the event into the child's coordinates; the inner finally undoes the shift
            // even if the child throws.
            event.setPosition(this.left2, this.top2);

            try {
                if (this.getSmileyOverride() != null) {
                    this.getSmileyOverride().handleEvent(event);
                }
            } finally {
                event.setPosition(-this.left2, -this.top2);
            }
        } finally {
            // The flag is reset in finally, so a dirty mark set for this event never lasts past
            // it.
            if (event.code == this.key && event.value instanceof PropertyMap) {
                ((PropertyMap) event.value).setDirty(false);
            }

        }

    }

    @Override
    public void readFields(VersionedReader reader) throws IOException {
        super.readFields(reader);
        // The read order must match writeFields: base fields, groupIndex, key, then the view from
        // version 0x41.
        this.groupIndex = reader.readInt();
        this.key = reader.readInt();
        // Streams of version 0x41 and later also carry the view, which is put straight into this
        // view's cache.
        if (reader.version >= 0x41) {
            Widget view = ObjectSerializer.read(reader, this.container);
            if (view != null) {
                this.cacheView(view);
            }
        }

    }

    @Override
    public void writeFields(VersionedWriter writer) throws IOException {
        super.writeFields(writer);
        writer.writeInt(this.groupIndex);
        writer.writeInt(this.key);
        if (writer.version >= 0x41) {
            // With nothing cached this writes the shared placeholder label, and readFields then
            // caches it.
            ObjectSerializer.write(writer, this.getSmileyOverride());
        }

    }

}
