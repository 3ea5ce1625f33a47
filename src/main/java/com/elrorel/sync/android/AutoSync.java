/*
 * Drives automatic sync on a phone: it keeps the foreground hosting service running and, when the
 * phone is not hosting, runs one background join against the peer saved in SharedPreferences.
 * Progress lives in static volatile fields that the join thread writes and statusJson reads for
 * the WebView. hostStopped gates every programmatic start. The running flag keeps tryRejoin to one
 * join thread at a time and is cleared in finally.
 */
package com.elrorel.sync.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.elrorel.sync.Store;
import com.elrorel.sync.SyncClient;
import com.elrorel.sync.SyncCoordinator;
import com.elrorel.sync.SyncException;

/**
 * The auto-sync coordinator: every phone hosts (foreground service
 * listening) and, when it is not hosting, tries to rejoin its last-paired
 * peer.
 */
public final class AutoSync {

    /**
     * SharedPreferences file holding peer_address, peer_name, peer_code, peer_device_id and
     * peer_device_token.
     */
    private static final String PREFS = "rounds-sync";
    /** A user tap on Stop Hosting sticks: nothing may start hosting again
     *  until a human start clears it. */
    private static volatile boolean hostStopped = false;
    // Live sync feedback, read by the UI poller:
    //   state: idle | hosting | stopped | syncing | ok | error | hospital | notfound
    private static volatile String state = "idle";
    /**
     * Extra text for the state: an error sentence, the peer name, or "changed"/"same" after
     * success.
     */
    private static volatile String detail = "";
    /**
     * Wall-clock millis of the last successful sync. 0 means none since process start.
     */
    private static volatile long lastOk = 0;
    /**
     * Set before the join thread starts and cleared in its finally, so a call made while a join
     * runs returns at once.
     */
    private static volatile boolean running = false;

    private AutoSync() {
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Minimal JSON string escape (state/names only, no UTF-16 surrogate care). */
    private static String esc(String s) {
        // Quotes and backslashes are escaped, and newlines and other control chars become spaces,
        // so the value stays on one JSON line.
        if (s == null) return "";
        StringBuilder o = new StringBuilder(s.length() + 8);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\') o.append('\\').append(c);
            else if (c == '\n') o.append(' ');
            else if (c < 0x20) o.append(' ');
            else o.append(c);
        }
        return o.toString();
    }

    /** Current status as JSON for the WebView bridge. */
    public static String statusJson(Context ctx) {
        SharedPreferences p = prefs(ctx);
        boolean hosting = SyncForegroundService.isHosting();
        String code = hosting ? SyncForegroundService.currentCode() : null;
        int port = hosting ? SyncForegroundService.currentPort() : 0;
        String s = state;
        // An idle state is shown as hosting while the service runs, so the UI never reads idle for
        // a hosting phone.
        if (hosting && "idle".equals(s)) s = "hosting";
        // Builds the JSON by hand. Every string value goes through esc, while booleans and numbers
        // are written bare.
        return "{"
                + "\"hosting\":" + hosting
                + ",\"state\":\"" + esc(s) + "\""
                + ",\"detail\":\"" + esc(detail) + "\""
                + ",\"last_ok\":" + lastOk
                + ",\"has_peer\":" + !p.getString("peer_address", "").isEmpty()
                + ",\"peer_name\":\"" + esc(p.getString("peer_name", "")) + "\""
                + ",\"code\":\"" + esc(code == null ? "" : code) + "\""
                + ",\"port\":" + port
                + ",\"host_stopped\":" + hostStopped
                + "}";
    }

    /** Host this phone for incoming syncs. Idempotent. */
    public static void startHosting(Context ctx) {
        startHosting(ctx, false);
    }

    /**
     * Host this phone for incoming syncs. Idempotent.
     *
     * @param fromHuman true when a person tapped Start Hosting: that clears a
     *     prior Stop Hosting. Programmatic callers pass false so they cannot
     *     re-arm hosting that was turned off.
     */
    public static void startHosting(Context ctx, boolean fromHuman) {
        // A human start clears the pin before the check below, so only fromHuman = true can get
        // past an earlier stopHosting.
        if (fromHuman) hostStopped = false;
        if (hostStopped) return;
        // Already hosting: nothing is restarted, and only an idle state is updated so a finished
        // sync result stays visible.
        if (SyncForegroundService.isHosting()) {
            if ("idle".equals(state)) state = "hosting";
            return;
        }
        try {
            // Hosts on the default port, the same one the joiner falls back to.
            SyncForegroundService.start(ctx, LanDiscovery.DEFAULT_PORT,
                    android.os.Build.MODEL + " (rounds)");
            state = "hosting";
            detail = "";
        } catch (Exception e) {
            state = "error";
            detail = String.valueOf(e.getMessage());
        }
    }

