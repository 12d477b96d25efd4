/*
 * Turns a scheduled reminder broadcast into a notification saying how long the subscription has
 * left. The lead time comes from the remaining_millis extra, is cut to whole hours, and is shown
 * in days once it passes a day. Tapping the notification opens MainActivity and dismisses it.
 */
package ru.dorvara.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Shows the subscription reminder scheduled by VpnConfigHelper; remaining_millis is the lead time
 * (3 or 2 days, 24, 3, 2 or 1 hours).
 */
public final class SubscriptionReminderReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        // Integer division drops any remainder: 90 minutes gives 1 hour, and a missing extra gives
        // 0, which is shown as "0 ч".
        long hours = intent.getLongExtra("remaining_millis", 0L) / 3_600_000L;
        // More than a day is told in days: 72 hours give "3 дня", 24 hours stay "24 ч".
        String left = hours > 24 ? hours / 24 + " дня" : hours + " ч";
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Notification channels exist only from API 26; creating a channel with an id that already
        // exists does not fail, so this can run on every broadcast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel("dorvara_reminders", "Напоминания о подписке", NotificationManager.IMPORTANCE_DEFAULT));
        }
        // The tap opens MainActivity; FLAG_IMMUTABLE keeps the PendingIntent unchanged, and
        // FLAG_UPDATE_CURRENT reuses the one registered under request code 8100.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 8100, new Intent(context, MainActivity.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, "dorvara_reminders")
                : new Notification.Builder(context);
        // The notification id is a constant 8100, so a later reminder replaces the one already
        // shown rather than adding another.
        manager.notify(8100, builder
                .setSmallIcon(R.drawable.app_icon)
                .setContentTitle("DorvaRa")
                .setContentText("Подписка закончится через " + left)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build());
    }
}
