package io.garronex;

import android.animation.Animator;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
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
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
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
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

import io.garronex.adapter.ChannelFormPreviewAdapter;
import io.garronex.adapter.GeoAddressAdapter;
import io.garronex.adapter.GeoLocationTagAdapter;
import io.garronex.adapter.SubscribeChannelAdapter;
import io.garronex.api.FirebaseHelper;
import io.garronex.custom.StartPointSeekBar;
import io.garronex.dao.ChannelConversationDAO;
import io.garronex.dao.RapoChannelDAO;
import io.garronex.dao.RapoDBHelper;
import io.garronex.dao.UserAccountDAO;
import io.garronex.model.ChannelConversation;
import io.garronex.model.ChannelConversationUser;
import io.garronex.model.ChannelForm;
import io.garronex.model.ChannelFormField;
import io.garronex.model.ChannelFormFieldOption;
import io.garronex.model.GeoTag;
import io.garronex.model.RapoChannel;
import io.garronex.model.SearchAddress;
import io.garronex.model.SubscribeChannel;
import io.garronex.model.UserAccount;
import io.garronex.util.Helper;
import io.garronex.util.OKHttpSingleTon;
import io.garronex.util.SessionManager;

import java.io.IOException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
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
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Of the callback interfaces implemented here, only onMapReady and onCameraChange do real work;
 * onMapLoaded just logs, and the three GoogleApiClient connection callbacks have empty bodies.
 */
public class ChannelGeoSearch extends FragmentActivity implements GoogleMap.OnMapLoadedCallback, OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, GoogleMap.OnCameraChangeListener {

    /**
     * The framework creates activities through a public no-argument constructor, so all setup is
     * left to onCreate.
     */
    public ChannelGeoSearch() {
    }

