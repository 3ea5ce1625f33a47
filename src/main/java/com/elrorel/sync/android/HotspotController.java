/*
 * Starts and stops an Android Local-Only Hotspot and reports the outcome through a Callback.
 * Version and runtime-permission checks run first, and each failure calls onFailed with a sentence
 * and a flag saying whether granting permissions could help. The active reservation is held in one
 * static field that the system callbacks set and clear and that stop and isRunning read, so all
 * callers share a single hotspot.
 */
package com.elrorel.sync.android;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

/**
 * Starts a Local-Only Hotspot on this phone (API 26+) so other phones can
 * join it when there is no shared Wi-Fi.
 */
public final class HotspotController {

    public interface Callback {
        /** started: ssid/password for the "Connect to ..." instructions */
        void onStarted(String ssid, String password);

        /**
         * Could not start. {@code needsPermission} means the user should retry
         * after granting the location and Wi-Fi permissions; false means give
         * up on hotspot and type the host address.
         */
        void onFailed(String reason, boolean needsPermission);
    }

    /**
     * Non-null exactly while a hotspot is held. onStarted sets it, and onStopped, onFailed and
     * stop clear it.
     */
    private static WifiManager.LocalOnlyHotspotReservation sReservation;

    private HotspotController() {
    }

    /** whether we hold enough permission to ask for a hotspot at all. */
    public static boolean hasLocationPermission(Context ctx) {
        // Either fine or coarse location is accepted here.
        return ctx.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || ctx.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Android 13+ also needs the nearby-Wi-Fi permission to start a hotspot.
     * Always true below 13.
     */
    public static boolean hasNearbyWifiPermission(Context ctx) {
        // SDK 33 is Android 13. Below that this permission does not exist, so it counts as held.
        if (Build.VERSION.SDK_INT < 33) return true;
        return ctx.checkSelfPermission("android.permission.NEARBY_WIFI_DEVICES")
                == PackageManager.PERMISSION_GRANTED;
    }

    /** True when either runtime permission is still missing. */
    public static boolean permissionsMissing(Context ctx) {
        // start uses this check to choose between onFailed with needsPermission true and going
        // ahead.
        return !hasLocationPermission(ctx) || !hasNearbyWifiPermission(ctx);
    }

    /**
     * Request code passed to requestPermissions, so the Activity's result callback can tell this
     * request apart.
     */
    public static final int REQUEST_PERMISSIONS = 1001;

    /** Ask for the runtime permissions a hotspot needs. */
    public static void requestPermissions(Activity act) {
        // Only fine location is requested, which also satisfies hasLocationPermission.
        if (Build.VERSION.SDK_INT >= 33) {
            act.requestPermissions(new String[] {
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    "android.permission.NEARBY_WIFI_DEVICES",
            }, REQUEST_PERMISSIONS);
        } else {
            act.requestPermissions(new String[] {
                    Manifest.permission.ACCESS_FINE_LOCATION,
            }, REQUEST_PERMISSIONS);
        }
    }

    public static void start(Context ctx, final Callback cb) {
        // Local-Only Hotspot needs API 26. Older phones fail with needsPermission false, since no
        // grant can help.
        if (Build.VERSION.SDK_INT < 26) {
            cb.onFailed("This phone cannot host a hotspot (Android 8 or newer is "
                    + "needed). Type the host address instead.", false);
            return;
        }
        // Checked before asking the system, so a missing permission reports needsPermission true
        // rather than throwing.
        if (permissionsMissing(ctx)) {
            cb.onFailed("Hosting a hotspot needs the location permission on this "
                    + "Android version.", true);
            return;
        }
        WifiManager wm = (WifiManager) ctx.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        if (wm == null) {
            cb.onFailed("This phone has no Wi-Fi adapter to host on. Type the "
                    + "host address instead.", false);
            return;
        }
        // The system callbacks are delivered on the main looper, so Callback methods run on the UI
        // thread.
        final Handler main = new Handler(Looper.getMainLooper());
        try {
            wm.startLocalOnlyHotspot(new WifiManager.LocalOnlyHotspotCallback() {
                @Override
                public void onStarted(WifiManager.LocalOnlyHotspotReservation r) {
                    // The reservation is kept so stop can close it later. Dropping it without
                    // closing would leave the hotspot held.
                    sReservation = r;
                    WifiConfiguration cfg = r.getWifiConfiguration();
                    // A missing configuration still reports success, using "(unnamed)" and an
                    // empty password.
                    String ssid = cfg == null ? "(unnamed)" : cfg.SSID;
                    String pass = cfg == null ? "" : cfg.preSharedKey;
                    cb.onStarted(ssid, pass);
                }

                @Override
                public void onStopped() {
                    // The system ended the hotspot, so the stored reservation is dropped and
                    // isRunning turns false.
                    sReservation = null;
                }

                @Override
                public void onFailed(int reason) {
                    sReservation = null;
                    cb.onFailed(failureText(reason), false);
                }
            }, main);
        } catch (SecurityException e) {
            // A SecurityException still points to permissions, so needsPermission is true.
            cb.onFailed("Android refused the hotspot call: " + e.getMessage()
                    + ". Grant the location permission, or use the hospital Wi-Fi "
                    + "instead.", true);
        } catch (IllegalStateException e) {
            cb.onFailed("The hotspot could not start: " + e.getMessage()
                    + ". Type the host address instead.", false);
        }
    }

    /** Release the hotspot if one is held. Idempotent. */
    public static void stop() {
        // With no reservation held the call does nothing, which is what makes repeated calls
        // harmless.
        if (sReservation != null) {
            try {
                // A failure while closing is swallowed, and the field below is cleared anyway.
                sReservation.close();
            } catch (RuntimeException ignored) {
            }
            sReservation = null;
        }
    }

    public static boolean isRunning() {
        return sReservation != null;
    }

    /**
     * Maps the three known failure codes to advice. Any other code is shown by its number.
     */
    private static String failureText(int reason) {
        switch (reason) {
            case WifiManager.LocalOnlyHotspotCallback.ERROR_INCOMPATIBLE_MODE:
                return "The hotspot cannot start while Wi-Fi is in this mode. "
                        + "Turn Wi-Fi off and try again.";
            case WifiManager.LocalOnlyHotspotCallback.ERROR_NO_CHANNEL:
                return "No Wi-Fi channel was free for a hotspot. Try again in a "
                        + "moment, or use the hospital Wi-Fi.";
            case WifiManager.LocalOnlyHotspotCallback.ERROR_TETHERING_DISALLOWED:
                return "This phone's policy does not allow a hotspot. Use the "
                        + "hospital Wi-Fi and the host address instead.";
            default:
                return "The hotspot did not start (reason " + reason + "). Use "
                        + "the hospital Wi-Fi and type the host address instead.";
        }
    }
}
