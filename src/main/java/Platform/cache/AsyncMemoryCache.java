/*
 * Keeps blobs smaller than a third of capacity in a Hashtable bounded by capacity bytes, and
 * queues each one for a background thread that writes it to the inherited sharded disk cache.
 * Larger blobs are written to disk at once and never held in memory. get serves from memory first,
 * then from disk, and copies small disk results into memory. The table, the byte count and the
 * queued disk writes are all handled while holding the memory table's monitor, so callers and the
 * writer thread take turns.
 */
package Platform.cache;

import Platform.Browser.C_Canvas;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class AsyncMemoryCache extends ShardedCache implements Runnable {

    public AsyncMemoryCache(String n, byte sig) {
        super(n, sig);// the super class persists entries on disk, this class keeps small entries in memory
        // The writer thread starts as soon as the object is built and loops forever, draining
        // pending every 100 ms.
        new Thread(this).start();
    }
    /**
     * With a maximum of 64,000,000 bytes, capacity is 6,400,000, and any blob of 2,133,333 bytes
     * or more bypasses memory.
     */
    long capacity = C_Canvas.getMaxMemory() / 10;    // 10% of maximum memory
    long bytes = 0;
    private final Hashtable memory = new Hashtable();
    private final Vector pending = new Vector();

    /**
     * Removes the entry with the smallest timestamp, repeatedly, until b more bytes fit. With
     * capacity 1000, bytes 900 and b 200, it evicts until at most 800 bytes remain. Callers hold
     * the memory monitor. If the table empties while the total is still over capacity, it throws
     * NullPointerException.
     */
    private void evict(long b) {
        CacheEntry min;
        while (bytes + b > capacity) {
            min = null;
            if (memory.isEmpty()) {
                throw new NullPointerException("cHash.isEmpty()");
            }
            for (Enumeration e = memory.elements(); e.hasMoreElements();) {
                CacheEntry c = (CacheEntry) e.nextElement();
                if (min == null || c.timestamp < min.timestamp) {
                    min = c;
                }
            }
            memory.remove(min.key);
            bytes -= min.data.length;
        }
    }

    @Override
    public void put(String n, byte[] b) {
        CacheEntry p;
        synchronized (memory) {
            CacheEntry m = (CacheEntry) memory.get(n);
            if (m != null) {
                memory.remove(m.key);
                bytes -= m.data.length;
            }
            // Any earlier in-memory copy has already been removed above, and queued copies are
            // dropped here, so a large blob never leaves a stale small copy behind.
            if (b.length >= capacity / 3) {
                for (int i = pending.size() - 1; i >= 0; i--) {
                    if (n.equals(((CacheEntry) pending.elementAt(i)).key)) {
                        pending.removeElementAt(i);
                    }
                }
                super.put(n, b);
                return;
            } else {
                evict(b.length);
                p = new CacheEntry(n, b);
                bytes += b.length;
                memory.put(n, p);
            }
        }
        // defer:
        pending.addElement(p);
    }

    @Override
    public byte[] get(String n) {
        synchronized (memory) {
            CacheEntry m = (CacheEntry) memory.get(n);
            if (m != null) {
                // A fresh timestamp makes this entry the last one evict picks.
                m.timestamp = System.currentTimeMillis();
                return m.data;
            }
            byte[] buf = super.get(n);
            if (buf == null) {
                return null;
            }
            if (buf.length >= capacity / 3) {
                return buf;
            }
            evict(buf.length);
            bytes += buf.length;
            memory.put(n, new CacheEntry(n, buf));
            return buf;
        }
    }

    @Override
    public void run() {
        CacheEntry e;
        while (true) {
            try {
                while (!pending.isEmpty()) {
                    synchronized (memory) {
                        if (pending.isEmpty()) {
                            break;
                        }
                        e = (CacheEntry) pending.firstElement();
                        pending.removeElementAt(0);
                        // The entry stays in memory; this only persists it, in the order it was
                        // queued.
                        super.put(e.key, e.data);
                    }
                }
                Thread.sleep(100);
            } catch (Exception g) {
                g.printStackTrace();
            }
        }
    }
}
