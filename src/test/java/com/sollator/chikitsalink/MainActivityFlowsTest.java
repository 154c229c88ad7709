/*
 * Drives MainActivity through its host with Robolectric and checks what the page sees, mostly by
 * searching the scripts the activity evaluates in its WebView. Each test launches the activity,
 * then feeds it one kind of input: a launch deep-link extra, VIEW intents, an in-app call
 * broadcast, permission results, a page media request, Picture-in-Picture plugin calls, or sign-in
 * activity results. Tests that clear ScriptRecordingWebView.scripts do so just before the step
 * they check, so earlier dispatches cannot satisfy a later assertion.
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
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.webkit.PermissionRequest;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/** MainActivity's own flows, as the host starts it. */
public class MainActivityFlowsTest extends HostTest {

    /**
     * Event name that the deep-link dispatch script carries; several assertions search for it
     * together with the expected path.
     */
    private static final String DEEPLINK_EVENT = "chikitsalink-push-deeplink";

    private static Intent view(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    @Test
    public void launchDeeplinkReachesThePageAndIsReplayedWhileTheCallIsSilenced() {
        NotificationManager nm = notifications();
        grant(Manifest.permission.POST_NOTIFICATIONS);
        nm.notify(9101, new Notification.Builder(app, "calls_v3").setSmallIcon(R.drawable.ic_stat_notification).build());

        // The extra has surrounding spaces, and the expected path at 42 has none, so the test
        // expects the value to be trimmed.
        launch(new Intent(app, MainActivity.class).putExtra(MainActivity.EXTRA_DEEPLINK, " /call/9 "));
        idle(600);
        assertNotNull(script(DEEPLINK_EVENT, "path:'/call/9'"));
        // At 600 ms only the first dispatch has run; the replay guarded by the app-ready flag is
        // not expected yet.
        assertNull(script("__CHIKITSALINK_APP_READY__"));
        // The call notification posted at 38 is expected to be gone once the activity opens on a
        // deep link.
        assertNull(shadowOf(nm).getNotification(9101));
        idle(1600);
        // After a further 1600 ms, 2200 ms in all, the replay appears, wrapped in a check that the
        // page has not yet declared itself ready.
        assertNotNull(script("if(!window.__CHIKITSALINK_APP_READY__", "path:'/call/9'"));
        // The extra is consumed once.
        assertNull(activity.getIntent().getStringExtra(MainActivity.EXTRA_DEEPLINK));
    }

    @Test
    public void viewUrlsBecomeAppPathsAndOtherSchemesAreIgnored() {
        launch(new Intent(Intent.ACTION_MAIN));
        // Each pair is an input URL and the path the page should get: on the custom scheme the
        // host becomes the first segment except "open", which is dropped, and "app", which means
        // "/"; on http(s) the host is dropped and path, query and fragment kept; an apostrophe
        // comes out as \' so it stays inside the single-quoted script string.
        String[][] cases = {
            {"chikitsalink://call/42?x=1", "/call/42?x=1"},
            {"chikitsalink://open/call/5", "/call/5"},
            {"chikitsalink://app", "/"},
            {"https://any.host/call/7#a", "/call/7#a"},
            {"http://any.host/it's", "/it\\'s"},
        };
        for (String[] c : cases) {
            // Cleared for each case, so a match can only come from that case's own intent.
            ScriptRecordingWebView.scripts.clear();
            controller.newIntent(view(c[0]));
            idle(0);
            assertNotNull(c[0], script(DEEPLINK_EVENT, "path:'" + c[1] + "'"));
        }
        // Lets any delayed scripts from the cases above run before the clear at 68, so the ftp
        // check starts from an empty list.
        idle(2000);
        ScriptRecordingWebView.scripts.clear();
        controller.newIntent(view("ftp://any.host/call/7"));
        idle(2000);
        // An ftp URL is expected to produce no deep-link event at all.
        assertNull(script(DEEPLINK_EVENT));
    }

    @Test
    public void inAppCallBroadcastDispatchesTheEscapedCallOrItsDefaults() {
        launch(new Intent(Intent.ACTION_MAIN));
        // The broadcast is limited to the app's own package; the title holds an apostrophe and the
        // body a backslash to check both are escaped.
        app.sendBroadcast(new Intent(MainActivity.ACTION_TRIGGER_INAPP_CALL).setPackage(app.getPackageName())
                .putExtra(MainActivity.EXTRA_CALL_TITLE, "Dr. O'Neil")
                .putExtra(MainActivity.EXTRA_CALL_BODY, "a\\b")
                .putExtra(MainActivity.EXTRA_DEEPLINK, "/call/3"));
        idle(0);
        // In the expected script the apostrophe becomes \' and the single backslash becomes two.
        assertNotNull(script("chikitsalink-push-incoming-call",
                "detail:{title:'Dr. O\\'Neil',body:'a\\\\b',deeplink:'/call/3'}"));

        ScriptRecordingWebView.scripts.clear();
        // With no extras the expected script uses default title, body and the root deep link.
        app.sendBroadcast(new Intent(MainActivity.ACTION_TRIGGER_INAPP_CALL).setPackage(app.getPackageName()));
        idle(0);
        assertNotNull(script("title:'Incoming Consultation Call',body:'Consultation is ready',deeplink:'/'"));
    }

    @Test
    public void notificationPermissionGrantsAreAnnouncedOnResumeAndOnTheRequestResult() {
        String granted = "chikitsalink-native-notif-granted";
        launch(new Intent(Intent.ACTION_MAIN));
        // Without the notification permission a pause and resume must not announce a grant.
        controller.pause();
        controller.resume();
        idle(0);
        assertNull(script(granted));

        grant(Manifest.permission.POST_NOTIFICATIONS);
        controller.pause();
        controller.resume();
        idle(0);
        assertNotNull(script(granted));

        ScriptRecordingWebView.scripts.clear();
        // A denied result for request code 4241 sends nothing; the granted result at 111 sends the
        // event.
        activity.onRequestPermissionsResult(4241, new String[] {Manifest.permission.POST_NOTIFICATIONS},
                new int[] {PackageManager.PERMISSION_DENIED});
        idle(0);
        assertNull(script(granted));
        activity.onRequestPermissionsResult(4241, new String[] {Manifest.permission.POST_NOTIFICATIONS},
                new int[] {PackageManager.PERMISSION_GRANTED});
        idle(0);
        assertNotNull(script(granted));
    }

    /** The page's media request as the WebView hands it over. */
    private static final class MediaRequest extends PermissionRequest {
        /**
         * Null until the activity calls grant or deny, so the test can tell a pending request from
         * an answered one.
         */
        Boolean granted;

        @Override public Uri getOrigin() { return Uri.parse("https://localhost"); }
        @Override public String[] getResources() {
            return new String[] {RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE};
        }
        @Override public void grant(String[] resources) { granted = true; }
        @Override public void deny() { granted = false; }
    }

    @Test
    public void cameraAndMicrophoneAreAskedForAndTheRequestFollowsTheAnswers() {
        launch(new Intent(Intent.ACTION_MAIN));
        ShadowActivity shadow = shadowOf(activity);
        String[] media = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};

        MediaRequest allowed = new MediaRequest();
        shadowOf(webView()).getWebChromeClient().onPermissionRequest(allowed);
        // The page's media request should turn into one runtime request for both camera and
        // microphone, with request code 4242.
        assertArrayEquals(media, shadow.getLastRequestedPermission().requestedPermissions);
        assertEquals(4242, shadow.getLastRequestedPermission().requestCode);
        // The request stays unanswered until the user replies.
        assertNull(allowed.granted);
        answerPermissionRequest(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED);
        assertTrue(allowed.granted);

        MediaRequest refused = new MediaRequest();
        shadowOf(webView()).getWebChromeClient().onPermissionRequest(refused);
        // One denied permission out of the two is enough for the page's request to be denied.
        answerPermissionRequest(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED);
        assertFalse(refused.granted);

        // With both permissions already held, the request is expected to be granted at once,
        // without asking.
        grant(media);
        MediaRequest held = new MediaRequest();
        shadowOf(webView()).getWebChromeClient().onPermissionRequest(held);
        assertTrue(held.granted);
    }

