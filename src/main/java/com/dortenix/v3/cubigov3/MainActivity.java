/*
 * Hosts the portal web app in one WebView with native support. onCreate requests storage and
 * camera permissions, builds an OkHttp client and a Retrofit upload service on API_URL, then
 * configures the WebView, its download handling and the Android JavaScript bridge before loading a
 * deep link or BASE_URL. Token, region and captured image URI are shared state that other classes
 * set and read through the public accessors. SetRegion may replace the upload service after
 * creation, and chooser results come back through onActivityResult to the chrome client.
 */
package com.dortenix.v3.cubigov3;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.webkit.DownloadListener;
import android.webkit.PermissionRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.dortenix.v3.cubigov3.enums.BuildType;
import com.dortenix.v3.cubigov3.enums.DataCenter;
import com.dortenix.v3.cubigov3.javascriptinterface.DortenixJavascriptInterface;
import com.dortenix.v3.cubigov3.services.FileUploadService;
import com.dortenix.v3.cubigov3.services.MyFirebaseMessagingService;
import com.dortenix.v3.cubigov3.webview.DortenixWebChromeClient;
import com.dortenix.v3.cubigov3.webview.DortenixWebViewClient;
import com.orhanobut.logger.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class MainActivity extends AppCompatActivity {
    private static final int RC_EXTERNAL_STORAGE_AND_CAMERA = 123;

    private WebView webView;
    private DortenixWebChromeClient webChromeClient;
    private FileUploadService fileUploadService;
    private Retrofit retrofit;
    private OkHttpClient client;
    private String token;
    private String region;

    /**
     * Written by the uploader just before the chooser launches and read back in its result
     * handler, because the camera result arrives in a later callback and may carry no URI.
     */
    public Uri capturedImageURI = null;

    public Uri getCapturedImageURI() {
        return capturedImageURI;
    }

    public void setCapturedImageURI(Uri capturedImageURI) {
        this.capturedImageURI = capturedImageURI;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Null when the launching intent has no deepLink extra; it is checked against BASE_URL
        // further down before anything is loaded.
        String deepLink = getIntent().getStringExtra("deepLink");
        Logger.d("onCreate: " + deepLink);
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        //----- permissions -----
        checkPermissions();

        //----- retrofit -----
        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
        httpLoggingInterceptor.level(HttpLoggingInterceptor.Level.BODY);
        // keep the bearer token out of the logs
        httpLoggingInterceptor.redactHeader("Authorization");
        // Writes may take up to 60 seconds, while connecting and reading stop after 20; SetRegion
        // reuses this same client when it rebuilds Retrofit.
        client = new OkHttpClient().newBuilder()
                .addInterceptor(httpLoggingInterceptor)
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build();
        // Always starts on API_URL whatever the region; SetRegion swaps in a new Retrofit and
        // service later.
        retrofit = new Retrofit.Builder()
                .baseUrl(BuildConfig.API_URL)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        fileUploadService = retrofit.create(FileUploadService.class);


        //----- webview -----
        setContentView(R.layout.activity_main);

        webView = findViewById(R.id.activity_main_webview);
        webView.setWebViewClient(new DortenixWebViewClient());
        // A throwaway WebView supplies the stock user agent, so the page sees the normal agent
        // text with the isWebView suffix appended.
        WebView webViewForUserAgent = new WebView(this);
        String defaultAgent = webViewForUserAgent.getSettings().getUserAgentString();
        webView.getSettings().setUserAgentString(defaultAgent + " isWebView");
        // Anonymous subclass so that page permission requests are answered here; below API 23 the
        // request is neither granted nor denied.
        webChromeClient = new DortenixWebChromeClient(this) {
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // grant every resource the page asks for
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    request.grant(request.getResources());
                }
            }
        };
        webView.setWebChromeClient(webChromeClient);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // Lets page media start playing without a user tap.
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        // Handles only data URLs whose text contains the PDF or XLSX MIME type: the Base64 payload
        // after the marker is decoded and written to a new file in the public Downloads folder,
        // and any other URL is ignored.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimeType,
                                        long contentLength) {
                Logger.d("ondownloadstared " + url);
                if (url.contains("application/pdf")) {
                    Logger.d("download Pdf");

                    // The millisecond timestamp keeps names distinct, e.g. pdf_1700000000000.pdf,
                    // and the stream opens in overwrite mode.
                    String fileName = "pdf_" + System.currentTimeMillis() + ".pdf";
                    File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName);
                    // Everything after the first pdf;base64, marker is taken as the payload.
                    byte[] pdfAsBytes = Base64.decode(url.split("pdf;base64,")[1], Base64.DEFAULT);
                    try (FileOutputStream os = new FileOutputStream(file, false)) {
                        os.write(pdfAsBytes);
                        os.flush();
                        Toast.makeText(MyApplication.getContext(), "File downloaded", Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Log.v("TAG_DECODING", "decoded pdf file");

                } else if (url.contains("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")) {
                    Logger.d("download excel");
                    String fileName = "xlsx_" + System.currentTimeMillis() + ".xlsx";
                    File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName);
                    byte[] xlsxAsBytes = Base64.decode(url.split("sheet;base64,")[1], Base64.DEFAULT);
                    try (FileOutputStream os = new FileOutputStream(file, false)) {
                        os.write(xlsxAsBytes);
                        os.flush();
                        Toast.makeText(MyApplication.getContext(), "File downloaded", Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Log.v("TAG_DECODING", "decoded pdf file");
                }
            }
        });
        // Exposes the bridge object to page scripts under the global name Android.
        webView.addJavascriptInterface(new DortenixJavascriptInterface(this), "Android");
        // Only links whose scheme, host and port match BASE_URL are loaded; an empty extra or any
        // other link falls back to the portal home page.
        if (TextUtils.isEmpty(deepLink) || !isPortalUrl(deepLink)) {
            webView.loadUrl(BuildConfig.BASE_URL);
            Logger.d("Loading base url " + BuildConfig.BASE_URL);
        } else {
            webView.loadUrl(deepLink);
            Logger.d("Loading deeplink " + deepLink);
        }
    }

    @Override
    public void onBackPressed() {
        // Back walks the WebView history first and leaves the activity only when there is no page
        // to return to.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    //when intent from gallery pick or camera is returned
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 2888 is the request code FileUploaderNormal passes to startActivityForResult, so only
        // chooser results reach the chrome client and other codes are dropped.
        if (requestCode == 2888) {
            webChromeClient.HandleActivityResult(requestCode, resultCode, data);
        }
    }

    @AfterPermissionGranted(RC_EXTERNAL_STORAGE_AND_CAMERA)
    private void checkPermissions() {
        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
        // Asks only when at least one permission is missing; once all are granted, EasyPermissions
        // calls this method again through the annotation, and then it does nothing.
        if (!EasyPermissions.hasPermissions(this, permissions)) {
            EasyPermissions.requestPermissions(this, getString(R.string.permission_dialog_body), RC_EXTERNAL_STORAGE_AND_CAMERA, permissions);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String deepLink = intent.getStringExtra("deepLink");
        Logger.d("newIntent:" + deepLink);
        // Unlike onCreate there is no fallback: a missing or foreign link leaves the current page
        // in place.
        if (!TextUtils.isEmpty(deepLink) && isPortalUrl(deepLink)) {
            webView.loadUrl(deepLink);
        }
    }

    private static boolean isPortalUrl(String url) {
        Uri base = Uri.parse(BuildConfig.BASE_URL);
        Uri target = Uri.parse(url);
        return base.getScheme() != null && base.getScheme().equalsIgnoreCase(target.getScheme())
                && base.getHost() != null && base.getHost().equalsIgnoreCase(target.getHost())
                && base.getPort() == target.getPort();
    }

    @Override
    protected void onResume() {
        // Returning to the app clears every posted notification, resets the badge count and stops
        // the notification player; any exception is swallowed so resume still reaches super.
        try {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.cancelAll();
            }
            MyFirebaseMessagingService.setBadgeCounter(0);
            MyFirebaseMessagingService.stopMediaPlayer();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onResume();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Forward results to EasyPermissions
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    //public accessors
    public WebView WebView() {
        return webView;
    }

    /**
     * SetRegion may replace this service, so callers read it on every use instead of keeping a
     * copy.
     */
    public FileUploadService FileUploadService() {
        return fileUploadService;
    }

    /**
     * Null until SetToken is called; the uploader concatenates it into a Bearer header.
     */
    public String GetToken() {
        return token;
    }

    public void SetToken(String value) {
        token = value;
    }

    public String GetRegion() {
        return region;
    }

    public void SetRegion(String value) {
        // A null region becomes US. For build types ending in uat or release, such as
        // compassrelease or amicauat, Retrofit is rebuilt on the shared client: a region equal to
        // EU in any case, e.g. eu, selects API_URL_EU, and anything else selects API_URL. Other
        // build types such as dev or acc keep the onCreate service and ignore the region.
        region = (value == null) ? DataCenter.US.name() : value;
        if(BuildConfig.BUILD_TYPE.endsWith(BuildType.uat.name()) || BuildConfig.BUILD_TYPE.endsWith(BuildType.release.name())) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(region.equalsIgnoreCase(DataCenter.EU.name()) ? BuildConfig.API_URL_EU : BuildConfig.API_URL)
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
            fileUploadService = retrofit.create(FileUploadService.class);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }
}
