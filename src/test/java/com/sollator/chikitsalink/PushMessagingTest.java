/*
 * Tests the push path from Firebase into the app: tokens and RemoteMessages are handed straight to
 * ChikitsaMessagingService, and the outcome is read from the page's plugin callbacks and the
 * notifications posted. Before each test the activity is launched with notification permission and
 * a page listener for received messages under callback id "received". Messages get ids built from
 * a per-test prefix and a counter, so pageGot(n) means the nth message received in that test. The
 * tests cover foreground versus background routing, call rings, dropping repeated ids, channel and
 * text choice, and how each notification's deep link is built.
 */
package com.sollator.chikitsalink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

/** The push token and push messages, through Firebase's classes and the push plugin. */
public class PushMessagingTest extends HostTest {
    /**
     * Event name the page listener subscribes to at 253.
     */
    private static final String RECEIVED = "pushNotificationReceived";
    private ChikitsaMessagingService service;
    private NotificationManager nm;
    /** Seen message ids outlive a test, so each test's ids are its own. */
    private final String ids = "m" + System.nanoTime() + "-";
    /**
     * Counter behind receive: the first message in a test ends in 0, the second in 1, and so on.
     */
    private int nextId;

    @Before
    public void appRunsWithPushListener() throws Exception {
        grant(Manifest.permission.POST_NOTIFICATIONS);
        launch(new Intent(Intent.ACTION_MAIN));
        callPlugin("PushNotifications", "addListener", "received", "{\"eventName\":\"" + RECEIVED + "\"}");
        service = Robolectric.setupService(ChikitsaMessagingService.class);
        nm = notifications();
    }

    /** A message as Firebase delivers it: data fields, then "gcm.n.title" and "gcm.n.body" for a notification part. */
    private RemoteMessage message(String messageId, String... fields) {
        Bundle bundle = new Bundle();
        if (messageId != null) bundle.putString("google.message_id", messageId);
        for (int i = 0; i < fields.length; i += 2) bundle.putString(fields[i], fields[i + 1]);
        // Setting this flag when a title or body is present is what makes RemoteMessage expose a
        // notification part besides the data.
        if (bundle.containsKey("gcm.n.title") || bundle.containsKey("gcm.n.body")) bundle.putString("gcm.n.e", "1");
        return new RemoteMessage(bundle);
    }

    private void receive(String... fields) {
        service.onMessageReceived(message(ids + nextId++, fields));
        idle(0);
    }

    private String pageGot(int message) throws InterruptedException {
        // Waits for the page's "received" callback carrying the id of message number message in
        // this test.
        return awaitScript("\"callbackId\":\"received\"", "\"id\":\"" + ids + message + "\"");
    }

    private Notification latest() {
        List<Notification> posted = shadowOf(nm).getAllNotifications();
        // The last posted notification, or null when nothing was posted.
        return posted.isEmpty() ? null : posted.get(posted.size() - 1);
    }

    private static String deeplink(PendingIntent pendingIntent) {
        return shadowOf(pendingIntent).getSavedIntent().getStringExtra(MainActivity.EXTRA_DEEPLINK);
    }

    @Test
    public void newTokenReachesThePage() throws Exception {
        callPlugin("PushNotifications", "addListener", "token", "{\"eventName\":\"registration\"}");
        service.onNewToken("token-1");
        awaitScript("\"callbackId\":\"token\"", "\"value\":\"token-1\"");
    }

