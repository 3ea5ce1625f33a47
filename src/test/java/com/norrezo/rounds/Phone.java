/*
 * Gives a named phone its own folder under the app's files, holding a database and a media folder.
 * It also has helpers that save rows, file a picture in two saves, and build the rounds.Db adapter
 * that export, import and DbStore read. Construct a Phone before calling adapter or store, since
 * both read its user, account, hospital and media folder.
 */
package com.norrezo.rounds;

import android.content.Context;
import android.content.ContextWrapper;

import com.elrorel.sync.DbStore;

import java.io.File;
import java.io.FileOutputStream;
import java.security.MessageDigest;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/** A second phone in the same test: the app's own Db over a database and media folder of its own. */
public final class Phone {
  public final Db db;
  public final File media;

  public Phone(String name) {
    final File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
    media = new File(dir, "media");
    media.mkdirs();
    // The wrapper resolves database paths inside this phone's folder and returns itself as the
    // application context. This way two phones in one test never share a database file.
    Context ctx = new ContextWrapper(RuntimeEnvironment.getApplication()) {
      @Override public Context getApplicationContext() { return this; }
      @Override public File getDatabasePath(String n) { return new File(dir, n); }
    };
    db = new Db(ctx);
    db.currentUser();
  }

  /** As MainActivity.adapter builds it. */
  public rounds.Db adapter() {
    return new rounds.RoundsDbAndroid(db.raw(), db.ensureHospital(), db.hospitalName(),
        db.currentUser().optString("id", ""), db.accountId(), media);
  }

  public DbStore store() {
    rounds.Db a = adapter();
    // The schema is ensured on the adapter before a DbStore is built over it.
    DbStore.ensureSchema(a);
    return new DbStore(a);
  }

  public String save(String table, String json) throws Exception {
    JSONObject o = new JSONObject(json);
    String id = o.optString("id", "");
    // A missing or empty id passes null, which leads write to create a new row. A given id writes
    // that row. Either way the row id is returned.
    return db.write(table, id.isEmpty() ? null : id, db.values(table, o));
  }

  /** A picture filed as MainActivity files one: the row, then media/<id>.png, then its hash. */
  public String picture(String patientId, byte[] bytes) throws Exception {
    String id = save("media", new JSONObject().put("patient_id", patientId).put("kind", "image")
        .put("filename", "sketch.png").toString());
    File f = new File(media, id + ".png");
    FileOutputStream out = new FileOutputStream(f);
    out.write(bytes);
    out.close();
    // The second save updates the same row by id once the file exists. It adds the byte count, the
    // hash and media/<id>.png.
    save("media", new JSONObject().put("id", id).put("bytes", bytes.length).put("sha256", sha256(bytes))
        .put("local_path", "media/" + id + ".png").toString());
    return id;
  }

  public static String sha256(byte[] b) throws Exception {
    StringBuilder sb = new StringBuilder();
    // Each digest byte becomes two lower-case hex digits, 64 characters in all.
    for (byte x : MessageDigest.getInstance("SHA-256").digest(b)) sb.append(String.format("%02x", x));
    return sb.toString();
  }
}
