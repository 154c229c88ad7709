/*
 * Exercises each object MainActivity exposes to the page by invoking its methods on a separate
 * bridge thread through callJs. Each test then inspects what Robolectric records: files written
 * through the content resolver, posted notifications, started activities, alarms, dialogs, window
 * state and scripts evaluated back into the page. The covered paths are PDF saving and file
 * naming, the in-app payment checkout and its URL handling, system bar theming, notification
 * permission and settings flow, stored app language, local and incoming-call notifications, test
 * alarms, and the update checker, which is disabled in this build.
 */
package com.sollator.chikitsalink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.provider.Settings;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.core.view.WindowCompat;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystem;

import java.io.ByteArrayOutputStream;
import java.util.List;

/** The objects MainActivity puts on its WebView for the page. */
public class JavascriptInterfacesTest extends HostTest {
    private static final String PERMISSION_SCREEN = "android.content.pm.action.REQUEST_PERMISSIONS";

    /**
     * Fails unless exactly one notification was posted, which also proves nothing extra was
     * announced.
     */
    private Notification onlyNotification() {
        List<Notification> posted = shadowOf(notifications()).getAllNotifications();
        assertEquals(1, posted.size());
        return posted.get(0);
    }

    private static String title(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    @Test
    public void pdfIsWrittenToDownloadsAndAnnounced() throws Exception {
        grant(Manifest.permission.POST_NOTIFICATIONS);
        launch(new Intent(Intent.ACTION_MAIN));
        byte[] pdf = "%PDF-1.4 prescription".getBytes("UTF-8");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // The media store hands back the first downloads row, so the PDF's bytes land in this
        // stream and can be compared.
        shadowOf(app.getContentResolver()).registerOutputStream(Uri.parse("content://media/external/downloads/1"), written);

        // The data-URL prefix is stripped before decoding. The name " Rx Ann/01 " is trimmed, the
        // space and slash become underscores and .pdf is appended, giving Rx_Ann_01.pdf.
        assertEquals("OK:Rx_Ann_01.pdf", callJs("AndroidPdfDownloader", "savePdfFromBase64",
                "data:application/pdf;base64," + Base64.encodeToString(pdf, Base64.NO_WRAP), " Rx Ann/01 "));
        assertArrayEquals(pdf, written.toByteArray());
        Notification n = onlyNotification();
        assertEquals("downloads", n.getChannelId());
        assertEquals("Prescription Downloaded", title(n));
        assertEquals("Rx_Ann_01.pdf saved to Downloads", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Empty data is reported through an ERR: prefix, not an exception, so the page can read
        // the reason.
        assertEquals("ERR:Empty PDF data", callJs("AndroidPdfDownloader", "savePdfFromBase64", "", "x"));
    }

    @Test
    public void pdfNamesAreCleanedAndEndInPdf() throws Exception {
        launch(new Intent(Intent.ACTION_MAIN));
        String data = Base64.encodeToString(new byte[] {1}, Base64.NO_WRAP);
        // A null or blank name falls back to prescription.pdf. An existing .PDF ending is kept
        // whatever its case, and each Bengali letter and the space become an underscore. Dots,
        // dashes and underscores survive.
        String[][] cases = {{null, "prescription.pdf"}, {"  ", "prescription.pdf"}, {"Report.PDF", "Report.PDF"},
            {"রিপোর্ট 1", "________1.pdf"}, {"a.b-c_d", "a.b-c_d.pdf"}};
        int entry = 1;
        for (String[] c : cases) {
            // Each save inserts a new downloads row, so a stream is registered for the next row
            // number before every call.
            shadowOf(app.getContentResolver()).registerOutputStream(
                    Uri.parse("content://media/external/downloads/" + entry++), new ByteArrayOutputStream());
            assertEquals("OK:" + c[1], callJs("AndroidPdfDownloader", "savePdfFromBase64", data, c[0]));
        }
        // No permission was granted here, so saves still succeed but announce nothing.
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
    }

    private Dialog openCheckout() throws Exception {
        launch(new Intent(Intent.ACTION_MAIN));
        assertEquals(true, callJs("AndroidPaymentBridge", "isAvailable"));
        // The invoice and appointment ids given here come back in every payment result script.
        callJs("AndroidPaymentBridge", "openPaymentCheckout", "https://pay.example/checkout", "inv-1", "apt-2");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static WebView checkoutPage(Dialog dialog) {
        return find(dialog.getWindow().getDecorView(), WebView.class, null);
    }

    private static String result(String status) {
        // Builds the exact script the checkout evaluates in the main page. Lookups match on this
        // text, so the key order and quoting must match it.
        return "window.__onNativePaymentResult({ status: '" + status + "', appointmentId: 'apt-2', invoiceId: 'inv-1' })";
    }

    @Test
    public void checkoutOpensOnTheUrlAndReportsCompletion() throws Exception {
        Dialog dialog = openCheckout();
        WebView checkout = checkoutPage(dialog);
        assertEquals("https://pay.example/checkout", shadowOf(checkout).getLastLoadedUrl());

        assertTrue(shadowOf(checkout).getWebViewClient().shouldOverrideUrlLoading(checkout,
                "https://pay.example/payment/callback?ok=1"));
        assertFalse(dialog.isShowing());
        assertNotNull(script(result("completed")));
    }

    @Test
    public void checkoutUrlsAreSortedIntoResultsWalletsAndPages() throws Exception {
        // Status matching ignores key and value case. Paid counts as completed, and both spellings
        // of cancelled, in the query or the path, count as cancelled.
        String[][] cases = {
            {"https://pay.example/return?STATUS=Paid", "completed"},
            {"https://pay.example/return?status=completed", "completed"},
            {"https://pay.example/payment/cancelled", "cancelled"},
            {"https://pay.example/return?status=canceled", "cancelled"},
            {"https://pay.example/return?status=cancelled", "cancelled"},
        };
        for (String[] c : cases) {
            ScriptRecordingWebView.scripts.clear();
            Dialog dialog = openCheckout();
            WebView checkout = checkoutPage(dialog);
            assertTrue(c[0], shadowOf(checkout).getWebViewClient().shouldOverrideUrlLoading(checkout, c[0]));
            assertNotNull(c[0], script(result(c[1])));
            // Closing the app between cases makes each openCheckout launch a fresh activity with
            // its own dialog.
            closeApp();
        }

        ScriptRecordingWebView.scripts.clear();
        Dialog dialog = openCheckout();
        WebView checkout = checkoutPage(dialog);
        WebViewClient client = shadowOf(checkout).getWebViewClient();
        // An ordinary page within the checkout is not intercepted, so it loads in the checkout
        // WebView.
        assertFalse(client.shouldOverrideUrlLoading(checkout, "https://pay.example/step-2"));
        // Wallet app schemes and intent URLs are intercepted and handed to the system as
        // ACTION_VIEW with the URL unchanged. The dialog stays open and no result is reported.
        for (String wallet : new String[] {"bkash://pay?x=1", "nagad://pay", "upay://pay", "intent://pay#Intent;end"}) {
            assertTrue(wallet, client.shouldOverrideUrlLoading(checkout, wallet));
            Intent opened = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals(wallet, opened.getDataString());
        }
        assertTrue(dialog.isShowing());
        assertNull(script("__onNativePaymentResult({"));
    }

    @Test
    public void closeAndBackDismissTheCheckout() throws Exception {
        Dialog dialog = openCheckout();
        // The close mark in the dialog's header dismisses it and reports dismissed.
        find(dialog.getWindow().getDecorView(), TextView.class, "✕").performClick();
        assertFalse(dialog.isShowing());
        assertNotNull(script(result("dismissed")));
        closeApp();

        ScriptRecordingWebView.scripts.clear();
        dialog = openCheckout();
        WebView checkout = checkoutPage(dialog);
        shadowOf(checkout).setCanGoBack(true);
        // Back first walks the checkout's own history, one goBack with the dialog still open. Only
        // when there is no history does it dismiss and report dismissed.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(checkout).getGoBackInvocations());
        assertTrue(dialog.isShowing());
        shadowOf(checkout).setCanGoBack(false);
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(dialog.isShowing());
        assertNotNull(script(result("dismissed")));
    }

    @Test
    public void barThemeSetsColourAndIconAppearance() throws Exception {
        launch(new Intent(Intent.ACTION_MAIN));
        // true selects the dark theme: a dark decor background with light status bar icons off.
        callJs("AndroidSystemBars", "setBarTheme", true);
        View decor = activity.getWindow().getDecorView();
        assertEquals(0xff0b0f19, ((ColorDrawable) decor.getBackground()).getColor());
        assertFalse(WindowCompat.getInsetsController(activity.getWindow(), decor).isAppearanceLightStatusBars());

        callJs("AndroidSystemBars", "setBarTheme", false);
        // false selects the light background with dark icons on both the status and navigation
        // bars.
        assertEquals(0xfff8fafc, ((ColorDrawable) decor.getBackground()).getColor());
        assertTrue(WindowCompat.getInsetsController(activity.getWindow(), decor).isAppearanceLightStatusBars());
        assertTrue(WindowCompat.getInsetsController(activity.getWindow(), decor).isAppearanceLightNavigationBars());
    }

    @Test
    public void notificationPermissionIsRequestedOnceThenSettingsOpen() throws Exception {
        launch(new Intent(Intent.ACTION_MAIN));
        assertEquals(false, callJs("AndroidLocalNotifier", "hasNotificationPermission"));
        assertEquals(false, callJs("AndroidLocalNotifier", "canUseFullScreenIntent"));

        callJs("AndroidLocalNotifier", "requestNotificationPermission");
        // The first request goes through the system permission screen with request code 4241.
        assertEquals(4241, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(PERMISSION_SCREEN, shadowOf(activity).getNextStartedActivity().getAction());

        // A second request does not prompt again; it opens the app's notification settings
        // instead.
        callJs("AndroidLocalNotifier", "requestNotificationPermission");
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(app.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        callJs("AndroidLocalNotifier", "openFullScreenIntentSettings");
        Intent fullScreen = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, fullScreen.getAction());
        // Full-screen intent settings are opened for this app through a package: data URI.
        assertEquals("package:" + app.getPackageName(), fullScreen.getDataString());

        grant(Manifest.permission.POST_NOTIFICATIONS);
        assertEquals(true, callJs("AndroidLocalNotifier", "hasNotificationPermission"));
        // Even with the permission granted, a request goes to the settings screen instead of
        // prompting.
        callJs("AndroidLocalNotifier", "requestNotificationPermission");
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void appLanguageIsStoredAsBengaliOrEnglish() throws Exception {
        launch(new Intent(Intent.ACTION_MAIN));
        assertEquals("en", callJs("AndroidLocalNotifier", "getAppLanguage"));
        // The stored value is trimmed and matched without case, and a region suffix is dropped.
        // Anything other than Bengali, including null, is stored as English, which is also the
        // default before any call.
        String[][] cases = {{"bn", "bn"}, {"BN-bd", "bn"}, {" bn ", "bn"}, {"en-US", "en"}, {"fr", "en"}, {null, "en"}};
        for (String[] c : cases) {
            callJs("AndroidLocalNotifier", "setAppLanguage", c[0]);
            assertEquals(c[0], c[1], callJs("AndroidLocalNotifier", "getAppLanguage"));
        }
    }

    @Test
    public void localNotificationIsBrandedAndOpensTheApp() throws Exception {
        launch(new Intent(Intent.ACTION_MAIN));
        // Without the permission the call returns false and posts nothing.
        assertEquals(false, callJs("AndroidLocalNotifier", "showNotification", "Reminder", "Soon"));
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());

        grant(Manifest.permission.POST_NOTIFICATIONS);
        // A blank title is replaced by the app name. The notification uses the high-importance
        // channel and tapping it opens MainActivity.
        assertEquals(true, callJs("AndroidLocalNotifier", "showNotification", " ", "Soon"));
        Notification n = onlyNotification();
        assertEquals("default_high", n.getChannelId());
        assertEquals("ChikitsaLink", title(n));
        assertEquals(MainActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void incomingCallFromThePageIsInAppInTheForegroundElseANotification() throws Exception {
        grant(Manifest.permission.POST_NOTIFICATIONS);
        launch(new Intent(Intent.ACTION_MAIN));
        assertEquals(true, callJs("AndroidLocalNotifier", "showIncomingCall", "Dr. Rahman", "Join", "/call/5"));
        // While MainActivity is in the foreground the call is delivered to the page as an event
        // script carrying the title and deeplink, and no notification 9101 is posted.
        assertNotNull(script("chikitsalink-push-incoming-call", "title:'Dr. Rahman'", "deeplink:'/call/5'"));
        assertNull(shadowOf(notifications()).getNotification(9101));

        // Once paused, the same call is posted as notification 9101 instead.
        controller.pause();
        assertEquals(true, callJs("AndroidLocalNotifier", "showIncomingCall", "Dr. Rahman", "Join", "/call/5"));
        assertEquals("Dr. Rahman", title(shadowOf(notifications()).getNotification(9101)));
    }

    @Test
    public void scheduledTestsNeedPermissionAndCancelTogether() throws Exception {
        launch(new Intent(Intent.ACTION_MAIN));
        // Scheduling without the permission returns false.
        assertEquals(false, callJs("AndroidLocalNotifier", "scheduleNotificationTest", 5, "T", "B"));
        grant(Manifest.permission.POST_NOTIFICATIONS);

        long now = ShadowSystem.currentTimeMillis();
        // Delays of 0 and -3 are both accepted. Each alarm is still set at least 1000 ms from now,
        // so short or negative delays are raised to one second.
        assertEquals(true, callJs("AndroidLocalNotifier", "scheduleIncomingCallTest", 0, "T", "B", "/call/1"));
        assertEquals(true, callJs("AndroidLocalNotifier", "scheduleNotificationTest", -3, "T", "B"));
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        assertEquals(2, alarms.getScheduledAlarms().size());
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            assertTrue(alarm.getTriggerAtMs() >= now + 1000);
        }
        // One call cancels both kinds of scheduled test.
        callJs("AndroidLocalNotifier", "cancelScheduledTests");
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void firedTestAlarmsGiveACallOrABrandedNotification() throws Exception {
        grant(Manifest.permission.POST_NOTIFICATIONS);
        launch(new Intent(Intent.ACTION_MAIN));
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));

        callJs("AndroidLocalNotifier", "scheduleNotificationTest", 2, "Test title", "Test body");
        // The alarm is fired directly rather than by advancing time. idle(0) then lets the
        // receiver post its notification.
        alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
        idle(0);
        Notification n = onlyNotification();
        assertEquals("default_high", n.getChannelId());
        assertEquals("Test title", title(n));

        callJs("AndroidLocalNotifier", "scheduleIncomingCallTest", 2, "Call", "Now", "/call/8");
        alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
        idle(0);
        // A fired call test reaches the page as the same incoming-call event script used for a
        // live call while in the foreground.
        assertNotNull(script("chikitsalink-push-incoming-call", "title:'Call'", "deeplink:'/call/8'"));

        // After pause, a fired call test falls back to notification 9101.
        controller.pause();
        callJs("AndroidLocalNotifier", "scheduleIncomingCallTest", 2, "Call", "Now", "/call/8");
        alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
        idle(0);
        assertEquals("Call", title(shadowOf(notifications()).getNotification(9101)));
    }

    @Test
    public void devUpdaterIsOffInThisBuild() throws Exception {
        grant(Manifest.permission.POST_NOTIFICATIONS);
        launch(new Intent(Intent.ACTION_MAIN));
        assertEquals(false, callJs("AndroidDevUpdater", "isDevBuild"));
        // The status JSON reports a non-dev build, with no active web version, no over-the-air
        // bundle and no APK update.
        JSONObject status = new JSONObject((String) callJs("AndroidDevUpdater", "getStatusJson"));
        assertFalse(status.getBoolean("isDev"));
        assertEquals(36, status.getInt("installedVersionCode"));
        assertEquals("1.0.35", status.getString("installedVersionName"));
        assertEquals("com.sollator.chikitsalink", status.getString("packageName"));
        assertEquals("", status.getString("activeWebVersion"));
        assertFalse(status.getBoolean("usingOta"));
        assertFalse(status.getBoolean("apkUpdateAvailable"));

        ScriptRecordingWebView.scripts.clear();
        callJs("AndroidDevUpdater", "checkForUpdates");
        callJs("AndroidDevUpdater", "downloadAndInstallApk");
        // After two seconds the check and download calls have started no activity and sent no
        // updater script to the page.
        idle(2000);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(script("chikitsalink-dev"));
    }
}
