/*
 * Stand-in for the IBM push SDK service IBMPushIntentService (no registry serves it). On the
 * "AlarmAction" it registers this device again for the app IBMPush kept; any other intent is a
 * push message (GCM's extras) and is shown as a notification with its "alert" text.
 */
package com.ibm.mobile.services.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.content.WakefulBroadcastReceiver;

import bolts.Continuation;
import bolts.Task;

import com.ibm.mobile.services.core.IBMBluemix;
import com.ibm.mobile.services.push.internal.IBMPushUtils;

import org.json.JSONObject;

public class IBMPushIntentService extends Service {

    private static final String CHANNEL = "push";
    private static int notificationId;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        if ("AlarmAction".equals(intent.getAction())) {
            SharedPreferences prefs = getSharedPreferences(IBMPush.PREFERENCES, MODE_PRIVATE);
            String appId = intent.getStringExtra("APPLICATION_ID");
            if (appId != null && appId.equals(prefs.getString(IBMPush.APPLICATION_ID, null))) {
                try {
                    IBMBluemix.initialize(getApplicationContext(), appId, prefs.getString(IBMPush.APPLICATION_SECRET, null),
                            prefs.getString(IBMPush.APPLICATION_ROUTE, null));
                    IBMPush.initializeService().register().continueWith(new Continuation<JSONObject, Void>() {
                        @Override
                        public Void then(Task<JSONObject> task) {
                            if (task.isFaulted()) {
                                IBMPushUtils.error("IBMPushIntentService : registering again failed", task.getError());
                            }
                            finish(intent, startId);
                            return null;
                        }
                    });
                    return START_NOT_STICKY;
                } catch (RuntimeException e) {
                    IBMPushUtils.error("IBMPushIntentService : cannot register again", e);
                }
            }
        } else {
            String alert = intent.getStringExtra("alert");
            if (alert != null) {
                showNotification(alert);
            }
        }
        finish(intent, startId);
        return START_NOT_STICKY;
    }

    private void finish(Intent intent, int startId) {
        WakefulBroadcastReceiver.completeWakefulIntent(intent);
        stopSelf(startId);
    }

    private void showNotification(String alert) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Push", NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(this, CHANNEL);
        } else {
            builder = new Notification.Builder(this);
        }
        builder.setSmallIcon(getApplicationInfo().icon).setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
                .setContentText(alert).setAutoCancel(true);
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null) {
            builder.setContentIntent(PendingIntent.getActivity(this, 0, launch, PendingIntent.FLAG_IMMUTABLE));
        }
        manager.notify(++notificationId, builder.build());
    }
}
