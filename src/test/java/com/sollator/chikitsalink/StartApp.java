package com.sollator.chikitsalink;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host, as the README says: Robolectric plays the device. Not a test; it
 * asserts nothing. -Durl=... launches with a VIEW intent on that deep link or URL.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptRecordingWebView.class)
public class StartApp {

    @Test
    public void start() {
        HostTest.installWebView();

        Intent launch = new Intent(Intent.ACTION_MAIN);
        String url = System.getProperty("url", "");
        if (!url.isEmpty()) launch = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        HostTest.idle(3000);

        WebView webView = activity.getBridge().getWebView();
        ShadowWebView web = shadowOf(webView);
        System.out.println("Loaded page: " + web.getLastLoadedUrl());
        for (String name : HostTest.JS_INTERFACES) {
            if (web.getJavascriptInterface(name) != null) System.out.println("JavaScript interface: " + name);
        }
        for (String script : ScriptRecordingWebView.scripts) System.out.println("Evaluated: " + script);
    }
}
