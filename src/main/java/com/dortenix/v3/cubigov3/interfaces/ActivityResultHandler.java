/*
 * Callback contract for forwarding onActivityResult data to helper objects.
 */
package com.dortenix.v3.cubigov3.interfaces;

import android.content.Intent;

public interface ActivityResultHandler {
    void HandleActivityResult(int requestCode, int resultCode, Intent data);
}
