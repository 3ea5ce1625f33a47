/*
 * Defines the local database as a sync exchange sees it: hospital identity, a change log,
 * per-table reads and merges, and a media cache keyed by sha256. Most helpers are default methods
 * built on a few abstract ones. counts and snapshot walk Contract.TABLES through count and rows,
 * and the media helpers combine rows("media") with mediaFile. An implementation therefore supplies
 * storage only; the wire shape comes from these defaults.
 */
package com.elrorel.sync;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What an exchange needs the local database to be: read rows, count, and
 * merge.
 */
public interface Store {

  /** The hospital's identity. */
  String hospitalId();

  /** The hospital's displayed name. Not identity. */
  String hospitalName();

  // ---- log: large stores override these ------------------------------

  /**
   * Change events after {@code since}, at most {@code limit}.
   * Default returns none.
   */
  default List<Map<String, Object>> events(long since, int limit) { return new ArrayList<Map<String, Object>>(); }

  /**
   * Pairs with events: a store that keeps no log reports sequence 0 and returns no events.
   */
  default long lastSeq() { return 0; }

  // ---- tables --------------------------------------------------------

  List<Row> rows(String table);

  Row get(String table, String id);

  int count(String table);

  /**
   * Merge rows of {@code table} into local state.
   */
  MergeReport merge(String table, List<Row> incoming) throws SyncException;

  /** Store one row verbatim. */
  void put(String table, Row row) throws SyncException;

  // ---- engine plumbing -----------------------------------------------

  /** The working directory of this store. */
  File workDir();

  /** Row count of every contract table, in contract order. */
  default Map<String, Integer> counts() {
    // The LinkedHashMap keeps Contract.TABLES order, and snapshot reuses this map for its counts.
    final Map<String, Integer> out = new LinkedHashMap<String, Integer>();
    for (String t : Contract.TABLES) {
      out.put(t, count(t));
    }
    return out;
  }

  // ---- the wire shape -------------------------------------------------

  /**
   * This store as a wire snapshot: counts, tables in contract order, and the
   * media rows in their wire form.
   */
  default Map<String, Object> snapshot(String deviceName) {
    final Map<String, Object> s = new LinkedHashMap<String, Object>();
    // Schema number written into every snapshot. tables carries every contract table, with an
    // empty list for a table that has no rows.
    s.put("schema", Contract.SCHEMA);
    s.put("hospital_id", hospitalId());
    s.put("hospital_name", hospitalName());
    s.put("device_name", deviceName);
    s.put("sent_at", Contract.nowIso());
    s.put("counts", Contract.countsJson(counts()));
    final Map<String, Object> tables = new LinkedHashMap<String, Object>();
    for (String t : Contract.TABLES) {
      final List<Object> rows = new ArrayList<Object>();
      for (Row r : rows(t)) {
        // Media rows are reshaped by Contract.wireMediaRow. Other rows are copied, so adding or
        // removing entries in the snapshot's rows does not touch the store's own rows.
        rows.add("media".equals(t) ? Contract.wireMediaRow(r) : r.copy());
      }
      tables.put(t, rows);
    }
    s.put("tables", tables);
    return s;
  }

  // ---- media ----------------------------------------------------------

  /** Store the bytes of {@code source} under {@code sha256}. */
  void putMedia(String sha256, File source) throws IOException;

  File mediaFile(String sha256);

  /** Record that a local copy of the media is present. */
  void markMediaLocal(String sha256);

  /** sha256 list of media rows, in row order. */
  default List<String> mediaShas() {
    final List<String> out = new ArrayList<String>();
    for (Row r : rows("media")) {
      final String s = r.str("sha256");
      // Rows without a sha256 are skipped, so this list can be shorter than the media table.
      if (s != null) out.add(s);
    }
    return out;
  }

  /**
   * Whether the file is cached. A present but zero-byte file does NOT count.
   */
  default boolean hasMedia(String sha256) {
    if (sha256 == null) return false;
    final File f = mediaFile(sha256);
    // Requires a regular file of length above zero.
    return f.isFile() && f.length() > 0;
  }

  default long mediaBytes() {
    long total = 0;
    for (String s : mediaShas()) {
      // Sums only files actually cached, so rows whose media was never fetched add nothing; a sha
      // listed twice is counted twice.
      if (hasMedia(s)) total += mediaFile(s).length();
    }
    return total;
  }
}
