/*
 * Robolectric tests of how the started app saves downloads. Data URLs are fed either to the
 * WebView's download listener or to the page bridge's getBase64FromBlobData. The test then looks
 * in the public Downloads folder for the decoded bytes, under a name prefix and extension that
 * depend on the type. The docx case also checks the view intent the app starts and reads the file
 * back through its content provider.
 */
package com.dortenix.v3.cubigov3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.webkit.DownloadListener;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private static final String SHEET = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
    private static final String DOCUMENT = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
    private MainActivity activity;
    private File downloads;

    @Before
    public void setUp() throws Exception {
        // Host.start points external storage at a temp directory, so Downloads resolves inside it.
        activity = Host.start().get();
        downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }

    private static String dataUrl(String type, byte[] content) {
        // NO_WRAP keeps the base64 payload free of line breaks, so the URL stays on one line.
        return "data:" + type + ";base64," + Base64.encodeToString(content, Base64.NO_WRAP);
    }

    /** The one file in Downloads whose name starts so, and its content. */
    private byte[] saved(String prefix, String suffix) throws Exception {
        // Matching by prefix and suffix lets the saved name carry any middle part, but exactly one
        // match is required.
        File[] files = downloads.listFiles((dir, name) -> name.startsWith(prefix) && name.endsWith(suffix));
        assertEquals(1, files.length);
        return Files.readAllBytes(files[0].toPath());
    }

    @Test
    public void pdfAndSheetDownloadsAreSaved() throws Exception {
        DownloadListener listener = shadowOf(activity.WebView()).getDownloadListener();
        byte[] pdf = "%PDF-1.4 report".getBytes(StandardCharsets.UTF_8);
        byte[] sheet = "PK sheet".getBytes(StandardCharsets.UTF_8);

        // Only the data URL, MIME type and length carry information; user agent and content
        // disposition are left empty.
        listener.onDownloadStart(dataUrl("application/pdf", pdf), "", "", "application/pdf", pdf.length);
        assertEquals("File downloaded", ShadowToast.getTextOfLatestToast());
        // Without the reset, a missing toast for the sheet would still pass on the PDF's earlier
        // toast.
        ShadowToast.reset();
        listener.onDownloadStart(dataUrl(SHEET, sheet), "", "", SHEET, sheet.length);
        assertEquals("File downloaded", ShadowToast.getTextOfLatestToast());
        // An office document that is not a sheet is not saved as one, and the app goes on.
        listener.onDownloadStart(dataUrl(DOCUMENT, sheet), "", "", DOCUMENT, sheet.length);

        // These checks run after all three calls, so the document's call must not have added a
        // second xlsx_ file.
        assertArrayEquals(pdf, saved("pdf_", ".pdf"));
        assertArrayEquals(sheet, saved("xlsx_", ".xlsx"));
    }

    @Test
    public void docxIsSavedAndOpened() throws Exception {
        byte[] docx = "PK docx".getBytes(StandardCharsets.UTF_8);
        // Calls the bridge method directly with a data URL instead of going through the download
        // listener.
        Host.bridge(activity).getBase64FromBlobData(dataUrl(DOCUMENT, docx));

        assertArrayEquals(docx, saved("docx_", ".docx"));
        // After saving, the app must start an ACTION_VIEW for the document's MIME type with read
        // permission granted.
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(DOCUMENT, view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = view.getData();
        // The Uri comes from the app's provider authority, and reading it through the content
        // resolver must give the same bytes.
        assertEquals(BuildConfig.APPLICATION_ID + ".provider", uri.getAuthority());
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(docx, in.readAllBytes());
        }
    }
}
