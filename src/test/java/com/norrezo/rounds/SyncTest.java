/*
 * Robolectric tests for phone-to-phone sync: host() serves one phone's store through a SyncServer,
 * and the other phone syncs to it over loopback with SyncCoordinator and a SyncClient,
 * authenticating with the server's pairing code or with device credentials from an earlier pass.
 * The server field is shared state, and the @After method stops it after every test so no server
 * outlives its test. Tests check that rows, media and edit conflicts reach both phones alike, that
 * a paired device reconnects, is listed and can be revoked, that the events stream reports a local
 * write, that another hospital is refused, and that peer merges through the page count each row
 * once.
 */
package com.norrezo.rounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.elrorel.sync.Contract;
import com.elrorel.sync.DbStore;
import com.elrorel.sync.Row;
import com.elrorel.sync.Store;
import com.elrorel.sync.SyncClient;
import com.elrorel.sync.SyncCoordinator;
import com.elrorel.sync.SyncException;
import com.elrorel.sync.SyncServer;
import com.elrorel.sync.android.SyncStores;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {

  static final String HOST = "127.0.0.1";
  /**
   * Set by host(); each test hosts at most one server, so this single field is enough for stop()
   * to find it.
   */
  SyncServer server;

  @After public void stop() {
    if (server != null) server.stop();
  }

  SyncServer host(Store store) throws Exception {
    server = new SyncServer(store, "host phone", null);
    // Port 0 takes any free port, and callers read it back through server.port().
    server.start(0);
    return server;
  }

  /** Every row of every table, by id, as its canonical text. */
  static Map<String, String> all(Store s) {
    // Keyed by row id across all tables, so two stores compare equal only when they hold the same
    // ids with the same canonical text; the TreeMap keeps a failing assertion's output sorted by
    // id.
    Map<String, String> out = new TreeMap<String, String>();
    for (String t : Contract.TABLES) for (Row r : s.rows(t)) out.put(r.id(), Contract.canonicalText(r));
    return out;
  }

  static String patient(String name) {
    // The name is spliced in unescaped, so callers pass plain names without quotes or backslashes.
    return "{\"name\":\"" + name + "\",\"sex\":\"f\",\"status\":\"active\",\"list_key\":\"waiting\"}";
  }

  @Test public void aFullPassSwapsRowsAndMediaAndForksAConflictAlikeOnBothPhones() throws Exception {
    App app = App.start();
    assertEquals("{\"ok\":true}", app.page.sync_probe());
    Store a = SyncStores.get();
    // db_save answers with JSON holding the new row's id, which later lines use as a foreign key
    // and for lookups.
    String pa = new JSONObject(app.page.db_save("patients", patient("Mona"))).getString("id");
    app.page.db_save("comments", "{\"patient_id\":\"" + pa + "\",\"body\":\"seen\"}");

    Phone b = new Phone("b");
    // Phone b takes the app's hospital id so the coordinator's hospital check lets the pass
    // through.
    b.db.setHospitalId(app.page.db_hospital());
    String pb = b.save("patients", patient("Adel"));
    byte[] pic = new byte[70000];
    pic[5] = 7;
    String picB = b.picture(pb, pic);
    DbStore storeB = b.store();
    host(storeB);

    // Phone a is the client and phone b the host, so rows move both ways in one call.
    SyncCoordinator.Outcome out = SyncCoordinator.sync(a, "phone a", new SyncClient(HOST, server.port()),
        server.code(), a.hospitalId());
    // Phone a has saved no media of its own yet, so its media folder is made by the pass.
    assertEquals(1, out.mediaDownloaded);
    assertEquals(all(a), all(storeB));
    assertEquals("Adel", new JSONObject(app.page.db_row("patients", pb)).getString("name"));
    assertEquals("{\"ok\":true}", app.page.media_has(Phone.sha256(pic)));
    // The downloaded file keeps b's media id as its name, with a .png suffix.
    assertEquals(picB + ".png", a.mediaFile(Phone.sha256(pic)).getName());

    // The same revision edited on both phones forks into the same two rows on both; a's sketch goes up.
    String sketch = new JSONObject(app.page.sketch_save(pa, app.page.qr_png("a sketch", 64))).getString("media_id");
    String shaA = new JSONObject(app.page.db_row("media", sketch)).getString("sha256");
    // Both phones edit the same revision of pb before the next pass, which the second sync must
    // fork rather than overwrite.
    app.page.db_save("patients", "{\"id\":\"" + pb + "\",\"note\":\"from a\"}");
    b.save("patients", "{\"id\":\"" + pb + "\",\"note\":\"from b\"}");
    out = SyncCoordinator.sync(a, "phone a", new SyncClient(HOST, server.port()), server.code(), a.hospitalId());
    assertEquals(1, out.mediaUploaded);
    assertTrue(storeB.hasMedia(shaA));
    assertEquals(1, out.pulled.conflicts);
    assertEquals(all(a), all(storeB));
    // The fork is stored as pb with a "__c2" suffix and flagged with conflict 1; db_conflicts then
    // lists exactly one.
    assertEquals(1, new JSONObject(app.page.db_row("patients", pb + "__c2")).getInt("conflict"));
    assertEquals(1, new org.json.JSONArray(app.page.db_conflicts()).length());
  }

  @Test public void aPairedPhoneReconnectsWithoutCodeIsListedAndCanBeRevoked() throws Exception {
    Phone a = new Phone("a"), b = new Phone("b");
    b.db.setHospitalId(a.db.ensureHospital());
    DbStore storeA = a.store();
    host(b.store());
    SyncClient first = new SyncClient(HOST, server.port());
    SyncCoordinator.sync(storeA, "phone a", first, server.code(), storeA.hospitalId());
    // The first pass leaves the client with a device id and token, which are kept for the
    // reconnect.
    String id = first.deviceId(), token = first.deviceToken();
    server.rotateCode();

    SyncClient again = new SyncClient(HOST, server.port());
    // The second pass sends an empty code, so only the saved id and token can let it in after the
    // code was rotated.
    SyncCoordinator.sync(storeA, "phone a", again, "", storeA.hospitalId(), id, token);
    assertEquals(id, ((Map<?, ?>) again.devices().get(0)).get("id"));
    assertTrue(again.revokeDevice(id));
    try {
      // A fresh client with the revoked credentials must fail with device_unknown rather than open
      // a session.
      new SyncClient(HOST, server.port()).deviceHello(id, token, "phone a");
      fail("a revoked token still opened a session");
    } catch (SyncException e) {
      assertEquals("device_unknown", e.code);
    }
  }

  @Test public void theEventsStreamCarriesALocalWrite() throws Exception {
    Phone a = new Phone("a"), b = new Phone("b");
    b.db.setHospitalId(a.db.ensureHospital());
    DbStore storeB = b.store();
    host(storeB);
    SyncClient c = new SyncClient(HOST, server.port());
    SyncCoordinator.sync(a.store(), "phone a", c, server.code(), storeB.hospitalId());
    // The sequence is taken before the write, so an event newer than it has to carry the written
    // row.
    long since = storeB.lastSeq();
    String written = b.save("patients", patient("Sara"));

    Socket s = new Socket(HOST, server.port());
    // The timeout makes the test fail instead of hanging when no event arrives.
    s.setSoTimeout(10000);
    OutputStream o = s.getOutputStream();
    // A raw HTTP request, since the header sends the device credentials as "id:token".
    o.write(("GET /sync/events?since=" + since + " HTTP/1.1\r\nX-Rounds-Device: " + c.deviceId() + ":"
        + c.deviceToken() + "\r\n\r\n").getBytes("UTF-8"));
    o.flush();
    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
    assertEquals("HTTP/1.1 200 OK", in.readLine());
    String line;
    // Skips the status line, headers and any other lines up to the first event payload.
    while ((line = in.readLine()) != null && !line.startsWith("data: ")) { }
    s.close();
    assertTrue(line, line.contains(written));
  }

  @Test public void aPhoneOfAnotherHospitalIsRefusedBeforeAnythingMoves() throws Exception {
    // Phone b never gets a hospital id, while a gets a new one below, so their hospitals differ.
    Phone a = new Phone("a"), b = new Phone("b");
    a.save("patients", patient("Huda"));
    DbStore storeB = b.store();
    host(storeB);
    try {
      SyncCoordinator.sync(a.store(), "phone a", new SyncClient(HOST, server.port()), server.code(),
          a.db.ensureHospital());
      fail("another hospital was let in");
    } catch (SyncException e) {
      assertEquals(SyncException.HOSPITAL_MISMATCH, e.code);
    }
    // Nothing may be written to the host before the mismatch is detected.
    assertEquals(0, storeB.count("patients"));
  }

  @Test public void mergePeerAddsAPeersRowsOnceThroughThePage() throws Exception {
    App app = App.start();
    Phone b = new Phone("b");
    b.db.setHospitalId(app.page.db_hospital());
    b.save("patients", patient("Omar"));
    String rows = b.db.all("patients").toString();
    // Merging the same rows a second time must count them as unchanged, not add them again.
    assertEquals("{\"ok\":true,\"added\":1,\"updated\":0,\"conflicts\":0,\"unchanged\":0}",
        app.page.db_mergePeer("patients", rows));
    assertEquals("{\"ok\":true,\"added\":0,\"updated\":0,\"conflicts\":0,\"unchanged\":1}",
        app.page.db_mergePeer("patients", rows));
    // A row holding only an id makes the merge answer ok:false.
    assertTrue(app.page.db_mergePeer("patients", "[{\"id\":\"x\"}]").contains("\"ok\":false"));
  }
}
