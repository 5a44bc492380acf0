/*
 * The host's part under Robolectric, for the tests and the start example: what Android does at
 * process start (install the manifest's content providers; Robolectric installs none) and the
 * backend stand-in that BuildConfig's API URLs are pointed at.
 */
package com.dortenix.stubs;

import android.content.ContentProvider;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class AndroidHost {
    private static BackendStub backend;
    private static Path storage;

    /** The backend stand-in, started once; the app's API URLs point at its data centers. */
    public static BackendStub backend() throws IOException {
        if (backend == null) {
            backend = new BackendStub();
            System.setProperty("API_URL", backend.url("US"));
            System.setProperty("API_URL_EU", backend.url("EU"));
        }
        return backend;
    }

    @SuppressWarnings("unchecked")
    public static void installProviders() throws Exception {
        // As on a device, the public folders (Downloads, Pictures) lie in external storage, which
        // stays where it is for the process (FileProvider keeps its roots).
        if (storage == null) {
            storage = Files.createTempDirectory("external-storage");
        }
        ShadowEnvironment.setExternalStorageDirectory(storage);
        ShadowEnvironment.setExternalStoragePublicDirectory(storage);
        Context app = RuntimeEnvironment.getApplication();
        for (ProviderInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            // Providers are created here after the Application's onCreate has already run, whereas
            // Android creates a process's manifest providers before Application.onCreate.
            Robolectric.buildContentProvider((Class<ContentProvider>) Class.forName(info.name)).create(info);
        }
    }
}
