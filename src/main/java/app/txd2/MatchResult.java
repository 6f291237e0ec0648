/*
 * Immutable record of one name lookup; the type code alone tells whether matchedName can be used.
 */
package app.txd2;

/**
 * One texture name of a model and the cache entry it matched: type 1 exact, 2 ignoring case, 0 none
 * (the matched name is then empty).
 */
public class MatchResult {
    private final String txdName;
    private final String matchedName;
    private final int type;

    public MatchResult(String txdName, String matchedName, int type) {
        this.txdName = txdName;
        this.matchedName = matchedName;
        this.type = type;
    }

    public String getTxdName() {
        return txdName;
    }

    public String getMatchedName() {
        // Holds the cache's own spelling; for a type-2 match this differs from getTxdName only in
        // case, for example Wall against wall.
        return matchedName;
    }

    public int getType() {
        return type;
    }
}
