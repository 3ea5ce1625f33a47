/*
 * The local SQLite store for one phone: it creates and migrates the schema, turns rows into JSON,
 * and funnels every local change through write(). write() stamps authorship, revision and account,
 * then appends a sync_log row. Synced rows arrive through applyRow(), which stores them as sent
 * but refuses rows bound to a different account. The meta table holds the install's account and
 * hospital identity, which ensureAccount() and ensureHospital() create lazily on first use. The
 * first live user acts as "me" for every authorship stamp.
 */
package com.norrezo.rounds;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The local database. One SQLite file per phone.
 *
 *  - Every record carries authorship + revision + tombstone + conflict
 *    columns and the account id it was written under.
 *  - Ids are ULID-style strings with a readable kind prefix.
 *  - Every write() appends a row to sync_log.
 */
public class Db extends SQLiteOpenHelper {

    public static final String NAME = "rounds.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade with the old number, so each new
     * step there must be guarded by oldVersion.
     */
    public static final int VERSION = 12;

    /**
     * Shared by onCreate and onUpgrade; IF NOT EXISTS lets onUpgrade run it on every upgrade
     * without failing when the table is already there.
     */
    public static final String LOG_TABLE = "CREATE TABLE IF NOT EXISTS sync_log (" +
        "seq INTEGER PRIMARY KEY AUTOINCREMENT, account_id TEXT, table_name TEXT," +
        " row_id TEXT, op TEXT, rev INTEGER, ts TEXT)";

    /** The doctor-defined field catalogue. */
    public static final String FIELD_DEFS_TABLE = "CREATE TABLE IF NOT EXISTS field_defs (" +
        "id TEXT PRIMARY KEY, specialty TEXT, patient_id TEXT, parent_id TEXT," +
        " label_ar TEXT, label_en TEXT, type TEXT, options_json TEXT," +
        " scale INTEGER DEFAULT 0, min_value REAL, max_value REAL, unit TEXT," +
        " hint TEXT, order_index INTEGER DEFAULT 0, source TEXT, pack_key TEXT," +
        " phase TEXT, hidden INTEGER DEFAULT 0, in_list INTEGER DEFAULT 0," +
        " created_at TEXT, created_by TEXT, created_by_name TEXT, updated_at TEXT," +
        " updated_by TEXT, updated_by_name TEXT, rev INTEGER DEFAULT 1," +
        " synced_rev INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0, conflict INTEGER DEFAULT 0, account_id TEXT)";

    /** One filled field value. */
    public static final String FIELD_VALUES_TABLE = "CREATE TABLE IF NOT EXISTS field_values (" +
        "id TEXT PRIMARY KEY, entry_id TEXT, patient_id TEXT, field_id TEXT," +
        " value_text TEXT, value_num REAL, value_num2 REAL, value_json TEXT," +
        " media_id TEXT, filled_by TEXT, source_text TEXT," +
        " created_at TEXT, created_by TEXT, created_by_name TEXT, updated_at TEXT," +
        " updated_by TEXT, updated_by_name TEXT, rev INTEGER DEFAULT 1," +
        " synced_rev INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0, conflict INTEGER DEFAULT 0, account_id TEXT)";

    /** Patient comments. */
    public static final String COMMENTS_TABLE = "CREATE TABLE IF NOT EXISTS comments (" +
        "id TEXT PRIMARY KEY, patient_id TEXT, entry_id TEXT, body TEXT," + common() + ")";

    /** Patient change log: one row per changed field with its old and new value. */
    public static final String CHANGES_TABLE = "CREATE TABLE IF NOT EXISTS changes (" +
        "id TEXT PRIMARY KEY, patient_id TEXT, entry_id TEXT, field_id TEXT," +
        " field_label TEXT, old_value TEXT, new_value TEXT, changed_at TEXT," +
        common() + ")";

    /**
     * The application context is passed so the helper does not keep an activity alive.
     */
    public Db(Context c) { super(c.getApplicationContext(), NAME, null, VERSION); }

