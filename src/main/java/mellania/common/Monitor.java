/*
 * BroadcastReceiver plus a static scheduler for a repeating alarm that runs a stored callback.
 * schedule keeps the callback and action in static fields, and null arguments keep the earlier
 * values, which lets setInterval reschedule. It then cancels the matching pending broadcast and
 * sets an inexact repeating alarm using the INTERVAL preference, which defaults to one hour.
 * onReceive runs the callback only for the stored action.
 */
package mellania.common;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;

public class Monitor extends BroadcastReceiver {
    final static String TAG = "mellania.Monitor";
    private static String _action;
    private static Callback _callback;

    public Monitor() {

    }
    // cancels any previous alarm and schedules again with the current interval
    public static void schedule(Context context, Callback callback, String action) {
        if (callback != null) _callback = callback;
        if (action != null) _action = action;

        Intent intent = new Intent(_action);

        // Request code 0 and the same action produce the same PendingIntent each time, so the
        // cancel below removes the alarm set earlier.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pendingIntent);

        long interval = Util.instance().getPref("INTERVAL", DateUtils.HOUR_IN_MILLIS);
        // Zero or a negative interval leaves the alarm cancelled.
        if (interval > 0) {
            LogDog.i(_action, "scheduled monitor to inexact " + interval);
            // An RTC alarm does not wake the device. The first trigger is due immediately.
            am.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis(), interval, pendingIntent);
        } // else, manual refresh only
    }

    public interface Callback {
        void run();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (_action.equals(intent.getAction())) {
            LogDog.i(TAG, "onReceive called, starting Refresher");
            if (_callback == null) {
                LogDog.e(TAG, "Callback not defined");
            } else {
                _callback.run();
            }
        }
    }

    public static void setInterval(Context context, long interval) {
        // The preference is stored before rescheduling because schedule reads it back.
        Util.instance().setPref("INTERVAL", interval);
        schedule(context, null, null);
    }
}
