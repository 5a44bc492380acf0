/*
 * Robolectric tests of how MainActivity launches. The WebView loads BuildConfig.BASE_URL with
 * JavaScript, DOM storage, an isWebView user-agent suffix and an Android bridge, and the activity
 * asks for storage and camera permissions in portrait. A deepLink extra, given at launch or
 * through a new intent, is loaded only when it lies under BASE_URL. Back navigation walks the
 * WebView history before finishing.
 */
package com.dortenix.v3.cubigov3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.webkit.WebView;

import com.dortenix.stubs.AndroidHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        // Unlike Host.start, no providers are installed, and each test builds its activity through
        // launch.
        AndroidHost.backend();
    }

    private static ActivityController<MainActivity> launch(String deepLink) {
        // A null extra stands for a plain start without a deep link.
        Intent intent = new Intent().putExtra("deepLink", deepLink);
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    private static String loaded(MainActivity activity) {
        return shadowOf(activity.WebView()).getLastLoadedUrl();
    }

    @Test
    public void startOpensThePortal() {
        MainActivity activity = launch(null).get();
        WebView webView = activity.WebView();

        assertEquals(BuildConfig.BASE_URL, loaded(activity));
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertTrue(webView.getSettings().getUserAgentString().endsWith(" isWebView"));
        assertNotNull(shadowOf(webView).getJavascriptInterface("Android"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .containsAll(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)));
    }

    @Test
    public void deepLinkOpensOnlyPortalPages() {
        String page = BuildConfig.BASE_URL + "news/5";
        assertEquals(page, loaded(launch(page).get()));
        // Both a foreign host and an empty string fall back to BASE_URL.
        assertEquals(BuildConfig.BASE_URL, loaded(launch("https://elsewhere.example/news/5").get()));
        assertEquals(BuildConfig.BASE_URL, loaded(launch("").get()));

        ActivityController<MainActivity> controller = launch(null);
        // onNewIntent follows the same rule: a foreign link reloads BASE_URL, while a portal link
        // loads as given.
        controller.newIntent(new Intent().putExtra("deepLink", "https://elsewhere.example/"));
        assertEquals(BuildConfig.BASE_URL, loaded(controller.get()));
        controller.newIntent(new Intent().putExtra("deepLink", page));
        assertEquals(page, loaded(controller.get()));
    }

    @Test
    public void backGoesBackInHistoryThenLeaves() {
        MainActivity activity = launch(null).get();
        // Two history entries give the shadow WebView one page to go back to.
        shadowOf(activity.WebView()).pushEntryToHistory(BuildConfig.BASE_URL);
        shadowOf(activity.WebView()).pushEntryToHistory(BuildConfig.BASE_URL + "news/5");

        // The first press goes back once and keeps the activity open; with history at its start,
        // the second press finishes it.
        activity.onBackPressed();
        assertEquals(1, shadowOf(activity.WebView()).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
