/*
 * Spreads blobs over a ring of signed file caches, writing only to the current shard. Once that
 * shard holds more than 30000 bytes, writing moves to the next shard, which is cleared first, so
 * the oldest shard's data is dropped.
 */
package Platform.cache;

import app.expr.value.IntValue;
import app.store.HashStoreHandler;

public class RollingCache {

    private int shardCount;
    static int configKey = app.event.ActionCodes.encode("RMSCOL");
    private final SignedFileCache[] shards;
    private int currentShard;
    public final byte version;

    public RollingCache(String n, byte sig) {
        currentShard = 0;
        shardCount = 5; // Default is 5

        try {
            // The shard count comes from the shared table under configKey, and is 5 when absent.
            // If the lookup or cast throws, the default of 5 stays.
            IntValue cnt = (IntValue) HashStoreHandler.sharedTable.get(new Integer(configKey));
            if (cnt == null) {
                cnt = new IntValue(5);
            }
            shardCount = cnt.value;
        } catch (Exception ne) {
            ne.printStackTrace();
        }
        version = sig;
        shards = new SignedFileCache[shardCount];
        for (int i = 0; i < shardCount; ++i) {
            shards[i] = new SignedFileCache(n + "x" + i, sig);
        }

    }

    public void clear () {
         for (int i = 0; i < shardCount; ++i) {
           shards[i].clear();
        }      
    }

    public void put(String n, byte[] b) {
        if (shards[currentShard].getTotalSize() > 30000) {
            currentShard = (currentShard + 1) % shardCount;
            shards[currentShard].clear();
        }

        shards[currentShard].put(n, b);
    }

    public byte[] get(String n) {
        byte[] ret;
        // With 5 shards and currentShard 2, shards are probed in the order 2, 1, 0, 4, 3, so the
        // most recently written shard wins.
        for (int i = currentShard; i >= 0; --i) {
            ret = shards[i].get(n);
            if (ret != null) {
                return ret;
            }
        }
        for (int i = shardCount - 1; i > currentShard; --i) {
            ret = shards[i].get(n);
            if (ret != null) {
                return ret;
            }
        }
        return null;
    }
}
