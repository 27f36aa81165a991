/*
 * Base for styles stored as a fixed-size array of Persistable slots addressed by index. The typed
 * getters check each slot's class. On a mismatch they return the caller's default, or log and
 * return null. Serialization reads and writes slots 1 onward in order through ObjectCodec, so slot
 * 0 is never persisted and keeps whatever the constructor put there.
 */
package app.style;

import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;
import app.expr.eval.ObjectCodec;
import app.format.Style;
import app.resourcecache.ResourceCache;

import java.io.IOException;

public abstract class AbstractStyle implements app.expr.eval.Persistable {
    
    protected final app.expr.eval.Persistable[] items;
    
    protected AbstractStyle(int items) {
        this.items = new app.expr.eval.Persistable[items];
    }
    
    public int getIntOrDefault(int index, int d) {
        // An index outside the array throws ArrayIndexOutOfBoundsException here and in the other
        // getters; only a type mismatch falls back to d.
        if (items[index] instanceof app.expr.value.IntValue) {
            return ((app.expr.value.IntValue) items[index]).value;
        } else {
            return d;
        }
    }
    
    public Style getMainElement(int index) {
    	Style ret;

        if (items[index] instanceof Style) {
            ret = (Style) items[index];
        } else {
            // The log entry includes a description of the slot's actual content, and callers
            // receive null and must check for it.
            app.codec.DebugUtil.logMessage(this, "Неправельный стиль. Вместо FA_Main передан " + app.codec.DebugUtil.describe(items[index]));
            ret = null;
        }
        return ret;
    }
    
    public CheckBoxCounts countCheckBoxes() {
        CheckBoxCounts counts = new CheckBoxCounts(this);
        // Only slots holding a NamedSize are counted: a hit if ResourceCache already has its image
        // loaded, a miss otherwise.
        for (int i = 0; i < items.length; ++i) {
            if (items[i] instanceof app.layout.NamedSize) {
                if (ResourceCache.isImageLoaded((app.layout.NamedSize) items[i])) {
                    counts.hits++;
                } else {
                    counts.misses++;
                }
            }
        }
        return counts;
    }    

    public app.layout.SizeRule getImage(int index) {
    	app.layout.SizeRule ret;

        if (items[index] instanceof app.layout.SizeRule) {
            ret = (app.layout.SizeRule) items[index];
        } else {
            app.codec.DebugUtil.logMessage(this, "Неправельный стиль. Вместо BA_Main передан " + app.codec.DebugUtil.describe(items[index]));
            ret = null;
        }
        return ret;
    }    
    
    public app.expr.eval.Persistable getItem(int n) {
        return items[n];
    }
    
    @Override
    public void readFields(VersionedReader data) throws IOException {
    	int length = this.items.length;

        // Starting at 1 must match writeFields below, or the stream would shift by one slot.
        for (int i = 1; i < length; ++i) {
            this.items[i] = ObjectCodec.read(data);
        }

    }

    @Override
    public void writeFields(VersionedWriter data) throws IOException {
    	int i = 1;

        for (int length = this.items.length; i < length; ++i) {
            ObjectCodec.write(data, this.items[i]);
        }

    }
}
