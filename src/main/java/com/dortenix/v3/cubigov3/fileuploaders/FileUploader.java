/*
 * Base type for uploaders that pairs activity result handling with an openFileChooser entry point
 * taking a callback and accepted type.
 */
package com.dortenix.v3.cubigov3.fileuploaders;

import android.net.Uri;
import android.webkit.ValueCallback;

import com.dortenix.v3.cubigov3.interfaces.ActivityResultHandler;

public abstract class FileUploader implements ActivityResultHandler {
    public abstract void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType);
}
