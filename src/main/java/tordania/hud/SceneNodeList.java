package tordania.hud;

import android.util.SparseArray;

import com.badlogic.gdx.backends.android.AndroidGL20;

import tordania.camera.Camera;
import tordania.graphics.buffer.SceneNode;
import tordania.light.Light;
import app.frame.StateContainer;

import java.util.ArrayList;
import java.util.List;

/**
 * List of visible objects in the layer.
 */
public class SceneNodeList {
    /**
     * Set by nothing shown here; when true, the next flush drops every current node before
     * applying the queue.
     */
    private boolean dirty = false;
    private List nodes = new ArrayList();
    private SparseArray nodesByKey = new SparseArray();
    /**
     * Holds changes keyed by id until the next render. A null value marks the id for removal, and
     * queuing the same id again overwrites the earlier entry.
     */
    private SparseArray pending = new SparseArray();

    /**
     * Swaps in the queued nodes.
     * Will remove existing object nodes set by the id.
     */
    private void flush() {
        /**
         * Out with the old, in with the new.
         */
        if (dirty) {
            this.nodes.clear();
            this.nodesByKey.clear();

            dirty = false;
        }

        // Takes entries in key order and removes each before it is applied, so the loop stops once
        // the queue is empty.
        if (pending.size() > 0) {
            while (pending.size() > 0) {
                int key = pending.keyAt(0);
                SceneNode newNode = (SceneNode) pending.get(key);

                pending.remove(key);

                // An id that is already present is removed first, so every id keeps at most one
                // node in the list.
                if (nodesByKey.indexOfKey(key) >= 0) {
                    this.nodes.remove(nodesByKey.get(key));
                    this.nodesByKey.remove(key);
                }


                if (newNode != null) {
                    this.nodes.add(newNode);
                    this.nodesByKey.put(key, newNode);
                }
            }
        }
    }

    /**
     * Finds the index of the matching flags.
     *
     * @param requested flags value to search for
     * @return index of the first entry with matching flags, or -1
     */
    public int findIndex(int requested, StateContainer[] until) {
        // Null slots are skipped. Only the first match is returned.
        for (int i = 0; i < until.length; i++) {
            if (until[i] != null && until[i].flags == requested) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Queues a node to replace the one stored under the id; a null node removes it.
     */
    public void queue(int id, SceneNode node) {
        pending.put(id, node);
    }

    /**
     * Applies the queued changes, then renders every node.
     */
    public void renderAll(AndroidGL20 _gl, Camera camera, Light lighting) {
        // Applying the queue here means a node queued between frames first appears in the next
        // renderAll.
        flush();

        if (!nodes.isEmpty()) {
            // One exception stops the rest of this frame's nodes from drawing. It is printed, not
            // rethrown.
            try {

                for (int i = 0; i < nodes.size(); i++) {
                    ((SceneNode) nodes.get(i)).render(_gl, camera, lighting);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
