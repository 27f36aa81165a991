package app.animation.model;

import g.annotation.f_2;
import g.annotation.o;

import java.util.ArrayList;
import java.util.List;

@o(a = "spriter_data")
public class SpriterData {
    @f_2(a = "folder", b = true)
    private List folders;
    @f_2(a = "entity", b = true)
    private List entities;

    /**
     * Only the first entity with the name is searched, and a missing animation there returns null
     * without trying later entities.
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
     * Returns a copy, so changing the list does not change the folders.
     */
    public List getFolders() {
        return new ArrayList(folders);
    }
}
