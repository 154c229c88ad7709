/*
 * Hosts the Capacitor web app in an edge-to-edge window and gives its JavaScript native services:
 * PDF saving, a payment overlay, system bar theming, notifications and test alarms, a call ringer,
 * dev updates and picture-in-picture. onCreate sets up inset padding, bar colours, notification
 * channels, the in-app call receiver and a delayed notification prompt. onStart then registers the
 * JavaScript interface objects, schedules deep-link delivery and routes WebView camera and
 * microphone requests through Android runtime permissions. Native results mostly reach the page
 * through evaluateJavascript, either as window events or as calls to
 * window.__onNativePaymentResult. The ringer fields are shared by the JS bridge, deep-link
 * delivery and onDestroy, and they are changed on the main thread.
 */
package com.sollator.chikitsalink;

import android.Manifest;
import android.app.AlarmManager;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.util.Rational;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebChromeClient;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginHandle;

import ee.forgr.capacitor.social.login.GoogleProvider;
import ee.forgr.capacitor.social.login.ModifiedMainActivityForSocialLoginPlugin;
import ee.forgr.capacitor.social.login.SocialLoginPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Capacitor host activity with native notification, call-ringer, payment,
 * PDF download and picture-in-picture bridges.
 */
public class MainActivity extends BridgeActivity implements ModifiedMainActivityForSocialLoginPlugin {

    /**
     * showIncomingCall broadcasts this action with setPackage while the app is in the foreground.
     * The receiver registered in onCreate handles it, and because that receiver is registered as
     * not exported, only this app's own broadcasts reach it.
     */
    public static final String ACTION_TRIGGER_INAPP_CALL = "com.sollator.chikitsalink.ACTION_TRIGGER_INAPP_CALL";
    public static final String EXTRA_CALL_BODY = "inapp_call_body";
    public static final String EXTRA_CALL_TITLE = "inapp_call_title";
    /**
     * Two paths read this extra: the in-app call receiver and resolveAppPathFromIntent. The second
     * removes it from the intent after the first read, so a launch intent is not delivered twice.
     */
    public static final String EXTRA_DEEPLINK = "chikitsalink_deeplink";
    /**
     * The startup prompt, requestNotificationPermission and the language setters all use this one
     * preferences file.
     */
    public static final String PREFS_NAME = "chikitsalink_native_prefs";
    /**
     * setAppLanguage normalizes the stored value to "bn" or "en", so readers see only those two
     * values or the "en" default.
     */
    public static final String KEY_APP_LANGUAGE = "app_language";
    /**
     * This flag is set to true just before each POST_NOTIFICATIONS request.
     * shouldShowRequestPermissionRationale returns false both before the first request and after a
     * permanent denial, so the flag is what tells those two cases apart.
     */
    private static final String KEY_NOTIF_PROMPTED = "notif_prompted_once";
    /**
     * Holds the currentBuild value from the last startup permission pass. A stored value lower
     * than currentBuild forces one more prompt.
     */
    private static final String KEY_PERMISSION_SYNC_VERSION = "permission_sync_version_code";
    /**
     * The two request codes let onRequestPermissionsResult tell the notification prompt apart from
     * the camera/microphone prompt raised for a WebView PermissionRequest.
     */
    private static final int PERM_REQ_NOTIF = 4241;
    private static final int PERM_REQ_AV = 4242;
    /**
     * Holds the WebView media request while the Android permission dialog is open, and is cleared
     * when the result arrives. Only one is held: a second request made before the result comes
     * back replaces the first.
     */
    private PermissionRequest pendingMediaPermissionRequest;
    /**
     * Makes requestStartupPermissionsIfNeeded run at most once per activity instance, even if the
     * delayed post fires more than once.
     */
    private boolean startupPermissionsDispatched = false;
    /**
     * Snapshots taken in onCreate and updated in each onResume. Only a change from false to true
     * for either value makes onResume tell the page.
     */
    private boolean lastNotifGrantedSnapshot = false;
    private boolean lastFsiGrantedSnapshot = false;

    /** True while MainActivity is resumed. */
    private static volatile boolean activityResumedAndVisible = false;

    /**
     * Kept so onDestroy can unregister exactly the receiver that onCreate registered.
     */
    private BroadcastReceiver inAppCallReceiver = null;
    /**
     * Null until onCreate builds it, which is why every AndroidDevUpdater bridge method checks for
     * null first.
     */
    private DevSelfUpdater devSelfUpdater = null;
    /**
     * onStart runs each time the activity returns to the foreground; this flag limits the
     * automatic update check to the first onStart.
     */
    private boolean initialUpdateChecked = false;
    /**
     * Scratch buffers that the insets listener reuses, so a layout pass with the keyboard open
     * allocates no new Rect or array.
     */
    private final Rect tmpVisibleFrame = new Rect();
    private final int[] tmpParentLoc = new int[2];

    /**
     * Returns the shared flag. It is true between onResume and onPause of whichever MainActivity
     * instance set it last.
     */
    public static boolean isActivityCurrentlyVisible() {
        return activityResumedAndVisible;
    }

    @Override
    public void onResume() {
        super.onResume();
        activityResumedAndVisible = true;
        // Sync the native permission snapshot — if the user just toggled notifications
        // or full-screen-intent in Settings while we were paused, broadcast a window
        // event so the web app can re-read the permission state without a page refresh.
        boolean nowNotif = IncomingCallNotifier.hasNotificationPermission(this);
        boolean nowFsi = IncomingCallNotifier.canUseFullScreenIntent(this);
        // Only new grants count. For example, notifications going from denied to granted fires the
        // event; granted to revoked fires nothing, though the snapshot is still updated below.
        boolean changed = (nowNotif && !lastNotifGrantedSnapshot) || (nowFsi && !lastFsiGrantedSnapshot);
        if (changed && getBridge() != null && getBridge().getWebView() != null) {
            final String cmd =
                "window.dispatchEvent(new Event('chikitsalink-native-notif-granted'));";
            // Posted to the WebView's queue and checked again inside, because the bridge may be
            // torn down before the runnable runs.
            getBridge().getWebView().post(() -> {
                if (getBridge() != null && getBridge().getWebView() != null) {
                    getBridge().getWebView().evaluateJavascript(cmd, null);
                }
            });
        }
        // Snapshots are stored whether or not the event fired, so each transition is reported
        // once.
        lastNotifGrantedSnapshot = nowNotif;
        lastFsiGrantedSnapshot = nowFsi;
    }
    @Override
    public void onPause() {
        // Cleared before super.onPause, so anything that checks visibility during the pause
        // already sees false.
        activityResumedAndVisible = false;
        super.onPause();
    }

    // Edge-to-edge: web content draws under transparent system bars.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Capacitor plugins must be registered before super.onCreate, because that call creates
        // the bridge that loads them.
        registerPlugin(ChikitsaPipPlugin.class);
        super.onCreate(savedInstanceState);
        
        // Apply a cached dev-track update if it is still valid.
        devSelfUpdater = new DevSelfUpdater(this);
        devSelfUpdater.applyCachedOtaIfValid();

        Window window = getWindow();
        // Passing false lets content draw behind the status and navigation bars. The listener
        // below then adds the needed space back as padding on the content view.
        WindowCompat.setDecorFitsSystemWindows(window, false);
        
