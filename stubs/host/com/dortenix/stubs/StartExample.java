/*
 * The start example, not one of the tests. Robolectric is the app's host here, so this does the
 * host's part and no more: it starts the backend stand-in, installs the manifest's content
 * providers as Android does at process start, launches MainActivity (with a "deepLink" extra when
 * one is given) and prints the URL its WebView loaded.
 */
package com.dortenix.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dortenix.v3.cubigov3.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartExample {

    public static void main(String[] args) {
        if (args.length > 0) {
            System.setProperty("start.deepLink", args[0]);
        }
        // Robolectric runs an app only inside its JUnit runner.
        Result result = JUnitCore.runClasses(StartExample.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        BackendStub backend = AndroidHost.backend();
        AndroidHost.installProviders();
        // Unlike a start from Android's launcher, this Intent has no ACTION_MAIN or
        // CATEGORY_LAUNCHER, and without an argument it still holds a "deepLink" key mapped to
        // null, so hasExtra("deepLink") is true.
        Intent launch = new Intent().putExtra("deepLink", System.getProperty("start.deepLink"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        System.out.println("Backend stand-in: " + backend.url("US") + " and " + backend.url("EU"));
        System.out.println("MainActivity's WebView loaded: " + shadowOf(activity.WebView()).getLastLoadedUrl());
        backend.stop();
    }
}
