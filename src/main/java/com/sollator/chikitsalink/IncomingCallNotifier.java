/*
 * Builds and posts the app's notifications: it registers the notification channels, decides
 * whether the app is in front of the user, and posts either a CallStyle incoming-call notification
 * or a general one that opens MainActivity. Both posting methods check notification permission
 * first and then call ensureChannels, so a channel exists before a builder names it. Call
 * notifications share one fixed id, so a new call replaces the one still showing, while general
 * notifications each get a clock-derived id. The class holds no state and all of its methods are
 * static.
 */
package com.sollator.chikitsalink;

import android.Manifest;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.Person;
import androidx.core.content.ContextCompat;

import java.util.List;

/**
 * Shared logic for incoming consultation calls: notification channels, the
 * full-screen call UI and generic branded notifications.
 */
public final class IncomingCallNotifier {

    /**
     * Channel ids; the two call channels mainly differ in that only the alert one has a sound, and
     * showIncomingCall chooses between them with canUseFullScreenIntent.
     */
    public static final String CHANNEL_CALLS_SILENT = "calls_v3";
    public static final String CHANNEL_CALLS_ALERT = "calls_ring_v4";
    public static final String CHANNEL_DEFAULT_HIGH = "default_high";
    public static final String CHANNEL_DOWNLOADS = "downloads";

    /**
     * Fixed id for the call notification; reusing it makes each new call replace any earlier call
     * notification instead of stacking.
     */
    public static final int CALL_NOTIFICATION_ID = 9101;

    private IncomingCallNotifier() {}

    /**
     * Registers five channels on Android 8.0 and later, and does nothing on older versions or with
     * a null context. Once a channel exists, the system keeps its sound, vibration and importance,
     * so changes to those settings here only reach existing installs under a new channel id.
     */
    public static void ensureChannels(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || context == null) return;

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;

        AudioAttributes attrs = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build();

