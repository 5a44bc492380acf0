/*
 * Robolectric tests of file upload from the page. The bridge's fileUpload stores a community id
 * and starts a chooser for a result. The test answers with a picked document or a camera picture,
 * and the app posts the file to BackendStub. It then publishes the result to the page through
 * amplify.publish in evaluated JavaScript. Oversized files, a backend error or a cancelled pick
 * show a toast instead. Every test logs in first, so uploads carry the user's bearer token.
 */
package com.dortenix.v3.cubigov3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.dortenix.stubs.AndroidHost;
import com.dortenix.stubs.BackendStub;
import com.dortenix.v3.cubigov3.javascriptinterface.DortenixJavascriptInterface;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.orhanobut.hawk.Hawk;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    private static final String AUTHORITY = BuildConfig.APPLICATION_ID + ".provider";
    private BackendStub backend;
    private MainActivity activity;
    private DortenixJavascriptInterface bridge;

    @Before
    public void setUp() throws Exception {
        activity = Host.start().get();
        backend = AndroidHost.backend();
        bridge = Host.bridge(activity);
        bridge.setToken("user-us");
    }

    /** The page asks for an upload; the chooser the activity started. */
    private Intent openChooser() {
        bridge.fileUpload("community-1");
        assertEquals("community-1", Hawk.get("communityId"));
        // The record also keeps the request code, which receiveResult later uses to route the
        // answer back to the activity.
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    /** A picked document: a PDF in Downloads, handed over as content:// by the app's provider. */
    private Uri document(int size) throws Exception {
        File pdf = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "report.pdf");
        // The content is all zeros; only its size matters for the limits.
        Files.write(pdf.toPath(), new byte[size]);
        // A content Uri from the app's own provider, so the app cannot read it as a plain path.
        return FileProvider.getUriForFile(activity, AUTHORITY, pdf);
    }

    /** The camera writes the image where the chooser's capture intent asks, and returns no data. */
    private static byte[] takePicture(Intent chooser, int size) throws Exception {
        // The camera intent is the chooser's first initial intent. The path of its EXTRA_OUTPUT
        // Uri is written as a local file, which holds for a file Uri.
        Intent capture = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        byte[] image = new byte[size];
        // One nonzero byte lets assertArrayEquals tell the picture apart from any zero-filled
        // buffer of the same size.
        image[0] = 42;
        Files.write(new File(output.getPath()).toPath(), image);
        return image;
    }

    private String deliver(Intent chooser, int resultCode, Intent data) throws InterruptedException {
        // Both the last script and the toast count are taken before the result, so either a new
        // publish or a new toast ends the wait.
        int toasts = ShadowToast.shownToastCount();
        String js = shadowOf(activity.WebView()).getLastEvaluatedJavascript();
        shadowOf(activity).receiveResult(chooser, resultCode, data);
        // != compares references, so any later evaluation counts as new, even one with equal text.
        Host.await(() -> shadowOf(activity.WebView()).getLastEvaluatedJavascript() != js || ShadowToast.shownToastCount() > toasts);
        // Null means no toast was shown, so the upload ended in a publish.
        return ShadowToast.shownToastCount() > toasts ? ShadowToast.getTextOfLatestToast() : null;
    }

    private JsonObject published(String event) {
        String js = shadowOf(activity.WebView()).getLastEvaluatedJavascript();
        String prefix = "javascript:amplify.publish('" + event + "',";
        // The script must be exactly amplify.publish('event', json), and the JSON between the
        // prefix and the closing parenthesis is parsed.
        assertTrue(js, js.startsWith(prefix) && js.endsWith(")"));
        return JsonParser.parseString(js.substring(prefix.length(), js.length() - 1)).getAsJsonObject();
    }

    @Test
    public void documentsAndPicturesAreUploadedAndPublished() throws Exception {
        Intent chooser = openChooser();
        // The chooser wraps a GET_CONTENT intent for documents in EXTRA_INTENT, with the camera as
        // its initial intent.
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        deliver(chooser, Activity.RESULT_OK, new Intent().setData(document(1000)));
        assertTrue(backend.requests.contains("US POST Resources/UploadFile Bearer user-us"));
        JsonObject file = published("fileUploadSuccess");
        assertEquals("report.pdf", file.get("name").getAsString());
        assertEquals("report.pdf", file.get("fileName").getAsString());
        assertEquals("application/pdf", file.get("type").getAsString());
        assertEquals("community-1", file.get("communityUuid").getAsString());
        // BackendStub keeps uploaded bytes under the uuid it returned; 1000 bytes went in.
        assertEquals(1000, backend.kept.get(file.get("uuid").getAsString()).length);

        chooser = openChooser();
        byte[] image = takePicture(chooser, 2000);
        // Null data: the app reads the capture from the file named in EXTRA_OUTPUT.
        deliver(chooser, Activity.RESULT_OK, null);
        assertTrue(backend.requests.contains("US POST Resources/UploadImage Bearer user-us"));
        JsonObject picture = published("imageUploadSuccess");
        assertEquals("image/jpeg", picture.get("type").getAsString());
        assertArrayEquals(image, backend.kept.get(picture.get("uuid").getAsString()));
    }

    @Test
    public void failedUploadsShowTheirMessage() throws Exception {
        // A document of 5_000_001 bytes fails with a message naming 5 MB; below, a picture of
        // 2_500_001 bytes fails with one naming 2.5 MB.
        assertTrue(deliver(openChooser(), Activity.RESULT_OK, new Intent().setData(document(5_000_001))).contains(" 5 MB"));

        Intent chooser = openChooser();
        takePicture(chooser, 2_500_001);
        assertTrue(deliver(chooser, Activity.RESULT_OK, null).contains(" 2.5 MB"));

        // With an unknown token, the upload fails with the app's default server error text.
        bridge.setToken("unknown");
        assertEquals(activity.getString(R.string.server_error_default),
                deliver(openChooser(), Activity.RESULT_OK, new Intent().setData(document(10))));

        // A cancelled chooser publishes nothing and shows No File Uploaded.
        assertEquals("No File Uploaded", deliver(openChooser(), Activity.RESULT_CANCELED, null));
    }
}