    @Test
    public void callMessageGoesToThePageInTheForegroundElseRingsAsACall() throws Exception {
        receive("type", "incoming_call", "appointmentId", "42", "title", "Dr. Rahman");
        assertTrue(pageGot(0).contains("\"type\":\"incoming_call\""));
        // In the foreground a call message goes to the page and no call notification 9101 is
        // posted.
        assertNull(shadowOf(nm).getNotification(9101));

        controller.pause();
        // The notification title "Dr. Rahman" is expected to win over the data title "ignored".
        receive("type", "incoming_call", "appointmentId", "42", "gcm.n.title", "Dr. Rahman", "title", "ignored",
                "callerName", "Rahman", "recipientRole", "patient", "appointmentTime", "10:30");
        Notification call = shadowOf(nm).getNotification(9101);
        assertEquals("Dr. Rahman", call.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The full-screen intent carries the call screen's extras; with appointmentId 42 the deep
        // link is "/call/42".
        Intent screen = shadowOf(call.fullScreenIntent).getSavedIntent();
        assertEquals("/call/42", screen.getStringExtra(IncomingCallActivity.EXTRA_DEEPLINK));
        assertEquals("Rahman", screen.getStringExtra(IncomingCallActivity.EXTRA_CALLER_NAME));
        assertEquals("patient", screen.getStringExtra(IncomingCallActivity.EXTRA_RECIPIENT_ROLE));
        assertEquals("10:30", screen.getStringExtra(IncomingCallActivity.EXTRA_APPOINTMENT_TIME));
        // In the background this call message is not passed to the page.
        assertNull(script("\"id\":\"" + ids + 1));
    }

    @Test
    public void forcedExternalReminderStartRingsInTheForeground() {
        // forceExternal makes a reminder start ring as a call even with the activity in the
        // foreground, and keeps it from the page.
        receive("type", "appointment_reminder_start", "forceExternal", "true", "title", "Starting");
        assertNotNull(shadowOf(nm).getNotification(9101));
        assertNull(script("\"id\":\"" + ids + 0));
    }

    @Test
    public void repeatedMessageIdsAreDroppedButMessagesWithoutIdsAreNot() throws Exception {
        controller.pause();
        // Both messages share the same id, so only the first, "One", should be posted.
        service.onMessageReceived(message(ids, "type", "chat", "title", "One"));
        service.onMessageReceived(message(ids, "type", "chat", "title", "Two"));
        idle(0);
        assertEquals(1, shadowOf(nm).size());
        assertEquals("One", latest().extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        nm.cancelAll();
        // Messages without an id are never treated as repeats, even with identical content, so
        // both are posted.
        service.onMessageReceived(message(null, "type", "chat", "title", "Three"));
        idle(1);
        service.onMessageReceived(message(null, "type", "chat", "title", "Three"));
        idle(0);
        assertEquals(2, shadowOf(nm).size());
    }

    @Test
    public void otherMessagesReachThePageAndInTheBackgroundABrandedNotification() throws Exception {
        receive("type", "appointment_request", "title", "New request");
        pageGot(0);
        assertNull(latest());

        controller.pause();
        // In the background a request still reaches the page and is also posted, on the call
        // channel.
        receive("type", "new_appointment_request", "title", "New request");
        pageGot(1);
        assertEquals("calls_v3", latest().getChannelId());

        nm.cancelAll();
        // The notification body is expected to win over the data body, on the default high
        // channel.
        receive("type", "chat", "gcm.n.body", "From the notification", "body", "From the data");
        assertEquals("default_high", latest().getChannelId());
        assertEquals("From the notification", latest().extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        nm.cancelAll();
        receive("type", "chat");
        // A chat message with neither title nor body reaches the page but posts nothing.
        pageGot(3);
        assertNull(latest());
    }

    @Test
    public void deeplinksComeFromThePayloadOrTheTypeAndAppointment() {
        controller.pause();
        // Columns are type, appointment key, its value, deeplink field and expected link; "aptId"
        // is accepted like "appointmentId", an empty id falls back to "/video-call" or
        // "/dashboard", chat ignores the appointment, and a blank deeplink does not override.
        String[][] cases = {
            {"incoming_call", "appointmentId", "7", null, "/call/7"},
            {"appointment_reminder_start", "aptId", "8", null, "/call/8"},
            {"incoming_call", "other", "", null, "/video-call"},
            {"appointment_request", "aptId", "9", null, "/dashboard?tab=appointments&id=9"},
            {"new_appointment_request", "appointmentId", "", null, "/dashboard"},
            {"chat", "appointmentId", "5", null, "/"},
            {"chat", "appointmentId", "5", "/messages/3", "/messages/3"},
            {"incoming_call", "appointmentId", "7", "  ", "/call/7"},
        };
        for (String[] c : cases) {
            nm.cancelAll();
            receive("type", c[0], c[1], c[2], "deeplink", c[3], "title", "T");
            Notification n = latest();
            // Call and reminder types carry the link in the full-screen intent, other types in the
            // content intent.
            PendingIntent opens = c[0].contains("call") || c[0].contains("reminder") ? n.fullScreenIntent : n.contentIntent;
            assertEquals(c[0] + " " + c[2], c[4], deeplink(opens));
        }
    }
}
