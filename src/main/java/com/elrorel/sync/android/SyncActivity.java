/*
 * The sync screen. Host: start and stop hosting, a new code, the status lines, this phone's join
 * addresses and the QR of the running host. Hotspot: start one for phones with no shared Wi-Fi and
 * show its network and password. Join: the host's address and code, typed, filled by Find from
 * the local network, or read from a camera picture of the host's QR; Sync runs one pass off the
 * main thread and, once it succeeds, saves the peer where AutoSync's rejoin reads it. Views are
 * built in code; the status is read again every two seconds while the screen is shown.
 */
package com.elrorel.sync.android;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.elrorel.sync.Pairing;
import com.elrorel.sync.Store;
import com.elrorel.sync.SyncClient;
import com.elrorel.sync.SyncCoordinator;
import com.elrorel.sync.SyncException;
import com.google.zxing.common.BitMatrix;

import java.util.List;

/** Host, hotspot and join, on one screen. */
public final class SyncActivity extends Activity {

    /**
     * Request code for the camera picture; onActivityResult drops results that carry any other
     * code.
     */
    private static final int SCAN = 1;

    /**
     * Runs on the main thread: worker threads post their view updates through it, and it drives
     * the refresher.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private TextView status, hotspot, result;
    private ImageView qr;
    private EditText address, code;
    /** The text the QR shows now, so it is drawn again only when it changes. */
    private String shownQr;
    /** The last host read from a QR; Sync joins it through Pairing.clientFor. */
    private Pairing.Payload scanned;

    /**
     * Each run schedules the next 2000 ms later, so one post keeps refreshing until onPause
     * removes it.
     */
    private final Runnable refresher = new Runnable() {
        @Override public void run() {
            refresh();
            ui.postDelayed(this, 2000);
        }
    };

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout c = new LinearLayout(this);
        c.setOrientation(LinearLayout.VERTICAL);
        // 16 dp turned into pixels, e.g. 32 px at density 2.0.
        int p = (int) (16 * getResources().getDisplayMetrics().density);
        c.setPadding(p, p, p, p);
        c.addView(text("Host this phone", 20));
        status = text("", 13);
        c.addView(status);
        qr = new ImageView(this);
        qr.setAdjustViewBounds(true);
        c.addView(qr);
        c.addView(button("Start hosting", new View.OnClickListener() {
            @Override public void onClick(View v) {
                AutoSync.startHosting(SyncActivity.this, true);
                // Refreshed at once so the status changes without waiting for the next refresher
                // run.
                refresh();
            }
        }));
        c.addView(button("Stop hosting", new View.OnClickListener() {
            @Override public void onClick(View v) {
                AutoSync.stopHosting(SyncActivity.this);
                refresh();
            }
        }));
        c.addView(button("New code", new View.OnClickListener() {
            @Override public void onClick(View v) {
                // No refresh is called here, so what this changes appears on the next refresher
                // run, within two seconds while the screen is shown.
                SyncForegroundService.newCode(SyncActivity.this);
            }
        }));
        c.addView(button("Start hotspot", new View.OnClickListener() {
            @Override public void onClick(View v) {
                startHotspot();
            }
        }));
        hotspot = text("", 13);
        c.addView(hotspot);

