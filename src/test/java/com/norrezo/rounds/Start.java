/*
 * Drives the app from a terminal: one Robolectric test method reads commands from standard input,
 * and each line either calls a page method by reflection or, if it starts with !, plays the person
 * or the system (Back, taps, typing, file and camera answers, permission answers, alarms, Wi-Fi,
 * the hotspot). After every command, settle runs the main looper and the app's services, turns
 * started activities into new screens or pending results, and prints dialogs, toasts,
 * notifications, print jobs and Downloads files. The fields shown, dialogs, handled, toasts and
 * inserts remember what was already printed, so each thing is reported once. screen is the
 * activity in front and main is the app's own; pending holds the single request that waits for
 * !answer or !cancel.
 */
package com.norrezo.rounds;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.VideoView;

import com.elrorel.sync.Json;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import outside.OutsideServices;

/**
 * The start: the app on a phone played by Robolectric, used from a terminal. Standard input plays
 * the page (NAME [JSON arguments] calls window.Native.NAME) and the person (! commands); what the
 * app shows and does is printed. Not a test: the test command does not run it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceShadows.Hotspot.class, DeviceShadows.Print.class, DeviceShadows.Scripts.class})
public class Start {

  // The folder name travels as a system property because JUnitCore builds the test instance
  // itself; the default is "downloads". The exit code is 1 when run failed.
  public static void main(String[] args) {
    System.setProperty("rounds.downloads", args.length > 0 ? args[0] : "downloads");
    int failed = 0;
    for (Failure f : JUnitCore.runClasses(Start.class).getFailures()) {
      System.out.println("the phone stopped: " + f.getTrace());
      failed++;
    }
    System.exit(failed == 0 ? 0 : 1);
  }

  private Application app;
  private ActivityController<MainActivity> main;
  // The activity in front: main, unless the app started another of its own activities.
  private ActivityController<? extends Activity> screen;
  // Runs the services the app started, each time settle calls runServices.
  private final Device phone = new Device();
  private File downloads;
  // Applies to one request only; permissions sets it back to false after answering.
  private boolean deny;
  private Activity pendingFrom;
  // The latest for-result request that is not a permission request, with the activity that made
  // it; a newer request replaces an older one.
  private Intent pending;
  // Print loads already finished, keyed by the load-data object, so each letter is finished once.
  private final Set<Object> handled = new HashSet<Object>();
  // Notifications printed so far as "title | text"; the same pair is printed once even if posted
  // again.
  private final Set<String> shown = new HashSet<String>();
  private final Set<Dialog> dialogs = new HashSet<Dialog>();
  /** The dialog open in front of the screen, if any. */
  private Dialog front;
  // toasts is the toast count already reported; inserts is how far the content resolver's insert
  // list has been copied out.
  private int toasts, inserts;

  static void say(String s) {
    System.out.println(s);
    System.out.flush();
  }

  @Test public void run() throws Exception {
    OutsideServices.install();
    downloads = new File(System.getProperty("rounds.downloads")).getAbsoluteFile();
    downloads.mkdirs();
    app = RuntimeEnvironment.getApplication();
    launch();
    say("ready: NAME [JSON arguments] calls window.Native.NAME; ! commands are in the README.");
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
    String line;
    // Blank lines and lines starting with # are skipped; the loop ends at end of input or when
    // command returns false.
    while ((line = in.readLine()) != null) {
      line = line.trim();
      if (line.isEmpty() || line.startsWith("#")) continue;
      say("> " + line);
      try {
        if (!command(line)) break;
        settle();
      } catch (Exception e) {
        say("error: " + e);
      }
    }
    say("bye");
  }

  /** Opens the app from the launcher (create, start, resume) and prints the page it loads. */
  private void launch() throws Exception {
    // The launcher's intent for this package, so MainActivity starts as it would from the home
    // screen.
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    main = Robolectric.buildActivity(MainActivity.class, launch).setup();
    screen = main;
    settle();
    WebView web = App.find(main.get().getWindow().getDecorView(), WebView.class);
    if (web != null) {
      String url = shadowOf(web).getLastLoadedUrl();
      say("page: " + url);
      // The shadow WebView fetches nothing, so the page is requested through the app's own
      // interceptor. Any answer other than 200 is reported back to the WebViewClient as a load
      // error with code -1, as a WebView would.
      WebResourceResponse r = load(url, true);
      if (r == null || r.getStatusCode() != 200) {
        shadowOf(web).getWebViewClient().onReceivedError(web, App.request(url, true), new WebResourceError() {
          public int getErrorCode() { return -1; }
          public CharSequence getDescription() { return "the page did not load"; }
        });
      } else {
        say("the page loads and calls sync_probe");
        // Only after a good load does the start act as the page and call sync_probe with no
        // arguments.
        call("sync_probe", "[]");
      }
    }
    settle();
    showScreen();
  }

  /** Asks the app's WebViewClient for url as the WebView would, and prints the answer. */
  private WebResourceResponse load(String url, boolean page) throws Exception {
    WebView web = App.find(main.get().getWindow().getDecorView(), WebView.class);
    if (web == null) {
      say("no page is shown");
      return null;
    }
    WebResourceResponse r = shadowOf(web).getWebViewClient().shouldInterceptRequest(web, App.request(url, page));
    // The body is read to the end only to count its bytes.
    int bytes = r == null || r.getData() == null ? 0 : AppStartTest.read(r.getData()).length;
    say("asset loader: " + (r == null ? "no answer" : r.getStatusCode() + " " + r.getMimeType() + ", " + bytes + " bytes"));
    return r;
  }

  /** Closes the app as Android does (pause, stop, destroy) and opens it again on the same phone. */
  private void restart() throws Exception {
    // The dialog is dismissed and any other screen closed before main. pending is dropped because
    // the activity waiting for it is gone.
    if (front != null) front.dismiss();
    if (screen != main) screen.pause().stop().destroy();
    main.pause().stop().destroy();
    pending = null;
    say("the app closed");
    launch();
    // The re-arm at start runs on a thread of its own.
    Thread.sleep(500);
  }

  /** One line; false when the app has closed. */
  private boolean command(String line) throws Exception {
    // Limit 2 keeps the spaces inside the rest, so JSON arguments reach call intact.
    String[] w = line.split(" ", 2);
    String rest = w.length > 1 ? w[1].trim() : "";
    switch (w[0]) {
      case "!wait":
        // Seconds may be fractional: "!wait 1.5" gives 1500 ms. Each 100 ms of real time also
        // moves the main looper's clock 100 ms and settles, so delayed posts and background
        // threads both get to progress.
        long end = System.currentTimeMillis() + (long) (Double.parseDouble(rest) * 1000);
        while (System.currentTimeMillis() < end) {
          Thread.sleep(100);
          shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
          settle();
        }
        return true;
      case "!deny": deny = true; say("the next permission request will be denied"); return true;
      case "!answer": answer(new File(rest)); return true;
      case "!cancel": answerWith(Activity.RESULT_CANCELED, null); return true;
      case "!alarms": alarms(false); return true;
      case "!fire": alarms(true); return true;
      case "!network":
        // !network GATEWAY [PHONE]: splitting on runs of spaces, so a missing phone address passes
        // null.
        String[] ga = rest.split(" +");
        Device.wifi(ga[0], ga.length > 1 ? ga[1] : null);
        say("wi-fi up, gateway " + ga[0] + (ga.length > 1 ? ", this phone " + ga[1] : ""));
        return true;
      case "!load": load(rest, false); return true;
      case "!restart": restart(); return true;
      case "!mic": mic(new File(rest)); return true;
      case "!hotspot":
        // !hotspot NAME [PASSWORD] answers the hotspot callback the app left with the shadow; a
        // missing password becomes an empty string.
        String[] np = rest.split(" ", 2);
        if (DeviceShadows.Hotspot.callback == null) say("the app asked for no hotspot");
        else DeviceShadows.Hotspot.started(np[0], np.length > 1 ? np[1] : "");
        return true;
      case "!hotspot-fail":
        if (DeviceShadows.Hotspot.callback == null) say("the app asked for no hotspot");
        else DeviceShadows.Hotspot.failed(Integer.parseInt(rest));
        return true;
      case "!screen": showScreen(); return true;
      case "!tap": tap(rest); return true;
      case "!type": type(rest); return true;
      // back returns false when Back closes main, which ends the read loop.
      case "!back": return back();
      default:
        if (w[0].startsWith("!")) say("unknown command " + w[0]);
        else call(w[0], rest.isEmpty() ? "[]" : rest);
        return true;
    }
  }

  /** As window.Native.NAME(args) would: only the page's methods, objects passed as their text. */
  private void call(String name, String json) throws Exception {
    Object parsed = Json.parse(json);
    // A JSON array is the argument list, and any other value is a single argument: "toast \"hi\""
    // becomes ["hi"].
    List<?> args = parsed instanceof List ? (List<?>) parsed : java.util.Collections.singletonList(parsed);
    WebView web = App.find(main.get().getWindow().getDecorView(), WebView.class);
    Object bridge = web == null ? null : shadowOf(web).getJavascriptInterface("Native");
    if (bridge == null) {
      say("no page is shown");
      return;
    }
    // The first public method with this name, the JavascriptInterface annotation and the same
    // argument count is used; getMethods gives no fixed order among such matches.
    for (Method m : bridge.getClass().getMethods()) {
      if (!m.getName().equals(name) || m.getAnnotation(JavascriptInterface.class) == null
          || m.getParameterCount() != args.size()) continue;
      Object[] values = new Object[args.size()];
      for (int i = 0; i < values.length; i++) {
        Class<?> t = m.getParameterTypes()[i];
        Object a = args.get(i);
        // boolean accepts true or "true"; int and long need JSON numbers, and anything else fails
        // the cast, which run prints. Every other parameter gets text, objects and arrays
        // rewritten as JSON: [{"a":1}] passes the string {"a":1}. null stays null.
        if (t == boolean.class) values[i] = Boolean.TRUE.equals(a) || "true".equals(a);
        else if (t == int.class) values[i] = ((Number) a).intValue();
        else if (t == long.class) values[i] = ((Number) a).longValue();
        else values[i] = a == null ? null : a instanceof Map || a instanceof List ? Json.write(a) : String.valueOf(a);
      }
      Object out = m.invoke(bridge, values);
      // void methods print "(no answer)".
      say("= " + (m.getReturnType() == void.class ? "(no answer)" : out));
      return;
    }
    // Reached when no method matches both the name and the argument count.
    say("the page has no " + name + " taking " + args.size() + " argument(s)");
  }

  private View content() {
    return screen.get().findViewById(android.R.id.content);
  }

  private void showScreen() throws Exception {
    // main shows its page URL; any other activity prints its texts and saves its pictures.
    WebView web = screen == main ? App.find(content(), WebView.class) : null;
    if (web != null) say("screen: the page " + shadowOf(web).getLastLoadedUrl());
    else {
      say("screen: " + screen.get().getClass().getSimpleName());
      // Texts with line breaks are indented on every line.
      for (String t : Device.texts(content(), new ArrayList<String>())) say("  " + t.replace("\n", "\n  "));
      // The one-element array is a counter shared by every level of the recursion, so the pictures
      // are numbered 1, 2, 3 across the whole view tree.
      savePictures(content(), new int[1]);
    }
    if (front != null) say("dialog in front: " + dialogText(front));
  }

  /** The picture a view shows, or null. */
  private static Bitmap picture(View v) {
    // Only an ImageView holding a BitmapDrawable counts; every other view gives null.
    return v instanceof ImageView && ((ImageView) v).getDrawable() instanceof BitmapDrawable
        ? ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap() : null;
  }

  /** Saves each picture the screen shows as a PNG in the start's folder, as a camera would see it. */
  private void savePictures(View v, int[] n) throws Exception {
    Bitmap bm = picture(v);
    if (bm != null) {
      // The name comes from the activity's simple name and the running number, so showing the same
      // screen again writes over the same files.
      File out = new File(downloads, screen.get().getClass().getSimpleName() + "-picture-" + (++n[0]) + ".png");
      OutputStream os = new java.io.FileOutputStream(out);
      bm.compress(Bitmap.CompressFormat.PNG, 100, os);
      os.close();
      say("  a picture, saved to " + out);
    }
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) savePictures(((ViewGroup) v).getChildAt(i), n);
    }
  }

  /** What a dialog shows (the app's are AlertDialogs): its picture's size or the video it plays, and its buttons. */
  private static String dialogText(Dialog d) {
    // The cast throws for a dialog that is not an AlertDialog.
    AlertDialog a = (AlertDialog) d;
    StringBuilder sb = new StringBuilder();
    View v = shadowOf(a).getView();
    if (picture(v) != null) {
      sb.append("a picture ").append(picture(v).getWidth()).append(" x ").append(picture(v).getHeight()).append(" px");
    } else if (v instanceof VideoView) {
      sb.append("a video playing ").append(shadowOf((VideoView) v).getVideoPath());
    }
    // Buttons are listed in the order positive, neutral, negative, and only visible ones.
    for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE}) {
      if (a.getButton(which) != null && a.getButton(which).getVisibility() == View.VISIBLE) {
        sb.append(", button ").append(a.getButton(which).getText());
      }
    }
    return sb.toString();
  }

  private void tap(String text) {
    // The front dialog is searched first, so a label shown both there and on the screen taps the
    // dialog's view.
    View v = front == null ? null : Device.find(front.getWindow().getDecorView(), text);
    if (v == null) v = Device.find(content(), text);
    if (v == null) {
      say("nothing on screen shows " + text);
      return;
    }
    v.performClick();
  }

  private void type(String rest) {
    for (String t : Device.texts(content(), new ArrayList<String>())) {
      if (!t.startsWith("[")) continue;
      String hint = t.substring(1, t.indexOf(": "));
      if (rest.startsWith(hint + " ")) {
        ((EditText) Device.find(content(), hint)).setText(rest.substring(hint.length() + 1));
        return;
      }
    }
    say("no field with that hint");
  }

  private boolean back() throws Exception {
    // An open dialog takes Back before the screen does.
    if (front != null) {
      front.onBackPressed();
      return true;
    }
    Activity a = screen.get();
    a.onBackPressed();
    if (screen == main && !a.isFinishing()) {
      WebView web = App.find(content(), WebView.class);
      // The page's __back answers false: Back leaves the app.
      if (web != null) shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
    }
    // A screen that did not finish stays in front.
    if (!a.isFinishing()) return true;
    // A finished screen is taken through pause, stop and destroy. Closing main ends the session;
    // closing any other screen returns to main.
    screen.pause().stop().destroy();
    if (screen == main) {
      say("the app closed");
      return false;
    }
    screen = main;
    showScreen();
    return true;
  }

  private void answer(File file) throws Exception {
    if (pending == null) {
      say("nothing waits for an answer");
      return;
    }
    String action = pending.getAction();
    // Document pickers get the file's URI as result data.
    if (Intent.ACTION_OPEN_DOCUMENT.equals(action) || Intent.ACTION_GET_CONTENT.equals(action)) {
      answerWith(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
      return;
    }
    // A capture with EXTRA_OUTPUT gets the file's bytes written to that URI and a result with no
    // data.
    Uri out = pending.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    if (out != null) {
      OutputStream os = app.getContentResolver().openOutputStream(out);
      os.write(Files.readAllBytes(file.toPath()));
      os.close();
      answerWith(Activity.RESULT_OK, null);
      return;
    }
    // Otherwise the file is read as a picture and sent as a Bitmap in the "data" extra. A file
    // ImageIO cannot read gives null here, so the step throws and run prints the error.
    BufferedImage img = ImageIO.read(file);
    int w = img.getWidth(), h = img.getHeight();
    // getRGB returns ARGB ints, the layout ARGB_8888 expects.
    Bitmap picture = Bitmap.createBitmap(img.getRGB(0, 0, w, h, null, 0, w), w, h, Bitmap.Config.ARGB_8888);
    answerWith(Activity.RESULT_OK, new Intent().putExtra("data", picture));
  }

  private void answerWith(int code, Intent data) {
    if (pending == null) {
      say("nothing waits for an answer");
      return;
    }
    // The result goes to the activity that asked. Clearing pending makes a second answer report
    // that nothing waits.
    shadowOf(pendingFrom).receiveResult(pending, code, data);
    say(code == Activity.RESULT_OK ? "answered" : "cancelled");
    pending = null;
  }

  private void alarms(boolean fire) {
    ShadowAlarmManager am = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    if (am.getScheduledAlarms().isEmpty()) say("no alarms");
    for (ShadowAlarmManager.ScheduledAlarm a : am.getScheduledAlarms()) {
      // Each trigger time is printed as a local date and time, and with !fire that alarm is fired
      // right after.
      say("alarm at " + new java.util.Date(a.getTriggerAtMs()));
      if (fire) am.fireAlarm(a);
    }
  }

  private void mic(File sound) throws Exception {
    // Reads MainActivity's private fields rec and recFile by reflection. Both must be set, and the
    // given sound then replaces the recording file's contents.
    File rec = ReflectionHelpers.getField(main.get(), "recFile");
    if (ReflectionHelpers.getField(main.get(), "rec") == null || rec == null) {
      say("no recording is running");
      return;
    }
    Files.copy(sound.toPath(), rec.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    say("the microphone heard " + sound);
  }

  /** Runs the app until it is idle, playing Android's part, and prints what it did. */
  private void settle() throws Exception {
    // Each round can start services, activities or print loads that post more work, so five rounds
    // let short chains of such steps finish before the printing below.
    for (int round = 0; round < 5; round++) {
      shadowOf(Looper.getMainLooper()).idle();
      for (String s : phone.runServices()) say("service: " + s);
      // Robolectric keeps one list of started activities; the screen in front is the one asking.
      started(screen.get());
      finishPrints();
    }
    // Script the app ran in the page, as the Scripts shadow collected it.
    for (String s : drain(DeviceShadows.Scripts.seen)) say("page hears: " + s);
    // A front dialog closed by the app or by a button is cleared and reported.
    if (front != null && !front.isShowing()) {
      front = null;
      say("the dialog closed");
    }
    for (Dialog d : ShadowDialog.getShownDialogs()) {
      // dialogs.add is false for a dialog seen before, so each one is announced once. One already
      // hidden when first seen is never announced, and the last one announced becomes front.
      if (!dialogs.add(d) || !d.isShowing()) continue;
      // The player is ready at once: the video starts as the app's listener asks.
      View v = shadowOf((AlertDialog) d).getView();
      if (v instanceof VideoView && shadowOf((VideoView) v).getOnPreparedListener() != null) {
        shadowOf((VideoView) v).getOnPreparedListener().onPrepared(null);
      }
      front = d;
      say("dialog: " + dialogText(d));
    }
    // Only the latest toast's text is printed, even if several appeared since the last settle.
    if (ShadowToast.shownToastCount() > toasts) {
      toasts = ShadowToast.shownToastCount();
      say("toast: " + ShadowToast.getTextOfLatestToast());
    }
    for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
        .getAllNotifications()) {
      String s = n.extras.getString(Notification.EXTRA_TITLE) + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
      if (shown.add(s)) say("notification: " + s);
    }
    for (String j : drain(DeviceShadows.Print.jobs)) say("print job: " + j);
    saveDownloads();
  }

  // Copying and clearing happen under the list's own lock, as one step for any writer that locks
  // the same list.
  private static List<String> drain(List<String> l) {
    synchronized (l) {
      List<String> out = new ArrayList<String>(l);
      l.clear();
      return out;
    }
  }

  /** Answers a permission request as the permission screen would: granted, or denied after !deny. */
  private void permissions(Activity a, Intent request) {
    String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
    int[] res = new int[names.length];
    // Updating the shadow application's grants makes later permission checks agree with the answer
    // printed here.
    if (deny) shadowOf(app).denyPermissions(names);
    else shadowOf(app).grantPermissions(names);
    java.util.Arrays.fill(res, deny ? PackageManager.PERMISSION_DENIED : PackageManager.PERMISSION_GRANTED);
    say("permission " + (deny ? "denied: " : "granted: ") + String.join(", ", names));
    deny = false;
    // Delivered as the system permission screen does: RESULT_OK, with the names and a result for
    // each.
    shadowOf(a).receiveResult(request, Activity.RESULT_OK, new Intent()
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, res));
  }

  private void started(Activity a) throws Exception {
    ShadowActivity s = shadowOf(a);
    Set<String> forResult = new HashSet<String>();
    ShadowActivity.IntentForResult r;
    while ((r = s.getNextStartedActivityForResult()) != null) {
      // A negative request code means no result is wanted; such starts are handled in the plain
      // loop below.
      if (r.requestCode < 0) continue;
      // Remembered by URI form so the same start, which also shows in the plain list, is not
      // handled twice.
      forResult.add(r.intent.toUri(0));
      if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(r.intent.getAction())) {
        permissions(a, r.intent);
        continue;
      }
      pending = r.intent;
      pendingFrom = a;
      say("waiting for a result from: " + describe(r.intent) + " (!answer FILE or !cancel)");
    }
    Intent i;
    while ((i = s.getNextStartedActivity()) != null) {
      if (forResult.contains(i.toUri(0))) continue;
      // Another activity of this app becomes the new screen; a start of MainActivity leaves main
      // in front. Starts outside the package are only printed.
      if (i.getComponent() != null && app.getPackageName().equals(i.getComponent().getPackageName())) {
        try {
          Class<? extends Activity> cls = Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class);
          if (cls != MainActivity.class) {
            screen = Robolectric.buildActivity(cls, i).setup();
            say("started: " + describe(i));
            showScreen();
          }
          continue;
        } catch (ClassNotFoundException e) {
          say("no such activity " + i.getComponent());
        }
      }
      say("started: " + describe(i));
    }
  }

  static String describe(Intent i) {
    // Action, or the component when there is none, then data and extras, with nested intents in
    // brackets: a share prints as android.intent.action.CHOOSER
    // android.intent.extra.INTENT=[android.intent.action.SEND ...].
    StringBuilder sb = new StringBuilder(i.getAction() != null ? i.getAction() : String.valueOf(i.getComponent()));
    if (i.getData() != null) sb.append(' ').append(i.getData());
    Bundle x = i.getExtras();
    if (x != null) {
      for (String k : x.keySet()) {
        Object v = x.get(k);
        sb.append(' ').append(k).append('=').append(v instanceof Intent ? "[" + describe((Intent) v) + "]" : v);
      }
    }
    return sb.toString();
  }

  /** The print view loads its letter, as a WebView engine would, and finishes the page. */
  private void finishPrints() {
    WebView print = ReflectionHelpers.getField(main.get(), "printView");
    if (print == null || shadowOf(print).getLastLoadDataWithBaseURL() == null
        || !handled.add(shadowOf(print).getLastLoadDataWithBaseURL())) return;
    shadowOf(print).getWebViewClient().onPageFinished(print, "about:blank");
  }

  /** What the app saved to Downloads, written to the folder named at the start. */
  private void saveDownloads() throws Exception {
    List<ShadowContentResolver.InsertStatement> all = shadowOf(app.getContentResolver()).getInsertStatements();
    // inserts carries over between calls, so each insert is copied once. Only Downloads rows are
    // written.
    for (; inserts < all.size(); inserts++) {
      ShadowContentResolver.InsertStatement st = all.get(inserts);
      if (!st.getUri().equals(MediaStore.Downloads.EXTERNAL_CONTENT_URI)) continue;
      // The row is read back at the Downloads URI followed by the insert's position counted from
      // 1, so the third insert is read from .../3. The file takes the row's display name, and a
      // later file with the same name writes over it.
      Uri item = Uri.parse(st.getUri() + "/" + (inserts + 1));
      File out = new File(downloads, st.getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
      Files.write(out.toPath(), AppStartTest.read(app.getContentResolver().openInputStream(item)));
      say("saved to " + out);
    }
  }
}
