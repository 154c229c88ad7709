/*
 * Drives the incoming-call pieces: the page's ringer, the call notification posted by
 * IncomingCallNotifier, and the full-screen IncomingCallActivity. A ring counts as audible only
 * while the newest media player is started and the vibrator is running; every player is captured
 * as it is created. Each test either calls the page's AndroidCallRinger interface, posts a call
 * through the notifier, or opens the call screen with prepared extras and a stored language. It
 * then advances the main looper to check volume ramps, timeouts and which actions stop the ring,
 * cancel notification 9101 or finish the screen.
 */
package com.sollator.chikitsalink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.VibratorManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/** The ringer, the call notification and the call screen. */
public class IncomingCallTest extends HostTest {
    /**
     * Filled by the create listener in registration order, so the last entry is the player behind
     * the most recent ring.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void deviceHasARingtone() {
        // Registers a 30-second ringtone so players built on the default ringtone URI can prepare.
        // Rings that outlast 30 s in the tests below therefore show the sound is looped.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_RINGTONE_URI),
                new ShadowMediaPlayer.MediaInfo(30_000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    private ShadowMediaPlayer player() {
        // Throws if no player has been created yet. ringing() checks isEmpty first for that
        // reason.
        return players.get(players.size() - 1);
    }

    private ShadowVibrator vibrator() {
        return shadowOf(app.getSystemService(VibratorManager.class).getDefaultVibrator());
    }

    private boolean ringing() {
        // All three conditions are required, so a stopped sound with a vibrator still running, or
        // the reverse, reads as not ringing.
        return !players.isEmpty() && player().getState() == ShadowMediaPlayer.State.STARTED && vibrator().isVibrating();
    }

    private Notification showCall() {
        // Posting needs the notification permission; without it the notifier returns false and
        // nothing rings, as the permission test below shows.
        grant(Manifest.permission.POST_NOTIFICATIONS);
        // The padded caller, role and time are passed on purpose; the full-screen intent's extras
        // are later asserted trimmed.
        assertTrue(IncomingCallNotifier.showIncomingCall(app, "Incoming Consultation Call", "Join now", "/call/42",
                " Dr. Farhana Akter ", " doctor ", " 10:30 AM "));
        idle(0);
        return shadowOf(notifications()).getNotification(9101);
    }

    private static Intent sent(PendingIntent pendingIntent) {
        return shadowOf(pendingIntent).getSavedIntent();
    }

    @Test
    public void pageRingerLoopsRisesAndStops() throws Exception {
        launch(new Intent(Intent.ACTION_MAIN));
        callJs("AndroidCallRinger", "startRinging");
        assertTrue(ringing());
        // The page ring starts quiet at 0.08 and ramps to full volume 1.0 by 8.25 s. A vibration
        // repeat index of 0 means the pattern loops from its start.
        assertEquals(0.08f, player().getLeftVolume(), 0.001f);
        assertEquals(0, vibrator().getRepeat());
        idle(8250);
        assertEquals(1f, player().getLeftVolume(), 0.001f);

        callJs("AndroidCallRinger", "stopRinging");
        assertFalse(ringing());
        // Stopping both pauses the sound and cancels the vibrator, not just lowers the volume.
        assertTrue(vibrator().isCancelled());

        callJs("AndroidCallRinger", "startRinging");
        // A restarted ring still sounds at 44 s, past the 30 s ringtone, and has stopped by 45 s,
        // so the page ring times itself out somewhere in that last second.
        idle(44_000);
        assertTrue(ringing());
        idle(1_000);
        assertFalse(ringing());
    }

    @Test
    public void oneStopSilencesBothRings() throws Exception {
        launch(new Intent(Intent.ACTION_MAIN));
        callJs("AndroidCallRinger", "startRinging");
        // An empty broadcast to CallActionReceiver is enough to silence the page's ring; no action
        // or extras are needed.
        app.sendBroadcast(new Intent(app, CallActionReceiver.class));
        idle(0);
        assertFalse(ringing());

        // The notifier's ring is not cut short by the page's ringer while MainActivity lives.
        showCall();
        idle(1_000);
        assertTrue(ringing());
        // The notifier's ring follows its own ramp. It is 0.45 one second in and 0.5875 at 22.5 s,
        // a slower rise than the page ringer's.
        assertEquals(0.45f, player().getLeftVolume(), 0.01f);
        idle(21_500);
        assertEquals(0.5875f, player().getLeftVolume(), 0.01f);
        // The page's stop call also silences the notifier's ring, so one stop covers both sources.
        callJs("AndroidCallRinger", "stopRinging");
        assertFalse(ringing());

        showCall();
        // A fresh notifier ring left alone for 45 s has stopped by itself.
        idle(45_000);
        assertFalse(ringing());
    }

    @Test
    public void callNotificationRingsAndLeadsToTheCallScreenTheAppOrTheDecline() throws Exception {
        Notification call = showCall();
        assertTrue(ringing());
        // With no full-screen permission granted, the call goes to the ringing channel. The test
        // that grants the permission expects the silent one instead.
        assertEquals("calls_ring_v4", call.getChannelId());
        assertEquals(Notification.CATEGORY_CALL, call.category);
        assertEquals("Incoming Consultation Call", call.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // Sending the full-screen intent starts the call screen. Every caller field arrives
        // trimmed of the spaces given in showCall.
        call.fullScreenIntent.send();
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(IncomingCallActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals("Join now", screen.getStringExtra(IncomingCallActivity.EXTRA_BODY));
        assertEquals("/call/42", screen.getStringExtra(IncomingCallActivity.EXTRA_DEEPLINK));
        assertEquals("Dr. Farhana Akter", screen.getStringExtra(IncomingCallActivity.EXTRA_CALLER_NAME));
        assertEquals("doctor", screen.getStringExtra(IncomingCallActivity.EXTRA_RECIPIENT_ROLE));
        assertEquals("10:30 AM", screen.getStringExtra(IncomingCallActivity.EXTRA_APPOINTMENT_TIME));

        // Answering skips the call screen and opens MainActivity with the OPEN_INCOMING_CALL
        // action and the deeplink.
        Intent answer = sent(call.extras.getParcelable(Notification.EXTRA_ANSWER_INTENT, PendingIntent.class));
        assertEquals(MainActivity.class.getName(), answer.getComponent().getClassName());
        assertEquals("OPEN_INCOMING_CALL", answer.getAction());
        assertEquals("/call/42", answer.getStringExtra(MainActivity.EXTRA_DEEPLINK));

        Activity open = Robolectric.buildActivity(IncomingCallActivity.class, screen).setup().get();
        // The notification's decline action reaches an already open call screen: it stops the
        // ring, cancels the notification and finishes that activity.
        call.extras.getParcelable(Notification.EXTRA_DECLINE_INTENT, PendingIntent.class).send();
        idle(0);
        assertFalse(ringing());
        assertNull(shadowOf(notifications()).getNotification(9101));
        assertTrue(open.isFinishing());
    }

    @Test
    public void callUsesTheSilentChannelWhenFullScreenIntentsAreAllowed() throws Exception {
        // NotificationManager caches its system service in the static sService field. Replacing it
        // with a proxy lets canUseFullScreenIntent report true while every other call goes to the
        // original.
        Method getService = NotificationManager.class.getDeclaredMethod("getService");
        Field service = NotificationManager.class.getDeclaredField("sService");
        service.setAccessible(true);
        Object host = getService.invoke(null);
        Class<?> type = Class.forName("android.app.INotificationManager");
        service.set(null, Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            if (method.getName().equals("canUseFullScreenIntent")) return true;
            try {
                return method.invoke(host, args);
            } catch (InvocationTargetException e) {
                // Rethrowing the cause keeps the real service's exceptions visible instead of
                // wrapping them in a reflection error.
                throw e.getCause();
            }
        }));
        try {
            assertEquals("calls_v3", showCall().getChannelId());
        } finally {
            // The field is static, so it is restored in finally to keep the proxy from reaching
            // later calls even when the assertion fails.
            service.set(null, host);
        }
    }

    @Test
    public void withoutPermissionNoCallIsPostedAndNothingRings() {
        // Uses the four-argument overload without granting the permission. The false return comes
        // with no player created and no notification 9101 posted.
        assertFalse(IncomingCallNotifier.showIncomingCall(app, "Call", "Body", "/call/1"));
        idle(0);
        assertTrue(players.isEmpty());
        assertNull(shadowOf(notifications()).getNotification(9101));
    }

    private Activity callScreen(String language, String title, String body, String caller, String role, String time) {
        // commit writes synchronously, so the language is already stored when the activity reads
        // it during setup.
        app.getSharedPreferences(MainActivity.PREFS_NAME, 0).edit().putString(MainActivity.KEY_APP_LANGUAGE, language).commit();
        Intent intent = new Intent(app, IncomingCallActivity.class)
                .putExtra(IncomingCallActivity.EXTRA_TITLE, title)
                .putExtra(IncomingCallActivity.EXTRA_BODY, body)
                .putExtra(IncomingCallActivity.EXTRA_CALLER_NAME, caller)
                .putExtra(IncomingCallActivity.EXTRA_RECIPIENT_ROLE, role)
                .putExtra(IncomingCallActivity.EXTRA_APPOINTMENT_TIME, time)
                .putExtra(IncomingCallActivity.EXTRA_DEEPLINK, "/call/42");
        return Robolectric.buildActivity(IncomingCallActivity.class, intent).setup().get();
    }

    private static View button(Activity screen, String label) {
        ArrayList<View> found = new ArrayList<>();
        // Buttons are found by content description. get(0) throws if no view carries the label,
        // which fails the test.
        screen.findViewById(android.R.id.content).findViewsWithText(found, label, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found.get(0);
    }

    /**
     * Collects TextView texts depth-first in child order, which is the on-screen order the
     * assertions compare against.
     */
    private static List<String> texts(View view, List<String> out) {
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }

