/*
 * Receives Firebase push messages, drops repeats by message id and routes each by its data type.
 * Call and reminder-start messages go to the web layer when the app is in the foreground and not
 * forced external, otherwise to a native incoming-call notification; every other message reaches
 * the web layer and also gets a branded notification when the app is backgrounded or forced
 * external and has a title or body. Token refreshes are forwarded to the push plugin.
 */
package com.sollator.chikitsalink;

import com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ChikitsaMessagingService extends FirebaseMessagingService {

    // Wrap the set so we can synchronize on it.
    private static final Set<String> RECENT_MSG_IDS =
            Collections.synchronizedSet(new HashSet<String>());

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        PushNotificationsPlugin.onNewToken(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        // Ensure notification channels exist
        IncomingCallNotifier.ensureChannels(getApplicationContext());

        // --- Simple in-memory dedupe of repeated message ids ---
        String mid = remoteMessage.getMessageId();
        // Messages without an id skip deduplication and are always processed.
        if (mid != null && !mid.isEmpty()) {
            synchronized (RECENT_MSG_IDS) {
                if (RECENT_MSG_IDS.contains(mid)) return;
                // The set holds at most 65 ids: a new id arriving with 65 stored clears the set,
                // leaving only that id, so an older repeat can get through after a clear.
                if (RECENT_MSG_IDS.size() > 64) RECENT_MSG_IDS.clear();
                RECENT_MSG_IDS.add(mid);
            }
        }

        Map<String, String> data = remoteMessage.getData();
        String type = data.get("type");
        // Read `appointmentId`, falling back to `aptId`.
        String appointmentId = data.get("appointmentId");
        if (appointmentId == null) {
            appointmentId = data.get("aptId");
        }

        // Prefer explicit deeplink from the payload; otherwise derive one from type + id.
        String deeplink = data.get("deeplink");
        // A blank or whitespace-only deeplink counts as missing.
        if (deeplink == null || deeplink.trim().isEmpty()) {
            deeplink = resolveFallbackDeeplink(type, appointmentId);
        }

        RemoteMessage.Notification n = remoteMessage.getNotification();
        // Title and body each prefer the notification block and fall back to data keys
        // independently.
        String title = (n != null && n.getTitle() != null) ? n.getTitle() : data.get("title");
        String body = (n != null && n.getBody() != null) ? n.getBody() : data.get("body");

        boolean inForeground = IncomingCallNotifier.isAppInForeground(getApplicationContext());
        boolean isIncomingCall = "incoming_call".equals(type);
        boolean isAppointmentReminderStart = "appointment_reminder_start".equals(type);
        boolean isAppointmentRequest =
                "appointment_request".equals(type) || "new_appointment_request".equals(type);
        // Only the exact string true forces a native notification while in the foreground.
        boolean forceExternal = "true".equals(data.get("forceExternal"));

        String callerName = data.get("callerName");
        String recipientRole = data.get("recipientRole");
        String appointmentTime = data.get("appointmentTime");

        if (isIncomingCall || isAppointmentReminderStart) {
            if (inForeground && !forceExternal) {
                // Hand the message to the web layer.
                PushNotificationsPlugin.sendRemoteMessage(remoteMessage);
            } else {
                IncomingCallNotifier.showIncomingCall(getApplicationContext(), title, body, deeplink, callerName, recipientRole, appointmentTime);
            }
            // Returning here keeps call messages out of the generic path, so one shown natively is
            // not also sent to the web layer.
            return;
        }

        // Non-call messages go to JS + optional notification when backgrounded.
        PushNotificationsPlugin.sendRemoteMessage(remoteMessage);

        if (inForeground && !forceExternal) return;
        if (title == null && body == null) return;

        // Appointment requests use the silent calls channel; everything else uses the default
        // high-priority channel.
        String channelId = isAppointmentRequest
                ? IncomingCallNotifier.CHANNEL_CALLS_SILENT
                : IncomingCallNotifier.CHANNEL_DEFAULT_HIGH;
        IncomingCallNotifier.showBrandedNotification(
                getApplicationContext(), channelId, title, body, deeplink);
    }

    /**
     * Derives a deeplink from the message type and appointment id when the payload has none.
     */
    private String resolveFallbackDeeplink(String type, String appointmentId) {
        // For example incoming_call with id 42 gives /call/42 and with no id gives /video-call;
        // unknown types give /.
        if ("incoming_call".equals(type) || "appointment_reminder_start".equals(type)) {
            if (appointmentId != null && !appointmentId.isEmpty()) {
                return "/call/" + appointmentId;
            }
            return "/video-call";
        }
        if ("appointment_request".equals(type) || "new_appointment_request".equals(type)) {
            if (appointmentId != null && !appointmentId.isEmpty()) {
                return "/dashboard?tab=appointments&id=" + appointmentId;
            }
            return "/dashboard";
        }
        return "/";
    }
}
