package com.dortenix.v3.cubigov3;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dortenix.stubs.BackendStub;
import com.google.firebase.provider.FirebaseInitProvider;

import org.robolectric.Robolectric;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/** What the tests need of the host: the backend stand-in, the providers Android installs, time. */
class Host {
    private static BackendStub backend;

    /** The backend stand-in, started once; BuildConfig's API URLs point at it. */
    static BackendStub backend() throws IOException {
        if (backend == null) {
            backend = new BackendStub();
            System.setProperty("API_URL", backend.url("US"));
            System.setProperty("API_URL_EU", backend.url("EU"));
        }
        return backend;
    }

    /** As Android does at process start (Robolectric installs no providers). */
    static void installProviders() {
        Robolectric.setupContentProvider(FirebaseInitProvider.class, BuildConfig.APPLICATION_ID + ".firebaseinitprovider");
    }

    /** A private field of the app's, as a test reads it. */
    static Object field(Object owner, String name) throws ReflectiveOperationException {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Runs the main looper until done holds, as callbacks from other threads arrive. */
    static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /** Lets answers that change nothing arrive, then runs them. */
    static void settle() throws InterruptedException {
        long end = System.currentTimeMillis() + 1000;
        await(() -> System.currentTimeMillis() > end);
    }
}
