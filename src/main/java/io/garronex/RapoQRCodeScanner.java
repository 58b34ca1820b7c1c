/*
 * Logs the user in elsewhere by scanning a code with the camera and sending its raw value to the
 * "loginByQRCode" Firebase callable; the activity closes when the reply status is "ok". A new
 * barcode detector and camera source are built in each onResume and released in onPause. The
 * camera starts either in surfaceCreated or directly in onResume when the surface already exists,
 * and both paths require camera permission. The detector's processor sends the first value it sees
 * and uses scanDone so that frames arriving later do not start more calls until a failure clears
 * it.
 */
package io.garronex;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;

import java.util.HashMap;
import java.util.Map;

public class RapoQRCodeScanner extends BaseAppCompatActivity {

    private Context mContext;
    private FirebaseFunctions mFunctions;
    private SurfaceView surfaceView;
    private BarcodeDetector barcodeDetector;
    private CameraSource cameraSource;

    private String loggedInUserId;
    /**
     * Gate so that only one code is sent per attempt, since detections keep arriving for every
     * frame while a code is in view. It is reset only when the callable answers with a status
     * other than "ok" or the call itself fails.
     */
    private boolean scanDone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext=RapoQRCodeScanner.this;
        setContentView(R.layout.rapo_qrcode_scanner);
        Bundle extras=getIntent().getExtras();
        if(extras!=null){
            loggedInUserId=extras.getString("loggedInUserId");
        }
        mFunctions = FirebaseFunctions.getInstance();
        initViews();
    }

    private void initViews(){
        surfaceView=findViewById(R.id.surfaceView);
    }

    private void initialiseDetectorsAndSources() {

        try{
            // Every barcode format is accepted, not only QR codes, so any readable code's raw
            // value is sent as the key.
            barcodeDetector = new BarcodeDetector.Builder(this)
                    .setBarcodeFormats(Barcode.ALL_FORMATS)
                    .build();

            // Autofocus is on so that close codes come into focus. The source feeds each frame to
            // the detector bound here.
            cameraSource = new CameraSource.Builder(this, barcodeDetector)
                    .setRequestedPreviewSize(1920, 1080)
                    .setAutoFocusEnabled(true)
                    .build();

            surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                    try{
                        // Without camera permission the preview is never started and no permission
                        // is requested on this screen, so nothing is scanned.
                        if (ActivityCompat.checkSelfPermission(RapoQRCodeScanner.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                            cameraSource.start(surfaceView.getHolder());
                        }
                    }catch(Exception ex){
                        ex.printStackTrace();
                    }
                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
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
                    // When several codes are in one frame, only the first detected item's raw
                    // value is used.
                    final SparseArray<Barcode> barcodes = detections.getDetectedItems();
                    if (barcodes.size() != 0) {
                        Log.d("@QRCodeDebug", "QR code detected");
                        String qrcodeKey=barcodes.valueAt(0).rawValue;
                        // Detections arrive on a non-UI thread while the call's result is handled
                        // on the main thread, and this flag is read and written from both.
                        if(!scanDone) {
                            scanDone = true;
                            loginWebWithQRCode(qrcodeKey);
                        }
                    }
                }
            });

        }catch(Exception ex){
            ex.printStackTrace();
        }

    }

    @Override
    protected void onResume() {

        super.onResume();
        // Rebuilt on every resume because onPause released the previous camera source and its
        // detector.
        initialiseDetectorsAndSources();
        try{
            // When returning from pause the surface may already exist, so surfaceCreated does not
            // fire again and the camera is started here instead.
            if (surfaceView.getHolder().getSurface().isValid()
                    && ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                cameraSource.start(surfaceView.getHolder());
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    protected void onPause() {

        super.onPause();
        // Releasing frees the camera and the detector; a new pair is built on the next resume.
        cameraSource.release();
    }

    private void loginWebWithQRCode(String qrCodeKey){
        try{
            Map<String, Object> loginData = new HashMap<>();
            // The scanned raw value is sent unchanged as the only field, "key".
            loginData.put("key", qrCodeKey);

            Log.d("@QRCodeDebug", "loginByQRCode requested");

            mFunctions
                    .getHttpsCallable("loginByQRCode")
                    .call(loginData)
                    .addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                        @Override
                        public void onComplete(@NonNull Task<HttpsCallableResult> task) {
                            try{

                                if (task.isSuccessful()) {
                                    HashMap<String, Object> hashMapResult = (HashMap<String, Object>) task.getResult().getData();

                                    // Unlike the status check on the page call history screen,
                                    // "ok" is matched here without regard to case.
                                    if(hashMapResult!=null && hashMapResult.get("status").toString().equalsIgnoreCase("ok")){
                                        Toast.makeText(mContext, "Login success!!!", Toast.LENGTH_SHORT).show();
                                        // Closing the screen on success stops the camera through
                                        // onPause, so no further codes are sent.
                                        finish();
                                    }else{
                                        scanDone = false;
                                        Toast.makeText(mContext, "Login failed!!!", Toast.LENGTH_SHORT).show();
                                    }
                                }else{
                                    scanDone = false;
                                    Toast.makeText(mContext, "Login failed!!!"+task.getException().getMessage(), Toast.LENGTH_SHORT).show();
                                }
                            }
                            catch (Exception ex){
                                ex.printStackTrace();
                                Toast.makeText(mContext, "Error :"+ex.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

        }catch(Exception ex){
            ex.printStackTrace();
            Log.d("@QRCode", "Error :"+ex.getMessage());
        }
    }

}
