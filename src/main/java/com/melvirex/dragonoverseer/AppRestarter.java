/*
 * Schedules StartScreen to open again five seconds from now through AlarmManager, then ends the
 * process with System.exit(0). The static StartScreen.isSyncing flag is set before scheduling, so
 * any later call does nothing, and any exception is caught and logged.
 */
package com.melvirex.dragonoverseer;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AppRestarter {
    //restart function
    public static void  restartApp(Context context)  {
        try {
            if(!StartScreen.isSyncing) {
                if (context != null) {
                    StartScreen.isSyncing=true;
                    if (context.getPackageManager() != null) {
                        Intent i = new Intent(context, StartScreen.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        // FLAG_CANCEL_CURRENT cancels any pending intent already made with request
                        // code 223344 before this one is created, so only the newest relaunch is
                        // armed.
                        PendingIntent mPendingIntent = PendingIntent.getActivity(context, 223344, i, PendingIntent.FLAG_CANCEL_CURRENT);
                        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 5000, mPendingIntent);
                        System.exit(0);
                    } else {
                        Log.e("2", "Was not able to restart application, PM null");
                    }
                } else {
                    Log.e("3", "Was not able to restart application, Context null");
                }
            }
        } catch (Exception ex) {
            Log.e("4", "Was not able to restart application");
        }
    }
}
