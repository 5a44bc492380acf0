/*
 * Bridges the web client running in the app's WebView to native features. JavaScript calls set the
 * session token, open a file chooser and hand over base64 document data. A non-empty token starts
 * a one-time chain of two authorized requests, providers then channels. Their results are stored
 * in Hawk, where PubNubService reads them once it is started. An empty token counts as logout: the
 * service is asked to stop, WebView cache, history and cookies are cleared, the web client
 * reloads, and the one-time chain is re-armed.
 */
package com.dortenix.v3.cubigov3.javascriptinterface;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;

import androidx.core.content.FileProvider;

import com.dortenix.v3.cubigov3.MainActivity;
import com.dortenix.v3.cubigov3.MyApplication;
import com.dortenix.v3.cubigov3.fileuploaders.FileUploader;
import com.dortenix.v3.cubigov3.fileuploaders.FileUploaderNormal;
import com.dortenix.v3.cubigov3.interfaces.ActivityResultHandler;
import com.dortenix.v3.cubigov3.services.PubNubService;
import com.dortenix.v3.cubigov3.tools.Actions;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.orhanobut.hawk.Hawk;
import com.orhanobut.logger.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DortenixJavascriptInterface implements ActivityResultHandler {

    private MainActivity activity;
    /**
     * Set once the provider/channel chain has been started for the current login and cleared on
     * logout, so repeated non-empty tokens neither refetch nor restart the service.
     */
    private boolean started = false;
    /**
     * Created in the constructor, it both opens the chooser and receives its activity result, so
     * one instance sees both halves of the flow.
     */
    private FileUploader fileUploader;

    public DortenixJavascriptInterface(MainActivity main) {
        activity = main;
        fileUploader = new FileUploaderNormal(activity);
    }

    /**
     * JavaScript calls arrive on a WebView background thread, which is why WebView work below is
     * posted rather than done directly. A null token throws at equals after SetToken has run, and
     * the catch only prints it.
     */
    @JavascriptInterface
    public void setToken(String token) {
        try {
            activity.SetToken(token);
            if (token.equals("")) {
                //if logged out stop the service
                PubNubService.enqueueWork(activity.getApplicationContext(), new Intent(activity.getApplicationContext(), PubNubService.class).setAction("STOP"));
                // Stopping takes two steps: the STOP work item removes push registrations and
                // tears down the client inside the service, and stopService ends the started
                // instance.
                Intent serviceIntent = new Intent(activity.getApplicationContext(), PubNubService.class);
                activity.stopService(serviceIntent);
                resetWebview();
                started = false;
            } else if (!started) {
                //get providers only one time
                getProvider();
                started = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The community ID is written to Hawk before the chooser opens, so it is already stored when
     * the result comes back through HandleActivityResult.
     */
    @JavascriptInterface
    public void fileUpload(String communityID){
        Actions.LOG_DEBUG("DortenixFileUpload Called");
        Hawk.put("communityId", communityID);
        DortenixFileUpload();
    }

    /**
     * Same flow as setToken, except that a non-empty token also records the data center region, on
     * every call rather than only the first.
     */
    @JavascriptInterface
    public void setTokenAndRegion(String token, String region) {
        try {
            activity.SetToken(token);
            if (token.equals("")) {
                //if logged out stop the service
                PubNubService.enqueueWork(activity.getApplicationContext(), new Intent(activity.getApplicationContext(), PubNubService.class).setAction("STOP"));
                Intent serviceIntent = new Intent(activity.getApplicationContext(), PubNubService.class);
                activity.stopService(serviceIntent);
                resetWebview();
                started = false;
            } else {
                Actions.LOG_DEBUG("Data Center Region: " + region);
                activity.SetRegion(region);
                if (!started) {
                    //get providers only one time
                    getProvider();
                    started = true;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the first array element is used. An empty or null body, or a non-200 code, ends the
     * chain with nothing stored while started stays true, so no retry happens before the next
     * logout.
     */
    private void getProvider() {
        activity.FileUploadService().getProviders("Bearer " + activity.GetToken()).enqueue(new Callback<JsonArray>() {
            @Override
            public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    JsonArray body = response.body();
                    if (body != null && body.size() > 0) {
                        JsonElement providerID = body.get(0);
                        // JsonElement.toString gives the JSON text, so a string element p1 comes
                        // out wrapped in quotes, and stripping them yields p1.
                        String providerIdStr = providerID.toString().replace("\"", "");
                        Logger.d("received provider: " + providerIdStr);

                        Hawk.put("providerID", providerIdStr);
                        getChannels(providerIdStr);
                    }
                } else {
                    Logger.d("getProviders failed! response.code() " + response.code());
                }
            }

            @Override
            public void onFailure(Call<JsonArray> call, Throwable t) {
                // t.getMessage() contains the error message
                Logger.d("getProviders failed! " + t.getMessage());
                t.printStackTrace();
            }
        });
    }

    /**
     * Each channel is stored twice, plain and with a ".*" suffix, e.g. c1 and c2 give [c1, c1.*,
     * c2, c2.*]. The provider ID is not in this list; PubNubService appends it when it reads the
     * list.
     */
    private void getChannels(final String providerID) {
        Logger.d("getChannels called");
        activity.FileUploadService().getChannels("Bearer " + activity.GetToken(), providerID).enqueue(new Callback<JsonArray>() {
            @Override
            public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    JsonArray body = response.body();
                    List<String> channelList = new ArrayList<>();

                    if (body != null) {
                        for (int i = 0; i < body.size(); i++) {
                            String s = body.get(i).getAsJsonObject().get("channel").toString().replace("\"", "");
                            channelList.add(s);
                            channelList.add(s + ".*");
                        }
                        Hawk.put("channelList", channelList);
                        Logger.d(body.toString());
                        // Started only after channelList is saved, because the service reads the
                        // provider ID and the list from Hawk when it is created.
                        activity.startService(new Intent(activity.getApplicationContext(), PubNubService.class).setAction("START"));
                    }

                }
            }

            @Override
            public void onFailure(Call<JsonArray> call, Throwable t) {
                t.printStackTrace();
            }
        });
    }

    private void DortenixFileUpload(){
        fileUploader.openFileChooser(null, null);
    }

    @Override
    public void HandleActivityResult(int requestCode, int resultCode, Intent data) {
        // request code of the file chooser
        if(requestCode == 2888){
            fileUploader.HandleActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The argument must contain "base64,". Only the text between the first such marker and any
     * second one is decoded.
     */
    @JavascriptInterface
    public void getBase64FromBlobData(String base64Data) throws IOException {convertBase64StringToDocxAndStoreIt(base64Data); }

    private void convertBase64StringToDocxAndStoreIt(String base64Data) {

        String docxFileName = "docx_"+System.currentTimeMillis()+".docx";
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), docxFileName);
        String docxB64 = base64Data.split("base64,")[1];
        byte[] docx = Base64.decode(docxB64, Base64.DEFAULT);

        try (FileOutputStream fos = new FileOutputStream(file, false)) {
            fos.write(docx);
            fos.flush();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        // The authority must match a FileProvider declared as the package name plus ".provider",
        // or getUriForFile throws. A failed write returns earlier, so no viewer opens for a
        // missing file.
        Uri uri = FileProvider.getUriForFile(MyApplication.getContext(), MyApplication.getContext().getPackageName() + ".provider", file);

        Intent target = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK is needed because the start comes from the application context, not an
        // activity. The read grant lets the viewing app open the content URI.
        target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        target.setDataAndType(uri, "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        MyApplication.getContext().startActivity(target);
    }

    /**
     * Both posted runnables run on the UI thread in posting order, so cache and history are
     * cleared before the reload. Cookies are cleared on the calling thread, not through a post.
     */
    private void resetWebview() {
        activity.WebView().post(new Runnable() {
            @Override
            public void run() {
                activity.WebView().clearCache(true);
                activity.WebView().clearHistory();
            }
        });
        clearCookies(activity);
        activity.WebView().post(new Runnable() {
            @Override
            public void run() {
                activity.WebView().loadUrl("https://app.webclient.example/");
            }
        });
    }

    @SuppressWarnings("deprecation")
    private void clearCookies(Context context) {
        // API 22 and later use the asynchronous removeAllCookies without a callback, then flush to
        // persist. Older versions must create a CookieSyncManager before the legacy CookieManager
        // calls and sync it afterwards.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            Log.d("TAG_CLEAR_COOKIES", "Using clearCookies code for API >=" + Build.VERSION_CODES.LOLLIPOP_MR1);
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } else {
            Log.d("TAG_CLEAR_COOKIES", "Using clearCookies code for API <" + Build.VERSION_CODES.LOLLIPOP_MR1);
            CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(context);
            cookieSyncManager.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncManager.stopSync();
            cookieSyncManager.sync();
        }
    }

}
