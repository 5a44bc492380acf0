/*
 * Test helpers shared by the Robolectric tests: starting the app as a device would, reaching the
 * page bridge and private fields, and waiting on the main looper for work done on other threads.
 */
package com.dortenix.v3.cubigov3;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dortenix.stubs.AndroidHost;
import com.dortenix.v3.cubigov3.javascriptinterface.DortenixJavascriptInterface;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

class Host {
    /** The app as the host starts it: backend stand-in up, providers installed, MainActivity launched. */
    static ActivityController<MainActivity> start() throws Exception {
        AndroidHost.backend();
        AndroidHost.installProviders();
        // setup() runs create, start, postCreate, resume and visible, so the WebView is ready when
        // this returns.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** The bridge the page calls as "Android". */
    static DortenixJavascriptInterface bridge(MainActivity activity) {
        // Gives null if nothing is registered under that name; the cast holds only for a
        // DortenixJavascriptInterface.
        return (DortenixJavascriptInterface) shadowOf(activity.WebView()).getJavascriptInterface("Android");
    }

    /** A private field of the app's, as a test reads it. */
    static Object field(Object owner, String name) throws ReflectiveOperationException {
        // getDeclaredField sees only the runtime class's own fields, not inherited ones.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Runs the main looper until done holds, as callbacks from other threads arrive. */
    static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            // Each round first runs every queued main-looper task, so callbacks posted from worker
            // threads execute before done is tested.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            // Fails the test after about 10 seconds instead of hanging.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /** Lets answers that change nothing arrive, then runs them. */
    static void settle() throws InterruptedException {
        long end = System.currentTimeMillis() + 1000;
        // Waits a full second with the looper pumped, so late answers run before the test checks
        // that nothing changed.
        await(() -> System.currentTimeMillis() > end);
    }
}
