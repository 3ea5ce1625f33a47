package com.norrezo.rounds;

import android.net.wifi.SoftApConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWifiManager;

/** What Robolectric leaves silent: the local-only hotspot, the print service, every script a page is sent. */
public final class DeviceShadows {

  private DeviceShadows() {}

  /** Keeps the app's hotspot request so the test or the person can answer it. */
  @Implements(WifiManager.class)
  public static class Hotspot extends ShadowWifiManager {
    static WifiManager.LocalOnlyHotspotCallback callback;
    static Handler handler;

    @Implementation
    protected void startLocalOnlyHotspot(WifiManager.LocalOnlyHotspotCallback cb, Handler h) {
      callback = cb;
      handler = h;
    }

    /** The hotspot is up with that network. */
    public static void started(final String ssid, final String password) {
      final WifiManager.LocalOnlyHotspotCallback cb = callback;
      final SoftApConfiguration config = new SoftApConfiguration.Builder().setSsid(ssid)
          .setPassphrase(password, SoftApConfiguration.SECURITY_TYPE_WPA2_PSK).build();
      final WifiManager wm = (WifiManager) org.robolectric.RuntimeEnvironment.getApplication()
          .getSystemService(android.content.Context.WIFI_SERVICE);
      handler.post(new Runnable() { public void run() { cb.onStarted(wm.new LocalOnlyHotspotReservation(config)); } });
    }

    public static void failed(final int reason) {
      final WifiManager.LocalOnlyHotspotCallback cb = callback;
      handler.post(new Runnable() { public void run() { cb.onFailed(reason); } });
    }
  }

  /** Records each print job handed to the print service. */
  @Implements(PrintManager.class)
  public static class Print {
    public static final List<String> jobs = new ArrayList<String>();

    @Implementation
    protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
      jobs.add(name + " " + attributes.getMediaSize().getId() + " margins " + attributes.getMinMargins());
      return null;
    }
  }

  /** Keeps every script the app evaluates in a WebView, not only the last. */
  @Implements(WebView.class)
  public static class Scripts extends ShadowWebView {
    public static final List<String> seen = Collections.synchronizedList(new ArrayList<String>());

    @Implementation
    @Override protected void evaluateJavascript(String script, ValueCallback<String> callback) {
      seen.add(script);
      super.evaluateJavascript(script, callback);
    }
  }
}
