/*
 * rounds.Db over the app's SQLiteDatabase. The hospital id and name are read from the meta table
 * on each call, so a store built before the page changes them serves the new values; the values
 * given at construction stand in while meta holds none.
 */
package rounds;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The Android implementation of {@link Db}. */
public final class RoundsDbAndroid implements Db {

    /**
     * Every query, statement and transaction goes through this handle, and nothing in this class
     * opens or closes it.
     */
    private final SQLiteDatabase db;
    /**
     * The hospital id and name are only fallbacks for when meta holds no usable value, while the
     * user and account ids are returned exactly as given.
     */
    private final String hospitalId, hospitalName, userId, accountId;
    private final File mediaDir;

    public RoundsDbAndroid(SQLiteDatabase db, String hospitalId, String hospitalName,
                           String userId, String accountId, File mediaDir) {
        this.db = db;
        this.hospitalId = hospitalId;
        this.hospitalName = hospitalName;
        this.userId = userId;
        this.accountId = accountId;
        this.mediaDir = mediaDir;
    }

    /**
     * Reads one meta value through query and falls back to dflt when there is no row, when v is
     * NULL, or when v is empty text. For example, a row hospital_name = '' yields the name passed
     * to the constructor. A non-text value comes back as its String.valueOf form, so an INTEGER 5
     * gives "5".
     */
    private String meta(String k, String dflt) {
        List<Map<String, Object>> r = query("SELECT v FROM meta WHERE k = ?", k);
        Object v = r.isEmpty() ? null : r.get(0).get("v");
        return v == null || String.valueOf(v).isEmpty() ? dflt : String.valueOf(v);
    }

    @Override public String hospitalId() { return meta("hospital_id", hospitalId); }

    @Override public String hospitalName() { return meta("hospital_name", hospitalName); }

    /**
     * The account and user ids are fixed at construction and are never looked up in meta.
     */
    @Override public String accountId() { return accountId; }

    @Override public String currentUserId() { return userId; }

    /**
     * Each argument is bound as text, so a Long 7 is bound as "7". Any comparison against numbers
     * then relies on SQLite's own type conversion.
     */
    @Override public List<Map<String, Object>> query(String sql, Object... args) {
        String[] bind = new String[args.length];
        for (int i = 0; i < args.length; i++) bind[i] = args[i] == null ? null : String.valueOf(args[i]);
        List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
        Cursor c = db.rawQuery(sql, bind);
        try {
            while (c.moveToNext()) {
                // A LinkedHashMap keeps the columns in the order the SELECT lists them. If two
                // columns share a name, the later one replaces the earlier.
                Map<String, Object> row = new LinkedHashMap<String, Object>();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    // This follows the type mapping the Db interface promises. Any type not
                    // listed, TEXT included, is read with getString.
                    switch (c.getType(i)) {
                        case Cursor.FIELD_TYPE_INTEGER: row.put(c.getColumnName(i), c.getLong(i)); break;
                        case Cursor.FIELD_TYPE_FLOAT: row.put(c.getColumnName(i), c.getDouble(i)); break;
                        case Cursor.FIELD_TYPE_NULL: row.put(c.getColumnName(i), null); break;
                        default: row.put(c.getColumnName(i), c.getString(i));
                    }
                }
                out.add(row);
            }
        } finally {
            // The cursor is closed even when reading a row throws, and the rows read up to that
            // point are lost.
            c.close();
        }
        return out;
    }

    /**
     * Unlike in query, the arguments reach execSQL as objects and are not first turned into
     * strings.
     */
    @Override public void exec(String sql, Object... args) {
        if (args.length == 0) db.execSQL(sql);
        else db.execSQL(sql, args);
    }

    /**
     * Each begin must be paired with exactly one commit or rollback.
     */
    @Override public void begin() { db.beginTransaction(); }

    @Override public void commit() {
        // Without marking the transaction successful, endTransaction would roll it back. So this
        // order is what makes the commit happen.
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * This ends the transaction without marking it successful, so SQLite discards its changes.
     */
    @Override public void rollback() { db.endTransaction(); }

    @Override public File mediaDir() { return mediaDir; }
}
