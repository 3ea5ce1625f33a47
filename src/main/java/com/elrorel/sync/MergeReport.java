/*
 * Counts from merging rows into a store: one table's merge, or a whole pass summed with add. The
 * push reply carries it under "report" as toJson's map, and fromJson reads it back.
 */
package com.elrorel.sync;

import java.util.LinkedHashMap;
import java.util.Map;

/** How many rows a merge added, updated, forked into conflicts, or left unchanged. */
public final class MergeReport {

    public int added;
    public int updated;
    public int conflicts;
    public int unchanged;

    /** Sums another report into this one; returns this. */
    public MergeReport add(MergeReport o) {
        if (o != null) {
            added += o.added;
            updated += o.updated;
            conflicts += o.conflicts;
            unchanged += o.unchanged;
        }
        return this;
    }

    public boolean changed() {
        return added + updated + conflicts > 0;
    }

    public String summary() {
        return "added=" + added + " updated=" + updated + " conflicts=" + conflicts
            + " unchanged=" + unchanged;
    }

    public Map<String, Object> toJson() {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("added", added);
        m.put("updated", updated);
        m.put("conflicts", conflicts);
        m.put("unchanged", unchanged);
        return m;
    }

    /** A missing map reads as an empty report. */
    public static MergeReport fromJson(Map<String, Object> m) {
        MergeReport r = new MergeReport();
        r.added = (int) Json.num(m, "added", 0);
        r.updated = (int) Json.num(m, "updated", 0);
        r.conflicts = (int) Json.num(m, "conflicts", 0);
        r.unchanged = (int) Json.num(m, "unchanged", 0);
        return r;
    }
}
