/*
 * Holds a search query with include and exclude lists and an enabled flag taken from a bit mask.
 */
package app.routes;

import java.util.List;

public final class Criteria {
    public final String query;
    public final List includes;
    public final List excludes;
    public final boolean enabled;

    public Criteria(String query, List includes, List excludes, int mask) {
        // Only the bit worth 16 is read: mask 17 enables, mask 15 does not.
        boolean enabled = (mask & 16) != 0;
        this.query = query;
        this.includes = includes;
        this.excludes = excludes;
        this.enabled = enabled;
    }
}
