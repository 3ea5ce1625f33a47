/*
 * Hosts a single-page web UI in a WebView, served from bundled assets and app storage under one
 * virtual https origin, and gives it native services through the Bridge object registered as
 * window.Native. Bridge methods run off the main thread, so view changes and activity starts are
 * posted to the ui Handler, and answers that come later (camera, import picker, permission dialog,
 * transcription) reach the page through js() as window.__on* callbacks. Camera capture and import
 * take two steps: a Bridge call stores photoUri, photoPatient or pendingPass in fields, and the
 * activity result reads and clears them, so only one capture or import is outstanding at a time.
 * Captured photos, videos, sketches and recordings are written as a media row first, then as a
 * file named after the returned id under files/media, which serveMedia and mediaFileFor later
 * resolve. When the page fails to load or the renderer dies, a native fallback screen shows the
 * last recorded error and rebuilds the WebView on demand.
 */
package com.norrezo.rounds;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Insets;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.webkit.WebViewAssetLoader;

import com.elrorel.sync.DbStore;
import com.elrorel.sync.Json;
import com.elrorel.sync.MergeReport;
import com.elrorel.sync.Row;
import com.elrorel.sync.android.AutoSync;
import com.elrorel.sync.android.SyncActivity;
import com.elrorel.sync.android.SyncStores;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Android shell of Rounds.
 *
 * The whole UI is the bundled web page, shown in a WebView. This class only
 * adds what the page cannot do on its own: the local database, audio
 * recording, camera capture, media files, reminders, printing, sharing,
 * file export and import, and sync, all reached through the {@link Bridge}.
 */
@SuppressWarnings("deprecation")
public class MainActivity extends Activity {

  /**
   * Virtual https origin answered by the WebViewAssetLoader default domain; its /assets/ prefix
   * maps onto the APK assets, so the start page is www/index.html inside them.
   */
  private static final String HOME = "https://appassets.androidplatform.net/assets/www/index.html";

  /**
   * The only page WebView; null until buildWeb runs and set back to null when the renderer dies,
   * which makes buildWeb construct a new one and makes js() drop calls in between.
   */
  private WebView web;

  private android.webkit.PermissionRequest pendingPerm;   // webcontent audio capture request held over the permission dialog
  private FrameLayout root;
  private TextView errView;             // debug panel shown instead of a white WebView
  /**
   * Static, so a recreated activity and a freshly built fallback screen still show it.
   */
  private static String lastError;        // last error seen, shown on the native fallback screen
  private WebView printView;        // hidden webview used to render the letter for printing
  /**
   * Main-thread handler: bridge calls and worker threads post every view change, activity start
   * and evaluateJavascript call through it.
   */
  private final Handler ui = new Handler(Looper.getMainLooper());

  // Request codes for the file picker and the camera, and the recording cap.
  private static final int PICK_ROUNDS = 9, PHOTO = 10, VIDEO = 11, REC_CAP_MS = 5 * 60 * 1000;
  private Uri photoUri;                   // the camera writes the full picture here
  private String photoCb;                 // the js function waiting on the answer
  private String photoPatient;            // patient the picture belongs to

  /**
   * Built once in onCreate before buildWeb; the WebViewClient hands every request to it, and a
   * null answer means the loader did not take the request.
   */
  private WebViewAssetLoader assets;
  private Db db;                // local SQLite store
  /**
   * Set by exp_import and read once in onActivityResult; a later exp_import before the picker
   * returns overwrites it.
   */
  private String pendingPass = "";   // import password waiting for the file the user picks next

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // db is created first: the reminder thread started below and every Bridge call use it, and
    // ensureHospital is called once before the page can ask for anything.
    db = new Db(this);
    db.ensureHospital();
    // The notification permission only needs a runtime grant from API 33 on.
    if (android.os.Build.VERSION.SDK_INT >= 33
        && checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
      requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, PICK_ROUNDS);
    // Re-arm the follow-up reminders from the database, off the UI thread.
    new Thread(new Runnable() { public void run() { rearmReminders(); } }).start();
    // Serve the bundled assets under a virtual https origin, so the page
    // runs in a secure context.
    assets = new WebViewAssetLoader.Builder()
        .addPathHandler("/assets/", new WebViewAssetLoader.AssetsPathHandler(this))
        // Recordings and media files out of the app's own storage.
        .addPathHandler("/media/", new WebViewAssetLoader.PathHandler() {
          // The path given here is the part after /media/; serveMedia decides the file and the
          // response.
          public android.webkit.WebResourceResponse handle(String path) { return serveMedia(path); }
        }).build();

