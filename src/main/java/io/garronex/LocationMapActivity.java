/*
 * An Android screen that lets the user pick a place on a Google map and hands it back to the
 * calling activity as JSON together with a saved JPEG snapshot of the map. onCreate wires the
 * views and asks for fine location permission, and onMapReady stores the map and checks the
 * location providers. If they are off, the user is sent to system settings, and onResume restarts
 * setup on return. initMap centres the camera on the device and fills placeItemList from the place
 * detection client, and updateNearByPlaces draws that list as markers and as a RecyclerView. A
 * toggle switches into a pick mode where every camera stop reverse-geocodes the map centre into
 * currentLocationItem. sendCurrentLocation serializes the chosen PlaceItem, snapshots the map
 * after a delay, sets the result and finishes.
 */
package io.garronex;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.places.GeoDataClient;
import com.google.android.gms.location.places.PlaceDetectionClient;
import com.google.android.gms.location.places.PlaceLikelihood;
import com.google.android.gms.location.places.PlaceLikelihoodBufferResponse;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import io.garronex.adapter.MapNearbyPlacesAdapter;
import io.garronex.model.PlaceItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Shares its state across UI listeners and asynchronous task callbacks, all delivered on the main
 * thread. mMap and the permission flag gate most work, and placeItemList with its adapter backs
 * both the markers and the list.
 */