    /** Stop hosting and pin it off until a human starts hosting again. */
    public static void stopHosting(Context ctx) {
        // Pinned before the stop attempt, so even if stopping throws, later programmatic starts
        // stay blocked.
        hostStopped = true;
        try {
            SyncForegroundService.stop(ctx);
        } catch (Exception ignored) {
        }
        state = "stopped";
        detail = "";
    }

    /** Call once on app onCreate: host + try to rejoin the peer. */
    public static void launch(Context ctx) {
        // Hosting is tried first. If it starts, the tryRejoin that follows returns early with
        // state "hosting".
        startHosting(ctx);        // ensure hosting (accept)
        tryRejoin(ctx);           // also connect to a known peer (join)
    }

    /**
     * Try to sync with the remembered peer address. Safe to call
     * repeatedly — no-ops if a sync is in flight, if no peer is saved, or if
     * this phone is hosting. Runs off the main thread.
     */
    public static void tryRejoin(Context ctx) {
        // Checked before reading prefs, so overlapping calls do no work while a join thread runs.
        if (running) return;
        final SharedPreferences p = prefs(ctx);
        final String addr = p.getString("peer_address", "");
        if (addr.isEmpty()) {
            // No saved peer: an active hosting state is left as is, otherwise the state returns to
            // idle.
            if (!SyncForegroundService.isHosting()) state = "idle";
            return;
        }
        // A hosting phone does not also act as a joiner.
        if (SyncForegroundService.isHosting()) {
            state = "hosting";
            return;
        }
        // Claimed on this thread before the worker starts, so a second caller sees it right away.
        running = true;
        state = "syncing";
        detail = "";
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String a = addr.replace(" ", "");
                    String h;
                    int pt;
                    int c = a.lastIndexOf(':');
                    if (c < 0) {
                        h = a;
                        pt = LanDiscovery.DEFAULT_PORT;
                    } else {
                        h = a.substring(0, c);
                        try {
                            pt = Integer.parseInt(a.substring(c + 1));
                        } catch (NumberFormatException e) {
                            pt = LanDiscovery.DEFAULT_PORT;
                        }
                    }
                    Store store = SyncStores.require();
                    SyncClient client = new SyncClient(h, pt);
                    SyncCoordinator.Outcome out = SyncCoordinator.sync(store,
                            android.os.Build.MODEL + " (rounds)",
                            client,
                            p.getString("peer_code", ""),
                            store.hospitalId(),
                            p.getString("peer_device_id", ""),
                            p.getString("peer_device_token", ""));
                    // The client's device id and token are saved only when a non-empty token came
                    // back, so the next join sends them instead of the blank defaults.
                    if (client.deviceToken() != null
                            && !client.deviceToken().isEmpty()) {
                        p.edit()
                                .putString("peer_device_id", client.deviceId())
                                .putString("peer_device_token", client.deviceToken())
                                .apply();
                    }
                    state = "ok";
                    lastOk = System.currentTimeMillis();
                    // "changed" or "same" comes from the outcome's changedAnything.
                    detail = out.changedAnything() ? "changed" : "same";
                } catch (SyncException se) {
                    // A hospital mismatch gets its own state with the saved peer name, so the UI
                    // can name the other side.
                    if (SyncException.HOSPITAL_MISMATCH.equals(se.code)) {
                        state = "hospital";
                        detail = p.getString("peer_name", "");
                    } else {
                        state = "error";
                        detail = se.userMessage() == null ? se.code : se.userMessage();
                    }
                } catch (Exception e) {
                    // Peer not reachable this time.
                    state = "notfound";
                    detail = "";
                } finally {
                    // Always cleared, even on error, so the next tryRejoin can run.
                    running = false;
                }
            }
        }, "rounds-autojoin").start();
    }
}