    @Test
    public void pipPluginAnswersEntersOnCallPagesAndReportsModeChanges() throws Exception {
        // Declaring the feature is what makes isSupported report true at 160.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        launch(new Intent(Intent.ACTION_MAIN));

        callPlugin("ChikitsaPip", "isSupported", "1", "{}");
        awaitScript("\"callbackId\":\"1\"", "\"supported\":true");

        callPlugin("ChikitsaPip", "enter", "2", "{}");
        // On the start page, with no call path loaded, enter is expected to refuse.
        awaitScript("\"callbackId\":\"2\"", "\"entered\":false");
        assertFalse(activity.isInPictureInPictureMode());

        webView().loadUrl("https://localhost/video-call");
        // Registered under callback id "3" so the mode-change event at 173 can be told apart from
        // the call replies.
        callPlugin("ChikitsaPip", "addListener", "3", "{\"eventName\":\"pipModeChanged\"}");
        callPlugin("ChikitsaPip", "enter", "4", "{}");
        awaitScript("\"callbackId\":\"4\"", "\"entered\":true");
        assertTrue(activity.isInPictureInPictureMode());

        // Simulates the system reporting the mode change that the listener should receive.
        activity.onPictureInPictureModeChanged(true, new Configuration());
        awaitScript("\"callbackId\":\"3\"", "\"isInPip\":true");
    }

