/*
 * The database as RoundsModule sees it: the phone's identity, plain SQL with bound arguments, one
 * transaction at a time, and the folder that holds the media files.
 */
package rounds;

import java.io.File;
import java.util.List;
import java.util.Map;

/** What export and import need from the host app's database. */
public interface Db {

    String hospitalId();

    String hospitalName();

    String accountId();

    String currentUserId();

    /** Rows as ordered maps: INTEGER as Long, REAL as Double, TEXT as String, NULL as null. */
    List<Map<String, Object>> query(String sql, Object... args);

    void exec(String sql, Object... args);

    void begin();

    void commit();

    void rollback();

    File mediaDir();
}
