/*
 * Tests for encrypted ".rounds" export files: the @Before method gives phones a and b the same
 * account and hospital, saves a patient with a comment on a, and exports a to good.rounds with the
 * passphrase "pw". repack decrypts and unzips that file, lets a test edit its entries, can rebuild
 * the manifest's shard list, and seals the result into changed.rounds. refused runs an import and
 * requires a RoundsException with the given code. Together they show which check rejects each
 * damaged, foreign or tampered file, and that a failed import writes nothing.
 */
package rounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.elrorel.sync.Json;
import com.norrezo.rounds.Phone;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RoundsModuleTest {

  /**
   * Phone a exports and phone b imports; both are rebuilt before each test.
   */
  Phone a, b;
  String patient;
  File good;

  @Before public void export() throws Exception {
    a = new Phone("a");
    b = new Phone("b");
    // Sharing a's account and hospital lets imports into b pass the identity checks, which other
    // tests break one at a time.
    b.db.setMeta("account_id", a.db.accountId());
    b.db.setHospitalId(a.db.ensureHospital());
    patient = a.save("patients", "{\"name\":\"Mona\"}");
    a.save("comments", "{\"patient_id\":\"" + patient + "\",\"body\":\"seen\"}");
    good = new File(a.media.getParentFile(), "good.rounds");
    RoundsModule.export(a.adapter(), "pw", good);
  }

  static void write(File f, byte[] data) throws Exception {
    FileOutputStream out = new FileOutputStream(f);
    out.write(data);
    out.close();
  }

  /** The good file opened, changed, and sealed again; fix recomputes the manifest's shard hashes. */
  File repack(Consumer<Map<String, byte[]>> change, boolean fix) throws Exception {
    // A LinkedHashMap keeps the entries in their original order when the zip is rebuilt, and adds
    // new entries at the end.
    Map<String, byte[]> zip = new LinkedHashMap<String, byte[]>();
    ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(
        RoundsModule.decrypt(RoundsModule.readFile(good), "pw")));
    for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      in.transferTo(body);
      zip.put(e.getName(), body.toByteArray());
    }
    change.accept(zip);
    // Without fix, the manifest's hashes no longer match the changed entries, which import reports
    // as damaged_file; with fix, the change is hashed and reaches the later content checks.
    if (fix) {
      Map<String, Object> manifest = Json.object(new String(zip.get("manifest.json"), "UTF-8"));
      List<Object> shards = new java.util.ArrayList<Object>();
      for (Map.Entry<String, byte[]> e : zip.entrySet()) {
        if (e.getKey().equals("manifest.json")) continue;
        // Each non-manifest entry is listed with its SHA-256 hex and byte count; for example, a
        // replaced patients.jsonl of "{}\n" is listed with 3 bytes.
        shards.add(Json.map("path", e.getKey(), "sha256", RoundsModule.sha256Hex(e.getValue()),
            "bytes", (long) e.getValue().length));
      }
      manifest.put("shards", shards);
      zip.put("manifest.json", Json.write(manifest).getBytes("UTF-8"));
    }
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ZipOutputStream out = new ZipOutputStream(bytes);
    for (Map.Entry<String, byte[]> e : zip.entrySet()) {
      out.putNextEntry(new ZipEntry(e.getKey()));
      out.write(e.getValue());
      out.closeEntry();
    }
    out.close();
    // Each call overwrites the same file name.
    File f = new File(good.getParentFile(), "changed.rounds");
    write(f, RoundsModule.encrypt(bytes.toByteArray(), "pw"));
    return f;
  }

  static void refused(String code, Phone into, File f, String pass) {
    try {
      RoundsModule.importFile(into.adapter(), f, pass);
      fail("imported a file that should give " + code);
    } catch (RoundsModule.RoundsException e) {
      // The exception's message is shown if the code differs.
      assertEquals(e.getMessage(), code, e.code);
    }
  }

  @Test public void aFileIsRefusedForItsPassphraseFormOrContents() throws Exception {
    refused("wrong_passphrase", b, good, "other");
    File junk = new File(good.getParentFile(), "junk.rounds");
    write(junk, "just some text, not an export at all".getBytes("UTF-8"));
    refused("not_a_rounds_file", b, junk, "pw");
    byte[] kdf = RoundsModule.readFile(good);
    // Changing only byte 7 of the raw file makes the import answer kdf_unsupported instead of
    // wrong_passphrase or not_a_rounds_file.
    kdf[7] = 9;
    write(junk, kdf);
    refused("kdf_unsupported", b, junk, "pw");
    refused("damaged_file", b, repack(z -> z.put("records/patients.jsonl", "{}\n".getBytes()), false), "pw");
    // The hashes are rebuilt here, so the file passes the integrity check and is refused only
    // because the comment names a patient that is not in the file.
    refused("comment_invalid", b, repack(z -> z.put("records/comments.jsonl",
        "{\"id\":\"cmt_1\",\"patient_id\":\"pat_nobody\",\"body\":\"x\"}\n".getBytes()), true), "pw");
  }

  @Test public void aFileIsRefusedForAnotherHospitalOrAccount() throws Exception {
    // Phone c has a's account but no hospital, and phone d has a's hospital but its own account.
    Phone otherHospital = new Phone("c");
    otherHospital.db.setMeta("account_id", a.db.accountId());
    refused("hospital_mismatch", otherHospital, good, "pw");
    Phone otherAccount = new Phone("d");
    otherAccount.db.setHospitalId(a.db.ensureHospital());
    refused("account_mismatch", otherAccount, good, "pw");
  }

  @Test public void aPhoneWithNoAccountIdTakesTheFilesRows() throws Exception {
    Phone fresh = new Phone("e");
    fresh.db.setHospitalId(a.db.ensureHospital());
    // The adapter is built with empty strings after the hospital id, and the import still keeps
    // every row: none are dropped.
    RoundsModule.ImportResult r = RoundsModule.importFile(new RoundsDbAndroid(fresh.db.raw(),
        a.db.ensureHospital(), "", "", "", fresh.media), good, "pw");
    assertEquals(0, r.dropped);
    assertEquals(1, fresh.db.all("patients").length());
    assertEquals(1, fresh.db.all("comments").length());
  }

  @Test public void aFailedImportLeavesTheDatabaseAsItWas() throws Exception {
    // A media entry whose path climbs out with ".." is listed in a rebuilt manifest, so only its
    // path causes the refusal.
    File bad = repack(z -> z.put("media/../../escape.jpg", new byte[]{1}), true);
    refused("damaged_file", b, bad, "pw");
    assertEquals(0, b.db.all("patients").length());
    assertEquals(0, b.db.all("comments").length());
    // A good import afterwards still adds the patient, with a count of 1 for patients, so the
    // refused import left nothing behind that would block it.
    assertEquals(1, RoundsModule.importFile(b.adapter(), good, "pw").perTable.get("patients")[0]);
  }
}