    @Test
    public void callScreenShowsTheCallWithTheAppsLogoAndFonts() {
        Activity screen = callScreen("en", "Incoming Consultation Call", "Join now", "Dr. Farhana Akter", "doctor", "10:30 AM");
        View root = screen.findViewById(android.R.id.content);
        // The expected order is the app name, the caller's initials, the caller's name, a detail
        // line joining the recipient role, caller and body, the scheduled-time line, then the two
        // buttons.
        assertEquals(List.of("ChikitsaLink", "FA", "Dr. Farhana Akter",
                "Appointment with patient Dr. Farhana Akter — Join now", "Scheduled time: 10:30 AM", "Decline", "Join"),
                texts(root, new ArrayList<>()));
        assertNotNull(find(root, ImageView.class, null).getDrawable());
        Typeface heading = find(root, TextView.class, "Dr. Farhana Akter").getTypeface();
        // The heading's typeface is neither default nor default bold, so a custom font has been
        // applied.
        assertNotEquals(Typeface.DEFAULT_BOLD, heading);
        assertNotEquals(Typeface.DEFAULT, heading);
    }

    @Test
    public void callCopyFollowsRoleAndLanguage() {
        // The cases cover a title equal to the app name, a non-English body in English, a generic
        // title with an empty role, and a capitalised role. They also cover a lowercase caller
        // whose initial comes out upper case and an all-empty screen that falls back to generic
        // copy. A null time, or an empty time as in the last case, drops the time line.
        String[][] cases = {
            // language, title, body, caller, role, time -> initials, heading, detail, time line
            {"en", "ChikitsaLink", "", null, "patient", null,
                "C", "Doctor Appointment", "Appointment with your doctor — Join now", null},
            {"en", "Rahim Uddin", "কল আসছে", null, null, null,
                "RU", "Rahim Uddin", "Appointment with Rahim Uddin — Join now", null},
            {"en", "Incoming Video Consultation", "Your call is ready", null, "", null,
                "C", "Your Appointment", "Your call is ready", null},
            {"bn", "Incoming Consultation Call", null, "ডাঃ রহিম", "Doctor", "১০:৩০",
                "র", "ডাঃ রহিম", "রোগী ডাঃ রহিম-এর সাথে আপনার অ্যাপয়েন্টমেন্ট, যোগ দিন", "নির্ধারিত সময়: ১০:৩০"},
            {"bn", null, null, "ayesha", "patient", null,
                "A", "ayesha", "ayesha-এর সাথে আপনার অ্যাপয়েন্টমেন্ট, যোগ দিন", null},
            {"bn", "", "", "", "", "",
                "C", "আপনার অ্যাপয়েন্টমেন্ট", "নির্ধারিত অ্যাপয়েন্টমেন্টের সময় হয়েছে, যোগ দিন", null},
        };
        for (String[] c : cases) {
            List<String> shown = texts(callScreen(c[0], c[1], c[2], c[3], c[4], c[5])
                    .findViewById(android.R.id.content), new ArrayList<>());
            List<String> expected = new ArrayList<>(List.of("ChikitsaLink", c[6], c[7], c[8]));
            if (c[9] != null) expected.add(c[9]);
            // Button labels follow only the stored language, not the language of the call text.
            expected.addAll("bn".equals(c[0]) ? List.of("কেটে দিন", "যোগ দিন") : List.of("Decline", "Join"));
            assertEquals(expected, shown);
        }
    }

