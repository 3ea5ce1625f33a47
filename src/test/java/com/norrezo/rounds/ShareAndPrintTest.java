/*
 * Exercises the page's calls that reach outside the WebView: printing a letter, sharing and saving
 * text, opening links, toasts, and the self-test reports. Print jobs are collected in the static
 * list DeviceShadows.Print.jobs, which the print test clears before it counts them.
 */
package com.norrezo.rounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceShadows.Print.class)
public class ShareAndPrintTest {

  @Test public void printHtmlHandsTheLoadedLetterToThePrintService() {
    App app = App.start();
    // The list is static and may still hold jobs from earlier tests.
    DeviceShadows.Print.jobs.clear();
    app.page.printHtml("<h1>Letter</h1>", "letter-7");
    app.idle();
    // printView is a private field of the activity, read by reflection.
    WebView print = ReflectionHelpers.getField(app.activity, "printView");
    assertEquals("<h1>Letter</h1>", shadowOf(print).getLastLoadDataWithBaseURL().data);
    // The shadow WebView never finishes a load by itself, so the test reports the finish, and only
    // then is the print job queued.
    shadowOf(print).getWebViewClient().onPageFinished(print, "about:blank");
    assertEquals(1, DeviceShadows.Print.jobs.size());
    // The job's text starts with the job name and then the page size; on failure the job text is
    // shown as the message.
    assertTrue(DeviceShadows.Print.jobs.get(0), DeviceShadows.Print.jobs.get(0).startsWith("letter-7 ISO_A4"));
  }

  @Test public void textIsSharedSavedAndLinksOpenedOutsideTheApp() throws Exception {
    App app = App.start();
    app.page.shareText("Mona, bed 5");
    app.idle();
    // shareText wraps an ACTION_SEND in a chooser, and the text rides on the inner intent.
    Intent chooser = shadowOf(app.activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("Mona, bed 5", send.getStringExtra(Intent.EXTRA_TEXT));

    // saveText answers "OK:" followed by a content URI. substring(3) drops that prefix, and the
    // saved file is read back as UTF-8 so the non-ASCII text can be compared.
    String saved = app.page.saveText("round.txt", "نص / text");
    assertTrue(saved, saved.startsWith("OK:content://"));
    assertEquals("نص / text", new String(AppStartTest.read(app.activity.getContentResolver()
        .openInputStream(Uri.parse(saved.substring(3)))), "UTF-8"));

    // Clearing the list means the next started activity can only come from open_url.
    shadowOf(app.activity).clearNextStartedActivities();
    // The file URL starts nothing. The https one starts a view intent once its surrounding spaces
    // are trimmed, and nothing else follows it.
    app.page.open_url("file:///etc/passwd");
    app.page.open_url(" https://example.org/guide ");
    app.idle();
    Intent view = shadowOf(app.activity).getNextStartedActivity();
    assertEquals("https://example.org/guide", view.getDataString());
    assertNull(shadowOf(app.activity).getNextStartedActivity());

    app.page.toast("saved");
    app.idle();
    assertEquals("saved", ShadowToast.getTextOfLatestToast());
  }

  @Test public void theSelfTestCallsReportTheAppsState() throws Exception {
    App app = App.start();
    assertEquals("1.62", app.page.app_version());
    // report_error stores the message with a "js: " prefix, and last_error returns it.
    app.page.report_error("x is undefined");
    assertEquals("js: x is undefined", app.page.last_error());
    // Nothing is granted on the test phone, so record_audio is false; sdk is the Android level the
    // test phone runs.
    JSONObject perms = new JSONObject(app.page.perm_state());
    assertEquals(false, perms.getBoolean("record_audio"));
    assertEquals(false, perms.getBoolean("camera_declared"));
    assertEquals(35, perms.getInt("sdk"));
  }
}
