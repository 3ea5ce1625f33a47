/*
 * Keeps one sync server running inside a foreground service and exposes its state to the UI
 * through static methods. start, stop and newCode send ACTION_START, ACTION_STOP or
 * ACTION_NEW_CODE intents, which onStartCommand dispatches. Starting raises the notification
 * first, then creates and starts the server, then takes a partial WakeLock and a high-performance
 * WifiLock; stopping undoes all of these and removes the notification. The server sits in a static
 * volatile field, so UI code reads its code, port and status without binding. The notification is
 * rebuilt whenever the server logs a line.
 */
package com.elrorel.sync.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import com.elrorel.sync.Pairing;
import com.elrorel.sync.Store;
import com.elrorel.sync.SyncServer;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the sync host under a foreground notification so the OS keeps it alive while
 * hosting.
 *
 * The service also holds a partial WakeLock and a WifiLock (HIGH_PERF) while hosting, so
 * the CPU keeps working and the Wi-Fi radio does not drop into power save.
 */
public final class SyncForegroundService extends Service {
    public static final String ACTION_START = "com.elrorel.sync.action.START_HOST";
    public static final String ACTION_STOP = "com.elrorel.sync.action.STOP_HOST";
    public static final String EXTRA_PORT = "port";
    public static final String EXTRA_DEVICE_NAME = "device_name";

    private static final String CHANNEL_ID = "rounds_sync_host";
    private static final int NOTIFICATION_ID = 4201;

    /**
     * Null when not hosting. Only startHosting and stopHosting write it; the static accessors read
     * it from any thread.
     */
    private static volatile SyncServer server;
    /**
     * Latest line from the server's listener or a start-failure message; it stays set after
     * hosting stops.
     */
    private static volatile String lastLog = "";

    /** True while the service is hosting. Safe to call from the UI thread. */
    public static boolean isHosting() {
        SyncServer s = server;
        return s != null && s.isRunning();
    }

    public static String currentCode() {
        SyncServer s = server;
        return s == null ? null : s.code();
    }

    public static int currentPort() {
        SyncServer s = server;
        return s == null ? 0 : s.port();
    }

    public static String lastLogLine() {
        return lastLog;
    }

    /**
     * A pairing payload for the running host reached at the given address, or null if not
     * hosting or the address is empty.
     */
    public static Pairing.Payload pairingPayload(String host) {
        // Reads the field once, so a concurrent stop that nulls it cannot swap the server between
        // the checks and the call.
        SyncServer s = server;
        if (s == null || !s.isRunning() || host == null || host.isEmpty()) {
            return null;
        }
        return Pairing.forServer(s, host);
    }

    /** Starts hosting (or just raises the notification again if already hosting). */
    public static void start(Context context, int port, String deviceName) {
        Intent intent = new Intent(context, SyncForegroundService.class);
        intent.setAction(ACTION_START);
        intent.putExtra(EXTRA_PORT, port);
        intent.putExtra(EXTRA_DEVICE_NAME, deviceName);
        // From Android O a service started this way must call startForeground soon; onStartCommand
        // does so before creating the server.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    public static void stop(Context context) {
        Intent intent = new Intent(context, SyncForegroundService.class);
        intent.setAction(ACTION_STOP);
        // Delivered to onStartCommand, which tears hosting down and then stops the service.
        context.startService(intent);
    }

    /** ACTION_NEW_CODE rotates the pairing code without restarting the server. */
    public static final String ACTION_NEW_CODE = "com.elrorel.sync.action.NEW_CODE";

