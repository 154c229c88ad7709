/*
 * Dismisses an incoming call: stops the ring and vibration, removes the call notification and
 * broadcasts a close signal to the incoming-call screen. onReceive does not check the intent's
 * action, so any intent delivered here dismisses the call.
 */
package com.sollator.chikitsalink;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CallActionReceiver extends BroadcastReceiver {

    public static final String ACTION_DISMISS_CALL = "com.sollator.chikitsalink.ACTION_DISMISS_CALL";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Stop ringtone
        CallRingtonePlayer.stop(context);

        NotificationManager nm =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.cancel(IncomingCallNotifier.CALL_NOTIFICATION_ID);
        }

        // Send broadcast to close incoming call
        Intent closeIntent = new Intent(IncomingCallActivity.ACTION_CLOSE_INCOMING_CALL);
        // Limiting the broadcast to this package means only this app's receivers get the close
        // signal.
        closeIntent.setPackage(context.getPackageName());
        context.sendBroadcast(closeIntent);
    }
}
