/*
 * Drives the sync screen opened from the page against a real SyncServer hosted for phone b, a
 * second phone given the same hospital id and one patient. The tests cover hosting (code, address,
 * QR and notification), joining by typed address and code, the later rejoin with the saved device
 * token, a wrong code, joining from a scanned QR, finding a host on the network, and the hotspot
 * flow played through DeviceShadows.Hotspot. Each test calls open first, then host when it needs
 * b's server; stop shuts that server down after every test.
 */
package com.norrezo.rounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.wifi.WifiManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrorel.sync.Pairing;
import com.elrorel.sync.SyncServer;
import com.elrorel.sync.android.SyncActivity;
import com.elrorel.sync.android.SyncForegroundService;
import com.google.zxing.common.BitMatrix;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceShadows.Hotspot.class)
public class SyncScreenTest {

  App app;
  SyncActivity screen;
  SyncServer server;
  Phone b;

  @After public void stop() {
    // server stays null in tests that never host.
    if (server != null) server.stop();
  }

  /** The app, its sync screen opened from the page, and phone b of the same hospital with a patient. */
  void open() throws Exception {
    app = App.start();
    // Robolectric records the start of the sync screen without running it, so the test builds
    // SyncActivity from that same intent.
    assertEquals("{\"ok\":true}", app.page.sync_open());
    Intent i = shadowOf(app.activity).getNextStartedActivity();
    assertEquals(SyncActivity.class.getName(), i.getComponent().getClassName());
    screen = Robolectric.buildActivity(SyncActivity.class, i).setup().get();
    b = new Phone("b");
    // Sharing the app's hospital id lets the pull go through, and b's one patient is the record
    // expected to arrive.
    b.db.setHospitalId(app.page.db_hospital());
    b.save("patients", "{\"name\":\"Adel\"}");
  }

  void host(int port) throws Exception {
    // The name given here is what the joiner saves and what Find reports. Port 0 lets a free port
    // be picked, read back with server.port().
    server = new SyncServer(b.store(), "ward b phone", null);
    server.start(port);
  }

  void tap(String text) {
    Device.find(screen.findViewById(android.R.id.content), text).performClick();
    // Idling after the click lets the screen's posted updates land before the next check.
    app.idle();
  }

  void type(String hint, String text) {
    ((EditText) Device.find(screen.findViewById(android.R.id.content), hint)).setText(text);
  }

  /** The last line of the screen once it no longer says it is working. */
  String answer() throws Exception {
    // Polls every 30 ms for up to 20 s. The last text line counts as still working while it ends
    // with "..." or reads "Sync"; on timeout, whatever line was last seen is returned.
    long end = System.currentTimeMillis() + 20000;
    String last = "";
    while (System.currentTimeMillis() < end) {
      app.idle();
      java.util.List<String> t = Device.texts(screen.findViewById(android.R.id.content), new ArrayList<String>());
      last = t.get(t.size() - 1);
      if (!last.endsWith("...") && !last.equals("Sync")) return last;
      Thread.sleep(30);
    }
    return last;
  }

  String status() {
    // The screen's second text line.
    return Device.texts(screen.findViewById(android.R.id.content), new ArrayList<String>()).get(1);
  }

  @Test public void hostingShowsTheCodeTheAddressesAndTheQr() throws Exception {
    open();
    // A gateway and this phone's address: the join address shown is the phone's, with port 8770.
    Device.wifi("127.0.0.1", "10.0.2.15");
    Device phone = new Device();
    tap("Start hosting");
    // runServices starts the foreground service the tap asked for, and the three-second idle lets
    // its delayed posts run.
    phone.runServices();
    shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
    String code = SyncForegroundService.currentCode();
    assertTrue(status(), status().contains("code " + code));
    assertTrue(status(), status().contains("join at 10.0.2.15:8770"));
    Bitmap qr = ((BitmapDrawable) App.find(screen.findViewById(android.R.id.content), ImageView.class).getDrawable()).getBitmap();
    int w = qr.getWidth(), h = qr.getHeight();
    int[] px = new int[w * h];
    qr.getPixels(px, 0, w, 0, 0, w, h);
    // The QR read back from the screen's pixels carries the same code, address and hospital id as
    // the status line.
    Pairing.Payload p = Pairing.parse(Pairing.decode(px, w, h));
    assertEquals(code, p.code);
    assertEquals("10.0.2.15:8770", p.address());
    assertEquals(app.page.db_hospital(), p.hospitalId);
    Notification n = shadowOf((NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE))
        .getAllNotifications().get(0);
    assertTrue(n.extras.getString(Notification.EXTRA_TEXT).startsWith("Code " + code));

    tap("New code");
    phone.runServices();
    // New code must give a different code, and Stop hosting must end the hosting.
    assertFalse(code.equals(SyncForegroundService.currentCode()));
    tap("Stop hosting");
    phone.runServices();
    assertFalse(SyncForegroundService.isHosting());
  }