    /** Columns values() and applyRow() accept, per table. */
    private static final Map<String, String[]> WRITABLE = new HashMap<>();
    static {
        // Any JSON key not listed for a table is dropped by values(). applyRow() also drops it
        // unless it is an integer, authorship, id or account column. A table with no entry here
        // makes both methods throw, because Arrays.asList receives null.
        WRITABLE.put("users", new String[]{
            "name", "role", "phone", "joined_at", "permissions_json",
        });

        WRITABLE.put("patients", new String[]{
            "hospital_id", "name", "age_years", "sex", "mrn", "ward", "bed",
            "specialty", "admission_date", "status", "diagnosis_json", "list_key",
            "note", "follow_up_at",
        });

        WRITABLE.put("checks", new String[]{"patient_id", "key", "done", "detail", "at", "payer_note", "state"});

        WRITABLE.put("comments", new String[]{"patient_id", "entry_id", "body"});

        WRITABLE.put("postop_slots", new String[]{"patient_id", "slot", "card", "post", "discharge", "at"});

        WRITABLE.put("entries", new String[]{
            "patient_id", "phase", "entry_date", "subjective", "findings", "plan", "vitals_json",
            "labs_json", "imaging_json", "cultures_json", "media_json",
        });

        WRITABLE.put("media", new String[]{
            "patient_id", "entry_id", "kind", "filename", "bytes", "sha256", "captured_at", "captured_by", "local_path",
        });

        WRITABLE.put("field_defs", new String[]{
            "specialty", "phase", "patient_id", "parent_id", "label_ar", "label_en", "type", "options_json",
            "scale", "min_value", "max_value", "unit", "hint", "order_index", "source", "pack_key", "hidden", "in_list",
        });

        WRITABLE.put("changes", new String[]{"patient_id", "entry_id", "field_id", "field_label", "old_value", "new_value", "changed_at"});

        WRITABLE.put("field_values", new String[]{
            "entry_id", "patient_id", "field_id", "value_text", "value_num", "value_num2",
            "value_json", "media_id", "filled_by", "source_text",
        });
    }