    @Test
    public void declineStopsTheRingCancelsTheCallAndCloses() {
        showCall();
        Activity screen = callScreen("en", "Call", "Body", null, null, null);
        // Decline on the screen does what the notification's decline action does: silences the
        // ring, cancels notification 9101 and finishes.
        button(screen, "Decline").performClick();
        idle(0);
        assertFalse(ringing());
        assertNull(shadowOf(notifications()).getNotification(9101));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void joinOpensTheAppOnTheCall() {
        Activity screen = callScreen("en", "Call", "Body", null, null, null);
        button(screen, "Join").performClick();
        // Join starts MainActivity with the same action and deeplink as the notification's answer
        // intent, then closes the screen.
        Intent main = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("OPEN_INCOMING_CALL", main.getAction());
        assertEquals("/call/42", main.getStringExtra(IncomingCallActivity.EXTRA_DEEPLINK));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void volumeKeysSilenceAndCloseOrTimeoutEndTheScreen() {
        showCall();
        Activity screen = callScreen("en", "Call", "Body", null, null, null);
        // A volume key is consumed, returning true. It silences the ring but leaves the screen
        // open for the user to answer or decline.
        assertTrue(screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        idle(0);
        assertFalse(ringing());
        assertFalse(screen.isFinishing());

        // The close broadcast is scoped to the app's package and finishes an open call screen.
        app.sendBroadcast(new Intent(IncomingCallActivity.ACTION_CLOSE_INCOMING_CALL).setPackage(app.getPackageName()));
        idle(0);
        assertTrue(screen.isFinishing());

        Activity unanswered = callScreen("en", "Call", "Body", null, null, null);
        // An unanswered screen is still open at 40 s and finished by 45 s.
        idle(40_000);
        assertFalse(unanswered.isFinishing());
        idle(5_000);
        assertTrue(unanswered.isFinishing());
    }
}
