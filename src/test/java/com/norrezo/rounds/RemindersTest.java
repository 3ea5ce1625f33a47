/*
 * Checks the page's reminder calls under Robolectric: setting, replacing and cancelling one alarm
 * per key, arming follow-ups from saved patient records when asked and again at app start, and
 * turning a QR text into a PNG that decodes back to the same text. Each test starts a fresh App,
 * and the alarms and notes helpers read what the app has handed to the shadow alarm and
 * notification managers so far.
 */
package com.norrezo.rounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.util.Base64;

import com.elrorel.sync.Pairing;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class RemindersTest {

  /**
   * The shadow of the application's AlarmManager, whose scheduled list holds every alarm still
   * armed at the moment it is read.
   */
  static ShadowAlarmManager alarms() {
    return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
  }

  /**
   * Every notification posted so far through the application's NotificationManager.
   */
  static List<Notification> notes() {
    return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
        .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
  }

  /**
   * Formats ms as a yyyy-MM-dd date in the JVM's default time zone, the form the saved records
   * keep in follow_up_at; Locale.US stops the default locale from changing the digits.
   */
  static String day(long ms) {
    return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(ms));
  }

  @Test public void aReminderFiresItsNotificationAndACancelledOneDoesNot() throws Exception {
    App app = App.start();
    // One hour ahead, so the alarm is still in the future when it is set and when it is checked.
    long at = System.currentTimeMillis() + 3600000;
    assertEquals("{\"ok\":true}", app.page.reminder_set("pat_a", at, "MRN 7", "Mona"));
    app.page.reminder_set("pat_b", at, "MRN 8", "Adel");
    // Setting the same key again replaces its earlier alarm instead of adding one, which is why
    // three calls leave two alarms.
    app.page.reminder_set("pat_b", at + 1000, "MRN 8", "Adel again");
    assertEquals(2, alarms().getScheduledAlarms().size());
    // Cancelling by key removes only that key's alarm, so the one left is the first key's, due
    // exactly at the given time.
    assertEquals("{\"ok\":true}", app.page.reminder_cancel("pat_b"));
    assertEquals(1, alarms().getScheduledAlarms().size());
    assertEquals(at, alarms().getScheduledAlarms().get(0).getTriggerAtMs());
    // Firing runs the alarm's pending intent, and idle drains the main looper so the receiver gets
    // to post its notification.
    alarms().fireAlarm(alarms().getScheduledAlarms().get(0));
    app.idle();
    assertEquals(1, notes().size());
    Notification n = notes().get(0);
    // The title comes from the third argument of reminder_set, the text from the fourth, and a tap
    // opens MainActivity.
    assertEquals("MRN 7", n.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Mona", n.extras.getString(Notification.EXTRA_TEXT));
    assertEquals(MainActivity.class.getName(),
        shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
  }

  @Test public void rearmArmsOnlyFollowUpsStillAheadAndRunsAtStart() throws Exception {
    App app = App.start();
    // One day in ms: 24 * 3600 * 1000 = 86,400,000. The L suffix makes the product a long.
    long day = 24 * 3600 * 1000L;
    // Only this record has a follow-up two days ahead. RecordsTest.id takes the saved record's id
    // from the db_save answer, and that id is later used as the reminder key.
    String ahead = RecordsTest.id(app.page.db_save("patients",
        "{\"name\":\"Mona\",\"mrn\":\"7\",\"follow_up_at\":\"" + day(System.currentTimeMillis() + 2 * day) + "\"}"));
    // A follow-up already past and a record with no follow-up are both skipped, so rearm reports
    // armed 1.
    app.page.db_save("patients", "{\"name\":\"Adel\",\"follow_up_at\":\"" + day(System.currentTimeMillis() - 2 * day) + "\"}");
    app.page.db_save("patients", "{\"name\":\"Sara\"}");
    assertEquals("{\"ok\":true,\"armed\":1}", app.page.reminder_rearm());
    assertEquals(1, alarms().getScheduledAlarms().size());
    assertTrue(alarms().getScheduledAlarms().get(0).getTriggerAtMs() > System.currentTimeMillis());

    // Cancelling by record id empties the alarm list, so an alarm seen after the next start can
    // only come from the re-arm at start.
    app.page.reminder_cancel(ahead);
    assertEquals(0, alarms().getScheduledAlarms().size());
    App again = App.start();
    // The re-arm at start runs off the test thread, so the test polls every 20 ms for up to five
    // seconds.
    long end = System.currentTimeMillis() + 5000;
    while (alarms().getScheduledAlarms().isEmpty() && System.currentTimeMillis() < end) Thread.sleep(20);
    assertEquals(1, alarms().getScheduledAlarms().size());
    alarms().fireAlarm(alarms().getScheduledAlarms().get(0));
    again.idle();
    // The notification title carries the record's mrn value after a fixed prefix.
    assertEquals("متابعة Hx 7", notes().get(0).extras.getString(Notification.EXTRA_TITLE));
  }

  @Test public void theQrPngDecodesBackToItsText() throws Exception {
    App app = App.start();
    // A join link with a percent-escaped space; every character of it must survive the round trip
    // through the picture.
    String text = "rounds://join?v=1&h=host&p=8770&c=12345678&hosp=hos_x&n=St%20Mary";
    // qr_png answers with a Base64 PNG of about the requested size.
    byte[] png = Base64.decode(app.page.qr_png(text, 300), Base64.DEFAULT);
    BufferedImage img = ImageIO.read(new ByteArrayInputStream(png));
    int w = img.getWidth(), h = img.getHeight();
    // The width may be off by up to 39 px either way from the requested 300.
    assertTrue(Math.abs(w - 300) < 40);
    assertEquals(text, Pairing.decode(img.getRGB(0, 0, w, h, null, 0, w), w, h));
    // Empty text gives an empty answer, not a picture.
    assertEquals("", app.page.qr_png("", 300));
  }
}
