package com.sollator.chikitsalink;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** Runs the app in its host, Robolectric, which plays the device and the WebView's threads. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptRecordingWebView.class, instrumentedPackages = "com.sollator.chikitsalink")
public abstract class HostTest {
    protected final Application app = RuntimeEnvironment.getApplication();
    /** The JavaScript interfaces MainActivity puts on the WebView. */
    static final String[] JS_INTERFACES = {"AndroidPdfDownloader", "AndroidPaymentBridge", "AndroidSystemBars",
            "AndroidLocalNotifier", "AndroidCallRinger", "AndroidDevUpdater"};
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void setUpDevice() {
        installWebView();
        ScriptRecordingWebView.scripts.clear();
    }

    /** The device's WebView package, which Capacitor checks before it loads the page. */
    static void installWebView() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "130.0.6723.102";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    }

    @After
    public void closeApp() {
        if (controller != null && !activity.isDestroyed()) controller.pause().stop().destroy();
        idle(0);
    }

    protected MainActivity launch(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        return activity;
    }

    protected WebView webView() {
        return activity.getBridge().getWebView();
    }

    protected static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected NotificationManager notifications() {
        return app.getSystemService(NotificationManager.class);
    }

    protected void grant(String... permissions) {
        shadowOf(app).grantPermissions(permissions);
    }

    /** Answers the activity's pending permission request as the system's permission screen does. */
    protected void answerPermissionRequest(int... results) {
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES",
                        shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
    }

    @SuppressWarnings("unchecked")
    protected <T> T jsInterface(String name) {
        return (T) shadowOf(webView()).getJavascriptInterface(name);
    }

    /** Calls a JavaScript interface method on the WebView's own thread, then lets the main thread run. */
    protected static <T> T onWebViewThread(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task, "JavaBridge").start();
        T result = task.get(10, TimeUnit.SECONDS);
        idle(0);
        return result;
    }

    /** Calls a method of a JavaScript interface on the WebView, as the page does. */
    protected Object callJs(String name, String method, Object... args) throws Exception {
        Object target = jsInterface(name);
        for (Method candidate : target.getClass().getMethods()) {
            if (candidate.getName().equals(method) && candidate.getParameterCount() == args.length) {
                candidate.setAccessible(true);
                return onWebViewThread(() -> candidate.invoke(target, args));
            }
        }
        throw new NoSuchMethodException(name + "." + method);
    }

    /** Calls a Capacitor plugin method as the page does, through the bridge's message handler. */
    protected void callPlugin(String pluginId, String methodName, String callbackId, String options) throws Exception {
        callJs("androidBridge", "postMessage", "{\"callbackId\":\"" + callbackId + "\",\"pluginId\":\""
                + pluginId + "\",\"methodName\":\"" + methodName + "\",\"options\":" + options + "}");
    }

    /** Waits for the first evaluated script holding every fragment given; the bridge answers from its own thread. */
    protected static String awaitScript(String... fragments) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            String found = script(fragments);
            if (found != null) return found;
            Thread.sleep(10);
            idle(0);
        }
        fail("no script with " + String.join(", ", fragments) + " in " + ScriptRecordingWebView.scripts);
        return null;
    }

    protected static String script(String... fragments) {
        next:
        for (String script : ScriptRecordingWebView.scripts) {
            for (String fragment : fragments) if (!script.contains(fragment)) continue next;
            return script;
        }
        return null;
    }

    /** The first view of the type under view, with the given text when one is given. */
    protected static <T extends View> T find(View view, Class<T> type, String text) {
        if (type.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString()))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
