/*
 * The app's database as sync sees it, over the same rounds.Db that export and import use. Rows are
 * read and written with Contract's columns, so what one phone sends passes Contract.validateRow on
 * the other, and columns that only this phone keeps (follow-up dates, checklist state) stay as they
 * are. Media files live in the media folder under the names MainActivity gives them. The paired
 * devices sit in sync_devices, which keeps only each token's hash.
 */
package com.elrorel.sync;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import rounds.RoundsModule;

/** A {@link Store} and device list over the app's database. */
public final class DbStore implements Store, SyncServer.Devices {

    private final rounds.Db db;

    public DbStore(rounds.Db db) {
        this.db = db;
    }

    /** Creates the paired-device table; call before first use. */
    public static void ensureSchema(rounds.Db db) {
        db.exec("CREATE TABLE IF NOT EXISTS sync_devices (id TEXT PRIMARY KEY, name TEXT,"
            + " token_hash TEXT, peer TEXT, paired_at TEXT)");
    }

    @Override public String hospitalId() {
        return db.hospitalId();
    }

    @Override public String hospitalName() {
        return db.hospitalName();
    }

    @Override public List<Map<String, Object>> events(long since, int limit) {
        return db.query("SELECT seq, table_name, row_id, op, rev, ts FROM sync_log"
            + " WHERE seq > ? ORDER BY seq LIMIT ?", since, limit);
    }

    @Override public long lastSeq() {
        Object n = db.query("SELECT max(seq) AS n FROM sync_log").get(0).get("n");
        return n == null ? 0 : ((Number) n).longValue();
    }

    // ---- tables --------------------------------------------------------

    @Override public List<Row> rows(String table) {
        List<Row> out = new ArrayList<Row>();
        for (Map<String, Object> m : db.query("SELECT " + join(Contract.columns(table)) + " FROM "
                + table + " ORDER BY id")) {
            out.add(new Row(m));
        }
        return out;
    }

    @Override public Row get(String table, String id) {
        List<Map<String, Object>> r = db.query("SELECT " + join(Contract.columns(table)) + " FROM "
            + table + " WHERE id = ?", id);
        return r.isEmpty() ? null : new Row(r.get(0));
    }

    @Override public int count(String table) {
        return ((Number) db.query("SELECT count(*) AS n FROM " + table).get(0).get("n")).intValue();
    }

    /**
     * Merges by revision, as RoundsModule.mergeTable merges an import. The batch is checked whole
     * before anything is written, so one bad row refuses all of them.
     */
    @Override public MergeReport merge(String table, List<Row> incoming) throws SyncException {
        for (Row r : incoming) Contract.validateRow(table, r);
        MergeReport rep = new MergeReport();
        db.begin();
        try {
            for (Row r : incoming) mergeOne(table, r, rep);
            db.commit();
        } catch (RuntimeException e) {
            db.rollback();
            throw e;
        }
        return rep;
    }

    private void mergeOne(String table, Row in, MergeReport rep) {
        Row theirs = new Row();
        for (String c : Contract.wireColumns(table)) theirs.put(c, in.get(c));
        Contract.normalizeJsonColumns(theirs);
        Row ours = get(table, theirs.id());
        if (ours == null) {
            write(table, theirs, false);
            rep.added++;
            return;
        }
        long ourRev = ours.num("rev", 0), theirRev = theirs.num("rev", 0);
        String ourHash = Contract.canonicalHash(ours), theirHash = Contract.canonicalHash(theirs);
        if (ourRev > theirRev || (ourRev == theirRev && ourHash.equals(theirHash))) {
            rep.unchanged++;
        } else if (ourRev == theirRev) {
            // The same revision edited on two phones: the lower hash keeps the id on both phones.
            boolean theirsWins = theirHash.compareTo(ourHash) < 0;
            if (theirsWins) write(table, theirs, true);
            if (keepCopy(table, theirsWins ? ours : theirs)) rep.conflicts++;
            else if (theirsWins) rep.updated++;
            else rep.unchanged++;
        } else if (ours.num("deleted", 0) == 1 && theirs.num("deleted", 0) == 0) {
            // A newer live row over our tombstone: the newer row keeps the id, as the phone that
            // sent it already holds it, and our tombstone becomes the conflict copy.
            write(table, theirs, true);
            if (keepCopy(table, ours)) rep.conflicts++;
            else rep.updated++;
        } else {
            write(table, theirs, true);
            rep.updated++;
        }
    }