    // root is the window's only child; buildWeb, showNative and printHtml swap or add views inside
    // it, so the inset padding set on it covers all of them.
    root = new FrameLayout(this);
    setContentView(root);
    // Keep the content clear of the system bars and any display cutout.
    root.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
      @Override public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
        int top, bottom;
        // API 30 and later read the system bars and the cutout together; older releases use the
        // system window insets.
        if (Build.VERSION.SDK_INT >= 30) {
          Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
          top = bars.top;
          bottom = bars.bottom;
        } else {
          top = insets.getSystemWindowInsetTop();
          bottom = insets.getSystemWindowInsetBottom();
        }
        // Only top and bottom are padded; the side padding is always zero.
        v.setPadding(0, top, 0, bottom);
        // The insets are returned unchanged, so they are passed on rather than consumed.
        return insets;
      }
    });

    buildWeb();   // creates the WebView, shows it and loads HOME
  }

  /** Fallback screen for when the web UI fails to load or its renderer dies:
   *  shows the version, the last error and a button to retry. */
  private void showNative() {
    // Stays "?" when the package lookup fails; the lookup error is discarded.
    String ver = "?";
    try { ver = getPackageManager().getPackageInfo(getPackageName(), 0).versionName; } catch (Exception e) {}
    android.widget.LinearLayout c = new android.widget.LinearLayout(this);
    c.setOrientation(android.widget.LinearLayout.VERTICAL);
    c.setBackgroundColor(0xFFF4F6F6);
    // 18 dp converted to pixels, used for padding, the gap above the error label and the button
    // margin; at density 2.0 this gives 36 px.
    int p = (int)(18 * getResources().getDisplayMetrics().density);
    c.setPadding(p, p, p, p);
    TextView t = new TextView(this);
    t.setText("Rounds");
    t.setTextSize(24); t.setTypeface(null, android.graphics.Typeface.BOLD);
    t.setTextColor(0xFF101828);
    c.addView(t);
    TextView v = new TextView(this);
    v.setText("v" + ver + " · Android " + android.os.Build.VERSION.RELEASE + " (API " + android.os.Build.VERSION.SDK_INT + ")");
    v.setTextSize(13); v.setTextColor(0xFF475467);
    c.addView(v);
    TextView e = new TextView(this);
    e.setText("آخر خطأ من الويب / last WebView error:");
    e.setTextSize(12); e.setTextColor(0xFF344054); e.setPadding(0, p, 0, 4);
    c.addView(e);
    // A new errView is made each time this screen is built, and noteError writes into it while it
    // is shown, so errors arriving after the fallback appears still show up.
    errView = new TextView(this);
    errView.setText(lastError == null ? "none" : lastError);
    errView.setTextSize(11); errView.setTextColor(0xFF912018); errView.setBackgroundColor(0xFFFFFFFF);
    errView.setPadding(10, 10, 10, 10);
    c.addView(errView);
    Button b = new Button(this);
    b.setText("افتح التطبيق / Open the app");
    // Retry calls buildWeb: after a main-frame load error the old WebView still exists and is only
    // reattached, while after a renderer crash web is null and a new WebView loads HOME.
    b.setOnClickListener(new android.view.View.OnClickListener() { public void onClick(android.view.View x) { buildWeb(); } });
    android.widget.LinearLayout.LayoutParams bp = new android.widget.LinearLayout.LayoutParams(
        android.widget.LinearLayout.LayoutParams.MATCH_PARENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
    bp.topMargin = p;
    c.addView(b, bp);
    // Clears root, including the WebView and any hidden print view, before adding the fallback.
    root.removeAllViews();
    root.addView(c, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
  }

  /**
   * Grants only audio capture and only while the app holds RECORD_AUDIO; any other resource the
   * page named is left out, and when nothing remains the whole request is denied and recorded.
   */
  private void grantWebResources(android.webkit.PermissionRequest req) {
    java.util.List<String> ok = new java.util.ArrayList<String>();
    for (String r : req.getResources())
      if (android.webkit.PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(r)
          && checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) ok.add(r);
    if (ok.isEmpty()) { req.deny(); noteError("webview permission request refused: " + java.util.Arrays.toString(req.getResources())); }
    else req.grant(ok.toArray(new String[0]));
  }

  /**
   * Callable from any thread: the static field is set at once and the view update is posted to the
   * main thread, where errView is still null if the fallback screen has never been shown.
   */
  private void noteError(final String msg) {
    lastError = msg;
    ui.post(new Runnable() { public void run() { if (errView != null) errView.setText(msg); } });
  }

  private void buildWeb() {
    // A surviving WebView is reattached as it is, keeping its page state; a new one is built only
    // on the first call or after onRenderProcessGone cleared web.
    if (web != null) { root.removeAllViews(); root.addView(web); return; }
    web = new WebView(this);
    WebSettings s = web.getSettings();
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    // Lets the page start audio or video without a tap, for example a recording served from
    // /media/.
    s.setMediaPlaybackRequiresUserGesture(false);
    // No cached copies are used, so each load of the page, its assets and media goes through
    // shouldInterceptRequest again.
    s.setCacheMode(WebSettings.LOAD_NO_CACHE);
    web.setWebViewClient(new WebViewClient() {
      @Override public android.webkit.WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest r) {
        // Every request, including the page, its assets and /media/ files, goes through the asset
        // loader; URLs outside its origin get null back and the WebView loads them itself.
        return assets.shouldInterceptRequest(r.getUrl());
      }
      // A resource failed to load; if it was the page itself, fall back to the native screen.
      @Override public void onReceivedError(WebView v, WebResourceRequest r, WebResourceError e) {
        noteError("resource " + (r == null ? "?" : r.getUrl()) + ": "
            + (e == null ? "?" : e.getDescription()));
        // Failures of sub-resources are only recorded; only a failed main document swaps to the
        // fallback screen.
        if (r != null && r.isForMainFrame()) ui.post(new Runnable() { public void run() { showNative(); } });
      }
      // Returning true keeps the app alive when the renderer dies; the native screen is shown instead.
      @Override public boolean onRenderProcessGone(WebView v, android.webkit.RenderProcessGoneDetail d) {
        noteError("WebView render process gone");
        // Dropping the reference makes the next buildWeb create a new WebView instead of
        // reattaching the dead one, and makes js() skip calls in the meantime.
        web = null;
        ui.post(new Runnable() { public void run() { showNative(); } });
        return true;
      }
    });
    web.setWebChromeClient(new WebChromeClient() {
      // The page asked for the microphone. Grant it if the app already holds
      // RECORD_AUDIO, otherwise ask Android first and answer in onRequestPermissionsResult.
      @Override public void onPermissionRequest(final android.webkit.PermissionRequest req) {
        // Posted so pendingPerm is set and read only on the main thread, where
        // onRequestPermissionsResult also runs.
        ui.post(new Runnable() { public void run() {
          pendingPerm = req;
          if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            grantWebResources(req);
            pendingPerm = null;
          } else {
            // Request code 7 is also used by rec_ensure; onRequestPermissionsResult does not tell
            // them apart and answers pendingPerm whenever one is held.
            requestPermissions(new String[]{android.Manifest.permission.RECORD_AUDIO}, 7);
          }
        } });
      }
      // Put js errors on record so the fallback screen can show them.
      @Override public boolean onConsoleMessage(ConsoleMessage m) {
        // Only ERROR-level messages are recorded; returning true marks every console message as
        // handled.
        if (m != null && m.messageLevel() == ConsoleMessage.MessageLevel.ERROR) noteError("js: " + m.message());
        return true;
      }
    });
    // Methods of Bridge are called on a WebView background thread rather than the main thread,
    // which is why they post UI work through ui.
    web.addJavascriptInterface(new Bridge(), "Native");
    root.removeAllViews();
    root.addView(web, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    // HOME is answered by the /assets/ handler registered in onCreate.
    web.loadUrl(HOME);
  }

  /** Results of the camera (photo, video) and of the import file picker,
   *  told apart by their request codes. */
  @Override protected void onActivityResult(int req, int res, Intent data) {
    super.onActivityResult(req, res, data);
    // Photo and video results return early; only PICK_ROUNDS goes on to the import, and any other
    // request code is ignored.
    if (req == PHOTO) { onPhotoResult(res, false); return; }
    if (req == VIDEO) { onPhotoResult(res, true); return; }
    if (req != PICK_ROUNDS) return;
    // A cancelled picker or a result without a URI answers the page with cancelled:true so it can
    // stop waiting.
    if (res != RESULT_OK || data == null || data.getData() == null) {
      js("window.__onImport && window.__onImport({\"ok\":false,\"cancelled\":true})");
      return;
    }
    final Uri uri = data.getData();
    // The password is read now, on the main thread, before the worker starts.
    final String pass = pendingPass;
    new Thread(new Runnable() {
      public void run() {
        String out;
        try {
          // The picked file is copied to the cache first; the import reads from a file.
          File dir = new File(getCacheDir(), "imports");
          if (!dir.exists()) dir.mkdirs();
          // The copy always goes to the same cache file, replacing the one left by the previous
          // import.
          File bag = new File(dir, "in.rounds");
          InputStream in = getContentResolver().openInputStream(uri);
          FileOutputStream fo = new FileOutputStream(bag);
          // copyStream closes both the picker stream and the cache file.
          copyStream(in, fo);
          // The import runs against a fresh adapter() built from the current db, hospital, user
          // and account.
          rounds.RoundsModule.ImportResult r = rounds.RoundsModule.importFile(adapter(), bag, pass);
          out = "{\"ok\":true,\"added\":" + r.added + ",\"updated\":" + r.updated
          + ",\"conflicts\":" + r.conflicts + ",\"unchanged\":" + r.unchanged
          + ",\"dropped\":" + r.dropped + ",\"media\":" + r.mediaFilesWritten + "}";
        } catch (Exception e) {
          // codeOf maps the failure to the module's own code or "other"; both values are quoted so
          // the result stays valid JSON whatever the message holds.
          out = "{\"ok\":false,\"code\":" + JSONObject.quote(codeOf(e)) + ",\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
        }
        // The answer goes back through js(), which posts to the main thread; the page hears it
        // only if window.__onImport is defined.
        js("window.__onImport && window.__onImport(" + out + ")");
      }
    }).start();
  }

  /** The camera finished. The capture is copied into app storage as a media
   *  row of the patient (with a thumbnail for photos), the shared copy is
   *  deleted, and the page is told through window.__onPhoto. */
  private void onPhotoResult(final int res, final boolean video) {
    final Uri uri = photoUri;
    // The patient id that photo_add or video_add put in photoPatient; it is written below as
    // patient_id.
    final String patientId = photoPatient;
    // The fields are cleared at once on the main thread, so another capture can start while this
    // worker runs.
    photoUri = null; photoCb = null; photoPatient = null;
    new Thread(new Runnable() { public void run() {
      String out;
      try {
        // A cancelled camera or a lost URI reports cancelled:true to the page; the entry set aside
        // for the capture is removed, best effort.
        if (res != RESULT_OK || uri == null) {
          if (uri != null) try { getContentResolver().delete(uri, null, null); } catch (Exception e2) {}
          out = "{\"ok\":false,\"cancelled\":true}";
        }
        else if (video) {
          // The video is copied out of the MediaStore into app storage and hashed there.
          ContentValues v = new ContentValues();
          v.put("patient_id", patientId); v.put("kind", "video");
          v.put("filename", "فيديو " + new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date()) + ".mp4");
          v.put("captured_at", isoNow()); v.put("captured_by", db.currentUser().optString("id", ""));
          // The row is written before the file so its returned id can name it: id abc gives
          // media/abc.mp4.
          String id = db.write("media", null, v);
          File dir = new File(getFilesDir(), "media");
          if (!dir.exists()) dir.mkdirs();
          File out2 = new File(dir, id + ".mp4");
          InputStream in = getContentResolver().openInputStream(uri);
          FileOutputStream fo = new FileOutputStream(out2);
          // Copies in 64 KB chunks; a read returning 0 or -1 ends the loop.
          byte[] b = new byte[65536]; int n;
          while ((n = in.read(b)) > 0) fo.write(b, 0, n);
          in.close(); fo.close();
          ContentValues u = new ContentValues();
          // The second write fills in size, content hash and relative path once the file is
          // complete; mediaFileFor can later find the file by this sha256.
          u.put("bytes", out2.length()); u.put("sha256", sha256File(out2)); u.put("local_path", "media/" + id + ".mp4");
          db.write("media", id, u);
          // Removing the shared MediaStore entry is best effort; a failure is ignored and the
          // capture still counts as saved.
          try { getContentResolver().delete(uri, null, null); } catch (Exception e2) {}
          out = "{\"ok\":true,\"media_id\":" + JSONObject.quote(id) + ",\"name\":" + JSONObject.quote(v.getAsString("filename")) + "}";
        }
        else {
          // the full size picture goes to app private storage; only the media id goes back to the js
          BitmapFactory.Options probe = new BitmapFactory.Options();
          // Bounds-only pass: reads the width and height without allocating pixels.
          probe.inJustDecodeBounds = true;
          InputStream pin = getContentResolver().openInputStream(uri);
          BitmapFactory.decodeStream(pin, null, probe);
          if (pin != null) pin.close();
          // Sub-sample while decoding so the long edge stays near 1600 px
          // instead of decoding the full camera resolution.
          int longEdge = Math.max(probe.outWidth, probe.outHeight), sample = 1;
          while (longEdge / (sample * 2) > 1600) sample *= 2;
          BitmapFactory.Options opt = new BitmapFactory.Options();
          // The sample doubles while the halved edge still exceeds 1600: a 4000 px long edge gives
          // 2000 > 1600 so sample 2, then 1000 stops it, decoding at 2000 px; a 3000 px edge gives
          // 1500 at once, so sample stays 1.
          opt.inSampleSize = sample;
          InputStream in = getContentResolver().openInputStream(uri);
          Bitmap full = BitmapFactory.decodeStream(in, null, opt);
          if (in != null) in.close();
          // decodeStream returns null for data it cannot decode; that becomes an error result
          // instead of an empty file.
          if (full == null) throw new Exception("the picture could not be read");

          ContentValues v = new ContentValues();
          v.put("patient_id", patientId);
          v.put("kind", "image");
          v.put("filename", "صورة " + new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date()) + ".jpg");
          v.put("captured_at", isoNow());
          v.put("captured_by", db.currentUser().optString("id", ""));
          String id = db.write("media", null, v);  // row first: its id names the file

          File dir = new File(getFilesDir(), "media");
          if (!dir.exists()) dir.mkdirs();
          File jpg = new File(dir, id + ".jpg");
          FileOutputStream fo = new FileOutputStream(jpg);
          // The stored JPEG is re-encoded at quality 85 from the sub-sampled bitmap, so it is not
          // the camera's original bytes.
          full.compress(android.graphics.Bitmap.CompressFormat.JPEG, 85, fo);
          fo.close();

          // thumbnail, at most 480 px on the long edge
          File th = new File(dir, id + ".thumb.jpg");
          int sw = full.getWidth(), sh = full.getHeight();
          // The scale never exceeds 1, so small pictures are not enlarged: 2000x1500 gives
          // 480/2000 = 0.24 and a 480x360 thumbnail; the max(1, ...) guards keep a very thin
          // picture from getting a zero side.
          float scale = Math.min(1f, 480f / Math.max(sw, sh));
          Bitmap sm = Bitmap.createScaledBitmap(full, Math.max(1,(int)(sw * scale)),
              Math.max(1,(int)(sh * scale)), true);
          fo = new FileOutputStream(th);
          sm.compress(Bitmap.CompressFormat.JPEG, 75, fo);
          fo.close();

          // then the file's size, hash and storage path
          ContentValues u = new ContentValues();
          u.put("bytes", jpg.length());
          u.put("sha256", sha256File(jpg));
          u.put("local_path", "media/" + id + ".jpg");
          // The same row gets its final fields; the thumbnail is not recorded in the row and is
          // found later by its id.thumb.jpg name.
          db.write("media", id, u);
          // The picture now lives in app storage, so the shared copy the camera wrote goes.
          try { getContentResolver().delete(uri, null, null); } catch (Exception ex) {}
          // The page gets the new media id and display name through window.__onPhoto; an exception
          // at any earlier step reports ok:false with its message.
          out = "{\"ok\":true,\"media_id\":" + JSONObject.quote(id) + ",\"name\":" + JSONObject.quote(v.getAsString("filename")) + "}";
        }
      } catch (Exception e) {
        out = "{\"ok\":false,\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
      }
      js("window.__onPhoto && window.__onPhoto(" + out + ")");
    } }).start();
  }

  /** 09:00 device time on the date in the first ten characters (yyyy-MM-dd),
   *  or 0 when it cannot be read. */
  private static long atNine(String dateStr) {
    try {
      // Only the first ten characters count, so anything after the date, such as a time, is
      // ignored; a shorter or non-numeric string throws and gives 0.
      String d = dateStr.trim().substring(0, 10);
      String[] p = d.split("-");
      Calendar c = Calendar.getInstance();   // zone of the running device
      // Calendar months start at zero, hence the minus one; 09:00 is set in the device zone, and
      // milliseconds are cleared because set leaves them from the current time.
      c.set(Integer.parseInt(p[0]), Integer.parseInt(p[1]) - 1, Integer.parseInt(p[2]), 9, 0, 0);
      c.set(Calendar.MILLISECOND, 0);
      return c.getTimeInMillis();
    } catch (Exception x) { return 0; }
  }

  /** Sets a reminder for every live patient whose follow-up is still ahead and
   *  cancels the rest. Returns the number of reminders set. */
  private int rearmReminders() {
    int n = 0;
    Cursor c = null;
    try {
      // The query already skips deleted rows and empty follow-ups; the null checks below cover
      // columns that still read back as null.
      c = db.raw().rawQuery(
          "SELECT id, mrn, name, follow_up_at FROM patients WHERE deleted = 0 AND follow_up_at IS NOT NULL AND follow_up_at <> ''", null);
      long now = System.currentTimeMillis();
      while (c.moveToNext()) {
        String id = c.getString(0), mrn = c.getString(1), nm = c.getString(2), fu = c.getString(3);
        if (fu == null) fu = "";
        long at = atNine(fu);
        // Only a 09:00 still ahead gets a reminder; a date today after nine, a past date or an
        // unreadable one (atNine gives 0) cancels any reminder for that patient id.
        if (at > now) {
          Reminders.set(this, id, at, "متابعة Hx " + (mrn == null ? "" : mrn),
              nm == null || nm.isEmpty() ? "المريض مستني متابعة" : nm);
          n++;
        } else {
          Reminders.cancel(this, id);   // follow up passed, no alarm left to ring later
        }
      }
    } catch (Exception e) {
      // A failure stops the loop; reminders set before it stay, and the returned count is what was
      // set so far.
      noteError("reminders could not be re-armed: " + e.getMessage());
    } finally {
      if (c != null) c.close();
    }
    return n;
  }

  /** Serves recordings and media files from app storage. Only plain file
   *  names are accepted, and responses are marked no-store. */
  private android.webkit.WebResourceResponse serveMedia(String path) {
    // Every response carries no-store, so the WebView does not keep copies of recordings or media
    // files.
    final java.util.Map<String, String> NO_STORE = Collections.singletonMap("Cache-Control", "no-store");
    try {
      String p = path == null ? "" : path;
      while (p.startsWith("/")) p = p.substring(1);
      // Only a bare file name is served: an empty name, a separator or .. answers 404, so lookups
      // stay inside the two folders below.
      if (p.isEmpty() || p.contains("..") || p.contains("/") || p.contains("\\"))
        return new android.webkit.WebResourceResponse("text/plain", "utf-8", 404, "Not Found", NO_STORE, null);
      // The recording cache is checked first, then files/media; a name present in both is served
      // from the cache.
      File f = new File(new File(getCacheDir(), "rec"), p);   // a fresh recording
      if (!f.isFile()) f = new File(new File(getFilesDir(), "media"), p);   // everything else
      if (!f.isFile())
        return new android.webkit.WebResourceResponse("text/plain", "utf-8", 404, "Not Found", NO_STORE, null);
      // The type comes only from the extension; anything else, such as the .bin blobs from
      // media_put, goes out as octet-stream.
      String mime = p.endsWith(".m4a") ? "audio/mp4"
          : p.endsWith(".mp4") ? "video/mp4"
          : (p.endsWith(".jpg") || p.endsWith(".jpeg")) ? "image/jpeg"
          : p.endsWith(".png") ? "image/png"
          : "application/octet-stream";
      // The open stream is handed to the WebView to read; any exception answers null, leaving the
      // request unanswered by this handler.
      return new android.webkit.WebResourceResponse(mime, null, 200, "OK", NO_STORE, new FileInputStream(f));
    } catch (Exception e) { return null; }
  }

  // ---- native voice note recorder ---------------------------------------

  private MediaRecorder rec;
  /**
   * The file being written; still set after the recorder is released so stopNativeRec can report
   * it.
   */
  private File recFile;
  /**
   * Start time for the reported duration; 0 means no recording is running.
   */
  private long recStartedAt = 0;
  private final Handler recHandler = new Handler(Looper.getMainLooper());

  /**
   * Posted by startNativeRec to stop a recording after REC_CAP_MS, five minutes, when the page
   * never calls rec_stop.
   */
  private final Runnable recCap = new Runnable() {
    @Override public void run() { stopNativeRec(); }
  };

  /**
   * synchronized with stopNativeRec, so the cap timer on the main thread and bridge calls on other
   * threads cannot start and stop the recorder at the same moment.
   */
  private synchronized String startNativeRec() {
    // A second start while one runs answers busy instead of replacing the running recorder.
    if (rec != null) return "{\"ok\":false,\"reason\":\"busy\"}";
    try {
      File dir = new File(getCacheDir(), "rec");
      if (!dir.exists()) dir.mkdirs();
      // The millisecond timestamp keeps file names apart; this bare name is what the page later
      // passes to rec_read, media_adopt or /media/.
      recFile = new File(dir, "rec_" + System.currentTimeMillis() + ".m4a");
      @SuppressWarnings("deprecation")
      MediaRecorder r = (android.os.Build.VERSION.SDK_INT >= 31)
          ? new MediaRecorder(this)
          : new MediaRecorder();
      rec = r;
      // MediaRecorder needs the source, then the output format, then the encoder and its settings
      // and the output file, before prepare and start; another order throws.
      rec.setAudioSource(MediaRecorder.AudioSource.MIC);
      rec.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
      rec.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
      rec.setAudioChannels(1);
      rec.setAudioSamplingRate(16000);        // plenty for speech
      rec.setAudioEncodingBitRate(32000);     // ~2.5 min per 600 KB
      rec.setOutputFile(recFile.getAbsolutePath());
      rec.prepare();
      rec.start();
      recStartedAt = System.currentTimeMillis();
      // Hard cap: a recording nobody stops ends by itself.
      recHandler.postDelayed(recCap, REC_CAP_MS);
      return "{\"ok\":true}";
    } catch (Exception e) {
      // On failure the half-built recorder is released, so rec is null again and a later start is
      // not refused as busy.
      releaseRec();
      return "{\"ok\":false,\"reason\":\"start\",\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
    }
  }

  private synchronized String stopNativeRec() {
    // The cap timer is removed first so it cannot fire after a manual stop.
    recHandler.removeCallbacks(recCap);
    if (rec == null) return "{\"ok\":false,\"reason\":\"idle\"}";
    File f = recFile;
    // Wall-clock time since start, taken before stop: started at 10000 ms and stopped at 25500 ms
    // gives 15500.
    long dur = recStartedAt == 0 ? 0 : (System.currentTimeMillis() - recStartedAt);
    try { rec.stop(); } catch (Exception e) {}   // stop() throws if it is called too soon, treat as empty
    releaseRec();
    recStartedAt = 0;
    // A missing or zero-length file is deleted and reported as empty, so the page never gets a
    // name for an unusable recording.
    if (f == null || !f.isFile() || f.length() == 0) {
      if (f != null) f.delete();
      return "{\"ok\":false,\"reason\":\"empty\"}";
    }
    // Only the bare file name goes back; rec_read, media_adopt and /media/ all look it up in the
    // cache rec folder.
    return "{\"ok\":true,\"path\":" + JSONObject.quote(f.getName())
        + ",\"mime\":\"audio/mp4\",\"durationMs\":" + dur + ",\"bytes\":" + f.length() + "}";
  }

  private void releaseRec() {
    if (rec != null) {
      // reset then release, each guarded on its own, so a recorder in a failed state is still
      // freed and rec always ends null.
      try { rec.reset(); } catch (Exception e) {}
      try { rec.release(); } catch (Exception e) {}
      rec = null;
    }
  }

  /** Finds the file for a media key: a blob stored under its hash, a file
   *  named after a media id, or the local_path of the row with that sha256. */
  private File mediaFileFor(String key) {
    // Keys that could leave the media folder are refused; null means not found to media_has and
    // media_get.
    if (key == null || key.isEmpty() || key.contains("/") || key.contains("..")) return null;
    File dir = new File(getFilesDir(), "media");
    File blob = new File(dir, key + ".bin");     // written by media_put under its hash
    if (blob.isFile()) return blob;
    // Next a file named by media id, trying these extensions in this order.
    for (String ext : new String[]{ ".jpg", ".m4a", ".mp4", ".png", ".jpeg", ".webm" }) {
      File f = new File(dir, key + ext);
      if (f.isFile()) return f;
    }
    Cursor c = null;
    try {
      // Last, the key is taken as a content hash and the matching row's local_path is used, which
      // covers files named by id but looked up by hash.
      c = db.raw().rawQuery("SELECT local_path FROM media WHERE sha256 = ? LIMIT 1", new String[]{ key });
      if (c.moveToFirst()) {
        String lp = c.getString(0);   // "media/<id>.<ext>"
        // Only paths under media/ are followed, keeping the lookup inside the app's files folder.
        if (lp != null && lp.startsWith("media/")) {
          File f = new File(getFilesDir(), lp);
          if (f.isFile()) return f;
        }
      }
    } catch (Exception e) {} finally { if (c != null) c.close(); }
    return null;
  }

  /**
   * Lower-case hex, two digits per byte, 64 characters in all: the same form sha256File writes
   * into rows and media_put uses for file names.
   */
  private static String sha256Bytes(byte[] data) throws Exception {
    java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-256");
    byte[] d = md.digest(data); StringBuilder sb = new StringBuilder();
    for (byte x : d) sb.append(String.format("%02x", x)); return sb.toString();
  }

  private static String isoNow() {
    // UTC with a literal Z, to whole seconds; Locale.US keeps the digits ASCII whatever the device
    // language.
    SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
    f.setTimeZone(TimeZone.getTimeZone("UTC"));
    return f.format(new Date());
  }

  /**
   * Streams the file in 64 KB pieces so a large video is hashed without loading it whole.
   */
  private static String sha256File(File f) throws Exception {
    java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-256");
    FileInputStream in = new FileInputStream(f);
    byte[] b = new byte[65536]; int n;
    while ((n = in.read(b)) > 0) md.update(b, 0, n);
    in.close();
    StringBuilder sb = new StringBuilder();
    for (byte x : md.digest()) sb.append(String.format("%02x", x));
    return sb.toString();
  }

  /**
   * Reads the whole file into memory, for callers that need every byte at once, such as base64
   * encoding.
   */
  private static byte[] readAll(File f) throws Exception {
    FileInputStream in = new FileInputStream(f);
    java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
    byte[] b = new byte[65536]; int n;
    while ((n = in.read(b)) > 0) bos.write(b, 0, n);
    in.close();
    return bos.toByteArray();
  }

  @Override public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
    // Only the microphone's request (code 7: rec_ensure and the page's audio capture) answers the
    // page and pendingPerm; the notification request at launch (PICK_ROUNDS) is not the page's.
    if (code != 7) return;
    // Only the first result is read, since every request made here asks for a single permission.
    boolean granted = res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED;
    // Tell the page whether the permission was granted.
    js("window.__onMicGrant && window.__onMicGrant(" + (granted ? "true" : "false") + ")");
    // A held web permission request is answered here and then cleared, so it is granted or denied
    // only once.
    if (pendingPerm != null) {
      if (granted) grantWebResources(pendingPerm);
      else { pendingPerm.deny(); noteError("record audio denied by the user"); }
      pendingPerm = null;
    }
  }

  @Override protected void onDestroy() {
    // Stops any recording so the recorder is released and the cap timer removed along with the
    // activity.
    stopNativeRec();
    super.onDestroy();
  }

  @Override public void onBackPressed() {
    // Offer Back to the page first: it can unwind its own screens
    // instead of leaving the app.
    if (web == null) { super.onBackPressed(); return; }
    // evaluateJavascript answers with the JSON text of the result, so a true from window.__back
    // arrives as "true"; anything else, null included, falls back to WebView history and then to
    // leaving.
    web.evaluateJavascript("window.__back ? window.__back() : false", v -> {
      if (v == null || !v.contains("true")) {
        if (web.canGoBack()) web.goBack(); else MainActivity.super.onBackPressed();
      }
    });
  }

  /** Sets up the sync schema and store once, the first time sync is used. */
  private static boolean syncReady = false;
  /**
   * synchronized so two bridge threads cannot set up the schema at once; syncReady is set only
   * after both steps succeed, so a setup that throws is tried again on the next call.
   */
  private synchronized void ensureSync() {
    if (syncReady) return;
    rounds.Db a = adapter();
    DbStore.ensureSchema(a);
    SyncStores.set(new DbStore(a));
    syncReady = true;
  }

  /**
   * A new adapter is built on every call from the current db, hospital, user and account, and is
   * handed files/media, the folder the media methods here also use.
   */
  private rounds.Db adapter() {
    return new rounds.RoundsDbAndroid(db.raw(), db.ensureHospital(), db.hospitalName(),
        db.currentUser().optString("id", ""), db.accountId(),
        new File(getFilesDir(), "media"));
  }

  /**
   * Closes both streams after the copy, which also finishes MediaStore output streams.
   */
  private void copyStream(InputStream in, OutputStream out) throws Exception {
    byte[] buf = new byte[65536];
    int n;
    while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
    in.close();
    out.close();
  }

  /**
   * A module exception with a blank code, and any other throwable, gives "other"; an
   * UndeclaredThrowableException wrapping a module exception with code X gives X.
   */
  private static String codeOf(Throwable t) {
    if (t instanceof rounds.RoundsModule.RoundsException) {
      String c = ((rounds.RoundsModule.RoundsException) t).code;
      return c == null || c.isEmpty() ? "other" : c;
    }
    // Unwrap to find the module's own error code.
    if (t instanceof java.lang.reflect.UndeclaredThrowableException && t.getCause() != null)
      return codeOf(t.getCause());
    return "other";
  }

  /**
   * JS bridge, exposed to the page as window.Native.
   */
  public class Bridge {

    @android.webkit.JavascriptInterface
    public String app_version() {
      // Empty string when the package lookup fails.
      try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionName; }
      catch (Exception e) { return ""; }
    }

    /** Minimal JSON POST. Bridge calls run on a background thread, so the
     *  blocking network call is fine. HTTPS only, host allowlisted. */
    @android.webkit.JavascriptInterface
    public String http_post_json(String urlStr, String body) {
      try {
        // Only https to the single allowlisted host is sent; anything else answers host not
        // allowed without opening a connection.
        java.net.URL u = new java.net.URL(urlStr);
        if (!"https".equals(u.getProtocol()) || !"rounds-report.example".equals(u.getHost()))
          return "{\"error\":\"host not allowed\"}";
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) u.openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("Content-Type", "application/json");
        // 10 s to connect and 15 s to read.
        c.setConnectTimeout(10000); c.setReadTimeout(15000); c.setDoOutput(true);
        java.io.OutputStream os = c.getOutputStream();
        os.write(body.getBytes("UTF-8")); os.close();
        int code = c.getResponseCode();
        // From status 400 on the error stream is read, but only the status code is returned.
        java.io.InputStream is = code >= 400 ? c.getErrorStream() : c.getInputStream();
        java.io.ByteArrayOutputStream bo = new java.io.ByteArrayOutputStream();
        if (is != null) { byte[] b = new byte[4096]; int n; while ((n = is.read(b)) > 0) bo.write(b, 0, n); is.close(); }
        String txt = bo.toString("UTF-8");
        // The body comes back as a JSON string, quoted whole, control characters included.
        return code >= 400 ? "{\"error\":\"" + code + "\"}"
            : "{\"ok\":true,\"body\":" + JSONObject.quote(txt) + "}";
      } catch (Exception e) {
        // Double quotes in the message become single quotes so the error object still parses.
        return "{\"error\":\"" + String.valueOf(e.getMessage()).replace("\"","'") + "\"}";
      }
    }

    // ---- AutoSync -----------------------------------------------------
    @android.webkit.JavascriptInterface
    public String sync_auto_status() { return AutoSync.statusJson(MainActivity.this); }

    @android.webkit.JavascriptInterface
    public void sync_auto_launch() { AutoSync.launch(MainActivity.this); }

    @android.webkit.JavascriptInterface
    public void sync_auto_retry() { AutoSync.tryRejoin(MainActivity.this); }

    @android.webkit.JavascriptInterface
    public void sync_host_start() {
      AutoSync.startHosting(MainActivity.this, true);
    }

    @android.webkit.JavascriptInterface
    public void sync_host_stop() { AutoSync.stopHosting(MainActivity.this); }

    @android.webkit.JavascriptInterface
    public String db_checks(String patientId) {
      // The db_ methods here pass straight to db and return its JSON as text.
      return db.checks(patientId).toString();
    }

    @android.webkit.JavascriptInterface
    public String db_setCheck(String patientId, String key, boolean checked, String detail) {
      return db.setCheck(patientId, key, checked, detail).toString();
    }

    @android.webkit.JavascriptInterface
    public String db_setCheckState(String patientId, String key, String state, String detail) {
      return db.setCheckState(patientId, key, state, detail).toString();
    }

    @android.webkit.JavascriptInterface
    public String db_setCheckNote(String patientId, String key, boolean checked, String detail, String payerNote) {
      // The same db.setCheck as db_setCheck, with the note as an extra argument.
      return db.setCheck(patientId, key, checked, detail, payerNote).toString();
    }

    @android.webkit.JavascriptInterface
    public String db_slots(String patientId) {
      return db.slots(patientId).toString();
    }

    @android.webkit.JavascriptInterface
    public String db_setSlot(String patientId, int slot, String col, boolean done) {
      return db.setSlot(patientId, slot, col, done).toString();
    }

    @android.webkit.JavascriptInterface
    public String db_tombstone(String table, String id) {
      return db.tombstone(table, id).toString();
    }

    @android.webkit.JavascriptInterface
    public String db_all(String table) {
      return db.all(table).toString();
    }

    /** Merges a peer's rows (a JSON list of objects) into a table and
     *  reports the counts. */
    @android.webkit.JavascriptInterface
    public String db_mergePeer(String who, String rowsJson) {
      try {
        // The text must parse to a list; entries that are not maps are skipped without notice.
        Object parsed = Json.parse(rowsJson);
        if (!(parsed instanceof java.util.List)) return "{\"ok\":false,\"error\":\"rows is not a list\"}";
        List<Row> rows = new ArrayList<Row>();
        for (Object o : (List<?>) parsed) {
          if (o instanceof Map) rows.add(new Row((Map<String, Object>) o));
        }
        // ensureSync runs before the merge so the sync schema exists.
        ensureSync();
        // The merge goes through a new DbStore over a fresh adapter rather than the store
        // registered in ensureSync.
        MergeReport rep = new DbStore(adapter()).merge(who, rows);
        return "{\"ok\":true,\"added\":" + rep.added + ",\"updated\":" + rep.updated
            + ",\"conflicts\":" + rep.conflicts + ",\"unchanged\":" + rep.unchanged + "}";
      } catch (Throwable t) {
        // Throwable is caught, errors included, and describe turns it into ok:false with class
        // name and message.
        return describe(t);
      }
    }

    /** The distinct sha256 hashes of all media rows, as a JSON array. */
    @android.webkit.JavascriptInterface
    public String media_hashes() {
      StringBuilder sb = new StringBuilder("[");
      Cursor c = null;
      try {
        c = db.raw().rawQuery("SELECT DISTINCT sha256 FROM media WHERE sha256 IS NOT NULL AND sha256 <> ''", null);
        // Each hash is quoted and joined with commas; an empty table gives [], and so does any
        // query failure.
        while (c.moveToNext()) { if (sb.length() > 1) sb.append(','); sb.append(JSONObject.quote(c.getString(0))); }
      } catch (Exception e) { return "[]"; } finally { if (c != null) c.close(); }
      return sb.append(']').toString();
    }

    @android.webkit.JavascriptInterface
    public String media_has(String hash) {
      // The same lookup as media_get: a .bin blob by hash, then a file by id, then a row's sha256.
      File f = mediaFileFor(hash);
      return "{\"ok\":" + (f != null && f.isFile()) + "}";
    }

    @android.webkit.JavascriptInterface
    public String media_get(String hash) {
      try {
        File f = mediaFileFor(hash);
        if (f == null || !f.isFile()) return "";
        // Base64 without line breaks, usable straight in JS; a missing file and a read error both
        // give the empty string.
        return android.util.Base64.encodeToString(readAll(f), android.util.Base64.NO_WRAP);
      } catch (Exception e) { return ""; }
    }

    /** Stores a base64 blob as media/&lt;sha256&gt;.bin, after checking it
     *  against the expected hash when one is given. */
    @android.webkit.JavascriptInterface
    public String media_put(String base64, String hash) {
      try {
        byte[] data = android.util.Base64.decode(base64, android.util.Base64.NO_WRAP);
        // The hash is taken from the decoded bytes and compared without regard to case; a null or
        // empty expected hash skips the check, and the file is always named by the computed hash.
        String sha = sha256Bytes(data);
        if (hash != null && !hash.isEmpty() && !hash.equalsIgnoreCase(sha))
          return "{\"ok\":false,\"error\":\"hash mismatch\"}";
        File dir = new File(getFilesDir(), "media");
        if (!dir.exists()) dir.mkdirs();
        // Putting the same bytes again overwrites the same file, so repeated puts leave one copy.
        File out = new File(dir, sha + ".bin");
        FileOutputStream fo = new FileOutputStream(out);
        fo.write(data);
        fo.close();
        return "{\"ok\":true,\"sha256\":\"" + sha + "\",\"bytes\":" + out.length() + "}";
      } catch (Exception e) {
        return "{\"ok\":false,\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
      }
    }

    /** Writes an incoming row into a table as it is. */
    @android.webkit.JavascriptInterface
    public String db_apply(String table, String json) {
      try {
        // Bad JSON or a failed write answers in err's {error:...} shape, without an ok field.
        db.applyRow(table, new JSONObject(json));
        return "{\"ok\":true}";
      } catch (Exception e) { return err(e); }
    }

    @android.webkit.JavascriptInterface
    public String db_schema() {
      return db.schemaInfo().toString();
    }

    @android.webkit.JavascriptInterface
    public String db_conflicts() {
      return db.conflicts().toString();
    }

    /** A QR code of the text as a base64 PNG. */
    @android.webkit.JavascriptInterface
    public String qr_png(String text, int size) {
      return Qr.pngBase64(text, size);
    }

    /** Opens the native sync screen. Needs Android 8.0 or later. */
    @android.webkit.JavascriptInterface
    public String sync_open() {
      // Below API 26 this answers unsupported without touching sync setup.
      if (android.os.Build.VERSION.SDK_INT < 26)
        return "{\"ok\":false,\"unsupported\":true,\"error\":\"android.os.Build.VERSION\",\"message\":\"sync needs Android 8.0\"}";
      try {
        // ensureSync runs first; if it throws, describe reports it and the screen is not opened.
        ensureSync();
        startActivity(new Intent(MainActivity.this, SyncActivity.class));
        return "{\"ok\":true}";
      } catch (Throwable t) {
        return describe(t);
      }
    }

    /** Whether sync can be set up here, without opening any screen. */
    @android.webkit.JavascriptInterface
    public String sync_probe() {
      if (android.os.Build.VERSION.SDK_INT < 26)
        return "{\"ok\":false,\"unsupported\":true,\"error\":\"android.os.Build.VERSION\",\"message\":\"sync needs Android 8.0\"}";
      try {
        ensureSync();
        return "{\"ok\":true}";
      } catch (Throwable t) {
        return describe(t);
      }
    }

    private String describe(Throwable t) {
      // fall back to the cause when the message itself is blank
      String detail = t.getMessage();
      Throwable cause = t.getCause();
      // A blank message falls back to the cause: a wrapper without message around an IOException
      // saying disk full gives "java.io.IOException: disk full".
      if ((detail == null || detail.isEmpty()) && cause != null)
        detail = cause.getClass().getName() + ": " + cause.getMessage();
      try {
        return "{\"ok\":false,\"error\":" + JSONObject.quote(t.getClass().getName())
            + ",\"message\":" + JSONObject.quote(detail == null ? "" : detail) + "}";
      } catch (Exception e) {
        return "{\"ok\":false,\"error\":\"unknown\",\"message\":\"\"}";
      }
    }

    @android.webkit.JavascriptInterface
    public void db_setHospitalName(String name) {
      db.setHospitalName(name);
    }

    /** Joins this phone to a hospital; the registered sync store reads the id from the database. */
    @android.webkit.JavascriptInterface
    public void db_setHospitalId(String hospitalId) {
      db.setHospitalId(hospitalId);
    }

    /**
     * Exports the store with the given password to a dated file and copies it
     * to Downloads.
     */
    @android.webkit.JavascriptInterface
    public String exp_export(String password) {
      try {
        File dir = new File(getCacheDir(), "exports");
        if (!dir.exists()) dir.mkdirs();
        // The name comes from RoundsModule.suggestFileName for the current Date, and the export is
        // written into the cache before being copied out.
        File bag = new File(dir, rounds.RoundsModule.suggestFileName(new Date()));
        rounds.RoundsModule.ExportResult r =
            rounds.RoundsModule.export(adapter(), password, bag);
        // The location handed back is where the copy landed, not the cache file.
        String where = saveBinary(bag.getName(), bag);
        return "{\"ok\":true,\"file\":" + JSONObject.quote(where)
            + ",\"bytes\":" + r.bytes + ",\"patients\":" + r.patients
            + ",\"entries\":" + r.entries + ",\"media\":" + r.mediaRows + "}";
      } catch (Exception e) { return refuse(e); }
    }

    /** Store a binary file in Downloads (Q+ MediaStore) or the app external
     *  files otherwise. Returns a human-readable location hint. */
    private String saveBinary(String name, File src) throws Exception {
      // On API 29 and later a Downloads entry under Rounds is inserted through MediaStore, which
      // needs no storage permission; only the display name is returned as the location.
      if (Build.VERSION.SDK_INT >= 29) {
        android.content.ContentValues vals = new android.content.ContentValues();
        vals.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        vals.put(MediaStore.MediaColumns.MIME_TYPE, "application/octet-stream");
        vals.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/Rounds");
        Uri uri = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, vals);
        if (uri == null) throw new Exception("no-uri");
        OutputStream os = getContentResolver().openOutputStream(uri);
        copyStream(new java.io.FileInputStream(src), os);
        return name;
      } else {
        // Older releases copy into the app's external files folder and return its absolute path.
        File out = new File(new File(getExternalFilesDir(null), "Rounds"),
            name);
        File parent = out.getParentFile();
        if (!parent.exists()) parent.mkdirs();
        copyStream(new java.io.FileInputStream(src), new FileOutputStream(out));
        return out.getAbsolutePath();
      }
    }

    /** Pick a file, then import it. */
    @android.webkit.JavascriptInterface
    public void exp_import(String password) {
      // The password is stored before the picker opens; onActivityResult takes it when the file
      // comes back.
      pendingPass = password;
      // The picker is started on the main thread, and its result arrives in onActivityResult under
      // PICK_ROUNDS.
      ui.post(new Runnable() { public void run() {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        startActivityForResult(i, PICK_ROUNDS);
      } });
    }

    /**
     * The same shape as the import failure in onActivityResult: ok false, the module code and the
     * message.
     */
    private String refuse(Exception e) {
      try {
        return "{\"ok\":false,\"code\":" + JSONObject.quote(codeOf(e))
            + ",\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
      } catch (Exception x) { return "{\"ok\":false,\"code\":\"other\"}"; }
    }

    /** Opens an http(s) link outside the app. */
    @android.webkit.JavascriptInterface
    public void open_url(String url) {
      if (url == null) return;
      final String u = url.trim();
      // Only http and https links leave the app; other schemes such as file: are dropped silently.
      if (!(u.startsWith("https://") || u.startsWith("http://"))) return;
      ui.post(new Runnable() { public void run() {
        try {
          Intent i = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(u));
          // NEW_TASK opens the link in its own task.
          i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          startActivity(i);
        } catch (Exception e) {
          noteError("open_url: " + e);
        }
      } });
    }

    /** Shows a long toast. */
    @android.webkit.JavascriptInterface
    public void toast(String msg) {
      // Posted because a toast must be made on a thread with a Looper, and bridge calls do not run
      // on the main thread.
      ui.post(new Runnable() { public void run() { Toast.makeText(MainActivity.this, msg, Toast.LENGTH_LONG).show(); } });
    }

    /** Hands plain text to the system share sheet. */
    @android.webkit.JavascriptInterface
    public void shareText(String text) {
      ui.post(new Runnable() { public void run() {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_TEXT, text);
        // The chooser is always shown, even when only one app could take the text.
        startActivity(Intent.createChooser(i, "مشاركة"));
      } });
    }

    /** Saves a text file to Downloads/Rounds (Android 10+, via MediaStore) or
     *  to the app's external files otherwise. Answers "OK:&lt;where&gt;" or "ERR:&lt;why&gt;". */
    @android.webkit.JavascriptInterface
    public String saveText(String name, String text) {
      try {
        if (Build.VERSION.SDK_INT >= 29) {
          android.content.ContentValues v = new android.content.ContentValues();
          v.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
          v.put(MediaStore.MediaColumns.MIME_TYPE, "text/plain");
          v.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/Rounds");
          Uri uri = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, v);
          // A failed insert answers ERR:no-uri; on success the answer carries the content URI, not
          // a file path.
          if (uri == null) return "ERR:no-uri";
          OutputStream os = getContentResolver().openOutputStream(uri);
          os.write(text.getBytes("UTF-8"));
          os.close();
          return "OK:" + uri.toString();
        } else {
          File dir = new File(getExternalFilesDir(null), "Rounds");
          // The folder is checked before writing, so one that cannot be made answers ERR:no-dir.
          if (!dir.exists() && !dir.mkdirs()) return "ERR:no-dir";
          File out = new File(dir, name);
          FileOutputStream fo = new FileOutputStream(out);
          fo.write(text.getBytes("UTF-8"));
          fo.close();
          return "OK:" + out.getAbsolutePath();
        }
      } catch (Exception e) {
        return "ERR:" + e.getMessage();
      }
    }

    /** Prints the page's HTML: it is loaded into a hidden 1x1 WebView and,
     *  once loaded, handed to the PrintManager on A4 with no margins. */
    @android.webkit.JavascriptInterface
    public void printHtml(final String html, final String job) {
      ui.post(new Runnable() { public void run() {
        // The hidden view is made once and left in root at 1x1 px, so later print jobs reuse it.
        if (printView == null) {
          printView = new WebView(MainActivity.this);
          root.addView(printView, new FrameLayout.LayoutParams(1, 1));
        }
        // The client is replaced on every call so onPageFinished prints under this call's job
        // name.
        printView.setWebViewClient(new WebViewClient() {
          @Override public void onPageFinished(WebView v, String url) {
            PrintManager pm = (PrintManager) getSystemService(Context.PRINT_SERVICE);
            // The adapter is taken only after the page finished loading, so the printed document
            // has the whole HTML.
            PrintDocumentAdapter a = v.createPrintDocumentAdapter(job);
            pm.print(job, a, new PrintAttributes.Builder()
                .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS).build());
          }
        });
        // Loading starts after the client is set, so onPageFinished cannot be missed.
        printView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
      } });
    }

    /** Opens the camera; the shot is filed as a media record of the patient
     *  in onPhotoResult, and the page hears back through window.__onPhoto. */
    @android.webkit.JavascriptInterface
    public String photo_add(String patientId, String cb) {
      // These fields are read back in onPhotoResult; a second call before the result arrives
      // overwrites them.
      photoCb = cb;
      photoPatient = patientId;
      try {
        // Set aside a MediaStore entry for the full size image before the camera opens
        ContentValues v = new ContentValues();
        v.put(MediaStore.Images.Media.DISPLAY_NAME, "rounds-photo-" + System.currentTimeMillis() + ".jpg");
        v.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // The camera writes the full picture to this reserved MediaStore entry; onPhotoResult
        // copies it into app storage and then deletes the entry.
        photoUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
        if (photoUri == null) return "{\"ok\":false,\"error\":\"no place to save the photo\"}";
        Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        i.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        // The grant flags let the camera app read and write the reserved URI.
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(i, PHOTO);
        // waiting:true only means the camera was started; the real answer comes through
        // window.__onPhoto.
        return "{\"ok\":true,\"waiting\":true}";
      } catch (Exception e) {
        return "{\"ok\":false,\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
      }
    }

    /** Like photo_add, but records a video. */
    @android.webkit.JavascriptInterface
    public String video_add(String patientId, String cb) {
      photoCb = cb; photoPatient = patientId;
      try {
        ContentValues v = new ContentValues();
        v.put(MediaStore.Video.Media.DISPLAY_NAME, "rounds-video-" + System.currentTimeMillis() + ".mp4");
        v.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        // The same flow as photo_add under the VIDEO request code, which sends onPhotoResult down
        // its video branch.
        photoUri = getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, v);
        if (photoUri == null) return "{\"ok\":false,\"error\":\"no place to save the video\"}";
        Intent i = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        i.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(i, VIDEO);
        return "{\"ok\":true,\"waiting\":true}";
      } catch (Exception e) {
        return "{\"ok\":false,\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
      }
    }

    /** Saves a base64 PNG sketch as a media record of the patient, with a
     *  thumbnail like a camera photo. */
    @android.webkit.JavascriptInterface
    public String sketch_save(String patientId, String base64png) {
      try {
        // DEFAULT decoding accepts base64 with or without line breaks; no data: prefix is
        // stripped, so the page has to send bare base64.
        byte[] png = android.util.Base64.decode(base64png, android.util.Base64.DEFAULT);
        ContentValues v = new ContentValues();
        v.put("patient_id", patientId);
        v.put("kind", "image");
        v.put("filename", "رسم " + new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date()) + ".png");
        v.put("captured_at", isoNow());
        v.put("captured_by", db.currentUser().optString("id", ""));
        // Row first, so its id names media/<id>.png and the thumbnail.
        String id = db.write("media", null, v);

        File dir = new File(getFilesDir(), "media");
        if (!dir.exists()) dir.mkdirs();
        // The PNG bytes are stored exactly as received, unlike camera photos, which are
        // re-encoded.
        File out = new File(dir, id + ".png");
        FileOutputStream fo = new FileOutputStream(out);
        fo.write(png);
        fo.close();

        // thumbnail, at most 480 px on the long edge
        File th = new File(dir, id + ".thumb.jpg");
        android.graphics.Bitmap bm = android.graphics.BitmapFactory.decodeFile(out.getAbsolutePath());
        // If the bytes do not decode as an image, the PNG is still stored and recorded but no
        // thumbnail is made, and photo_get then answers no thumbnail.
        if (bm != null) {
          int sw = bm.getWidth(), sh = bm.getHeight();
          float scale = Math.min(1f, 480f / Math.max(sw, sh));
          android.graphics.Bitmap sm = Bitmap.createScaledBitmap(bm,
              Math.max(1, (int)(sw * scale)), Math.max(1, (int)(sh * scale)), true);
          fo = new FileOutputStream(th);
          // Quality 80 here, against 75 for camera thumbnails.
          sm.compress(Bitmap.CompressFormat.JPEG, 80, fo);
          fo.close();
        }

        ContentValues u = new ContentValues();
        u.put("bytes", out.length());
        u.put("sha256", sha256File(out));
        u.put("local_path", "media/" + id + ".png");
        db.write("media", id, u);
        return "{\"ok\":true,\"media_id\":" + JSONObject.quote(id) + "}";
      } catch (Exception e) {
        return "{\"ok\":false,\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
      }
    }

    /** A media item's thumbnail as a data: url, with its file name. The full
     *  size picture is opened by photo_open. */
    @android.webkit.JavascriptInterface
    public String photo_get(String mediaId) {
      try {
        // Only the thumbnail is read; a media id with no .thumb.jpg, such as audio or video,
        // answers no thumbnail.
        File f = new File(new File(getFilesDir(), "media"), mediaId + ".thumb.jpg");
        if (!f.isFile()) return "{\"ok\":false,\"error\":\"no thumbnail\"}";
        byte[] b = readAll(f);
        Cursor c = db.raw().rawQuery("SELECT filename FROM media WHERE id = ?", new String[]{mediaId});
        // An unknown row gives an empty name while the thumbnail is still returned.
        String name = c.moveToFirst() ? c.getString(0) : "";
        c.close();
        return "{\"ok\":true,\"thumb\":\"data:image/jpeg;base64,"
            + android.util.Base64.encodeToString(b, android.util.Base64.NO_WRAP)
            + "\",\"name\":" + JSONObject.quote(name == null ? "" : name) + "}";
      } catch (Exception e) {
        return "{\"ok\":false,\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
      }
    }

    /** Shows the full photo in a dialog, sub-sampled to about 1400 px wide
     *  for display; the file itself is untouched. */
    @android.webkit.JavascriptInterface
    public void photo_open(final String mediaId) {
      runOnUiThread(new Runnable() { public void run() {
        try {
          File dir = new File(getFilesDir(), "media");
          File f = new File(dir, mediaId + ".jpg");
          // Tries jpg then png by id, which covers camera photos and sketches.
          if (!f.isFile()) f = new File(dir, mediaId + ".png"); // sketches are stored as png
          if (!f.isFile()) { noteError("photo file is missing"); return; }
          BitmapFactory.Options p = new BitmapFactory.Options();
          p.inJustDecodeBounds = true;
          BitmapFactory.decodeFile(f.getAbsolutePath(), p);
          int sample = 1;
          while (p.outWidth / (sample * 2) > 1400) sample *= 2;
          // The sample doubles while the halved width still exceeds 1400: width 4000 gives 2000 >
          // 1400 so sample 2, then 1000 stops it and a 2000 px wide bitmap is shown; height is not
          // checked.
          BitmapFactory.Options o = new BitmapFactory.Options();
          o.inSampleSize = sample;
          Bitmap bm = BitmapFactory.decodeFile(f.getAbsolutePath(), o);
          // Failures here are only recorded for the error panel; the page is not told.
          if (bm == null) { noteError("photo could not be opened"); return; }
          ImageView iv = new ImageView(MainActivity.this);
          iv.setAdjustViewBounds(true);
          iv.setImageBitmap(bm);
          new android.app.AlertDialog.Builder(MainActivity.this)
              .setView(iv).setPositiveButton("اقفل", null).show();
        } catch (Exception e) {
          noteError("photo could not be opened: " + e.getMessage());
        }
      } });
    }

    /** Plays a video media item from app storage in a dialog. */
    @android.webkit.JavascriptInterface
    public void video_open(final String mediaId) {
      runOnUiThread(new Runnable() { public void run() {
        try {
          File f = new File(new File(getFilesDir(), "media"), mediaId + ".mp4");
          // A missing file is recorded and reported with the bridge's own toast method, which
          // posts again to the main thread.
          if (!f.isFile()) { noteError("video file is missing"); toast("الفيديو مش موجود"); return; }
          // An in-app dialog player with playback controls.
          final android.widget.VideoView vv = new android.widget.VideoView(MainActivity.this);
          android.widget.MediaController mc = new android.widget.MediaController(MainActivity.this);
          mc.setAnchorView(vv);
          vv.setMediaController(mc);
          vv.setVideoPath(f.getAbsolutePath());
          vv.setOnPreparedListener(new android.media.MediaPlayer.OnPreparedListener() {
            // Playback starts only once the player is prepared.
            public void onPrepared(android.media.MediaPlayer p) { vv.start(); }
          });
          vv.setOnErrorListener(new android.media.MediaPlayer.OnErrorListener() {
            public boolean onError(android.media.MediaPlayer p, int what, int extra) {
              noteError("video could not be played: " + what + "/" + extra);
              toast("الفيديو مش بيتفتح");
              // Returning true marks the error as handled, so the VideoView does not show its own
              // error dialog.
              return true;
            }
          });
          new android.app.AlertDialog.Builder(MainActivity.this)
              .setView(vv)
              .setPositiveButton("اقفل", null)
              .setOnDismissListener(new android.content.DialogInterface.OnDismissListener() {
                public void onDismiss(android.content.DialogInterface d) {
                  // Stopping on dismiss ends playback however the dialog is closed.
                  try { vv.stopPlayback(); } catch (Exception e) {}
                }
              }).show();
        } catch (Exception e) {
          noteError("video could not be opened: " + e.getMessage());
        }
      } });
    }

    /** Schedules a reminder notification for a patient. */
    @android.webkit.JavascriptInterface
    public String reminder_set(String patientId, long whenMs, String mrn, String name) {
      // whenMs is an epoch time in milliseconds chosen by the page and passed on unchanged, with
      // mrn and name as the remaining arguments.
      Reminders.set(MainActivity.this, patientId, whenMs, mrn, name);
      return "{\"ok\":true}";
    }

    @android.webkit.JavascriptInterface
    public String reminder_cancel(String patientId) {
      Reminders.cancel(MainActivity.this, patientId);
      return "{\"ok\":true}";
    }

    /** Re-arms all reminders from the database and reports how many were set. */
    @android.webkit.JavascriptInterface
    public String reminder_rearm() {
      // Runs on the bridge thread, so the database scan does not block the UI.
      int n = rearmReminders();
      return "{\"ok\":true,\"armed\":" + n + "}";
    }

    /** Marks a media row deleted; the file stays on disk. */
    @android.webkit.JavascriptInterface
    public String photo_delete(String mediaId) {
      try {
        ContentValues u = new ContentValues();
        // Only the deleted flag is written; the file and its thumbnail stay on disk.
        u.put("deleted", 1);
        db.write("media", mediaId, u);
        return "{\"ok\":true}";
      } catch (Exception e) {
        return "{\"ok\":false,\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
      }
    }

    /** Asks for the microphone permission if it is missing; the answer
     *  reaches the page through window.__onMicGrant. */
    @android.webkit.JavascriptInterface
    public String rec_ensure() {
      if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
          == PackageManager.PERMISSION_GRANTED) return "{\"ok\":true}";
      // The result goes to window.__onMicGrant; pending:true tells the page to wait for it.
      requestPermissions(new String[]{android.Manifest.permission.RECORD_AUDIO}, 7);
      return "{\"ok\":false,\"pending\":true}";
    }

    @android.webkit.JavascriptInterface
    public String rec_start() {
      // Checked again here so the recorder is never started without the grant.
      if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
          != PackageManager.PERMISSION_GRANTED) return "{\"ok\":false,\"reason\":\"denied\"}";
      return startNativeRec();
    }

    @android.webkit.JavascriptInterface
    public String rec_stop() { return stopNativeRec(); }

    /** Hands a finished recording back to the page as base64. */
    @android.webkit.JavascriptInterface
    public String rec_read(String fileName) {
      try {
        File dir = new File(getCacheDir(), "rec");
        // Reads from the cache rec folder where stopNativeRec left the file; an absent file or a
        // read error gives the empty string.
        File f = new File(dir, fileName);
        if (!f.isFile()) return "";
        return android.util.Base64.encodeToString(readAll(f),
            android.util.Base64.NO_WRAP);
      } catch (Exception e) { return ""; }
    }

    /**
     * Files a finished recording from the cache as an audio media record of the
     * patient (and entry, if given), and returns its id and media url.
     */
    @android.webkit.JavascriptInterface
    public String media_adopt(String fileName, String patientId, String entryId) {
      try {
        File dir = new File(getCacheDir(), "rec");
        File f = new File(dir, fileName);
        if (!f.isFile()) return "{\"ok\":false,\"error\":\"no file\"}";

        ContentValues v = new ContentValues();
        v.put("patient_id", patientId == null ? "" : patientId);
        // entry_id is set only when an entry is given, so a recording can belong to a patient
        // alone.
        if (entryId != null && !entryId.isEmpty()) v.put("entry_id", entryId);
        v.put("kind", "audio");
        v.put("filename", "تسجيل " + new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date()) + ".m4a");
        v.put("captured_at", isoNow());
        v.put("captured_by", db.currentUser().optString("id", ""));
        String id = db.write("media", null, v);

        File dir2 = new File(getFilesDir(), "media");
        if (!dir2.exists()) dir2.mkdirs();
        File out = new File(dir2, id + ".m4a");
        copyStream(new FileInputStream(f), new FileOutputStream(out));
        // The cache copy is deleted after copying, so a second call with the same name finds no
        // file.
        f.delete();

        ContentValues u = new ContentValues();
        u.put("bytes", out.length());
        u.put("sha256", sha256File(out));
        u.put("local_path", "media/" + id + ".m4a");
        db.write("media", id, u);
        // The url goes through the /media/ handler, which now finds <id>.m4a in files/media since
        // the cache copy is gone.
        return "{\"ok\":true,\"media_id\":" + JSONObject.quote(id)
            + ",\"name\":" + JSONObject.quote(v.getAsString("filename"))
            + ",\"url\":" + JSONObject.quote("https://appassets.androidplatform.net/media/" + id + ".m4a")
            + ",\"bytes\":" + out.length() + "}";
      } catch (Exception e) {
        return "{\"ok\":false,\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
      }
    }

    // ---- local database ---------------------------------------------------
    @android.webkit.JavascriptInterface
    public String db_hospital() {
      return db.ensureHospital();
    }

    @android.webkit.JavascriptInterface
    public String db_hospital_name() {
      return db.hospitalName();
    }

    @android.webkit.JavascriptInterface
    public String db_user() {
      return db.currentUser().toString();
    }

    @android.webkit.JavascriptInterface
    public String db_saveUser(String json) {
      try {
        return db.saveUser(new JSONObject(json)).toString();
      } catch (Exception e) { return err(e); }
    }

    @android.webkit.JavascriptInterface
    public String db_save(String table, String json) {
      try {
        JSONObject r = new JSONObject(json);
        String id = r.optString("id", "");
        // An empty or absent id makes db.write create a row, whose returned id is then read back;
        // otherwise the given id is written.
        String out = db.write(table, id.isEmpty() ? null : id, db.values(table, r));
        // The answer is the row as read back after the write.
        return db.row(table, out).toString();
      } catch (Exception e) { return err(e); }
    }

    @android.webkit.JavascriptInterface
    public String db_row(String table, String id) {
      return db.row(table, id).toString();
    }

    @android.webkit.JavascriptInterface
    public String db_live(String table, String patientId) {
      return db.rows(table, "patient_id=? AND deleted=0", new String[]{ patientId }, null).toString();
    }

    @android.webkit.JavascriptInterface
    public String db_live(String table) {
      return db.live(table, null).toString();
    }

    @android.webkit.JavascriptInterface
    public String db_entries(String patientId) {
      // Only entries not marked deleted, newest entry_date first.
      return db.rows("entries", "patient_id=? AND deleted=0",
          new String[]{ patientId }, "entry_date DESC").toString();
    }

    @android.webkit.JavascriptInterface
    public String db_counts() {
      return db.counts().toString();
    }

    /**
     * Transcribes base64 audio with Gemini or Deepgram on a worker thread and
     * answers through window.__onTranscript(cb, result).
     */
    @android.webkit.JavascriptInterface
    public void transcribe(final String b64, final String mime, final String key, final String lang, final String cb, final String provider) {
      // A new thread per call, because each network request may wait up to two minutes.
      new Thread(new Runnable() { public void run() {
        String result;
        try {
          byte[] audio = android.util.Base64.decode(b64, android.util.Base64.DEFAULT);
          // Any provider other than "gemini", null included, goes to Deepgram.
          result = "gemini".equals(provider) ? gemini(audio, mime, key, lang)
              : deepgram(audio, mime, key, lang);
        } catch (Exception e) {
          result = fail(String.valueOf(e.getMessage()));
        }
        // The callback name goes back quoted as the first argument so the page can match the
        // answer to its request; result is already a JSON object text.
        js("window.__onTranscript && window.__onTranscript(" + JSONObject.quote(cb)
            + "," + result + ")");
      } }).start();
    }

    private String fail(String reason) {
      try {
        return "{\"ok\":false,\"error\":" + JSONObject.quote(reason) + "}";
      } catch (Exception e) { return "{\"ok\":false,\"error\":\"unknown\"}"; }
    }

    /**
     * Success and failure both come back as a JSON object with an ok field, so the page handles
     * one shape.
     */
    private String ok(String text) {
      try {
        return "{\"ok\":true,\"text\":" + JSONObject.quote(text == null ? "" : text) + "}";
      } catch (Exception e) { return fail("quote"); }
    }

    private String post(String url, java.util.Map<String, String> head, byte[] body, int readTimeout) throws Exception {
      HttpURLConnection c = (HttpURLConnection) new java.net.URL(url).openConnection();
      // The connection is disconnected in finally, also when a bad status throws.
      try {
        c.setRequestMethod("POST");
        for (java.util.Map.Entry<String, String> h : head.entrySet()) c.setRequestProperty(h.getKey(), h.getValue());
        c.setDoOutput(true);
        // 30 s to connect; the read timeout comes from the caller, two minutes for both providers.
        c.setConnectTimeout(30000);
        c.setReadTimeout(readTimeout);
        OutputStream os = c.getOutputStream();
        os.write(body);
        os.close();
        int code = c.getResponseCode();
        InputStream src = code >= 400 ? c.getErrorStream() : c.getInputStream();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int n;
        while (src != null && (n = src.read(chunk)) > 0) buf.write(chunk, 0, n);
        String text = buf.toString("UTF-8");
        // A status of 400 or above becomes an exception carrying the code and the error body,
        // which the callers turn into fail().
        if (code >= 400) throw new Exception(code + " " + text);
        return text;
      } finally {
        c.disconnect();
      }
    }

    /** Deepgram nova-3: tries language "multi" first, then the given language
     *  (Arabic by default); the last error is reported if both fail. */
    private String deepgram(byte[] audio, String mime, String key, String lang) {
      String tried = "";
      // A null or empty lang gives the order multi then ar; lang "en" gives multi then en.
      String[] order = new String[]{ "multi", (lang == null || lang.isEmpty()) ? "ar" : lang };
      for (int pass = 0; pass < order.length; pass++) {
        try {
          String url = "https://api.deepgram.com/v1/listen?model=nova-3&language=" + order[pass]
              + "&smart_format=true&punctuate=true&mip_opt_out=true";
          java.util.Map<String, String> h = new java.util.HashMap<String, String>();
          // The key goes in a Token authorization header; the raw audio bytes are the request
          // body, typed by the given mime.
          h.put("Authorization", "Token " + key);
          h.put("Content-Type", mime);
          JSONObject r = new JSONObject(post(url, h, audio, 120000));
          // Reads the first channel's first alternative; any missing level throws and moves on to
          // the next pass.
          String txt = r.getJSONObject("results").getJSONArray("channels")
              .getJSONObject(0).getJSONArray("alternatives")
              .getJSONObject(0).getString("transcript");
          return ok(txt);
        } catch (Exception e) {
          // Only the last pass's message is kept, and that is what fail reports.
          tried = String.valueOf(e.getMessage());
        }
      }
      return fail(tried);
    }

    /** Gemini 2.5 Flash: the audio goes inline with a fixed transcription
     *  prompt; the text parts of the first candidate are joined. */
    private String gemini(byte[] audio, String mime, String key, String lang) {
      try {
        JSONObject audioPart = new JSONObject();
        JSONObject inline = new JSONObject();
        inline.put("mime_type", mime);
        // The audio is sent inline as base64 inside the JSON body, under the given mime type.
        inline.put("data", android.util.Base64.encodeToString(audio, android.util.Base64.NO_WRAP));
        audioPart.put("inline_data", inline);

        JSONObject textPart = new JSONObject();
        textPart.put("text", "Transcribe this clinical ward-round voice note exactly as spoken. "
            + "The speaker mixes Egyptian Arabic and English medical terms. "
            + "Return only the transcript, no commentary, no translation, no formatting.");

        JSONArray parts = new JSONArray();
        // The text prompt goes before the audio part.
        parts.put(textPart);
        parts.put(audioPart);
        JSONObject content = new JSONObject();
        content.put("parts", parts);
        JSONArray contents = new JSONArray();
        contents.put(content);
        JSONObject body = new JSONObject();
        body.put("contents", contents);

        java.util.Map<String, String> h = new java.util.HashMap<String, String>();
        h.put("Content-Type", "application/json");
        // The key is passed as a query parameter.
        String url = "https://generativelanguage.googleapis.com/v1beta/models/gemini-2.5-flash:generateContent?key=" + key;
        String resp = post(url, h, body.toString().getBytes("UTF-8"), 120000);
        JSONObject r = new JSONObject(resp);
        JSONArray cands = r.optJSONArray("candidates");
        // With no candidates, the raw response text is returned inside the error.
        if (cands == null || cands.length() == 0) return fail("no candidates: " + resp);
        JSONArray ps = cands.getJSONObject(0).getJSONObject("content").getJSONArray("parts");
        StringBuilder out = new StringBuilder();
        // All text parts of the first candidate are joined, then trimmed.
        for (int i = 0; i < ps.length(); i++) out.append(ps.getJSONObject(i).optString("text", ""));
        return ok(out.toString().trim());
      } catch (Exception e) {
        return fail(String.valueOf(e.getMessage()));
      }
    }

    /** Report a script error from the page into the on screen error panel. */
    @android.webkit.JavascriptInterface
    public void report_error(String msg) { noteError("js: " + msg); }

    /** Last reported native/webview error, for the page self-test. */
    @android.webkit.JavascriptInterface
    public String last_error() { return lastError == null ? "none" : lastError; }

    /** Runtime permission state the app holds right now, and whether CAMERA
     *  is declared in the manifest, for the page self-test. */
    @android.webkit.JavascriptInterface
    public String perm_state() {
      // RECORD_AUDIO and CAMERA grant state, then whether CAMERA is among the requested
      // permissions; a lookup failure leaves camera_declared false.
      boolean rec = checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
          == PackageManager.PERMISSION_GRANTED;
      boolean cam = checkSelfPermission(android.Manifest.permission.CAMERA)
          == PackageManager.PERMISSION_GRANTED;
      boolean camDecl = false;
      try {
        android.content.pm.PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(),
            android.content.pm.PackageManager.GET_PERMISSIONS);
        camDecl = pi.requestedPermissions != null
            && java.util.Arrays.asList(pi.requestedPermissions).contains(android.Manifest.permission.CAMERA);
      } catch (Exception e) {}
      return "{\"record_audio\":" + rec + ",\"camera\":" + cam + ",\"camera_declared\":" + camDecl + ",\"sdk\":" + android.os.Build.VERSION.SDK_INT + "}";
    }

    @android.webkit.JavascriptInterface
    public String rec_available() {
      // Always answers ok, along with the API level.
      return "{\"ok\":true,\"api\":" + android.os.Build.VERSION.SDK_INT + "}";
    }

    private String err(Exception e) {
      // Error shape without an ok field, used by db_apply, db_saveUser and db_save.
      try { return "{\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}"; }
      catch (Exception x) { return "{\"error\":\"unknown\"}"; }
    }
  }

  private void js(final String code) {
    // Posted to the main thread because evaluateJavascript must run there; calls made while web is
    // null, as after a renderer crash, are dropped.
    ui.post(new Runnable() { public void run() { if (web != null) web.evaluateJavascript(code, null); } });
  }
}
