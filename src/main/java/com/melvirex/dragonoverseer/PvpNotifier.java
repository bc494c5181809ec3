/*
 * Posts system notifications for incoming PvP challenges and for replenished points, each only
 * when its preference in the StoredInfo store is on. Both methods parse their fields from the
 * message text with MessageParser, build a notification whose tap relaunches StartScreen as the
 * launcher entry, and post it under the same id 1, so a newer notification of either kind replaces
 * the one shown.
 */
package com.melvirex.dragonoverseer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.core.app.NotificationCompat;

import com.melvirex.dragonoverseer.free.R;

public class PvpNotifier {

    public static void notifyChallenge(Context context, String data) {
        SharedPreferences prefs = context.getSharedPreferences("StoredInfo", Context.MODE_PRIVATE);
        // Challenge notifications default to on when the preference was never set; point
        // notifications below default to off.
        boolean notifChallenges = prefs.getBoolean("notificationchallenges", true);
        if (notifChallenges) {
            String enemy = MessageParser.getField(data,"_USERNAME",0);
            String difficulty = MessageParser.getField(data,"_DIFFICULTY",0);
            String type = MessageParser.getField(data,"_TYPE",0);
            MessageParser.getField(data,"_TIMER",0);

            String arrangedMessage = "";
            // Only arena and friendly add text; any other type leaves just the enemy name, and
            // only arena appends the points difference.
            if (String.valueOf(type).equals("arena")) arrangedMessage += " challenge you to a battle in the Arena!";
            else if (String.valueOf(type).equals("friendly")) arrangedMessage += " challenge you to a Duel!";
            if (String.valueOf(type).equals("arena")) arrangedMessage += " Difference in total spent points: " + difficulty;

            Intent notificationIntent = new Intent(context, StartScreen.class);
            notificationIntent.setAction(Intent.ACTION_MAIN);
            notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            PendingIntent pIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
            // Posted on the challenges channel at high priority and dismissed when tapped.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "challenges");
            builder.setSmallIcon(R.drawable.ic_launcher);
            builder.setContentTitle("You are Challenged!")
                    .setContentText(enemy + arrangedMessage)
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setContentIntent(pIntent)
                    .setAutoCancel(true);
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.notify(1, builder.build());
        }
    }

    public static void notifyPoints(Context context, String data) {
        SharedPreferences prefs = context.getSharedPreferences("StoredInfo", Context.MODE_PRIVATE);
        boolean notifPoints = prefs.getBoolean("notificationpoints", false);
        if (notifPoints) {
            String replenished = MessageParser.getField(data, "_REPLENISHED", 0);
            // Throws NumberFormatException when the _REPLENISHED field is missing, since getField
            // then returns an empty string.
            int replenishedCount = Integer.valueOf(replenished);

            String arrangedMessage = "New action, move and battle-points available!";
            // A count above 0 is shown, so 3 gives (3 times); 0 or less keeps the generic text.
            if (replenishedCount > 0) arrangedMessage = "New action, move and battle-points! (" + replenishedCount + " times)";

            Intent notificationIntent = new Intent(context, StartScreen.class);
            notificationIntent.setAction(Intent.ACTION_MAIN);
            notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            PendingIntent pIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
            // Uses the points channel at default priority.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "points");
            builder.setSmallIcon(R.drawable.ic_launcher);
            builder.setContentTitle("New Points!")
                    .setContentText(arrangedMessage)
                    .setPriority(Notification.PRIORITY_DEFAULT)
                    .setContentIntent(pIntent)
                    .setAutoCancel(true);
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.notify(1, builder.build());
        }
    }
}
