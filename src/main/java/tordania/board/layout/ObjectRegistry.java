/*
 * Keeps Scene objects by integer id in static storage that every instance shares, plus a list in
 * registration order, and tells every registered scene but one to leave.
 */
package tordania.board.layout;

import android.util.SparseArray;

import tordania.scene.Scene;

import java.util.ArrayList;
import java.util.List;

public class ObjectRegistry {

    private static SparseArray entities = new SparseArray();
    private static List entityList = new ArrayList();

    public void register(int id, Scene entity) {
        synchronized (ObjectRegistry.class) {
            // Re-registering an id first drops its old scene from the list, so each id contributes
            // one list entry.
            if (entities.indexOfKey(id) >= 0) {
                entityList.remove(entities.get(id));
            }

            entities.put(id, entity);
            entityList.add(entity);
        }
    }

    public void deactivateOthers(Scene current) {
        List snapshot;
        synchronized (ObjectRegistry.class) {
            // onLeave runs on a copy, outside the lock.
            snapshot = new ArrayList(entityList);
        }
        for (int i = 0; i < snapshot.size(); i++) {
            if (snapshot.get(i) != current) ((Scene) snapshot.get(i)).onLeave();
        }
    }
}
