/*
 * Runs MainActivity through Robolectric the way a phone would and exposes its WebView and the
 * Native object the page calls. start first clears the process-wide sync state, so tests sharing
 * one process begin alike. The other helpers idle the main looper, wait for JavaScript sent to the
 * page, and ask the app's WebViewClient to answer a URL.
 */
package com.norrezo.rounds;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.util.Collections;
import java.util.Map;

import com.elrorel.sync.SyncServer;
import com.elrorel.sync.android.AutoSync;
import com.elrorel.sync.android.SyncForegroundService;
import com.elrorel.sync.android.SyncStores;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.android.controller.ActivityController;

/** The app as a phone runs it: MainActivity through its lifecycle, and its page's window.Native. */
final class App {
  final ActivityController<MainActivity> controller;
  final MainActivity activity;
  final WebView web;
  final MainActivity.Bridge page;

  private App() {
    // setup takes the activity through create, start and resume before the views are searched.
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    web = find(activity.getWindow().getDecorView(), WebView.class);
    // This is the object the activity registered under the name Native, which is what the page
    // reaches as window.Native.
    page = (MainActivity.Bridge) shadowOf(web).getJavascriptInterface("Native");
  }

  static App start() {
    // This runs before the activity is built, so a host server or flag left by an earlier test
    // cannot affect startup.
    reset();
    App a = new App();
    a.idle();
    return a;
  }

  /** The process-wide sync state a phone starts without; tests share one process. */
  static void reset() {
    ReflectionHelpers.setStaticField(MainActivity.class, "syncReady", false);
    SyncStores.set(null);
    // Any host server still running is stopped before its field is cleared, so it does not keep
    // its socket open across tests.
    SyncServer host = ReflectionHelpers.getStaticField(SyncForegroundService.class, "server");
    if (host != null) host.stop();
    ReflectionHelpers.setStaticField(SyncForegroundService.class, "server", null);
    ReflectionHelpers.setStaticField(AutoSync.class, "hostStopped", false);
    ReflectionHelpers.setStaticField(AutoSync.class, "state", "idle");
  }

  void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Idles until the page is told something new starting with prefix, or the time is up. */
  String awaitJs(String prefix, long ms) throws InterruptedException {
    String before = shadowOf(web).getLastEvaluatedJavascript();
    long end = System.currentTimeMillis() + ms;
    while (System.currentTimeMillis() < end) {
      idle();
      String js = shadowOf(web).getLastEvaluatedJavascript();
      // A value counts only when it differs from the one seen at the start and begins with prefix.
      if (js != before && js != null && js.startsWith(prefix)) return js;
      Thread.sleep(20);
    }
    // On timeout this returns whatever was last evaluated, which may be old or null.
    return shadowOf(web).getLastEvaluatedJavascript();
  }

  /** What the app's WebViewClient answers for a URL, as the WebView asks it. */
  WebResourceResponse load(String url) {
    // The request is marked as a main-frame request, as a page load would be.
    return shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request(url, true));
  }

  static WebResourceRequest request(final String url, final boolean mainFrame) {
    // A plain GET that is not a redirect, has no gesture and carries no headers.
    return new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(url); }
      public boolean isForMainFrame() { return mainFrame; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return false; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
    };
  }

  @SuppressWarnings("unchecked")
  static <T extends View> T find(View v, Class<T> type) {
    // The search is depth-first in child order and returns the first match, or null if none
    // matches.
    if (type.isInstance(v)) return (T) v;
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        T t = find(((ViewGroup) v).getChildAt(i), type);
        if (t != null) return t;
      }
    }
    return null;
  }
}
