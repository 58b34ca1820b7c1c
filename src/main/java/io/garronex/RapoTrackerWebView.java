/*
 * Shows a web page named by the launching intent in a WebView and links that page to the device.
 * onCreate reads the user, request label, tracker key and optional url extras. initUI then
 * registers a JavaScript object named Android, whose closeScreen ends the activity, and a Chrome
 * client that answers geolocation prompts. When a url is present, loadWebURL turns on JavaScript,
 * storage and geolocation and hides the loading indicator once the page finishes. A geolocation
 * prompt that needs the runtime location permission parks its origin and callback in fields until
 * onRequestPermissionsResult answers it.
 */
package io.garronex;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.functions.FirebaseFunctions;

public class RapoTrackerWebView extends AppCompatActivity {
    public static final String TAG = "@TrackerWebView";
    private String userId;
    private String reqFor;
    /**
     * Extras from the launching intent. loadURL stays null when "url" is absent, and then no page
     * is loaded at all.
     */
    private String loadURL;
    private String trackerKey;
    private WebView webviewRapoTracker;
    private ProgressBar panelWebLoading;
    private TextView txtLoading;
    private FirebaseFunctions mFunctions;
    private FirebaseFirestore firebaseFirestore;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rapo_tracker_webview);
        mFunctions = FirebaseFunctions.getInstance();
        firebaseFirestore = FirebaseFirestore.getInstance();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            userId = extras.getString("user_id");
            reqFor = extras.getString("req_for");
            trackerKey = extras.getString("tracker_key");
            if (extras.containsKey("url")) {
                loadURL = extras.getString("url");
            }
        }

        Log.d(TAG, "URL:" + loadURL);
        initUI();
    }

    private void initUI() {
        webviewRapoTracker = findViewById( R.id.webviewRapoTracker );
        // Pages loaded here can call Android.closeScreen() from script. The object is added before
        // any URL loads, so it is already present for the first page.
        webviewRapoTracker.addJavascriptInterface(new TrackerJavascriptInterface(), "Android");
        webviewRapoTracker.setWebChromeClient(new RapoTrackerWebClient());
        panelWebLoading = findViewById( R.id.panelWebLoading );
        txtLoading = findViewById(R.id.txtLoading);

        // Remote WebView debugging is turned on only for debuggable builds on API 19 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && 0 != ( getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE )) {
            WebView.setWebContentsDebuggingEnabled( true );
            Log.d(TAG, "Webview debug is enabled!!!");
        }
        // reqFor names what is loading; for example, req_for "map" shows "Loading map...".
        if(reqFor != null){
                txtLoading.setText("Loading " + reqFor + "...");
        }
        if (loadURL != null) {
            Log.d(TAG, "Loading url with session!!!");
            loadWebURL();
        }
    }

    /**
     * Settings and the page client are applied before loadUrl, so the first page already runs with
     * them.
     */
    private void loadWebURL() {
        panelWebLoading.setVisibility(View.VISIBLE);
        txtLoading.setVisibility(View.VISIBLE);

        WebSettings webSettings = webviewRapoTracker.getSettings();
        webSettings.setJavaScriptEnabled( true );
        webSettings.setAllowFileAccess( true );
        webSettings.setAllowContentAccess(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setGeolocationEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // The user agent is replaced with the plain string "android", so the page sees that
        // instead of the default WebView agent.
        webSettings.setUserAgentString("android");
        webviewRapoTracker.setWebViewClient(new WebViewClient() {
            // The loading spinner and label stay visible from loadWebURL until a page finishes
            // loading.
            public void onPageFinished(WebView view, String url) {
                panelWebLoading.setVisibility(View.GONE);
                txtLoading.setVisibility(View.GONE);
                super.onPageFinished(view, url);
            }
        });
        webviewRapoTracker.loadUrl(loadURL);
    }

    private class RapoTrackerWebClient extends WebChromeClient {

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            Log.d(TAG,"Permissions prompt called!!!");
            // Pending fields are cleared first so that a later permission result never answers a
            // callback from an earlier prompt.
            RapoTrackerWebView.this.mGeoLocationOrigin = null;
            RapoTrackerWebView.this.mGeolocationCallback = null;
            if (ContextCompat.checkSelfPermission(RapoTrackerWebView.this, Manifest.permission.ACCESS_FINE_LOCATION) !=
                    PackageManager.PERMISSION_GRANTED) {
                // Should we show an explanation?
                Log.d(TAG,"Permission not granted!");
                if (ActivityCompat.shouldShowRequestPermissionRationale(RapoTrackerWebView.this,
                        Manifest.permission.ACCESS_FINE_LOCATION)) {
                    // Show an explanation first; the permission is requested
                    // once the user confirms the dialog.
                    Log.d(TAG,"Permission denied previously!");
                    // The origin and callback are stored, and the permission is requested, only
                    // when the user taps OK on this explanation.
                    new AlertDialog.Builder(RapoTrackerWebView.this).setMessage("Location permission is required!").setNeutralButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mGeoLocationOrigin = origin;
                            mGeolocationCallback = callback;
                            ActivityCompat.requestPermissions(RapoTrackerWebView.this,
                                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                    MY_PERMISSIONS_REQUEST_FINE_LOCATION);
                        }
                    }).show();
                } else {
                    // No explanation needed, we can request the permission.
                    Log.d(TAG,"Permission needed firsttime!");
                    RapoTrackerWebView.this.mGeoLocationOrigin = origin;
                    RapoTrackerWebView.this.mGeolocationCallback = callback;
                    ActivityCompat.requestPermissions(RapoTrackerWebView.this,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            MY_PERMISSIONS_REQUEST_FINE_LOCATION);
                    // The result arrives in onRequestPermissionsResult.
                }
            }else{
                Log.d(TAG,"Permission already granted!");
                // The permission is already held, so the origin is allowed and the decision is
                // kept; the third argument is retain.
                callback.invoke(origin,true,true);
            }
        }
    }

    /**
     * Request code that links the permission result back to the pending geolocation prompt.
     */
    private static final int MY_PERMISSIONS_REQUEST_FINE_LOCATION = 34443;
    /**
     * Origin and callback of the prompt awaiting a permission result. They are set just before
     * requestPermissions and cleared on the next prompt or in onDestroy.
     */
    private String mGeoLocationOrigin;
    private GeolocationPermissions.Callback mGeolocationCallback;

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the location request code is handled here; other codes reach super alone.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_FINE_LOCATION: {
                // An empty grantResults array means the request was cancelled, and it is treated
                // as a denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission granted: allow geolocation for the pending origin.
                    if (mGeolocationCallback != null) {
                        // On a grant, the origin is allowed and retained. On a denial, false,
                        // false refuses geolocation without remembering the choice.
                        mGeolocationCallback.invoke(mGeoLocationOrigin, true, true);
                    }
                } else {

                    // Permission denied: refuse geolocation for the pending origin.
                    if (mGeolocationCallback != null) {
                        mGeolocationCallback.invoke(mGeoLocationOrigin, false, false);
                    }
                }
                return;
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Clears the pending prompt state before the activity is torn down.
        mGeoLocationOrigin = null;
        mGeolocationCallback = null;
        super.onDestroy();
    }

    public class TrackerJavascriptInterface {
        @JavascriptInterface
        public void closeScreen() {
            RapoTrackerWebView.this.finish();
        }
    }
}
