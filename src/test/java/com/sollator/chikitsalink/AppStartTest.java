/*
 * Launches MainActivity under Robolectric and checks what a cold start sets up: the local start
 * page, the bridge's plugins, the notification channels and the page's JavaScript interfaces. It
 * also checks that the notification permission prompt is delayed and asked only once per build,
 * and that window insets become padding on the content view.
 */
package com.sollator.chikitsalink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

/** The app starts in its host. */
public class AppStartTest extends HostTest {

    @Test
    public void startCreatesTheBridgeChannelsInterfacesAndAsksForNotifications() {
        launch(new Intent(Intent.ACTION_MAIN));

        // The bridge's first load is the local origin, not a remote page.
        assertEquals("https://localhost", shadowOf(webView()).getLastLoadedUrl());
        for (String plugin : new String[] {"ChikitsaPip", "PushNotifications", "SocialLogin"}) {
            assertNotNull(plugin, activity.getBridge().getPlugin(plugin));
        }
        NotificationManager nm = notifications();
        for (String channel : new String[] {"default", "default_high", "calls_v3", "calls_ring_v4", "downloads"}) {
            assertNotNull(channel, nm.getNotificationChannel(channel));
        }
        for (String name : JS_INTERFACES) {
            assertNotNull(name, jsInterface(name));
        }

        ShadowActivity shadow = shadowOf(activity);
        // The prompt is delayed. Nothing has been asked 900 ms after launch, and by 1000 ms only
        // the notification permission has been requested.
        idle(900);
        assertNull(shadow.getLastRequestedPermission());
        idle(100);
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS},
                shadow.getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void notificationRequestIsNotRepeatedOnTheSameBuildWithoutRationale() {
        launch(new Intent(Intent.ACTION_MAIN));
        idle(1000);
        assertNotNull(shadowOf(activity).getLastRequestedPermission());
        // Destroying and relaunching within one test keeps stored state. The second start on the
        // same build therefore finds the earlier request and, with no rationale to show, does not
        // ask again.
        controller.pause().stop().destroy();

        launch(new Intent(Intent.ACTION_MAIN));
        idle(1000);
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void contentIsPaddedByStatusBarAtTopAndNavigationBarAtBottom() {
        launch(new Intent(Intent.ACTION_MAIN));
        View content = activity.findViewById(android.R.id.content);
        // The cutout (top 55) is taller than the status bar (top 40), and the asserted top padding
        // is 55, so the larger of the two wins. The navigation bar alone supplies left 5, right 7
        // and bottom 30.
        WindowInsetsCompat insets = new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.statusBars(), Insets.of(0, 40, 0, 0))
                .setInsets(WindowInsetsCompat.Type.navigationBars(), Insets.of(5, 0, 7, 30))
                .setInsets(WindowInsetsCompat.Type.displayCutout(), Insets.of(0, 55, 0, 0))
                .build();
        ViewCompat.dispatchApplyWindowInsets(content, insets);
        assertEquals(5, content.getPaddingLeft());
        assertEquals(55, content.getPaddingTop());
        assertEquals(7, content.getPaddingRight());
        assertEquals(30, content.getPaddingBottom());
    }
}