    /** Stores the losing version as id__c<rev>, then _2, _3 ...; false when it is already kept. */
    private boolean keepCopy(String table, Row loser) {
        String base = loser.id() + "__c" + loser.num("rev", 0);
        for (int i = 1; ; i++) {
            Row copy = loser.copy();
            copy.put("id", i == 1 ? base : base + "_" + i);
            copy.put("conflict", 1L);
            copy.remove("local_path");
            Row there = get(table, copy.id());
            if (there == null) {
                write(table, copy, false);
                return true;
            }
            if (Contract.canonicalHash(there).equals(Contract.canonicalHash(copy))) return false;
        }
    }

    @Override public void put(String table, Row row) {
        Row r = new Row();
        for (String c : Contract.columns(table)) if (row.containsKey(c)) r.put(c, row.get(c));
        write(table, r, get(table, r.id()) != null);
    }

    /** An insert, or an update that leaves the columns the row does not carry as they are. */
    private void write(String table, Row r, boolean exists) {
        List<Object> args = new ArrayList<Object>();
        StringBuilder sql = new StringBuilder();
        for (Map.Entry<String, Object> e : r.entrySet()) {
            if (exists && "id".equals(e.getKey())) continue;
            if (sql.length() > 0) sql.append(',');
            sql.append(e.getKey()).append(exists ? " = ?" : "");
            Object v = e.getValue();
            args.add(v instanceof Boolean ? (Boolean) v ? 1L : 0L : v);
        }
        if (exists) {
            args.add(r.id());
            db.exec("UPDATE " + table + " SET " + sql + " WHERE id = ?", args.toArray());
        } else {
            StringBuilder marks = new StringBuilder("?");
            for (int i = 1; i < args.size(); i++) marks.append(",?");
            db.exec("INSERT INTO " + table + " (" + sql + ") VALUES (" + marks + ")", args.toArray());
        }
    }

    private static String join(String[] cols) {
        StringBuilder sb = new StringBuilder();
        for (String c : cols) sb.append(sb.length() == 0 ? "" : ",").append(c);
        return sb.toString();
    }

    // ---- engine plumbing -----------------------------------------------

    @Override public File workDir() {
        File d = db.mediaDir();
        d.mkdirs();
        return d;
    }

    // ---- media ----------------------------------------------------------

    /** The media row's file, named as MainActivity names it; a blob with no row is sha.bin. The
     *  folder is made here, as a phone that never saved media has none and a download writes into it. */
    @Override public File mediaFile(String sha256) {
        List<Map<String, Object>> r = db.query(
            "SELECT id, kind, filename FROM media WHERE sha256 = ? ORDER BY id LIMIT 1", sha256);
        return new File(workDir(), r.isEmpty() ? sha256 + ".bin" : RoundsModule.mediaZipName(r.get(0)));
    }

    @Override public void markMediaLocal(String sha256) {
        db.exec("UPDATE media SET local_path = ? WHERE sha256 = ?",
            "media/" + mediaFile(sha256).getName(), sha256);
    }

    @Override public void putMedia(String sha256, File source) throws IOException {
        File dest = mediaFile(sha256);
        if (dest.exists()) dest.delete();
        if (!source.renameTo(dest)) throw new IOException("cannot move " + source + " to " + dest);
        markMediaLocal(sha256);
    }

    // ---- paired devices -------------------------------------------------

    @Override public boolean check(String deviceId, String tokenHash) {
        return !db.query("SELECT id FROM sync_devices WHERE id = ? AND token_hash = ?",
            deviceId, tokenHash).isEmpty();
    }

    @Override public List<Object> list() {
        return new ArrayList<Object>(db.query(
            "SELECT id, name, peer, paired_at FROM sync_devices ORDER BY paired_at, id"));
    }

    @Override public String pair(String deviceName, String tokenHash, String peer) {
        String id = "dev_" + Contract.newUlid();
        db.exec("INSERT INTO sync_devices (id, name, token_hash, peer, paired_at) VALUES (?, ?, ?, ?, ?)",
            id, deviceName, tokenHash, peer, Contract.nowIso());
        return id;
    }

    @Override public boolean revoke(String deviceId) {
        boolean had = !db.query("SELECT id FROM sync_devices WHERE id = ?", deviceId).isEmpty();
        db.exec("DELETE FROM sync_devices WHERE id = ?", deviceId);
        return had;
    }
}