        View contentView = findViewById(android.R.id.content);
        if (contentView != null) {
            // Each inset pass recomputes padding for android.R.id.content from four inset types:
            // navigation bars, status bars, display cutout and IME.
            ViewCompat.setOnApplyWindowInsetsListener(contentView, (v, windowInsets) -> {
                Insets bars = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars());
                Insets status = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars());
                Insets cutout = windowInsets.getInsets(WindowInsetsCompat.Type.displayCutout());
                Insets ime = windowInsets.getInsets(WindowInsetsCompat.Type.ime());

                // ── Edge-to-edge top padding ─────────────────────────────────────
                // Reserve ONLY the status-bar / cutout area so content scrolls under
                // the transparent status bar.
                int topInset = Math.max(status.top, cutout.top);

                // ── Keyboard reservation — FROM THE VISIBLE VIEWPORT ONLY ────────
                // When the IME is showing, cap the keyboard reservation at the part of
                // the parent view that lies below the visible display frame, i.e. the
                // actual keyboard footprint on screen.
                int keyboardContribution = 0;
                // A positive IME bottom inset means the soft keyboard is showing; otherwise
                // keyboardContribution stays 0.
                if (ime.bottom > 0) {
                    View parent = v.getParent() instanceof View ? (View) v.getParent() : null;
                    if (parent != null && parent.getHeight() > 0) {
                        Rect visible = tmpVisibleFrame;
                        window.getDecorView().getWindowVisibleDisplayFrame(visible);
                        parent.getLocationOnScreen(tmpParentLoc);
                        // Keyboard height as seen on screen is the parent's bottom edge minus the
                        // visible frame's bottom. For example, parent at screen y 0 with height
                        // 2400 and visible.bottom 1500 gives 900, and with ime.bottom 960 the min
                        // below keeps 900. Math.max prevents a negative value when the frame
                        // reaches past the parent.
                        int actualKeyboardFromScreen = Math.max(0,
                            tmpParentLoc[1] + parent.getHeight() - visible.bottom);
                        keyboardContribution = Math.min(ime.bottom, actualKeyboardFromScreen);
                    } else {
                        // With no measured parent there is nothing to compare against, so the raw
                        // IME inset is used.
                        keyboardContribution = ime.bottom;
                    }
                }

                // Bottom padding is the larger value, not a sum: nav 48 px with keyboard 900 px
                // gives 900 px, because the keyboard already covers the navigation bar area.
                int bottomPadding = Math.max(
                    Math.max(bars.bottom, cutout.bottom),
                    keyboardContribution
                );
                int leftInset = Math.max(bars.left, cutout.left);
                int rightInset = Math.max(bars.right, cutout.right);

                // Top: ONLY the status-bar / cutout strip. Bottom / left / right: nav + cutout + keyboard.
                if (
                    v.getPaddingLeft() != leftInset ||
                    v.getPaddingTop() != topInset ||
                    v.getPaddingRight() != rightInset ||
                    v.getPaddingBottom() != bottomPadding
                ) {
                    // setPadding causes a new layout, so it runs only when a value actually
                    // changed. This stops repeated inset passes from re-laying out the same
                    // padding.
                    v.setPadding(leftInset, topInset, rightInset, bottomPadding);
                }
                // Returning CONSUMED stops the insets reaching child views such as the WebView, so
                // the space is reserved once, here.
                return WindowInsetsCompat.CONSUMED;
            });
            // Asks for an inset pass now, so padding is right on the first frame instead of after
            // the next system change.
            ViewCompat.requestApplyInsets(contentView);
        }

        // Sync the system bars with the current night mode from native code.
        boolean nightMode = (getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        // Uses the night mode current at creation. The page can later override it through
        // AndroidSystemBars.setBarTheme.
        syncSystemBars(nightMode);

        createNotificationChannels();

        // Let other components stop the native ring. CallRingtonePlayer runs this on each of its
        // own stops, so it stops only this activity's ring.
        CallRingtonePlayer.registerExternalStopper(this::stopActivityRingtone);

        // Listen broadcast to trigger in-app overlay & audio complement on foreground
        inAppCallReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // If the bridge or WebView is gone the broadcast is dropped; nothing is queued for
                // later.
                if (intent == null || getBridge() == null || getBridge().getWebView() == null) return;
                String title = intent.getStringExtra(EXTRA_CALL_TITLE);
                String body = intent.getStringExtra(EXTRA_CALL_BODY);
                String deeplink = intent.getStringExtra(EXTRA_DEEPLINK);
                // Escape single quotes in strings to build a safe JS string literal
                String safeTitle = (title == null ? "Incoming Consultation Call" : title).replace("\\", "\\\\").replace("'", "\\'");
                String safeBody = (body == null ? "Consultation is ready" : body).replace("\\", "\\\\").replace("'", "\\'");
                String safeDeep = (deeplink == null ? "/" : deeplink).replace("\\", "\\\\").replace("'", "\\'");

                // The page listens for the chikitsalink-push-incoming-call CustomEvent and reads
                // title, body and deeplink from event.detail.
                final String cmd = "window.dispatchEvent(new CustomEvent('chikitsalink-push-incoming-call',{" +
                        "detail:{title:'" + safeTitle + "',body:'" + safeBody + "',deeplink:'" + safeDeep + "'}}));";

                getBridge().getWebView().post(() -> {
                    if (getBridge() != null && getBridge().getWebView() != null) {
                        getBridge().getWebView().evaluateJavascript(cmd, null);
                    }
                });
            }
        };
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app, matching the
        // setPackage call in showIncomingCall.
        ContextCompat.registerReceiver(this, inAppCallReceiver, 
                new IntentFilter(ACTION_TRIGGER_INAPP_CALL), ContextCompat.RECEIVER_NOT_EXPORTED);

        // Initial snapshots — used in onResume to detect permission transitions.
        lastNotifGrantedSnapshot = IncomingCallNotifier.hasNotificationPermission(this);
        // The first onResume after onCreate compares against these values, so it fires no event
        // unless a permission changed in between.
        lastFsiGrantedSnapshot = IncomingCallNotifier.canUseFullScreenIntent(this);

        // Give the web app a beat to boot before asking for runtime notification permission.
        new Handler(Looper.getMainLooper()).postDelayed(
            this::requestStartupPermissionsIfNeeded, 950);
    }

    /**
     * Ask for POST_NOTIFICATIONS on Android 13+ when it is not granted: on a new
     * permission-sync version, when never prompted, or when a rationale may be shown.
     */
    private void requestStartupPermissionsIfNeeded() {
        // The 950 ms delay can outlast the activity, so a finishing activity skips the prompt.
        if (startupPermissionsDispatched || isFinishing()) {
            return;
        }
        // Set before any checks, so a second call returns at once even if this pass exits early.
        startupPermissionsDispatched = true;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // Compared with the stored KEY_PERMISSION_SYNC_VERSION. On a fresh install the stored
        // value is 0, so newBuild is true and 36 is written. Raising this constant makes every
        // install with a lower stored value prompt once more.
        int currentBuild = 36;
        int promptedBuild = prefs.getInt(KEY_PERMISSION_SYNC_VERSION, 0);
        boolean newBuild = promptedBuild < currentBuild;
        if (newBuild) {
            // Written before the SDK and grant checks, so the version is recorded even on devices
            // that never show a prompt.
            prefs.edit().putInt(KEY_PERMISSION_SYNC_VERSION, currentBuild).apply();
        }

        // POST_NOTIFICATIONS is a runtime permission only from Android 13; older devices need no
        // request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            boolean hasNotif = ContextCompat.checkSelfPermission(
                this, Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED;
            if (!hasNotif) {
                boolean alreadyPrompted = prefs.getBoolean(KEY_NOTIF_PROMPTED, false);
                boolean canAskAgain = ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.POST_NOTIFICATIONS
                );
                // The prompt is skipped only when all three hold: same version as before, already
                // prompted, and no rationale allowed (a permanent denial). A new version or a
                // rationale-eligible state asks again.
                if (!newBuild && alreadyPrompted && !canAskAgain) {
                    return;
                }
                // The flag is saved before the dialog appears, so dismissing the dialog still
                // counts as prompted.
                prefs.edit().putBoolean(KEY_NOTIF_PROMPTED, true).apply();
                ActivityCompat.requestPermissions(
                    this,
                    new String[]{ Manifest.permission.POST_NOTIFICATIONS },
                    PERM_REQ_NOTIF
                );
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the new intent, which the delayed delivery scheduled in
        // onStart reads. Because resolveAppPathFromIntent clears the extra and data, that later
        // read finds nothing to deliver again.
        setIntent(intent);
        deliverLaunchDeeplink(intent);
    }

    // ── Launch / re-launch deep link ────────────────────────────────────────
    // Resolves an in-app path from the deep-link extra or a VIEW intent. The path
    // is emitted as a 'chikitsalink-push-deeplink' event for the web app and
    // replayed once after a short delay in case listeners were not ready yet.
    private String resolveAppPathFromIntent(Intent intent) {
        if (intent == null) return null;
        String destination = intent.getStringExtra(EXTRA_DEEPLINK);
        // An explicit deep-link extra wins over any VIEW data on the same intent. Surrounding
        // whitespace is trimmed, and a blank extra falls through to the VIEW check.
        if (destination != null && !destination.trim().isEmpty()) {
            // Explicit internal extra can safely be consumed once.
            intent.removeExtra(EXTRA_DEEPLINK);
            return destination.trim();
        }

        // Only ACTION_VIEW intents that carry data can give a path; anything else returns null.
        if (!Intent.ACTION_VIEW.equals(intent.getAction()) || intent.getData() == null) {
            return null;
        }

        Uri data = intent.getData();
        String scheme = data.getScheme();
        // Other schemes are ignored, so only http, https and the app's own chikitsalink scheme
        // become in-app paths.
        if (!"https".equalsIgnoreCase(scheme) && !"http".equalsIgnoreCase(scheme) &&
            !"chikitsalink".equalsIgnoreCase(scheme)) {
            return null;
        }

        String path = data.getPath();
        String query = data.getEncodedQuery();
        String fragment = data.getEncodedFragment();
        StringBuilder out = new StringBuilder();

        if ("chikitsalink".equalsIgnoreCase(scheme)) {
            String host = data.getHost();
            if (host != null && !host.isEmpty() && !"open".equalsIgnoreCase(host) && !"app".equalsIgnoreCase(host)) {
                out.append('/').append(host);
            }
        }

        // A path without a leading slash gets one. An empty path with no host segment yields "/",
        // so the result is never empty.
        if (path != null && !path.isEmpty()) {
            if (!path.startsWith("/")) out.append('/');
            out.append(path);
        } else if (out.length() == 0) {
            out.append('/');
        }

        // The query and fragment are appended in their encoded form, so percent-escapes pass
        // through to the web router unchanged.
        if (query != null && !query.isEmpty()) {
            out.append('?').append(query);
        }
        if (fragment != null && !fragment.isEmpty()) {
            out.append('#').append(fragment);
        }

        // Mark as handled so resume/activity-restore does not replay it.
        intent.setData(null);
        return out.toString();
    }

    private void deliverLaunchDeeplink(Intent intent) {
        String path = resolveAppPathFromIntent(intent);
        // Intents with no deep link return before the ringer and notification are touched.
        if (path == null || path.trim().isEmpty()) {
            return;
        }

        // Silence native ring immediately.
        CallRingtonePlayer.stop(this);
        // Stops both ring sources: CallRingtonePlayer, stopped in the line before, and the
        // activity's own player, stopped asynchronously on the UI thread.
        stopCallRingtone();
        // Cancel the native incoming-call notification.
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm != null) {
            // Cancels the incoming-call notification by its fixed ID, so it does not stay up after
            // the user has opened the target.
            nm.cancel(IncomingCallNotifier.CALL_NOTIFICATION_ID);
        }

        // Same escaping as the in-app call receiver, because the path is placed in single-quoted
        // JS string literals.
        String safePath = path.replace("\\", "\\\\").replace("'", "\\'");
        // The path is stored in a window global before the event is dispatched, so a page that
        // attaches its listener late can still find it.
        final String script =
            "window.__CHIKITSALINK_PENDING_DEEPLINK__='" + safePath + "';" +
            "window.dispatchEvent(new CustomEvent('chikitsalink-push-deeplink',{detail:{path:'" + safePath + "'}}));";

        Runnable emitEvent = () -> {
            if (getBridge() != null && getBridge().getWebView() != null) {
                getBridge().getWebView().evaluateJavascript(script, null);
            }
        };
        // Runs on the main looper on the next turn, not inline, so it comes after any WebView work
        // already queued.
        ringerHandler.post(emitEvent);

        // Re-emit once the web app has had time to register listeners (cold start).
        ringerHandler.postDelayed(() -> {
            // The replay runs the script again only if __CHIKITSALINK_APP_READY__ is falsy or the
            // pending global is still set. A page that is ready and has cleared the global does
            // not receive the event a second time.
            if (getBridge() != null && getBridge().getWebView() != null) {
                String replay = "if(!window.__CHIKITSALINK_APP_READY__||window.__CHIKITSALINK_PENDING_DEEPLINK__){" + script + "}";
                getBridge().getWebView().evaluateJavascript(replay, null);
            }
        }, 1600);
    }

    /**
     * Matches by substring anywhere in the current WebView URL. A null URL, a missing bridge or
     * any exception counts as not on a call route.
     */
    private boolean isVideoCallRouteActive() {
        try {
            if (getBridge() == null || getBridge().getWebView() == null) return false;
            String url = getBridge().getWebView().getUrl();
            if (url == null) return false;
            return url.contains("/call/") || url.contains("/video-call") || url.contains("/admin/dev/calls");
        } catch (Exception ignored) {
            return false;
        }
    }

    /** True when the WebView shows the device-suite page. */
    private boolean isDeviceSuiteRouteActive() {
        try {
            if (getBridge() == null || getBridge().getWebView() == null) return false;
            String url = getBridge().getWebView().getUrl();
            if (url == null) return false;
            // The device-suite route allows picture-in-picture through enterPipNow, but
            // onUserLeaveHint never enters it automatically.
            return url.contains("/admin/dev/device-suite");
        } catch (Exception ignored) {
            return false;
        }
    }

    public void setCallActive(boolean active) {
        // onUserLeaveHint reads this flag to decide on automatic picture-in-picture; that method
        // and enterPipNow set it back to false when no call route is showing.
        this.callActive = active;
    }

    public boolean isPipSupported() {
        // Picture-in-picture needs API 26 and the device feature; both are checked again in
        // enterPipNow.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false;
        PackageManager pm = getPackageManager();
        return pm.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);
    }

    public boolean enterPipNow() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false;
        PackageManager pm = getPackageManager();
        if (!pm.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) return false;
        // Leaving a call or device-suite route clears callActive, so a stale flag cannot trigger
        // picture-in-picture later.
        if (!isVideoCallRouteActive() && !isDeviceSuiteRouteActive()) {
            callActive = false;
            return false;
        }
        // If the activity is already in picture-in-picture, it reports success without building
        // new params.
        if (isInPictureInPictureMode()) return true;

        try {
            PictureInPictureParams.Builder builder = new PictureInPictureParams.Builder()
                .setAspectRatio(new Rational(9, 16));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Auto-enter is turned off from Android 12, so picture-in-picture starts only
                // through explicit calls to this method.
                builder.setAutoEnterEnabled(false);
            }
            // Returns the framework's own result. Any exception from the system is logged and
            // reported as false.
            return enterPictureInPictureMode(builder.build());
        } catch (Exception e) {
            Log.w("ChikitsaPip", "Could not enter picture-in-picture", e);
            return false;
        }
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // When the user leaves via home or recents during an active call route, the activity
        // enters picture-in-picture; in every other case the flag is reset.
        if (callActive && isVideoCallRouteActive()) {
            enterPipNow();
        } else {
            callActive = false;
        }
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode,
            Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        if (getBridge() == null) return;
        // Looks up the plugin by its registered name and checks its type before forwarding the
        // mode change, so a missing plugin is ignored.
        PluginHandle handle = getBridge().getPlugin("ChikitsaPip");
        if (handle == null) return;
        Plugin plugin = handle.getInstance();
        if (plugin instanceof ChikitsaPipPlugin) {
            ((ChikitsaPipPlugin) plugin).notifyPipModeChanged(isInPictureInPictureMode);
        }
    }

    // ── Notification channels ────────────────────────────────────────────────
    private void createNotificationChannels() {
        IncomingCallNotifier.ensureChannels(this);
    }

    // ── PDF download notification ───────────────────────────────────────────
    private void postDownloadNotification(String fileName, Uri fileUri) {
        try {
            // On Android 13 and up the download notice is skipped silently without the permission;
            // the file is already saved.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
            }

            NotificationManager nm =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;

            Intent openFile = null;
            // Prefers a viewer for this PDF, with FLAG_GRANT_READ_URI_PERMISSION so it can read
            // the content URI. If no activity resolves the intent, it falls back to the system
            // Downloads list.
            if (fileUri != null) {
                openFile = new Intent(Intent.ACTION_VIEW);
                openFile.setDataAndType(fileUri, "application/pdf");
                openFile.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                
                // Check if there is an app to handle this intent
                if (openFile.resolveActivity(getPackageManager()) == null) {
                    openFile = null;
                }
            }

            if (openFile == null) {
                // Fallback to opening the Downloads folder
                openFile = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
                openFile.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and up.
            // FLAG_UPDATE_CURRENT refreshes the extras if the request code repeats.
            int piFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            // The request code is the current time masked to 28 bits, which keeps it positive and
            // different for each download, so one notification's tap target does not replace
            // another's.
            PendingIntent contentIntent = PendingIntent.getActivity(
                    this, (int) (System.currentTimeMillis() & 0x0fffffff),
                    openFile, piFlags);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, IncomingCallNotifier.CHANNEL_DOWNLOADS)
                    .setSmallIcon(R.drawable.ic_stat_notification)
                    .setColor(Color.parseColor("#0D9488"))
                    .setContentTitle("Prescription Downloaded")
                    .setContentText(fileName + " saved to Downloads")
                    .setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setContentIntent(contentIntent);

            // The large icon is optional; if decoding fails the notification is posted without it.
            Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
            if (largeIcon != null) {
                builder.setLargeIcon(largeIcon);
            }

            // The notification ID is also derived from the time, so each download gets its own
            // notification; two posts in the same millisecond share an ID and the second replaces
            // the first.
            nm.notify((int) (System.currentTimeMillis() & 0x0fffffff), builder.build());
        } catch (SecurityException se) {
            Log.w("ChikitsaPdf", "Notification permission missing", se);
        } catch (Exception e) {
            Log.w("ChikitsaPdf", "Failed to post download notification", e);
        }
    }

    public void syncSystemBars(boolean dark) {
        // JavascriptInterface calls arrive on a WebView background thread, so all window changes
        // are posted to the UI thread.
        runOnUiThread(() -> {
            try {
                Window window = getWindow();
                if (window == null) {
                    return;
                }
                WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window,
                        window.getDecorView());
                if (controller != null) {
                    // Light appearance means dark icons, so it is the reverse of the dark flag.
                    controller.setAppearanceLightStatusBars(!dark);
                    controller.setAppearanceLightNavigationBars(!dark);
                }
                // One colour is used for the status bar, the navigation bar and the window
                // background, so no other colour shows behind the edges.
                int barColor = Color.parseColor(dark ? "#0b0f19" : "#f8fafc");
                window.setStatusBarColor(barColor);
                window.setNavigationBarColor(barColor);
                window.setBackgroundDrawable(new ColorDrawable(barColor));
            } catch (Exception e) {
                Log.w("ChikitsaSystemBars", "Error syncing system bars", e);
            }
        });
    }

    // ── JavaScript bridges ──────────────────────────────────────────────────

    private class AndroidPdfDownloader {
        /**
         * Runs on the WebView's JavaScript thread and reports back through a string: "OK:" plus
         * the saved name, or "ERR:" plus a reason. It never throws to the page.
         */
        @JavascriptInterface
        public String savePdfFromBase64(String base64Data, String fileName) {
            try {
                if (base64Data == null || base64Data.isEmpty()) {
                    return "ERR:Empty PDF data";
                }

                // Strips a data-URL prefix such as data:application/pdf;base64, and keeps only the
                // payload after the first comma. Input with no comma is decoded as it is.
                int commaIdx = base64Data.indexOf(',');
                String raw = commaIdx >= 0 ? base64Data.substring(commaIdx + 1) : base64Data;
                // Invalid Base64 throws IllegalArgumentException, which the outer catch turns into
                // an ERR result.
                byte[] pdfBytes = Base64.decode(raw, Base64.DEFAULT);

                String safeName = fileName != null && !fileName.trim().isEmpty()
                        ? fileName.trim()
                        : "prescription.pdf";
                // Every character outside letters, digits, dot, underscore and hyphen becomes an
                // underscore. For example, "Rx copy#1" becomes "Rx_copy_1", and the check below
                // makes it "Rx_copy_1.pdf". The check ignores case, so ".PDF" is kept.
                safeName = safeName.replaceAll("[^a-zA-Z0-9._-]", "_");
                if (!safeName.toLowerCase().endsWith(".pdf")) {
                    safeName += ".pdf";
                }

                Uri fileUri = null;
                File savedFile = null;

                // From Android 10 the file goes through MediaStore into the shared Downloads
                // collection, which needs no storage permission.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ContentResolver resolver = getContentResolver();
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, safeName);
                    values.put(MediaStore.MediaColumns.MIME_TYPE, "application/pdf");
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);

                    Uri collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
                    fileUri = resolver.insert(collection, values);
                    if (fileUri == null) {
                        return "ERR:Could not create file in Downloads";
                    }

                    // try-with-resources closes the stream both after a normal write and after an
                    // early return.
                    try (OutputStream os = resolver.openOutputStream(fileUri)) {
                        if (os == null) {
                            return "ERR:Could not open Downloads stream";
                        }
                        os.write(pdfBytes);
                        os.flush();
                    }
                } else {
                    // Before Android 10 it writes straight into the public Downloads folder. Any
                    // exception there, a denied permission included, leaves savedFile null so the
                    // private folder is used.
                    File downloadDir = Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_DOWNLOADS);
                    if (downloadDir != null && (downloadDir.exists() || downloadDir.mkdirs())) {
                        try {
                            savedFile = new File(downloadDir, safeName);
                            try (FileOutputStream fos = new FileOutputStream(savedFile)) {
                                fos.write(pdfBytes);
                                fos.flush();
                            }
                        } catch (Exception publicWriteErr) {
                            // Public Downloads not writable; fall back to the app's own folder.
                            savedFile = null;
                        }
                    }

                    if (savedFile == null) {
                        File privateDir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                        if (privateDir != null && !privateDir.exists()) {
                            privateDir.mkdirs();
                        }
                        savedFile = new File(privateDir, safeName);
                        try (FileOutputStream fos = new FileOutputStream(savedFile)) {
                            fos.write(pdfBytes);
                            fos.flush();
                        }
                    }

                    // Scans the file so other apps can see it; the scan is asynchronous and has no
                    // callback.
                    MediaScannerConnection.scanFile(
                        MainActivity.this,
                        new String[]{ savedFile.getAbsolutePath() },
                        new String[]{ "application/pdf" },
                        null
                    );
                    
                    // The viewer needs a content URI, so the file is exposed under the authority
                    // of the package name plus ".fileprovider". getUriForFile throws
                    // IllegalArgumentException for a path outside that provider's configured
                    // roots, which is returned as ERR.
                    fileUri = androidx.core.content.FileProvider.getUriForFile(
                        MainActivity.this, 
                        getPackageName() + ".fileprovider", 
                        savedFile
                    );
                }

                // Posted only after the bytes are written. On Android 10 and up, fileUri is the
                // MediaStore URI from the insert.
                postDownloadNotification(safeName, fileUri);
                return "OK:" + safeName;
            } catch (Exception e) {
                Log.e("ChikitsaPdf", "Failed to save PDF", e);
                // Exceptions without a message still give a readable ERR text.
                String message = e.getMessage() != null ? e.getMessage() : "Download failed";
                return "ERR:" + message;
            }
        }
    }

    /**
     * Exposed to JavaScript as AndroidSystemBars, not by its class name; see onStart.
     */
    public class AndroidSystemBarsBridge {
        @JavascriptInterface
        public void setBarTheme(boolean dark) {
            syncSystemBars(dark);
        }
    }

    public class AndroidPaymentBridge {
        @JavascriptInterface
        public void openPaymentCheckout(String url, String invoiceId, String appointmentId) {
            // The dialog creates views and a WebView, which must happen on the UI thread, not the
            // JavaScript thread this call arrives on.
            runOnUiThread(() -> showNativePaymentDialog(url, invoiceId, appointmentId));
        }

        @JavascriptInterface
        public boolean isAvailable() {
            // Always true; the page can tell the native checkout is there because the bridge
            // object exists on window.
            return true;
        }
    }

    /** JS bridge for local notifications, incoming calls and test scheduling. */
    public class AndroidLocalNotifier {

        @JavascriptInterface
        public boolean hasNotificationPermission() {
            return IncomingCallNotifier.hasNotificationPermission(MainActivity.this);
        }

        @JavascriptInterface
        public boolean canUseFullScreenIntent() {
            return IncomingCallNotifier.canUseFullScreenIntent(MainActivity.this);
        }

        /**
         * On Android 13 and up with the permission missing: if the user was already prompted and
         * no rationale is allowed, open Settings; otherwise prompt and set the flag. Below Android
         * 13, or when already granted, it opens notification settings straight away.
         */
        @JavascriptInterface
        public void requestNotificationPermission() {
            runOnUiThread(() -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                        && ContextCompat.checkSelfPermission(
                        MainActivity.this, Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED) {
                    SharedPreferences prefs =
                        getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                    boolean alreadyPrompted = prefs.getBoolean(KEY_NOTIF_PROMPTED, false);
                    boolean canAskAgain = ActivityCompat.shouldShowRequestPermissionRationale(
                        MainActivity.this, Manifest.permission.POST_NOTIFICATIONS);

                    // Only send the user to Settings once they have already been prompted
                    // and cannot be asked again in-app.
                    if (alreadyPrompted && !canAskAgain) {
                        // Calls this bridge's own openNotificationSettings, which posts to the UI
                        // thread again.
                        openNotificationSettings();
                        return;
                    }

                    prefs.edit().putBoolean(KEY_NOTIF_PROMPTED, true).apply();
                    ActivityCompat.requestPermissions(
                        MainActivity.this,
                        new String[]{ Manifest.permission.POST_NOTIFICATIONS },
                        PERM_REQ_NOTIF
                    );
                } else {
                    openNotificationSettings();
                }
            });
        }

        @JavascriptInterface
        public void openNotificationSettings() {
            runOnUiThread(() -> {
                try {
                    Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                    startActivity(intent);
                } catch (Exception e) {
                    Intent fallback = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    fallback.setData(Uri.fromParts("package", getPackageName(), null));
                    startActivity(fallback);
                }
            });
        }

        @JavascriptInterface
        public void openFullScreenIntentSettings() {
            runOnUiThread(() -> {
                try {
                    // The full-screen-intent settings screen exists only from Android 14. Older
                    // versions, or a failed launch, fall through to notification settings.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                        Intent intent = new Intent(
                            Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT);
                        intent.setData(Uri.fromParts("package", getPackageName(), null));
                        startActivity(intent);
                        return;
                    }
                } catch (Exception ignored) {
                }
                openNotificationSettings();
            });
        }

        @JavascriptInterface
        public void setAppLanguage(String lang) {
            // Any tag starting with "bn" (after trim and lowercase) is stored as "bn", anything
            // else as "en". For example, "bn-BD" gives "bn", "fr" gives "en", and null gives "en".
            String normalized = "en";
            if (lang != null) {
                String lc = lang.trim().toLowerCase();
                normalized = lc.startsWith("bn") ? "bn" : "en";
            }
            getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                .edit().putString(KEY_APP_LANGUAGE, normalized).apply();
        }

        @JavascriptInterface
        public String getAppLanguage() {
            return getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                .getString(KEY_APP_LANGUAGE, "en");
        }

        @JavascriptInterface
        public boolean showNotification(String title, String body) {
            // Posts on CHANNEL_DEFAULT_HIGH with no deep link; the returned boolean comes from
            // IncomingCallNotifier.
            return IncomingCallNotifier.showBrandedNotification(
                MainActivity.this, IncomingCallNotifier.CHANNEL_DEFAULT_HIGH, title, body, null
            );
        }

        @JavascriptInterface
        public boolean showIncomingCall(String title, String body, String deeplink) {
            // If the app is in the foreground, bypass OS notifications and just send a broadcast
            // to trigger the in-app audio and overlay.
            if (IncomingCallNotifier.isAppInForeground(MainActivity.this)) {
                // In the foreground no notification is posted. The broadcast goes only to this
                // package's receiver, which dispatches chikitsalink-push-incoming-call to the
                // page. Here true means the broadcast was sent.
                Intent intent = new Intent(ACTION_TRIGGER_INAPP_CALL);
                intent.setPackage(getPackageName());
                intent.putExtra(EXTRA_CALL_TITLE, title);
                intent.putExtra(EXTRA_CALL_BODY, body);
                intent.putExtra(EXTRA_DEEPLINK, deeplink);
                sendBroadcast(intent);
                return true;
            }

            // In the background, whether a notification appears is decided by
            // IncomingCallNotifier.
            return IncomingCallNotifier.showIncomingCall(
                MainActivity.this, title, body, deeplink
            );
        }

        @JavascriptInterface
        public boolean scheduleIncomingCallTest(int delaySeconds, String title, String body, String deeplink) {
            // Fixed request codes 9201 and 9202 name the two test alarms so cancelScheduledTests
            // can find them. Delays below 1 are raised, e.g. 0 or -5 becomes 1 second. Scheduling
            // the same kind again replaces the earlier alarm.
            return scheduleTestAlarm(9201, Math.max(1, delaySeconds),
                ScheduledTestReceiver.KIND_INCOMING_CALL, title, body, deeplink);
        }

        @JavascriptInterface
        public boolean scheduleNotificationTest(int delaySeconds, String title, String body) {
            return scheduleTestAlarm(9202, Math.max(1, delaySeconds),
                ScheduledTestReceiver.KIND_NOTIFICATION, title, body, null);
        }

        @JavascriptInterface
        public void cancelScheduledTests() {
            try {
                AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                if (am == null) return;
                // FLAG_NO_CREATE returns null when no matching PendingIntent exists, so nothing
                // new is created just to be cancelled. Extras are not part of matching, so this
                // bare intent finds the alarms scheduled with extras.
                int flags = PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE;
                for (int requestCode : new int[]{ 9201, 9202 }) {
                    PendingIntent pi = PendingIntent.getBroadcast(
                        MainActivity.this,
                        requestCode,
                        new Intent(MainActivity.this, ScheduledTestReceiver.class),
                        flags
                    );
                    if (pi != null) {
                        // Removes the alarm from AlarmManager, then cancels the PendingIntent
                        // token itself.
                        am.cancel(pi);
                        pi.cancel();
                    }
                }
            } catch (Exception ignored) {
            }
        }
    }

    public class AndroidDevUpdater {
        @JavascriptInterface
        public boolean isDevBuild() {
            // False when the updater has not been built or reports itself disabled.
            return devSelfUpdater != null && devSelfUpdater.isEnabled();
        }

        @JavascriptInterface
        public String getStatusJson() {
            if (devSelfUpdater != null) return devSelfUpdater.buildStatusJson();
            // Without an updater the page still gets valid JSON with isDev false.
            return "{\"isDev\":false}";
        }

        @JavascriptInterface
        public void checkForUpdates() {
            // Passes true, whereas the automatic check scheduled in onStart passes false.
            if (devSelfUpdater != null) devSelfUpdater.checkForUpdatesAsync(true);
        }

        @JavascriptInterface
        public void downloadAndInstallApk() {
            if (devSelfUpdater != null) devSelfUpdater.downloadAndInstallLatestApk();
        }
    }

    /** JS bridge to start and stop the native call ringer. */
    public class AndroidCallRinger {
        @JavascriptInterface
        public void startRinging() {
            startCallRingtone();
        }

        @JavascriptInterface
        public void stopRinging() {
            stopCallRingtone();
        }
    }

    // ── Call ringtone ───────────────────────────────────────────────────────
    private static final long RING_DURATION_MS = 45_000;
    /**
     * At most one of activeRingtonePlayer and activeRingtone is set at a time: the MediaPlayer
     * path, or the Ringtone fallback only if that path did not start. All ringer fields are
     * changed on the main thread.
     */
    private Ringtone activeRingtone = null;
    private MediaPlayer activeRingtonePlayer = null;
    /**
     * This main-looper handler also schedules deep-link delivery and the first update check, so
     * callbacks queued on it run in posting order.
     */
    private final Handler ringerHandler = new Handler(Looper.getMainLooper());
    private Runnable ringerAutoStopRunnable = null;
    private Runnable ringerVolumeStepRunnable = null;
    private boolean callActive = false;

    /**
     * Uses VibratorManager's default vibrator from Android 12 and the older vibrator service
     * before that; a lookup failure gives null.
     */
    private Vibrator resolveVibrator() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                VibratorManager vm = (VibratorManager) getSystemService(VIBRATOR_MANAGER_SERVICE);
                return vm != null ? vm.getDefaultVibrator() : null;
            }
            return (Vibrator) getSystemService(VIBRATOR_SERVICE);
        } catch (Exception e) {
            return null;
        }
    }

    public void startCallRingtone() {
        // Ascending MediaPlayer ring with a Ringtone fallback, plus looping vibration.
        CallRingtonePlayer.stop(this);
        // The work runs on the UI thread so the ringer fields and handler callbacks are changed on
        // one thread only.
        runOnUiThread(() -> {
            // Clears any ring, ramp or auto-stop already running, so repeated starts do not stack
            // players or timers.
            stopActivityRingtone();
            boolean started = false;
            try {
                Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                // Falls back from the default ringtone to the alarm sound, then to the
                // notification sound, if a default is not set.
                if (uri == null) uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                if (uri == null) uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                if (uri != null) {
                    MediaPlayer mp = new MediaPlayer();
                    // Stored before setDataSource and prepare so the catch block can release a
                    // half-built player.
                    activeRingtonePlayer = mp;
                    mp.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build());
                    mp.setDataSource(getApplicationContext(), uri);
                    mp.setLooping(true);
                    mp.prepare();
                    // Starts quiet at 8% volume; the ramp below raises it.
                    mp.setVolume(0.08f, 0.08f);
                    mp.start();
                    started = true;

                    final long rampStart = System.currentTimeMillis();
                    ringerVolumeStepRunnable = new Runnable() {
                        @Override
                        public void run() {
                            // Stops once stopActivityRingtone has cleared the player.
                            if (activeRingtonePlayer == null) return;
                            try {
                                // Linear ramp over 8 s in 250 ms steps. For example, at 4000 ms t
                                // is 0.5, so volume is 0.08 + 0.5 * 0.92 = 0.54; at 8000 ms it
                                // reaches 1.0 and the ramp stops rescheduling itself.
                                float t = Math.min(1f, Math.max(0f,
                                    (System.currentTimeMillis() - rampStart) / 8000f));
                                float vol = 0.08f + t * 0.92f;
                                activeRingtonePlayer.setVolume(vol, vol);
                                if (t < 1f) {
                                    ringerHandler.postDelayed(this, 250);
                                }
                            } catch (Exception ignored) {
                            }
                        }
                    };
                    ringerHandler.postDelayed(ringerVolumeStepRunnable, 250);
                }
            } catch (Exception e) {
                Log.w("ChikitsaRinger", "MediaPlayer ascending ring failed, falling back to Ringtone", e);
                // Releases and clears the failed player so the Ringtone fallback below starts from
                // a clean state.
                if (activeRingtonePlayer != null) {
                    try { activeRingtonePlayer.release(); } catch (Exception ignored) {}
                    activeRingtonePlayer = null;
                }
            }

            // Ringtone fallback. Looping is available only from Android 9, so on older devices it
            // plays once.
            if (!started) {
                try {
                    Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                    if (uri == null) uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                    if (uri == null) uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    if (uri != null) {
                        Ringtone ringtone = RingtoneManager.getRingtone(getApplicationContext(), uri);
                        if (ringtone != null) {
                            ringtone.setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                .build());
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                ringtone.setLooping(true);
                            }
                            ringtone.play();
                            activeRingtone = ringtone;
                        }
                    }
                } catch (Exception fallbackErr) {
                    Log.w("ChikitsaRinger", "Failed to start fallback native ringtone", fallbackErr);
                }
            }

            try {
                Vibrator vb = resolveVibrator();
                if (vb != null && vb.hasVibrator()) {
                    // Waveform timings in ms: no delay, buzz 450, pause 200, buzz 450, pause 700,
                    // making a 1800 ms cycle. Repeat index 0 loops it from the start until
                    // cancelled.
                    long[] pattern = { 0, 450, 200, 450, 700 };
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        vb.vibrate(VibrationEffect.createWaveform(pattern, 0));
                    } else {
                        vb.vibrate(pattern, 0);
                    }
                }
            } catch (Exception e) {
                Log.w("ChikitsaRinger", "Failed to start native vibration", e);
            }

            // After RING_DURATION_MS (45 s) the ring stops on its own, through the same path that
            // also stops CallRingtonePlayer.
            ringerAutoStopRunnable = this::stopCallRingtoneInternal;
            ringerHandler.postDelayed(ringerAutoStopRunnable, RING_DURATION_MS);
        });
    }

    public void stopCallRingtone() {
        // Posted to the UI thread because the JavaScript bridge calls this from a background
        // thread.
        runOnUiThread(this::stopCallRingtoneInternal);
    }

    private void stopCallRingtoneInternal() {
        // Stops both sources: the shared CallRingtonePlayer, then this activity's own ring.
        CallRingtonePlayer.stop(this);
        stopActivityRingtone();
    }

    /**
     * Can be called repeatedly: each field is nulled after cleanup, so a second call only cancels
     * vibration again. CallRingtonePlayer also calls it through the stopper registered in
     * onCreate.
     */
    private void stopActivityRingtone() {
        if (ringerAutoStopRunnable != null) {
            ringerHandler.removeCallbacks(ringerAutoStopRunnable);
            ringerAutoStopRunnable = null;
        }
        if (ringerVolumeStepRunnable != null) {
            ringerHandler.removeCallbacks(ringerVolumeStepRunnable);
            ringerVolumeStepRunnable = null;
        }
        if (activeRingtonePlayer != null) {
            try {
                // stop and release sit in separate try blocks, so the player is still released if
                // stop throws in a bad state.
                if (activeRingtonePlayer.isPlaying()) {
                    activeRingtonePlayer.stop();
                }
            } catch (Exception ignored) {
            }
            try {
                activeRingtonePlayer.release();
            } catch (Exception ignored) {
            }
            activeRingtonePlayer = null;
        }
        if (activeRingtone != null) {
            try {
                if (activeRingtone.isPlaying()) {
                    activeRingtone.stop();
                }
            } catch (Exception ignored) {
            }
            activeRingtone = null;
        }
        try {
            Vibrator vb = resolveVibrator();
            // Cancels any ongoing vibration from this app, including the looping call pattern.
            if (vb != null) vb.cancel();
        } catch (Exception ignored) {
        }
    }

    private boolean scheduleTestAlarm(int requestCode, int delaySeconds, String kind,
            String title, String body, String deeplink) {
        // Without notification permission nothing is scheduled and false is returned, since the
        // alarm's job is to post one.
        if (!IncomingCallNotifier.hasNotificationPermission(this)) {
            return false;
        }
        try {
            AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            if (am == null) return false;

            Intent alarm = new Intent(this, ScheduledTestReceiver.class);
            alarm.putExtra(ScheduledTestReceiver.EXTRA_KIND, kind);
            alarm.putExtra(ScheduledTestReceiver.EXTRA_TITLE, title);
            alarm.putExtra(ScheduledTestReceiver.EXTRA_BODY, body);
            alarm.putExtra(ScheduledTestReceiver.EXTRA_DEEPLINK, deeplink);

            int piFlag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            // The same request code and component give the same PendingIntent, so
            // FLAG_UPDATE_CURRENT replaces the extras of a pending test of that kind.
            PendingIntent pi = PendingIntent.getBroadcast(this, requestCode, alarm, piFlag);

            // The long multiply avoids int overflow for very large delays. For example, a delay of
            // 5 fires at now plus 5000 ms.
            long triggerAt = System.currentTimeMillis() + delaySeconds * 1000L;
            // RTC_WAKEUP with setAndAllowWhileIdle can fire during Doze, but the exact firing time
            // is not guaranteed.
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi);
            return true;
        } catch (Exception e) {
            Log.w("ChikitsaScheduler", "Failed to schedule test alarm", e);
            return false;
        }
    }

    // ── Native Payment Overlay ───────────────────────────────────────────────
    private void showNativePaymentDialog(String url, String invoiceId, String appointmentId) {
        try {
            // A full-screen dialog over the activity holds a toolbar, a progress bar and a
            // separate checkout WebView, stacked vertically.
            android.app.Dialog dialog = new android.app.Dialog(this,
                android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen);
            Window dialogWindow = dialog.getWindow();
            if (dialogWindow != null) {
                dialogWindow.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                dialogWindow.setStatusBarColor(Color.parseColor("#0F172A"));
            }

            LinearLayout rootLayout = new LinearLayout(this);
            rootLayout.setOrientation(LinearLayout.VERTICAL);
            rootLayout.setBackgroundColor(Color.WHITE);

            // Toolbar layout row
            LinearLayout toolbar = new LinearLayout(this);
            toolbar.setOrientation(LinearLayout.HORIZONTAL);
            toolbar.setBackgroundColor(Color.parseColor("#0F172A"));
            toolbar.setGravity(android.view.Gravity.CENTER_VERTICAL);
            // Converts dp to pixels with the display density, e.g. at density 2.75, 16 dp is 44 px
            // and 12 dp is 33 px.
            int pad = (int) (16 * getResources().getDisplayMetrics().density);
            int verticalPad = (int) (12 * getResources().getDisplayMetrics().density);
            toolbar.setPadding(pad, verticalPad, pad, verticalPad);

            // Title in toolbar
            TextView title = new TextView(this);
            title.setText("Secure Checkout • ChikitsaLink");
            title.setTextColor(Color.WHITE);
            title.setTextSize(14);
            title.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
            // Zero width with weight 1 makes the title take the free width, which pushes the close
            // button to the right edge.
            LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
            title.setLayoutParams(titleParams);
            toolbar.addView(title);

            // Close button
            TextView closeBtn = new TextView(this);
            closeBtn.setText("✕");
            closeBtn.setTextColor(Color.WHITE);
            closeBtn.setTextSize(18);
            closeBtn.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
            closeBtn.setPadding(pad / 2, 0, pad / 2, 0);
            toolbar.addView(closeBtn);

            rootLayout.addView(toolbar);

            // Thin progress bar
            ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
            LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, (int) (4 * getResources().getDisplayMetrics().density));
            progressBar.setLayoutParams(progressParams);
            progressBar.setIndeterminate(true);
            rootLayout.addView(progressBar);

            // WebView
            WebView webView = new WebView(this);
            LinearLayout.LayoutParams webParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f);
            webView.setLayoutParams(webParams);

            WebSettings settings = webView.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            settings.setDatabaseEnabled(true);
            settings.setUseWideViewPort(true);
            settings.setLoadWithOverviewMode(true);
            settings.setSupportMultipleWindows(false);

            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            // Third-party cookies must be enabled for each WebView; this affects only the checkout
            // WebView.
            cookieManager.setAcceptThirdPartyCookies(webView, true);

            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    // The progress bar shows while a page loads and hides once progress reaches
                    // 100.
                    if (newProgress >= 100) {
                        progressBar.setVisibility(View.GONE);
                    } else {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }
            });

            // Closing by hand reports status 'dismissed' with both IDs to the host page, if the
            // page has defined the callback.
            closeBtn.setOnClickListener(v -> {
                dialog.dismiss();
                if (getBridge() != null && getBridge().getWebView() != null) {
                    String dismissedScript =
                        "if (window.__onNativePaymentResult) { window.__onNativePaymentResult({ status: 'dismissed', " +
                        "appointmentId: '" + appointmentId + "', invoiceId: '" + invoiceId + "' }); }";
                    getBridge().getWebView().evaluateJavascript(dismissedScript, null);
                }
            });

            webView.setWebViewClient(new WebViewClient() {
                private boolean handleUrl(String targetUrl) {
                    if (targetUrl == null) return false;
                    // Lowercased so matching ignores case. The checks are substrings, so a match
                    // anywhere in the path or query counts.
                    String lowerUrl = targetUrl.toLowerCase();

                    // Success callback
                    if (lowerUrl.contains("/payment/callback") ||
                        lowerUrl.contains("status=completed") ||
                        lowerUrl.contains("status=paid")) {
                        // On a success URL the dialog closes and the host page gets 'completed'.
                        // Returning true stops the checkout WebView from loading that URL.
                        dialog.dismiss();
                        if (getBridge() != null && getBridge().getWebView() != null) {
                            String successScript =
                                "if (window.__onNativePaymentResult) { window.__onNativePaymentResult({ status: 'completed', " +
                                "appointmentId: '" + appointmentId + "', invoiceId: '" + invoiceId + "' }); }";
                            getBridge().getWebView().evaluateJavascript(successScript, null);
                        }
                        return true;
                    }

                    // Failure callback
                    if (lowerUrl.contains("/payment/cancelled") ||
                        lowerUrl.contains("status=cancelled") ||
                        lowerUrl.contains("status=canceled")) {
                        // Cancel URLs close the dialog the same way and report 'cancelled'.
                        dialog.dismiss();
                        if (getBridge() != null && getBridge().getWebView() != null) {
                            String cancelScript =
                                "if (window.__onNativePaymentResult) { window.__onNativePaymentResult({ status: 'cancelled', " +
                                "appointmentId: '" + appointmentId + "', invoiceId: '" + invoiceId + "' }); }";
                            getBridge().getWebView().evaluateJavascript(cancelScript, null);
                        }
                        return true;
                    }

                    // Handle mobile wallet deep-links (bkash://, nagad://, intent://, etc.)
                    if (lowerUrl.startsWith("bkash://") ||
                        lowerUrl.startsWith("nagad://") ||
                        lowerUrl.startsWith("upay://") ||
                        lowerUrl.startsWith("intent://")) {
                        // Wallet schemes are handed to another app through an ACTION_VIEW intent
                        // with the raw URI. If no app can take it, false lets the WebView try to
                        // load it.
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl));
                            startActivity(intent);
                            return true;
                        } catch (Exception e) {
                            Log.w("ChikitsaPayment", "Unable to open payment scheme: " + targetUrl, e);
                            return false;
                        }
                    }

                    // All other URLs load inside the checkout WebView.
                    return false;
                }

                // Both overloads use handleUrl: the request-based one on newer WebViews, the
                // string one on older ones.
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    return handleUrl(request.getUrl().toString());
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    return handleUrl(url);
                }
            });

            dialog.setOnKeyListener((dialogInterface, keyCode, keyEvent) -> {
                // Only ACTION_UP is handled, so one back press acts once; the matching ACTION_DOWN
                // returns false.
                if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_UP) {
                    // Back first walks the checkout's history. At its first page, back closes the
                    // dialog and reports 'dismissed'.
                    if (webView.canGoBack()) {
                        webView.goBack();
                        return true;
                    } else {
                        dialog.dismiss();
                        if (getBridge() != null && getBridge().getWebView() != null) {
                            String dismiss =
                                "if (window.__onNativePaymentResult) { window.__onNativePaymentResult({ status: 'dismissed', " +
                                "appointmentId: '" + appointmentId + "', invoiceId: '" + invoiceId + "' }); }";
                            getBridge().getWebView().evaluateJavascript(dismiss, null);
                        }
                        return true;
                    }
                }
                return false;
            });

            rootLayout.addView(webView);
            dialog.setContentView(rootLayout);

            webView.loadUrl(url);
            dialog.show();
        } catch (Exception e) {
            // Any failure while building the dialog is only logged, and the page receives no
            // payment result.
            Log.e("ChikitsaPayment", "Failed to launch native payment dialog", e);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart runs on every return to the foreground, so these objects are added again each
        // time. An object added under an existing name replaces the earlier one, and newly added
        // interfaces become visible to JavaScript only after the next page load.
        WebView webView = getBridge().getWebView();
        webView.addJavascriptInterface(new AndroidPdfDownloader(), "AndroidPdfDownloader");
        webView.addJavascriptInterface(new AndroidPaymentBridge(), "AndroidPaymentBridge");
        webView.addJavascriptInterface(new AndroidSystemBarsBridge(), "AndroidSystemBars");
        webView.addJavascriptInterface(new AndroidLocalNotifier(), "AndroidLocalNotifier");
        webView.addJavascriptInterface(new AndroidCallRinger(), "AndroidCallRinger");
        webView.addJavascriptInterface(new AndroidDevUpdater(), "AndroidDevUpdater");
        
        // Deliver any deep link carried by the launch intent to the web app.
        ringerHandler.postDelayed(() -> deliverLaunchDeeplink(getIntent()), 600);
        
        // Run one initial background update check for dev builds.
        if (!initialUpdateChecked && devSelfUpdater != null && devSelfUpdater.isEnabled()) {
            // Set before scheduling, so a quick second onStart cannot queue another check.
            initialUpdateChecked = true;
            ringerHandler.postDelayed(() -> {
                devSelfUpdater.checkForUpdatesAsync(false);
            }, 1800);
        }

        // Subclasses BridgeWebChromeClient so Capacitor's own chrome handling stays in place, and
        // overrides only onPermissionRequest.
        webView.setWebChromeClient(new BridgeWebChromeClient(getBridge()) {
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                runOnUiThread(() -> {
                    // If the Android permissions for the requested camera or microphone are
                    // already granted, every requested resource is granted at once. Otherwise the
                    // request is held until onRequestPermissionsResult.
                    ArrayList<String> required = requiredAndroidPermissionsFor(request);
                    if (!required.isEmpty()) {
                        pendingMediaPermissionRequest = request;
                        ActivityCompat.requestPermissions(
                            MainActivity.this,
                            required.toArray(new String[0]),
                            PERM_REQ_AV
                        );
                        return;
                    }
                    request.grant(request.getResources());
                });
            }
        });
    }

    @Override
    public void onDestroy() {
        if (inAppCallReceiver != null) {
            try {
                // Errors from unregistering, such as a receiver that is not registered, are
                // ignored so destruction continues.
                unregisterReceiver(inAppCallReceiver);
            } catch (Exception ignored) {
            }
            inAppCallReceiver = null;
        }
        // Called directly rather than posted, because onDestroy already runs on the main thread
        // and the activity is going away.
        stopCallRingtoneInternal();
        super.onDestroy();
    }

    /**
     * Maps WebView resources to the Android permissions still missing. For example, a request for
     * video and audio with CAMERA already granted returns only RECORD_AUDIO; other resource types
     * add nothing.
     */
    private ArrayList<String> requiredAndroidPermissionsFor(PermissionRequest request) {
        ArrayList<String> required = new ArrayList<>();

        for (String resource : request.getResources()) {
            if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource) &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                required.add(Manifest.permission.CAMERA);
            }
            if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource) &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {
                required.add(Manifest.permission.RECORD_AUDIO);
            }
        }

        return required;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERM_REQ_NOTIF) {
            // grantResults can be empty when the dialog is interrupted, and that case counts as
            // not granted.
            boolean granted = grantResults != null
                && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            // On a grant the page gets the same event onResume dispatches, so it can re-read the
            // permission state.
            if (granted && getBridge() != null && getBridge().getWebView() != null) {
                getBridge().getWebView().post(() -> {
                    if (getBridge() != null && getBridge().getWebView() != null) {
                        getBridge().getWebView().evaluateJavascript(
                            "window.dispatchEvent(new Event('chikitsalink-native-notif-granted'));",
                            null
                        );
                    }
                });
            }
            return;
        }
        // Results for other request codes, or with no held WebView request, are ignored.
        if (requestCode != PERM_REQ_AV || pendingMediaPermissionRequest == null) {
            return;
        }

        boolean allGranted = true;
        // The held request is granted only if every result is PERMISSION_GRANTED; a single denial
        // denies the whole WebView request.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
                break;
            }
        }

        PermissionRequest pending = pendingMediaPermissionRequest;
        // Cleared before grant or deny so a new WebView request can be held straight away.
        pendingMediaPermissionRequest = null;
        if (allGranted) {
            pending.grant(pending.getResources());
        } else {
            pending.deny();
        }
    }

    // Forward Google sign-in results to the SocialLogin plugin.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // super runs first so Capacitor's own result handling is not skipped.
        super.onActivityResult(requestCode, resultCode, data);

        // Only request codes in the half-open range from REQUEST_AUTHORIZE_GOOGLE_MIN up to, but
        // not including, MAX go to the SocialLogin plugin.
        if (requestCode < GoogleProvider.REQUEST_AUTHORIZE_GOOGLE_MIN ||
            requestCode >= GoogleProvider.REQUEST_AUTHORIZE_GOOGLE_MAX) {
            return;
        }

        // The plugin is found by its registered name; a missing handle or wrong instance type is
        // logged and the result dropped.
        PluginHandle handle = getBridge().getPlugin("SocialLogin");
        if (handle == null) {
            Log.i("ChikitsaGoogleLogin", "SocialLogin plugin handle is null");
            return;
        }

        Plugin plugin = handle.getInstance();
        if (!(plugin instanceof SocialLoginPlugin)) {
            Log.i("ChikitsaGoogleLogin", "SocialLogin plugin instance is invalid");
            return;
        }

        ((SocialLoginPlugin) plugin).handleGoogleLoginIntent(requestCode, data);
    }

    @Override
    public void IHaveModifiedTheMainActivityForTheUseWithSocialLoginPlugin() {
        // No-op marker required by the SocialLogin plugin.
    }
}
