/*
 * Checks how MainActivity starts and recovers. It loads the page through a URL that its
 * WebViewClient serves from assets, and every JavascriptInterface method has a matching row in
 * index.html. A failed main-frame load swaps in a fallback screen whose button restores the
 * WebView, and back is offered to the page before the activity finishes.
 */
package com.norrezo.rounds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.Button;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

  static byte[] read(InputStream in) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] b = new byte[8192];
    int n;
    while ((n = in.read(b)) > 0) out.write(b, 0, n);
    in.close();
    return out.toByteArray();
  }

  @Test public void startLoadsThePageThroughTheAppsOwnAssetLoader() throws Exception {
    App app = App.start();
    String url = shadowOf(app.web).getLastLoadedUrl();
    assertEquals("https://appassets.androidplatform.net/assets/www/index.html", url);
    WebResourceResponse r = app.load(url);
    // The client answers this URL with the asset's exact bytes.
    assertEquals(200, r.getStatusCode());
    assertArrayEquals(read(app.activity.getAssets().open("www/index.html")), read(r.getData()));
    // A missing asset gets 404, while a URL on another host gets null, which leaves the WebView to
    // load it itself.
    assertEquals(404, app.load("https://appassets.androidplatform.net/assets/www/none.html").getStatusCode());
    assertNull(app.load("https://example.org/"));
  }

  @Test public void everyBridgeMethodHasItsRowInThePage() throws Exception {
    String page = new String(read(App.start().activity.getAssets().open("www/index.html")), "UTF-8");
    Set<String> rows = new HashSet<String>();
    // Matches rows such as ["name", "a", "b"] and keys each as name/argument count. Here the group
    // is , "a", "b", which splits on commas into three pieces, giving name/2, while a row with no
    // arguments gives name/0.
    Matcher m = Pattern.compile("\\[\"(\\w+)\"((?:, \"[^\"]+\")*)\\]").matcher(page);
    while (m.find()) rows.add(m.group(1) + "/" + (m.group(2).isEmpty() ? 0 : m.group(2).split(",").length - 1));
    int n = 0;
    for (Method method : MainActivity.Bridge.class.getMethods()) {
      if (method.getAnnotation(JavascriptInterface.class) == null) continue;
      n++;
      assertTrue(method.getName() + " has no row", rows.contains(method.getName() + "/" + method.getParameterCount()));
    }
    // Requiring equal counts also means the page lists no method that the bridge lacks. Rows that
    // repeat collapse into one in the set.
    assertEquals(n, rows.size());
  }

  @Test public void aFailedPageShowsTheFallbackScreenWhoseButtonRetries() {
    App app = App.start();
    // Error -2 on the main-frame request stands for a failed page load.
    shadowOf(app.web).getWebViewClient().onReceivedError(app.web,
        App.request("https://appassets.androidplatform.net/assets/www/index.html", true),
        new WebResourceError() {
          public int getErrorCode() { return -2; }
          public CharSequence getDescription() { return "net::ERR_FAILED"; }
        });
    app.idle();
    assertNull(App.find(app.activity.getWindow().getDecorView(), WebView.class));
    Button retry = App.find(app.activity.getWindow().getDecorView(), Button.class);
    assertEquals("افتح التطبيق / Open the app", retry.getText().toString());
    // The error's description is kept for the page to read through last_error.
    assertTrue(app.page.last_error().contains("net::ERR_FAILED"));
    retry.performClick();
    assertNotNull(App.find(app.activity.getWindow().getDecorView(), WebView.class));
  }

  @Test public void backAsksThePageFirstAndLeavesWhenItDeclines() {
    App app = App.start();
    app.activity.onBackPressed();
    assertEquals("window.__back ? window.__back() : false", shadowOf(app.web).getLastEvaluatedJavascript());
    // A "true" reply means the page handled back itself, so the activity stays.
    shadowOf(app.web).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
    assertTrue(!app.activity.isFinishing());
    app.activity.onBackPressed();
    // A "false" reply means the page declined, so the activity finishes.
    shadowOf(app.web).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
    assertTrue(app.activity.isFinishing());
  }
}
