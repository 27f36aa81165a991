/*
 * Holds the numbered FormatResolver styles in memory and mirrors them in an ObjectStore under keys
 * made of "s" plus the index. The constructor rebuilds the table from every stored key, then
 * inserts a DefaultStyle if slot 0 (defaultIndex) came back empty. handle dispatches on the
 * element's type code. Add, value and remove change both the table and the store and then call
 * persist, while get, if, getId and id only read and answer through e.key.
 */
package app.store;

import protocol.PlatformInfo;
import app.expr.eval.Persistable;
import app.expr.eval.ValueList;
import app.expr.value.BooleanValue;
import app.expr.value.IntValue;
import app.event.ActionCodes;
import app.game.GameMain;
import app.style.DefaultStyle;
import app.style.FormatResolver;
import Platform.cache.ObjectStore;

import java.util.Enumeration;
import java.util.Hashtable;

public class StyleManager extends Handler2 {
    /**
     * Action codes compared against Element2.type in handle; each selects one branch there.
     */
    public final static int valueId = ActionCodes.encode("value");
    public final static int addId = ActionCodes.encode("add");
    public final static int getterId = ActionCodes.encode("get");
    public final static int getIdId = ActionCodes.encode("getId");
    public final static int removeId = ActionCodes.encode("remove");
    public final static int idId = ActionCodes.encode("id");
    public final static int ifId = ActionCodes.encode("if");
    private final Hashtable styles = new Hashtable();
    /**
     * The constructor ensures this slot holds a style once loading finishes.
     */
    private Integer defaultIndex = 0; 
    private final ObjectStore styleStore = new ObjectStore("Style", PlatformInfo.maxVersion());
    
    public StyleManager(int size) {
        super(size);
        String[] keys = styleStore.keys();
        for (int i = 0; i < keys.length; ++i) {
            try {
                // Keys are read as one prefix character followed by the index, so "s7" gives 7. A
                // malformed key throws, is only logged, and that entry is skipped.
                int idx = Integer.parseInt(keys[i].substring(1));
                FormatResolver fr = (FormatResolver) styleStore.load(keys[i]);
                // A slot saved as null by remove loads as null and is left out.
                if (fr != null) {
                    styles.put(new Integer(idx), fr);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (!styles.containsKey(defaultIndex)) {
            styles.put(defaultIndex, new DefaultStyle());
        }
    }

    /**
     * Runs after every change to the store; it only sets GameMain.stateCode to 21 and calls
     * GameMain.resetState.
     */
    private void persist() {
        GameMain.stateCode = 21;
        GameMain.resetState();
    }
    
    public FormatResolver getDefaultStyle() {
        return (FormatResolver) styles.get(defaultIndex);
    }
    
    public boolean hasStyle(int index) {
        return ((FormatResolver) styles.get(new Integer(index))) != null;
    }
    
    public int getDefaultIndex() {
        return defaultIndex;
    }
    
    /**
     * An unknown index falls back to slot 0, so this returns null only if slot 0 is empty as well.
     */
    public FormatResolver getStyle(int index) {
        FormatResolver fr = (FormatResolver) styles.get(new Integer(index));
        if (fr == null) {
            fr = (FormatResolver) styles.get(new Integer(0));
        }
        return fr;
    }
    
    @Override
    public void handle(app.expr.eval.Element2 e) {
        if (e.type == addId) {
            Persistable index;
            Persistable look;
            int id;
            // add needs a two-entry ValueList of index and style. Any other shape, an unparsable
            // index, or a look that is not a FormatResolver is ignored and leaves the state
            // unchanged.
            if (e.value instanceof ValueList && ((ValueList) e.value).size() == 2) {
                index = ((ValueList) e.value).get(0);
                look = ((ValueList) e.value).get(1);
                try {
                    if (index instanceof app.expr.value.IntValue) {
                        id = ((app.expr.value.IntValue) index).value;
                    } else if (index instanceof app.expr.value.StringValue) {
                        // A string index such as "5" parses to 5; a non-numeric string throws and
                        // the request is dropped.
                        id = Integer.parseInt(((app.expr.value.StringValue) index).getValue());
                    } else {
                        return;
                    }
                } catch (Exception ex) {
                    return;
                }
                if (look instanceof FormatResolver) {
                    FormatResolver addedLook = (FormatResolver) look;
                    styles.put(new Integer(id), addedLook);
                    // The table and the store are updated together, so the constructor reloads
                    // this id on the next start.
                    styleStore.save("s" + id, addedLook);
                    persist();
                }
            }
        } else if (e.type == getterId) {
            int id;
            try {
                if (e.value instanceof app.expr.value.IntValue) {
                    id = ((app.expr.value.IntValue) e.value).value;
                } else if (e.value instanceof app.expr.value.StringValue) {
                    id = Integer.parseInt(((app.expr.value.StringValue) e.value).getValue());
                } else {
                    return;
                }
            } catch (Exception ex) {
                return;
            }
            // key becomes null when no style has that id; unlike getStyle, there is no fallback to
            // slot 0.
            e.key = styles.get(new Integer(id));
        } else if (e.type == ifId) {
            int id;
            try {
                if (e.value instanceof app.expr.value.IntValue) {
                    id = ((app.expr.value.IntValue) e.value).value;
                } else if (e.value instanceof app.expr.value.StringValue) {
                    id = Integer.parseInt(((app.expr.value.StringValue) e.value).getValue());
                } else {
                    return;
                }
            } catch (Exception ex) {
                return;
            }
            // Answers with whether the id is present rather than with the style itself.
            e.key = new BooleanValue(styles.get(new Integer(id)) != null);
        } else if (e.type == getIdId) {
            if (e.value instanceof FormatResolver) {
                FormatResolver look = (FormatResolver) e.value;
                // Linear scan using equals. If several ids hold equal looks, the one returned
                // depends on Hashtable enumeration order. A value that is not a FormatResolver
                // leaves key untouched.
                Enumeration keys = styles.keys();
                Integer key;
                while (keys.hasMoreElements()) {
                    key = (Integer) keys.nextElement();
                    FormatResolver boundLook = (FormatResolver) styles.get(key);
                    if (boundLook.equals(look)) {
                        e.key = new IntValue(key);
                        return;
                    }
                }
                e.key = null;
            }
        } else if (e.type == removeId) {
            int id;
            try {
                if (e.value instanceof app.expr.value.IntValue) {
                    id = ((app.expr.value.IntValue) e.value).value;
                } else if (e.value instanceof app.expr.value.StringValue) {
                    id = Integer.parseInt(((app.expr.value.StringValue) e.value).getValue());
                } else {
                    return;
                }
            } catch (Exception ex) {
                return;
            }
            // The stored "s" entry is overwritten with null, which the constructor skips.
            styles.remove(new Integer(id));
            styleStore.save("s" + id, null);
            persist();
        } else if (e.type == idId) {
            // Ids come out in Hashtable enumeration order, which follows no sort.
            Enumeration en = styles.keys();
            app.expr.eval.ValueList list = new app.expr.eval.ValueList();
            while (en.hasMoreElements()) {
                Integer next = (Integer) en.nextElement();
                list.addInt(next);
            }
            e.key = list;
        } else if (e.type == valueId) {
            // value both sets and reads. A FormatResolver replaces the default slot and is
            // persisted, and in either case key receives the current default.
            if (e.value instanceof FormatResolver) {
                styles.put(defaultIndex, (FormatResolver) e.value);
                styleStore.save("s" + defaultIndex, (FormatResolver) e.value);
                persist();
            }
            e.key = (FormatResolver) styles.get(defaultIndex);
        }
    }
}
