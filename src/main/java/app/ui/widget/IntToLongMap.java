/*
 * Keeps int keys mapped to long values in two parallel arrays, with the first size slots holding
 * the keys in ascending order. Lookups binary-search that filled prefix. put either overwrites a
 * matching key or shifts the tail right to open a slot, growing both arrays together when they are
 * full. keyAt and valueAt read by position, which lets toString list the entries in key order.
 */
package app.ui.widget;

import app.ui.widget2.ArraySizer;

public class IntToLongMap implements Cloneable
{

    /**
     * Shared zero-length arrays for a map built with capacity 0. The first put replaces them
     * through grow, so nothing is ever written into them.
     */
    static final int EMPTY_KEYS[] = new int[0];
    static final long EMPTY_VALUES[] = new long[0];
    private int keys[];
    private long values[];
    private int size;

    public IntToLongMap()
    {
        this(10);
    }

    public IntToLongMap(int i)
    {
        if(i == 0)
        {
            keys = EMPTY_KEYS;
            values = EMPTY_VALUES;
        } else
        {
            i = ArraySizer.idealSize(i);
            keys = new int[i];
            values = new long[i];
        }
        size = 0;
    }

    /**
     * Binary search over the first i entries. A hit returns its index, and a miss returns the
     * complement of the insertion point, which is always negative. For keys {3, 7} and key 5, mid
     * 0 holds 3 so k becomes 1, then mid 1 holds 7 so l becomes 0, and the loop ends returning ~1,
     * which is -2.
     */
    static int searchKeys(int ai[], int i, int j)
    {
        int k = 0;
        int l = i - 1;
        do
        {
            if(k > l)
                break;
            // The unsigned shift halves the sum correctly even if k + l overflows int.
            int i1 = k + l >>> 1;
            int j1 = ai[i1];
            if(j1 < j)
                k = i1 + 1;
            else
            if(j1 > j)
                l = i1 - 1;
            else
                return i1;
        } while(true);
        return ~k;
    }

    private void grow(int i)
    {
        int j = ArraySizer.idealSize(i);
        int ai[] = new int[j];
        long al[] = new long[j];
        // Whole old arrays are copied, so the new length must be at least the old one.
        System.arraycopy(keys, 0, ai, 0, keys.length);
        System.arraycopy(values, 0, al, 0, values.length);
        keys = ai;
        values = al;
    }

    public long get(int i)
    {
        return get(i, 0L);
    }

    public long get(int i, long l)
    {
        int j = searchKeys(keys, size, i);
        if(j >= 0)
            return values[j];
        else
            return l;
    }

    /**
     * Both arrays are cloned so the copy and the original can change independently. Because the
     * class implements Cloneable, super.clone does not throw here and the null result is not
     * reached.
     */
    public IntToLongMap copy()
    {
        IntToLongMap inttolongmap = null;
        try
        {
            inttolongmap = (IntToLongMap)super.clone();
            inttolongmap.keys = (int[])keys.clone();
            inttolongmap.values = (long[])values.clone();
        }
        catch(CloneNotSupportedException clonenotsupportedexception)
        {
        }
        return inttolongmap;
    }

    public int size()
    {
        return size;
    }

    public int keyAt(int i)
    {
        return keys[i];
    }

    public void put(int i, long l)
    {
        int j = searchKeys(keys, size, i);
        if(j >= 0)
        {
            values[j] = l;
        } else
        {
            // Turns the negative miss result back into the slot where the key belongs, so -2 from
            // the example above gives 1.
            j = ~j;
            if(size >= keys.length)
                grow(size + 1);
            // Moves the entries at and after j one slot right to keep ascending order, which is
            // skipped when the new key goes at the end.
            if(size - j != 0)
            {
                System.arraycopy(keys, j, keys, j + 1, size - j);
                System.arraycopy(values, j, values, j + 1, size - j);
            }
            keys[j] = i;
            values[j] = l;
            size++;
        }
    }

    public long valueAt(int i)
    {
        return values[i];
    }

    public Object clone()
    {
        return copy();
    }

    public String toString()
    {
        if(size() <= 0)
            return "{}";
        // Capacity is estimated at about 28 characters per entry.
        StringBuilder stringbuilder = new StringBuilder(size * 28);
        stringbuilder.append('{');
        for(int i = 0; i < size; i++)
        {
            if(i > 0)
                stringbuilder.append(", ");
            stringbuilder.append(keyAt(i));
            stringbuilder.append('=');
            stringbuilder.append(valueAt(i));
        }

        stringbuilder.append('}');
        return stringbuilder.toString();
    }
}
