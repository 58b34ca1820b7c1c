/*
 * Shows a board web page inside a WebView, either loading a URL passed in the launch extras or
 * first fetching a token through the "getToken" Firebase callable function and building the page
 * URL from it. onCreate reads the extras before initUI runs, because initUI picks the path by
 * whether loadURL is null. When the page asks for files, RapoWebChromeClient keeps the WebView's
 * callback in uploadMessage and starts a chooser; onActivityResult later hands the chosen Uris
 * back and clears that callback. The page's script can close the screen through the "Android"
 * interface, and the Back key steps back through the WebView's history first.
 */
package io.garronex;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;

import io.garronex.util.Helper;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RapoWebURLWebView extends BaseAppCompatActivity {
    private static final String TAG = "@BoardDebug";
    private WebView webviewRapoBoard;
    /**
     * pageKey and channelKey go into the built URL on the token path; reqFor only feeds the
     * loading text.
     */
    private String channelKey, pageKey, boardKey, loadURL, userId, reqFor, mCameraPhotoPath;
    private FirebaseFunctions mFunctions;
    private ProgressBar panelWebLoading;
    private TextView txtLoading;
    /**
     * Holds at most one pending WebView file callback; it is set in onShowFileChooser and nulled
     * once answered, so a callback is not answered twice.
     */
    public ValueCallback<Uri[]> uploadMessage;
    /**
     * Request code that ties onActivityResult to the chooser started in onShowFileChooser; other
     * codes are ignored there.
     */
    public static final int REQUEST_SELECT_FILE = 100;
    private Uri mCapturedImageURI = null;

    /**
     * Names the file "JPEG_" plus a yyyyMMdd_HHmmss stamp and "_"; createTempFile adds its own
     * unique part and ".jpg" inside the public Pictures directory, so two calls in the same second
     * still get distinct files.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        return File.createTempFile(imageFileName, ".jpg", storageDir);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rapo_board_webview);
        // Set before initUI, because loadURLWithSession calls through mFunctions.
        mFunctions = FirebaseFunctions.getInstance();
        Bundle mBundle = getIntent().getExtras();
        if (mBundle != null) {
            channelKey = mBundle.getString("channel_key");
            pageKey = mBundle.getString("page_key");
            boardKey = mBundle.getString("board_key");
            userId = mBundle.getString("user_id");
            reqFor = mBundle.getString("req_for");
            // Without a "url" extra loadURL stays null, which sends initUI down the token path.
            if (mBundle.containsKey("url")) {
                loadURL = mBundle.getString("url");
            }
        }

        Log.d(TAG, "URL:"+loadURL);
        initUI();
    }

    private void initUI() {
        webviewRapoBoard = (WebView) findViewById(R.id.webviewRapoBoard);
        // Page scripts reach BoardJavaScriptInterface as the global object "Android"; onDestroy
        // removes it under the same name.
        webviewRapoBoard.addJavascriptInterface(new BoardJavaScriptInterface(), "Android");
        webviewRapoBoard.setWebChromeClient(new RapoWebChromeClient());
        panelWebLoading = (ProgressBar) findViewById(R.id.panelWebLoading);
        txtLoading = (TextView) findViewById(R.id.txtLoading);
        // Remote debugging of the page is switched on only for debuggable builds on API 19 and
        // above, where setWebContentsDebuggingEnabled exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && 0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
            android.webkit.WebView.setWebContentsDebuggingEnabled(true);
            Log.d(TAG, "Webview debug is enabled!!!");
        }

        if (reqFor!= null)
            txtLoading.setText("Loading "+reqFor+"...");

        if (loadURL!= null) {
            Log.d(TAG, "Loading url with session!!!");
            loadWebURL();
        } else {
            Log.d(TAG, "Get and Loading url with session!!!");
            loadURLWithSession();
        }
    }

    private void loadURLWithSession() {
        try {
            Map<String,Object> reqData = new HashMap<>();
            // Send user key to getting session key
            reqData.put("ukey",userId);
            Log.d(TAG, "@"+reqData);
            // The call is asynchronous; Play services Task listeners added without an executor run
            // on the main thread, so the views can be touched in onComplete.
            mFunctions
                    .getHttpsCallable("getToken").call(reqData)
                    .addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                        @Override
                        public void onComplete(@NonNull Task<HttpsCallableResult> task) {
                            if (task.isSuccessful()) {
                                try{
                                    // Any exception in this block, such as a response that is not
                                    // a map, is only printed, and nothing is loaded.
                                    Map<String, Object> resMap = (HashMap<String, Object>) task.getResult().getData();
                                    Log.d(TAG, "#"+(resMap != null ? resMap.get("status") : null));
                                    if (resMap !=null && resMap.get("status").toString().equals("ok")) {
                                        String skey = String.valueOf(resMap.get("token"));
                                        // The returned token is sent as the ukey parameter, and a
                                        // value from Helper.getRandNum(99, 999999) is appended as
                                        // skey.
                                        loadURL = "https://console.boards.example/board/update?pkey="+pageKey+"&ckey="+channelKey+"&ukey="+skey+"&popup=board&skey="+ Helper.getRandNum(99,999999);
                                        // Runs only after loadURL has been assigned, since
                                        // loadWebURL loads whatever loadURL holds.
                                        loadWebURL();
                                    } else {
                                        Log.d(TAG, "Get token failed!!!");
                                        // A successful call whose status is not "ok" gets the same
                                        // handling as a failed call: the indicators are hidden and
                                        // a toast is shown.
                                        panelWebLoading.setVisibility(View.GONE);
                                        txtLoading.setVisibility(View.GONE);
                                        Toast.makeText(RapoWebURLWebView.this, "Failed to get token!", Toast.LENGTH_SHORT).show();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                Log.d(TAG, "Get token failed!!!");
                                panelWebLoading.setVisibility(View.GONE);
                                txtLoading.setVisibility(View.GONE);
                                Toast.makeText(RapoWebURLWebView.this, "Failed to get token!", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs initUI to have found the views and loadURL to be set; the indicators show until the
     * page reports that it has finished.
     */
    private void loadWebURL() {
        panelWebLoading.setVisibility(View.VISIBLE);
        txtLoading.setVisibility(View.VISIBLE);
        WebSettings webSettings = webviewRapoBoard.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setLoadWithOverviewMode(true);
        // Replaces the whole user agent, so the page sees exactly "android" rather than the
        // default WebView string.
        webSettings.setUserAgentString("android");
        webviewRapoBoard.setWebViewClient(new WebViewClient() {
            // Fires for every page that finishes, including later navigation inside the WebView,
            // so the indicators hidden here stay hidden.
            public void onPageFinished(WebView view, String url) {
                panelWebLoading.setVisibility(View.GONE);
                txtLoading.setVisibility(View.GONE);
                super.onPageFinished(view, url);
            }
        });
        webviewRapoBoard.loadUrl(loadURL);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode != REQUEST_SELECT_FILE)
            return;
        if (uploadMessage == null)
            return;
        // Below API 21 the callback is never answered here; it is only cleared at the end.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            List<Uri> results = new ArrayList<>();
            if (intent != null) {
                // A multiple pick arrives as ClipData, so three chosen files give three Uris; a
                // single pick comes through getData instead.
                if (intent.getClipData() != null) {
                    for (int i = 0; i < intent.getClipData().getItemCount(); i++) {
                        results.add(intent.getClipData().getItemAt(i).getUri());
                    }
                } else {
                    Uri dataUri = intent.getData();
                    if (dataUri != null)
                        results.add(dataUri);
                }
                Log.d(TAG, "#"+results);
                // If nothing was picked but an intent came back, the callback gets an empty array.
                uploadMessage.onReceiveValue(results.toArray(new Uri[results.size()]));
            } else {
                // With no result intent at all, the callback gets the camera path if one is
                // stored, otherwise null.
                String cameraPhotoPath = mCameraPhotoPath;
                if (cameraPhotoPath != null)
                    uploadMessage.onReceiveValue(new Uri[]{Uri.parse(cameraPhotoPath)});
                else
                    uploadMessage.onReceiveValue(null);
            }
        }
        // Clearing lets the next onShowFileChooser begin without a stale callback.
        uploadMessage = null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The key is consumed only when the WebView has history; otherwise the default handling
        // runs.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webviewRapoBoard.canGoBack()) {
            Toast.makeText(RapoWebURLWebView.this, "Back clicked!!!", Toast.LENGTH_SHORT).show();
            webviewRapoBoard.goBack();
            return true;
        }
        // If it wasn't the Back key or there's no web page history, bubble up to the default/parent
        // system behavior (probably exit the Activity)
        return super.onKeyDown(keyCode, event);
    }


    private class RapoWebChromeClient extends WebChromeClient {
        @Override
        public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> filePathCallback,
                                         FileChooserParams fileChooserParams) {
            // make sure there is no existing message
            if (uploadMessage != null) {
                // The earlier request is answered with null before being replaced, so the page
                // does not wait on it.
                uploadMessage.onReceiveValue(null);
                uploadMessage = null;
            }
            uploadMessage = filePathCallback;
            Intent intent = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                final Intent finalIntent = fileChooserParams.createIntent();
                // The extra key is the same string as Intent.EXTRA_ALLOW_MULTIPLE; several picked
                // files come back as ClipData.
                finalIntent.putExtra("android.intent.extra.ALLOW_MULTIPLE", true);
                intent = finalIntent;
            }

            try {
                startActivityForResult(intent, REQUEST_SELECT_FILE);
                // Returning true tells the WebView the callback will be answered later, from
                // onActivityResult.
                return true;

            } catch (ActivityNotFoundException e) {
                // No chooser could open, so the stored callback is dropped without being answered
                // and false is returned.
                uploadMessage = null;
                Toast.makeText(RapoWebURLWebView.this, "Cannot open file chooser", Toast.LENGTH_LONG).show();
                return false;
            }
        }
    }

    private class BoardJavaScriptInterface {
        @JavascriptInterface
        public void closeScreen() {
            RapoWebURLWebView.this.finish();
        }
    }

    @Override
    protected void onDestroy() {
        try {
            // The interface is removed before super.onDestroy; a failure here is printed and
            // destruction goes on.
            webviewRapoBoard.removeJavascriptInterface("Android");
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }
}
