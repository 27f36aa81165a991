/*
 * Pairs a rule with its hash, computed once at construction, so cache scans can compare ints
 * before calling equals.
 */
package app.layout;

class CacheEntry {

    SizeRule value;
    int hash;

    public CacheEntry(SizeRule  value) {
        this.value = value;
        this.hash = value.hashCode();
    }
    
    
}
