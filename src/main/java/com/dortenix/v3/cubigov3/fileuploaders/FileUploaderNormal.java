/*
 * Lets the page attach a photo or file and uploads it. openFileChooser stores a timestamped JPEG
 * target URI on MainActivity and launches a chooser offering a get-content picker plus camera
 * capture. When MainActivity routes result 2888 back, HandleActivityResult takes the picked URI or
 * the stored camera URI, resolves its MIME type and File, and posts it as multipart part file to
 * the image or file endpoint with the activity's Bearer token and a Hawk-stored community id. A
 * 200 reply is republished to the page through amplify.publish; other outcomes only toast or log.
 */
package com.dortenix.v3.cubigov3.fileuploaders;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.ValueCallback;
import android.widget.Toast;

import com.dortenix.v3.cubigov3.MainActivity;
import com.dortenix.v3.cubigov3.R;
import com.dortenix.v3.cubigov3.models.FileUuidModel;
import com.dortenix.v3.cubigov3.tools.Actions;
import com.google.gson.Gson;
import com.ipaulpro.afilechooser.utils.FileUtils;
import com.orhanobut.hawk.Hawk;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FileUploaderNormal extends FileUploader {

    /**
     * Supplies the upload service, token, WebView and shared captured URI; all work here runs
     * against this one activity.
     */
    private MainActivity activity;

    public FileUploaderNormal(MainActivity activity){
        this.activity = activity;
    }
    /**
     * Only a working copy: HandleActivityResult reloads it from the activity, so the activity's
     * value is the one that counts.
     */
    private Uri m_capturedImageURI = null;

    @Override
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
        try {
            File imageStorageDir = new File(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                    , "Dortenix");
            if (!imageStorageDir.exists()) {
                imageStorageDir.mkdirs();
            }
            // Named IMG_ plus the current milliseconds, e.g. IMG_1700000000000.jpg, so successive
            // captures do not overwrite each other.
            File file = new File(
                    imageStorageDir + File.separator + "IMG_"
                            + System.currentTimeMillis()
                            + ".jpg");
            m_capturedImageURI = Uri.fromFile(file);

            // Saved on the activity because the camera result comes back in a separate callback,
            // possibly with no data URI.
            activity.setCapturedImageURI(m_capturedImageURI);

            final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, m_capturedImageURI);
            // The get-content intent is the chooser's main target and the camera capture is added
            // as an extra initial option, so both appear in one dialog.
            Intent i = FileUtils.createGetContentIntent();
            Intent chooserIntent = Intent.createChooser(i, "Image Chooser");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[] { captureIntent });

            // Must stay 2888, since MainActivity.onActivityResult forwards only that code.
            activity.startActivityForResult(chooserIntent, 2888);

        } catch (Exception ee) {
            Toast.makeText(activity.getBaseContext(), "Exception:" + ee, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void HandleActivityResult(int requestCode, int resultCode, Intent data) {
        // Read up front with an empty default and sent with either kind of upload.
        String communityId = Hawk.get("communityId", "");
        try {
            // Any result other than OK, including a cancelled chooser, only shows the No File
            // Uploaded toast; nothing is sent to the page.
            if (resultCode != Activity.RESULT_OK) {
                Actions.LOG_DEBUG("Result was empty");
                ReturnError();
            } else {

                Uri result;
                m_capturedImageURI = activity.getCapturedImageURI();
                // A null intent or missing data URI is treated as a camera capture and the stored
                // output URI is used; otherwise the picked content URI wins.
                if (data == null || data.getData() == null) {       //camera
                    result = m_capturedImageURI;
                } else {                                          //file picker
                    result = data.getData();
                }
                // When the resolver reports no type the upload is labelled image/jpeg, which also
                // sends it to the image endpoint.
                String mimeType = activity.getContentResolver().getType(result);
                if (TextUtils.isEmpty(mimeType)) {
                    mimeType = "image/jpeg";
                }
                // Converts the URI to a local File through aFileChooser's FileUtils; a null result
                // ends in the error toast.
                File file = FileUtils.getFile(activity, result);
                if (file != null) {
                    String name = file.getName();
                    RequestBody body = RequestBody.create(MediaType.parse(mimeType), file);
                    MultipartBody.Part part = MultipartBody.Part.createFormData("file", file.getName(), body);
                    //upload to separate endpoints for images and files (files includes pdf, doc, txt, etc)
                    if (mimeType.contains("image")) {
                        sendImageToBackend(mimeType, name, part, communityId);
                    } else {
                        sendFileToBackend(mimeType, name, part, communityId);
                    }
                } else {
                    ReturnError();
                }
            }
        } catch (Exception e) {
            // Any exception while resolving the file or starting the upload ends in the same error
            // toast.
            e.printStackTrace();
            ReturnError();
        }
    }

    private void sendFileToBackend(final String mimeType, final String fileName, MultipartBody.Part part, String communityId) {
        // Fetched from the activity on each upload so a service rebuilt by SetRegion is used; a
        // token never set is sent as Bearer null.
        Call<ResponseBody> call = activity.FileUploadService().uploadFile("Bearer " + activity.GetToken(), communityId, part);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    // Only exactly 200 counts as success; a 201 or any other reply except 500
                    // falls to the generic server error toast.
                    if (response.code() == HttpURLConnection.HTTP_OK) {
                        ResponseBody responseBody = response.body();
                        if (responseBody != null) {
                            // The body can be read once, so the raw text is kept and used both for
                            // uuid parsing and as the object handed to the page.
                            String str = responseBody.string();
                            Gson gson = new Gson();
                            FileUuidModel parsed = gson.fromJson(str, FileUuidModel.class);
                            try {
                                ReturnSuccess(fileName, mimeType, parsed.getUuid(), str);
                            } catch (Exception e) {
                                e.printStackTrace();
                                Toast.makeText(activity.getBaseContext(), "Exception:" + e, Toast.LENGTH_LONG).show();
                            }
                            Log.v("Upload", "success");
                        }
                    } else if (response.code() == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                        // A 500 shows the big-file message, formatted here with 5, while the image
                        // path passes 2.5.
                        Toast.makeText(activity.getBaseContext(), activity.getResources().getString(R.string.server_error_500_big_file, 5), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(activity.getBaseContext(), activity.getResources().getString(R.string.server_error_default), Toast.LENGTH_SHORT).show();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(activity.getBaseContext(), "Exception:" + e, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable e) {
                // Network failures are only logged; neither the user nor the page gets any notice.
                e.printStackTrace();
                Log.e("Upload error:", e.getMessage());
            }
        });
    }

    /**
     * Same flow as sendFileToBackend, but posts to uploadImage and formats the 500 message with
     * 2.5.
     */
    private void sendImageToBackend(final String mimeType, final String fileName, MultipartBody.Part part, String communityId) {
        Call<ResponseBody> call = activity.FileUploadService().uploadImage("Bearer " + activity.GetToken(), communityId, part);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    if (response.code() == HttpURLConnection.HTTP_OK) {
                        ResponseBody responseBody = response.body();
                        if (responseBody != null) {
                            String str = responseBody.string();
                            Gson gson = new Gson();
                            FileUuidModel parsed = gson.fromJson(str, FileUuidModel.class);

                            try {
                                ReturnSuccess(fileName, mimeType, parsed.getUuid(), str);
                            } catch (Exception e) {
                                e.printStackTrace();
                                Toast.makeText(activity.getBaseContext(), "Exception:" + e, Toast.LENGTH_LONG).show();
                            }
                            Log.v("Upload", "success");
                        }
                    } else if (response.code() == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                        //handle big file size
                        Toast.makeText(activity.getBaseContext(), activity.getResources().getString(R.string.server_error_500_big_file, 2.5), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(activity.getBaseContext(), activity.getResources().getString(R.string.server_error_default), Toast.LENGTH_SHORT).show();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(activity.getBaseContext(), "Exception:" + e, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable e) {
                e.printStackTrace();
                Log.e("Upload error:", e.getMessage());
            }
        });
    }

    //publishes the json object (from backend) to the page, with the name, type and uuid of the file added
    private void ReturnSuccess(String name, String type, String uuid, String json) throws JSONException {
        // Starts from the backend's JSON and overwrites any name, type or uuid keys, so
        // {"uuid":"u1","size":3} for photo.jpg becomes that object plus name photo.jpg and the
        // MIME type.
        JSONObject jObject = new JSONObject(json);
        jObject.put("name", name);
        jObject.put("type", type);
        jObject.put("uuid", uuid);
        String functionToCall;

        // Images publish imageUploadSuccess and everything else fileUploadSuccess; the
        // JSONObject's text is inlined as an object literal argument.
        if (type.contains("image")) {
            functionToCall = "javascript:amplify.publish('imageUploadSuccess'," + jObject + ")";
        } else {
            functionToCall = "javascript:amplify.publish('fileUploadSuccess'," + jObject + ")";
        }
        // evaluateJavascript needs API 19; older devices run the same script by loading it as a
        // javascript: URL, with no result callback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            activity.WebView().evaluateJavascript(functionToCall, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String result) {
                    Log.v("value", result);
                }
            });
        } else {
            activity.WebView().loadUrl(functionToCall);
        }
    }

    //function called from java code
    private void ReturnError() {
        // Shows only a toast; the page receives no failure event.
        Toast.makeText(activity.getBaseContext(), "No File Uploaded", Toast.LENGTH_LONG).show();
    }
}
