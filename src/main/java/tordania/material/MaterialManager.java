/*
 * Registers materials under integer ids taken from a counter that starts at 1, with a name index
 * that maps each name to one id. The map, name index, counter, used list, scale and current bound
 * id are static, so every instance shares them. selectMaterial unbinds the previous material and
 * binds the new one, tracking it in currentId, where 0 means nothing bound. loadMaterial prepares
 * a material and records it as used. removeMaterial disposes GPU resources only when the
 * material's owner matches the current context reset count.
 */
package tordania.material;

import android.os.Build;
import android.util.Log;
import android.util.SparseArray;

import errorlog.ErrorFile;
import tordania.camera2.Device;
import tordania.core.ContextManager;
import tordania.core.Log2;
import tordania.texture.BitmapTexture;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MaterialManager {
    /**
     * currentId 0 means nothing bound; ids start at 1, so 0 is never a registered id.
     */
    public static int scale = 1, currentId = 0;
    private static final ArrayList usedMaterials = new ArrayList();

    private static int idCounter = 0;
    private static final SparseArray materials = new SparseArray();
    private static final Map idsByName = new HashMap();
    public final boolean legacyApi;
    public boolean highQuality = false;

    /**
     * Sets scale to 2 when the larger of screen bounds entries 2 and 3 is at most 500, for example
     * 480 by 320. Otherwise scale is left as it was.
     */
    public static void updateScale(int scale) {
        if (Math.max(Device.getScreenBounds()[2], Device.getScreenBounds()[3]) <= 500) {MaterialManager.scale =
               2;}
    }

    public MaterialManager() {
        // API levels below 9 mark the manager as legacy.
        if (Build.VERSION.SDK_INT < 9) {
              legacyApi = true;
        } else {
              legacyApi = false;
        }
        Log.v("MaterialManager", "Current API level: "+Build.VERSION.SDK_INT);
    }

    /**
     * The counter advances on every call, even when an id is reused. For example, adding "a" gives
     * 1, adding "a" again returns 1 with the counter at 2, and the next new name gets 3. When the
     * name is known, the passed Material object is not stored.
     */
    public synchronized int addMaterial(Material p_material) {
        int l_id;
        idCounter++;

        // If the new id is already taken, the clash is reported and that id is returned without
        // storing p_material.
        if (materials.indexOfKey(idCounter) >= 0) {
            ErrorFile.logger.report(new IllegalArgumentException("MaterialManager already contains id " + idCounter + ": " + p_material.getName()));
            l_id = idCounter;
        } else if (idsByName.containsKey(p_material.getName())) {
            l_id = (Integer) idsByName.get(p_material.getName());
        } else {
            idsByName.put(p_material.getName(), idCounter);
            materials.put(idCounter, p_material);
            l_id = idCounter;
        }

        return l_id;
    }

    public synchronized int getOrCreateId(String p_name) {
        // An unknown name registers a new BitmapTexture for it.
        return idsByName.containsKey(p_name) ? ((Integer) idsByName.get(p_name)).intValue() : this.addMaterial(new BitmapTexture(p_name));
    }

    public Material getMaterial(int p_id) {
        // An unknown id yields null.
        return (Material) materials.get(p_id);
    }

    public void deselectCurrent() {
        if (currentId != 0) {
            if (materials.indexOfKey(currentId) >= 0) {
                ((Material) materials.get(currentId)).unbind();
            }
            currentId = 0;
        }
    }

    public int findId(String p_name) {
        // The name must be registered, because unboxing the null lookup result throws.
        return ((Integer) idsByName.get(p_name)).intValue();
    }

    public void clearUsed() {
        usedMaterials.clear();
    }

    /**
     * Prepares the material on the GPU and records it as used.
     *
     * @param p_materialId
     */
    public synchronized void loadMaterial(int p_materialId) {
        try {
            // An id of -1 or an unknown id is ignored. prepare runs on every call, but the
            // material is listed as used only once.
            if ((p_materialId != -1) && (materials.get(p_materialId) != null)) {
                ((Material) materials.get(p_materialId)).prepare();

                if (!usedMaterials.contains(materials.get(p_materialId))) {
                    usedMaterials.add(materials.get(p_materialId));
                }
            }
        } catch (Exception e) {
            // Failures are reported and logged, not rethrown.
            ErrorFile.logger.report(e);
            e.printStackTrace();
        }
    }

    public int usedCount() {
        return usedMaterials.size();
    }

    public synchronized void selectMaterial(int p_id) {
        // An id of -1 is only logged. Selecting the id already bound does not rebind it.
        if (p_id == -1) {
            Log2.log(this.getClass(), "There is no such material.");
        } else if (p_id != currentId) {
            deselect(currentId);
            currentId = p_id;
            ((Material) materials.get(p_id)).bind();
        }
    }

    /**
     * Acts only while something is bound. It clears currentId and unbinds p_id, which need not be
     * the bound id.
     */
    public void deselect(int p_id) {
        if (currentId != 0) {
            currentId = 0;
            if (materials.indexOfKey(p_id) >= 0) {
                ((Material) materials.get(p_id)).unbind();
            }
        }
    }

    public synchronized void removeMaterial(int p_id) {
        if (materials.get(p_id) != null) {
            // GPU resources are disposed only from the owning context; the entry is removed from
            // the map either way. The name is dropped from the name index as well, so
            // getOrCreateId registers a new material for it.
            if (((Material) materials.get(p_id)).getOwner() == ContextManager.getResetCount()) {
                unloadMaterial(p_id);
            }

            idsByName.remove(((Material) materials.get(p_id)).getName());
            materials.delete(p_id);
        }
    }

    public String getName(int p_id) {
        return ((Material) materials.get(p_id)).getName();
    }

    /**
     * Disposes the material and drops it from the used list, but the material stays registered
     * under its id and name.
     */
    public void unloadMaterial(int p_id) {
        if (p_id != -1) {
            ((Material) materials.get(p_id)).dispose();
            if (usedMaterials.contains(materials.get(p_id))) {
                usedMaterials.remove(materials.get(p_id));
            }
        }
    }
}
