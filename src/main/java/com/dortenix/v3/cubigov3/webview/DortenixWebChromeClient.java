/*
 * Owns one file uploader, built from the activity at construction, and forwards every activity
 * result to it unchanged. Its WebChromeClient side adds no overrides of its own, so only result
 * delivery passes through here.
 */
package com.dortenix.v3.cubigov3.webview;

import android.content.Intent;
import android.webkit.WebChromeClient;

import com.dortenix.v3.cubigov3.MainActivity;
import com.dortenix.v3.cubigov3.fileuploaders.FileUploader;
import com.dortenix.v3.cubigov3.fileuploaders.FileUploaderNormal;
import com.dortenix.v3.cubigov3.interfaces.ActivityResultHandler;

/**
 * Receives the file chooser's result from MainActivity and hands it to its uploader.
 */
public class DortenixWebChromeClient extends WebChromeClient implements ActivityResultHandler {
    private FileUploader fileUploader;

    public DortenixWebChromeClient(MainActivity activity) {
        fileUploader = new FileUploaderNormal(activity);
    }

    @Override
    public void HandleActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes are not checked here; any filtering of results is left to the uploader.
        fileUploader.HandleActivityResult(requestCode, resultCode, data);
    }
}
