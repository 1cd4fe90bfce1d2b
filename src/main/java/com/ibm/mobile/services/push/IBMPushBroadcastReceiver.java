/*
 * Handles three kinds of broadcast. Boot completion schedules an alarm through AlarmReceiver. An
 * "AlarmAction" broadcast becomes a new intent for IBMPushIntentService that carries only the
 * action and the APPLICATION_ID extra. Any other broadcast is forwarded to that same service, and
 * both service starts hold a wake lock while the service launches.
 */
package com.ibm.mobile.services.push;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.ibm.mobile.services.push.internal.wakeful.AlarmReceiver;

public class IBMPushBroadcastReceiver extends WakefulBroadcastReceiver {
    AlarmReceiver alarm = new AlarmReceiver();
    @Override
    public void onReceive(Context context, Intent intent) {
        
        if(intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED))
        {
            alarm.setAlarm(context);
        }
        else if("AlarmAction".equalsIgnoreCase(intent.getAction()))
        {
            Intent serviceIntent = new Intent(context, IBMPushIntentService.class);
            String appGuid = intent.getExtras().getString("APPLICATION_ID");
            serviceIntent.putExtra("APPLICATION_ID", appGuid);
            serviceIntent.setAction(intent.getAction());
            startWakefulService(context, serviceIntent);
        }
        else
        {
            // The incoming intent itself is retargeted at the service, so its action and extras
            // arrive exactly as broadcast.
            ComponentName comp = new ComponentName(context.getPackageName(), IBMPushIntentService.class.getName());
            // Start the service, keeping the device awake while it is launching.
            startWakefulService(context, (intent.setComponent(comp)));
            // The result code is set only on this path.
            setResultCode(Activity.RESULT_OK);
        }
    }


}