    /**
     * Runs only on a brand-new file, and builds the schema already at VERSION. The older tables
     * get plain CREATE TABLE; the constants added later bring IF NOT EXISTS so onUpgrade can reuse
     * them.
     */
    @Override public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE meta (k TEXT PRIMARY KEY, v TEXT)");
        db.execSQL("CREATE TABLE users (id TEXT PRIMARY KEY, name TEXT, role TEXT, phone TEXT, joined_at TEXT, permissions_json TEXT," + common() + ")");
        db.execSQL("CREATE TABLE patients (id TEXT PRIMARY KEY, hospital_id TEXT, name TEXT, age_years INTEGER," +
            " sex TEXT, mrn TEXT, ward TEXT, bed TEXT, specialty TEXT, admission_date TEXT, status TEXT," +
            " diagnosis_json TEXT, list_key TEXT, note TEXT, follow_up_at TEXT," + common() + ")");
        db.execSQL("CREATE TABLE entries (id TEXT PRIMARY KEY, patient_id TEXT, phase TEXT, entry_date TEXT," +
            " subjective TEXT, findings TEXT, plan TEXT, vitals_json TEXT," +
            " labs_json TEXT, imaging_json TEXT, cultures_json TEXT, media_json TEXT," + common() + ")");
        db.execSQL("CREATE TABLE media (id TEXT PRIMARY KEY, patient_id TEXT, entry_id TEXT, kind TEXT," +
            " filename TEXT, bytes INTEGER, sha256 TEXT, captured_at TEXT, captured_by TEXT, local_path TEXT," + common() + ")");
        db.execSQL(CHANGES_TABLE);
        db.execSQL("CREATE TABLE checks (id TEXT PRIMARY KEY, patient_id TEXT, key TEXT," +
            " done INTEGER, detail TEXT, at TEXT, payer_note TEXT, state TEXT," + common() + ")");
        db.execSQL("CREATE TABLE postop_slots (id TEXT PRIMARY KEY, patient_id TEXT," +
            " slot INTEGER, card INTEGER, post INTEGER, discharge INTEGER, at TEXT," + common() + ")");
        db.execSQL("CREATE INDEX ix_checks_patient ON checks(patient_id)");
        db.execSQL("CREATE INDEX ix_slots_patient ON postop_slots(patient_id)");
        db.execSQL("CREATE INDEX ix_entries_patient ON entries(patient_id)");
        db.execSQL("CREATE INDEX ix_patients_ward ON patients(ward)");
        db.execSQL("CREATE INDEX ix_media_entry ON media(entry_id)");
        db.execSQL(LOG_TABLE);
        db.execSQL(FIELD_DEFS_TABLE);
        db.execSQL(FIELD_VALUES_TABLE);
        db.execSQL(COMMENTS_TABLE);
    }

    /** Columns write() stamps itself; callers' values for them are dropped. */
    private static final String[] COMMON = {"created_at", "created_by", "created_by_name", "updated_at",
        "updated_by", "updated_by_name", "rev", "deleted", "conflict"};

    /** Authorship, revision, sync, tombstone, conflict and account columns every domain table carries. */
    private static String common() {
        // Kept as one string so every table gets the same columns in the same order; rev starts at
        // 1 and synced_rev at 0, so a new row reads as not yet synced.
        return " created_at TEXT, created_by TEXT, created_by_name TEXT, updated_at TEXT," +
            " updated_by TEXT, updated_by_name TEXT, rev INTEGER DEFAULT 1," +
            " synced_rev INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0, conflict INTEGER DEFAULT 0, account_id TEXT";
    }

    private static boolean hasColumn(SQLiteDatabase db, String table, String column) {
        Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null);
        try {
            while (c.moveToNext()) if (column.equals(c.getString(1))) return true;
            return false;
        } finally { c.close(); }
    }

    /**
     * A table exists if sqlite_master has a row of type 'table' with that name; moveToFirst is
     * true exactly then.
     */
    private static boolean hasTable(SQLiteDatabase db, String table) {
        Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?", new String[]{table});
        try { return c.moveToFirst(); } finally { c.close(); }
    }

    /**
     * Steps run newest first, each guarded by oldVersion, so a phone several versions behind takes
     * every step it missed. SQLiteOpenHelper runs onUpgrade inside a transaction, so a thrown
     * exception here rolls the whole upgrade back.
     */
    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Created on every upgrade if missing.
        db.execSQL(LOG_TABLE);
        db.execSQL(FIELD_DEFS_TABLE);
        db.execSQL(FIELD_VALUES_TABLE);
        // Wrapped in try because field_defs, field_values and the log may have just been created
        // with all current columns, so a repeated DDL error is expected and ignored.
        if (oldVersion < 12) {  // field change log
            try { db.execSQL(CHANGES_TABLE); } catch (Exception ignore) {}
        }
        if (oldVersion < 11) {  // which fields the reading list shows
            try { db.execSQL("ALTER TABLE field_defs ADD COLUMN in_list INTEGER DEFAULT 0"); } catch (Exception ignore) {}
        }
        // The ALTER above swallows its error, so this check is what turns a silently missing
        // column into a failed upgrade. A table created fresh by FIELD_DEFS_TABLE already has
        // in_list and passes.
        if (newVersion >= 11 && !hasColumn(db, "field_defs", "in_list"))
            throw new IllegalStateException("upgrade to 11 did not add field_defs.in_list");
        // Likewise, a swallowed CREATE failure for changes stops the upgrade here instead of
        // leaving later writes to a missing table.
        if (newVersion >= 12 && !hasTable(db, "changes"))
            throw new IllegalStateException("upgrade to 12 did not create changes");
        // Existing checks rows get state NULL; setCheckState writes it, and setCheck leaves it
        // alone.
        if (oldVersion < 10) {  // explicit checklist state
            try { db.execSQL("ALTER TABLE checks ADD COLUMN state TEXT"); } catch (Exception ignore) {}
        }
        if (oldVersion < 9) {  // doctor-hidden fields
            try { db.execSQL("ALTER TABLE field_defs ADD COLUMN hidden INTEGER DEFAULT 0"); } catch (Exception ignore) {}
        }
        if (oldVersion < 8) {  // phase on the catalogue
            try { db.execSQL("ALTER TABLE field_defs ADD COLUMN phase TEXT"); } catch (Exception ignore) {}
        }
        // Every domain table gets synced_rev DEFAULT 0, so rows from before this step count as
        // never synced. A table that already has the column makes its ALTER fail silently.
        if (oldVersion < 7) {  // per-row synced revision
            String[] tables = {"users", "patients", "entries", "media", "checks", "postop_slots", "comments", "field_defs", "field_values"};
            for (String t : tables) {
                try { db.execSQL("ALTER TABLE " + t + " ADD COLUMN synced_rev INTEGER DEFAULT 0"); } catch (Exception ignore) {}
            }
        }
        // Unlike the steps above, these two are not wrapped, so any error here aborts the upgrade.
        if (oldVersion < 6) {  // patient comments + check payer notes
            db.execSQL(COMMENTS_TABLE);
            db.execSQL("ALTER TABLE checks ADD COLUMN payer_note TEXT");
        }
        if (oldVersion < 5) {  // add follow_up_at
            db.execSQL("ALTER TABLE patients ADD COLUMN follow_up_at TEXT");
        }
        // Runs before any account can exist through ensureAccount, so rows written before accounts
        // existed are bound to the same id that meta will later return.
        if (oldVersion < 2) {  // existing data is bound to one account
            // Reuse an account id already in meta, else create one.
            String account = null;
            Cursor mc = db.rawQuery("SELECT v FROM meta WHERE k = 'account_id'", null);
            if (mc.moveToFirst()) account = mc.getString(0);
            mc.close();
            // A missing or empty stored value both count as absent, the same test ensureAccount
            // uses, so the two never disagree about whether an account exists.
            if (account == null || account.isEmpty()) {
                account = ulid("acct_");
                db.execSQL("INSERT OR REPLACE INTO meta (k, v) VALUES ('account_id', ?)", new Object[]{account});
            }
            // Only the six original tables are altered; the later tables are created by constants
            // that already include account_id.
            String[] tables = {"users", "patients", "entries", "media", "checks", "postop_slots"};
            for (String t : tables) {
                db.execSQL("ALTER TABLE " + t + " ADD COLUMN account_id TEXT");
                db.execSQL("UPDATE " + t + " SET account_id = ? WHERE account_id IS NULL", new Object[]{account});
            }
        }
    }

    // ---------- ids ----------
    private static final SecureRandom RND = new SecureRandom();
    /**
     * Crockford base32 alphabet: 32 symbols, no I, L, O or U, so one symbol carries exactly 5
     * bits.
     */
    private static final char[] CROCK = "0123456789ABCDEFGHJKMNPQRSTVWXYZ".toCharArray();

    /** ULID-style id: the kind prefix, 10 Crockford base32 chars of time, 16 random chars. */
    public static String ulid(String prefix) {
        // Ids made later carry a later or equal time part, so ids of one kind sort roughly by
        // creation time.
        long ts = System.currentTimeMillis();
        StringBuilder sb = new StringBuilder(prefix);
        char[] enc = new char[10];
        // Fills from the right, 5 bits per char, so only the low 50 bits of the millisecond clock
        // are kept. Example: ts = 33 gives enc[9] = CROCK[33 & 31] = '1', then ts becomes 1 and
        // enc[8] = '1', and the rest are '0', giving 0000000011.
        for (int i = 9; i >= 0; i--) { enc[i] = CROCK[(int)(ts & 31)]; ts >>>= 5; }
        sb.append(enc);
        // 16 random symbols give 80 random bits, which keeps two ids made in the same millisecond
        // distinct.
        for (int i = 0; i < 16; i++) sb.append(CROCK[RND.nextInt(32)]);
        return sb.toString();
    }

    private static String now() {
        // A new formatter each call because SimpleDateFormat is not thread-safe. The fixed-width
        // UTC form with second precision sorts as text in time order, which the ORDER BY
        // created_at queries rely on.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    // ---------- meta ----------
    public String meta(String k) {
        // Returns null when the key was never set; callers such as ensureAccount treat null and
        // empty the same.
        Cursor c = getReadableDatabase().rawQuery("SELECT v FROM meta WHERE k=?", new String[]{k});
        String v = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return v;
    }

    public void setMeta(String k, String v) {
        ContentValues cv = new ContentValues();
        cv.put("k", k); cv.put("v", v);
        // CONFLICT_REPLACE on the primary key k makes this an upsert: the second call with the
        // same key overwrites v.
        getWritableDatabase().insertWithOnConflict("meta", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    // ---------- users ----------
    /** Users without an author become their own author, named after themselves or the default owner name. */
    private void repairAuthors() {
        try {
            // A user written before any live user existed got empty created_by from me(). This
            // sets both author and editor to the user's own id and name, or to the default owner
            // name when the name is blank. Failures are ignored because the repair is best-effort.
            getWritableDatabase().execSQL("UPDATE users SET created_by = id, created_by_name = CASE WHEN name IS NULL OR name = '' THEN 'صاحب التليفون' ELSE name END,"
                + " updated_by = id, updated_by_name = CASE WHEN name IS NULL OR name = '' THEN 'صاحب التليفون' ELSE name END"
                + " WHERE created_by IS NULL OR created_by = '' OR created_by_name IS NULL OR created_by_name = ''");
        } catch (Exception ignore) {}
    }

    /** The first live user; creates a default owner when there is none. */
    public JSONObject currentUser() {
        try {
            // Same selection as me(), oldest live user by created_at, so the user returned here is
            // the one write() stamps as author.
            Cursor c = getReadableDatabase().rawQuery("SELECT * FROM users WHERE deleted=0 ORDER BY created_at LIMIT 1", null);
            if (c.moveToFirst()) {
                JSONObject o = row(c);
                c.close();
                return o;
            }
            c.close();
            // Run before inserting, to repair any earlier users left without an author.
            repairAuthors();
            ContentValues cv = new ContentValues();
            cv.put("name", "صاحب التليفون");
            cv.put("role", "doctor");
            cv.put("joined_at", now());
            cv.put("permissions_json", "{}");
            // At this point no live user exists, so write() stamps empty authorship; the
            // repairAuthors call that follows makes the new user its own author.
            String id = write("users", null, cv);
            repairAuthors();
            return row("users", id);
        } catch (Exception e) { return new JSONObject(); }
    }

    public JSONObject saveUser(JSONObject u) {
        try {
            String id = u.optString("id", "");
            ContentValues v = values("users", u);

            // No id means a new user with a generated usr_ id and rev 1; otherwise the existing
            // row is updated and its rev is increased.
            if (id.isEmpty()) {
                id = write("users", null, v);
            } else {
                // joined_at is kept from the first save
                v.remove("joined_at");
                write("users", id, v);
            }
            return row("users", id);
        } catch (Exception e) { return new JSONObject(); }
    }

    // ---------- account ----------
    /** Generate the account identity on first run; every domain row binds to it. */
    public String ensureAccount() {
        // Created once and stored in meta; later calls return the stored value, so every row and
        // sync_log entry carries the same account.
        String acct = meta("account_id");
        if (acct == null || acct.isEmpty()) { acct = ulid("acct_"); setMeta("account_id", acct); }
        return acct;
    }

    /** This install's account identity — bound into every domain row at insert. */
    public String accountId() { return ensureAccount(); }

    /** The hospital id patient rows carry; generated on first use. */
    public String ensureHospital() {
        String h = meta("hospital_id");
        // On first generation it also records schema "1"; that key is written only here, together
        // with a new hospital id.
        if (h == null || h.isEmpty()) {
            h = ulid("hos_");
            setMeta("hospital_id", h);
            setMeta("schema", "1");
        }
        return h;
    }

    // ---------- row ↔ JSON ----------
    private JSONObject row(Cursor c) throws Exception {
        JSONObject o = new JSONObject();
        // Column names become JSON keys as they come from SELECT *, and SQL NULL becomes
        // JSONObject.NULL rather than a missing key.
        for (int i = 0; i < c.getColumnCount(); i++) {
            String col = c.getColumnName(i);
            if (c.isNull(i)) o.put(col, JSONObject.NULL);
            else {
                // Only these columns come back as numbers. Every other column, including done,
                // slot and in_list, comes back as text such as "1".
                boolean isInt = col.equals("age_years") || col.equals("bytes") || col.equals("rev") || col.equals("deleted") || col.equals("conflict");
                if (isInt) o.put(col, c.getLong(i));
                else o.put(col, c.getString(i));
            }
        }
        return o;
    }

    public JSONObject row(String table, String id) {
        try {
            // A missing id gives an empty object rather than null, as does any query error, so
            // callers must check for an empty result rather than catch.
            Cursor c = getReadableDatabase().rawQuery("SELECT * FROM " + table + " WHERE id=?", new String[]{id});
            JSONObject o = c.moveToFirst() ? row(c) : null;
            c.close();
            return o == null ? new JSONObject() : o;
        } catch (Exception e) { return new JSONObject(); }
    }

    public JSONArray rows(String table, String where, String[] args, String order) {
        JSONArray out = new JSONArray();
        try {
            // where and order are pasted into the SQL as given, and args binds the ? marks inside
            // where; null skips the clause.
            Cursor c = getReadableDatabase().rawQuery("SELECT * FROM " + table +
                (where == null ? "" : " WHERE " + where) + (order == null ? "" : " ORDER BY " + order), args);
            while (c.moveToNext()) out.put(row(c));
            c.close();
        } catch (Exception e) { /* return the rows read so far */ }
        return out;
    }

    /** All non-deleted rows of a table as a JSON array. */
    public JSONArray live(String table, String order) {
        // Tombstoned rows (deleted=1) are left out, as are rows whose deleted is NULL.
        return rows(table, "deleted=0", null, order);
    }

    /** Live row counts for the main tables. */
    public JSONObject counts() {
        JSONObject o = new JSONObject();
        for (String t : new String[]{"patients", "entries", "media", "users"}) {
            try {
                // A table that fails to query is left out of the result rather than reported as 0.
                Cursor c = getReadableDatabase().rawQuery("SELECT count(*) FROM " + t + " WHERE deleted=0", null);
                c.moveToFirst(); o.put(t, c.getInt(0)); c.close();
            } catch (Exception ignore) {}
        }
        return o;
    }

    /** All rows, tombstones included, oldest first. */
    public JSONArray all(String table) { return rows(table, null, null, "created_at"); }

    // ---------- authorship ----------
    /** The first live user's id + name; write() stamps them on every row. */
    private String[] me() {
        // With no live user both fields stay empty strings, so a write made then carries an empty
        // author.
        Cursor c = getReadableDatabase().rawQuery("SELECT id, name FROM users WHERE deleted=0 ORDER BY created_at LIMIT 1", null);
        String[] me = new String[]{ "", "" };
        if (c.moveToFirst()) { me[0] = c.getString(0); me[1] = c.getString(1); }
        c.close();
        return me;
    }

    // ---------- mutations ----------
    /** Writable columns of a JSON object as ContentValues; JSON columns go through Canon. */
    public ContentValues values(String table, JSONObject o) throws Exception {
        ContentValues cv = new ContentValues();
        // Throws if the table has no WRITABLE entry; the exception propagates to the caller.
        Set<String> allowed = new HashSet<>(Arrays.asList(WRITABLE.get(table)));
        Iterator<String> keys = o.keys();
        while (keys.hasNext()) {
            String k = keys.next();
            // Keys such as id, rev, deleted and the authorship columns are dropped here, so
            // callers cannot set them through values().
            if (!allowed.contains(k)) continue;
            Object v = o.get(k);
            // An explicit JSON null stores SQL NULL, while a missing key leaves the column out so
            // an update keeps its current value.
            if (v == JSONObject.NULL) { cv.putNull(k); continue; }
            // These keys must hold whole-number text: 1 or "1" parse to 1, while 1.5 or true make
            // parseLong throw out of values().
            boolean isInt = k.equals("age_years") || k.equals("bytes") || k.equals("done") || k.equals("slot")
                || k.equals("card") || k.equals("post") || k.equals("discharge") || k.equals("in_list");
            if (isInt) cv.put(k, Long.parseLong(String.valueOf(v)));
            else if (Canon.isJsonColumn(k)) cv.put(k, Canon.of(String.valueOf(v)));
            else cv.put(k, String.valueOf(v));
        }
        // A patient row always leaves with a hospital id, taken from meta or generated on first
        // use.
        if (table.equals("patients") && !cv.containsKey("hospital_id")) cv.put("hospital_id", ensureHospital());
        return cv;
    }

    /** Inserts (no id) or updates a row, stamping authorship and rev, and logs it in sync_log. Returns the row id. */
    public String write(String table, String id, ContentValues cv) throws Exception {
        SQLiteDatabase db = getWritableDatabase();
        // The author is read once per write; the insert and update paths both use this one id,
        // name and timestamp.
        String[] me = me();
        String uid = me[0];
        String uname = me[1];
        String t = now();
        // a caller's deleted flag is kept (tombstones); the rest is stamped here
        for (String col : COMMON) if (!col.equals("deleted")) cv.remove(col);
        String rowId;
        if (id != null && !id.isEmpty()) {
            // The stored row supplies the next rev and the original creation stamp, so an update
            // never changes who or when the row was created.
            Cursor c = db.rawQuery("SELECT rev, created_at, created_by, created_by_name, conflict FROM " + table + " WHERE id=?",
                    new String[]{id});
            int rev;
            // Example: a row at rev 3 is written again and gets rev 4. When the id is not found,
            // rev is 1 and the update below matches no row.
            if (c.moveToFirst()) {
                rev = c.getInt(0) + 1;
                cv.put("created_at", c.getString(1));
                cv.put("created_by", c.getString(2));
                cv.put("created_by_name", c.getString(3));
                // The conflict flag is carried over unchanged; write() never sets or clears it on
                // an existing row.
                cv.put("conflict", c.getInt(4));
            } else {
                rev = 1;
            }
            c.close();
            cv.put("updated_at", t);
            cv.put("updated_by", uid);
            cv.put("updated_by_name", uname);
            cv.put("rev", rev);
            // An ordinary edit without deleted stores deleted=0, so it also brings a tombstoned
            // row back to life.
            if (!cv.containsKey("deleted")) cv.put("deleted", 0);
            db.update(table, cv, "id=?", new String[]{id});
            rowId = id;
        } else {
            // The prefix names the table; any table not listed here, including users, gets usr_.
            rowId = ulid(table.equals("patients") ? "pat_"
                : table.equals("entries") ? "ent_"
                : table.equals("media") ? "med_"
                : table.equals("checks") ? "chk_"
                : table.equals("postop_slots") ? "pos_"
                : table.equals("field_defs") ? "fld_"
                : table.equals("field_values") ? "fv_"
                : table.equals("changes") ? "chg_"
                : table.equals("comments") ? "cmt_" : "usr_");
            cv.put("id", rowId);
            // Only inserts stamp the account; an update keeps the account_id already on the row.
            cv.put("account_id", ensureAccount());
            cv.put("created_at", t);
            cv.put("created_by", uid);
            cv.put("created_by_name", uname);
            cv.put("updated_at", t);
            cv.put("updated_by", uid);
            cv.put("updated_by_name", uname);
            cv.put("rev", 1);
            cv.put("deleted", 0);
            cv.put("conflict", 0);
            db.insertOrThrow(table, null, cv);
        }
        // Logged after the insert or update, with the rev just stamped; every write appends a new
        // sync_log row, so one row id can appear many times.
        db.execSQL("INSERT INTO sync_log (account_id, table_name, row_id, op, rev, ts) VALUES (?, ?, ?, ?, ?, ?)",
                new Object[]{ensureAccount(), table, rowId, "put", cv.getAsInteger("rev"), t});
        return rowId;
    }

    /** Stores a row received from sync as-is; rows of another account are refused. */
    public void applyRow(String table, JSONObject o) throws Exception {
        // This also creates the account if none exists yet, so a first sync before any local write
        // still has an account to compare against.
        String acct = ensureAccount();
        String rowAcct = o.isNull("account_id") ? "" : o.optString("account_id", "");
        // A row with no, null or empty account_id is accepted and bound to this account below.
        if (!rowAcct.isEmpty() && !rowAcct.equals(acct)) throw new Exception("row from another account refused");
        ContentValues cv = new ContentValues();
        cv.put("account_id", acct);
        Set<String> allowed = new HashSet<>(Arrays.asList(WRITABLE.get(table)));
        Iterator<String> keys = o.keys();
        while (keys.hasNext()) {
            String k = keys.next();
            Object v = o.get(k);
            // The sender's id is kept, so the same row replaces its local copy instead of being
            // added again.
            if (k.equals("id")) { cv.put("id", String.valueOf(v)); continue; }
            // Whatever the row names, the local account stays bound; a mismatch has already thrown
            // above.
            if (k.equals("account_id")) { cv.put("account_id", acct); continue; }
            if (v == JSONObject.NULL) { cv.putNull(k); continue; }
            // Integer columns are parsed before the writable check, so rev, deleted and conflict
            // from the sender are stored, unlike in values().
            boolean isInt = k.equals("age_years") || k.equals("bytes") || k.equals("rev") || k.equals("deleted") || k.equals("conflict");
            if (isInt) { cv.put(k, Long.parseLong(String.valueOf(v))); continue; }
            // Authorship columns pass by prefix. Any other column not writable for the table, such
            // as synced_rev, is dropped.
            if (!k.startsWith("created_") && !k.startsWith("updated_") && !allowed.contains(k)) continue;
            String s = String.valueOf(v);
            if (Canon.isJsonColumn(k)) s = Canon.of(s);
            cv.put(k, s);
        }
        // CONFLICT_REPLACE deletes and reinserts on the id. Columns not in cv take their defaults,
        // so synced_rev is back to 0, and no sync_log row is written.
        getWritableDatabase().insertWithOnConflict(table, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** Marks a row deleted; the row stays as a tombstone. */
    public JSONObject tombstone(String table, String id) {
        try {
            ContentValues cv = new ContentValues();
            // Goes through write(), so the tombstone bumps rev and is logged in sync_log like any
            // edit.
            cv.put("deleted", 1);
            write(table, id, cv);
            return row(table, id);
        } catch (Exception e) { return new JSONObject(); }
    }

    public JSONArray checks(String patientId) {
        return rows("checks", "patient_id=? AND deleted=0", new String[]{patientId}, "key");
    }

    /** Tick or untick a checklist item. Upserts on (patient, key). */
    public JSONObject setCheck(String patientId, String key, boolean done, String detail) {
        return setCheck(patientId, key, done, detail, null);
    }

    /** Explicit checklist state; "yes" and "na" count as done.
     *  Writes state/done/detail/at; leaves payer_note untouched. */
    public JSONObject setCheckState(String patientId, String key, String state, String detail) {
        try {
            SQLiteDatabase db = getReadableDatabase();
            // Only a live row counts as existing, so after a tombstone the next call inserts a new
            // row with a new id.
            Cursor ex = db.rawQuery("SELECT id FROM checks WHERE patient_id=? AND key=? AND deleted=0 LIMIT 1",
                    new String[]{patientId, key});
            String id = ex.moveToFirst() ? ex.getString(0) : null; ex.close();
            ContentValues cv = new ContentValues();
            cv.put("patient_id", patientId); cv.put("key", key);
            cv.put("state", state == null ? "" : state);
            // Any state other than "yes" or "na", including null, stores done=0.
            cv.put("done", ("yes".equals(state) || "na".equals(state)) ? 1 : 0);
            cv.put("detail", detail == null ? "" : detail); cv.put("at", now());
            return row("checks", write("checks", id, cv));
        } catch (Exception e) { return new JSONObject(); }
    }

    /** Tick or untick a checklist item with an optional payer note. Upserts on (patient, key). */
    public JSONObject setCheck(String patientId, String key, boolean done, String detail, String payerNote) {
        try {
            SQLiteDatabase db = getReadableDatabase();
            Cursor ex = db.rawQuery("SELECT id FROM checks WHERE patient_id=? AND key=? AND deleted=0 LIMIT 1",
                    new String[]{patientId, key});
            String id = ex.moveToFirst() ? ex.getString(0) : null; ex.close();
            // A payer note needs a ticked item with a chosen payer (the detail); it is cut to 500 chars.
            if (payerNote != null && !payerNote.isEmpty()) {
                // The check runs only for a non-empty note. An empty note passes straight through
                // and is written below, so "" clears a stored note.
                if (!done || detail == null || detail.trim().isEmpty())
                    return new JSONObject().put("error", "a payer note needs a chosen payer");
                // Example: a 620-char note is stored as its first 500 chars.
                if (payerNote.length() > 500) payerNote = payerNote.substring(0, 500);
            }
            ContentValues cv = new ContentValues();
            cv.put("patient_id", patientId); cv.put("key", key);
            cv.put("done", done ? 1 : 0); cv.put("detail", detail == null ? "" : detail);
            cv.put("at", now());
            // A null note leaves payer_note out of the values, so an update keeps the stored note;
            // on a new row it stays NULL.
            if (payerNote != null) cv.put("payer_note", payerNote);
            return row("checks", write("checks", id, cv));
        } catch (Exception e) { return new JSONObject(); }
    }

    /** Live post-op slots of a patient, by slot. */
    public JSONArray slots(String patientId) {
        return rows("postop_slots", "patient_id=? AND deleted=0", new String[]{patientId}, "slot");
    }

    /** Sets one column ('card'|'post'|'discharge') of a slot. Upserts on (patient, slot). */
    public JSONObject setSlot(String patientId, int slot, String col, boolean done) {
        try {
            Cursor ex = getReadableDatabase().rawQuery(
                "SELECT id FROM postop_slots WHERE patient_id=? AND slot=? AND deleted=0 LIMIT 1",
                new String[]{patientId, String.valueOf(slot)});
            // Matches a live row by patient and slot number; like the checklist, a tombstoned slot
            // is not reused.
            String id = ex.moveToFirst() ? ex.getString(0) : null; ex.close();
            ContentValues cv = new ContentValues();
            cv.put("patient_id", patientId); cv.put("slot", slot);
            // A new slot starts with all three flags 0, so the row is complete even though only
            // one column is being set.
            if (id == null) { cv.put("card", 0); cv.put("post", 0); cv.put("discharge", 0); }
            cv.put(col, done ? 1 : 0); cv.put("at", now());
            return row("postop_slots", write("postop_slots", id, cv));
        } catch (Exception e) { return new JSONObject(); }
    }

    /** Direct access to the writable database. */
    public SQLiteDatabase raw() { return getWritableDatabase(); }

    /** The stored hospital name, or empty. */
    public String hospitalName() {
        String n = meta("hospital_name"); return n == null ? "" : n;
    }

    public void setHospitalId(String id) { setMeta("hospital_id", id == null ? "" : id); }

    public void setHospitalName(String n) { setMeta("hospital_name", n == null ? "" : n); }

    /** Every conflicted row across the domain tables, tagged with its table. */
    public JSONArray conflicts() {
        JSONArray out = new JSONArray();
        // Only these four tables are searched; conflicted rows in other tables are not listed.
        for (String t : new String[]{"patients", "entries", "checks", "postop_slots"}) {
            JSONArray rows = rows(t, "conflict=1", null, "updated_at DESC");
            for (int i = 0; i < rows.length(); i++) {
                JSONObject r = rows.optJSONObject(i);
                if (r == null) continue;
                // The __table key tells the caller which table the row came from, since ids alone
                // do not say.
                try { r.put("__table", t); } catch (Exception ignore) {}
                out.put(r);
            }
        }
        return out;
    }

    /** Every table with its column names and types. */
    public JSONArray schemaInfo() {
        JSONArray out = new JSONArray();
        List<String> tables = new ArrayList<>();
        Cursor c = getReadableDatabase().rawQuery(
            "SELECT name FROM sqlite_master WHERE type='table' AND name NOT LIKE 'sqlite_%' AND name<>'android_metadata'", null);
        while (c.moveToNext()) tables.add(c.getString(0));
        c.close();
        for (String t : tables) {
            JSONObject o = new JSONObject();
            JSONArray cols = new JSONArray();
            Cursor p = getReadableDatabase().rawQuery("PRAGMA table_info(" + t + ")", null);
            while (p.moveToNext()) cols.put(p.getString(1) + " " + p.getString(2));
            p.close();
            try { o.put("table", t); o.put("columns", cols); } catch (Exception ignore) {}
            out.put(o);
        }
        return out;
    }

}