public class LocationMapActivity extends AppCompatActivity
        implements OnMapReadyCallback {
    /**
     * Holds this activity so that anonymous listeners can build toasts, dialogs, the Geocoder and
     * adapters without qualifying the outer instance.
     */
    private Context mContext;
    /**
     * Null until onMapReady runs, so click handlers and the permission callback check it before
     * drawing.
     */
    private GoogleMap mMap;

    // The geographical location where the device is currently located.
    private Location mLastKnownLocation;

    // A default location (0, 0) used when the device location is not available.
    private static final int M_MAX_ENTRIES = 20;
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private static final int PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 7766;
    /**
     * Set by getLocationPermission when already granted, or by the permission callback. Location
     * fetches, place detection, search, pick mode and sending all do nothing while it is false.
     */
    private boolean mLocationPermissionGranted = false;
    /**
     * Starts at (0, 0). getMyLocation overwrites it with the last known fix, addMyLocationMarker
     * draws it, and getDeviceLocation falls back to it when the fused fetch fails.
     */
    private LatLng mDefaultLocation = new LatLng(0, 0);

    private PlaceDetectionClient mPlaceDetectionClient;
    private SupportMapFragment mapFragment;
    /**
     * Nearby places shown as markers and list rows. After addOrUpdateMyCurrentLocationToList runs,
     * index 0 holds the "Send your current location" entry. contains() checks here rely on
     * PlaceItem's equals.
     */
    private List<PlaceItem> placeItemList = new ArrayList<>();
    /**
     * Replaced by a fresh adapter each time the list is rebuilt.
     * addOrUpdateMyCurrentLocationToList only notifies whichever instance is current.
     */
    private MapNearbyPlacesAdapter mapNearbyPlacesAdapter;
    private RecyclerView listNearbyPlaces;
    private RelativeLayout panelSendThisLocation;
    private EditText txtLocationMapSearch;
    private ImageView imgCurrentLocation, imgMyLocation, btnSearchLocationMap, btnCloseLocationMapSearch, btnLocationMapBack;
    private TextView actionBarLocationMapTitle, txtThisPlaceAddress;
    /**
     * One reused instance that addCurrentLocationMarker refills on every camera stop in pick mode.
     * Both the send panel and a tap on the red marker's info window send this object.
     */
    private PlaceItem currentLocationItem = new PlaceItem();
    /**
     * True while pick mode is on. The camera-idle listener reads it to decide whether to move the
     * red centre marker.
     */
    private boolean isCurrentLocation;
    private GeoDataClient mGeoDataClient;

    /**
     * The red marker, placed either at the centre in pick mode or at the chosen spot by
     * sendCurrentLocation. The info-window listener compares markers against it to decide which
     * item to send.
     */
    private Marker currMarker;
    private FusedLocationProviderClient mFusedLocationProviderClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.location_map_activity);

        mContext = this;

        // Both Places clients are created with null options; mGeoDataClient is only assigned here.
        mGeoDataClient = Places.getGeoDataClient(this, null);
        mPlaceDetectionClient = Places.getPlaceDetectionClient(this, null);
        mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);

        // Build the map.
        mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.mapLocation);
        // onMapReady fires later, so mMap is still null while the listeners below are registered.
        // This is why they guard on it.
        mapFragment.getMapAsync(this);

        imgCurrentLocation = findViewById(R.id.imgCurrentLocation);
        imgMyLocation = findViewById(R.id.imgMyLocation);
        listNearbyPlaces = findViewById(R.id.listNearbyPlaces);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false);
        listNearbyPlaces.setLayoutManager(linearLayoutManager);

        panelSendThisLocation = findViewById(R.id.panelSendThisLocation);
        txtThisPlaceAddress = findViewById(R.id.txtThisPlaceAddress);
        btnSearchLocationMap = findViewById(R.id.btnSearchLocationMap);
        actionBarLocationMapTitle = findViewById(R.id.actionBarLocationMapTitle);
        txtLocationMapSearch = findViewById(R.id.txtLocationMapSearch);
        btnCloseLocationMapSearch = findViewById(R.id.btnCloseLocationMapSearch);
        btnLocationMapBack = findViewById(R.id.btnLocationMapBack);

        // When permission is already held, the flag is set before the map is ready. Otherwise the
        // answer arrives asynchronously in onRequestPermissionsResult.
        getLocationPermission();

        btnLocationMapBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Swaps the title and search button for the search field and raises the soft keyboard on
        // it.
        btnSearchLocationMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                txtLocationMapSearch.setVisibility(View.VISIBLE);
                btnCloseLocationMapSearch.setVisibility(View.VISIBLE);
                actionBarLocationMapTitle.setVisibility(View.GONE);
                btnSearchLocationMap.setVisibility(View.GONE);
                txtLocationMapSearch.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.showSoftInput(txtLocationMapSearch, InputMethodManager.SHOW_IMPLICIT);

            }
        });
        // Reverses the search layout, empties the query and redraws the full nearby list in place
        // of any search results.
        btnCloseLocationMapSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(txtLocationMapSearch.getWindowToken(), 0);
                txtLocationMapSearch.setText("");
                txtLocationMapSearch.setVisibility(View.GONE);
                btnCloseLocationMapSearch.setVisibility(View.GONE);
                actionBarLocationMapTitle.setVisibility(View.VISIBLE);
                btnSearchLocationMap.setVisibility(View.VISIBLE);
                updateNearByPlaces();
            }
        });
        // Only the keyboard's search action is consumed. Other actions return false, so the field
        // keeps its default handling.
        txtLocationMapSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                switch (actionId) {
                    case EditorInfo.IME_ACTION_SEARCH:
                        performLocationSearch();
                        return true;
                    default:
                        break;
                }
                return false;
            }
        });
        // Clears the map, recentres on the device and redraws nearby places. In pick mode it also
        // leaves that mode.
        imgMyLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mMap != null) {
                    mMap.clear();
                    getDeviceLocation();
                    updateNearByPlaces();
                    if (isCurrentLocation) {
                        isCurrentLocation = false;
                        imgCurrentLocation.setImageResource(R.drawable.ic_fullscreen);
                        // isCurrentLocation is already false, so this nested click runs only the
                        // outer recentre-and-redraw once more and does not recurse again.
                        imgMyLocation.performClick();
                        panelSendThisLocation.setVisibility(View.GONE);
                        listNearbyPlaces.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        // Toggles pick mode. Entering zooms in on the current view centre, drops the red marker
        // and shows the send panel in place of the list. Leaving restores the list.
        imgCurrentLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (mMap != null && mLocationPermissionGranted) {
                        if (!isCurrentLocation) {
                            isCurrentLocation = true;
                            imgCurrentLocation.setImageResource(R.drawable.ic_fullscreen_exit);
                            zoomToCurrentLocation();
                            addCurrentLocationMarker();
                            panelSendThisLocation.setVisibility(View.VISIBLE);
                            listNearbyPlaces.setVisibility(View.GONE);
                        } else {
                            isCurrentLocation = false;
                            imgCurrentLocation.setImageResource(R.drawable.ic_fullscreen);
                            // Leaving pick mode delegates the map reset to imgMyLocation's
                            // handler, which now sees isCurrentLocation false and only recentres
                            // and redraws.
                            imgMyLocation.performClick();
                            panelSendThisLocation.setVisibility(View.GONE);
                            listNearbyPlaces.setVisibility(View.VISIBLE);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // currentLocationItem only has a name, address and position after addCurrentLocationMarker
        // has filled it in pick mode.
        panelSendThisLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendCurrentLocation(currentLocationItem);
            }
        });

    }

    /**
     * Filters the places the detection client reports around the device, rather than running a
     * free-text query. A place matches when its name or address contains the query, ignoring case.
     * For example, "cafe" matches a place named "Blue Cafe". Nothing happens for an empty query or
     * without permission.
     */
    private void performLocationSearch() {
        if (txtLocationMapSearch.getText().toString().length() > 0) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(txtLocationMapSearch.getWindowToken(), 0);
            final String searchStr = txtLocationMapSearch.getText().toString();
            if (mLocationPermissionGranted) {
                final List<PlaceItem> searchList = new ArrayList<>();
                // A null filter returns every likely place near the device, so matches can only
                // come from that set.
                Task<PlaceLikelihoodBufferResponse> placeResult = mPlaceDetectionClient.getCurrentPlace(null);
                placeResult.addOnCompleteListener(new OnCompleteListener<PlaceLikelihoodBufferResponse>() {
                    @Override
                    public void onComplete(@NonNull Task<PlaceLikelihoodBufferResponse> task) {
                        if (task.isSuccessful() && task.getResult() != null) {
                            PlaceLikelihoodBufferResponse likelyPlaces = task.getResult();
                            for (PlaceLikelihood placeLikelihood : likelyPlaces) {
                                String locationName = (String) placeLikelihood.getPlace().getName();
                                String locationAddress = (String) placeLikelihood.getPlace().getAddress();
                                // Both sides are lowercased before the substring test, and both
                                // name and address are dereferenced for every likelihood.
                                if (locationName.toLowerCase().contains(searchStr.toLowerCase()) || locationAddress.toLowerCase().contains(searchStr.toLowerCase())) {
                                    PlaceItem placeItem = new PlaceItem();
                                    placeItem.setId(placeLikelihood.getPlace().getId());
                                    placeItem.setLocationName((String) placeLikelihood.getPlace().getName());
                                    placeItem.setAddress((String) placeLikelihood.getPlace().getAddress());
                                    placeItem.setLatLng(placeLikelihood.getPlace().getLatLng());
                                    placeItem.setViewBounds(placeLikelihood.getPlace().getViewport());
                                    placeItem.setTypes(placeLikelihood.getPlace().getPlaceTypes());
                                    // Uses PlaceItem's equals to skip a place already collected in
                                    // this search.
                                    if (!searchList.contains(placeItem)) {
                                        searchList.add(placeItem);
                                    }
                                }

                            }
                            if (likelyPlaces != null) {
                                // The buffer is released only after every field the list needs has
                                // been copied into PlaceItem objects.
                                likelyPlaces.release();
                            }

                            // The map is cleared and redrawn only when something matched. With no
                            // match the old markers stay and a toast is shown.
                            if (searchList.size() > 0) {
                                if (mMap != null) {
                                    mMap.clear();
                                    for (PlaceItem placeItem : searchList) {
                                        mMap.addMarker(new MarkerOptions()
                                                .title(placeItem.getLocationName())
                                                .position(placeItem.getLatLng())
                                                .snippet(placeItem.getAddress())
                                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_location_marker)));
                                    }
                                }
                            } else {
                                Toast.makeText(mContext, "No places found!", Toast.LENGTH_SHORT).show();
                            }
                            // The list shows the search results, even an empty result. Closing the
                            // search restores placeItemList through updateNearByPlaces.
                            mapNearbyPlacesAdapter = new MapNearbyPlacesAdapter(mContext, searchList);
                            listNearbyPlaces.setAdapter(mapNearbyPlacesAdapter);
                        }
                    }
                });
            }
        }
    }

    /**
     * Centres on the middle of the visible bounds at zoom 17, then animates one zoom level further
     * in. If mMap is null, getMapLatLngBounds returns null and the resulting exception is caught
     * here.
     */
    private void zoomToCurrentLocation() {
        try {
            LatLngBounds latLngBounds = getMapLatLngBounds();
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLngBounds.getCenter(), 17));
            mMap.animateCamera(CameraUpdateFactory.zoomIn());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reverse-geocodes the centre of the visible region, replaces the red marker there with an
     * open info window, and copies the same data into currentLocationItem and the send panel. Runs
     * on entering pick mode and on every camera stop during it.
     */
    private void addCurrentLocationMarker() {
        try {
            LatLngBounds latLngBounds = getMapLatLngBounds();
            // Removing the previous marker first keeps a single red marker on the map as the
            // camera moves.
            if (currMarker != null) {
                currMarker.remove();
                Log.d("@InfoWindow", "Current marker removed!!!" + currMarker.getId());
            }
            Geocoder geocoder = new Geocoder(mContext, Locale.getDefault());
            // Asks for at most one address. An empty list makes get(0) throw, and the catch below
            // then skips the marker, text and item updates.
            List<Address> addresses = geocoder.getFromLocation(
                    latLngBounds.getCenter().latitude,
                    latLngBounds.getCenter().longitude, 1);
            // Falls back to concatenating locality, sublocality and country with no separator. For
            // example, locality "Springfield", no sublocality and country "Canada" give
            // "SpringfieldCanada".
            String locationAddress = addresses.get(0).getAddressLine(0) != null ? addresses.get(0).getAddressLine(0) :
                    new StringBuilder().append(addresses.get(0).getLocality()).append(addresses.get(0).getSubLocality() != null ? addresses.get(0).getSubLocality() : "").append(addresses.get(0).getCountryName()).toString();
            currMarker = mMap.addMarker(new MarkerOptions()
                    .position(latLngBounds.getCenter())
                    .title("Send this location")
                    .snippet(locationAddress)
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)));
            // Opening the info window lets the address show at once, and tapping it sends
            // currentLocationItem through the info-window listener.
            currMarker.showInfoWindow();
            Log.d("@InfoWindow", "New marker added!!!" + currMarker.getId());
            txtThisPlaceAddress.setText(locationAddress);
            // Id and name share the label, so two items built here with the same id compare by
            // whatever PlaceItem's equals uses.
            currentLocationItem.setId("Send this location");
            currentLocationItem.setLocationName("Send this location");
            currentLocationItem.setAddress(locationAddress);
            currentLocationItem.setLatLng(latLngBounds.getCenter());
            currentLocationItem.setViewBounds(latLngBounds);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the "Send your current location" entry from the reverse-geocoded centre of the
     * visible region, in the same way as addCurrentLocationMarker. It puts the entry at the head
     * of placeItemList. Called after each device-location attempt completes.
     */
    private void addOrUpdateMyCurrentLocationToList() {
        try {
            LatLngBounds latLngBounds = getMapLatLngBounds();
            Geocoder geocoder = new Geocoder(mContext, Locale.getDefault());
            List<Address> addresses = geocoder.getFromLocation(
                    latLngBounds.getCenter().latitude,
                    latLngBounds.getCenter().longitude, 1);
            String locationAddress = addresses.get(0).getAddressLine(0) != null ? addresses.get(0).getAddressLine(0) :
                    new StringBuilder().append(addresses.get(0).getLocality()).append(addresses.get(0).getSubLocality() != null ? addresses.get(0).getSubLocality() : "").append(addresses.get(0).getCountryName()).toString();
            PlaceItem placeItem = new PlaceItem();
            placeItem.setId("Send your current location");
            placeItem.setLocationName("Send your current location");
            placeItem.setAddress(locationAddress);
            placeItem.setLatLng(latLngBounds.getCenter());
            placeItem.setViewBounds(latLngBounds);
            // Gives the entry a type list containing only -1, in place of the place types that
            // detected places carry.
            placeItem.setTypes(new ArrayList<Integer>(Arrays.asList(-1)));
            // A first call inserts at index 0. A later equal item overwrites index 0, which is
            // where the earlier copy was inserted.
            if (!placeItemList.contains(placeItem)) {
                placeItemList.add(0, placeItem);
            } else {
                placeItemList.set(0, placeItem);
            }
            // The adapter is null until updateNearByPlaces or a search has created one. In that
            // case the exception is caught below, with the item already in the list.
            mapNearbyPlacesAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Sets the flag synchronously when permission is already held. Otherwise it only starts the
     * system request, and the flag stays as it was until the callback.
     */
    private void getLocationPermission() {
        /*
         * Request location permission, so that we can get the location of the
         * device. The result of the permission request is handled by a callback,
         * onRequestPermissionsResult.
         */
        if (ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            mLocationPermissionGranted = true;
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                    PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Resetting first means that a denial, or a result for any other request code, leaves the
        // flag false even if it had been true before.
        mLocationPermissionGranted = false;
        switch (requestCode) {
            // This is the only case, so the missing break has no effect.
            case PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mLocationPermissionGranted = true;
                }
            }
        }
        // Only a grant updates the map UI and loads the device location and nearby places. A
        // denial is not asked for again from here.
        if (mLocationPermissionGranted) {
            updateLocationUI();
            // When the map is not yet ready, onMapReady's path through checkIsGPSOn and initMap
            // does the same loading later.
            if (mMap != null) {
                getMyLocation();
                getDeviceLocation();
                showCurrentPlace();
            }
        }
    }

    @Override
    public void onMapReady(GoogleMap map) {
        // The map is stored before the provider check, because both initMap and the settings
        // dialog path rely on mMap being set.
        mMap = map;
        checkIsGPSOn();
    }

    /**
     * Runs once the providers are on. The order is map UI settings, then the synchronous
     * last-known fix into mDefaultLocation, then the asynchronous fused fetch. Place detection
     * runs 500 ms later. Of the listeners, only camera idle and info-window click change anything;
     * the others just log.
     */
    private void initMap() {
        updateLocationUI();
        getMyLocation();
        getDeviceLocation();
        // The Handler is bound to the main thread's looper, so showCurrentPlace runs on the UI
        // thread after the delay.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showCurrentPlace();
            }
        }, 500);
        mMap.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
            @Override
            public void onCameraMove() {
                Log.d("@LocationSend", "Camera moved!!!");
            }
        });
        mMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                Log.d("@InfoWindow", "Camera idle now!!!");
                // In pick mode each camera stop re-geocodes the new centre, so panning the map
                // moves the red marker and the send panel's address along with it.
                if (isCurrentLocation) {
                    addCurrentLocationMarker();
                }
            }
        });
        mMap.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
            @Override
            public void onCameraMoveStarted(int i) {
                Log.d("@LocationSend", "Camera  move started!!!");
            }
        });
        mMap.setOnInfoWindowCloseListener(new GoogleMap.OnInfoWindowCloseListener() {
            @Override
            public void onInfoWindowClose(Marker marker) {
                Log.d("@InfoWindow", "It is closing." + marker.getId());
            }
        });
        mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            // The "Send this location" marker sends currentLocationItem. Any other marker sends
            // its own title, snippet and position.
            @Override
            public void onInfoWindowClick(Marker marker) {
                PlaceItem placeItem = currentLocationItem;
                // While currMarker is null, every tapped marker takes this branch and is sent with
                // its own data.
                if (!marker.equals(currMarker)) {
                    placeItem = new PlaceItem();
                    placeItem.setLocationName(marker.getTitle());
                    placeItem.setAddress(marker.getSnippet());
                    placeItem.setLatLng(marker.getPosition());
                }
                sendCurrentLocation(placeItem);
            }
        });
    }

    /**
     * Set when the user opens location settings from the dialog, so that onResume knows to finish
     * the setup that was skipped.
     */
    private boolean isGPSSettingsRequested = false;

    @Override
    protected void onResume() {
        super.onResume();

        // Without the settings detour, resuming does nothing here.
        if (isGPSSettingsRequested) {
            final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // On return from settings, either provider is enough, whereas checkIsGPSOn asks for
            // both GPS and network. If neither is on, the flag stays set and the next resume
            // checks again.
            if (        manager.isProviderEnabled(LocationManager.GPS_PROVIDER) || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                isGPSSettingsRequested = false;
                initMap();
                Handler handler = new Handler();
                // After 1500 ms, a simulated tap on imgMyLocation clears the map, recentres and
                // redraws the nearby places.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        imgMyLocation.performClick();
                    }
                }, 1500);
            }
        }
    }

    /**
     * Starts the map only when both GPS and network providers are on. Otherwise a dialog either
     * opens location settings, with onResume picking up on return, or closes the activity.
     */
    private void checkIsGPSOn() {
        final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER) && manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            initMap();
        } else {
            AlertDialog alertDialog = new AlertDialog.Builder(mContext)
                    //set title
                    .setTitle("GPS is disabled")
                    //set message
                    .setMessage("GPS is disabled in your device. Would you like to enable it?")
                    //set positive button
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            //set what would happen when positive button is clicked
                            isGPSSettingsRequested = true;
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivity(intent);
                        }
                    })
                    //set negative button
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            //set what should happen when negative button is clicked
                            finish();
                        }
                    })
                    .show();
        }
    }

    /**
     * Updates the map's UI settings based on whether the user has granted location permission.
     */
    private void updateLocationUI() {
        // Both branches turn off the map's built-in my-location layer and button. The granted
        // branch also hides the map toolbar. The denied branch forgets the last location and asks
        // for permission again, and a grant comes back through onRequestPermissionsResult.
        if (mMap == null) {
            return;
        }
        try {
            if (mLocationPermissionGranted) {
                // The built-in layer stays off because this screen draws its own marker through
                // addMyLocationMarker and has its own imgMyLocation button.
                mMap.setMyLocationEnabled(false);
                mMap.getUiSettings().setMyLocationButtonEnabled(false);
                mMap.getUiSettings().setMapToolbarEnabled(false);
            } else {
                mMap.setMyLocationEnabled(false);
                mMap.getUiSettings().setMyLocationButtonEnabled(false);
                mLastKnownLocation = null;
                getLocationPermission();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gets the current location of the device, and positions the map's camera.
     */
    private void getDeviceLocation() {
        /*
         * Get the best and most recent location of the device, which may be null in rare
         * cases when a location is not available.
         */
        try {
            // Does nothing without permission. In that case the list entry for the current
            // location is not added either.
            if (mLocationPermissionGranted) {
                Task<Location> locationResult = mFusedLocationProviderClient.getLastLocation();
                // Passing the activity scopes the listener to it, so the listener is removed when
                // the activity stops.
                locationResult.addOnCompleteListener(this, new OnCompleteListener<Location>() {
                    @Override
                    public void onComplete(@NonNull Task<Location> task) {
                        if (task.isSuccessful()) {
                            // Set the map's camera position to the current location of the device.
                            mLastKnownLocation = task.getResult();
                            // A successful task can still yield null, and then the camera stays
                            // where it is.
                            if (mLastKnownLocation != null) {
                                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                                        new LatLng(mLastKnownLocation.getLatitude(),
                                                mLastKnownLocation.getLongitude()), 15));
                            }
                        } else {
                            Log.d("@SendLocation", "Current location is null. Using defaults.");
                            Log.e("@SendLocation", "Exception: %s", task.getException());
                            if (mDefaultLocation != null) {
                                mMap.moveCamera(CameraUpdateFactory
                                        .newLatLngZoom(mDefaultLocation, 15));
                                mMap.getUiSettings().setMyLocationButtonEnabled(false);
                            }
                        }
                        // Runs after both success and failure, so each device-location attempt
                        // refreshes the "Send your current location" entry.
                        addOrUpdateMyCurrentLocationToList();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tries the GPS provider's last fix first, then the best enabled provider for coarse accuracy.
     * It stores the result in mDefaultLocation, or (0, 0) when there is no fix, and returns the
     * Location found or null.
     */
    private Location getMyLocation() {
        Location currentLocation = null;
        if (mLocationPermissionGranted) {
            LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            currentLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (currentLocation == null) {
                Criteria criteria = new Criteria();
                criteria.setAccuracy(Criteria.ACCURACY_COARSE);
                currentLocation = locationManager.getLastKnownLocation(locationManager.getBestProvider(criteria, true));
            }
            if (currentLocation != null) {
                mDefaultLocation = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
            } else {
                mDefaultLocation = new LatLng(0, 0);
            }
        }
        return currentLocation;
    }

    /**
     * The very large zIndex draws the my-location marker above the place markers, which keep the
     * default zIndex.
     */
    private void addMyLocationMarker() {
        mMap.addMarker(new MarkerOptions()
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_radio_selected)).zIndex(999999f)
                .position(mDefaultLocation));
    }

    /**
     * Adds up to M_MAX_ENTRIES - 1 detected places to placeItemList, skipping the first likelihood
     * the buffer yields, then redraws. For example, 5 results give maxEntry 5, and entries 1 to 4
     * are added. 30 results give maxEntry 20, and entries 1 to 19 are added before the break.
     */
    private void showCurrentPlace() {
        if (mLocationPermissionGranted) {
            Log.d("@LocationSend", "It is called!!!");
            Task<PlaceLikelihoodBufferResponse> placeResult = mPlaceDetectionClient.getCurrentPlace(null);
            placeResult.addOnCompleteListener
                    (new OnCompleteListener<PlaceLikelihoodBufferResponse>() {
                        @Override
                        public void onComplete(@NonNull Task<PlaceLikelihoodBufferResponse> task) {
                            if (task.isSuccessful() && task.getResult() != null) {
                                PlaceLikelihoodBufferResponse likelyPlaces = task.getResult();
                                int maxEntry = M_MAX_ENTRIES;
                                if (likelyPlaces.getCount() < M_MAX_ENTRIES) {
                                    maxEntry = likelyPlaces.getCount();
                                }
                                Log.d("@LocationSend", "Got data..." + maxEntry);
                                int count = 0;
                                for (PlaceLikelihood placeLikelihood : likelyPlaces) {
                                    // The entry at count 0 is counted but never added to the list.
                                    if (count != 0) {
                                        Log.d("@LocationSend", "@" + placeLikelihood.getPlace().getPlaceTypes());
                                        PlaceItem placeItem = new PlaceItem();
                                        placeItem.setId(placeLikelihood.getPlace().getId());
                                        placeItem.setLocationName((String) placeLikelihood.getPlace().getName());
                                        placeItem.setAddress((String) placeLikelihood.getPlace().getAddress());
                                        placeItem.setLatLng(placeLikelihood.getPlace().getLatLng());
                                        placeItem.setViewBounds(placeLikelihood.getPlace().getViewport());
                                        placeItem.setTypes(placeLikelihood.getPlace().getPlaceTypes());
                                        // Repeated calls, such as one from the permission callback
                                        // and one from initMap, add only places not already
                                        // present by PlaceItem's equals.
                                        if (!placeItemList.contains(placeItem)) {
                                            placeItemList.add(placeItem);
                                        }
                                    }
                                    count++;
                                    // Stops once count reaches maxEntry, so no more than maxEntry
                                    // likelihoods are visited.
                                    if (count > (maxEntry - 1)) {
                                        break;
                                    }
                                }
                                // Release the place likelihood buffer, to avoid memory leaks.
                                likelyPlaces.release();
                                Log.d("@LocationSend", "#" + placeItemList.size());
                                // Redraws markers and rebuilds the list adapter from the updated
                                // placeItemList.
                                updateNearByPlaces();
                            } else {
                                Log.d("@LocationSend", "Got no data..." + task.getException().getMessage());
                            }
                        }
                    });
        }
    }

    /**
     * Clearing the map also removes the red marker's overlay. The my-location marker and one
     * marker per list item are then drawn again. The adapter is rebuilt even when the map is not
     * ready.
     */
    private void updateNearByPlaces() {
        if (mMap != null) {
            mMap.clear();
            addMyLocationMarker();
            for (PlaceItem placeItem : placeItemList) {
                mMap.addMarker(new MarkerOptions()
                        .title(placeItem.getLocationName())
                        .position(placeItem.getLatLng())
                        .snippet(placeItem.getAddress())
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_location_marker)));
            }
        }
        mapNearbyPlacesAdapter = new MapNearbyPlacesAdapter(mContext, placeItemList);
        listNearbyPlaces.setAdapter(mapNearbyPlacesAdapter);
    }

    /**
     * Returns the smallest bounds that contain all four corners of the visible region, which with
     * tilt can be a trapezoid rather than a rectangle. Returns null without a map, and callers
     * then fail on getCenter inside their own try blocks.
     */
    public LatLngBounds getMapLatLngBounds() {
        if (mMap != null) {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            VisibleRegion visibleRegion = mMap.getProjection().getVisibleRegion();
            LatLng bottomLeftLatLng = visibleRegion.nearLeft;
            LatLng bottomRightLatLng = visibleRegion.nearRight;
            LatLng topLeftLatLng = visibleRegion.farLeft;
            LatLng topRightLatLng = visibleRegion.farRight;
            builder.include(bottomLeftLatLng);
            builder.include(bottomRightLatLng);
            builder.include(topLeftLatLng);
            builder.include(topRightLatLng);
            return builder.build();
        }
        return null;
    }

    /**
     * Builds JSON of the form {"name", "address", "latlng": {"lat", "lng"}, "file_path"} and
     * leaves pick mode. It reduces the map to one red marker and keeps the camera target inside
     * the item's view bounds. It then saves a snapshot under the shared Pictures folder and
     * finishes with the JSON in the result intent.
     */
    public void sendCurrentLocation(PlaceItem currentLocation) {
        try {
            if (mMap != null && mLocationPermissionGranted) {
                isCurrentLocation = false;
                final JSONObject data = new JSONObject();
                data.put("name", currentLocation.getLocationName());
                data.put("address", currentLocation.getAddress());
                final JSONObject latlng = new JSONObject();
                latlng.put("lat", currentLocation.getLatLng().latitude);
                latlng.put("lng", currentLocation.getLatLng().longitude);
                data.put("latlng", latlng);
                if (currMarker != null) {
                    currMarker.hideInfoWindow();
                    currMarker.remove();
                }
                mMap.clear();
                // Limits where the camera target can go to the chosen place's bounds while the
                // snapshot is taken.
                mMap.setLatLngBoundsForCameraTarget(currentLocation.getViewBounds());
                currMarker = mMap.addMarker(new MarkerOptions()
                        .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED))
                        .position(currentLocation.getLatLng()));
                // The info window is kept closed so that it does not appear in the snapshot.
                currMarker.hideInfoWindow();
                final File imageFile = getDir();
                // mkdir creates only the last folder, so the Pictures directory must already
                // exist. On failure the method returns with a toast and the activity stays open
                // without a result.
                if (!imageFile.exists()) {
                    if (!imageFile.mkdir()) {
                        Log.d("@Debug", "Can't create directory to save image.");
                        Toast.makeText(mContext, "Can't create directory to save image.",
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                Date date = new Date();
                // Names have second resolution, for example Picture_ followed by 14 digits. Two
                // sends within the same second produce the same path.
                String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss").format(date);
                String imageName = "Picture_" + timeStamp + ".jpg";
                final String completeImagePath = imageFile.getPath() + File.separator + imageName;

                final GoogleMap.SnapshotReadyCallback callback = new GoogleMap.SnapshotReadyCallback() {
                    @Override
                    public void onSnapshotReady(Bitmap snapshot) {
                        // A null snapshot skips writing the file, but the result is still returned
                        // with file_path pointing at that path.
                        Bitmap bitmap = snapshot;
                        if (bitmap != null) {
                            OutputStream fout = null;
                            File pictureFile = new File(completeImagePath);
                            try {
                                fout = new FileOutputStream(pictureFile);
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fout);
                                // The stream is closed only when compression succeeds. An
                                // exception skips the close and still falls through to return the
                                // result.
                                fout.close();
                                Log.d("@LocationSend", "Path :" + completeImagePath);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        Intent intent = new Intent();
                        intent.putExtra("status", "ok");
                        intent.putExtra("data", data.toString());
                        // The caller receives result code 56460 with "status" set to "ok" and
                        // "data" holding the JSON string.
                        setResult(56460, intent);
                        finish();
                    }
                };
                // file_path is added before the snapshot is scheduled, and data.toString() in the
                // callback runs later, so the returned JSON includes it.
                data.put("file_path", completeImagePath);
                final Handler handler = new Handler();
                // After a 1000 ms delay, the cleared map with its single marker has been redrawn
                // before the snapshot is requested. The result is set and the activity finished
                // once the snapshot callback has run.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mMap.snapshot(callback);
                    }
                }, 1000);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The snapshot folder is a named subfolder of the shared external Pictures directory.
     */
    private File getDir() {
        File sdDir = Environment.
                getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        return new File(sdDir, "Rapo.io");
    }

    /**
     * Scales the longer side down to threshold while keeping the aspect ratio, and returns the
     * same Bitmap when the longer side is already at or below threshold. For example, 4000x3000
     * with threshold 1000 becomes 1000x750, a 2000x2000 square with threshold 500 becomes 500x500,
     * and 300x300 with threshold 1000 is returned unchanged.
     */
    public static Bitmap getScaledDownBitmap(Bitmap bitmap, int threshold, boolean isNecessaryToKeepOrig) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int newWidth = width;
        int newHeight = height;
        // Only rescale if necessary
        if (width > height && width > threshold) {
            newWidth = threshold;
            // The multiplication is done in float and then truncated. For example, 1000x333 with
            // threshold 500 gives 333 * 500 / 1000 = 166.5, so the height becomes 166.
            newHeight = (int) ((float) height * threshold / width);
        }
        if (width > height && width <= threshold) {
            //the bitmap is already smaller than our required dimension, no need to resize it
            return bitmap;
        }
        if (width < height && height > threshold) {
            newHeight = threshold;
            newWidth = (int) ((float) width * threshold / height);
        }
        if (width < height && height <= threshold) {
            //the bitmap is already smaller than our required dimension, no need to resize it
            return bitmap;
        }
        if (width == height && width > threshold) {
            newWidth = threshold;
            newHeight = newWidth;
        }
        if (width == height && width <= threshold) {
            //the bitmap is already smaller than our required dimension, no need to resize it
            return bitmap;
        }
        return getResizedBitmap(bitmap, newWidth, newHeight, isNecessaryToKeepOrig);
    }

    /**
     * Derives separate x and y scale factors from the target size. For example, 4000x3000 to
     * 1000x750 gives 0.25 on both axes. It draws the source through that matrix into a new bitmap
     * and, unless asked to keep the original, recycles the source, after which the caller must not
     * use it.
     */
    private static Bitmap getResizedBitmap(Bitmap bm, int newWidth, int newHeight,
                                           boolean isNecessaryToKeepOrig) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        // CREATE A MATRIX FOR THE MANIPULATION
        Matrix matrix = new Matrix();
        // RESIZE THE BIT MAP
        matrix.postScale(scaleWidth, scaleHeight);

        // The filter flag is false, so pixels are sampled without bilinear filtering when scaling
        // down.
        Bitmap resizedBitmap = Bitmap.createBitmap(bm,
                0, 0, width, height, matrix, false);
        if (!isNecessaryToKeepOrig) {
            bm.recycle();
        }

        return resizedBitmap;
    }
}
