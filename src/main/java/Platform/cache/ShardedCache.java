/*
 * Spreads blobs over a fixed ring of signed file caches and keeps one copy per key. A key already
 * stored is rewritten in its own shard, and a new key goes to the next shard in round-robin order.
 * The ring size is read from the shared table under configKey and defaults to 5.
 */
package Platform.cache;

import app.expr.value.IntValue;
import app.store.HashStoreHandler;

public class ShardedCache {

    private int shardCount;
    static int configKey = app.event.ActionCodes.encode("RMSCOL");
    private final SignedFileCache[] shards;
    private int currentShard;
    public  final byte version;

    public ShardedCache(String n, byte sig) {
        currentShard = 0;
        shardCount = 5;
        try {
        IntValue cnt = (IntValue)HashStoreHandler.sharedTable.get (new Integer(configKey));
        if (cnt==null) cnt = new IntValue (5);
        shardCount = cnt.value;
        } catch(Exception ne)
        {
          ne.printStackTrace();
        }
        version = sig;
        shards = new SignedFileCache[shardCount];
        for (int i = 0; i < shardCount; ++i) {
            shards[i] = new SignedFileCache(n + "x" + i, sig);
        }
    }

    public void put(String n, byte[] b) {
          // A key already held by a shard is rewritten in place, so only one copy is kept.
          int found = findShard(n);
          if (found >= 0) {
              shards[found].put(n, b);
              return;
          }
          // The index moves before the write, so with 5 shards new keys land in shards 1, 2, 3, 4,
          // 0, 1 and so on.
          currentShard = (currentShard + 1) % shardCount;
          shards[currentShard].put(n, b);
    }

    public byte[] get(String n) {
        byte[] ret;
        // Searches from the most recently written shard backwards, wrapping around; put keeps one
        // copy of each key.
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

    /**
     * Probes shards from currentShard backwards with wraparound and returns the first one holding
     * n, or -1 if none does. With 5 shards and currentShard 1, the order is 1, 0, 4, 3, 2.
     */
    private int findShard(String n) {
        for (int k = 0; k < shardCount; ++k) {
            int i = (currentShard - k + shardCount) % shardCount;
            if (shards[i].get(n) != null) {
                return i;
            }
        }
        return -1;
    }
}
