/*
 * Lets the signed-in user pick a place on a map, find channels near it through a server search,
 * and subscribe to one of them. The place is kept as JSON in broadCastGeoObj. It is filled by
 * reverse-geocoding the device location when the map is ready, by geocoding typed text, or by a
 * chosen address; each fill writes the search box and calls getNearestChannels. That method posts
 * the coordinates, seekbar radius, spinner unit and box text to the server, and on an ok reply
 * updateSearchChannelList redraws markers, radius circles and the channel list. subscribeChannel
 * checks SQLite and a chain of Firebase reads, then writes the subscription to both and closes the
 * screen.
 */
package io.garronex;

import android.animation.Animator;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.view.MotionEventCompat;
import androidx.customview.widget.ViewDragHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

import io.garronex.adapter.GeoAddressAdapter;
import io.garronex.adapter.SubscribeChannelAdapter;
import io.garronex.api.FirebaseHelper;
import io.garronex.custom.StartPointSeekBar;
import io.garronex.dao.ChannelDAO;
import io.garronex.dao.RapoDBHelper;
import io.garronex.dao.UserAccountDAO;
import io.garronex.model.Channel;
import io.garronex.model.SearchAddress;
import io.garronex.model.SubscribeChannel;
import io.garronex.model.UserAccount;
import io.garronex.util.AsyncTaskManager;
import io.garronex.util.Helper;
import io.garronex.util.OKHttpSingleTon;
import io.garronex.util.SessionManager;

import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own map-ready callback and platform LocationListener. getMyLocation registers it for
 * network and GPS updates, and onDestroy removes them. The GoogleApiClient callbacks only log.
 */
