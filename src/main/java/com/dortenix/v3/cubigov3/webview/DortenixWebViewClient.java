package com.dortenix.v3.cubigov3.webview;

import android.webkit.WebViewClient;

/**
 * Set on the WebView so that the portal's links load in it rather than in a browser.
 */
public class DortenixWebViewClient extends WebViewClient {
}
