/*
 * Stand-in for the IBM push SDK class AlarmReceiver (no registry serves it): schedules the daily
 * "AlarmAction" broadcast to IBMPushBroadcastReceiver, on which IBMPushIntentService registers the
 * device again. Only a device registered before has an app to renew.
 */
package com.ibm.mobile.services.push.internal.wakeful;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.ibm.mobile.services.push.IBMPush;
import com.ibm.mobile.services.push.IBMPushBroadcastReceiver;
import com.ibm.mobile.services.push.internal.IBMPushUtils;

public class AlarmReceiver {

    public void setAlarm(Context context) {
        String appId = context.getSharedPreferences(IBMPush.PREFERENCES, Context.MODE_PRIVATE)
                .getString(IBMPush.APPLICATION_ID, null);
        if (appId == null) {
            IBMPushUtils.info("AlarmReceiver : no push registration to renew");
            return;
        }
        Intent intent = new Intent(context, IBMPushBroadcastReceiver.class).setAction("AlarmAction")
                .putExtra("APPLICATION_ID", appId);
        PendingIntent operation = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES, AlarmManager.INTERVAL_DAY, operation);
    }
}
