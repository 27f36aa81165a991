/*
 * Remembers the last value for each element type code. A non-null value is stored and copied into
 * key, while a null value reads back the stored value, or null if there is none. Each constructor
 * call replaces sharedTable with its own table.
 */
package app.store;

import app.expr.eval.Element2;

import java.util.Hashtable;

public class HashStoreHandler extends Handler2 {
    private final Hashtable table = new Hashtable();
    public static Hashtable sharedTable;
    
    public HashStoreHandler(int size) {
        super(size);
        sharedTable = table;
    }
    
    @Override
    public void handle(Element2 e) {
        Integer key = new Integer(e.type);
        if (e.value != null) {
            table.put(key, e.value);
            e.key = e.value;
        } else {
            e.key = table.get(key);
        }
    }
}
