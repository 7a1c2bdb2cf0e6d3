/*
 * Whenever this receiver gets a broadcast, it re-arms all reminders from the last saved JSON
 * through ReminderScheduler.resyncStored.
 */
package fr.alvetro.moncycle;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    ReminderScheduler.resyncStored(context.getApplicationContext());
  }
}
