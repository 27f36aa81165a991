/*
 * Root of the parsed document, holding sprite folders and entities and resolving names or ids to
 * animations and files.
 */
package app.animation.model;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.ArrayList;
import java.util.List;

@Root(name = "spriter_data")
public class SpriterData {
    @ElementList(entry = "folder", inline = true, type = Folder.class)
    private List folders;
    @ElementList(entry = "entity", inline = true, type = Entity.class)
    private List entities;

    /**
     * Stops at the first entity with the given name, even if that entity lacks the animation;
     * returns null if no entity matches.
     */
    public Animation findAnimation(String entityName, String animation) {
        for (Object entity : entities) {
            Entity e = (Entity) entity;
            if (entityName.equals(e.name)) {
                return e.findAnimation(animation);
            }
        }
        return null;
    }

    public SpriteFile findFile(int folder, int file) {
        for (Object fld : folders) {
            Folder f = (Folder) fld;
            if (f.getId() == folder) {
                return f.findFile(file);
            }
        }
        return null;
    }

    /**
     * Returns a new list, so changes to it don't affect the folders held here; the Folder objects
     * themselves are shared.
     */
    public List getFolders() {
        return new ArrayList(folders);
    }
}
