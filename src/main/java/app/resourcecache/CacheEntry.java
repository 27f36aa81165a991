/*
 * Wraps one cached resource with the owning cache's clock value at its last use, so the cache can
 * find and evict entries that have gone unused.
 */
package app.resourcecache;

import app.expr.eval.Persistable;

class CacheEntry {
    final ResourceCache owner;
    public long lastUsed;
    public final String key;
    private final Persistable resource;

    public CacheEntry(ResourceCache parent, String sFileName, Persistable object) {
        this.owner = parent;
        this.lastUsed = 0;
        this.lastUsed = this.owner.clock;
        this.key = sFileName;
        this.resource = object;
    }

    public Persistable touch() {
        this.lastUsed = this.owner.clock;
        return this.resource;
    }
}