    public static void newCode(Context context) {
        Intent intent = new Intent(context, SyncForegroundService.class);
        intent.setAction(ACTION_NEW_CODE);
        context.startService(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        createChannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent arrives when the system restarts the sticky service; it is treated as a
        // start with the default port and name.
        String action = intent == null ? ACTION_START : intent.getAction();
        if (ACTION_STOP.equals(action)) {
            stopHosting();
            stopSelf();
            return START_NOT_STICKY;
        }
        if (ACTION_NEW_CODE.equals(action)) {
            // Without a server there is no code to rotate, so the request only stops the service
            // it started.
            if (server != null) {
                server.rotateCode();
                updateNotification();
                return START_STICKY;
            }
            stopSelf();
            return START_NOT_STICKY;
        }

        int port = intent == null ? LanDiscovery.DEFAULT_PORT
            : intent.getIntExtra(EXTRA_PORT, LanDiscovery.DEFAULT_PORT);
        String deviceName = intent == null ? defaultDeviceName()
            : intent.getStringExtra(EXTRA_DEVICE_NAME);
        // Also covers an intent sent without EXTRA_DEVICE_NAME.
        if (deviceName == null) deviceName = defaultDeviceName();

        // Foreground comes first so the notification is up before the server start, which may fail
        // and call stopSelf.
        startInForeground(deviceName);
        startHosting(port, deviceName);
        // START_STICKY: if the system kills us under pressure, restart with a null intent so
        // the host comes back.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void startInForeground(String deviceName) {
        Notification note = buildNotification(deviceName);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Declare the data-sync foreground-service type.
            startForeground(NOTIFICATION_ID, note, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(NOTIFICATION_ID, note);
        }
    }

    private void startHosting(int port, String deviceName) {
        // A second start while running keeps the existing server and ignores the new port and
        // device name; only the notification was rebuilt.
        if (server != null && server.isRunning()) return;
        try {
            Store store = SyncStores.require();
            // Each log line replaces lastLog and rebuilds the notification, which keeps the shown
            // code and address current.
            server = new SyncServer(store, deviceName, new SyncServer.Listener() {
                @Override
                public void onLog(String line) {
                    lastLog = line;
                    updateNotification();
                }
            });
            server.start(port);
            // Locks are taken only after start succeeds, so a failed start never holds them.
            acquireLocks();
            updateNotification();
        } catch (Exception e) {
            // Any failure, including a missing Store from SyncStores.require, is reported through
            // lastLog, and the service stops itself, which leads to onDestroy.
            lastLog = "could not start hosting: " + e.getMessage();
            stopSelf();
        }
    }

    private void stopHosting() {
        // Can run twice, from ACTION_STOP and again from onDestroy; the second pass finds the
        // field null and the locks already released.
        if (server != null) {
            server.stop();
            server = null;
        }
        releaseLocks();
        HotspotController.stop();
        // Passing true also removes the notification.
        stopForeground(true);
    }

    /**
     * Holds the CPU awake (WakeLock) and the Wi-Fi radio on full performance (WifiLock) while
     * hosting. Both are reference counted off so a stray double-acquire cannot wedge the
     * radio.
     */
    @SuppressWarnings("deprecation")
    private void acquireLocks() {
        PowerManager power = (PowerManager) getSystemService(POWER_SERVICE);
        // A lock is created only when none exists, so repeated calls keep a single WakeLock and a
        // single WifiLock.
        if (power != null && wakeLock == null) {
            wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "rounds:sync-host");
            // With reference counting off, one release frees the lock however often it was
            // acquired.
            wakeLock.setReferenceCounted(false);
            wakeLock.acquire();
        }
        WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        if (wifi != null && wifiLock == null) {
            wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "rounds:sync-wifi");
            wifiLock.setReferenceCounted(false);
            wifiLock.acquire();
        }
    }

    private void releaseLocks() {
        // release is called only on a held lock, and the fields are cleared either way so the next
        // acquireLocks builds fresh locks.
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        wakeLock = null;
        if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
        wifiLock = null;
    }

    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;

    /**
     * Swiping the app out of Recents: if hosting, start the service again on the same port.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // The restart carries the current port but uses defaultDeviceName, not the name hosting
        // was started with.
        if (server != null && server.isRunning()) {
            Intent restart = new Intent(this, SyncForegroundService.class);
            restart.setAction(ACTION_START);
            restart.putExtra(EXTRA_PORT, server.port());
            restart.putExtra(EXTRA_DEVICE_NAME, defaultDeviceName());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(restart);
            } else {
                startService(restart);
            }
        }
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        stopHosting();
        super.onDestroy();
    }

    private String defaultDeviceName() {
        // Yields MODEL followed by " (rounds host)", or "phone (rounds host)" when MODEL is null.
        String model = Build.MODEL == null ? "phone" : Build.MODEL;
        return model + " (rounds host)";
    }

    private void createChannel() {
        // Channels exist only from Android O on; creating a channel that already exists is a
        // no-op, so this can run on every onCreate.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager =
            (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager == null) return;
        NotificationChannel channel = new NotificationChannel(
            CHANNEL_ID, "Rounds sync", NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("Shown while this phone is hosting a sync");
        channel.setShowBadge(false);
        manager.createNotificationChannel(channel);
    }

    private Notification buildNotification(String deviceName) {
        List<String> joins = LanDiscovery.joinAddresses(this, currentPort() == 0
            ? LanDiscovery.DEFAULT_PORT : currentPort());
        String address = joins.isEmpty() ? "no address yet" : joins.get(0);
        String code = currentCode() == null ? "------" : currentCode();
        String text = "Code " + code + " - " + address;

        // Tapping the notification brings the sync screen back to the front.
        Intent open = new Intent(this, SyncActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later;
        // FLAG_UPDATE_CURRENT reuses and refreshes the one with request code 0.
        PendingIntent tap = PendingIntent.getActivity(this, 0, open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        builder
            .setContentTitle("Rounds sync is on")
            .setContentText(text)
            .setStyle(new Notification.BigTextStyle().bigText(
                "Hosting as " + deviceName + "\n" + text
                    + "\n\nKeep this phone awake until the other phone finishes. Tap to stop."))
            .setSmallIcon(android.R.drawable.stat_sys_upload)
            .setOngoing(true)
            .setContentIntent(tap);
        return builder.build();
    }

    private void updateNotification() {
        NotificationManager manager =
            (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager == null) return;
        try {
            // Rebuilds with defaultDeviceName, so after the first update the expanded text shows
            // the model-based name even if start was given another.
            manager.notify(NOTIFICATION_ID, buildNotification(defaultDeviceName()));
        } catch (RuntimeException ignored) {
            // best effort; the foreground notification is already live
        }
    }

    /** A plain status for the UI, one line per fact. */
    public static List<String> statusLines() {
        List<String> lines = new ArrayList<>();
        // Only a null field means not hosting here, so a server that is set but no longer running
        // still reports its port and code.
        SyncServer s = server;
        if (s == null) {
            lines.add("not hosting");
            return lines;
        }
        lines.add("hosting on port " + s.port());
        lines.add("code " + s.code());
        lines.add("clients connected: " + s.connectedSessions());
        // The log line is added only once one has been recorded.
        if (!lastLog.isEmpty()) lines.add(lastLog);
        return lines;
    }
}
