/*
 * Checks hosting driven from the page bridge. Starting it shows a notification that carries the
 * eight-digit code and opens SyncActivity, and stopping it clears that notification. A stop made
 * by hand is remembered, so sync_auto_launch starts nothing until sync_host_start is called again.
 * Status is read as JSON from sync_auto_status after each step.
 */
package com.norrezo.rounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.elrorel.sync.android.SyncActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HostingTest {

  @Test public void thePageStartsAndStopsHostingUnderANotification() throws Exception {
    App app = App.start();
    Device phone = new Device();
    app.page.sync_probe();
    app.page.sync_host_start();
    // Status only shows the change after phone.runServices(). Its return value lists what it ran:
    // empty after sync_auto_launch, and one item after a manual start.
    phone.runServices();
    JSONObject st = new JSONObject(app.page.sync_auto_status());
    assertTrue(st.getBoolean("hosting"));
    assertEquals("hosting", st.getString("state"));
    // Hosting listens on port 8770 in this run.
    assertEquals(8770, st.getInt("port"));
    assertTrue(st.getString("code").matches("\\d{8}"));
    NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
        .getSystemService(Context.NOTIFICATION_SERVICE);
    Notification n = shadowOf(nm).getAllNotifications().get(0);
    // The notification text begins with "Code " and then the same code that the status reports.
    assertTrue(n.extras.getString(Notification.EXTRA_TEXT).startsWith("Code " + st.getString("code")));
    assertEquals(SyncActivity.class.getName(),
        shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

    app.page.sync_host_stop();
    phone.runServices();
    st = new JSONObject(app.page.sync_auto_status());
    assertFalse(st.getBoolean("hosting"));
    assertTrue(st.getBoolean("host_stopped"));
    assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    // A stop by hand holds: the automatic start does not undo it.
    app.page.sync_auto_launch();
    assertTrue(phone.runServices().isEmpty());
    app.page.sync_host_start();
    assertEquals(1, phone.runServices().size());
    assertTrue(new JSONObject(app.page.sync_auto_status()).getBoolean("hosting"));
  }
}