public class SubscribeChannelInGeo extends AppCompatActivity implements OnMapReadyCallback, LocationListener, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * Null until onMapReady runs. The button handlers check it, while updateUI, drawCircularRadius
     * and updateSearchChannelList use it directly.
     */
    private GoogleMap mMap;
    private Marker currentPosMarker;
    /**
     * Recreated with the default locale before every lookup, both on the main thread and inside
     * the background suggestion task.
     */
    private Geocoder geocoder;
    private EditText txtSearchAddress;
    private ImageView btnClearSearchAddress;
    private SeekBar seekbarRadius;
    private TextView txtSearchRadius;
    private CardView btnMyLocation, btnZoomIn, btnZoomOut;
    private ImageView btnGeoBack;
    private RelativeLayout panelGeoMap, panelGeoSearch;
    private CardView panelGeoSearchBox;
    private RelativeLayout panelShowChannelList;
    private LinearLayout panelSearchGeoChannels;
    private RecyclerView listGeoSearchResults;
    private RecyclerView listGeoChannels;
    private Spinner listSearchRadiusIn;
    private GeoAddressAdapter geoAddressAdapter;
    private SubscribeChannelAdapter subscribeChannelAdapter;
    private RecyclerView.LayoutManager geoChannelLayout;
    private ViewDragHelper viewDragHelper;
    private StartPointSeekBar seekbarGeoRadiusMeter;
    /**
     * Colour strings from the colors_alpha array, parsed with Color.parseColor for circle fills;
     * lastColorPos picks the next one.
     */
    private String[] colors;
    private Spinner listSearchRadius;
    private Context mContext;
    /**
     * The selected place, with keys lat, long, sub-loc, loc, sub-adm-area, adm-area, pcode, con
     * and searchStr; missing address parts are stored as empty strings. getNearestChannels sends
     * lat and long, and updateSearchChannelList centres the search circle on them, so both must be
     * set before a search can send a request.
     */
    private JSONObject broadCastGeoObj = new JSONObject();
    private FirebaseHelper firebaseHelper;
    private RapoDBHelper dbHelper;
    private UserAccountDAO userAccountDAO;
    private ChannelDAO channelDAO;
    /**
     * Account key from the session, empty when none is stored; it goes into the search form and
     * into every Firebase path of the subscribe flow.
     */
    private String loggedInUserId;
    /**
     * Gates the search box watcher: while false, text changes neither open the suggestion panel
     * nor start a geocode. Code that writes the box itself keeps it false across its own setText
     * so that write does not trigger a lookup.
     */
    private boolean isGeoSearch = false;
    /**
     * Raw geocoder matches for the typed text, refilled by the background task and turned into
     * geoSearchRows on the UI thread.
     */
    private List<Address> geoSearchResults = new ArrayList<>();
    // The suggestion rows listGeoSearchResults shows, one for each of geoSearchResults, rebuilt
    // on the UI thread.
    private List<SearchAddress> geoSearchRows = new ArrayList<>();
    private MarkerOptions currentMarkerOptions = new MarkerOptions().position(new LatLng(0, 0));
    private SharedPreferences mSession;
    /**
     * While false, each accepted location update recentres the camera in onLocationChanged.
     */
    private boolean isSearchDone = false;
    /**
     * Set on the first touch of the radius seekbar so a search runs on stop-tracking only after
     * the user has touched it; nothing clears it afterwards.
     */
    private boolean isRadiusSelected = false;
    /**
     * Same guard for the unit spinner: a Spinner reports its initial selection when laid out, and
     * this flag keeps that call from starting a search before the user has touched it.
     */
    private boolean isRadiusInSelected = false;
    private DatabaseReference rapoFirebaseRef;
    /**
     * True while a zoom-button animation runs; updateUI skips recentring then, so a location
     * update does not cut into the user's zoom.
     */
    private boolean isZoomingManually = false;
    /**
     * Zoom restored by updateUI and moveToPosition. Starts at 13, is replaced by the camera zoom
     * after a zoom-button animation, and by getZoomLevel for each drawn circle.
     */
    private float zoomLevel = 13;
    private List<SubscribeChannel> subscribeChannelList = new ArrayList<>();
    /**
     * Index of the next colour in colors, reset to 0 each time the channel results are redrawn.
     */
    private int lastColorPos = 0;
    private double searchRadius = 1.0;
    /**
     * Local account for the logged-in key; its name and photo URL go into the subscriber record
     * written after a subscription.
     */
    private UserAccount myAccount;

    // Google Locaiton Service variables
    Location mCurrentLocation;
    /**
     * Time of the last accepted location update, formatted with the default time format.
     */
    String mLastUpdateTime;
    private static final long INTERVAL = 10000; //The desired interval for location updates. Inexact. Updates may be more or less frequent.
    private static final long FASTEST_INTERVAL = 5000;//The fastest rate for active location updates. Updates will never be more frequent than this value
    LocationRequest mLocationRequest;
    GoogleApiClient mGoogleApiClient;


    /**
     * Wires the screen: reads the session key, opens the Firebase and SQLite helpers, binds views
     * and adapters, builds the location client and requests the map asynchronously. No search runs
     * here; the first one starts in onMapReady once a location has been reverse-geocoded.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = SubscribeChannelInGeo.this;
        setContentView(R.layout.subscribe_channel_in_geo);

        // Fetch preference values from sharedPref
        mSession = new SessionManager(mContext).getSharedPreferences();
        loggedInUserId = mSession.getString("rapoAccountKey", "");

        // Intialize Firebase
        firebaseHelper = new FirebaseHelper(mContext);
        rapoFirebaseRef = FirebaseDatabase.getInstance().getReference();

        // Intialize Rapo SQLite Datbase
        dbHelper = RapoDBHelper.getRapoDBInstance(mContext);
        channelDAO = ChannelDAO.getInstance(dbHelper);
        userAccountDAO = UserAccountDAO.getInstance(dbHelper);
        myAccount = userAccountDAO.getUserAccount(loggedInUserId);
        colors = mContext.getResources().getStringArray(R.array.colors_alpha);

        txtSearchAddress = findViewById(R.id.txtSearchLocation);
        btnClearSearchAddress = findViewById(R.id.clearSearchLocation);

        btnMyLocation = findViewById(R.id.btnMyLocation);
        btnZoomIn = findViewById(R.id.btnZoomIn);
        btnZoomOut = findViewById(R.id.btnZoomOut);

        listGeoSearchResults = findViewById(R.id.listGeoSearchResults);
        LinearLayoutManager geoLayout = new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false);
        listGeoSearchResults.setLayoutManager(geoLayout);
        // geoSearchRows is only cleared and refilled, never reassigned, and each change is
        // followed by notifyDataSetChanged on this adapter.
        geoAddressAdapter = new GeoAddressAdapter(mContext, "", geoSearchRows, "Search");
        listGeoSearchResults.setAdapter(geoAddressAdapter);

        listGeoChannels = findViewById(R.id.listGeoChannels);
        geoChannelLayout = new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false);
        listGeoChannels.setLayoutManager(geoChannelLayout);

        listSearchRadiusIn = findViewById(R.id.listBroadcastRadiusIn);
        // subscribeChannelList is likewise only cleared and refilled in updateSearchChannelList,
        // followed by notifyDataSetChanged.
        subscribeChannelAdapter = new SubscribeChannelAdapter(mContext, subscribeChannelList);
        listGeoChannels.setAdapter(subscribeChannelAdapter);
        panelShowChannelList = findViewById(R.id.panelShowChannelList);
        panelGeoSearchBox = findViewById(R.id.panelGeoSearchBox);
        panelSearchGeoChannels = findViewById(R.id.panelGeoChannels);
        // Brings the channel list back into view: the top margin left by a drag is reset, the
        // panel is made visible, and the list slides from any off-screen translation back to 0
        // over one second.
        panelShowChannelList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) listGeoChannels.getLayoutParams();
                params.topMargin = 0;
                listGeoChannels.setLayoutParams(params);
                panelSearchGeoChannels.setVisibility(View.VISIBLE);
                listGeoChannels.animate().translationY(0).setDuration(1000).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        panelSearchGeoChannels.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
            }
        });

        // Lets the user drag the channel list by changing its top margin and, on release, either
        // slide it off screen or snap it back. Every event is consumed except a DOWN on a list
        // that can scroll.
        listGeoChannels.setOnTouchListener(new View.OnTouchListener() {
            private int initialX;
            private int initialY;
            private float initialTouchX;
            private float initialTouchY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (MotionEventCompat.getActionMasked(event)) {
                    case MotionEvent.ACTION_DOWN:
                        Log.d("@Gesture", "Action was DOWN");
                        // Only Y is recorded; each MOVE measures from this point.
                        initialY = (int) event.getY();

                        // When the list can scroll, returning false lets the event reach the
                        // RecyclerView's own touch handling.
                        if (Helper.isRecyclerScrollable(listGeoChannels)) {
                            Log.d("@Gesture", "It has scroll bar and stopped!!!");
                            return false;
                        } else {
                            return true;
                        }

                    case MotionEvent.ACTION_UP:
                        Log.d("@Gesture", "Action was UP");
                        LinearLayout.LayoutParams paramsUp = (LinearLayout.LayoutParams) listGeoChannels.getLayoutParams();
                        DisplayMetrics displayMetrics = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

                        Log.d("@Gesture", paramsUp.topMargin + "#" + listGeoChannels.getHeight() + "#" + listGeoChannels.getMeasuredHeight() + "#" + displayMetrics.heightPixels / 2);

                        // A list shorter than half the screen is dismissed, otherwise restored. On
                        // a 1920-pixel-tall display the cutoff is 960: a list 800 pixels high
                        // slides down by 1920 pixels and its panel is hidden when the slide ends.
                        if (listGeoChannels.getHeight() < displayMetrics.heightPixels / 2) {
                            Log.d("@Gesture", "Need to move down!!!");
                            listGeoChannels.animate().translationY(displayMetrics.heightPixels).setDuration(1000).setListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    panelSearchGeoChannels.setVisibility(View.GONE);
                                }

                                @Override
                                public void onAnimationCancel(Animator animation) {

                                }

                                @Override
                                public void onAnimationRepeat(Animator animation) {

                                }
                            });
                        } else {
                            Log.d("@Gesture", "Need to move up!!!");
                            // The margin grown by dragging is cleared before sliding back, so the
                            // list ends at its laid-out position.
                            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) listGeoChannels.getLayoutParams();
                            params.topMargin = 0;
                            listGeoChannels.setLayoutParams(params);
                            listGeoChannels.animate().translationY(0).setDuration(1000).setListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) {
                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    panelSearchGeoChannels.setVisibility(View.VISIBLE);
                                }

                                @Override
                                public void onAnimationCancel(Animator animation) {

                                }

                                @Override
                                public void onAnimationRepeat(Animator animation) {

                                }
                            });
                        }
                        return true;

                    case MotionEvent.ACTION_MOVE:
                        float currentXDown = event.getX();
                        int currentYDown = (int) event.getY();

                        LinearLayout.LayoutParams paramsDown = (LinearLayout.LayoutParams) listGeoChannels.getLayoutParams();
                        // Adds the distance from the DOWN point to the current finger Y to the top
                        // margin, so dragging down pushes the list lower; DOWN at 100 and a MOVE
                        // at 140 adds 40 pixels.
                        paramsDown.topMargin += currentYDown - initialY;
                        v.setLayoutParams(paramsDown);

                        return true;
                    default:
                        // Other actions, such as CANCEL, only redraw the panel and are still
                        // consumed.
                        panelSearchGeoChannels.invalidate();
                        return true;
                }
            }


        });
        btnGeoBack = findViewById(R.id.geoGoBack);

        panelGeoMap = findViewById(R.id.panelGeoMap);
        panelGeoSearch = findViewById(R.id.panelGeoSearch);
        seekbarRadius = findViewById(R.id.seekbarGeoRadius);
        seekbarRadius.setPadding(15, 0, 0, 15);
        txtSearchRadius = findViewById(R.id.txtSearchRadius);

        // The request only stores interval and priority; the client built next gets this activity
        // as its connection and failure listener.
        createLocationRequest();
        mGoogleApiClient = new GoogleApiClient.Builder(mContext)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).build();
        // getMapAsync calls onMapReady later on the main thread. Without a fragment under
        // map_container the toast shows, mMap stays null and the map buttons do nothing.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_container);
        if (mapFragment != null) {
            mapFragment.getMapAsync(this);
        } else {
            Toast.makeText(mContext, "Map fragment not found", Toast.LENGTH_SHORT).show();
        }

        // Recentres on the device: the last known location from the best enabled provider, falling
        // back to getMyLocation, is reverse-geocoded by getLocationGeo mode 0, which also rewrites
        // the box and reruns the channel search.
        btnMyLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (mMap != null) {

                    LocationManager locationManager = (LocationManager) mContext
                            .getSystemService(LOCATION_SERVICE);
                    Location location = locationManager.getLastKnownLocation(locationManager
                            .getBestProvider(new Criteria(), true));

                    if (location == null) {
                        location = getMyLocation(mContext);
                    }

                    if (location != null) {
                        getLocationGeo(new LatLng(location.getLatitude(), location.getLongitude()), null, 0);
                        Log.d("@Wifi", "Lat :" + location.getLatitude() + "##" + location.getLongitude());
                    } else {
                        Log.d("@Wifi", "Location is null!!!");
                    }
                }
            }
        });

        // isZoomingManually stays true for the one-second animation so updateUI will not recentre
        // mid-zoom; onFinish copies the resulting zoom into zoomLevel so later recentring keeps
        // it.
        btnZoomIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (mMap != null) {
                    isZoomingManually = true;
                    mMap.animateCamera(CameraUpdateFactory.zoomIn(), 1000, new GoogleMap.CancelableCallback() {
                        @Override
                        public void onFinish() {
                            isZoomingManually = false;
                            zoomLevel = mMap.getCameraPosition().zoom;
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
                }
            }
        });
        // Same as the zoom-in handler, using zoomOut.
        btnZoomOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (mMap != null) {
                    isZoomingManually = true;
                    mMap.animateCamera(CameraUpdateFactory.zoomOut(), 1000, new GoogleMap.CancelableCallback() {
                        @Override
                        public void onFinish() {
                            isZoomingManually = false;
                            zoomLevel = mMap.getCameraPosition().zoom;
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
                }

            }
        });
        // Returning false lets the EditText still take the touch for focus and cursor after the
        // suggestion panel is shown; the panel only opens once a geocode has enabled isGeoSearch.
        txtSearchAddress.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (isGeoSearch) {
                    showSearchView();
                }
                return false;
            }
        });
        // Debounces typed text into geocoder suggestions. Each change cancels the pending timer,
        // so with at least 3 characters and isGeoSearch set, a lookup starts 2 seconds after the
        // last change; shorter or empty text clears the suggestions instead.
        txtSearchAddress.addTextChangedListener(new TextWatcher() {
            // The single pending countdown, kept across calls of this watcher so the next change
            // can cancel it.
            CountDownTimer timer = null;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                if (timer != null) {
                    timer.cancel();
                }
                // The clear button follows whether the box has text; a non-empty change while
                // search is enabled also switches to the suggestion panel.
                if (s != null && s.toString().length() > 0) {
                    btnClearSearchAddress.setVisibility(View.VISIBLE);

                    if (isGeoSearch) {
                        showSearchView();
                    }
                } else {
                    btnClearSearchAddress.setVisibility(View.GONE);
                }
                Log.d("@Geo", "Search Status:" + isGeoSearch);
                // length > 2 means at least 3 characters: typing ab clears the suggestions, while
                // abc schedules a lookup.
                if (s != null && s.toString().length() > 2 && isGeoSearch == true) {
                    // Geocode the typed text once the user pauses typing
                    timer = new CountDownTimer(2000, 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {

                        }

                        @Override
                        public void onFinish() {
                            final String searchKey = s.toString();
                            // The geocoder call blocks, so it runs in doInBackground and asks for
                            // up to 10 matches; onPostExecute rebuilds the rows on the UI thread.
                            // Exceptions in either step are only printed.
                            AsyncTask<Void, Void, Void> getAddress = new AsyncTask<Void, Void, Void>() {

                                @Override
                                protected Void doInBackground(Void... params) {
                                    geocoder = new Geocoder(mContext, Locale.getDefault());
                                    try {
                                        geoSearchResults.clear();
                                        // Reads the live Editable, so it sees the text as it is
                                        // when this background step runs.
                                        List<Address> addressList = geocoder.getFromLocationName(s.toString(), 10);
                                        Log.d("@Geo", "Address List:" + addressList.size());
                                        if (addressList != null && addressList.size() > 0) {
                                            geoSearchResults.addAll(addressList);
                                        }

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void aVoid) {
                                    super.onPostExecute(aVoid);


                                    try {
                                        geoSearchRows.clear();
                                        for (Address address : geoSearchResults) {
                                            SearchAddress row = new SearchAddress();
                                            row.setType(1);
                                            // Each row shows the first address line, or an empty
                                            // name when the Address has no lines (its max index is
                                            // -1).
                                            row.setName(address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : "");
                                            geoSearchRows.add(row);
                                        }
                                        geoAddressAdapter.notifyDataSetChanged();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            };
                            getAddress.execute();
                        }
                    }.start();
                } else {
                    geoSearchResults.clear();
                    geoSearchRows.clear();
                    if (geoAddressAdapter != null) {
                        geoAddressAdapter.notifyDataSetChanged();
                    }
                }

            }
        });

        // The keyboard's search action geocodes the box text on the main thread, keeps only the
        // best match and hands it to updateBroadcastLocation; returning false lets the default
        // action handling run too.
        txtSearchAddress.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String searchKey = txtSearchAddress.getText().toString();
                    if (searchKey != null && searchKey.length() > 2) {
                        try {
                            geocoder = new Geocoder(mContext, Locale.getDefault());
                            List<android.location.Address> addressList = geocoder.getFromLocationName(searchKey, 1);
                            if (addressList != null && addressList.size() > 0) {
                                Address selectedAddress = addressList.get(0);
                                updateBroadcastLocation(selectedAddress);
                            } else {
                                Toast.makeText(mContext, "Sorry,No locaiton found!!!", Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        Toast.makeText(mContext, "Sorry,Search word at least has 3 characters!!!", Toast.LENGTH_SHORT).show();
                    }
                }


                return false;
            }
        });
        // setText("") also fires the watcher, which takes its empty-text branch before the lines
        // below run.
        btnClearSearchAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                txtSearchAddress.setText("");
                btnClearSearchAddress.setVisibility(View.GONE);
                geoSearchResults.clear();
                geoSearchRows.clear();
                if (geoAddressAdapter != null) {
                    geoAddressAdapter.notifyDataSetChanged();
                }
            }
        });
        // Back leaves the suggestion panel for the map without changing the selected place.
        btnGeoBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                panelGeoMap.setVisibility(View.VISIBLE);
                panelGeoSearch.setVisibility(View.GONE);
                btnGeoBack.setVisibility(View.GONE);
            }
        });
        seekbarRadius.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                isRadiusSelected = true;
                return false;
            }
        });
        seekbarRadius.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                // The seekbar progress becomes the radius inside getNearestChannels; the toast
                // shows the same number.
                if (isRadiusSelected) {
                    Log.d("@Geo", "Search Radius selected!!!");
                    getNearestChannels();
                    Toast.makeText(mContext, "Radius:" + seekBar.getProgress(), Toast.LENGTH_SHORT).show();
                }
            }
        });
        listSearchRadiusIn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                isRadiusInSelected = true;
                return false;
            }
        });
        listSearchRadiusIn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                if (isRadiusInSelected) {
                    Log.d("@Geo", "Search Radius in selected!!!");
                    getNearestChannels();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

    }

    /**
     * Runs once the map exists. It drops a marker at (0,0), enables the my-location dot without
     * its stock button, and centres on the best available location. It then reverse-geocodes that
     * location to seed broadCastGeoObj, the box text and the first channel search. If no location
     * or no address is found, no search runs and isGeoSearch stays false, so typing suggests
     * nothing until a later geocode succeeds.
     */
    @Override
    public void onMapReady(final GoogleMap googleMap) {
        Log.d("@Geo", "Map is ready ..............");
        mMap = googleMap;
        LatLng origin = new LatLng(0, 0);
        // This marker disappears when updateSearchChannelList clears the map.
        mMap.addMarker(new MarkerOptions().position(origin).title("Marker").snippet("Snippet"));
        mMap.setMyLocationEnabled(true);
        mMap.getUiSettings().setMyLocationButtonEnabled(false);


        LocationManager locationManager = (LocationManager) mContext
                .getSystemService(LOCATION_SERVICE);
        Location location = locationManager.getLastKnownLocation(locationManager
                .getBestProvider(new Criteria(), true));

        if (location == null) {
            Log.d("@Geo", "Location service returns null!!!");
            location = getMyLocation(mContext);
        }

        if (location != null) {
            // Passed through onLocationChanged so the location is stored and the camera moves, as
            // for live updates.
            onLocationChanged(location);
            Log.d("@Geo", "Lat :-" + location.getLatitude() + "##" + location.getLongitude());

            try {
                geocoder = new Geocoder(mContext, Locale.getDefault());
                // Reverse geocoding runs on the main thread here, asking for one address.
                List<Address> addressList = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);

                if (addressList != null && addressList.size() > 0) {
                    Address selectedAddress = addressList.get(0);
                    broadCastGeoObj.put("lat", selectedAddress.getLatitude());
                    broadCastGeoObj.put("long", selectedAddress.getLongitude());
                    broadCastGeoObj.put("sub-loc", selectedAddress.getSubLocality() != null ? selectedAddress.getSubLocality() : "");
                    broadCastGeoObj.put("loc", selectedAddress.getLocality() != null ? selectedAddress.getLocality() : "");
                    broadCastGeoObj.put("sub-adm-area", selectedAddress.getSubAdminArea() != null ? selectedAddress.getSubAdminArea() : "");
                    broadCastGeoObj.put("adm-area", selectedAddress.getAdminArea() != null ? selectedAddress.getAdminArea() : "");
                    broadCastGeoObj.put("pcode", selectedAddress.getPostalCode() != null ? selectedAddress.getPostalCode() : "");
                    broadCastGeoObj.put("con", selectedAddress.getCountryName());
                    String searchAddr = getSearchGeoAddress(broadCastGeoObj);
                    broadCastGeoObj.put("searchStr", searchAddr);
                    Log.d("@Geo", broadCastGeoObj.toString());
                    // setText fires the watcher while isGeoSearch is still false, so the seeded
                    // text neither opens suggestions nor starts a geocode; search is enabled only
                    // afterwards.
                    txtSearchAddress.setText(searchAddr);

                    // getNearestChannels reads the box right away, so the seeded address becomes
                    // the search keyword.
                    getNearestChannels();

                    isGeoSearch = true;
                    Log.d("@Geo", "Search Enabled!!!");

                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            Log.d("@Geo", "Location is null!!!");
        }

    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        Log.d("@Geo", "onConnected - isConnected ...............: " + mGoogleApiClient.isConnected());
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    /**
     * Receives locations from onMapReady and from the platform updates registered in
     * getMyLocation; each accepted one is stored with its time and recentres the map through
     * updateUI.
     */
    @Override
    public void onLocationChanged(Location location) {

        Log.d("@Geo", "Firing onLocationChanged..............................................");
        if (!isSearchDone) {
            mCurrentLocation = location;
            mLastUpdateTime = DateFormat.getTimeInstance().format(new Date());
            updateUI();
        }
    }

    /**
     * Asks for high-accuracy updates about every 10 seconds and never faster than every 5 seconds,
     * stored in mLocationRequest.
     */
    protected void createLocationRequest() {
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(INTERVAL); //  fetch location per 10 second
        mLocationRequest.setFastestInterval(FASTEST_INTERVAL); // max fetch time is 5 second
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.d("@Geo", "Failed to connect!!!");
    }

    /**
     * Centres on mCurrentLocation, then animates to the stored zoomLevel, so a zoom chosen with
     * the buttons survives recentring; skipped while a zoom animation is in flight.
     */
    private void updateUI() {
        Log.d("@Geo", "UI update initiated .............");
        if (mCurrentLocation != null && !isZoomingManually) {
            LatLng latLng = new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude());
            mMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
            CameraUpdate zoom = CameraUpdateFactory.zoomTo(zoomLevel);
            mMap.animateCamera(zoom);
        } else {
            Log.d("@Geo", "location is null ...............");
        }
    }

    /**
     * Joins the non-empty parts in the order sub-locality, locality, sub-admin area, admin area,
     * then country with a hyphen and postal code. For sub-loc A, loc B, an empty sub-adm-area,
     * adm-area C, con D and pcode 123 it returns A,B,C,D-123. The postal code appears only with a
     * country, without one the result ends in a comma, and a JSON error returns what was built so
     * far.
     */
    private String getSearchGeoAddress(JSONObject address) {
        String searchAddress = "";
        try {
            if (address.has("sub-loc") && !address.getString("sub-loc").equals("")) {
                searchAddress += address.getString("sub-loc") + ",";
            }
            if (address.has("loc") && !address.getString("loc").equals("")) {
                searchAddress += address.getString("loc") + ",";
            }
            if (address.has("sub-adm-area") && !address.getString("sub-adm-area").equals("")) {
                searchAddress += address.getString("sub-adm-area") + ",";
            }
            if (address.has("adm-area") && !address.getString("adm-area").equals("")) {
                searchAddress += address.getString("adm-area") + ",";
            }

            if (address.has("con") && !address.getString("con").equals("")) {
                searchAddress += address.getString("con") + ((address.has("pcode") && !address.getString("pcode").equals("")) ? "-" + address.getString("pcode") : "");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return searchAddress;
    }

    /**
     * Stores the chosen Address in broadCastGeoObj the same way onMapReady does. It then writes
     * the summary into the box with search disabled, clears the suggestions and runs the channel
     * search.
     */
    public void updateBroadcastLocation2(Address address) {
        try {
            broadCastGeoObj.put("lat", address.getLatitude());
            broadCastGeoObj.put("long", address.getLongitude());
            broadCastGeoObj.put("sub-loc", address.getSubLocality() != null ? address.getSubLocality() : "");
            broadCastGeoObj.put("loc", address.getLocality() != null ? address.getLocality() : "");
            broadCastGeoObj.put("sub-adm-area", address.getSubAdminArea() != null ? address.getSubAdminArea() : "");
            broadCastGeoObj.put("adm-area", address.getAdminArea() != null ? address.getAdminArea() : "");
            broadCastGeoObj.put("pcode", address.getPostalCode() != null ? address.getPostalCode() : "");
            // A null country name removes the con key from the JSON object, and
            // getSearchGeoAddress then skips the country.
            broadCastGeoObj.put("con", address.getCountryName());

            String searchAddr = getSearchGeoAddress(broadCastGeoObj);
            broadCastGeoObj.put("searchStr", searchAddr);
            Log.d("@Geo", broadCastGeoObj.toString());

            // isGeoSearch is false only across setText, so the watcher call it triggers takes no
            // search branch; it is turned back on before the channel search.
            isGeoSearch = false;
            Log.d("@Geo", "Search Disabled1!!!");
            txtSearchAddress.setText(searchAddr);
            geoSearchResults.clear();
            geoSearchRows.clear();
            if (geoAddressAdapter != null) {
                geoAddressAdapter.notifyDataSetChanged();
            }
            isGeoSearch = true;
            Log.d("@Geo", "Search Enabled1!!!");

            getNearestChannels();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the current place and filters to the server and redraws the results. Inputs are read
     * here on the UI thread: the radius is the seekbar progress as a string, the unit is the
     * spinner item lower-cased, and the keyword is the box text lower-cased with commas and
     * hyphens turned to spaces, so A,B,D-123 becomes a b d 123.
     */
    private void getNearestChannels() {
        final ProgressDialog progressBar = new ProgressDialog(mContext);
        progressBar.setTitle("Channels search");
        progressBar.setMessage("Searching for nearest channels...");
        progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        final String radius = String.valueOf(seekbarRadius.getProgress());
        final String radiusIn = String.valueOf(listSearchRadiusIn.getSelectedItem()).toLowerCase();
        final String searchKeyWord = txtSearchAddress.getText().toString().length() > 0 ? txtSearchAddress.getText().toString().toLowerCase().replaceAll("[,-]", " ") : "";

        // doInBackground only builds the form and enqueues the call. OkHttp runs the call on its
        // own thread and its callbacks arrive off the UI thread, hence runOnUiThread. A JSON error
        // reading lat or long is caught here, and no request is sent.
        AsyncTask<Void, Void, Void> fetchChannels = new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressBar.show();
            }

            @Override
            protected Void doInBackground(Void... voids) {

                try {
                    // is_search_user_in_radius is sent as 0 on every request from this screen.
                    FormBody formBody = new FormBody.Builder()
                            .add("search_lat", broadCastGeoObj.getString("lat"))
                            .add("search_lng", broadCastGeoObj.getString("long"))
                            .add("search_radius", radius)
                            .add("search_unit", radiusIn)
                            .add("search_rapo_user_id", loggedInUserId)
                            .add("search_keyword", searchKeyWord)
                            .add("is_search_user_in_radius", "0")
                            .build();


                    Log.d("@Geo", "Params:" + broadCastGeoObj.getString("lat") + "@" + broadCastGeoObj.getString("long") + "#" + radius + "#" + radiusIn + "#" + searchKeyWord);
                    Request request = new Request.Builder()
                            .url("https://www.channel-search.example/channel/listByLocation")
                            .post(formBody)
                            .build();


                    OKHttpSingleTon.getInstance(mContext).getOkHttpClient().newCall(request).enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            e.printStackTrace();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(mContext, "Search failed!!!", Toast.LENGTH_SHORT).show();
                                    progressBar.dismiss();
                                }
                            });
                        }

                        @Override
                        public void onResponse(Call call, final Response response) throws IOException {
                            // A status outside 200–299 throws here, so nothing below runs for that
                            // reply.
                            if (!response.isSuccessful()) {
                                throw new IOException("Unexpected code " + response);
                            }
                            Log.d("@Geo", "Got Server response!!!");
                            // Read data in the worker thread
                            try {

                                // The body is read on the callback thread. Only a status of ok, in
                                // any letter case, updates the list, hides the suggestion panel
                                // and closes the dialog, all on the UI thread.
                                String sResp = response.body().string();
                                final JSONObject respJson = new JSONObject(sResp);
                                Log.d("@Geo", respJson.toString());
                                if (respJson.getString("status").equalsIgnoreCase("ok")) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            updateSearchChannelList(respJson);
                                            hideSearchView();
                                            progressBar.dismiss();
                                        }
                                    });
                                }

                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
        };
        fetchChannels.execute();
    }

    /**
     * Rebuilds list and map from the reply's data array. mMap.clear() drops every marker and
     * circle, including the (0,0) marker and the previous search circle. Each channel then gets a
     * titled marker, a circle of its own radius and a bounds entry. The search circle is drawn
     * last with the seekbar radius.
     */
    private void updateSearchChannelList(final JSONObject respJson) {
        try {

            subscribeChannelList.clear();
            mMap.clear();
            lastColorPos = 0;
            LatLngBounds.Builder bounds = new LatLngBounds.Builder();
            JSONArray channelArray = respJson.getJSONArray("data");
            if (channelArray.length() > 0) {
                for (int i = 0; i < channelArray.length(); i++) {
                    JSONObject channelJson = channelArray.getJSONObject(i);
                    if (channelJson != null) {
                        SubscribeChannel channel = new SubscribeChannel();
                        channel.setChannelId(channelJson.getString("channel_id"));
                        channel.setChannelTitle(channelJson.getString("name"));
                        channel.setChannelGeo(channelJson.getString("address"));
                        addGeoMarker(channelJson);
                        // The channel's address field is itself a JSON string with the same lat
                        // and long keys as broadCastGeoObj, so it is parsed again here.
                        JSONObject addr = new JSONObject(channelJson.getString("address"));
                        // radius arrives as a string and must parse as an integer; a decimal value
                        // throws, and the catch skips the rest of the method, including the list
                        // refresh.
                        int radius = Integer.parseInt(channelJson.getString("radius"));
                        // lastColorPos advances until it equals colors.length and then stays
                        // there, so with three colours the indices run 0, 1, 2 and then 0 for
                        // every further circle.
                        int colorId = lastColorPos < colors.length ? lastColorPos++ : lastColorPos % colors.length;
                        drawCircularRadius(new LatLng(addr.getDouble("lat"), addr.getDouble("long")), radius, Color.parseColor(colors[colorId]));
                        bounds.include(new LatLng(addr.getDouble("lat"), addr.getDouble("long")));
                        Log.d("@GeoA", "Bound added:" + channelJson.getString("address"));
                        subscribeChannelList.add(channel);
                    }
                }
                // LatLngBounds.Builder.build() needs at least one point, and this branch is
                // reached only after the loop has included one for each channel. The 100 is
                // padding in pixels.
                CameraUpdate viewBound = CameraUpdateFactory.newLatLngBounds(bounds.build(), 100);
                mMap.animateCamera(viewBound);
            } else {
                Toast.makeText(mContext, "No channels found!!!", Toast.LENGTH_SHORT).show();
            }

            subscribeChannelAdapter.notifyDataSetChanged();

            // The search circle takes the next colour index and is drawn even when no channel came
            // back. Because drawCircularRadius also moves and zooms the camera, this call issues
            // the last camera request of the method.
            int colorId = lastColorPos < colors.length ? lastColorPos++ : lastColorPos % colors.length;
            drawCircularRadius(new LatLng(broadCastGeoObj.getDouble("lat"), broadCastGeoObj.getDouble("long")), seekbarRadius.getProgress(), Color.parseColor(colors[colorId]));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reparses the channel's address JSON to place a marker titled with the channel name; nothing
     * is added when the map is not ready or the JSON lacks lat or long.
     */
    private void addGeoMarker(JSONObject channelJson) {
        try {
            JSONObject addressJson = new JSONObject(channelJson.getString("address"));
            if (mMap != null) {
                mMap.addMarker(new MarkerOptions().position(new LatLng(addressJson.getDouble("lat"), addressJson.getDouble("long"))).title(channelJson.getString("name")));
                Log.d("@Geo", channelJson.getString("name") + " Marker added!!!");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Treats radius as kilometres, so 5 becomes a 5000-metre circle. It then centres the camera on
     * the circle and animates over 2 seconds to 0.3 below the zoom getZoomLevel derives, which
     * leaves a little room around the circle.
     */
    private void drawCircularRadius(LatLng position, int radius, int color) {
        try {

            CircleOptions circleOptions = new CircleOptions()
                    .center(position)
                    .fillColor(color)
                    .strokeColor(android.R.color.transparent)
                    .radius(radius * 1000); // In meters

            Circle mapCircle = mMap.addCircle(circleOptions);
            // getZoomLevel also stores its result in the zoomLevel field, so later updateUI and
            // moveToPosition calls reuse the zoom of the last drawn circle.
            float zoomLevel = getZoomLevel(mapCircle);
            mMap.moveCamera(CameraUpdateFactory.newLatLng(position));
            CameraUpdate zoom = CameraUpdateFactory.zoomTo(zoomLevel - 0.3f);
            mMap.animateCamera(zoom, 2000, null);
            Log.d("@Geo", position.latitude + "#" + position.longitude + " circle added!!!" + radius + "#" + mMap.getCameraPosition().zoom + "##" + zoomLevel);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Derives a zoom from the circle radius: 500 metres gives 16, and each doubling of the radius
     * drops one level, truncated to an integer. A 5000-metre radius gives 16 - log2(10) = 12.68,
     * truncated to 12. A zero radius makes the log negative infinity, and the cast yields
     * Integer.MAX_VALUE. The result is written to zoomLevel; a null circle returns the current
     * field.
     */
    public float getZoomLevel(Circle circle) {
        if (circle != null) {
            double radius = circle.getRadius();
            zoomLevel = (int) (16 - Math.log(radius / 500) / Math.log(2));
        }
        return zoomLevel;
    }

    /**
     * Centres on latLng and animates to the stored zoomLevel over 2 seconds; nothing happens
     * before the map is ready.
     */
    public void moveToPosition(LatLng latLng) {
        try {
            if (mMap != null) {
                mMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
                CameraUpdate zoom = CameraUpdateFactory.zoomTo(zoomLevel);
                mMap.animateCamera(zoom, 2000, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Subscribes the user to the tapped channel. A background check of local SQLite comes first: a
     * stored channel is either the user's own (code 1) or already subscribed (code 2). Otherwise
     * Firebase reads check for a decline, then the owner, then the full channel record. On success
     * the subscription is written to Firebase and SQLite, and the activity closes after two
     * seconds.
     */
    public void subscribeChannel(SubscribeChannel selectedChannel) {
        try {

            final String channelFBId = selectedChannel.getChannelId();
            // A one-element array so the nested listeners can assign to it; doInBackground returns
            // whatever it holds when it reaches its return.
            final Integer[] respCode = {-1};
            final ProgressDialog progressBar = new ProgressDialog(mContext);
            progressBar.setTitle("Subscribe Channel");
            progressBar.setMessage("Subscribing channel ...");
            progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);

            Log.d("@Channel", "FBID:" + channelFBId);
            AsyncTask<Void, Void, Integer> getChannel = new AsyncTask<Void, Void, Integer>() {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    progressBar.show();
                }

                @Override
                protected Integer doInBackground(Void... voids) {
                    try {

                        // Check whether the Channel is already subscribed
                        Channel dbChannel = channelDAO.getChannelByFBId(channelFBId);

                        if (dbChannel == null) {
                            Log.d("@Channel", "Channel not available");

                            // Any child under channel_subscribers/<channel>/decline/<user> counts
                            // as a decline. These listeners fire once, and Firebase delivers them
                            // on the main thread, so the toasts and dialog calls inside them run
                            // there.
                            rapoFirebaseRef.child("channel_subscribers/" + channelFBId + "/decline/" + loggedInUserId).addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {
                                    if (dataSnapshot != null && !dataSnapshot.hasChildren()) {
                                        Log.d("@Channel", "Channel Yet to subscribe!!!");
                                        // Reads channel_details/<channel> only to learn its cr_by
                                        // owner; a missing record or missing cr_by ends the chain
                                        // here.
                                        rapoFirebaseRef.child("channel_details/" + channelFBId).addListenerForSingleValueEvent(new ValueEventListener() {
                                            @Override
                                            public void onDataChange(DataSnapshot dataSnapshot) {

                                                if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                                                    Map<String, Object> channelData = (HashMap<String, Object>) dataSnapshot.getValue();

                                                    if (channelData != null && channelData.containsKey("cr_by")) {
                                                        final String channelCrBy = channelData.get("cr_by").toString();
                                                        // The owner comparison ignores case; only other
                                                        // users' channels go on to the full record under
                                                        // rapo_channels/<owner>/<channel>.
                                                        if (!channelCrBy.equalsIgnoreCase(loggedInUserId)) {


                                                            rapoFirebaseRef.child("rapo_channels/" + channelCrBy + "/" + channelFBId).addListenerForSingleValueEvent(new ValueEventListener() {
                                                                @Override
                                                                public void onDataChange(DataSnapshot dataSnapshot) {

                                                                    if (dataSnapshot != null) {
                                                                        try {
                                                                            Map<String, Object> rapoChannelData = (HashMap<String, Object>) dataSnapshot.getValue();

                                                                            // Builds the local row from the owner's record with
                                                                            // cType 3. def_rule_id and subscribe_type are
                                                                            // optional and become null and 1 when absent.
                                                                            // cr_date, def_group_id, desc, title and status must
                                                                            // be present, or the exception ends this step.
                                                                            final Channel channel = new Channel();
                                                                            channel.setFbId(channelFBId);
                                                                            channel.setcType(3);
                                                                            channel.setCrBy(rapoChannelData.get("cr_by").toString());
                                                                            channel.setCrDate(Long.parseLong(rapoChannelData.get("cr_date").toString()));
                                                                            channel.setDefaultGroupFbId(rapoChannelData.get("def_group_id").toString());
                                                                            channel.setDefaultDomain(rapoChannelData.containsKey("def_rule_id") ? rapoChannelData.get("def_rule_id").toString() : null);
                                                                            channel.setDesc(rapoChannelData.get("desc").toString());
                                                                            channel.setTitle(rapoChannelData.get("title").toString());
                                                                            channel.setLive(Integer.parseInt(rapoChannelData.get("status").toString()));
                                                                            channel.setSubscribeChannelType(rapoChannelData.containsKey("subscribe_type") ? Integer.parseInt(rapoChannelData.get("subscribe_type").toString()) : 1);
                                                                            // An empty logo string counts as no logo and becomes
                                                                            // null.
                                                                            final String finalChLogoUrl = rapoChannelData.get("logo") != null && !rapoChannelData.get("logo").toString().equals("") ? rapoChannelData.get("logo").toString() : null;

                                                                            //firebase
                                                                            DatabaseReference userChannelRef = rapoFirebaseRef.child("user_channels/" + loggedInUserId + "/" + channelFBId);
                                                                            // user_channels/<user>/<channel> gets the owner and
                                                                            // the subscribe type; the SQLite insert and
                                                                            // everything after it run only once this write
                                                                            // completes without error.
                                                                            HashMap<String, Object> userChannelObj = new HashMap<>();
                                                                            userChannelObj.put("cr_by", channelCrBy);
                                                                            userChannelObj.put("status", channel.getSubscribeChannelType());
                                                                            userChannelRef.updateChildren(userChannelObj, new DatabaseReference.CompletionListener() {
                                                                                @Override
                                                                                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                                                                                    if (databaseError == null) {
                                                                                        Log.d("@RapoChannel", "User channel subscribed in firebase!!!");

                                                                                        //Sqlite
                                                                                        long rowId = channelDAO.addChannel(channel);
                                                                                        // A row id of 0 or less means no row was added, and
                                                                                        // none of the follow-up work runs.
                                                                                        if (rowId > 0) {
                                                                                            Log.d("@Channel", channel.getTitle() + " Channel subscribed!!!");
                                                                                            runOnUiThread(new Runnable() {
                                                                                                @Override
                                                                                                public void run() {
                                                                                                    Toast.makeText(mContext, "Channel Subscribed successfully!!!", Toast.LENGTH_SHORT).show();


                                                                                                    // The delay keeps the success toast up for 2 seconds
                                                                                                    // before the dialog closes and the activity
                                                                                                    // finishes. The Handler binds to the main looper
                                                                                                    // because this runs on the UI thread.
                                                                                                    Handler handler = new Handler();
                                                                                                    handler.postDelayed(new Runnable() {
                                                                                                        public void run() {
                                                                                                            progressBar.dismiss();
                                                                                                            finish();
                                                                                                        }
                                                                                                    }, 2000);
                                                                                                }
                                                                                            });
                                                                                            // The new row id is set on the channel before the
                                                                                            // follow-up tasks below receive it.
                                                                                            channel.setId(rowId);


                                                                                            //firebase
                                                                                            Map<String, Object> joinChannel = new HashMap<>();
                                                                                            joinChannel.put("name", myAccount.getUserName());
                                                                                            joinChannel.put("logo", myAccount.getPhoto_url()!=null?myAccount.getPhoto_url():"");
                                                                                            // Subscribe type 0 maps to member status 0 and any
                                                                                            // other type to 1; the subscribe date is filled in
                                                                                            // by the Firebase server on write.
                                                                                            joinChannel.put("status", channel.getSubscribeChannelType() == 0 ? 0 : 1);
                                                                                            joinChannel.put("subscribe_date", ServerValue.TIMESTAMP);
                                                                                            // Writes the member record and a subscribe
                                                                                            // notification through firebaseHelper, then the
                                                                                            // thumbnail and the channel details are fetched into
                                                                                            // SQLite.
                                                                                            firebaseHelper.addMemberToChannelSubscribers(loggedInUserId, channelFBId, joinChannel);
                                                                                            firebaseHelper.addSubscribeChannelNotification(loggedInUserId, channelFBId);

                                                                                            //Get channel thumbnail image URL
                                                                                            AsyncTaskManager.updateChannelThumbnail(mContext,finalChLogoUrl, channel, channelDAO);
                                                                                            //Get Channel details async
                                                                                            AsyncTaskManager.getNUpdateChannelDetailsFromFB(mContext, channelDAO, channel, channelFBId);


                                                                                        }
                                                                                    }
                                                                                }
                                                                            });
                                                                        } catch (Exception e) {
                                                                            e.printStackTrace();
                                                                        }
                                                                    }

                                                                }

                                                                @Override
                                                                public void onCancelled(DatabaseError databaseError) {

                                                                }
                                                            });
                                                        } else if (channelCrBy.equalsIgnoreCase(loggedInUserId)) {    // Channel belongs to him
                                                            // The user's own channel found remotely: the message
                                                            // and the dialog close happen here in the listener.
                                                            respCode[0] = 4;
                                                            Toast.makeText(mContext, "Owner can not subscribe his own channel!!!", Toast.LENGTH_SHORT).show();
                                                            progressBar.dismiss();

                                                        }
                                                    }

                                                }
                                            }

                                            @Override
                                            public void onCancelled(DatabaseError databaseError) {

                                            }
                                        });
                                    } else {
                                        // Channel declined by owner!!!!
                                        respCode[0] = 3;
                                        // A decline node with children stops the chain; the
                                        // message and the dialog close are done here in the
                                        // listener.
                                        Log.d("@Channel", "Channel subscription declined by owner!!!");
                                        Toast.makeText(mContext, "Sorry,Channel Owner declined your request!!!", Toast.LENGTH_SHORT).show();
                                        progressBar.dismiss();
                                    }
                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {

                                }
                            });

                        } else if (dbChannel != null && dbChannel.getCrBy().equalsIgnoreCase(loggedInUserId)) {    // Channel belongs to him
                            // Local hits need no network: the owner check ignores case, and any
                            // other stored channel counts as already subscribed.
                            respCode[0] = 1;    //Own Channel

                        } else {
                            respCode[0] = 2;    //Already Subscribed
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return respCode[0];
                }

                @Override
                protected void onPostExecute(Integer resp) {
                    super.onPostExecute(resp);

                    // Codes 1 to 4 each show a message and close the dialog. -1 matches no branch;
                    // for that path the Firebase chain closes the dialog after a successful
                    // subscribe, a decline or an own channel.
                    if (resp == 1) {

                        Toast.makeText(mContext, "Owner can not subscribe his own channel!!!", Toast.LENGTH_SHORT).show();
                        progressBar.dismiss();
                    } else if (resp == 2) {

                        Log.d("@Channel", "Channel Already subscribed!!!1");
                        Toast.makeText(mContext, "Channel already subscribed!!!", Toast.LENGTH_SHORT).show();
                        progressBar.dismiss();

                    } else if (resp == 3) {
                        // Channel declined by owner!!!!
                        Toast.makeText(mContext, "Sorry,Channel Owner declined your request!!!", Toast.LENGTH_SHORT).show();
                        progressBar.dismiss();
                    } else if (resp == 4) {
                        Toast.makeText(mContext, "Owner can not subscribe his own channel!!!", Toast.LENGTH_SHORT).show();
                        progressBar.dismiss();
                    }
                }
            };
            // Runs on the thread pool executor instead of the default serial one, so it is not
            // queued behind other AsyncTasks such as a running search.
            getChannel.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Used when the best provider has no last-known location. It registers this activity for
     * updates every 2 seconds or 10 metres from the network provider, and from GPS only if the
     * network gave no last-known location. It returns that location or null. The registrations
     * stay until onDestroy removes them, so later locations arrive in onLocationChanged.
     */
    public Location getMyLocation(Context mContext) {
        Location location = null;
        try {

            LocationManager lm = (LocationManager) mContext.getSystemService(LOCATION_SERVICE);
            boolean isGPSEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean isNetworkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            double latitude; // latitude
            double longitude; // longitude

            // With both providers off, nothing is registered and null is returned.
            if (!isGPSEnabled && !isNetworkEnabled) {
                // no network provider is enabled

            } else {
                // First get location from Network Provider
                if (isNetworkEnabled) {
                    lm.requestLocationUpdates(
                            LocationManager.NETWORK_PROVIDER,
                            2000,
                            10, this);
                    Log.d("@Geo", "Network Enabled");
                    if (lm != null) {
                        location = lm
                                .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        if (location != null) {
                            latitude = location.getLatitude();
                            longitude = location.getLongitude();
                        }
                    }
                }
                // if GPS Enabled get lat/long using GPS Services
                if (isGPSEnabled) {
                    if (location == null) {
                        lm.requestLocationUpdates(
                                LocationManager.GPS_PROVIDER,
                                2000,
                                10, this);
                        Log.d("@Geo", "GPS Enabled");
                        if (lm != null) {
                            location = lm
                                    .getLastKnownLocation(LocationManager.GPS_PROVIDER);
                            if (location != null) {
                                latitude = location.getLatitude();
                                longitude = location.getLongitude();
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return location;
    }

    /**
     * Swaps the map for the suggestion panel and shows the back button; the clear button is only
     * ever shown here, never hidden.
     */
    public void showSearchView() {
        panelGeoMap.setVisibility(View.GONE);
        panelGeoSearch.setVisibility(View.VISIBLE);
        btnGeoBack.setVisibility(View.VISIBLE);
        if (txtSearchAddress.getText().toString().length() > 0) {
            btnClearSearchAddress.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns to the map after each successful channel search; like showSearchView, it only ever
     * shows the clear button.
     */
    public void hideSearchView() {
        panelGeoMap.setVisibility(View.VISIBLE);
        panelGeoSearch.setVisibility(View.GONE);
        btnGeoBack.setVisibility(View.GONE);

        if (txtSearchAddress.getText().toString().length() > 0) {
            btnClearSearchAddress.setVisibility(View.VISIBLE);
        }
    }

    // mode 0 reverse-geocodes latLng, mode 1 geocodes the address text
    public void getLocationGeo(LatLng latLng, String address, int mode) {
        // Any other mode leaves the list null, and an empty result changes nothing. On a match the
        // place, box text and channel search are updated as in updateBroadcastLocation2, with
        // isGeoSearch off across setText.
        try {
            geocoder = new Geocoder(mContext, Locale.getDefault());
            List<Address> addressList = null;
            if (mode == 0) {
                addressList = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);
            } else if (mode == 1) {
                addressList = geocoder.getFromLocationName(address, 1);
            }

            if (addressList != null && addressList.size() > 0) {
                Address selectedAddress = addressList.get(0);
                broadCastGeoObj.put("lat", selectedAddress.getLatitude());
                broadCastGeoObj.put("long", selectedAddress.getLongitude());
                broadCastGeoObj.put("sub-loc", selectedAddress.getSubLocality() != null ? selectedAddress.getSubLocality() : "");
                broadCastGeoObj.put("loc", selectedAddress.getLocality() != null ? selectedAddress.getLocality() : "");
                broadCastGeoObj.put("sub-adm-area", selectedAddress.getSubAdminArea() != null ? selectedAddress.getSubAdminArea() : "");
                broadCastGeoObj.put("adm-area", selectedAddress.getAdminArea() != null ? selectedAddress.getAdminArea() : "");
                broadCastGeoObj.put("pcode", selectedAddress.getPostalCode() != null ? selectedAddress.getPostalCode() : "");
                broadCastGeoObj.put("con", selectedAddress.getCountryName());
                String searchAddr = getSearchGeoAddress(broadCastGeoObj);
                broadCastGeoObj.put("searchStr", searchAddr);
                Log.d("@Geo", broadCastGeoObj.toString());
                isGeoSearch = false;
                txtSearchAddress.setText(searchAddr);

                getNearestChannels();

                isGeoSearch = true;
                Log.d("@Geo", "Search Enabled!!!");

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unregisters the LocationListener that getMyLocation may have added, so locations stop
     * reaching a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        ((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(this);
        super.onDestroy();
    }

    /**
     * Provider changes are ignored; getMyLocation checks provider state only when it is called.
     */
    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    /**
     * Forwards the chosen Address to updateBroadcastLocation2; the keyboard search action calls
     * it.
     */
    public void updateBroadcastLocation(Address address) {
        updateBroadcastLocation2(address);
    }
}