    @Test
    public void leavingTheAppDuringAnActiveCallEntersPictureInPicture() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        launch(new Intent(Intent.ACTION_MAIN));
        webView().loadUrl("https://localhost/call/42");

        // Leaving during a call page does not start Picture-in-Picture until the page marks the
        // call active at 185.
        activity.onUserLeaveHint();
        assertFalse(activity.isInPictureInPictureMode());

        callPlugin("ChikitsaPip", "setCallActive", "1", "{\"active\":true}");
        awaitScript("\"callbackId\":\"1\"");
        activity.onUserLeaveHint();
        assertTrue(activity.isInPictureInPictureMode());
    }

    @Test
    public void pipIsEnteredOnlyOnCallPagesAndTheDeviceSuite() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        launch(new Intent(Intent.ACTION_MAIN));
        // All four paths count as call pages; the dashboard at 199 does not.
        for (String page : new String[] {"/call/1", "/video-call", "/admin/dev/calls", "/admin/dev/device-suite"}) {
            webView().loadUrl("https://localhost" + page);
            assertTrue(page, activity.enterPipNow());
        }
        webView().loadUrl("https://localhost/dashboard");
        assertFalse(activity.enterPipNow());
    }

    @Test
    public void googleSignInResultsAloneReachTheSocialLoginPlugin() {
        launch(new Intent(Intent.ACTION_MAIN));
        Intent data = new Intent("sign-in");
        // Codes 9909 and 9920 with result 0 are expected not to reach the plugin; 9910 and 9919
        // with result -1 are, giving exactly two log lines, the first for 9910.
        activity.onActivityResult(9909, 0, data);
        activity.onActivityResult(9920, 0, data);
        assertTrue(ShadowLog.getLogsForTag("SocialLogin").isEmpty());
        activity.onActivityResult(9910, -1, data);
        activity.onActivityResult(9919, -1, data);
        assertEquals(2, ShadowLog.getLogsForTag("SocialLogin").size());
        assertTrue(ShadowLog.getLogsForTag("SocialLogin").get(0).msg.contains("requestCode=9910"));
    }
}
