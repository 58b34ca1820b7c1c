/*
 * Scans barcodes with the camera and returns a join key to the calling activity, using only the
 * first join link whose host is connect.example or one of its subdomains. Each onResume builds a
 * new detector and camera source. If the surface already exists and camera permission is granted,
 * onResume starts the preview; otherwise the surface callback starts it once the surface is
 * created. onPause releases the camera source. Detections reach the detector's processor on a
 * background thread, which checks the URL and posts to the UI thread; there the raw link is saved
 * to session preferences and the result intent is set before the activity finishes.
 */
package io.garronex;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.firebase.functions.FirebaseFunctions;

import io.garronex.util.SessionManager;

import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class RapoScanToConnect extends BaseAppCompatActivity {

    private SharedPreferences mSession;
    private FirebaseFunctions mFunctions;
    private Context mContext;

    /**
     * Taken from the "loggedInUserId" intent extra; stays null when the intent carries no extras.
     */
    private String loggedInUserId;

    private SurfaceView surfaceView;
    private BarcodeDetector barcodeDetector;
    /**
     * Replaced on every onResume and released on every onPause, so it only holds a live camera
     * between those two calls.
     */
    private CameraSource cameraSource;

    /**
     * Set once a valid join link is accepted. Nothing in this class clears it, so later
     * detections are ignored for the life of this activity instance.
     */
    private boolean scanDone;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = this;
        // The layout must contain the surfaceView that initViews looks up; the camera preview
        // draws into it.
        setContentView(R.layout.rapo_scacn_to_connect);

        Bundle bundle1 = getIntent().getExtras();
        if (bundle1 != null) {
            loggedInUserId = bundle1.getString("loggedInUserId");
        }

        // Session preferences: a successful scan stores the scanned link here under
        // "app_link_url".
        mSession = new SessionManager(getApplicationContext()).getSharedPreferences();
        mFunctions = FirebaseFunctions.getInstance();

        initViews();
    }

    private void initViews() {
        surfaceView = (SurfaceView) findViewById(R.id.surfaceView);
    }

    /**
     * Runs from onResume, after onPause has released the previous source, so it builds the
     * detector, camera source, surface callback and processor again each time.
     */
    private void initialiseDetectorsAndSources() {
        try {
            barcodeDetector = new BarcodeDetector.Builder(this)
                    .setBarcodeFormats(Barcode.ALL_FORMATS)
                    .build();
            // The preview size is a requested size passed to the builder; the detector reads
            // frames from this source once it is started.
            cameraSource = new CameraSource
                    .Builder(this, barcodeDetector)
                    .setRequestedPreviewSize(1920, 1080)
                    .setAutoFocusEnabled(true)
                    .build();
            surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                    try {
                        // Camera permission is only checked here, never requested; without it the
                        // preview does not start and no detections arrive.
                        if (ActivityCompat.checkSelfPermission(RapoScanToConnect.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                            cameraSource.start(surfaceView.getHolder());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                    // Stops the preview when the surface goes away; onResume starts it again if
                    // the surface is valid at that point.
                    cameraSource.stop();
                }
            });
            barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
                @Override
                public void release() {
                    cameraSource.stop();
                }

                @Override
                public void receiveDetections(Detector.Detections<Barcode> detections) {
                    final SparseArray<Barcode> qrCodes = detections.getDetectedItems();
                    // When several codes are in view, only the first item in the array is read.
                    if (qrCodes.size() != 0) {
                        Log.d("@QRCodeDebug", "#" + qrCodes.valueAt(0).displayValue + "##" + qrCodes.valueAt(0).rawValue);

                        String url = qrCodes.valueAt(0).rawValue;
                        Log.d("@ScanToCon", "Value :" + url);

                        // Only the first accepted join link is handled
                        if (scanDone == false) {
                            // The URI is parsed before the check so its scheme and host can be
                            // tested. A null raw value makes uri and host null, and the condition
                            // then fails on its first test.
                            Uri uri = url != null ? Uri.parse(url) : null;
                            String host = uri != null ? uri.getHost() : null;
                            if (url != null && url.startsWith("https") && url.contains("connect.example/join")
                                    && "https".equals(uri.getScheme()) && host != null
                                    && (host.equalsIgnoreCase("connect.example")
                                    || host.toLowerCase(Locale.ROOT).endsWith(".connect.example"))) {
                                Log.d("@ScanToCon", "Valid URL");
                                List<String> params = uri.getPathSegments();
                                Log.d("@ScanToCon", "Params size:" + params.size());
                                // Needs at least two path segments with "join" first. Otherwise
                                // nothing is returned and scanning continues.
                                if (params.size() >= 2) {
                                    String code = params.get(0);
                                    if (code.equals("join")) {
                                        // Set on the detector thread before posting to the UI
                                        // thread, so frames that arrive before finish() takes
                                        // effect skip this branch and no second result is posted.
                                        scanDone = true;
                                        // The second segment is the key; in ".../join/abc123/more"
                                        // the key is still "abc123" and later segments are
                                        // ignored.
                                        final String joinKey = params.get(1);
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    // commit() writes synchronously, so the link is
                                                    // stored before the result is set and the activity
                                                    // finishes.
                                                    mSession.edit().putString("app_link_url", String.valueOf(url)).commit();

                                                    Intent goBack = new Intent();
                                                    goBack.putExtra("status", "ok");
                                                    // For key "abc123" the "data" extra becomes
                                                    // {"type":"join","key":"abc123"}, and "status" is
                                                    // "ok".
                                                    JSONObject jsonObject = new JSONObject();
                                                    jsonObject.put("type", "join");
                                                    jsonObject.put("key", joinKey);
                                                    goBack.putExtra("data", String.valueOf(jsonObject));
                                                    // The caller has to match result code 5444 rather
                                                    // than RESULT_OK to read this intent.
                                                    setResult(5444, goBack);
                                                    finish();
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                                    }
                                }
                            } else {
                                Log.d("@ScanToCon", "Invalid URL");
                            }
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilds the detector and source because onPause released the previous camera source.
        initialiseDetectorsAndSources();
        try {
            // When the surface already exists, surfaceCreated may not fire again, so the preview
            // is started here. On first launch the surface is not valid yet and the callback
            // starts it instead.
            if (surfaceView.getHolder().getSurface().isValid()
                    && ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                cameraSource.start(surfaceView.getHolder());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Frees the camera while the activity is in the background; the next onResume creates a
        // new source.
        cameraSource.release();
    }
}
