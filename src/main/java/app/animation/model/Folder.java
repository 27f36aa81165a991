/*
 * Groups sprite files under a numeric folder id. findFile scans for the first file with a matching
 * id and returns null when none matches, and iteration walks the files in parsed order.
 */
package app.animation.model;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.Iterator;
import java.util.List;

@Root(name = "folder")
public class Folder implements Iterable {
    @Attribute(name = "id")
    private int id;
    @ElementList(entry = "file", inline = true, type = SpriteFile.class)
    private List files;

    public int getId() {
        return id;
    }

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
