/*
 * Tests reminder scheduling through the bridge's syncReminders and through
 * ReminderScheduler.nextAfter, reading alarms back from Robolectric's shadow AlarmManager. JUnit
 * makes a new instance per test, so each test starts with its own activity, bridge and alarm list.
 * Firing is simulated by sending the alarm's PendingIntent and idling the main looper so the
 * receiver runs.
 */
package fr.alvetro.moncycle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class ReminderSchedulerTest {
  /**
   * Milliseconds in one day.
   */
  private static final long DAY = 24L * 60 * 60 * 1000;
  private final MainActivity activity = Robolectric.setupActivity(MainActivity.class);
  private final NativeBridge bridge = MainActivityTest.bridge(activity);
  private final AlarmManager alarms = activity.getSystemService(AlarmManager.class);

  private List<ScheduledAlarm> scheduled() {
    return shadowOf(alarms).getScheduledAlarms();
  }

  // One step of `field` after `from`, at hh:mm:00.000.
  private static long stepAt(long from, int field, int hour, int minute) {
    Calendar cal = Calendar.getInstance();
    cal.setTimeInMillis(from);
    // Calendar.add rolls the larger fields over, so 31 December plus one day gives 1 January of
    // the next year.
    cal.add(field, 1);
    cal.set(Calendar.HOUR_OF_DAY, hour);
    cal.set(Calendar.MINUTE, minute);
    cal.set(Calendar.SECOND, 0);
    cal.set(Calendar.MILLISECOND, 0);
    return cal.getTimeInMillis();
  }

  @Test
  public void syncSchedulesTheEnabledRemindersAndCancelsTheRest() {
    long now = System.currentTimeMillis();
    long future = now + 3_600_000;
    // Four objects and a bare number: the past one-off, the disabled one and the non-object 5 must
    // each be skipped, leaving two alarms.
    bridge.syncReminders("[{\"id\":\"d\",\"recurrence\":\"daily\",\"time\":\"08:30\"},"
        + "{\"id\":\"o\",\"recurrence\":\"once\",\"nextRun\":" + future + "},"
        + "{\"id\":\"past\",\"recurrence\":\"once\",\"nextRun\":" + (now - DAY) + "},"
        + "{\"id\":\"x\",\"enabled\":false,\"recurrence\":\"once\",\"nextRun\":" + future + "},5]");
    assertEquals(2, scheduled().size());
    assertEquals(future, scheduled().get(0).getTriggerAtMs());
    // The daily reminder without nextRun is expected at 08:30 on the day after now, even when
    // 08:30 today is still ahead.
    assertEquals(stepAt(now, Calendar.DAY_OF_YEAR, 8, 30), scheduled().get(1).getTriggerAtMs());

    // Syncing a shorter list must cancel the alarms of reminders no longer listed.
    bridge.syncReminders("[{\"id\":\"d\",\"recurrence\":\"daily\",\"time\":\"08:30\"}]");
    assertEquals(1, scheduled().size());
    assertEquals(stepAt(now, Calendar.DAY_OF_YEAR, 8, 30), scheduled().get(0).getTriggerAtMs());

    // Input that is not JSON clears every alarm.
    bridge.syncReminders("not json");
    assertTrue(scheduled().isEmpty());
  }

  @Test
  public void aFiringReminderNotifiesAndSetsItsNextAlarm() throws Exception {
    bridge.syncReminders("[{\"id\":\"d\",\"label\":\"Pilule\",\"recurrence\":\"daily\",\"time\":\"21:15\"}]");
    ScheduledAlarm alarm = scheduled().get(0);
    // Cancelled first so that after firing, the only scheduled alarm is the one the receiver sets.
    alarms.cancel(alarm.operation);
    long now = System.currentTimeMillis();
    alarm.operation.send();
    shadowOf(Looper.getMainLooper()).idle();

    NotificationManager nm = activity.getSystemService(NotificationManager.class);
    Notification shown = shadowOf(nm).getAllNotifications().get(0);
    assertEquals("mon_cycle_reminders", shown.getChannelId());
    assertEquals("Pilule", shown.extras.getString(Notification.EXTRA_TEXT));
    assertEquals(MainActivity.class.getName(),
        shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
    // After firing, the daily reminder is set again for 21:15 on the day after the firing.
    assertEquals(stepAt(now, Calendar.DAY_OF_YEAR, 21, 15), scheduled().get(0).getTriggerAtMs());

    alarms.cancel(alarm.operation);
    nm.cancelAll();
    // A broadcast without a label is expected to fall back to the app name, and a one-off reminder
    // sets no further alarm.
    activity.sendBroadcast(new Intent(activity, ReminderReceiver.class).putExtra("recurrence", "once"));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("Mon Cycle",
        shadowOf(nm).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT));
    assertTrue(scheduled().isEmpty());

    // A monthly one on the 31st comes back to it after a shorter month.
    Calendar cal = Calendar.getInstance();
    // Starts from 31 January a year back, so scheduling must first move forward to a future run.
    cal.set(cal.get(Calendar.YEAR) - 1, Calendar.JANUARY, 31, 8, 30);
    bridge.syncReminders("[{\"recurrence\":\"monthly\",\"time\":\"08:30\",\"nextRun\":"
        + cal.getTimeInMillis() + "}]");
    for (int i = 0; i < 2; i++) {
      alarm = scheduled().get(0);
      cal.setTimeInMillis(alarm.getTriggerAtMs());
      // Each run falls on the 31st or, in a shorter month, on its last day: an April run lands on
      // the 30th, and the May run after it goes back to the 31st.
      assertEquals(Math.min(31, cal.getActualMaximum(Calendar.DAY_OF_MONTH)),
          cal.get(Calendar.DAY_OF_MONTH));
      alarms.cancel(alarm.operation);
      alarm.operation.send();
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  @Test
  public void bootSchedulesTheStoredRemindersAgain() {
    // Neither reminder has a time or nextRun, yet both are expected to be stored and rescheduled.
    bridge.syncReminders("[{\"id\":\"a\",\"recurrence\":\"weekly\"},{\"id\":\"b\",\"recurrence\":\"monthly\"}]");
    for (ScheduledAlarm alarm : scheduled()) alarms.cancel(alarm.operation);
    // After every alarm is cancelled, the boot broadcast alone must set both again from the stored
    // list.
    activity.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(2, scheduled().size());
  }

  @Test
  public void nextRunRules() {
    long now = System.currentTimeMillis();
    // Weekly and monthly add one week or one month to the start and then set the given time.
    assertEquals(stepAt(now, Calendar.WEEK_OF_YEAR, 9, 5),
        ReminderScheduler.nextAfter(now, "weekly", "09:05"));
    assertEquals(stepAt(now, Calendar.MONTH, 9, 5),
        ReminderScheduler.nextAfter(now, "monthly", "09:05"));
    // An unknown recurrence returns 0 instead of a time.
    assertEquals(0L, ReminderScheduler.nextAfter(now, "yearly", "09:05"));

    // A malformed time keeps the hour and minute of the day after; seconds are still zeroed.
    Calendar cal = Calendar.getInstance();
    cal.setTimeInMillis(now);
    assertEquals(stepAt(now, Calendar.DAY_OF_YEAR, cal.get(Calendar.HOUR_OF_DAY),
        cal.get(Calendar.MINUTE)), ReminderScheduler.nextAfter(now, "daily", "soir"));

    // However far back the last run lies, the next one is the first one in the future.
    long next = ReminderScheduler.nextAfter(now - 730 * DAY, "daily", "08:30");
    // With now at 10:00 and a run two years back, the result is 08:30 tomorrow: later than now,
    // within a day.
    assertTrue(next > now && next <= now + DAY);
    assertEquals(stepAt(next - DAY, Calendar.DAY_OF_YEAR, 8, 30), next);
  }
}
