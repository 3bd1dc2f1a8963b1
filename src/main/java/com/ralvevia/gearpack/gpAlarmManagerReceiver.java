/*
 * Shows a reminder notification when an alarm broadcast arrives, then schedules the next reminder
 * in a fixed cycle. Each alarm set here carries a request code and the preference key of its text.
 * The code serves as the notification id, the PendingIntent request code and the number of days
 * the alarm was set ahead. The cycle runs 7, 20, 40, 60, 90, 120 and back to 7.
 */
package com.ralvevia.gearpack;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.Calendar;

public class gpAlarmManagerReceiver extends BroadcastReceiver {

    public static final String TAG = "gpAlarmManagerReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Extras are null when the broadcast carries none; the getInt call then throws, and the
        // catch below swallows it, so nothing is shown.
        Bundle info = intent.getExtras();
        try {
            sendNotification(context, info);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void sendNotification(Context context, Bundle info) {
        // Bundle.getInt yields 0 for a missing key; code 0 still posts a notification but matches
        // no step of the cycle below.
        int id = info.getInt("requestCode");

        // Resolves the package's launcher activity; getLaunchIntentForPackage returns null when
        // there is none, and the resulting exception ends up in onReceive's catch.
        String className = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()).getComponent().getClassName();
        ComponentName cn = new ComponentName(context.getPackageName(), className);
        Intent notificationIntent = new Intent().setComponent(cn).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Using the reminder's code as request code gives each reminder its own tap intent instead
        // of one shared PendingIntent.
        PendingIntent pi = PendingIntent.getActivity(context, id, notificationIntent, 0);

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
        notificationBuilder.setContentIntent(pi);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);

        String applicationName = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        notificationBuilder.setContentTitle(applicationName);

        if (info.containsKey("content_text")) {
            String message = info.getString("content_text");
            // The stored text is a key whose text the engine's last start kept in the default preferences, as the
            // app and its config are usually gone when a reminder fires.
            String value = PreferenceManager.getDefaultSharedPreferences(context).getString(message, message);
            notificationBuilder.setContentText(value);
        }

        notificationBuilder.setWhen(System.currentTimeMillis());
        Notification notification = notificationBuilder.build();
        // Posting under the same id replaces a notification still shown from an earlier round of
        // the cycle.
        nm.notify(id, notification);

        // Worked step: code 7 fires, so the next alarm is set 20 days out at 12:40 with code 20;
        // when that fires, code 40 is set 40 days out, and so on until 120 wraps back to 7.
        if (id == 7){
            registerNotification(context, "notification_20_days", 20, 12, 40, "session.system_notification_20_days");
        }else if (id == 20){
            registerNotification(context, "notification_40_days", 40, 22, 0, "session.system_notification_40_days");
        }else if (id == 40){
            registerNotification(context, "notification_60_days", 60, 18, 0, "session.system_notification_60_days");
        }else if (id == 60){
            registerNotification(context, "notification_90_days", 90, 8, 30, "session.system_notification_90_days");
        }else if (id == 90){
            registerNotification(context, "notification_120_days", 120, 23, 0, "session.system_notification_120_days");
        }else if (id == 120){
            registerNotification(context, "notification_7_days", 7, 21, 0, "session.system_notification_7_days");
        }
    }

    private void registerNotification(Context context,String key,int day,int hour,int min,String msg){

        // Clearing first leaves at most one pending alarm and no stale notification under this
        // code.
        cancelNotification(context,day);

        Intent intent = new Intent(context, gpAlarmManagerReceiver.class);
        intent.putExtra("content_text",msg);
        intent.putExtra("requestCode",day);

        // FLAG_UPDATE_CURRENT swaps in the new extras if a PendingIntent with this code already
        // exists.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, day, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);

        int date = cal.get(Calendar.DATE);

        // Calendar.set with five fields keeps the current seconds and milliseconds; at 09:15:27
        // with hour 12, min 40 and day 20, the alarm lands 20 days ahead at 12:40:27.
        cal.set(year, month, date,hour,min);
        cal.add(Calendar.DATE, day);

        long startTime = cal.getTimeInMillis();
        // From KitKat on, set may defer or batch delivery, so setExact is used to fire at the
        // chosen minute.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, startTime, pendingIntent);
        }else{
            alarmManager.set(AlarmManager.RTC_WAKEUP, startTime, pendingIntent);
        }

    }

    private void cancelNotification(Context context,int day) {
        try {
            Intent intent = new Intent(context, gpAlarmManagerReceiver.class);
            // Alarms match on request code and intent components, not extras, so this bare intent
            // finds the alarm set by registerNotification.
            PendingIntent sender = PendingIntent.getBroadcast(context, day, intent, 0);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(sender);
        } catch (Exception e) {
            Log.e(TAG, "Error cancelling notification: " + e.getMessage());
        }

        try {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancel(day);
        } catch (Exception e) {
            Log.e(TAG, "Error cancelling notification part deux: " + e.getMessage());
        }
    }
}