        c.addView(text("Join another phone", 20));
        address = field("host:port");
        c.addView(address);
        code = field("8-digit code");
        c.addView(code);
        c.addView(button("Find", new View.OnClickListener() {
            @Override public void onClick(View v) {
                find();
            }
        }));
        c.addView(button("Scan QR", new View.OnClickListener() {
            @Override public void onClick(View v) {
                // No output file is given, so the camera returns its picture as a small bitmap in
                // the "data" extra, which onActivityResult reads.
                startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), SCAN);
            }
        }));
        c.addView(button("Sync", new View.OnClickListener() {
            @Override public void onClick(View v) {
                join();
            }
        }));
        result = text("", 13);
        c.addView(result);
        // The column sits in a ScrollView so every control stays reachable on a short screen.
        ScrollView s = new ScrollView(this);
        s.addView(c);
        setContentView(s);
    }

    @Override protected void onResume() {
        super.onResume();
        // post runs the first refresh right away; the refresher then reposts itself.
        ui.post(refresher);
    }

    @Override protected void onPause() {
        // Removing the callbacks stops the refresh loop while the screen is not shown; onResume
        // starts it again.
        ui.removeCallbacks(refresher);
        super.onPause();
    }

    private TextView text(String s, int size) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(size);
        return t;
    }

    private Button button(String label, View.OnClickListener l) {
        Button b = new Button(this);
        b.setText(label);
        b.setOnClickListener(l);
        return b;
    }

    private EditText field(String hint) {
        EditText e = new EditText(this);
        e.setHint(hint);
        e.setSingleLine(true);
        return e;
    }

    private void refresh() {
        StringBuilder sb = new StringBuilder();
        for (String line : SyncForegroundService.statusLines()) sb.append(line).append('\n');
        // The last log line is added only when this phone is not hosting.
        if (!SyncForegroundService.isHosting() && !SyncForegroundService.lastLogLine().isEmpty()) {
            sb.append(SyncForegroundService.lastLogLine()).append('\n');
        }
        LanDiscovery.Local local = LanDiscovery.describe(this);
        sb.append("this phone: ").append(local.describe());
        if (SyncForegroundService.isHosting()) {
            // Join addresses are listed only while hosting, each built with the port the service
            // is on.
            for (String a : LanDiscovery.joinAddresses(this, SyncForegroundService.currentPort())) {
                sb.append("\njoin at ").append(a);
            }
        }
        status.setText(sb);
        // The QR carries this phone's first address; with none, no phone could reach it anyway.
        Pairing.Payload pay = local.addresses.isEmpty() ? null
            : SyncForegroundService.pairingPayload(local.addresses.get(0));
        String payload = pay == null ? null : pay.encode();
        // Null-safe change test: null to null is no change, a new payload is drawn, and a payload
        // that went away clears the image, so the QR is not rebuilt on every two-second refresh.
        if (payload == null ? shownQr != null : !payload.equals(shownQr)) {
            shownQr = payload;
            qr.setImageBitmap(payload == null ? null : qrBitmap(payload));
        }
    }

    private static Bitmap qrBitmap(String text) {
        try {
            // A failure to build the matrix gives a null bitmap, which leaves the QR view empty.
            BitMatrix m = Pairing.qrMatrix(text, 512);
            return Bitmap.createBitmap(Pairing.pixels(m), m.getWidth(), m.getHeight(), Bitmap.Config.ARGB_8888);
        } catch (SyncException e) {
            return null;
        }
    }

    private void startHotspot() {
        // With permissions missing, the request is made and this returns;
        // onRequestPermissionsResult calls back here once they are granted.
        if (HotspotController.permissionsMissing(this)) {
            HotspotController.requestPermissions(this);
            return;
        }
        HotspotController.start(this, new HotspotController.Callback() {
            @Override public void onStarted(String ssid, String password) {
                hotspot.setText("Connect to " + ssid + " with password " + password);
            }

            @Override public void onFailed(String reason, boolean needsPermission) {
                // needsPermission is not read; the reason is shown in either case.
                hotspot.setText(reason);
            }
        });
    }

    @Override public void onRequestPermissionsResult(int req, String[] perms, int[] res) {
        // Results of other permission requests are ignored.
        if (req != HotspotController.REQUEST_PERMISSIONS) return;
        // The permissions are checked again instead of reading the result arrays.
        if (HotspotController.permissionsMissing(this)) {
            hotspot.setText("The hotspot needs the location permission. Use the hospital Wi-Fi instead.");
        } else {
            startHotspot();
        }
    }

    private void find() {
        result.setText("Looking for a host...");
        // Discovery runs on its own thread, and its result is posted back through ui because views
        // may only be touched on the main thread.
        new Thread(new Runnable() {
            @Override public void run() {
                final List<LanDiscovery.Found> found =
                    LanDiscovery.discover(SyncActivity.this, LanDiscovery.DEFAULT_PORT, 5000);
                ui.post(new Runnable() {
                    @Override public void run() {
                        if (found.isEmpty()) {
                            result.setText("No host found. Type its address.");
                            return;
                        }
                        // Only the first host found is used; its address and port fill the field
                        // as address:port.
                        LanDiscovery.Found f = found.get(0);
                        address.setText(f.address + ":" + f.port);
                        result.setText("Found " + f.deviceName());
                    }
                });
            }
        }, "rounds-find").start();
    }

    /** The camera's picture of a host's QR. */
    @Override protected void onActivityResult(int req, int res, Intent data) {
        // A cancelled capture, another request code, or no data leaves the screen as it was.
        if (req != SCAN || res != RESULT_OK || data == null) return;
        Bitmap bm = data.getParcelableExtra("data");
        if (bm == null) return;
        try {
            int w = bm.getWidth(), h = bm.getHeight();
            // The w * h pixels are copied row by row, with a stride of w, as the QR decoder takes
            // them.
            int[] px = new int[w * h];
            bm.getPixels(px, 0, w, 0, 0, w, h);
            // Decoding, parsing and the check against this phone's hospital id all report through
            // SyncException; scanned is set only after all three pass, so a bad picture keeps the
            // last good scan.
            Pairing.Payload p = Pairing.parse(Pairing.decode(px, w, h));
            Pairing.validate(p, SyncStores.require().hospitalId());
            scanned = p;
            // Sync uses this payload only while the address field still holds exactly this
            // address.
            address.setText(p.address());
            code.setText(p.code);
            result.setText("Host " + p.address() + " " + p.hospitalName);
        } catch (SyncException e) {
            result.setText(e.userMessage());
        }
    }

    private void join() {
        // The fields and the scan are read on the main thread before the worker starts, since the
        // worker must not touch views.
        final String addr = address.getText().toString().trim();
        final String typed = code.getText().toString().trim();
        final Pairing.Payload fromQr = scanned;
        final SharedPreferences prefs = getSharedPreferences("rounds-sync", MODE_PRIVATE);
        result.setText("Syncing with " + addr + "...");
        new Thread(new Runnable() {
            @Override public void run() {
                String msg;
                try {
                    Store store = SyncStores.require();
                    // The last colon splits host from port: "h:9000" gives host "h" and port 9000,
                    // "h" alone gets DEFAULT_PORT, and a port that is not a number throws, landing
                    // in the general catch below.
                    int colon = addr.lastIndexOf(':');
                    // The client from the QR is used only when the address was not edited after
                    // the scan; otherwise a plain client goes to the typed host and port.
                    SyncClient client = fromQr != null && fromQr.address().equals(addr)
                        ? Pairing.clientFor(fromQr, store.hospitalId())
                        : new SyncClient(colon < 0 ? addr : addr.substring(0, colon),
                            colon < 0 ? LanDiscovery.DEFAULT_PORT : Integer.parseInt(addr.substring(colon + 1)));
                    SyncCoordinator.Outcome out = SyncCoordinator.sync(store, Build.MODEL + " (rounds)",
                        client, typed, store.hospitalId(),
                        prefs.getString("peer_device_id", ""), prefs.getString("peer_device_token", ""));
                    // The peer is saved only after sync returns without throwing, so a failed pass
                    // keeps the previous one; the device id and token are read from the client
                    // after the pass.
                    prefs.edit()
                        .putString("peer_address", addr)
                        .putString("peer_name", out.hostDeviceName)
                        .putString("peer_code", typed)
                        .putString("peer_device_id", client.deviceId())
                        .putString("peer_device_token", client.deviceToken())
                        .apply();
                    msg = out.summary();
                } catch (SyncException e) {
                    msg = e.userMessage();
                } catch (Exception e) {
                    msg = "Could not sync with " + addr + ": " + e.getMessage();
                }
                final String shown = msg;
                // The result text is posted to the main thread, as the worker may not set views.
                ui.post(new Runnable() {
                    @Override public void run() {
                        result.setText(shown);
                    }
                });
            }
        }, "rounds-join").start();
    }
}
