/*
 * Reads kind, title, body and deeplink extras from the broadcast and routes by kind. An
 * incoming_call either goes to the visible app or becomes a call notification. Any other kind,
 * including a missing one, is posted as a general notification on the default_high channel. The
 * notifier's boolean results are not checked.
 */
package com.sollator.chikitsalink;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Fires scheduled test notifications and incoming calls through IncomingCallNotifier,
 * or hands the call to the in-app UI when the app is in the foreground.
 */
public class ScheduledTestReceiver extends BroadcastReceiver {

    public static final String EXTRA_KIND = "test_kind";
    public static final String EXTRA_TITLE = "test_title";
    public static final String EXTRA_BODY = "test_body";
    public static final String EXTRA_DEEPLINK = "test_deeplink";

    public static final String KIND_NOTIFICATION = "notification";
    public static final String KIND_INCOMING_CALL = "incoming_call";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null) return;

        String kind = intent.getStringExtra(EXTRA_KIND);
        String title = intent.getStringExtra(EXTRA_TITLE);
        String body = intent.getStringExtra(EXTRA_BODY);
        String deeplink = intent.getStringExtra(EXTRA_DEEPLINK);

        if (KIND_INCOMING_CALL.equals(kind)) {
            // setPackage limits this broadcast to this app, and it carries title, body and
            // deeplink as received; the blank-value fallbacks in IncomingCallNotifier apply only
            // on the notification path.
            if (IncomingCallNotifier.isAppInForeground(context)) {
                Intent broadcast = new Intent(MainActivity.ACTION_TRIGGER_INAPP_CALL);
                broadcast.setPackage(context.getPackageName());
                broadcast.putExtra(MainActivity.EXTRA_CALL_TITLE, title);
                broadcast.putExtra(MainActivity.EXTRA_CALL_BODY, body);
                broadcast.putExtra(MainActivity.EXTRA_DEEPLINK, deeplink);
                context.sendBroadcast(broadcast);
            } else {
                IncomingCallNotifier.showIncomingCall(context, title, body, deeplink);
            }
            // Returning here keeps a call from also producing the general notification below.
            return;
        }

        IncomingCallNotifier.showBrandedNotification(
            context,
            IncomingCallNotifier.CHANNEL_DEFAULT_HIGH,
            title,
            body,
            deeplink
        );
    }
}
