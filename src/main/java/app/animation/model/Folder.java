package app.animation.model;

import g.annotation.a_2;
import g.annotation.f_2;
import g.annotation.o;

import java.util.Iterator;
import java.util.List;

@o(a = "folder")
public class Folder implements Iterable {
    @a_2(a = "id")
    private int id;
    @f_2(a = "file", b = true)
    private List files;

    public int getId() {
        return id;
    }

    /**
     * Linear search that returns the first file with the id, or null.
     */
    public SpriteFile findFile(int id) {
        for (Object file : files) {
            SpriteFile f = (SpriteFile) file;
            if (f.id == id) {
                return f;
            }
        }
        return null;
    }

    @Override
    public Iterator iterator() {
        return files.iterator();
    }
}
