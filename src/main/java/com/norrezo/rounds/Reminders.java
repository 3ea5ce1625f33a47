/*
 * Follow-up reminders: one alarm per patient, which at its time posts a notification that opens
 * the app. The alarm's intent carries the patient in its data, so a later set for the same patient
 * replaces the earlier one and cancel finds it. Inexact alarms need no exact-alarm permission.
 */
package com.norrezo.rounds;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

/** Schedules the reminders and, registered in the manifest, receives them. */
public class Reminders extends BroadcastReceiver {

    private static final String CHANNEL_ID = "rounds_reminders";

    private static PendingIntent alarm(Context ctx, String patientId, String title, String text) {
        Intent i = new Intent(ctx, Reminders.class);
        i.setData(Uri.parse("rounds://reminder/" + Uri.encode(patientId)));
        i.putExtra("title", title);
        i.putExtra("text", text);
        return PendingIntent.getBroadcast(ctx, 0, i,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static void set(Context ctx, String patientId, long whenMs, String title, String text) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, whenMs, alarm(ctx, patientId, title, text));
    }

    public static void cancel(Context ctx, String patientId) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pi = alarm(ctx, patientId, null, null);
        am.cancel(pi);
        pi.cancel();
    }

    @Override public void onReceive(Context ctx, Intent intent) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder b;
        // Channels exist from Android O on, as in SyncForegroundService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Reminders",
                NotificationManager.IMPORTANCE_HIGH));
            b = new Notification.Builder(ctx, CHANNEL_ID);
        } else {
            b = new Notification.Builder(ctx);
        }
        Intent open = new Intent(ctx, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Notification n = b
            .setContentTitle(intent.getStringExtra("title"))
            .setContentText(intent.getStringExtra("text"))
            .setSmallIcon(android.R.drawable.ic_popup_reminder)
            .setAutoCancel(true)
            .setContentIntent(PendingIntent.getActivity(ctx, 0, open, PendingIntent.FLAG_IMMUTABLE))
            .build();
        nm.notify(String.valueOf(intent.getData()), 1, n);
    }
}