  @Test public void joiningByTypedAddressAndCodeSavesThePeerForTheRejoin() throws Exception {
    open();
    host(0);
    type("host:port", "127.0.0.1:" + server.port());
    type("8-digit code", server.code());
    tap("Sync");
    assertTrue(answer().startsWith("pulled from host: added="));
    assertEquals(1, new org.json.JSONArray(app.page.db_live("patients")).length());
    // A good join saves the peer's name, its code and a non-empty device token in the
    // "rounds-sync" preferences.
    SharedPreferences prefs = screen.getSharedPreferences("rounds-sync", Context.MODE_PRIVATE);
    assertEquals("ward b phone", prefs.getString("peer_name", ""));
    assertEquals(server.code(), prefs.getString("peer_code", ""));
    assertFalse(prefs.getString("peer_device_token", "").isEmpty());

    // The saved code goes stale; the device token alone lets the rejoin in.
    server.rotateCode();
    b.save("patients", "{\"name\":\"Sara\"}");
    // The retry runs off the test thread, so sync_auto_status is polled for up to 20 s until it
    // leaves "syncing". Then b's second patient has arrived, making 2.
    app.page.sync_auto_retry();
    long end = System.currentTimeMillis() + 20000;
    while (new JSONObject(app.page.sync_auto_status()).getString("state").equals("syncing")
        && System.currentTimeMillis() < end) Thread.sleep(30);
    assertEquals("ok", new JSONObject(app.page.sync_auto_status()).getString("state"));
    assertEquals(2, new org.json.JSONArray(app.page.db_live("patients")).length());
  }

  @Test public void aWrongCodeIsToldInPlainWords() throws Exception {
    open();
    host(0);
    type("host:port", "127.0.0.1:" + server.port());
    // Picks a code sure to differ from the server's: all ones when the server's happens to be all
    // zeros.
    type("8-digit code", "00000000".equals(server.code()) ? "11111111" : "00000000");
    tap("Sync");
    assertEquals("Wrong code. Ask the host phone to read its 8-digit code again.", answer());
  }

  static Bitmap qrOf(String text) throws Exception {
    // A 300 px QR of the text, drawn as an ARGB bitmap like a camera thumbnail.
    BitMatrix m = Pairing.qrMatrix(text, 300);
    return Bitmap.createBitmap(Pairing.pixels(m), m.getWidth(), m.getHeight(), Bitmap.Config.ARGB_8888);
  }

  void scan(Bitmap picture) {
    tap("Scan QR");
    // Scan QR starts a camera request for a result; the test answers with the picture in the
    // "data" extra.
    Intent camera = shadowOf(screen).getNextStartedActivityForResult().intent;
    shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", picture));
    app.idle();
  }

  @Test public void joiningFromAPictureOfTheHostsQr() throws Exception {
    open();
    host(0);
    // A payload naming a different hospital is refused with a message that names the host. The
    // server's own payload then fills host:port, and Sync pulls.
    scan(qrOf(new Pairing.Payload(1, "127.0.0.1", server.port(), server.code(), "hos_01J0000000000000000000000A",
        "Other").encode()));
    assertTrue(answer(), answer().startsWith("This phone and the host belong to different hospitals (the host is 'Other')"));
    scan(qrOf(Pairing.forServer(server, "127.0.0.1").encode()));
    assertEquals("127.0.0.1:" + server.port(),
        ((TextView) Device.find(screen.findViewById(android.R.id.content), "host:port")).getText().toString());
    tap("Sync");
    assertTrue(answer().startsWith("pulled from host: added="));
    assertEquals(1, new org.json.JSONArray(app.page.db_live("patients")).length());
  }

  @Test public void findFillsTheAddressOfAHostOnTheNetwork() throws Exception {
    open();
    host(8770);
    // Only a gateway, no phone address. Find reports the server's name and fills the gateway with
    // port 8770, which is why this test hosts on 8770 rather than a free port.
    Device.wifi("127.0.0.1", null);
    tap("Find");
    assertEquals("Found ward b phone", answer());
    assertEquals("127.0.0.1:8770",
        ((TextView) Device.find(screen.findViewById(android.R.id.content), "host:port")).getText().toString());
  }

  @Test public void theHotspotAsksForItsPermissionsThenShowsItsNetwork() throws Exception {
    open();
    tap("Start hotspot");
    // The hotspot asks for its permissions with request code 1001. No permission screen runs here,
    // so the test grants location and nearby Wi-Fi and delivers the result itself.
    assertEquals(1001, shadowOf(screen).getLastRequestedPermission().requestCode);
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
        "android.permission.NEARBY_WIFI_DEVICES");
    screen.onRequestPermissionsResult(1001, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
        new int[]{PackageManager.PERMISSION_GRANTED});
    // Plays the system reporting the hotspot network's name and password, which the screen then
    // shows.
    DeviceShadows.Hotspot.started("RoundsNet", "pass1234");
    app.idle();
    assertNotNull(Device.find(screen.findViewById(android.R.id.content), "Connect to RoundsNet with password pass1234"));
    tap("Start hotspot");
    // A failure for lack of a free channel is shown in plain words.
    DeviceShadows.Hotspot.failed(WifiManager.LocalOnlyHotspotCallback.ERROR_NO_CHANNEL);
    app.idle();
    assertNotNull(Device.find(screen.findViewById(android.R.id.content),
        "No Wi-Fi channel was free for a hotspot. Try again in a moment, or use the hospital Wi-Fi."));
  }
}