    /**
     * Map fragment placed in R.id.map_container; onCreate finds or creates it, and onResume asks
     * it for the GoogleMap.
     */
    private SupportMapFragment fragment;
    /**
     * Null until onMapReady runs. getScreenRadiusWidth, zoomToRadius, getGeocodeInfo,
     * updateCurrentGeoData and the radius listeners use it without a null check, so they expect
     * the map to be ready when they are called.
     */
    private GoogleMap mMap;
    private Geocoder geocoder;
    /**
     * btnSearchThisArea is hidden whenever a search starts or the camera moves, and
     * updateCurrentGeoData shows it again one second after the camera centre has been
     * reverse-geocoded.
     */
    private CardView btnGeoCitySearch, btnGeoCountrySearch, btnGeoStateSearch, btnMyLocation, btnSearchThisArea, btnSearchType;
    private TextView txtGeoCity, txtGeoState, txtGeoCountry;
    private ImageView btnClearSearchAddress, btnGeoBack, imgMyLocation, imgSearchType;
    private EditText txtSearchAddress, txtSearchRadius;
    private RecyclerView listGeoSearchTags, listGeoChannels, listGeoSearchAddress, listChannelLocationTags;
    /**
     * Both hold address JSON built by getGeocodeInfo or updateCurrentGeoData, with the keys loc,
     * sub-loc, adm-area, sub-adm-area, pcode, con, searchStr, lat and long. currentLocationObj
     * supplies the search coordinates and the city, state and country filters; myLocationObj holds
     * the device's own address and is read by isSearchUserInRadius. Both start empty, so until a
     * geocode succeeds getNearestChannels throws on the missing "lat", the exception is caught and
     * printed, and no request is sent.
     */
    private JSONObject myLocationObj = new JSONObject(), currentLocationObj = new JSONObject();
    private RelativeLayout panelGeoSearch, panelShowGeoChannels, panelShowChannelList, panelSearchGeoChannels, panelHideChannelList;
    private ImageView mapTouchMask;
    private LinearLayout panelSearchResults;
    /**
     * geoSearchTagAdapter and geoSearchAddressAdapter are replaced by new instances in
     * updateGeoTags and updateGeoAddress; the other code paths only call notifyDataSetChanged on
     * whichever instance is current.
     */
    private GeoAddressAdapter geoAddressAdapter, geoSearchTagAdapter, geoSearchAddressAdapter;
    private GeoLocationTagAdapter geoLocationTagAdapter;
    /**
     * Gate for the address field: when true, touching or editing the text opens the suggestion
     * panel and, after a pause, fetches suggestions. Code that writes the field itself sets this
     * false first, as getGeocodeInfo, updateCurrentGeoData and getTagChannelsList do, so that
     * their setText does not start a lookup, and sets it true again afterwards.
     */
    private boolean isGeoSearch = false;
    /**
     * Set by getGeocodeInfo when it geocodes the device position; the next onCameraChange uses it
     * to record myCameraPosition, queue a location search and then clear it.
     */
    private boolean isMyCameraPosition;
    private List<Address> geoSearchResults = new ArrayList<>();
    //location
    private LocationManager locationManager;
    Location mCurrentLocation;
    GoogleApiClient mGoogleApiClient;
    LocationRequest mLocationRequest;
    /**
     * Every callback is empty. The listener exists so that getMyLocation can register it with
     * requestLocationUpdates, and onDestroy removes it again.
     */
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };
    /**
     * cMarker is the single marker placed by addCurrentMarker; it is removed before each new one
     * is added.
     */
    private Marker currentPosMarker, cMarker;
    private static final float ACCURACY = 0.01f;
    /**
     * Metres per mile, rounded to a whole number. drawCircularRadius uses it when the unit spinner
     * reads "Miles", so a 2 mile radius becomes 3218 m.
     */
    private static final int METER_TO_MILES_CONVERSION = 1609;
    /**
     * Metres per kilometre. It scales every search and channel radius given in kilometres into
     * the metres CircleOptions expects.
     */
    private static final int METER_TO_KILO_METER_CONVERSION = 1000;
    private static final double ASSUMED_INIT_LATLNG_DIFF = 1.0;
    private MarkerOptions currentMarkerOptions = new MarkerOptions().position(new LatLng(0,0));
    /**
     * Keeps at most two decimals and forces '.' as the separator through Locale.US, so that
     * Double.valueOf can parse the result whatever the device locale is. Example: 3.14159 formats
     * to "3.14"; 4.0 formats to "4", which Double.valueOf turns back into 4.0 and the radius field
     * shows as "4.0".
     */
    DecimalFormat newFormat = new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.US));
    DecimalFormat locFormat = new DecimalFormat("#.#######");
    private Context mContext;
    //shared preference
    private SharedPreferences mSession;
    /**
     * The account key stored in the session, or "" when none is stored. It is used as a path
     * segment in every Firebase reference below and is sent as search_rapo_user_id.
     */
    private String loggedInUserId;
    private FirebaseHelper firebaseHelper;
    private DatabaseReference rapoFirebaseRef;
    private RapoDBHelper dbHelper;
    private UserAccountDAO userAccountDAO;
    private UserAccount myAccount;
    private RapoChannelDAO channelDAO;
    private ChannelConversationDAO channelConversationDAO;
    /**
     * searchRadiusIn holds the unit labels for listSearchRadiusIn. Distances, circle sizes and
     * getNearestChannels all compare the selected label with "Miles" without regard to case, and
     * treat any other label as kilometres.
     */
    private String[] searchRadiusIn, colors;
    private ArrayAdapter<String> searchRadiusAdapter;
    private Spinner listSearchRadiusIn;
    /**
     * The camera position first reported after moving to the device location. onCameraChange
     * compares each new target with it to choose the active or inactive my-location icon;
     * getGeocodeInfo and updateCurrentGeoData clear it when another place is set.
     */
    private CameraPosition myCameraPosition;
    /**
     * Debounce for revealing btnSearchThisArea; each reverse geocode cancels the previous timer,
     * so a burst of camera moves shows the button only once.
     */
    private CountDownTimer searchThisAreaTimer;
    /**
     * Radius in the spinner's unit as changed by the three seek bars, starting at 1.0 and never
     * set below 0.5. onCameraChange writes the radius text field but not this field, so each seek
     * bar change is added to the last seek bar result rather than to the value currently shown.
     */
    private double searchRadius = 1.0;
    /**
     * Last zoom seen by getScreenRadiusWidth or computed by getZoomLevel; moveToPosition animates
     * to it, and it starts at 13.
     */
    private float zoomLevel = 13;
    /**
     * Set when one of the radius seek bars is touched and cleared once the change has been
     * applied, so a release is acted on only after a touch on that control.
     */
    private boolean isSearchRadiusSelected = false;
    private SeekBar seekBarAddSearchRadius, seekBarRemoveSearchRadius;
    private StartPointSeekBar searchRadiusMeter;
    /**
     * These three lists are shared with their adapters; the methods below clear and refill them in
     * place and then notify or replace the adapter.
     */
    private List<SearchAddress> geoSearchTagList = new ArrayList<>();
    private List<SearchAddress> geoSearchAddressList = new ArrayList<>();
    private List<SubscribeChannel> subscribeChannelList = new ArrayList<>();
    /**
     * 0 is location mode, where the field holds an address and results are drawn on the map; 1 is
     * keyword mode, where results fill the sliding channel list. btnSearchType toggles between
     * them.
     */
    private int searchType = 0;
    private SubscribeChannelAdapter subscribeChannelAdapter;
    /**
     * A search queued to run on the next valid onCameraChange, after the camera has reached the
     * new place. nearestChannelReqType chooses what getNearestChannels sends from the search
     * field: 0 as tags, 1 as location text, 2 as keyword text.
     */
    private boolean isNeededGetNearestChannels = true;
    private int nearestChannelReqType = 0;
    private List<GeoTag> geoTagList = new ArrayList<>();
    /**
     * mCircle is the grey filled circle drawn for a fresh search, cCircle the dark outline drawn
     * after later camera moves, and rCircle the circle for a radius picked with the text field or
     * seek bars.
     */
    private Circle cCircle, rCircle, mCircle;
    /**
     * isSearchRadiusChanged is true only after the radius field has been touched, so the debounced
     * radius watcher ignores the text onCameraChange writes, and onCameraChange resets it.
     * isNewSearch is true while a user-started search waits for its first camera change, which
     * draws mCircle; later changes draw cCircle and reverse-geocode instead.
     */
    private boolean isSearchRadiusChanged = false, isNewSearch = true;
    private int lastColorPos = 0;

    /**
     * Loads the session account, the Firebase reference and the local DAOs, wires the views, and
     * makes sure a map fragment exists; the map itself is requested in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.channel_geo_search);
        mSession = new SessionManager(mContext).getSharedPreferences();
        // "" when no account key is stored; that empty id then appears in Firebase paths and
        // search requests.
        loggedInUserId = mSession.getString("rapoAccountKey","");
        colors = mContext.getResources().getStringArray(R.array.colors_alpha);
        firebaseHelper = new FirebaseHelper(mContext);
        rapoFirebaseRef = FirebaseDatabase.getInstance().getReference();
        dbHelper = RapoDBHelper.getRapoDBInstance(mContext);
        userAccountDAO = UserAccountDAO.getInstance(dbHelper);
        channelDAO = RapoChannelDAO.getInstance(dbHelper);
        channelConversationDAO = ChannelConversationDAO.getInstance(dbHelper);
        myAccount = userAccountDAO.getUserAccount(loggedInUserId);
        searchRadiusIn = getResources().getStringArray(R.array.broadcast_radius_in);
        // initUI runs before the map is requested, so every listener and view field exists by the
        // time onMapReady and onCameraChange start using them.
        initUI();
        //Google Map
        FragmentManager fm = getSupportFragmentManager();
        // After a configuration change the fragment manager restores the earlier fragment, so a
        // new one is created and committed only when none is found; this keeps a single map in the
        // container.
        fragment = (SupportMapFragment) fm.findFragmentById(R.id.map_container);
        if (fragment == null) {
            Log.d("@ChannelSearch", "Fragment is not found!!!");
            fragment = SupportMapFragment.newInstance();
            fm.beginTransaction().replace(R.id.map_container, fragment).commit();
        } else {
            Log.d("@ChannelSearch", "Fragment is found!!!");
        }
    }

    /**
     * getMapAsync is requested only while mMap is still null, so returning to the activity after
     * the map is ready does not call onMapReady again.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mMap == null) {
            fragment.getMapAsync(this);
        }
    }

    /**
     * Stops the location updates that getMyLocation registered; locationManager stays null when no
     * location lookup has run, so the check avoids a NullPointerException.
     */
    @Override
    protected void onDestroy() {
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
        super.onDestroy();
    }

    /**
     * Binds every view and attaches all listeners. The whole body sits in one try block, so an
     * exception at any step skips the wiring of every control after it, and those controls then do
     * nothing when used.
     */
    public void initUI() {
        try {
            panelGeoSearch = findViewById(R.id.panelGeoSearch);
            btnClearSearchAddress = findViewById(R.id.clearSearchLocation);
            btnGeoBack = findViewById(R.id.geoGoBack);
            txtSearchAddress = findViewById(R.id.txtSearchLocation);
            txtSearchRadius = findViewById(R.id.txtSearchRadius);
            listSearchRadiusIn = findViewById(R.id.listBroadcastRadiusIn);
            searchRadiusAdapter = new ArrayAdapter<>(mContext, R.layout.spinner_textview5, searchRadiusIn);
            listSearchRadiusIn.setAdapter(searchRadiusAdapter);
            btnMyLocation = findViewById(R.id.btnMyLocation);
            imgMyLocation = findViewById(R.id.imgMyLocation);
            btnGeoCitySearch = findViewById(R.id.btnGeoCity);
            btnGeoStateSearch = findViewById(R.id.btnGeoState);
            btnGeoCountrySearch = findViewById(R.id.btnGeoCountry);
            btnSearchThisArea = findViewById(R.id.btnSearchThisArea);
            txtGeoCity = findViewById(R.id.txtGeoCity);
            txtGeoState = findViewById(R.id.txtGeoState);
            txtGeoCountry = findViewById(R.id.txtGeoCountry);
            seekBarAddSearchRadius = findViewById(R.id.seekBarAddGeoRadius);
            seekBarAddSearchRadius.setPadding(18,0,10,0);
            seekBarRemoveSearchRadius = findViewById(R.id.seekBarRemoveGeoRadius);
            seekBarRemoveSearchRadius.setPadding(18,0,10,0);
            searchRadiusMeter = findViewById(R.id.seekbarGeoRadiusMeter);
            searchRadiusMeter.setPadding(10,0,10,0);
            // The meter starts at 0 because the value it reports when released is added to
            // searchRadius as a change, not used as the radius itself.
            searchRadiusMeter.setProgress((double) 0);
            panelSearchResults = findViewById(R.id.panelSearchResults);
            listGeoSearchTags = findViewById(R.id.listGeoSearchTags);
            LinearLayoutManager geoSearchTagLayoutManager = new LinearLayoutManager(mContext,LinearLayoutManager.VERTICAL, false);
            listGeoSearchTags.setLayoutManager(geoSearchTagLayoutManager);
            // Tag and address suggestions use two separate GeoAddressAdapter lists, both created
            // with "Search" as the last argument; updateGeoTags and updateGeoAddress later swap in
            // fresh adapters.
            geoSearchTagAdapter = new GeoAddressAdapter(mContext,"",geoSearchTagList,"Search");
            listGeoSearchTags.setAdapter(geoSearchTagAdapter);
            listGeoSearchAddress = findViewById(R.id.listGeoSearchAddress);
            LinearLayoutManager geoSearchAddressLayoutManager = new LinearLayoutManager(mContext,LinearLayoutManager.VERTICAL, false);
            listGeoSearchAddress.setLayoutManager(geoSearchAddressLayoutManager);
            geoSearchAddressAdapter = new GeoAddressAdapter(mContext,"",geoSearchAddressList,"Search");
            listGeoSearchAddress.setAdapter(geoSearchAddressAdapter);
            listGeoChannels = findViewById(R.id.listGeoChannels);
            final LinearLayoutManager geoChannelLayoutManager = new LinearLayoutManager(mContext,LinearLayoutManager.VERTICAL, false);
            listGeoChannels.setLayoutManager(geoChannelLayoutManager);
            subscribeChannelAdapter = new SubscribeChannelAdapter(mContext, subscribeChannelList);
            listGeoChannels.setAdapter(subscribeChannelAdapter);
            panelShowGeoChannels = findViewById(R.id.panelGeoBottom);
            panelShowChannelList = findViewById(R.id.panelShowChannelList);
            panelSearchGeoChannels = findViewById(R.id.panelGeoChannels);
            panelHideChannelList = findViewById(R.id.panelHideChannelList);
            btnSearchType = findViewById(R.id.panelSearchType);
            imgSearchType = findViewById(R.id.btnSearchType);
            listChannelLocationTags = findViewById(R.id.listChannelLocationTags);
            // Horizontal row of channel tag chips, filled by updateSearchChannelList from the
            // "tags" array of a search reply.
            LinearLayoutManager geoLocationTagsLayoutManager = new LinearLayoutManager(mContext,LinearLayoutManager.HORIZONTAL, false);
            listChannelLocationTags.setLayoutManager(geoLocationTagsLayoutManager);
            geoLocationTagAdapter = new GeoLocationTagAdapter(mContext,geoTagList);
            listChannelLocationTags.setAdapter(geoLocationTagAdapter);

            // Toggles between location mode (0) and keyword mode (1), swapping the icon and the
            // content of the search field.
            btnSearchType.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Entering keyword mode empties the field and the address suggestions,
                        // then opens the search panel and keyboard for typing keywords.
                        if(searchType == 0) {
                            imgSearchType.setImageResource(R.drawable.ic_place);
                            searchType = 1;
                            isGeoSearch = true;
                            txtSearchAddress.setText("");
                            geoSearchAddressList.clear();
                            geoSearchAddressAdapter.notifyDataSetChanged();
                            showSearchView();
                            showKeyboard(txtSearchAddress);
                        } else {
                            imgSearchType.setImageResource(R.drawable.ic_search_keyword);
                            searchType = 0;
                            // Leaving keyword mode puts back the last geocoded address.
                            // currentLocationObj has no "searchStr" until a geocode succeeds;
                            // getString then throws, and the catch skips the remaining steps of
                            // this branch.
                            txtSearchAddress.setText(currentLocationObj.getString("searchStr"));
                            isGeoSearch = true;
                            hideSearchView();
                            hideKeyboard();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });

            //google api client
            mGoogleApiClient = new GoogleApiClient.Builder(mContext)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();


            // Marks the radius as user-edited for the debounced watcher below; returning false
            // lets the EditText handle the touch as usual.
            txtSearchRadius.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    isSearchRadiusChanged = true;
                    Log.d("@ChannelSearch","Radius touched!!!");
                    return false;
                }
            });


            // Debounced radius entry: when the text has rested for 1.5 s after a user edit, a new
            // rCircle is drawn at the camera centre and the camera zooms to fit it.
            txtSearchRadius.addTextChangedListener(new TextWatcher() {
                // One timer per watcher; each edit cancels the pending one, so only the last edit
                // within 1.5 s is applied.
                CountDownTimer timer = null;
                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int before, int count) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(final Editable s) {
                    if(timer != null) {
                        timer.cancel();
                    }
                    timer = new CountDownTimer(1500,1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                        }

                        @Override
                        public void onFinish() {
                            Log.d("@ChannelSearch","Timer Done!!!");
                            // An empty field counts as 0, which skips the redraw below; any other
                            // text is parsed as a number in the current unit.
                            double selectedRadius = s.toString().trim().isEmpty() ? 0 : Double.parseDouble(s.toString());
                            Log.d("@ChannelSearch","Radius:"+selectedRadius+"##"+isSearchRadiusChanged);
                            // Needs both a positive radius and a preceding touch on the field.
                            // onCameraChange also writes this field but sets isSearchRadiusChanged
                            // to false right after, so its text never reaches the redraw when the
                            // timer ends.
                            if(selectedRadius > 0 && isSearchRadiusChanged) {
                                if(rCircle != null) {
                                    rCircle.remove();
                                    Log.d("@ChannelSearch","Radius circle removed!!!");
                                }
                                // Only one rCircle exists at a time: the old one is removed first,
                                // and the new one is centred on the current camera target.
                                rCircle = drawCircularRadius(mMap.getCameraPosition().target, selectedRadius, android.R.color.transparent, android.R.color.transparent, 3.0f);
                                if(rCircle != null) {
                                    Log.d("@ChannelSearch","Radius circle added!!!");
                                }
                                // Moving the camera to fit the circle triggers onCameraChange,
                                // which rewrites the radius field with half of the new visible
                                // width.
                                zoomToRadius(rCircle, mMap.getCameraPosition().target);
                                isSearchRadiusSelected = false;
                                hideKeyboard();
                            }
                        }
                    }.start();
                }
            });

            // Records that the user touched the add seek bar; returning false keeps the normal
            // drag handling.
            seekBarAddSearchRadius.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    isSearchRadiusSelected = true;
                    return false;
                }
            });

            // Drag-to-grow: on release the bar's progress, in the current unit, is added to
            // searchRadius, and the bar snaps back to 0 so that each drag is a separate increment.
            seekBarAddSearchRadius.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // The Search-this-area button is hidden while the radius is being dragged.
                    btnSearchThisArea.setVisibility(View.GONE);
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    double radius = seekBar.getProgress();
                    Log.d("@ChannelSearch","Radius change Stopped:"+radius);
                    if(isSearchRadiusSelected) {
                        // Example: searchRadius 1.0 and a release at progress 3 give 4.0. The
                        // floor of 0.5 applies only when the sum falls below it.
                        ChannelGeoSearch.this.searchRadius = ChannelGeoSearch.this.searchRadius + radius;
                        Log.d("@ChannelSearch","Radius change:"+radius+"#"+ChannelGeoSearch.this.searchRadius);
                        if(ChannelGeoSearch.this.searchRadius < 0.5) {
                            ChannelGeoSearch.this.searchRadius = 0.5;
                        }
                        // The format round trip turns 4.0 into the text "4.0". This setText also
                        // fires the radius watcher, but that watcher only redraws after a touch on
                        // the field itself.
                        ChannelGeoSearch.this.txtSearchRadius.setText("" + Double.valueOf(newFormat.format(ChannelGeoSearch.this.searchRadius)));
                        if(rCircle != null) {
                            rCircle.remove();
                            Log.d("@ChannelSearch","Radius circle removed!!!");
                        }
                        // rCircle is replaced, not added, and the camera then zooms to fit the new
                        // circle around the current centre.
                        rCircle = drawCircularRadius(mMap.getCameraPosition().target, ChannelGeoSearch.this.searchRadius, android.R.color.transparent, android.R.color.transparent, 3.0f);
                        if(rCircle != null) {
                            Log.d("@ChannelSearch","Radius circle added!!!");
                        }
                        zoomToRadius(rCircle, mMap.getCameraPosition().target);
                        isSearchRadiusSelected = false;
                        // Resetting to 0 makes the next drag start from zero again.
                        seekBarAddSearchRadius.setProgress(0);
                    }
                }
            });


            seekBarRemoveSearchRadius.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    isSearchRadiusSelected = true;
                    return false;
                }
            });

            // Drag-to-shrink: the same steps as the add bar, but the progress is subtracted.
            // Example: 4.0 minus a progress of 5 gives -1.0, which is raised to the 0.5 floor.
            seekBarRemoveSearchRadius.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    btnSearchThisArea.setVisibility(View.GONE);
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    double radius = -1 * seekBar.getProgress();
                    Log.d("@ChannelSearch","Radius change Stopped:"+radius);
                    if(isSearchRadiusSelected) {
                        ChannelGeoSearch.this.searchRadius = ChannelGeoSearch.this.searchRadius + radius;
                        Log.d("@ChannelSearch","Radius change:"+radius+"#"+ChannelGeoSearch.this.searchRadius);
                        if(ChannelGeoSearch.this.searchRadius < 0.5) {
                            ChannelGeoSearch.this.searchRadius = 0.5;
                        }
                        ChannelGeoSearch.this.txtSearchRadius.setText("" + Double.valueOf(newFormat.format(ChannelGeoSearch.this.searchRadius)));
                        if(rCircle != null) {
                            rCircle.remove();
                            Log.d("@ChannelSearch","Radius circle removed!!!");
                        }
                        rCircle = drawCircularRadius(mMap.getCameraPosition().target, ChannelGeoSearch.this.searchRadius, android.R.color.transparent, android.R.color.transparent, 3.0f);
                        if(rCircle != null) {
                            Log.d("@ChannelSearch","Radius circle added!!!");
                        }
                        zoomToRadius(rCircle, mMap.getCameraPosition().target);
                        isSearchRadiusSelected = false;
                        ChannelGeoSearch.this.seekBarRemoveSearchRadius.setProgress(0);
                    }
                }
            });

            searchRadiusMeter.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    isSearchRadiusSelected = true;
                    return false;
                }
            });

            // This bar reports a double, which is added to searchRadius as given, so a negative
            // value shrinks the radius. Example: 1.0 plus -0.7 gives 0.3, which is raised to 0.5.
            searchRadiusMeter.setOnSeekBarChangeListener(new StartPointSeekBar.OnSeekBarChangeListener() {
                @Override
                public void onOnSeekBarValueChange(StartPointSeekBar slider, double progress) {

                }

                @Override
                public void onStopTrackingTouch(StartPointSeekBar slider, double progress) {
                    Log.d("@ChannelSearch","Radius change Stopped:"+progress);
                    if(isSearchRadiusSelected) {
                        ChannelGeoSearch.this.searchRadius = ChannelGeoSearch.this.searchRadius + progress;
                        Log.d("@ChannelSearch","Radius change:"+progress+"#"+ChannelGeoSearch.this.searchRadius);
                        if(ChannelGeoSearch.this.searchRadius < 0.5) {
                            ChannelGeoSearch.this.searchRadius = 0.5;
                        }
                        ChannelGeoSearch.this.txtSearchRadius.setText("" + Double.valueOf(newFormat.format(ChannelGeoSearch.this.searchRadius)));
                        if(rCircle != null) {
                            rCircle.remove();
                            Log.d("@ChannelSearch","Radius circle removed!!!");
                        }
                        rCircle = drawCircularRadius(mMap.getCameraPosition().target, ChannelGeoSearch.this.searchRadius, android.R.color.transparent, android.R.color.transparent, 3.0f);
                        if(rCircle != null) {
                            Log.d("@ChannelSearch","Radius circle added!!!");
                        }
                        zoomToRadius(rCircle, mMap.getCameraPosition().target);
                        isSearchRadiusSelected = false;
                        // Back to 0 so the next reported value is again a change from the current
                        // radius.
                        ChannelGeoSearch.this.searchRadiusMeter.setProgress((double) 0);
                    }
                }
            });

            // Touching the field while suggestions are enabled reopens the search panel and shows
            // the keyboard; returning false lets the EditText place the caret.
            txtSearchAddress.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if(isGeoSearch) {
                        showSearchView();
                        showKeyboard(txtSearchAddress);
                    }
                    return false;
                }
            });

            // Suggestion lookup: the clear button follows the text, and after one quiet second the
            // last word is sent to the tag endpoint and, in location mode, the whole text to the
            // geocoding service.
            txtSearchAddress.addTextChangedListener(new TextWatcher() {
                CountDownTimer timer = null;
                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int before, int count) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(final Editable s) {
                    // Each keystroke cancels the pending lookup, so only text that rested for a
                    // full second is looked up.
                    if (timer != null) {
                        timer.cancel();
                    }

                    if (s != null && s.toString().length() > 0) {
                        btnClearSearchAddress.setVisibility(View.VISIBLE);
                        if(isGeoSearch) {
                            showSearchView();
                        }
                    } else {
                        btnClearSearchAddress.setVisibility(View.GONE);
                    }

                    // Lookups need more than two characters and isGeoSearch set; text written by
                    // code with isGeoSearch false changes only the clear button.
                    if (s != null && s.toString().length() > 2 && isGeoSearch) {
                        timer = new CountDownTimer(1000, 1000) {
                            @Override
                            public void onTick(long millisUntilFinished) {
                            }

                            @Override
                            public void onFinish() {
                                Log.d("@ChannelSearch","Getting data.....");
                                String searchText = s.toString();
                                // The word after the last space, or the whole text when there is
                                // no space (lastIndexOf gives -1). Example: "coffee sho" yields
                                // "sho"; "cafe wifi " yields "".
                                String lastTag = searchText.substring(searchText.lastIndexOf(" ") + 1);
                                Log.d("@ChannelSearch","lastTag:"+lastTag+"##"+searchText+"@@"+searchText.lastIndexOf(" "));
                                // Once the last word has two or more characters, the channel panel
                                // is hidden so the suggestions are not covered.
                                if (lastTag != null && lastTag.length() > 1) {
                                    panelSearchGeoChannels.setVisibility(View.GONE);
                                }
                                // The tag lookup needs three characters in the last word, so
                                // "coffee sh" passes the whole-text check but sends no tag
                                // request.
                                if (lastTag != null && lastTag.length() >= 3) {
                                    // The last word is posted in lower case as form field "ss" to
                                    // the channel server's searchTags endpoint.
                                    FormBody body = new FormBody.Builder()
                                            .add("ss", lastTag.toLowerCase())
                                            .build();
                                    Request request = new Request.Builder()
                                            .url("https://www.channelhub.example/channel/searchTags")
                                            .post(body)
                                            .build();
                                    // OkHttp runs these callbacks on its own thread, which is why
                                    // the reply reaches the tag list only through runOnUiThread.
                                    OKHttpSingleTon.getInstance(mContext).getOkHttpClient().newCall(request).enqueue(new Callback() {
                                        @Override
                                        public void onFailure(Call call, IOException e) {
                                            Log.d("@ChannelSearch","Keyword error!!!");
                                            e.printStackTrace();
                                        }

                                        @Override
                                        public void onResponse(Call call, Response response) throws IOException {
                                            // On a non-success status the throw leaves onResponse
                                            // before anything on screen changes.
                                            if (!response.isSuccessful()) {
                                                Log.d("@ChannelSearch","Keyword request failed!!!");
                                                throw new IOException("Unexpected code " + response);
                                            }
                                            Log.d("@ChannelSearch","Got Server response!!!");
                                            try
                                            {
                                                final String respData = response.body().string();
                                                final JSONObject respJson = new JSONObject(respData);
                                                Log.d("@ChannelSearch",respJson.toString());
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        try {
                                                            // Only a reply whose status is "ok" replaces the tag
                                                            // suggestions; any other status leaves the old ones
                                                            // in place.
                                                            if (respJson != null && respJson.getString("status").equalsIgnoreCase("ok")) {
                                                                updateGeoTags("", respJson);
                                                            }
                                                        } catch (Exception ex) {
                                                            ex.printStackTrace();
                                                        }
                                                    }
                                                });
                                            }
                                            catch(Exception e)
                                            {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                }

                                // Address suggestions are fetched only in location mode. The whole
                                // text is URL-encoded for the geocoding query, so "main st" is
                                // sent as "main+st".
                                if (searchType == 0) {
                                    try {
                                        String api_url = "https://maps.googleapis.com/maps/api/geocode/json?address=" + URLEncoder.encode(searchText, "UTF-8")
                                                + "&key=YOUR_GOOGLE_MAPS_API_KEY";
                                        Log.d("@ChannelSearch","URL:"+api_url);
                                        Request request = new Request.Builder()
                                                .url(api_url)
                                                .build();
                                        OKHttpSingleTon.getInstance(mContext).getOkHttpClient().newCall(request).enqueue(new Callback() {
                                            @Override
                                            public void onFailure(Call call, IOException e) {
                                                e.printStackTrace();
                                            }

                                            @Override
                                            public void onResponse(Call call, Response response) throws IOException {
                                                try {
                                                    if (response != null && !response.isSuccessful()) {
                                                        Log.d("@ChannelSearch","Got Server response Error!!!");
                                                        throw new IOException("Unexpected code " + response);
                                                    }
                                                    Log.d("@ChannelSearch","Got api response!!!"+response.code());
                                                    // The body string can be read only once, so it is
                                                    // parsed straight into the JSON object that the UI
                                                    // thread receives.
                                                    final JSONObject geo = new JSONObject(response.body().string());
                                                    Log.d("@ChannelSearch",geo.toString());
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // updateGeoAddress rebuilds the address list from
                                                            // every result in the reply.
                                                            updateGeoAddress(geo);
                                                        }
                                                    });
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                } finally {
                                                    if(response != null) {
                                                        try {
                                                            response.body().close();
                                                        } catch (Exception ex) {
                                                            ex.printStackTrace();
                                                        }
                                                    }
                                                }
                                            }
                                        });
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }
                        }.start();
                    }
                }
            });

            // Handles the keyboard's search key only. Returning false leaves the keyboard's own
            // handling in place.
            txtSearchAddress.setOnEditorActionListener( new EditText.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    switch(actionId) {
                        case EditorInfo.IME_ACTION_SEARCH:
                            String locName = txtSearchAddress.getText().toString();
                            // Three or more characters are needed; shorter text only shows a
                            // toast.
                            if(locName != null && locName.length() > 2) {
                                // Location mode: the map is cleared, a keyword search (type 2) is
                                // queued for the next camera change, and geocoding the text moves
                                // the camera and so runs that search around the new place.
                                if(searchType == 0) {
                                    try {
                                        if (mMap != null) {
                                            mMap.clear();
                                        }
                                        isNewSearch = true;
                                        btnSearchThisArea.setVisibility(View.GONE);
                                        isNeededGetNearestChannels = true;
                                        nearestChannelReqType = 2;
                                        getGeocodeInfo(locName, false, null);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                } else if(searchType == 1) {
                                    // Keyword mode searches at once around the coordinates already
                                    // in currentLocationObj, without moving the map.
                                    getNearestChannels(2);
                                }
                            } else {
                                Toast.makeText(mContext, "Sorry,Search word at least has 3 characters!!!", Toast.LENGTH_SHORT).show();
                            }
                    }
                    return false;
                }
            });

            // Searches the whole city of the current address. The button is shown only when
            // showHideGeoFilters found a non-empty "loc", so getString finds the key whenever the
            // button can be tapped; the geocode then moves the camera and runs the queued location
            // search (type 1).
            btnGeoCitySearch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (mMap != null) {
                            mMap.clear();
                        }
                        isGeoSearch = false;
                        String searchCity = currentLocationObj.getString("loc");
                        if(searchCity != null && !searchCity.equalsIgnoreCase("")) {
                            isNewSearch = true;
                            btnSearchThisArea.setVisibility(View.GONE);
                            isNeededGetNearestChannels = true;
                            nearestChannelReqType = 1;
                            getGeocodeInfo(searchCity, false, null);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });



            // Same flow as the city button, using the state in "adm-area".
            btnGeoStateSearch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (mMap != null) {
                            mMap.clear();
                        }
                        isGeoSearch = false;
                        String searchState = currentLocationObj.getString("adm-area");
                        if(searchState != null && !searchState.equalsIgnoreCase("")) {
                            isNewSearch = true;
                            btnSearchThisArea.setVisibility(View.GONE);
                            isNeededGetNearestChannels = true;
                            nearestChannelReqType = 1;
                            getGeocodeInfo(searchState, false, null);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });

            // Same flow as the city button, using the country in "con".
            btnGeoCountrySearch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (mMap != null) {
                            mMap.clear();
                        }
                        isGeoSearch = false;
                        String searchCountry = currentLocationObj.getString("con");
                        if(searchCountry != null && !searchCountry.equalsIgnoreCase("")) {
                            isNewSearch = true;
                            btnSearchThisArea.setVisibility(View.GONE);
                            isNeededGetNearestChannels = true;
                            nearestChannelReqType = 1;
                            getGeocodeInfo(searchCountry, false, null);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });

            // Re-centres on the device. getMyGeoLocation geocodes the position with isMyLocation
            // true, and the next camera change then queues a location search around it.
            btnMyLocation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (mMap != null) {
                        mMap.clear();
                        isNewSearch = true;
                        btnSearchThisArea.setVisibility(View.GONE);
                        getMyGeoLocation();
                    }
                }
            });

            // Searches around the point the camera now shows. updateCurrentGeoData has already put
            // that point's address into currentLocationObj and the field, so the location search
            // (type 1) uses it right away; isNewSearch false keeps later camera moves drawing the
            // outline circle.
            btnSearchThisArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mMap.getCameraPosition().target != null) {
                        isGeoSearch = false;
                        isNewSearch = false;
                        btnSearchThisArea.setVisibility(View.GONE);
                        getNearestChannels(1);
                        isGeoSearch = true;
                    }
                    btnSearchThisArea.setVisibility(View.GONE);
                }
            });

            // Empties the field (the watcher then hides the clear button) and both suggestion
            // lists.
            btnClearSearchAddress.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    txtSearchAddress.setText("");
                    btnClearSearchAddress.setVisibility(View.GONE);
                    geoSearchTagList.clear();
                    geoSearchTagAdapter.notifyDataSetChanged();
                    geoSearchAddressList.clear();
                    geoSearchAddressAdapter.notifyDataSetChanged();
                }
            });

            // With neither panel open, back leaves the activity. Otherwise the panels close; in
            // keyword mode the screen first returns to location mode and reruns a location search
            // with the restored address.
            btnGeoBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if(panelGeoSearch.getVisibility() == View.GONE && panelSearchGeoChannels.getVisibility() == View.GONE) {
                            onBackPressed();
                        } else {
                            if (searchType == 1) {
                                imgSearchType.setImageResource(R.drawable.ic_search_keyword);
                                searchType = 0;
                                txtSearchAddress.setText(currentLocationObj.getString("searchStr"));
                                isGeoSearch = true;
                                getNearestChannels(1);
                            }
                            panelGeoSearch.setVisibility(View.GONE);
                            panelSearchGeoChannels.setVisibility(View.GONE);
                            hideKeyboard();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                }
            });

            // Position checks run only once scrolling has stopped.
            listGeoChannels.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    boolean hasStarted = newState == RecyclerView.SCROLL_STATE_DRAGGING;
                    boolean hasEnded = newState == RecyclerView.SCROLL_STATE_IDLE;

                    Log.d("@Touch","HAS STARTED:"+hasStarted+"##hasEnded:"+hasEnded);
                    if (hasEnded) {
                        // findFirstCompletelyVisibleItemPosition gives -1 when no row is fully
                        // visible, which falls through to the bottom check.
                        int firstVisibleItem = geoChannelLayoutManager.findFirstCompletelyVisibleItemPosition();
                        if(firstVisibleItem == 0) {
                            Log.d("@Touch","It is on TOP");
                        } else {
                            int lastVisibleItem = geoChannelLayoutManager.findLastCompletelyVisibleItemPosition();
                            // Example: with 10 channels, a last fully visible index of 9 counts as
                            // the bottom. Both checks only log.
                            if(lastVisibleItem == (subscribeChannelList.size()-1)) {
                                Log.d("@Touch","It is on Bottom");
                            }
                        }
                    }
                    super.onScrollStateChanged(recyclerView, newState);
                }
            });

            // Slides the channel list up: the panel is first placed at the screen height, below
            // the visible area, then its translationY is animated to 0 over 500 ms.
            panelShowChannelList.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                    // The screen height in pixels is used as the start offset so that the panel
                    // begins fully below the view.
                    panelSearchGeoChannels.setY(displayMetrics.heightPixels);
                    panelSearchGeoChannels.setVisibility(View.VISIBLE);
                    panelGeoSearch.setVisibility(View.VISIBLE);
                    panelSearchGeoChannels.animate().setDuration(500).translationY(0f).setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {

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

            // In location mode the panel slides down by the screen height and is set GONE when the
            // animation ends; in keyword mode it is hidden at once. It stays translated
            // afterwards, which is why updateSubscribeChannelList resets translationY before
            // showing it.
            panelHideChannelList.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if(searchType == 0) {
                        DisplayMetrics displayMetrics = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                        panelGeoSearch.setVisibility(View.GONE);
                        panelSearchGeoChannels.animate().setDuration(500).translationY(displayMetrics.heightPixels).setListener(new Animator.AnimatorListener() {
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
                        panelSearchGeoChannels.setVisibility(View.GONE);
                    }
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Opens the suggestion panel and hides the tag chips while it is open; hideSearchView brings
     * the chips back.
     */
    public void showSearchView() {
        panelGeoSearch.setVisibility(View.VISIBLE);
        listChannelLocationTags.setVisibility(View.GONE);
        if(txtSearchAddress.getText().toString().length() > 0) {
            btnClearSearchAddress.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Closes the suggestion panel and shows the tag chips only when the last channel search
     * returned tags.
     */
    public void hideSearchView() {
        panelGeoSearch.setVisibility(View.GONE);
        if(geoTagList.size() > 0) {
            listChannelLocationTags.setVisibility(View.VISIBLE);
        } else {
            listChannelLocationTags.setVisibility(View.GONE);
        }
        if(txtSearchAddress.getText().toString().length() > 0) {
            btnClearSearchAddress.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Runs for each reported camera position. It turns the visible width into the radius field,
     * draws the circle for the current phase of the search, updates the my-location icon, and runs
     * a search if one was queued.
     */
    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        Log.d("@ChannelSearch", "Camera Location changed!!!"+cameraPosition.target.latitude+"##"+cameraPosition.target.longitude);

        // A target whose latitude or longitude is exactly 0, such as the map's initial 0,0 camera,
        // is ignored completely; this also skips real points on the equator or prime meridian.
        if(cameraPosition.target.latitude == 0 || cameraPosition.target.longitude == 0) {

        } else {

            // The first position reported after geocoding the device location is kept as
            // myCameraPosition and queues a location search (type 1).
            if(isMyCameraPosition) {
                myCameraPosition = cameraPosition;
                isMyCameraPosition = false;
                isNeededGetNearestChannels = true;
                nearestChannelReqType = 1;
            }

            // The width across the bottom edge of the visible region, in the spinner's unit; half
            // of it becomes the search radius. Example: a width of 8.4 km gives a radius of 4.2.
            double distance = getScreenRadiusWidth(cameraPosition);
            if (distance > 0) {
                Log.d("@ChannelSearch", "Rad:" + distance + "#" + Math.ceil(distance));
                // This setText also fires the radius watcher, but the flag reset at the end of
                // this method keeps that watcher from redrawing.
                ChannelGeoSearch.this.txtSearchRadius.setText("" + Double.valueOf(newFormat.format((distance / 2))));
                Log.d("@ChannelSearch", "Is new search:" + isNewSearch);

                // The first move after a user-started search draws the grey filled mCircle and
                // clears isNewSearch. Later moves draw the dark cCircle outline and
                // reverse-geocode the new centre through updateCurrentGeoData, which reveals
                // Search-this-area afterwards.
                if (isNewSearch) {
                    if (mCircle != null) {
                        mCircle.remove();
                    }
                    mCircle = drawCircularRadius(cameraPosition.target, (distance / 2), Color.parseColor("#88E0E0E0"), Color.parseColor("#88BDBDBD"), 2.0f);
                    Log.d("@ChannelSearch", "Distance width :" + distance + "#Radius:" + (distance / 2));
                    searchRadiusMeter.setBackgroundColor(Color.parseColor("#E0E0E0"));
                    isNewSearch = false;
                    btnSearchThisArea.setVisibility(View.GONE);
                } else {
                    if (cCircle != null) {
                        cCircle.remove();
                    }
                    cCircle = drawCircularRadius(cameraPosition.target, (distance / 2), android.R.color.transparent, Color.parseColor("#2F294D"), 3.0f);
                    searchRadiusMeter.setBackgroundColor(Color.parseColor("#2F294D"));
                    btnSearchThisArea.setVisibility(View.GONE);
                    updateCurrentGeoData();
                }

                if (myCameraPosition != null) {
                    Log.d("@ChannelSearch", cameraPosition.target.latitude + "#" + myCameraPosition.target.latitude + "@@@" + cameraPosition.target.longitude + "#" + myCameraPosition.target.longitude);
                }

                // The icon is active only while the target matches the recorded position exactly;
                // any pan, however small, turns it back to inactive.
                if (myCameraPosition != null && (cameraPosition.target.latitude != myCameraPosition.target.latitude || cameraPosition.target.longitude != myCameraPosition.target.longitude)) {
                    imgMyLocation.setImageResource(R.drawable.ic_my_location);
                } else if (myCameraPosition != null && (cameraPosition.target.latitude == myCameraPosition.target.latitude && cameraPosition.target.longitude == myCameraPosition.target.longitude)) {
                    imgMyLocation.setImageResource(R.drawable.ic_my_location_active);
                } else {
                    imgMyLocation.setImageResource(R.drawable.ic_my_location);
                }

                // A queued search runs once and is then cleared. By now the radius field holds the
                // width just measured, and currentLocationObj holds the place whose geocode moved
                // the camera.
                if(isNeededGetNearestChannels) {
                    Log.d("@ChannelSearch","Searching for nearest channels!!!!");
                    getNearestChannels(nearestChannelReqType);
                    isNeededGetNearestChannels = false;
                    nearestChannelReqType = 0;
                }
                isSearchRadiusChanged = false;
            }

        }
    }

    @Override
    public void onMapLoaded() {
        Log.d("@ChannelSearch", "Map is loaded!!!");
    }

    /**
     * Keeps the map, turns on the blue location dot while hiding the built-in button
     * (btnMyLocation replaces it), and registers the camera listener before locating so that the
     * resulting camera move is seen. If location permission is missing, setMyLocationEnabled
     * throws SecurityException, and the catch then skips the listener and the location lookup.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        Log.d("@ChannelSearch", "Map is ready!!!");
        try {
            mMap = googleMap;
            mMap.setMyLocationEnabled(true);
            mMap.getUiSettings().setMyLocationButtonEnabled(false);
            mMap.setOnCameraChangeListener(this);
            getMyGeoLocation();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Takes the last fix from the best enabled provider, falls back to getMyLocation, and geocodes
     * the coordinates as the user's own location.
     */
    public void getMyGeoLocation() {
        try {
            locationManager = (LocationManager) mContext.getSystemService(LOCATION_SERVICE);

            Criteria criteria = new Criteria();
            // With no enabled provider getBestProvider returns null, getLastKnownLocation then
            // throws IllegalArgumentException, and the outer catch ends the lookup.
            String bestProvider = locationManager.getBestProvider(criteria, true);
            Location location = locationManager.getLastKnownLocation(bestProvider);

            if (location == null) {
                Log.d("@ChannelSearch", "Location service returns null!!!");
                location = getMyLocation(mContext);
            }

            if (location != null) {
                Log.d("@ChannelSearch", "Lat :" + location.getLatitude() + "##" + location.getLongitude() + "#" + location.getProvider());
                try {
                    // Each coordinate goes through Helper.roundDown7 and the two are joined as
                    // "lat,lng", which is sent as the address text; the unrounded position goes
                    // along for the ZERO_RESULTS fallback.
                    String geoLoc = Helper.roundDown7(location.getLatitude()) + "," + Helper.roundDown7(location.getLongitude());
                    getGeocodeInfo(geoLoc, true, new LatLng(location.getLatitude(), location.getLongitude()));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            } else {
                Log.d("@ChannelSearch", "Location is null");
                // Last resort: picks the most accurate fix from all enabled providers, but this
                // branch only logs it and does not geocode or move the map.
                Location bestLoc = getLastKnownLocation();
                if(bestLoc != null) {
                    Log.d("@ChannelSearch", "Lat :" + bestLoc.getLatitude() + "#" + bestLoc.getLongitude());
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Forward-geocodes searchText with the geocoding web service, fills the place labels and an
     * address JSON from the first result, and animates the camera to that result's viewport. The
     * camera move then reaches onCameraChange, which runs any search queued by the caller.
     * isMyLocation decides whether the result also becomes the user's own location; myLocation is
     * used only by the ZERO_RESULTS fallback.
     */
    public void getGeocodeInfo(String searchText, final boolean isMyLocation, final LatLng myLocation) {
        try {
            mMap.clear();
            // Suggestions stay off until the result has been applied, so writing the formatted
            // address into the field does not start a new lookup.
            isGeoSearch = false;
            String api_url = "https://maps.googleapis.com/maps/api/geocode/json?address=" + URLEncoder.encode(searchText, "UTF-8")
                    + "&key=YOUR_GOOGLE_MAPS_API_KEY";
            Log.d("@ChannelSearch","URL:"+api_url);
            Request request = new Request.Builder()
                    .url(api_url)
                    .build();
            OKHttpSingleTon.getInstance(mContext).getOkHttpClient().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        if (response != null && !response.isSuccessful()) {
                            Log.d("@ChannelSearch","Got Server response Error!!!");
                            throw new IOException("Unexpected code " + response);
                        }
                        Log.d("@ChannelSearch","Got api response!!!"+response.code());
                        final JSONObject geo = new JSONObject(response.body().string());
                        Log.d("@ChannelSearch",geo.toString());
                        // Only status "OK" is applied. ZERO_RESULTS for a device position falls
                        // back to the network provider's last fix and just moves the camera there,
                        // leaving currentLocationObj unchanged; other statuses change nothing.
                        if(geo.getString("status").equalsIgnoreCase("ok")) {
                            Log.d("@ChannelSearch","Api Status is OK !!!");
                            JSONArray geoResults = geo.getJSONArray("results");
                            if (geoResults != null && geoResults.length() > 0) {
                                Log.d("@ChannelSearch","Results size:"+geoResults.length());
                                // Only the first, best-ranked result is used.
                                final JSONObject geoCode = geoResults.getJSONObject(0);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            Log.d("@ChannelSearch","fa:"+geoCode.getString("formatted_address"));
                                            isGeoSearch = false;
                                            JSONArray geoAddress = geoCode.getJSONArray("address_components");
                                            JSONObject myAddress = new JSONObject();
                                            // Each address component is stored under the first
                                            // matching type in this order. Example: types
                                            // ["locality","political"] give "loc" and set the city
                                            // label. A type missing from the result leaves its key
                                            // absent and its label with the old text;
                                            // showHideGeoFilters then hides the matching button.
                                            for(int i=0;i<geoAddress.length();i++) {
                                                if(isKeyExist(geoAddress.getJSONObject(i).getJSONArray("types"),"locality")) {
                                                    myAddress.put("loc",(geoAddress.getJSONObject(i).getString("long_name") != null ? geoAddress.getJSONObject(i).getString("long_name"):""));
                                                    txtGeoCity.setText(myAddress.getString("loc"));
                                                } else if(isKeyExist(geoAddress.getJSONObject(i).getJSONArray("types"),"sublocality_level_1")) {
                                                    myAddress.put("sub-loc",(geoAddress.getJSONObject(i).getString("long_name") != null ? geoAddress.getJSONObject(i).getString("long_name"):""));
                                                } else if(isKeyExist(geoAddress.getJSONObject(i).getJSONArray("types"),"administrative_area_level_1")) {
                                                    myAddress.put("adm-area",(geoAddress.getJSONObject(i).getString("long_name") != null ? geoAddress.getJSONObject(i).getString("long_name"):""));
                                                    txtGeoState.setText(myAddress.getString("adm-area"));
                                                } else if(isKeyExist(geoAddress.getJSONObject(i).getJSONArray("types"),"administrative_area_level_2")) {
                                                    myAddress.put("sub-adm-area",(geoAddress.getJSONObject(i).getString("long_name") != null ? geoAddress.getJSONObject(i).getString("long_name"):""));
                                                } else if(isKeyExist(geoAddress.getJSONObject(i).getJSONArray("types"),"postal_code")) {
                                                    myAddress.put("pcode",(geoAddress.getJSONObject(i).getString("long_name") != null ? geoAddress.getJSONObject(i).getString("long_name"):""));
                                                } else if(isKeyExist(geoAddress.getJSONObject(i).getJSONArray("types"),"country")) {
                                                    myAddress.put("con",(geoAddress.getJSONObject(i).getString("long_name") != null ? geoAddress.getJSONObject(i).getString("long_name"):""));
                                                    txtGeoCountry.setText(myAddress.getString("con"));
                                                }
                                            }
                                            myAddress.put("searchStr",(geoCode.getString("formatted_address") != null ? geoCode.getString("formatted_address"):""));
                                            // The field shows the formatted address; with
                                            // isGeoSearch false the watcher only updates the clear
                                            // button.
                                            txtSearchAddress.setText(geoCode.getString("formatted_address"));
                                            JSONObject geoGeometry = geoCode.getJSONObject("geometry");
                                            JSONObject geoLocation = geoGeometry.getJSONObject("location");
                                            myAddress.put("lat",geoLocation.getDouble("lat"));
                                            myAddress.put("long",geoLocation.getDouble("lng"));
                                            Log.d("@ChannelSearch",myAddress.toString());
                                            JSONObject geoViewPort = geoGeometry.getJSONObject("viewport");
                                            JSONObject southwest= geoViewPort.getJSONObject("southwest");
                                            JSONObject northeast = geoViewPort.getJSONObject("northeast");
                                            Log.d("@ChannelSearch",southwest.toString()+"#"+northeast.toString());
                                            // The bounds cover the result's point and both
                                            // viewport corners, and newLatLngBounds fits them
                                            // inside the map with 100 pixels of padding on each
                                            // side.
                                            LatLngBounds.Builder builder = new LatLngBounds.Builder();
                                            builder.include(new LatLng(geoLocation.getDouble("lat"), geoLocation.getDouble("lng")));
                                            builder.include(new LatLng(southwest.getDouble("lat"), southwest.getDouble("lng")));
                                            builder.include(new LatLng(northeast.getDouble("lat"), northeast.getDouble("lng")));

                                            LatLngBounds bounds = builder.build();
                                            int padding = 100;
                                            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
                                            mMap.animateCamera(cu);

                                            // A device position becomes both myLocationObj and
                                            // currentLocationObj and arms isMyCameraPosition; any
                                            // other place replaces only currentLocationObj and
                                            // clears myCameraPosition, so the my-location icon
                                            // goes inactive.
                                            if (isMyLocation) {
                                                myLocationObj = myAddress;
                                                currentLocationObj = myAddress;
                                                ChannelGeoSearch.this.isMyCameraPosition = true;
                                            } else {
                                                currentLocationObj = myAddress;
                                                myCameraPosition = null;
                                                ChannelGeoSearch.this.isMyCameraPosition = false;
                                            }

                                            showHideGeoFilters();
                                            // Suggestions are turned back on now that the field
                                            // holds the geocoded address.
                                            isGeoSearch = true;
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }
                        } else if(geo.getString("status").equalsIgnoreCase("ZERO_RESULTS") && myLocation != null) {
                            Log.d("@ChannelSearch","Zero Results found for this Lat Long!!!");
                            // The device locale's country is only logged.
                            String countryCode = getResources().getConfiguration().locale.getCountry() + "#" + getResources().getConfiguration().locale.getDisplayCountry();
                            Log.d("@ChannelSearch","Country :"+countryCode);
                            LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                            if(lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                                Log.d("@ChannelSearch","Network enabled!!!");
                                Location mLocation = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                                if(mLocation != null) {
                                    Log.d("@ChannelSearch","Lat :" + mLocation.getLatitude() + "#Long:" + mLocation.getLongitude());
                                    moveToPosition(new LatLng(mLocation.getLatitude(),mLocation.getLongitude()));
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // Closes the body in every path, including after the non-success throw.
                        if(response != null) {
                            try {
                                response.body().close();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Registers network updates (every 2000 ms or 30 m) and reads the network provider's last fix;
     * GPS is registered and read only when the network gave no fix. Returns null when both
     * providers are disabled or neither has a fix. It also reassigns the locationManager field and
     * leaves the listener registered until onDestroy.
     */
    public Location getMyLocation(Context mContext) {
        Location location = null;
        try {
            locationManager = (LocationManager) mContext.getSystemService(LOCATION_SERVICE);
            // getting GPS status
            boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            // getting network status
            boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            if (isGPSEnabled || isNetworkEnabled) {
                if (isNetworkEnabled) {
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 2000, 30, locationListener);
                    Log.d("@ChannelSearch", "Network Enabled");
                    if (locationManager != null) {
                        location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        if (location != null) {
                            Double latitude = location.getLatitude();
                            Double longitude = location.getLongitude();
                        }
                    }
                }

                if (isGPSEnabled) {
                    if (location == null) {
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 30, locationListener);
                        Log.d("@ChannelSearch", "GPS Enabled");
                        if (locationManager != null) {
                            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                            if (location != null) {
                                Double latitude = location.getLatitude();
                                Double longitude = location.getLongitude();
                            }
                        }
                    }
                }
            }
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return location;
    }

    /**
     * Jumps the camera to the position, then animates to the stored zoomLevel over two seconds; 13
     * is used until a camera change or zoomToRadius updates it.
     */
    public void moveToPosition(LatLng position) {
        try {
            if (mMap != null) {
                Log.d("@ChannelSearch", "Move to Position called!!!"+position.latitude+"#"+position.longitude);
                mMap.moveCamera(CameraUpdateFactory.newLatLng(position));
                CameraUpdate zoom = CameraUpdateFactory.zoomTo(zoomLevel);
                mMap.animateCamera(zoom, 2000, null);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Records the current zoom and returns the great-circle distance between the near-left and
     * near-right corners of the visible region, that is, the width along the bottom edge in the
     * spinner's unit; returns -1 for a null position.
     */
    public double getScreenRadiusWidth(CameraPosition cameraPosition) {
        double distance = -1;
        if (cameraPosition != null) {
            zoomLevel = cameraPosition.zoom;
            VisibleRegion visibleRegion = mMap.getProjection().getVisibleRegion();
            LatLng nearLeft = visibleRegion.nearLeft;
            LatLng nearRight = visibleRegion.nearRight;
            LatLng farLeft = visibleRegion.farLeft;
            LatLng farRight = visibleRegion.farRight;
            distance = distanceFrom(nearLeft.latitude, nearLeft.longitude, nearRight.latitude, nearRight.longitude);
        }
        return distance;
    }

    /**
     * Haversine distance between two points in degrees, on a sphere of radius 6371 km, or 3958.75
     * when the spinner reads "Miles". Example: two points on the equator 0.01 degrees of longitude
     * apart give c of about 0.0001745 rad, about 1.11 km. It reads listSearchRadiusIn, so initUI
     * must have run first.
     */
    public double distanceFrom(double lat1, double lng1, double lat2, double lng2) {
        double earthRadius = 6371; // in kilometers

        if(listSearchRadiusIn.getSelectedItem().toString().equalsIgnoreCase("Miles")) {
            earthRadius = 3958.75; // in miles
        }

        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double sindLat = Math.sin(dLat / 2);
        double sindLng = Math.sin(dLng / 2);
        // a is the squared half-chord between the points and c the angular distance in radians;
        // atan2 keeps c accurate for both very short and very long distances.
        double a = Math.pow(sindLat, 2) + Math.pow(sindLng, 2)
                * Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2));
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        return earthRadius * c;
    }
    /**
     * Centres on centerPos and animates over one second to the zoom that fits the circle, lowered
     * by 0.281 to leave a margin. A null circle keeps the current zoomLevel.
     */
    public void zoomToRadius(Circle myCircle,LatLng centerPos) {
        try {
            float radiusZoom = getZoomLevel(myCircle);
            Log.d("@ChannelSearch","Zoom level:"+radiusZoom);
            mMap.moveCamera(CameraUpdateFactory.newLatLng(centerPos));
            CameraUpdate zoom = CameraUpdateFactory.zoomTo(radiusZoom-0.281f);
            mMap.animateCamera(zoom, 1000, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Each doubling of the radius lowers the zoom by one, taking a 500 m radius as the fit at zoom
     * 16. Example: 4000 m gives scale 8 and log2 of 3, so zoom 13, which zoomToRadius lowers to
     * 12.719. The result is also stored in zoomLevel.
     */
    public float getZoomLevel(Circle circle) {
        if (circle != null){
            double radius = circle.getRadius();
            double scale = radius / 500;
            zoomLevel = (float) (16 - Math.log(scale) / Math.log(2));
        }
        return zoomLevel;
    }

    /**
     * Adds one circle to the map and returns it. distance is in the spinner's unit and is
     * multiplied by METER_TO_KILO_METER_CONVERSION, or METER_TO_MILES_CONVERSION for miles,
     * because CircleOptions.radius is in metres: 2.5 km becomes 2500
     * m. Returns null when adding fails, for example before mMap is set. Callers must then cope
     * with a null circle.
     */
    private Circle drawCircularRadius(LatLng target, double distance, int fillColor,int strokeColor,float strokeWidth) {
        // The circle stays null when adding fails, and the caller receives that null.
        Circle radiusCircle = null;
        try {
            CircleOptions circle = new CircleOptions().center(target).fillColor(fillColor)
                    .strokeColor(strokeColor).strokeWidth(strokeWidth).radius(distance * (listSearchRadiusIn.getSelectedItem().toString().equalsIgnoreCase("Miles") ? METER_TO_MILES_CONVERSION : METER_TO_KILO_METER_CONVERSION));
            radiusCircle = mMap.addCircle(circle);
        }catch (Exception ex) {
            ex.printStackTrace();
        }
        return radiusCircle;
    }

    /**
     * Shows each filter button only when the current address has a non-empty value for the key
     * that button's listener reads: loc for city, adm-area for state, con for country.
     */
    public void showHideGeoFilters() {
        try {
            Log.d("@ChannelSearch",currentLocationObj.toString());
            if(currentLocationObj.has("loc") && !currentLocationObj.getString("loc").equals("")) {
                btnGeoCitySearch.setVisibility(View.VISIBLE);
            } else {
                btnGeoCitySearch.setVisibility(View.GONE);
            }
            if(currentLocationObj.has("adm-area") && !currentLocationObj.getString("adm-area").equals("")) {
                btnGeoStateSearch.setVisibility(View.VISIBLE);
            } else {
                btnGeoStateSearch.setVisibility(View.GONE);
            }
            if(currentLocationObj.has("con") && !currentLocationObj.getString("con").equals("")) {
                btnGeoCountrySearch.setVisibility(View.VISIBLE);
            } else {
                btnGeoCountrySearch.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Case-insensitive search of a geocode "types" array; returns false for an empty array or when
     * any entry cannot be read.
     */
    public boolean isKeyExist(JSONArray types,String key) {
        boolean isValid = false;
        try {
            for (int i = 0; i < types.length(); i++) {
                if(types.getString(i).equalsIgnoreCase(key)) {
                    isValid = true;
                    break;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return isValid;
    }

    /**
     * Rebuilds the tag suggestions from the reply's "tags" string array as type 0 entries with
     * random ids from Helper.getRandNum(999, 99999), then attaches a new adapter that receives
     * searchNo. A reply without "tags" throws, the catch prints it, and the list is left cleared.
     */
    public void updateGeoTags(String searchNo,JSONObject searchResults) {
        try {
        geoSearchTagList.clear();
        JSONArray tags = searchResults.getJSONArray("tags");
        if(tags != null) {
            for (int i = 0; i < tags.length(); i++) {
                SearchAddress address = new SearchAddress();
                address.setId(Helper.getRandNum(999, 99999));
                address.setType(0);
                address.setName(tags.getString(i));
                geoSearchTagList.add(address);
            }
        }
        geoSearchTagAdapter = new GeoAddressAdapter(mContext,searchNo,geoSearchTagList,"Search");
        listGeoSearchTags.setAdapter(geoSearchTagAdapter);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Turns every geocode result into a type 1 suggestion whose name is the formatted address and
     * whose address field holds the component JSON, the coordinates and the viewport corners. The
     * viewport's southwest object is stored under "southEast" and its northeast object under
     * "northWest".
     */
    public void updateGeoAddress(JSONObject geo) {
        try {
            geoSearchAddressList.clear();
            JSONArray geoResults = geo.getJSONArray("results");
            if (geoResults != null && geoResults.length() > 0) {
                Log.d("@ChannelSearch", "Results size:" + geoResults.length());
                for(int j=0;j < geoResults.length(); j++) {
                    SearchAddress address = new SearchAddress();
                    address.setId(Helper.getRandNum(999, 99999));
                    address.setType(1);
                    final JSONObject geoCode = geoResults.getJSONObject(j);
                    // A result that fails to parse is skipped here, so the remaining results still
                    // reach the list.
                    try {
                        Log.d("@ChannelSearch", "fa:" + geoCode.getString("formatted_address"));
                        JSONArray geoAddress = geoCode.getJSONArray("address_components");
                        JSONObject myAddress = new JSONObject();
                        for (int i = 0; i < geoAddress.length(); i++) {
                            if (isKeyExist(geoAddress.getJSONObject(i).getJSONArray("types"), "locality")) {
                                myAddress.put("loc", (geoAddress.getJSONObject(i).getString("long_name") != null ? geoAddress.getJSONObject(i).getString("long_name") : ""));
                            } else if (isKeyExist(geoAddress.getJSONObject(i).getJSONArray("types"), "sublocality_level_1")) {
                                myAddress.put("sub-loc", (geoAddress.getJSONObject(i).getString("long_name") != null ? geoAddress.getJSONObject(i).getString("long_name") : ""));
                            } else if (isKeyExist(geoAddress.getJSONObject(i).getJSONArray("types"), "administrative_area_level_1")) {
                                myAddress.put("adm-area", (geoAddress.getJSONObject(i).getString("long_name") != null ? geoAddress.getJSONObject(i).getString("long_name") : ""));
                            } else if (isKeyExist(geoAddress.getJSONObject(i).getJSONArray("types"), "administrative_area_level_2")) {
                                myAddress.put("sub-adm-area", (geoAddress.getJSONObject(i).getString("long_name") != null ? geoAddress.getJSONObject(i).getString("long_name") : ""));
                            } else if (isKeyExist(geoAddress.getJSONObject(i).getJSONArray("types"), "postal_code")) {
                                myAddress.put("pcode", (geoAddress.getJSONObject(i).getString("long_name") != null ? geoAddress.getJSONObject(i).getString("long_name") : ""));
                            } else if (isKeyExist(geoAddress.getJSONObject(i).getJSONArray("types"), "country")) {
                                myAddress.put("con", (geoAddress.getJSONObject(i).getString("long_name") != null ? geoAddress.getJSONObject(i).getString("long_name") : ""));
                            }
                        }
                        myAddress.put("searchStr", (geoCode.getString("formatted_address") != null ? geoCode.getString("formatted_address") : ""));
                        address.setName(myAddress.getString("searchStr"));
                        JSONObject geoGeometry = geoCode.getJSONObject("geometry");
                        JSONObject geoLocation = geoGeometry.getJSONObject("location");
                        myAddress.put("lat", geoLocation.getDouble("lat"));
                        myAddress.put("long", geoLocation.getDouble("lng"));
                        Log.d("@ChannelSearch", myAddress.toString());
                        JSONObject geoViewPort = geoGeometry.getJSONObject("viewport");
                        JSONObject southwest = geoViewPort.getJSONObject("southwest");
                        JSONObject northeast = geoViewPort.getJSONObject("northeast");
                        myAddress.put("southEast", southwest);
                        myAddress.put("northWest", northeast);
                        address.setAddress(myAddress.toString());
                        geoSearchAddressList.add(address);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            geoSearchAddressAdapter = new GeoAddressAdapter(mContext,"",geoSearchAddressList,"Search");
            listGeoSearchAddress.setAdapter(geoSearchAddressAdapter);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Applies a suggestion the user picked. In location mode a tag (type 0) replaces the last word
     * and runs a tag search (type 0) at once, while an address (type 1) is geocoded and queues a
     * location search for the camera move; both then close the panel and clear the suggestions. In
     * keyword mode the chosen word replaces the last word and a keyword search (type 2) runs at
     * once.
     */
    public void getGeoChannelsByType(SearchAddress address) {
        try {
            Log.d("@ChannelSearch", "Type:"+address.getType());
            if(searchType == 0) {
                if(address.getType() == 0) {
                    String keywordStr = txtSearchAddress.getText().toString();
                    // pos > 0 treats a space only at index 0 like no space. Example: "pizza ne"
                    // with tag "new york" becomes "pizza new york".
                    int pos = keywordStr.lastIndexOf(" ");
                    if(pos > 0) {
                        keywordStr = keywordStr.substring(0,pos);
                        txtSearchAddress.setText(keywordStr+" "+address.getName());
                    } else {
                        txtSearchAddress.setText(address.getName());
                    }
                    // Puts the caret at the end of the rewritten text.
                    txtSearchAddress.setSelection(txtSearchAddress.getText().toString().length());
                    hideKeyboard();
                    getNearestChannels(0);
                } else if(address.getType() == 1) {
                    txtSearchAddress.setText(address.getName());
                    if (mMap != null) {
                        mMap.clear();
                    }
                    isGeoSearch = false;
                    isNewSearch = true;
                    btnSearchThisArea.setVisibility(View.GONE);
                    hideKeyboard();
                    // The location search is queued and runs once the camera settles on the
                    // resolved address.
                    isNeededGetNearestChannels = true;
                    nearestChannelReqType = 1;
                    getGeocodeInfo(address.getName(), false, null);
                }
                hideSearchView();
                geoSearchTagList.clear();
                geoSearchTagAdapter.notifyDataSetChanged();
                geoSearchAddressList.clear();
                geoSearchAddressAdapter.notifyDataSetChanged();
            } else {
                // The trailing space lets the user go on to the next word. Example: "cafe wi" with
                // "wifi" gives "cafe wifi ", whose last word is empty, so the watcher sends no tag
                // request until more is typed.
                String keywordStr = txtSearchAddress.getText().toString();
                int pos = keywordStr.lastIndexOf(" ");
                if(pos > 0) {
                    keywordStr = keywordStr.substring(0,pos);
                    txtSearchAddress.setText(keywordStr+" "+address.getName()+" ");
                } else {
                    txtSearchAddress.setText(address.getName()+" ");
                }
                txtSearchAddress.setSelection(txtSearchAddress.getText().toString().length());
                getNearestChannels(2);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads the radius text, the lowercase unit and, depending on reqType, the search text as tags
     * (0), location (1) or keyword (2); the other two fields are sent empty. It posts them with
     * the coordinates from currentLocationObj to the listByLocation endpoint. The reply is routed
     * by searchType as it is when the reply arrives, not when the request was made.
     */
    private void getNearestChannels(final int reqType) {
        final String radius = txtSearchRadius.getText().toString();
        final String radiusIn = String.valueOf(listSearchRadiusIn.getSelectedItem()).toLowerCase();
        String tempSearchTags = "";
        if(reqType == 0) {
            tempSearchTags = txtSearchAddress.getText().toString();
        }

        String tempSearchLocation = "";
        if(reqType == 1 && txtSearchAddress.getText().toString().length() > 0) {
            // Commas and hyphens become spaces. Example: "Springfield, IL" is sent as "springfield
            // il", with two spaces. Tag text for reqType 0 is sent unchanged.
            tempSearchLocation = txtSearchAddress.getText().toString().toLowerCase().replaceAll("[,-]", " ");
        }

        String tempSearchKeyword = "";
        if(reqType == 2 && txtSearchAddress.getText().toString().length() > 0) {
            tempSearchKeyword = txtSearchAddress.getText().toString().toLowerCase().replaceAll("[,-]", " ");
        }

        final String searchTags = tempSearchTags;
        final String searchLocation = tempSearchLocation;
        final String searchKeyWord = tempSearchKeyword;
        // Computed on the calling thread, because it reads the radius field and the map camera.
        final int isSearchUserInRadius1 = isSearchUserInRadius();

        // doInBackground only builds the request and enqueues it; the network work runs on
        // OkHttp's own thread and its callbacks use runOnUiThread.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    // getString throws when currentLocationObj has no "lat" or "long"; the catch
                    // below prints it and no request is sent.
                    FormBody body = new FormBody.Builder()
                            .add("search_lat",currentLocationObj.getString("lat"))
                            .add("search_lng",currentLocationObj.getString("long"))
                            .add("search_radius",radius)
                            .add("search_unit",radiusIn)
                            .add("search_rapo_user_id",loggedInUserId)
                            .add("is_search_user_in_radius",String.valueOf(isSearchUserInRadius1))
                            .add("search_tags",searchTags)
                            .add("search_location",searchLocation)
                            .add("search_keyword",searchKeyWord)
                            .build();
                    Log.d("@ChannelSearch","Params:"+reqType+"@@"+currentLocationObj.getString("lat")+"@"+currentLocationObj.getString("long")+"#"+radius+"#"+radiusIn+"#"+searchTags+"#"+searchLocation+"#"+searchKeyWord+"#"+isSearchUserInRadius1);
                    Request request = new Request.Builder()
                            .url("https://www.channelhub.example/channel/listByLocation")
                            .post(body)
                            .build();
                    OKHttpSingleTon.getInstance(mContext).getOkHttpClient().newCall(request).enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            e.printStackTrace();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(mContext,"Search failed!!!",Toast.LENGTH_SHORT).show();
                                }
                            });
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            // A non-success status shows the failure toast and then ends the
                            // callback by throwing.
                            if (!response.isSuccessful()) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(mContext,"Search failed!!!",Toast.LENGTH_SHORT).show();
                                    }
                                });
                                throw new IOException("Unexpected code " + response);
                            }
                            Log.d("@ChannelSearch","Got Server response!!!");
                            try
                            {
                                final String respData = response.body().string();
                                final JSONObject respJson = new JSONObject(respData);
                                Log.d("@ChannelSearch",respJson.toString());
                                // Only status "ok" is applied; other statuses change nothing on
                                // screen.
                                if(respJson.getString("status").equalsIgnoreCase("ok")) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Log.d("@ChannelSearch", "TYPE:"+searchType);
                                            if(searchType == 0) {
                                                updateSearchChannelList(respJson);
                                                hideSearchView();
                                            } else if(searchType == 1) {
                                                updateSubscribeChannelList(respJson);
                                            }
                                        }
                                    });
                                }
                            }
                            catch(Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                return null;
            }
        }.execute();
    }

    /**
     * Redraws the map for a location-mode search: the map and both lists are cleared, and each
     * channel gets a marker and its own radius circle. Reply tags fill the chip row, and the
     * bottom panel appears only when at least one channel came back. Tags are read only when the
     * reply has channels.
     */
    private void updateSearchChannelList(final JSONObject channels) {
        try {
            subscribeChannelList.clear();
            geoTagList.clear();
            mMap.clear();
            lastColorPos = 0;
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            JSONArray channelDataList = channels.getJSONArray("data");
            JSONArray tags = channels.getJSONArray("tags");
            if(channelDataList.length() > 0) {
                for(int i=0;i<channelDataList.length();i++) {
                    JSONObject channelData = channelDataList.getJSONObject(i);
                    if(channelData != null) {
                        SubscribeChannel subscribeChannel = new SubscribeChannel();
                        subscribeChannel.setChannelId(channelData.getString("channel_id"));
                        subscribeChannel.setChannelTitle(channelData.getString("name"));
                        subscribeChannel.setChannelGeo(channelData.getString("address"));
                        addGeoMarker(channelData);
                        // A channel's "address" is itself a JSON string holding "lat" and "long".
                        JSONObject channelGeoLocation = new JSONObject(channelData.getString("address"));
                        // The radius must be an integer string; a value such as "2.5" throws
                        // NumberFormatException, the outer catch stops processing, and the
                        // remaining channels are not added.
                        int channelRadius = Integer.parseInt(channelData.getString("radius"));
                        // The channel's radius is drawn with the same scaling as the search
                        // circles: 3 km becomes 3000 m.
                        drawCircularRadius(new LatLng(channelGeoLocation.getDouble("lat"), channelGeoLocation.getDouble("long")), channelRadius, android.R.color.transparent, android.R.color.transparent, 2.0f);
                        builder.include(new LatLng(channelGeoLocation.getDouble("lat"), channelGeoLocation.getDouble("long")));
                        Log.d("@GeoA","Bound added:"+channelData.getString("address"));
                        subscribeChannelList.add(subscribeChannel);
                    }
                }

                if(tags.length() > 0) {
                    try {
                        for(int i=0;i<tags.length();i++) {
                            GeoTag geoTag = new GeoTag();
                            geoTag.setId(Helper.getRandNum(999,99999));
                            geoTag.setTag(tags.getJSONObject(i).getString("title"));
                            geoTagList.add(geoTag);
                        }
                        listChannelLocationTags.setVisibility(View.VISIBLE);
                        Log.d("@ChannelSearch", "Tags Length:"+tags.length()+"#"+geoTagList.size());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else {
                    listChannelLocationTags.setVisibility(View.GONE);
                }
                panelShowGeoChannels.setVisibility(View.VISIBLE);
            } else {
                panelShowGeoChannels.setVisibility(View.GONE);
                Toast.makeText(mContext, "No channels found!!!",Toast.LENGTH_SHORT).show();
            }
            subscribeChannelAdapter.notifyDataSetChanged();
            Log.d("@ChannelSearch", "Before Adapter count:"+geoLocationTagAdapter.getItemCount());
            geoLocationTagAdapter.notifyDataSetChanged();
            Log.d("@ChannelSearch", "Adapter count:"+geoLocationTagAdapter.getItemCount());
            // mMap.clear removed the view circles, so half a second later the grey circle is
            // redrawn from the camera's current width, and any cCircle reference is removed as
            // well.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    double distance = getScreenRadiusWidth(mMap.getCameraPosition());
                    if(distance > 0) {
                        if(mCircle != null) {
                            mCircle.remove();
                        }
                        if(cCircle != null) {
                            cCircle.remove();
                        }
                        mCircle = drawCircularRadius(mMap.getCameraPosition().target, (distance / 2), Color.parseColor("#88E0E0E0"), Color.parseColor("#88BDBDBD"), 2.0f);
                    }
                }
            }, 500);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Keyword-mode results: fills only the list, with "address" optional, and shows the panel at
     * translationY 0 because a previous slide-down leaves it moved off screen.
     */
    public void updateSubscribeChannelList(JSONObject channels) {
        try {
            subscribeChannelList.clear();
            JSONArray channelDataList = channels.getJSONArray("data");
            for(int i=0;i<channelDataList.length();i++) {
                JSONObject channelData = channelDataList.getJSONObject(i);
                if(channelData != null) {
                    SubscribeChannel subscribeChannel = new SubscribeChannel();
                    subscribeChannel.setChannelId(channelData.getString("channel_id"));
                    subscribeChannel.setChannelTitle(channelData.getString("name"));
                    if(channelData.has("address")) {
                        subscribeChannel.setChannelGeo(channelData.getString("address"));
                    }
                    subscribeChannelList.add(subscribeChannel);
                }
            }
            Log.d("@ChannelSearch","SUB LIST :"+subscribeChannelList.size());
            subscribeChannelAdapter.notifyDataSetChanged();
            panelSearchGeoChannels.setTranslationY(0f);
            panelSearchGeoChannels.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Places one marker per channel at the coordinates in its "address" JSON; stype 1 uses the
     * location icon and every other value the searchable icon. These markers are not kept in
     * fields and disappear only when the map is cleared.
     */
    private void addGeoMarker(JSONObject channelData) {
        try {
            JSONObject channelGeoLocation = new JSONObject(channelData.getString("address"));
            if(mMap != null) {
                MarkerOptions options = new MarkerOptions();
                options.position(new LatLng(channelGeoLocation.getDouble("lat"), channelGeoLocation.getDouble("long")));
                options.title(channelData.getString("name"));
                if(channelData.getInt("stype") == 1) {
                    options.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_location));
                } else {
                    options.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_searchable));
                }
                mMap.addMarker(options);
                Log.d("@Geo",channelData.getString("name")+" Marker added!!!");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Keeps a single marker for the current address by removing the previous cMarker first.
     */
    private void addCurrentMarker(LatLng position,String title) {
        try {
            if(mMap != null) {
                if(cMarker != null) {
                    cMarker.remove();
                }
                MarkerOptions options = new MarkerOptions();
                options.position(position);
                options.title(title);
                options.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_radio_selected));
                cMarker = mMap.addMarker(options);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns 1 when the user's own geocoded position lies closer to the camera centre than the
     * radius in the field, both in the spinner's unit, and 0 otherwise. Example: radius "4.2" and
     * a distance of 3.1 give 1. It also returns 0 when myLocationObj is still empty or the radius
     * text does not parse, because those throws are caught.
     */
    public int isSearchUserInRadius() {
        int isSearchUserInRadius = 0;
        try {
            double searchRadius = Double.parseDouble(txtSearchRadius.getText().toString());
            double myLocDistance = distanceFrom(myLocationObj.getDouble("lat"),myLocationObj.getDouble("long"), mMap.getCameraPosition().target.latitude,mMap.getCameraPosition().target.longitude);
            Log.d("@ChannelSearch","Distance :"+newFormat.format(myLocDistance)+"##"+newFormat.format(searchRadius));
            if(myLocDistance < searchRadius) {
                isSearchUserInRadius = 1;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return isSearchUserInRadius;
    }

    /**
     * Reverse-geocodes the camera centre by sending "lat,lng" as the address. The first result
     * becomes currentLocationObj, the field text and the filter buttons, and the centre gets the
     * cMarker, all without moving the camera. Search-this-area is revealed one second later, or at
     * once when the request returns an error status.
     */
    public void updateCurrentGeoData() {
        try {
            String searchText = mMap.getCameraPosition().target.latitude+","+mMap.getCameraPosition().target.longitude;
            String api_url = "https://maps.googleapis.com/maps/api/geocode/json?address=" + URLEncoder.encode(searchText, "UTF-8")
                    + "&key=YOUR_GOOGLE_MAPS_API_KEY";
            Log.d("@ChannelSearch","URL:"+api_url);
            Request request = new Request.Builder()
                    .url(api_url)
                    .build();
            OKHttpSingleTon.getInstance(mContext).getOkHttpClient().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        if (response != null && !response.isSuccessful()) {
                            Log.d("@ChannelSearch","Got Server response Error!!!");
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    btnSearchThisArea.setVisibility(View.VISIBLE);
                                }
                            });
                            throw new IOException("Unexpected code " + response);
                        }
                        Log.d("@ChannelSearch","Got api response!!!"+response.code());
                        final JSONObject geo = new JSONObject(response.body().string());
                        Log.d("@ChannelSearch",geo.toString());
                        if(geo.getString("status").equalsIgnoreCase("ok")) {
                            Log.d("@ChannelSearch","Api Status is OK !!!");
                            JSONArray geoResults = geo.getJSONArray("results");
                            if (geoResults != null && geoResults.length() > 0) {
                                Log.d("@ChannelSearch","Results size:"+geoResults.length());
                                final JSONObject geoCode = geoResults.getJSONObject(0);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            Log.d("@ChannelSearch","fa:"+geoCode.getString("formatted_address"));
                                            // Suggestions are off while the field is rewritten
                                            // with the formatted address and are turned back on at
                                            // the end.
                                            isGeoSearch = false;
                                            JSONArray geoAddress = geoCode.getJSONArray("address_components");
                                            JSONObject myAddress = new JSONObject();
                                            for(int i=0;i<geoAddress.length();i++) {
                                                if(isKeyExist(geoAddress.getJSONObject(i).getJSONArray("types"),"locality")) {
                                                    myAddress.put("loc",(geoAddress.getJSONObject(i).getString("long_name") != null ? geoAddress.getJSONObject(i).getString("long_name"):""));
                                                    txtGeoCity.setText(myAddress.getString("loc"));
                                                } else if(isKeyExist(geoAddress.getJSONObject(i).getJSONArray("types"),"sublocality_level_1")) {
                                                    myAddress.put("sub-loc",(geoAddress.getJSONObject(i).getString("long_name") != null ? geoAddress.getJSONObject(i).getString("long_name"):""));
                                                } else if(isKeyExist(geoAddress.getJSONObject(i).getJSONArray("types"),"administrative_area_level_1")) {
                                                    myAddress.put("adm-area",(geoAddress.getJSONObject(i).getString("long_name") != null ? geoAddress.getJSONObject(i).getString("long_name"):""));
                                                    txtGeoState.setText(myAddress.getString("adm-area"));
                                                } else if(isKeyExist(geoAddress.getJSONObject(i).getJSONArray("types"),"administrative_area_level_2")) {
                                                    myAddress.put("sub-adm-area",(geoAddress.getJSONObject(i).getString("long_name") != null ? geoAddress.getJSONObject(i).getString("long_name"):""));
                                                } else if(isKeyExist(geoAddress.getJSONObject(i).getJSONArray("types"),"postal_code")) {
                                                    myAddress.put("pcode",(geoAddress.getJSONObject(i).getString("long_name") != null ? geoAddress.getJSONObject(i).getString("long_name"):""));
                                                } else if(isKeyExist(geoAddress.getJSONObject(i).getJSONArray("types"),"country")) {
                                                    myAddress.put("con",(geoAddress.getJSONObject(i).getString("long_name") != null ? geoAddress.getJSONObject(i).getString("long_name"):""));
                                                    txtGeoCountry.setText(myAddress.getString("con"));
                                                }
                                            }
                                            myAddress.put("searchStr",(geoCode.getString("formatted_address") != null ? geoCode.getString("formatted_address"):""));
                                            txtSearchAddress.setText(geoCode.getString("formatted_address"));
                                            JSONObject geoGeometry = geoCode.getJSONObject("geometry");
                                            JSONObject geoLocation = geoGeometry.getJSONObject("location");
                                            myAddress.put("lat",geoLocation.getDouble("lat"));
                                            myAddress.put("long",geoLocation.getDouble("lng"));
                                            Log.d("@ChannelSearch",myAddress.toString());
                                            JSONObject geoViewPort = geoGeometry.getJSONObject("viewport");
                                            JSONObject southwest= geoViewPort.getJSONObject("southwest");
                                            JSONObject northeast = geoViewPort.getJSONObject("northeast");
                                            Log.d("@ChannelSearch",southwest.toString()+"#"+northeast.toString());
                                            // The centre's address replaces currentLocationObj,
                                            // which the Search-this-area button then searches
                                            // around; myCameraPosition is cleared because the
                                            // place is no longer the device's own.
                                            currentLocationObj = myAddress;
                                            myCameraPosition = null;
                                            ChannelGeoSearch.this.isMyCameraPosition = false;
                                            showHideGeoFilters();
                                            isGeoSearch = true;
                                            addCurrentMarker(new LatLng(geoLocation.getDouble("lat"), geoLocation.getDouble("lng")),myAddress.getString("searchStr"));

                                            // Restarting the timer cancels any earlier one, so
                                            // after several quick pans the button appears once,
                                            // one second after the last result.
                                            if(searchThisAreaTimer != null) {
                                                searchThisAreaTimer.cancel();
                                            }
                                            searchThisAreaTimer = new CountDownTimer(1000,1000) {
                                                @Override
                                                public void onTick(long millisUntilFinished) {

                                                }

                                                @Override
                                                public void onFinish() {
                                                    btnSearchThisArea.setVisibility(View.VISIBLE);
                                                }
                                            }.start();
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    /**
     * Hides the soft keyboard using the window token of the focused view; with no focused view it
     * does nothing.
     */
    public void hideKeyboard() {
        View view = ChannelGeoSearch.this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm =(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Asks the input method to show the keyboard for the given view with no extra flags.
     */
    public void showKeyboard(View view) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(view, 0);
    }

    /**
     * Runs a tag search for a chip. The field is rewritten while suggestions are off, so the
     * watcher cancels any pending lookup and schedules none; the search then runs at once with
     * reqType 0.
     */
    public void getTagChannelsList(String tag) {
        try {
            isGeoSearch = false;
            txtSearchAddress.setText(tag);
            txtSearchAddress.setSelection(txtSearchAddress.getText().toString().length());
            getNearestChannels(0);
            isGeoSearch = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * @return the last know best location
     */
    private Location getLastKnownLocation() {
        // locationManager must already be set by getMyGeoLocation or getMyLocation, because this
        // dereferences it directly.
        List<String> providers = locationManager.getProviders(true);
        Location bestLocation = null;
        for (String provider : providers) {
            Location l = locationManager.getLastKnownLocation(provider);
            Log.d("@ChannelSearch", "last known location, provider:" + provider);
            if (l == null) {
                continue;
            }
            // A smaller getAccuracy value is a tighter fix in metres. Example: fixes of 12 and 40
            // keep the 12 m one; providers without a fix are skipped.
            if (bestLocation == null || l.getAccuracy() < bestLocation.getAccuracy()) {
                Log.d("@ChannelSearch", "found best last known location: %s:" + l);
                bestLocation = l;
            }
        }
        if (bestLocation == null) {
            return null;
        }
        return bestLocation;
    }


    /**
     * Reads channel_details for the channel once. The channel's creator gets a toast, any other
     * user moves on to checkChannelSubscriptionStatus with the creator id and the parsed
     * user_access_type, and a missing node shows the not-allowed toast. The AsyncTask only
     * registers the listener; Firebase delivers the result on the main thread, where the toasts
     * can be shown directly.
     */
    public void doChatNowValidation(final SubscribeChannel channel) {
        try {
            Log.d("@ChatNow", "CHID:" + channel.getChannelId());
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {

                    try {
                        rapoFirebaseRef.child("channel_details/" + channel.getChannelId()).addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                try {
                                    if (dataSnapshot != null && dataSnapshot.hasChildren()) {
                                        Map<String, Object> map = (HashMap) dataSnapshot.getValue();
                                        if (map != null) {
                                            String crBy = map.get("cr_by").toString();
                                            int uac = Integer.parseInt(map.get("user_access_type").toString());
                                            if(crBy.equals(loggedInUserId)) {
                                                Toast.makeText(mContext, "Owner can not subscribe his own channel!!!", Toast.LENGTH_SHORT).show();
                                            } else {
                                                checkChannelSubscriptionStatus(channel.getChannelId(),crBy, uac);
                                            }
                                        }
                                    } else {
                                        Toast.makeText(mContext, "Sorry,Channel not allowed to subscribe!!!", Toast.LENGTH_SHORT).show();
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }

                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {

                            }
                        });
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    return null;
                }
            }.execute();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Checks the user's entry under channel_subscribers. An entry with children under decline ends
     * with a toast. Otherwise an entry under accept means the user is subscribed, and local
     * conversations decide what happens; no entry leads to subscribeToChannel. A plain leaf value
     * has no children and is treated as absent.
     */
    public void checkChannelSubscriptionStatus(final String channelFBId, final String channelCrBy, final int uac) {
        try {
            rapoFirebaseRef.child("channel_subscribers/" + channelFBId + "/decline/" + loggedInUserId).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot != null && !dataSnapshot.hasChildren()) {
                        rapoFirebaseRef.child("channel_subscribers/" + channelFBId + "/accept/" + loggedInUserId).addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                if (dataSnapshot != null && !dataSnapshot.hasChildren()) {
                                    Log.d("@ChatNow", "Channel yet to subscribe!!!");
                                    subscribeToChannel(channelFBId, channelCrBy);
                                } else {
                                    RapoChannel channel = channelDAO.getRapoChannelByKey(channelFBId);
                                    List<ChannelConversation> channelNewConvList = channelConversationDAO.getChannelConversationsByType(channelFBId, new String[]{"0"});
                                    List<ChannelConversation> channelActiveConvList = channelConversationDAO.getChannelConversationsByType(channelFBId, new String[]{"1"});
                                    Log.d("@ChatNow", "New :" + channelNewConvList.size() + "#active:" + channelActiveConvList.size());
                                    // With no new (type 0) and no active (type 1) local
                                    // conversation a chat is started. With cType 2 a single new or
                                    // active conversation opens directly; with any other cType
                                    // more than one opens the list. Example: cType 2 and one new
                                    // conversation opens that conversation.
                                    if (channelNewConvList.size() <= 0 && channelActiveConvList.size() <= 0) {
                                        chatNowWithChannel(channelFBId);
                                    } else {
                                        if (channel.getcType() == 2 && channelNewConvList.size() == 1) {
                                            showChannelChatConversation(channelNewConvList.get(0).getChannelFBID(), channelNewConvList.get(0).getFbId(), channelNewConvList.get(0).getType(), channelNewConvList.get(0).getRuleFBID());
                                        } else if (channel.getcType() != 2 && channelNewConvList.size() > 1) {
                                            showChannelChatConversationList(channelFBId);
                                        } else if (channel.getcType() == 2 && channelActiveConvList.size() == 1) {
                                            showChannelChatConversation(channelActiveConvList.get(0).getChannelFBID(), channelActiveConvList.get(0).getFbId(), channelActiveConvList.get(0).getType(), channelActiveConvList.get(0).getRuleFBID());
                                        } else if (channel.getcType() != 2 && channelActiveConvList.size() > 1) {
                                            showChannelChatConversationList(channelFBId);
                                        }
                                    }
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {

                            }
                        });
                    } else {
                        Toast.makeText(mContext, "Sorry,Channel Owner declined your request!!!", Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Subscribes the user in steps, each started from the previous callback: read the channel
     * under its creator, write the user_channels entry, read back the server's cr_date, store the
     * channel locally, then register the subscriber, raise the access count, send notifications
     * and start the chat.
     */
    public void subscribeToChannel(final String channelFBId, final String chCrBy) {
        try {
            rapoFirebaseRef.child("rapo_channels/" + chCrBy + "/" + channelFBId).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot != null) {
                        try {
                            Map<String, Object> map = (HashMap) dataSnapshot.getValue();
                            final RapoChannel channel = new RapoChannel();
                            channel.setKey(channelFBId);
                            // cType 3 is the value this path stores for channels the user has
                            // subscribed to, as opposed to channels the user created.
                            channel.setcType(3);
                            channel.setCrBy(map.get("cr_by").toString());
                            channel.setCrDate(System.currentTimeMillis());
                            channel.setLastUpdatedDate(System.currentTimeMillis());
                            channel.setDefaultDomain(map.containsKey("def_rule_id") ? map.get("def_rule_id").toString() : null);
                            channel.setDesc(map.get("desc").toString());
                            channel.setTitle(map.get("title").toString());
                            if (map.get("logo") == null || map.get("logo").toString().equals("")) {
                            } else {
                                map.get("logo").toString();
                            }
                            DatabaseReference userChannelRef = rapoFirebaseRef.child("user_channels/" + loggedInUserId + "/" + channelFBId);
                            channel.setStatus(1);
                            Map<String, Object> channelMember = new HashMap<>();
                            channelMember.put("cr_by", chCrBy);
                            channelMember.put("status", 0);
                            // ServerValue.TIMESTAMP is filled in by the server, which is why
                            // cr_date is read back after the write to learn the actual
                            // milliseconds.
                            channelMember.put("cr_date", ServerValue.TIMESTAMP);
                            channelMember.put("channel_order_timestamp", ServerValue.TIMESTAMP);
                            channelMember.put("channel_unread_c", 0);
                            channelMember.put("latest_conv_changed", "");
                            userChannelRef.updateChildren(channelMember, new DatabaseReference.CompletionListener() {
                                @Override
                                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                                    if (databaseError == null) {
                                        databaseReference.child("cr_date").addListenerForSingleValueEvent(new ValueEventListener() {
                                            @Override
                                            public void onDataChange(DataSnapshot dataSnapshot) {
                                                if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                                                    Log.d("@ChannelSubscribe", "####DATE :" + dataSnapshot.getValue());
                                                    channel.setCrDate(Long.parseLong(String.valueOf(dataSnapshot.getValue())));
                                                    channel.setLastUpdatedDate(Long.parseLong(String.valueOf(dataSnapshot.getValue())));
                                                    // Only when the local insert returns a positive row
                                                    // id are the Firebase subscriber and notification
                                                    // steps run.
                                                    long id = channelDAO.addChannel(channel);
                                                    if (id > 0) {
                                                        Log.d("@ChatNow", channel.getTitle() + " Channel subscribed!!!");
                                                        channel.setId(id);
                                                        Map<String, Object> subscriber = new HashMap<>();
                                                        subscriber.put("name", myAccount.getUserName());
                                                        subscriber.put("logo", myAccount.getPhoto_url() != null ? myAccount.getPhoto_url() : "");
                                                        subscriber.put("status", 1);
                                                        subscriber.put("subscribe_date", ServerValue.TIMESTAMP);
                                                        firebaseHelper.addMemberToChannelSubscribers(loggedInUserId, channelFBId, subscriber);
                                                        firebaseHelper.incrementChannelAccessCount(channelFBId);
                                                        Map<String, Object> peopleNotificationParams = new HashMap<>();
                                                        peopleNotificationParams.put("any", 1);
                                                        peopleNotificationParams.put("cr_date", ServerValue.TIMESTAMP);
                                                        // For each of "cns" and "ciu", the earlier
                                                        // acknowledgement is cleared before the new
                                                        // notification is added to the user's own entries.
                                                        firebaseHelper.clearNotificationAcknowledgement(loggedInUserId, channelFBId, "cns");
                                                        firebaseHelper.addNotification(loggedInUserId, channelFBId, "cns", peopleNotificationParams, true);
                                                        firebaseHelper.clearNotificationAcknowledgement(loggedInUserId, channelFBId, "ciu");
                                                        firebaseHelper.addNotification(loggedInUserId, channelFBId, "ciu", peopleNotificationParams, true);
                                                        rapoFirebaseRef.child("channel_agents/" + channelFBId).addListenerForSingleValueEvent(new ValueEventListener() {
                                                            @Override
                                                            public void onDataChange(DataSnapshot dataSnapshot) {
                                                                if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                                                                    Map<String, Object> agents = (HashMap) dataSnapshot.getValue();
                                                                    if (agents != null) {
                                                                        for (Map.Entry<String, Object> agentEntry : agents.entrySet()) {
                                                                            // Every agent except the subscriber receives the
                                                                            // "ciu" notification, with false as the last
                                                                            // argument instead of true.
                                                                            if (!agentEntry.getKey().equals(loggedInUserId)) {
                                                                                Log.d("@AgentData", "Channel accept notified to :" + agentEntry.getKey());
                                                                                firebaseHelper.clearNotificationAcknowledgement(agentEntry.getKey(), channel.getKey(), "ciu");
                                                                                firebaseHelper.addNotification(agentEntry.getKey(), channel.getKey(), "ciu", peopleNotificationParams, false);
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }

                                                            @Override
                                                            public void onCancelled(DatabaseError databaseError) {

                                                            }
                                                        });
                                                        // The chat starts right after the agent lookup is
                                                        // registered; it does not wait for the agent
                                                        // notifications.
                                                        chatNowWithChannel(channelFBId);
                                                    }
                                                }
                                            }

                                            @Override
                                            public void onCancelled(DatabaseError databaseError) {

                                            }
                                        });
                                        Log.d("@ChatNow", "User channel subscribed in firebase!!!");
                                    }
                                }
                            });

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Asks the rules endpoint which rule applies to the channel, loads that rule from
     * channel_rules, and looks in rule_action_json for a form. With a form the form dialog is
     * shown; without one the chat is started or an existing conversation is opened.
     */
    public void chatNowWithChannel(final String channelFBId) {
        try {
            Log.d("@ChatNow", "Gettin Channel rule for  :" + channelFBId);
            FormBody body = new FormBody.Builder()
                    .add("chkey", channelFBId)
                    .add("env", "android")
                    .build();
            Request request = new Request.Builder()
                    .url("https://www.channelhub.example/rules/getRule")
                    .post(body)
                    .build();

            OKHttpSingleTon.getInstance(mContext).getOkHttpClient().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                    Log.d("@ChatNow", "Failed to get Chat Rule Id!!!");
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (!response.isSuccessful()) {
                        Log.d("@ChatNow", "Failed to get Chat Rule Id!!!");
                        throw new IOException("Unexpected code " + response);
                    } else {
                        try {
                            String respData = response.body().string();
                            final JSONObject json = new JSONObject(respData);
                            Log.d("@ChatNow", json.toString());
                            if (json.getString("status").equalsIgnoreCase("ok")) {
                                // "data" is parsed as a JSON array only for this log line; if it
                                // is not an array string, this throws and the catch skips the rest
                                // of the reply.
                                Log.d("@ChatNow", "Data:" + new JSONArray(json.getString("data")).toString());
                                final String ruleId = json.getString("key");
                                if (ruleId != null) {
                                    new AsyncTask<Void, Void, Void>() {
                                        @Override
                                        protected Void doInBackground(Void... voids) {
                                            rapoFirebaseRef.child("channel_rules/" + channelFBId + "/" + ruleId).addListenerForSingleValueEvent(new ValueEventListener() {
                                                @Override
                                                public void onDataChange(DataSnapshot dataSnapshot) {
                                                    if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                                                        Map<String, Object> ruleData = (HashMap) dataSnapshot.getValue();
                                                        if (ruleData != null) {
                                                            try {
                                                                JSONArray ruleAction = new JSONArray(ruleData.get("rule_action_json").toString());
                                                                Log.d("@ChatNow", ruleAction.toString());
                                                                String preFormId = null;
                                                                // Actions of type 1 and type 2 both name a form, and
                                                                // a later one overwrites an earlier one, so the last
                                                                // such action decides which form is shown.
                                                                for (int i = 0; i < ruleAction.length(); i++) {
                                                                    JSONObject action = ruleAction.getJSONObject(i);
                                                                    int actionType = action.getInt("type");
                                                                    JSONObject actionData = action.getJSONObject("data");
                                                                    if (actionType == 2) {
                                                                        preFormId = actionData.getString("form");
                                                                    } else if (actionType == 1) {
                                                                        preFormId = actionData.getString("form");
                                                                    }
                                                                }
                                                                if (preFormId != null) {
                                                                    getAndShowChannelForm(channelFBId, preFormId, ruleId);
                                                                } else {
                                                                    Log.d("@ChatNow", "No pre form!!!");
                                                                    List<ChannelConversation> channelNewConvList = channelConversationDAO.getChannelConversationsByType(channelFBId, new String[]{"0"});
                                                                    List<ChannelConversation> channelActiveConvList = channelConversationDAO.getChannelConversationsByType(channelFBId, new String[]{"1"});
                                                                    Log.d("@ChatNow", "@New :" + channelNewConvList.size() + "@Active:" + channelActiveConvList.size());
                                                                    // Unlike checkChannelSubscriptionStatus, this choice
                                                                    // ignores the channel type: no conversations starts
                                                                    // a new one, one new conversation opens it, several
                                                                    // new open the list, and active ones are checked the
                                                                    // same way only when there is no new one.
                                                                    if (channelNewConvList.size() == 0 && channelActiveConvList.size() == 0) {
                                                                        createChatConversation(channelFBId, ruleId, null, null, null);
                                                                    } else {
                                                                        if (channelNewConvList.size() == 1) {
                                                                            showChannelChatConversation(channelNewConvList.get(0).getChannelFBID(), channelNewConvList.get(0).getFbId(), channelNewConvList.get(0).getType(), channelNewConvList.get(0).getRuleFBID());
                                                                        } else if (channelNewConvList.size() > 1) {
                                                                            showChannelChatConversationList(channelFBId);
                                                                        } else if (channelActiveConvList.size() == 1) {
                                                                            showChannelChatConversation(channelActiveConvList.get(0).getChannelFBID(), channelActiveConvList.get(0).getFbId(), channelActiveConvList.get(0).getType(), channelActiveConvList.get(0).getRuleFBID());
                                                                        } else if (channelActiveConvList.size() > 1) {
                                                                            showChannelChatConversationList(channelFBId);
                                                                        }
                                                                    }
                                                                }
                                                            } catch (Exception ex) {
                                                                ex.printStackTrace();
                                                            }
                                                        }
                                                    }
                                                }

                                                @Override
                                                public void onCancelled(DatabaseError databaseError) {

                                                }
                                            });
                                            return null;
                                        }
                                    }.execute();
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds a ChannelForm from channel_forms: title, creator and date, then each field with its
     * options, keyed by their Firebase ids. Firebase map keys come in no set order, so the fields
     * are sorted by their sequence number, copied into changedSeqNo, before the dialog is shown.
     */
    public void getAndShowChannelForm(final String channelFBId, String formId, final String ruleId) {
        try {
            rapoFirebaseRef.child("channel_forms/" + channelFBId + "/" + formId).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                        Map<String, Object> formMap = (Map) dataSnapshot.getValue();
                        ChannelForm channelForm = new ChannelForm();
                        channelForm.setFbId(channelFBId);
                        channelForm.setFormTitle(formMap.get("title").toString());
                        channelForm.setCrBy(formMap.get("cr_by").toString());
                        channelForm.setCrDate(Long.parseLong(formMap.get("cr_date").toString()));
                        HashMap<String, Object> fields = (HashMap<String, Object>) formMap.get("fields");
                        for (String key : fields.keySet()) {
                            String fieldId = key;
                            Map<String, Object> field = (HashMap<String, Object>) fields.get(fieldId);
                            ChannelFormField formField = new ChannelFormField();
                            formField.setFbId(fieldId);
                            formField.setTitle(field.get("title").toString());
                            formField.setType(Integer.parseInt(field.get("type").toString()));
                            formField.setSeqNo(Integer.parseInt(field.get("seq_no").toString()));
                            formField.setChangedSeqNo(Integer.parseInt(field.get("seq_no").toString()));
                            formField.setIsRequired(Integer.parseInt(field.get("isRequired").toString()));
                            if (field.containsKey("options")) {
                                HashMap<String, Object> options = (HashMap<String, Object>) field.get("options");
                                for (String opKey : options.keySet()) {
                                    String optionFbId = opKey;
                                    Map<String, Object> optionMap = (HashMap<String, Object>) options.get(optionFbId);
                                    ChannelFormFieldOption option = new ChannelFormFieldOption();
                                    option.setFbId(optionFbId);
                                    option.setType(formField.getType());
                                    option.setTitle(optionMap.get("title").toString());
                                    option.setSeqNo(Integer.parseInt(optionMap.get("seq_no").toString()));
                                    option.setChangedSeqNo(Integer.parseInt(optionMap.get("seq_no").toString()));
                                    formField.getFieldOptionList().add(option);
                                }
                            }
                            channelForm.getChannelFormFieldList().add(formField);
                        }
                        Log.d("@ChannelChat", "Channel Form object created!!!" + channelForm.getFormTitle());
                        Collections.sort(channelForm.getChannelFormFieldList(), ChannelFormField.sortByChangedSeqNo);
                        showFormDialog(channelFBId, ruleId, channelForm);
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shows the form in a dialog; Start Chat validates the visible fields and passes their values
     * to createChatConversation.
     */
    public void showFormDialog(final String channelFBID, final String ruleFBId, final ChannelForm channelForm) {
        try {
            AlertDialog.Builder formDialogBuilder = new AlertDialog.Builder(mContext);
            View formView = getLayoutInflater().inflate(R.layout.channel_form_view, null);
            TextView txtFormTitle = formView.findViewById(R.id.txtChannelFormTitle);
            ImageView closeFormView = formView.findViewById(R.id.imgCloseFormPopup);
            final RecyclerView listFormFields = formView.findViewById(R.id.listChannelFormViewFields);
            LinearLayoutManager formLayoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false);
            listFormFields.setLayoutManager(formLayoutManager);
            Button btnStartChat = formView.findViewById(R.id.btnStartChat);
            if (channelForm.getFormTitle() != null) {
                // Capitalises the first letter: "contact details" is shown as "Contact details".
                // An empty title throws StringIndexOutOfBoundsException, the catch prints it, and
                // no dialog is shown.
                txtFormTitle.setText(("" + channelForm.getFormTitle().substring(0, 1)).toUpperCase() + channelForm.getFormTitle().substring(1, channelForm.getFormTitle().length()));
            }
            final ChannelFormPreviewAdapter channelFormPreviewAdapter = new ChannelFormPreviewAdapter(mContext, channelForm.getChannelFormFieldList(), channelDAO);
            listFormFields.setAdapter(channelFormPreviewAdapter);
            formDialogBuilder.setView(formView);
            final Dialog formViewDialog = formDialogBuilder.create();
            closeFormView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    formViewDialog.dismiss();
                }
            });

            btnStartChat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Collects answers keyed by field title, so two fields with the same title
                    // keep only the later answer. Validation stops at the first required field
                    // left empty, shows a toast and starts nothing.
                    boolean isFormValid = true;
                    String formUserName = null;
                    JSONObject inputValues = new JSONObject();
                    try {
                        for (int i = 0; i < channelFormPreviewAdapter.getItemCount(); i++) {
                            // findViewByPosition returns null for rows that are not laid out at
                            // the moment, and such fields are passed over without being checked or
                            // collected.
                            View view = listFormFields.getLayoutManager().findViewByPosition(i);
                            if (view != null) {
                                final ChannelFormField channelFormField = channelForm.getChannelFormFieldList().get(i);
                                // Types 2, 3 and 4 are text fields. The first type 2 field's text
                                // becomes formUserName, which later replaces the account name in
                                // the conversation records.
                                if (channelFormField.getType() == 2 || channelFormField.getType() == 3 || channelFormField.getType() == 4) {
                                    EditText txtFormField = (EditText) view.findViewById(R.id.txtFormTextField);
                                    if(txtFormField != null && txtFormField.getText().toString().equals("") && channelFormField.getIsRequired() == 1) {
                                        Toast.makeText(mContext,"Please enter "+channelFormField.getTitle()+"!!!",Toast.LENGTH_SHORT).show();
                                        txtFormField.requestFocus();
                                        isFormValid = false;
                                        break;
                                    } else {
                                        inputValues.put(channelFormField.getTitle(),txtFormField.getText().toString().equals("") ? "" : txtFormField.getText().toString());
                                        if(channelFormField.getType() == 2 && formUserName == null) {
                                            formUserName = txtFormField.getText().toString();
                                        }
                                    }
                                } else if (channelFormField.getType() == 5) {
                                    final RecyclerView listCheckOptions = (RecyclerView) view.findViewById(R.id.listPreviewChoiceOptions);
                                    if (listCheckOptions != null) {
                                        boolean isChecked = false;
                                        for (int k = 0; k < listCheckOptions.getChildCount(); k++) {
                                            View fieldOptionView = listCheckOptions.getChildAt(k);
                                            CheckBox optionCheckbox = (CheckBox) fieldOptionView.findViewById(R.id.checkboxOption);
                                            if (optionCheckbox != null && optionCheckbox.isChecked()) {
                                                inputValues.put(channelFormField.getTitle(),optionCheckbox.getTag().toString().equals("") ? "" : optionCheckbox.getTag().toString());
                                                isChecked = true;
                                                break;
                                            }
                                        }
                                        if(!isChecked && channelFormField.getIsRequired() == 1) {
                                            Toast.makeText(mContext,"Please select "+channelFormField.getTitle()+"!!!",Toast.LENGTH_SHORT).show();
                                            isFormValid = false;
                                            break;
                                        }
                                    }
                                } else if (channelFormField.getType() == 6) {
                                    final RecyclerView listSelectOptions = (RecyclerView) view.findViewById(R.id.listPreviewChoiceOptions);
                                    if (listSelectOptions != null) {
                                        boolean isSelected = false;
                                        for (int j = 0; j < listSelectOptions.getChildCount(); j++) {
                                            View fieldOptionView = listSelectOptions.getChildAt(j);
                                            RadioButton optionRadioButton = (RadioButton) fieldOptionView.findViewById(R.id.radioOption);
                                            if (optionRadioButton != null && optionRadioButton.isChecked()) {
                                                inputValues.put(channelFormField.getTitle(), optionRadioButton.getTag().toString().equals("") ? "" : optionRadioButton.getTag().toString());
                                                isSelected = true;
                                                break;
                                            }
                                        }
                                        if(!isSelected && channelFormField.getIsRequired() == 1) {
                                            Toast.makeText(mContext,"Please select "+channelFormField.getTitle()+"!!!",Toast.LENGTH_SHORT).show();
                                            isFormValid = false;
                                            break;
                                        }
                                    }
                                } else if (channelFormField.getType() == 7) {
                                    Spinner listDropDown = (Spinner) view.findViewById(R.id.listPreviewChoiceOptions);
                                    if(listDropDown != null && listDropDown.getSelectedItem().toString().equals("Select") && channelFormField.getIsRequired() == 1) {
                                        Toast.makeText(mContext, "Please select "+channelFormField.getTitle()+"!!!",Toast.LENGTH_SHORT).show();
                                        listDropDown.requestFocus();
                                        isFormValid = false;
                                        break;
                                    } else {
                                        inputValues.put(channelFormField.getTitle(),listDropDown.getSelectedItem().toString().equals("Select") ? "" : listDropDown.getSelectedItem().toString());
                                    }
                                }
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    if (isFormValid) {
                        Toast.makeText(mContext, "Start Conversation!!!", Toast.LENGTH_SHORT).show();
                        // The dialog is passed along so that createChatConversation can dismiss it
                        // once the conversation has been queued.
                        createChatConversation(channelFBID, ruleFBId, inputValues, formViewDialog, formUserName);
                    }
                }
            });
            formViewDialog.show();
            // Clearing these two flags after show lets the EditTexts inside the AlertDialog bring
            // up the soft keyboard.
            formViewDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Starts a conversation as a chain of Firebase writes, each run from the previous one's
     * success callback: the conversation, a local row, the conversation user, a local user row,
     * the user's conversation index, the channel queue entry, and finally the local channel date
     * and the rule's queue count. Any failed step stops the chain silently and keeps the writes
     * already made; at the end the form closes and the conversation opens.
     */
    public void createChatConversation(final String channelFBID, final String ruleFBId, final JSONObject inputValues, final Dialog formDialog, final String formUserName) {
        Log.d("@ChatNow", inputValues != null ? inputValues.toString() : "");
        // Read on the calling thread before the AsyncTask starts, and later given the queue
        // entry's server time.
        final RapoChannel convChannel = channelDAO.getRapoChannelByKey(channelFBID);
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    Map<String, Object> convData = new HashMap<>();
                    convData.put("custom_input_val", inputValues != null ? inputValues.toString() : "");
                    convData.put("customer_metadata", "");
                    convData.put("status", 0);
                    convData.put("cr_by", loggedInUserId);
                    convData.put("cr_name", myAccount.getUserName());
                    convData.put("last_msg_id", "");
                    convData.put("cr_date", ServerValue.TIMESTAMP);
                    convData.put("last_update_date", ServerValue.TIMESTAMP);
                    convData.put("title", "Waiting for Agent");
                    convData.put("rule_key", ruleFBId);
                    convData.put("from", "");
                    // push() creates the unique child key on the device, so the conversation id is
                    // known before the write completes and can be used in the local record.
                    final DatabaseReference channelConversationRef = rapoFirebaseRef.child("c_conversations/" + channelFBID).push();
                    final String chConversationFBID = channelConversationRef.getKey();
                    channelConversationRef.updateChildren(convData, new DatabaseReference.CompletionListener() {
                        @Override
                        public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                            if (databaseError == null) {
                                Log.d("@ChatNow", "Channel conversation created!!!" + chConversationFBID);
                                final ChannelConversation channelConv = new ChannelConversation();
                                channelConv.setFbId(chConversationFBID);
                                channelConv.setChannelFBID(channelFBID);
                                channelConv.setCustomInputVal(inputValues != null ? inputValues.toString() : "");
                                channelConv.setCustomerMetadata("");
                                channelConv.setType(0);
                                channelConv.setConvCrBy(loggedInUserId);
                                channelConv.setConvCrName(myAccount.getUserName());
                                channelConv.setTitle("Waiting for Agent");
                                channelConv.setPageFBID(channelFBID);
                                channelConv.setPageTitle(channelConv.getTitle());
                                channelConv.setCreatedDate(System.currentTimeMillis());
                                channelConv.setUpdatedDate(System.currentTimeMillis());
                                channelConv.setRuleFBID(ruleFBId);
                                channelConv.setPlace("");
                                // A positive row id from the local save is needed before the
                                // conversation user is written.
                                final long id = channelConversationDAO.saveChannelConversation(channelConv);
                                if (id > 0) {
                                    channelConv.setId(id);
                                    Log.d("@ChatNow", "Channel conversation created in db!!!");
                                    Map<String, Object> channelConvUser = new HashMap<>();
                                    channelConvUser.put("user_name", formUserName == null ? myAccount.getUserName() : formUserName);
                                    channelConvUser.put("user_type",0);
                                    channelConvUser.put("logo",myAccount.getPhoto_url() != null ? myAccount.getPhoto_url() : "");
                                    rapoFirebaseRef.child("c_conversation_users/" + chConversationFBID + "/" + loggedInUserId).updateChildren(channelConvUser, new DatabaseReference.CompletionListener() {
                                        @Override
                                        public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                                            if (databaseError == null) {
                                                Log.d("@ChatNow", "User added to Channel conversation in FB!!!");
                                                ChannelConversationUser channelConversationUser = new ChannelConversationUser();
                                                channelConversationUser.setConvId(id);
                                                channelConversationUser.setConvFBId(chConversationFBID);
                                                channelConversationUser.setUserRapoId(loggedInUserId);
                                                channelConversationUser.setName(formUserName == null ? myAccount.getUserName() : formUserName);
                                                channelConversationUser.setType(0);
                                                // The photo is copied only when it is wider than one
                                                // pixel and a photo URL exists.
                                                if (myAccount.getPhoto() != null && myAccount.getPhoto().getWidth() > 1 && myAccount.getPhoto_url() != null) {
                                                    channelConversationUser.setPhotoThumbnail(myAccount.getPhoto());
                                                    channelConversationUser.setPhotoThumbnailUrl(myAccount.getPhoto_url());
                                                }
                                                final long userConvId = channelConversationDAO.addUserToChannelConversation(channelConversationUser);
                                                if (userConvId > 0) {
                                                    channelConversationUser.setId(userConvId);
                                                    Log.d("@ChatNow", "User added to Channel conversation in DB!!!");
                                                    Map<String, Object> pushData = new HashMap<>();
                                                    pushData.put("channel_id", channelFBID);
                                                    // The entry is stored under the "status:0" key,
                                                    // together with the conversation id, and records the
                                                    // channel id.
                                                    rapoFirebaseRef.child("c_user_conversations/" + loggedInUserId + "/status:0/" + chConversationFBID).updateChildren(pushData, new DatabaseReference.CompletionListener() {
                                                        @Override
                                                        public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                                                            if (databaseError == null) {
                                                                Log.d("@ChatNow", "Conversation added to user conversation list!!!");
                                                                Map<String, Object> queData = new HashMap<>();
                                                                queData.put("conversation_id", chConversationFBID);
                                                                queData.put("cr_date", ServerValue.TIMESTAMP);
                                                                queData.put("user_id", loggedInUserId);
                                                                queData.put("user_name", formUserName == null ? myAccount.getUserName() : formUserName);
                                                                DatabaseReference channelQueRef = rapoFirebaseRef.child("channel_q/" + channelFBID + "/" + ruleFBId).push();
                                                                channelQueRef.updateChildren(queData, new DatabaseReference.CompletionListener() {
                                                                    @Override
                                                                    public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                                                                        if (databaseError == null) {
                                                                            Log.d("@ChatNow", "Conversation added to channel que!!!");
                                                                            // The queue entry's cr_date is read back to get the
                                                                            // server's time, which becomes the channel's
                                                                            // last-updated date in the local database.
                                                                            databaseReference.child("cr_date").addListenerForSingleValueEvent(new ValueEventListener() {
                                                                                @Override
                                                                                public void onDataChange(DataSnapshot dataSnapshot) {
                                                                                    if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                                                                                        Log.d("@ChannelSubscribe", "####DATE :" + dataSnapshot.getValue());
                                                                                        convChannel.setLastUpdatedDate(Long.parseLong(String.valueOf(dataSnapshot.getValue())));
                                                                                        if (channelDAO.updateChannelDetails(convChannel)) {
                                                                                            Log.d("@ChannelSubscribe", "Channel data updated!!!");
                                                                                        }
                                                                                    }
                                                                                }

                                                                                @Override
                                                                                public void onCancelled(DatabaseError databaseError) {

                                                                                }
                                                                            });
                                                                            // The rule's queue count is raised by one when the
                                                                            // queue entry is written.
                                                                            firebaseHelper.updateChannelRuleQueCount(channelFBID, ruleFBId, 1);
                                                                            runOnUiThread(new Runnable() {
                                                                                @Override
                                                                                public void run() {
                                                                                    if (formDialog != null && formDialog.isShowing()) {
                                                                                        formDialog.dismiss();
                                                                                    }
                                                                                    // Opens the new conversation as type 0 with its
                                                                                    // rule, after closing the form dialog if one is
                                                                                    // showing.
                                                                                    showChannelChatConversation(channelFBID, chConversationFBID, 0, ruleFBId);
                                                                                }
                                                                            });
                                                                        }
                                                                    }
                                                                });
                                                            }
                                                        }
                                                    });
                                                }
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return null;
            }
        }.execute();
    }

    /**
     * Opens ChannelChatConversation for one conversation, marking the source as "chat_now" and
     * passing an empty que_fbid.
     */
    public void showChannelChatConversation(String channelFBID, String channelConvFBID, int channelConvType, String channelRuleFBID) {
        Intent qIntent = new Intent(mContext, ChannelChatConversation.class);
        qIntent.putExtra("channel_fbid", channelFBID);
        qIntent.putExtra("channel_conv_fbid", channelConvFBID);
        qIntent.putExtra("channel_conv_type", channelConvType);
        qIntent.putExtra("channel_conv_rule_fbid", channelRuleFBID);
        qIntent.putExtra("from", "chat_now");
        qIntent.putExtra("que_fbid", "");
        startActivity(qIntent);
    }

    public void showChannelChatConversationList(String chId) {

    }
}
