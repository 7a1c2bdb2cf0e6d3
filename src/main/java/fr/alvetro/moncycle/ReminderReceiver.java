/*
 * Posts a notification when a reminder alarm fires, then arms the next occurrence if the reminder
 * recurs. The alarm's extras carry the id, label, recurrence, time and first-run anchor. The
 * notification id and the tap intent's request code both reuse nativeId, so a later firing of the
 * same reminder replaces its earlier notification.
 */
package fr.alvetro.moncycle;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ReminderReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    int nativeId = intent.getIntExtra("nativeId", 1);
    String rid = intent.getStringExtra("rid");
    String label = intent.getStringExtra("label");
    String recurrence = intent.getStringExtra("recurrence");
    String time = intent.getStringExtra("time");
    // A missing or empty label falls back to a fixed default text.
    if (label == null || label.isEmpty()) label = "Mon Cycle";

    Intent open = new Intent(context, MainActivity.class);
    open.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    PendingIntent pi = PendingIntent.getActivity(context, nativeId, open, flags);

    Notification.Builder builder = new Notification.Builder(context, "mon_cycle_reminders");
    builder.setSmallIcon(android.R.drawable.ic_popup_reminder)
      .setContentTitle("Mon Cycle")
      .setContentText(label)
      .setAutoCancel(true)
      .setContentIntent(pi)
      .setCategory(Notification.CATEGORY_REMINDER);

    NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    nm.notify(nativeId, builder.build());

    String freq = recurrence == null ? "once" : recurrence;
    long now = System.currentTimeMillis();
    // Counted from the first run, so a monthly one keeps its day.
    long from = intent.getLongExtra("from", 0);
    // When from is 0, the step is taken from now instead.
    long next = ReminderScheduler.nextAfter(from > 0 ? from : now, freq, time == null ? "20:00" : time);
    // nextAfter returns 0 for "once" or an unknown recurrence, which ends the chain here.
    if (next > 0) {
      // from is forwarded unchanged, including 0, so every later firing steps from the same
      // anchor.
      ReminderScheduler.scheduleOne(context, nativeId, rid, label, recurrence, time, next, from);
    }
  }
}
