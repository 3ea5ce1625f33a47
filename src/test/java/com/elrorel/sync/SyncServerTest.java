/*
 * Runs a real SyncServer over phone b's store and drives it through SyncClient over the loopback
 * address, with Robolectric supplying the Android classes the phones need. b takes a's hospital id
 * before its store is built, so the client's hello names the host's hospital. The server's
 * listener records the pairing code in force as each line is heard. The tests cover code lockout,
 * expiry, session ids, media hash checks, and the cleanup of half-sent files on both sides.
 */
package com.elrorel.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.norrezo.rounds.Phone;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SyncServerTest {

  Phone a, b;
  DbStore host;
  SyncServer server;
  /** The code in force when the listener heard each line, as the hosting notification draws it. */
  final java.util.Map<String, String> codeWhenHeard = new java.util.concurrent.ConcurrentHashMap<>();

  @Before public void start() throws Exception {
    a = new Phone("a");
    b = new Phone("b");
    b.db.setHospitalId(a.db.ensureHospital());
    host = b.store();
    server = new SyncServer(host, "host phone", line -> codeWhenHeard.put(line, server.code()));
    // client() reads the port back from server.port() instead of assuming one.
    server.start(0);
  }

  @After public void stop() {
    server.stop();
  }

  SyncClient client() {
    return new SyncClient("127.0.0.1", server.port());
  }

  /**
   * why only labels the failure message. The refusal is judged by its code alone.
   */
  static void refused(String code, Object why, Callable c) throws Exception {
    try {
      c.call();
      fail("not refused: " + why);
    } catch (SyncException e) {
      assertEquals(e.getMessage(), code, e.code);
    }
  }

  interface Callable {
    void call() throws Exception;
  }

  /**
   * A fresh client that has said hello with the current code and the host's hospital id.
   */
  SyncClient session() throws Exception {
    SyncClient c = client();
    c.hello(server.code(), host.hospitalId(), "phone a");
    return c;
  }

  @Test public void wrongCodesLockTheCodeAndANewOneIsMade() throws Exception {
    String code = server.code();
    // Picks a code that surely differs from the real one.
    String wrong = code.equals("00000000") ? "11111111" : "00000000";
    refused("bad_code", 1, () -> client().hello(wrong, host.hospitalId(), "x"));
    refused("bad_code", 2, () -> client().hello(wrong, host.hospitalId(), "x"));
    // The third wrong try locks the code and not only refuses it, and the server then replaces the
    // code.
    refused("code_locked", 3, () -> client().hello(wrong, host.hospitalId(), "x"));
    assertFalse(code.equals(server.code()));
    // The listener line for attempt 3 already saw the new code, so the code is replaced before
    // that line is reported.
    assertEquals(server.code(), codeWhenHeard.get("refused a client from 127.0.0.1: wrong code (attempt 3 of 3)"));
    session();
  }

  @Test public void anExpiredCodeIsRefused() throws Exception {
    // Sets the expiry one millisecond in the past without waiting.
    ReflectionHelpers.setField(server, "codeExpiresAt", System.currentTimeMillis() - 1);
    refused("code_expired", "expired", () -> client().hello(server.code(), host.hospitalId(), "x"));
  }

  @Test public void aPullNeedsALiveSession() throws Exception {
    SyncClient c = session();
    // "00" stands for a session the server never issued.
    ReflectionHelpers.setField(c, "sid", "00");
    refused("no_session", "unknown sid", () -> c.pull());
  }

  File file(byte[] bytes) throws Exception {
    // The temp file is made in phone a's media folder, which leftovers later scans.
    File f = File.createTempFile("media", ".bin", a.media);
    FileOutputStream out = new FileOutputStream(f);
    out.write(bytes);
    out.close();
    return f;
  }

  static boolean leftovers(File dir) {
    // A name starting ".incoming-" or ending ".part" counts as a half-written transfer.
    for (String n : dir.list()) if (n.startsWith(".incoming-") || n.endsWith(".part")) return true;
    return false;
  }

  @Test public void anUploadThatDoesNotHashToItsNameLeavesNoFile() throws Exception {
    byte[] pic = new byte[40000];
    // 40000 zero bytes are sent under the hash of 3 zero bytes, so the name and the content cannot
    // agree.
    String sha = Phone.sha256(new byte[3]);
    File src = file(pic);
    refused("media_hash_mismatch", "hash", () -> session().uploadMedia(sha, src));
    assertFalse(host.hasMedia(sha));
    assertFalse(leftovers(host.workDir()));
  }

  @Test public void aTransferCutOffMidFileLeavesNoPartOnEitherSide() throws Exception {
    String patient = b.save("patients", "{\"name\":\"Mona\"}");
    byte[] pic = new byte[100000];
    // The last byte of 9 makes the picture's hash differ from that of the 100000 zero bytes
    // uploaded below.
    pic[99999] = 9;
    String sha = Phone.sha256(pic);
    b.picture(patient, pic);
    File dest = new File(a.media, "got.png");
    try {
      // The client cuts the download after 40000 of its 100000 bytes.
      session().downloadMediaAborting(sha, dest, 40000);
      fail("the download was not cut");
    } catch (IOException expected) {
    }
    assertFalse(dest.exists());
    assertFalse(leftovers(a.media));

    String other = Phone.sha256(new byte[100000]);
    try {
      session().uploadMediaAborting(other, file(new byte[100000]), 40000);
      fail("the upload was not cut");
    } catch (IOException expected) {
    }
    // The host may notice the cut upload only after the test does, so this polls for up to five
    // seconds before asserting.
    long end = System.currentTimeMillis() + 5000;
    while (leftovers(host.workDir()) && System.currentTimeMillis() < end) Thread.sleep(20);
    assertFalse(leftovers(host.workDir()));
    assertFalse(host.hasMedia(other));
    // After both cuts, a whole download still returns all 100000 bytes.
    assertTrue(session().downloadMedia(sha, dest) == 100000);
  }
}