        // The channel with id "default" stays registered alongside the newer default_high channel.
        NotificationChannel legacy = new NotificationChannel(
            "default", "General alerts (legacy)", NotificationManager.IMPORTANCE_HIGH
        );
        legacy.enableVibration(true);
        legacy.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), attrs);
        manager.createNotificationChannel(legacy);

        NotificationChannel high = new NotificationChannel(
            CHANNEL_DEFAULT_HIGH, "General notifications", NotificationManager.IMPORTANCE_HIGH
        );
        high.setDescription("Appointment updates, prescriptions, and reminders.");
        high.enableVibration(true);
        // Vibration patterns list off and on times in milliseconds: start at once, buzz 250, pause
        // 150, buzz 250.
        high.setVibrationPattern(new long[]{0, 250, 150, 250});
        high.enableLights(true);
        high.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        high.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), attrs);
        manager.createNotificationChannel(high);

        NotificationChannel silentCalls = new NotificationChannel(
            CHANNEL_CALLS_SILENT,
            "Incoming calls (full-screen)",
            NotificationManager.IMPORTANCE_HIGH
        );
        silentCalls.setDescription("Full-screen and heads-up incoming consultation alerts.");
        // No sound on this channel; showIncomingCall starts CallRingtonePlayer itself, and it only
        // picks this channel when full-screen intents are allowed.
        silentCalls.setSound(null, null);
        silentCalls.enableVibration(true);
        silentCalls.setVibrationPattern(new long[]{0, 500, 300, 500});
        silentCalls.enableLights(true);
        silentCalls.setBypassDnd(true);
        silentCalls.setShowBadge(true);
        silentCalls.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        manager.createNotificationChannel(silentCalls);

        // The banner channel gets ringtone usage, unlike the notification usage given to the
        // general channels above.
        AudioAttributes ringAttrs = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build();

        NotificationChannel alertCalls = new NotificationChannel(
            CHANNEL_CALLS_ALERT,
            "Incoming call banners",
            NotificationManager.IMPORTANCE_HIGH
        );
        alertCalls.setDescription("Heads-up incoming call banner with chime when full-screen permission is off.");
        alertCalls.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), ringAttrs);
        alertCalls.enableVibration(true);
        alertCalls.setVibrationPattern(new long[]{0, 500, 300, 500});
        alertCalls.enableLights(true);
        alertCalls.setBypassDnd(true);
        alertCalls.setShowBadge(true);
        alertCalls.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        manager.createNotificationChannel(alertCalls);

        NotificationChannel downloads = new NotificationChannel(
            CHANNEL_DOWNLOADS, "Downloads", NotificationManager.IMPORTANCE_HIGH
        );
        downloads.setDescription("Notifications when prescriptions or reports finish downloading.");
        manager.createNotificationChannel(downloads);
    }

    /**
     * True only when the app's notifications are enabled and, on Android 13 and later,
     * POST_NOTIFICATIONS is also granted; a null context gives false.
     */
    public static boolean hasNotificationPermission(Context context) {
        if (context == null) return false;
        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        if (!manager.areNotificationsEnabled()) return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }

    /**
     * Before Android 14 full-screen intents need no grant, so this returns true; from 14 on it
     * asks NotificationManager, and a null manager counts as allowed.
     */
    public static boolean canUseFullScreenIntent(Context context) {
        if (context == null) return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            return manager == null || manager.canUseFullScreenIntent();
        }
        return true;
    }

    /**
     * Counts the app as foreground only when the screen is on, the keyguard is unlocked and
     * MainActivity reports itself visible. An exception, a missing ActivityManager, a null process
     * list or no foreground process for this package all give false.
     */
    public static boolean isAppInForeground(Context context) {
        if (context == null) return false;
        try {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (pm != null && !pm.isInteractive()) return false;

            KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            if (km != null && km.isKeyguardLocked()) return false;

            // Visible activity is the short path; the process scan below ends in the same
            // visibility check, so a foreground process whose activity is not visible still yields
            // false.
            if (MainActivity.isActivityCurrentlyVisible()) return true;

            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (am == null) return false;
            List<ActivityManager.RunningAppProcessInfo> procs = am.getRunningAppProcesses();
            if (procs == null) return false;
            String packageName = context.getPackageName();
            for (ActivityManager.RunningAppProcessInfo p : procs) {
                if (p.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    if (packageName.equals(p.processName)) {
                        return MainActivity.isActivityCurrentlyVisible();
                    }
                }
            }
        } catch (Exception ignored) {}
        return false;
    }

    /**
     * Decodes the launcher icon for the large-icon slot; on an exception it returns null and
     * callers then skip setLargeIcon.
     */
    private static Bitmap resolveLargeIcon(Context context) {
        try {
            return BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Acts only when the screen is off. The 10-second timeout releases the lock without any stored
     * reference, and ON_AFTER_RELEASE keeps the screen lit briefly after that.
     */
    private static void wakeScreenBriefly(Context context) {
        try {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (pm == null || pm.isInteractive()) return;
            PowerManager.WakeLock wl = pm.newWakeLock(
                PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                    | PowerManager.ACQUIRE_CAUSES_WAKEUP
                    | PowerManager.ON_AFTER_RELEASE,
                "chikitsalink:IncomingCallWake"
            );
            wl.acquire(10_000L);
        } catch (Exception ignored) {}
    }

    /**
     * Creates the channels, starts the ringtone and posts a CallStyle incoming call
     * notification with a full-screen intent.
     */
    public static boolean showIncomingCall(
        Context context,
        String title,
        String body,
        String deeplink
    ) {
        // Shorter form with no caller name, role or appointment time, so those extras are left off
        // the full-screen intent.
        return showIncomingCall(context, title, body, deeplink, null, null, null);
    }

    /**
     * Returns false without posting when the context is null, permission is missing or
     * NotificationManager is unavailable; otherwise true once the notification is posted.
     */
    public static boolean showIncomingCall(
        Context context,
        String title,
        String body,
        String deeplink,
        String callerName,
        String recipientRole,
        String appointmentTime
    ) {
        if (context == null || !hasNotificationPermission(context)) return false;

        // Channels must exist before the builder below names callChannelId; the screen is woken
        // and the ringtone started before anything is posted.
        ensureChannels(context);
        wakeScreenBriefly(context);
        CallRingtonePlayer.start(context);

        // Blank values fall back: a title of "  " trims to empty and becomes ChikitsaLink, and a
        // missing deeplink becomes "/". A kept title is passed on untrimmed, unlike the optional
        // extras below.
        String safeTitle = title != null && !title.trim().isEmpty()
            ? title
            : "ChikitsaLink";
        String safeBody = body != null && !body.trim().isEmpty()
            ? body
            : "অ্যাপয়েন্টমেন্ট কল আসছে — যোগ দিন।";
        String safeDeeplink = deeplink != null && !deeplink.trim().isEmpty()
            ? deeplink
            : "/";

        // FLAG_IMMUTABLE states mutability, which Android 12 and later require;
        // FLAG_UPDATE_CURRENT makes a repeat call refresh the extras of the existing PendingIntent
        // with the same request code.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

        Intent fullScreenIntent = new Intent(context, IncomingCallActivity.class);
        fullScreenIntent.putExtra(IncomingCallActivity.EXTRA_TITLE, safeTitle);
        fullScreenIntent.putExtra(IncomingCallActivity.EXTRA_BODY, safeBody);
        fullScreenIntent.putExtra(IncomingCallActivity.EXTRA_DEEPLINK, safeDeeplink);
        // Optional extras are trimmed and added only when non-blank, so IncomingCallActivity finds
        // them absent rather than empty.
        if (callerName != null && !callerName.trim().isEmpty()) {
            fullScreenIntent.putExtra(IncomingCallActivity.EXTRA_CALLER_NAME, callerName.trim());
        }
        if (recipientRole != null && !recipientRole.trim().isEmpty()) {
            fullScreenIntent.putExtra(IncomingCallActivity.EXTRA_RECIPIENT_ROLE, recipientRole.trim());
        }
        if (appointmentTime != null && !appointmentTime.trim().isEmpty()) {
            fullScreenIntent.putExtra(IncomingCallActivity.EXTRA_APPOINTMENT_TIME, appointmentTime.trim());
        }
        fullScreenIntent.addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_NO_USER_ACTION
        );
        // Each PendingIntent here uses its own fixed request code, so every call reuses and
        // updates the same three entries.
        PendingIntent fullScreenPendingIntent = PendingIntent.getActivity(
            context,
            9102,
            fullScreenIntent,
            flags
        );

        // Tapping the banner or answering opens MainActivity with the call deeplink.
        Intent openIntent = new Intent(context, MainActivity.class);
        openIntent.setAction("OPEN_INCOMING_CALL");
        openIntent.putExtra(MainActivity.EXTRA_DEEPLINK, safeDeeplink);
        openIntent.addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
        );
        PendingIntent contentPendingIntent = PendingIntent.getActivity(
            context,
            9103,
            openIntent,
            flags
        );

        // Broadcast to CallActionReceiver with the dismiss action; CallStyle shows it as the
        // decline button.
        Intent dismissIntent = new Intent(context, CallActionReceiver.class);
        dismissIntent.setAction(CallActionReceiver.ACTION_DISMISS_CALL);
        PendingIntent dismissPendingIntent = PendingIntent.getBroadcast(
            context,
            9104,
            dismissIntent,
            flags
        );

        // Use the ringing channel when full-screen intents are not allowed.
        String callChannelId = canUseFullScreenIntent(context)
            ? CHANNEL_CALLS_SILENT
            : CHANNEL_CALLS_ALERT;

        // CallStyle call UI, plus the full-screen intent that opens IncomingCallActivity.
        Person caller = new Person.Builder()
            .setName(safeTitle)
            .setImportant(true)
            .build();

        // CallStyle.forIncomingCall takes the person, then the decline intent, then the answer
        // intent. Ongoing stops the user swiping it away, and setTimeoutAfter cancels it after
        // 45,000 ms if nothing else does. The true argument to setFullScreenIntent asks for
        // high-priority display.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, callChannelId)
            .setSmallIcon(R.drawable.ic_stat_notification)
            .setColor(Color.parseColor("#0D9488"))
            .setContentTitle(safeTitle)
            .setContentText(safeBody)
            .setStyle(NotificationCompat.CallStyle.forIncomingCall(
                caller,
                dismissPendingIntent,
                contentPendingIntent
            ))
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setAutoCancel(true)
            .setTimeoutAfter(45_000L)
            .setContentIntent(contentPendingIntent)
            .setFullScreenIntent(fullScreenPendingIntent, true);

        Bitmap largeIcon = resolveLargeIcon(context);
        if (largeIcon != null) {
            builder.setLargeIcon(largeIcon);
        }

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return false;
        nm.notify(CALL_NOTIFICATION_ID, builder.build());
        return true;
    }

    /** Generic branded notification that opens MainActivity with an optional deeplink. */
    public static boolean showBrandedNotification(
        Context context,
        String channelId,
        String title,
        String body,
        String deeplink
    ) {
        // Same permission gate as showIncomingCall; channels are ensured before the builder names
        // safeChannel.
        if (context == null || !hasNotificationPermission(context)) return false;

        ensureChannels(context);

        // Only a null or empty channel id falls back to default_high, so a whitespace id is kept
        // as given. A null body becomes "", and an empty body is allowed.
        String safeChannel = channelId != null && !channelId.isEmpty()
            ? channelId
            : CHANNEL_DEFAULT_HIGH;
        String safeTitle = title != null && !title.trim().isEmpty() ? title : "ChikitsaLink";
        String safeBody = body != null ? body : "";

        Intent intent = new Intent(context, MainActivity.class);
        // The deeplink is stored untrimmed and only when non-blank, so MainActivity gets no extra
        // at all for a blank value.
        if (deeplink != null && !deeplink.trim().isEmpty()) {
            intent.putExtra(MainActivity.EXTRA_DEEPLINK, deeplink);
        }
        intent.addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
        );

        // Keeps the low 27 bits of the clock, so the id is never negative and stays below
        // 134,217,728. It also serves as the PendingIntent request code, giving each notification
        // its own deeplink; two posts in the same millisecond share an id, and the second replaces
        // the first.
        int notificationId = (int) (System.currentTimeMillis() & 0x7ffffffL);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, intent, flags);

        // setDefaults applies sound, vibration and lights only before Android 8.0; from then on
        // the channel's settings govern.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, safeChannel)
            .setSmallIcon(R.drawable.ic_stat_notification)
            .setColor(Color.parseColor("#0D9488"))
            .setContentTitle(safeTitle)
            .setContentText(safeBody)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(safeBody))
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent);

        Bitmap largeIcon = resolveLargeIcon(context);
        if (largeIcon != null) {
            builder.setLargeIcon(largeIcon);
        }

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return false;
        nm.notify(notificationId, builder.build());
        return true;
    }
}
