/*
 * Backs elements with a persistent ObjectStore keyed by the decoded type name. Each call first
 * loads any saved object into key and only then saves a non-null value, so key holds the
 * previously stored object, not the one just passed in.
 */
package app.store;

import protocol.PlatformInfo;
import app.expr.eval.Element2;
import app.expr.eval.Persistable;
import Platform.cache.ObjectStore;

public class MemoryStoreHandler extends app.store.Handler2 {
    ObjectStore store = new ObjectStore("UTMEM2", PlatformInfo.maxVersion());
    
    public MemoryStoreHandler(int size) {
        super(size);
    }
    
    @Override
    public void handle(Element2 e) {
        String key = app.event.ActionCodes.decode(e.type);
        Persistable stored = store.load(key);
        if (stored != null) {
            e.key = stored;
        }
        if (e.value != null) {
            store.save(key, (Persistable) e.value);
        }
    }
    
    @Override
    public String toString() {
        return "CLASS{43}";
    }
}
