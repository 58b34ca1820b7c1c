package io.garronex.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.firebase.firestore.FirebaseFirestore;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import io.garronex.util.SessionManager;

/**
 * "Track me": RapoMain starts it with action START_TRACK once the location permissions are
 * granted and GPS is on. While it runs, every GPS fix is added for the signed-in user to Firestore
 * user_details/<uid>/geo_data, one document per fix with the TrackerGeoData fields lat, lng,
 * geo_data (accuracy and speed as JSON) and geo_time, which the trackers' route maps read. It
 * stops when the user has signed out.
 */
public class TrackMeService extends Service implements LocationListener {
    private static final String TAG = "@TrackMeService";
    private static final long MIN_TIME_MS = 10000;
    private static final float MIN_DISTANCE_M = 10;

    private SharedPreferences mSession;
    private LocationManager locationManager;
    private boolean isTracking;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (mSession == null) {
            mSession = new SessionManager(getApplicationContext()).getSharedPreferences();
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        }
        // A second START_TRACK while tracking changes nothing.
        if (!isTracking && intent != null && "START_TRACK".equals(intent.getAction()) && locationManager != null) {
            try {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_MS, MIN_DISTANCE_M, this);
                isTracking = true;
                Log.d(TAG, "Tracking started");
            } catch (SecurityException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        if (!isTracking) {
            stopSelf();
        }
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onLocationChanged(@NonNull Location location) {
        String userId = mSession.getString("rapoAccountKey", null);
        if (userId == null) {
            stopSelf();
            return;
        }
        try {
            JSONObject geoData = new JSONObject();
            geoData.put("accuracy", location.getAccuracy());
            geoData.put("speed", location.getSpeed());
            Map<String, Object> point = new HashMap<>();
            point.put("lat", location.getLatitude());
            point.put("lng", location.getLongitude());
            point.put("geo_data", geoData.toString());
            point.put("geo_time", location.getTime() > 0 ? location.getTime() : System.currentTimeMillis());
            FirebaseFirestore.getInstance().collection("user_details").document(userId)
                    .collection("geo_data").add(point);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        if (isTracking) {
            locationManager.removeUpdates(this);
            isTracking = false;
        }
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
