/*
 * Keeps the device's alarms in line with a JSON list of reminders. sync cancels the alarms
 * recorded last time, stores the new JSON, arms one alarm per enabled reminder whose next run lies
 * ahead or can be rolled forward, and records their ids. resyncStored replays the stored JSON.
 * Each alarm's request code is a hash of the reminder id, so cancelAll can find it again from that
 * number alone. ReminderReceiver also calls nextAfter and scheduleOne after each firing.
 */
package fr.alvetro.moncycle;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ReminderScheduler {
  private static final String PREFS = "mon_cycle_native";
  private static final String KEY_JSON = "reminders_json";
  private static final String KEY_IDS = "scheduled_ids";

  private ReminderScheduler() {}

  public static void sync(Context context, String json) {
    SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    // Ids from the previous sync are cancelled first, so removed or disabled reminders stop
    // firing.
    Set<String> old = prefs.getStringSet(KEY_IDS, new HashSet<>());
    cancelAll(context, old);
    // The raw JSON is stored even if parsing fails below, so a later resync replays exactly what
    // was last sent.
    prefs.edit().putString(KEY_JSON, json == null ? "[]" : json).apply();

    Set<String> ids = new HashSet<>();
    try {
      JSONArray arr = new JSONArray(json == null ? "[]" : json);
      for (int i = 0; i < arr.length(); i++) {
        JSONObject r = arr.optJSONObject(i);
        // Entries without an "enabled" field count as enabled.
        if (r == null || !r.optBoolean("enabled", true)) continue;
        String rid = r.optString("id", "rem-" + i);
        String label = r.optString("label", "Mon Cycle");
        String recurrence = r.optString("recurrence", "once");
        String time = r.optString("time", "20:00");
        // The stored nextRun stays the recurrence anchor, while normalizeNextRun only moves the
        // actual run forward when it has passed.
        long from = r.optLong("nextRun", 0);
        long nextRun = normalizeNextRun(from, recurrence, time);
        if (nextRun <= 0) continue;
        int nativeId = stableId(rid);
        scheduleOne(context, nativeId, rid, label, recurrence, time, nextRun, from);
        ids.add(String.valueOf(nativeId));
      }
    } catch (Exception ignored) {}
    // If parsing throws midway, only the ids armed before the failure are recorded.
    prefs.edit().putStringSet(KEY_IDS, ids).apply();
  }

  public static void resyncStored(Context context) {
    SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    sync(context, prefs.getString(KEY_JSON, "[]"));
  }

  static void scheduleOne(Context context, int nativeId, String rid, String label,
      String recurrence, String time, long nextRun, long from) {
    AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    Intent intent = new Intent(context, ReminderReceiver.class);
    intent.putExtra("nativeId", nativeId);
    intent.putExtra("rid", rid);
    intent.putExtra("label", label);
    intent.putExtra("recurrence", recurrence);
    intent.putExtra("time", time);
    intent.putExtra("from", from);
    int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    // cancelAll matches this PendingIntent by request code and target component; extras play no
    // part in the match.
    PendingIntent pi = PendingIntent.getBroadcast(context, nativeId, intent, flags);
    am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextRun, pi);
  }

  private static void cancelAll(Context context, Set<String> ids) {
    AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    for (String raw : ids) {
      try {
        int id = Integer.parseInt(raw);
        // FLAG_NO_CREATE yields null when no such alarm exists instead of creating one.
        int flags = PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pi = PendingIntent.getBroadcast(context, id,
            new Intent(context, ReminderReceiver.class), flags);
        if (pi != null) {
          am.cancel(pi);
          pi.cancel();
        }
      } catch (Exception ignored) {}
    }
  }

  static long nextAfter(long fromMs, String recurrence, String time) {
    // A result of 0 means no further run, and callers skip anything at or below 0.
    if ("once".equals(recurrence)) return 0L;
    Calendar cal = Calendar.getInstance();
    cal.setTimeInMillis(fromMs);
    // The day of month is kept for the loop. From 31 Jan, one month gives 28 Feb; if that has
    // passed, the loop moves to March and restores 31.
    int day = cal.get(Calendar.DAY_OF_MONTH);
    if ("daily".equals(recurrence)) cal.add(Calendar.DAY_OF_YEAR, 1);
    else if ("weekly".equals(recurrence)) cal.add(Calendar.WEEK_OF_YEAR, 1);
    else if ("monthly".equals(recurrence)) cal.add(Calendar.MONTH, 1);
    else return 0L;
    // The hour and minute are set after the step, so the result falls at the reminder's time on
    // the following day, week or month.
    applyTime(cal, time);
    long now = System.currentTimeMillis();
    // Catch up to the future, however long the gap.
    while (cal.getTimeInMillis() <= now) {
      if ("daily".equals(recurrence)) cal.add(Calendar.DAY_OF_YEAR, 1);
      else if ("weekly".equals(recurrence)) cal.add(Calendar.WEEK_OF_YEAR, 1);
      else {
        // A day that a shorter month clamped comes back.
        cal.add(Calendar.MONTH, 1);
        cal.set(Calendar.DAY_OF_MONTH, Math.min(day, cal.getActualMaximum(Calendar.DAY_OF_MONTH)));
      }
    }
    return cal.getTimeInMillis();
  }

  private static long normalizeNextRun(long nextRun, String recurrence, String time) {
    long now = System.currentTimeMillis();
    // A future stored run is returned as is, without re-applying the time.
    if (nextRun > now) return nextRun;
    if ("once".equals(recurrence)) return 0L;
    // A missing nextRun (0) counts as now, so a daily 20:00 reminder synced at 10:00 first fires
    // at 20:00 tomorrow, not today.
    return nextAfter(nextRun > 0 ? nextRun : now, recurrence, time);
  }

  private static void applyTime(Calendar cal, String time) {
    try {
      // Fields set before a parse failure stay: "8" sets the hour to 8 but keeps the current
      // minute.
      String[] parts = time.split(":");
      cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(parts[0]));
      cal.set(Calendar.MINUTE, Integer.parseInt(parts[1]));
    } catch (Exception ignored) {}
    cal.set(Calendar.SECOND, 0);
    cal.set(Calendar.MILLISECOND, 0);
  }

  private static int stableId(String value) {
    int h = value == null ? 1 : value.hashCode();
    // Math.abs(Integer.MIN_VALUE) stays negative, so that hash is replaced first; with 0 also
    // mapped to 1, every id comes out positive.
    if (h == Integer.MIN_VALUE) h = 1;
    return Math.abs(h == 0 ? 1 : h);
  }
}
