/*
 * Lets the user edit one serving location of a business: find a place by text search on a Google
 * map, set weekly serving hours, and post the result to the server. Extras from the intent supply
 * the ServingLocation, the business id and the business key. A search fills the location's
 * address, geo data and coordinates, and adds a marker. The hours editor swaps places with the map
 * panel; its rows mark days with "1"/"0" view tags and hold text like "08:00 AM - 05:00 PM", which
 * Save turns back into ServingHour objects. Done posts everything as a form with a JSON payload,
 * and the map callbacks center the camera once the map is ready and loaded.
 */
package io.garronex;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import io.garronex.dao.RapoDBHelper;
import io.garronex.model.ServingHour;
import io.garronex.model.ServingLocation;
import io.garronex.util.Helper;
import io.garronex.util.OKHttpSingleTon;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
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
 * Registers itself for both map callbacks: onMapReady supplies the GoogleMap, then onMapLoaded
 * moves the camera.
 */
public class ServingLocationActivity extends AppCompatActivity implements OnMapReadyCallback,
        GoogleMap.OnMapLoadedCallback {

    /**
     * Points at this activity; used for toasts, layout inflation, dialogs and helper calls
     * throughout.
     */
    private Context mContext;
    /**
     * Shown when Done sends the request and dismissed by the network callback or by the Done error
     * handler.
     */
    private ProgressDialog mProgressDialog;

    /**
     * Stays -1 unless the "bid" extra is present; copied into servingLocation after a successful
     * save when its bid is 0.
     */
    private long businessId = -1;
    private String businessSKey;
    /**
     * Filled from the days_sm and days resource arrays, which are paired by index.
     */
    private String[] daysSm, days;
    /**
     * Starts as an empty instance so the screen works without extras; replaced by the
     * "serv_location" parcelable when extras exist. Search, the hours editor and Done all read and
     * write this one object.
     */
    private ServingLocation servingLocation = new ServingLocation();

    private Button btnServLocDone,btnServLocHoursSave ;
    private ImageView btnCloseServLocHours,btnEditHours,btnSearchLocation,btnSaveAddress ;
    private SupportMapFragment servLocMapFragment;
    private GoogleMap serLocMap;
    private Geocoder geocoder;
    private EditText txtSearchLocation ;
    private LocationRequest geoLocationRequest ;
    private Location geoLastLocation ;
    private Marker adrsMarker ;
    /**
     * panelMap and panelServingHours take turns being visible. panelExistServLocList shows the
     * read-only hours summary, and panelLocHoursList holds the editable hour rows.
     */
    private LinearLayout panelMap,panelExistServLocList,panelLocHoursList ;
    private ScrollView panelServingHours ;
    private RadioGroup radioServLocType ;
    private Toolbar servLocToolbar,servLocHoursToolbar ;
    private FloatingActionButton btnAddNewHours ;

    /**
     * Shared database helper instance obtained in onCreate.
     */
    private RapoDBHelper dbHelper ;
    /**
     * daysMap maps short day names to full names and daySmMap maps them back; both are built in
     * initUI.
     */
    private Map<String, String> daysMap = new HashMap<>(), daySmMap = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState){
        // Order matters here: the layout must be set before views are looked up, the toolbar must
        // become the action bar before getSupportActionBar is used, and initUI comes last because
        // it needs both.
        super.onCreate(savedInstanceState);
        mContext = this ;
        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
        dbHelper = RapoDBHelper.getRapoDBInstance(mContext);
        setContentView(R.layout.serving_location_activity);
        servLocToolbar = (Toolbar) findViewById(R.id.servLocToolbar);
        servLocHoursToolbar = (Toolbar) findViewById(R.id.servLocHoursToolbar);
        // The main toolbar acts as the action bar; servLocHoursToolbar is only made visible while
        // the hours editor is open.
        setSupportActionBar(servLocToolbar);
        setTitle("Serving Locations");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        initUI();
    }

    /**
     * Reads the extras, builds the day maps, binds the views, starts the map, draws the hours
     * summary and wires every button.
     */
    private void initUI() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Keys read are "serv_location", "bid" and "bskey"; without extras the defaults from
            // the field declarations stay.
            servingLocation = extras.getParcelable("serv_location");
            businessId = extras.getLong("bid");
            businessSKey = extras.getString("bskey");
        }
        daysSm = getResources().getStringArray(R.array.days_sm);
        days = getResources().getStringArray(R.array.days);
        // Pairs the arrays by index, for example daysSm[0] with days[0]; the loop bound assumes
        // days is at least as long as daysSm.
        for (int i=0; i<daysSm.length; i++) {
            daysMap.put(daysSm[i], days[i]);
            daySmMap.put(days[i], daysSm[i]);
        }

        radioServLocType = (RadioGroup) findViewById(R.id.selTypeOfLocation);
        txtSearchLocation = (EditText) findViewById(R.id.txtSearchLocation);
        panelMap = (LinearLayout) findViewById(R.id.panelMap);
        panelServingHours = (ScrollView) findViewById(R.id.panelServingLocationHours);
        panelExistServLocList = (LinearLayout) findViewById(R.id.panelExistSevLocHours);
        panelLocHoursList = (LinearLayout) findViewById(R.id.panelServLocList);
        btnServLocDone = (Button) findViewById(R.id.btnServLocDone);
        btnEditHours = (ImageView) findViewById(R.id.imgHoursLoad);
        btnAddNewHours = (FloatingActionButton) findViewById(R.id.addNewHours);
        btnSearchLocation = (ImageView) findViewById(R.id.searchLocation);
        // The close and save controls live inside the hours toolbar, so they are looked up through
        // it.
        btnCloseServLocHours = (ImageView) servLocHoursToolbar.findViewById(R.id.btnCloseServLocHours);
        btnServLocHoursSave = (Button) servLocHoursToolbar.findViewById(R.id.btnServLocHoursSave);

        // The map is only set up when the Play services check passes. Otherwise serLocMap stays
        // null, which is why later map calls are guarded with a null check.
        if (Helper.isPlayServicesEnabled(this,this)) {
            Log.d("@ServingLocation","Play services found!!!");
            try {
                initMap();
                // serLocMap is only assigned in onMapReady, so this runs only if that callback has
                // already delivered the map.
                if (serLocMap != null) {
                    serLocMap.setMyLocationEnabled(true);
                    Log.d("@ServingLocation","Map initialized!!!");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Log.d("@ServingLocation","Play Services not found!!!");
        }
        // Draws the summary before any editing; this also puts the default hours into
        // servingLocation when it has none.
        genServingHoursView();
        // Search needs a network connection and a non-empty query. It geocodes the text, keeps the
        // first match, stores it in servingLocation and marks it on the map.
        btnSearchLocation.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                if (Helper.isNetworkConnected(mContext)) {
                    if ((txtSearchLocation.getText() != null) && (txtSearchLocation.getText().length() != 0)) {
                        geocoder = new Geocoder(mContext);
                        try {
                            // Asks for at most one result; an IOException from the geocoder is
                            // only printed and leaves servingLocation unchanged.
                            List<Address> addressList = geocoder.getFromLocationName(txtSearchLocation.getText().toString(),1);
                            if ((addressList != null) && (addressList.size()>0)) {
                                Address retAddress = addressList.get(0);
                                Log.d("@ServingLocation",retAddress.getLocality()+"##"+retAddress.getSubLocality());
                                Log.d("@ServingLocation",retAddress.getAdminArea()+"##"+retAddress.getSubAdminArea());
                                Log.d("@ServingLocation",retAddress.getPostalCode()+"##"+retAddress.getCountryName());

                                LatLng latLng = new LatLng(retAddress.getLatitude(), retAddress.getLongitude());
                                // Builds the geo JSON with keys sub-loc, loc, sub-adm-area,
                                // adm-area, pcode and con. Null parts become "" except the
                                // country; org.json drops a key whose value is put as null, so
                                // "con" is left out when the country is null.
                                JSONObject jsonAddrObj = new JSONObject();
                                jsonAddrObj.put("sub-loc",((retAddress.getSubLocality() != null) ? retAddress.getSubLocality() : ""));
                                jsonAddrObj.put("loc",((retAddress.getLocality() != null) ? retAddress.getLocality() : ""));
                                jsonAddrObj.put("sub-adm-area",((retAddress.getSubAdminArea() != null) ? retAddress.getSubAdminArea() : ""));
                                jsonAddrObj.put("adm-area",((retAddress.getAdminArea() != null) ? retAddress.getAdminArea() : ""));
                                jsonAddrObj.put("pcode",((retAddress.getPostalCode() != null) ? retAddress.getPostalCode() : ""));
                                jsonAddrObj.put("con",retAddress.getCountryName());

                                // Joins the first address line (or "" when the address has none,
                                // since the max index is then -1) with the country, e.g. "1 Main
                                // St, Springfield" and "USA" give "1 Main St, Springfield, USA".
                                String addressStr = String.format("%s, %s",
                                        (retAddress.getMaxAddressLineIndex() >= 0) ? retAddress.getAddressLine(0) : "",
                                        retAddress.getCountryName()
                                );

                                Log.d("@ServingLocation",addressStr);
                                // this will store the latest geo data of the location and will get commited on next Done operation
                                servingLocation.setSlType(radioServLocType.indexOfChild(radioServLocType.findViewById(radioServLocType.getCheckedRadioButtonId())));
                                servingLocation.setAddr(addressStr);
                                servingLocation.setSearchStr(txtSearchLocation.getText().toString());
                                servingLocation.setGeoData(jsonAddrObj.toString());
                                // Coordinates are kept as strings; onMapLoaded parses them back
                                // with Double.parseDouble.
                                servingLocation.setLat(String.valueOf(retAddress.getLatitude()));
                                servingLocation.setLng(String.valueOf(retAddress.getLongitude()));

                                if (serLocMap != null) {
                                    // Each successful search adds a new draggable marker titled
                                    // with the address; adrsMarker refers only to the latest one.
                                    adrsMarker = serLocMap.addMarker(new MarkerOptions().position(latLng).title(addressStr).draggable(true));
                                    // Centers the camera on the match at zoom level 16, the same
                                    // zoom onMapLoaded uses.
                                    CameraPosition cameraPosition = new CameraPosition.Builder().target(latLng).zoom(16).build();
                                    serLocMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                                }
                            } else {
                                // Shown when the geocoder returns null or an empty list.
                                Toast.makeText(mContext, "Sorry, Address not found!", Toast.LENGTH_SHORT).show();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        Toast.makeText(mContext, "Address is required!!!", Toast.LENGTH_SHORT).show();
                    }
                }
            }});
        // Done sends the current servingLocation only when it is non-null and the search box is
        // not empty. The form always carries bk (business key) and ut=sl; act and the payload
        // field depend on whether this is an update or a create.
        btnServLocDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (servingLocation != null) {
                    try {
                        if ((txtSearchLocation.getText() != null) && (txtSearchLocation.getText().length() != 0)) {
                            FormBody.Builder requestBuilder = new FormBody.Builder().add("bk", String.valueOf(businessSKey)).add("ut", "sl");
                            JSONObject slObject = new JSONObject();
                            slObject.put("tp", servingLocation.getSlType());
                            slObject.put("adr", servingLocation.getAddr());
                            slObject.put("geo", servingLocation.getGeoData());
                            slObject.put("lat", servingLocation.getLat());
                            slObject.put("lng", servingLocation.getLng());
                            // The hours go in as a JSON string, so the server gets them nested as
                            // text, e.g. "[{\"d\":\"Sat\",\"h\":\"10:00 AM - 09:00 PM\"}]".
                            slObject.put("tim", getHoursJSONArray(servingLocation.getServingHours()));
                            // A non-zero id means the location already exists: act=u with the
                            // payload under "u" and its existing slkey. Otherwise act=n with the
                            // payload under "a" and an empty slkey.
                            if (servingLocation.getId() != 0) {
                                // edit operation
                                requestBuilder.add("act","u");
                                slObject.put("slkey",servingLocation.getSlKey());
                                requestBuilder.add("u",slObject.toString());
                                Log.d("@ServLoc",requestBuilder.toString());
                                mProgressDialog = Helper.showProgressDialog(mContext, "Serving Location", "Updating Serving location...");
                            } else {
                                // new serving location addition operation
                                requestBuilder.add("act","n");
                                slObject.put("slkey","");
                                requestBuilder.add("a",slObject.toString());
                                Log.d("@ServLoc",requestBuilder.toString());
                                mProgressDialog = Helper.showProgressDialog(mContext, "Serving Location", "Creating new Serving location...");
                            }
                                // The form is posted through the shared OkHttp client. enqueue
                                // returns at once and runs the callbacks on a background thread.
                                final FormBody formBody = requestBuilder.build();
                                // OkHttp Calling....
                                String urlStr = "https://www.service.example" + "/business/update";
                                Request request = new Request.Builder().url(urlStr).post(formBody).build();
                                OKHttpSingleTon.getInstance(mContext).getOkHttpClient().newCall(request).enqueue(new Callback() {
                                    @Override
                                    public void onFailure(Call call, IOException e) {
                                        // Something went wrong
                                        e.printStackTrace();
                                        // On a transport failure only the dialog closes; the user
                                        // gets no message.
                                        mProgressDialog.dismiss();
                                    }

                                    @Override
                                    public void onResponse(Call call, Response response) throws IOException {
                                        // The dialog is closed before the body is parsed, so it
                                        // closes whatever the status turns out to be.
                                        mProgressDialog.dismiss();
                                        try {
                                            // The body is read once as a string and must be JSON
                                            // with a "status" field; parse errors fall to the
                                            // catch below.
                                            String responseStr = response.body().string();
                                            final JSONObject respJson = new JSONObject(responseStr);
                                            // Only a status of "ok" (in any case) is applied; any
                                            // other status is ignored without a message.
                                            if (respJson.getString("status").equalsIgnoreCase("ok")) {
                                                Log.d("@Profile",response.toString());
                                                // Switches to the UI thread because servingLocation
                                                // is also read and changed by UI-thread handlers.
                                                ServingLocationActivity.this.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        try {
                                                            // Stores the key returned by the server, and gives a
                                                            // location with bid 0 the business id from the
                                                            // extras.
                                                            servingLocation.setSlKey(respJson.getString("key"));
                                                            if (servingLocation.getBid() == 0) {
                                                                servingLocation.setBid(businessId);
                                                                Log.d("@ServingLoc",String.valueOf(businessId));
                                                            }
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                });
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                        } else {
                            Toast.makeText(mContext, "Address is required!!!", Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        // Reached when building the JSON payload or starting the request throws.
                        // It shows a retry toast and closes the progress dialog if it is still
                        // showing.
                        Log.d("@ServLoc","ERROR:" + e.getMessage());
                        e.printStackTrace();
                        Toast.makeText(mContext, "Error!Try again!!!", Toast.LENGTH_SHORT).show();
                        if (mProgressDialog.isShowing()) {
                            mProgressDialog.dismiss();
                        }
                    }
                }
            }
        });
        // Closes the hours editor without saving: it restores the main toolbar, the up arrow and
        // the map, and hides the add button. Unsaved rows are thrown away the next time the editor
        // opens, because genServingHoursList rebuilds them.
        btnCloseServLocHours.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                servLocToolbar.setVisibility(View.VISIBLE);
                servLocHoursToolbar.setVisibility(View.GONE);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                panelServingHours.setVisibility(View.GONE);
                panelMap.setVisibility(View.VISIBLE);
                btnAddNewHours.setVisibility(View.GONE);
            }
        });
        // Rebuilds the editable rows from servingLocation and then swaps in the editor. The up
        // arrow is turned off because the hours toolbar has its own close button.
        btnEditHours.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                genServingHoursList();
                servLocToolbar.setVisibility(View.GONE);
                servLocHoursToolbar.setVisibility(View.VISIBLE);
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                panelMap.setVisibility(View.GONE);
                panelServingHours.setVisibility(View.VISIBLE);
                btnAddNewHours.setVisibility(View.VISIBLE);
            }
        });
        // Appends a blank row whose day tags and hours text come from the row layout's defaults.
        btnAddNewHours.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addNewServLocHoursView(new ServingLocation());
            }
        });
        // Saves the editor's rows in order into a new ServingHour list. A row adds its selected
        // days in the fixed order Sun to Sat; rows with no selected day are skipped. It then
        // replaces the location's hours, redraws the summary and closes the editor.
        btnServLocHoursSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (panelLocHoursList != null) {
                    List<ServingHour> servingHours = new ArrayList<>();
                    for (int cc=0; cc<panelLocHoursList.getChildCount(); cc++) {
                        StringBuffer daysBuff = new StringBuffer();
                        RelativeLayout ll = (RelativeLayout)panelLocHoursList.getChildAt(cc);
                        TextView sunDay = (TextView)ll.findViewById(R.id.sunDay);
                        TextView monDay = (TextView)ll.findViewById(R.id.monDay);
                        TextView tuesDay = (TextView)ll.findViewById(R.id.tuesDay);
                        TextView wednesDay = (TextView)ll.findViewById(R.id.wednesDay);
                        TextView thursDay = (TextView)ll.findViewById(R.id.thursDay);
                        TextView friDay = (TextView)ll.findViewById(R.id.friDay);
                        TextView saturDay = (TextView)ll.findViewById(R.id.saturDay);
                        TextView opensCloses = (TextView)ll.findViewById(R.id.labelOpensCloses);
                        // Each day view must carry a non-null tag; "1" means selected, and
                        // servDayClickHandler or genServingHoursList set it.
                        if (sunDay.getTag().equals("1")) {
                            daysBuff.append("Sun,");
                        }
                        if (monDay.getTag().equals("1")) {
                            daysBuff.append("Mon,");
                        }
                        if (tuesDay.getTag().equals("1")) {
                            daysBuff.append("Tue,");
                        }
                        if (wednesDay.getTag().equals("1")) {
                            daysBuff.append("Wed,");
                        }
                        if (thursDay.getTag().equals("1")) {
                            daysBuff.append("Thu,");
                        }
                        if (friDay.getTag().equals("1")) {
                            daysBuff.append("Fri,");
                        }
                        if (saturDay.getTag().equals("1")) {
                            daysBuff.append("Sat,");
                        }
                        Log.d("@ServingLoc",daysBuff.toString());
                        ServingHour _sh = new ServingHour();
                        // Drops the trailing comma, e.g. Mon and Wed selected gives "Mon,Wed," and
                        // then "Mon,Wed". An empty buffer fails the check, so the row is skipped.
                        if (daysBuff.toString().length()>1) {
                            _sh.setDays(daysBuff.toString().substring(0, daysBuff.toString().length() - 1));
                            _sh.setHours(opensCloses.getText().toString());
                            servingHours.add(_sh);
                        }
                    }
                    // Replaces the whole list. If every row was skipped the list is empty, and
                    // genServingHoursView then puts the three default entries back.
                    servingLocation.setServingHours(servingHours);
                    genServingHoursView();
                    // Reuses the close handler to switch the panels back to the map view.
                    btnCloseServLocHours.performClick();
                }
            }
        });
    }

    /**
     * Turns each ServingHour into {"d": days, "h": hours} and returns the array as text; an empty
     * list gives "[]".
     */
    private String getHoursJSONArray(List<ServingHour> servingHours) throws JSONException{
        JSONArray jsonArray = new JSONArray();
        for (ServingHour h: servingHours) {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("d",h.getDays());
            jsonObj.put("h",h.getHours());
            jsonArray.put(jsonObj);
        }
        return jsonArray.toString();
    }

    /**
     * Fills in default weekday, Saturday and Sunday hours when the location has none. These
     * defaults are written into servingLocation, so Done sends them too. It then adds one summary
     * row per entry.
     */
    private void genServingHoursView() {
        if (servingLocation.getServingHours() == null || servingLocation.getServingHours().size() == 0) {
            List<ServingHour> servingHours = new ArrayList<>();
            servingHours.add(new ServingHour("Mon,Tue,Wed,Thu,Fri", "08:00 AM - 05:00 PM"));
            servingHours.add(new ServingHour("Sat", "10:00 AM - 09:00 PM"));
            servingHours.add(new ServingHour("Sun", "10:00 AM - 03:30 PM"));
            servingLocation.setServingHours(servingHours);
        }
        // Clears the old rows first so repeated calls do not stack duplicates.
        if (panelExistServLocList != null && panelExistServLocList.getChildCount() > 0) {
            panelExistServLocList.removeAllViews();
        }
        for (ServingHour hour: servingLocation.getServingHours()) {
            // Inflates against the parent with attachToRoot false, so the row gets the parent's
            // layout params before addView attaches it.
            View hoursView = LayoutInflater.from(mContext).inflate( R.layout.serving_location_hours_list_item, panelExistServLocList, false);
            TextView days = (TextView) hoursView.findViewById(R.id.labelServDays);
            TextView hours = (TextView) hoursView.findViewById(R.id.labelServDayHours);
            // Multi-day entries show only the first and last tokens, e.g. "Mon,Tue,Wed,Thu,Fri"
            // becomes "Mon - Fri"; a single day is shown as stored.
            if (hour.getDays().split(",").length>1) {
                String[] dPart = hour.getDays().split(",");
                days.setText(dPart[0]+" - "+dPart[(dPart.length-1)]);
            } else {
                days.setText(hour.getDays());
            }
            hours.setText(hour.getHours());
            panelExistServLocList.addView(hoursView);
        }
    }

    /**
     * Builds one editable row per ServingHour, switching on the stored days and copying the hours
     * text. Nothing happens when the list is null.
     */
    private void genServingHoursList() {
        if (servingLocation.getServingHours() != null) {
            if (panelLocHoursList != null && panelLocHoursList.getChildCount() > 0) {
                panelLocHoursList.removeAllViews();
            }
            for (ServingHour hour: servingLocation.getServingHours()) {
                View hoursView = LayoutInflater.from(mContext).inflate( R.layout.serving_location_hours_item, panelLocHoursList, false);
                String[] days = hour.getDays().split(",");
                TextView sunDay = (TextView) hoursView.findViewById(R.id.sunDay);
                TextView monDay = (TextView) hoursView.findViewById(R.id.monDay);
                TextView tuesDay = (TextView) hoursView.findViewById(R.id.tuesDay);
                TextView wednesDay = (TextView) hoursView.findViewById(R.id.wednesDay);
                TextView thursDay = (TextView) hoursView.findViewById(R.id.thursDay);
                TextView friDay = (TextView) hoursView.findViewById(R.id.friDay);
                TextView saturDay = (TextView) hoursView.findViewById(R.id.saturDay);
                TextView opensCloses = (TextView) hoursView.findViewById(R.id.labelOpensCloses);

                for (int d=0; d<days.length; d++) {
                    // Matching ignores case but tokens are not trimmed, so only exact three-letter
                    // names like "Mon" or "mon" match; any other token changes nothing.
                    switch (days[d].toLowerCase()) {
                        case "sun":
                            // The tag and the color are set together, because the Save handler
                            // reads only the tag.
                            sunDay.setTag("1");
                            sunDay.setBackgroundResource(R.color.bg_days_on);
                            break ;
                        case "mon":
                            monDay.setTag("1");
                            monDay.setBackgroundResource(R.color.bg_days_on);
                            break ;
                        case "tue":
                            tuesDay.setTag("1");
                            tuesDay.setBackgroundResource(R.color.bg_days_on);
                            break ;
                        case "wed":
                            wednesDay.setTag("1");
                            wednesDay.setBackgroundResource(R.color.bg_days_on);
                            break ;
                        case "thu":
                            thursDay.setTag("1");
                            thursDay.setBackgroundResource(R.color.bg_days_on);
                            break ;
                        case "fri":
                            friDay.setTag("1");
                            friDay.setBackgroundResource(R.color.bg_days_on);
                            break ;
                        case "sat":
                            saturDay.setTag("1");
                            saturDay.setBackgroundResource(R.color.bg_days_on);
                            break ;
                    }
                }
                opensCloses.setText(hour.getHours());
                panelLocHoursList.addView(hoursView);
            }
        }
    }

    /**
     * Removes the row that is the clicked view's direct parent, which must be a RelativeLayout. At
     * least one row is always kept: with a single row the call does nothing and shows no toast.
     */
    public void removeHoursHandler(View view) {
        if (panelLocHoursList.getChildCount() > 1) {
            Toast.makeText(mContext, "Removed", Toast.LENGTH_SHORT).show();
            panelLocHoursList.removeView((RelativeLayout)view.getParent());
        }
    }

    /**
     * Adds the new row at the end, so Save lists it after the existing ones.
     */
    private void addNewServLocHoursView(ServingLocation servingLocation) {
        View hoursView = LayoutInflater.from(this).inflate(R.layout.serving_location_hours_item, panelLocHoursList, false);
        panelLocHoursList.addView(hoursView);
    }

    /**
     * Toggles a day between off ("0") and on ("1") and sets the matching background; any tag other
     * than "0" counts as on and is switched off.
     */
    public void servDayClickHandler(View view){
        if (view.getTag().toString().equalsIgnoreCase("0")) {
            view.setBackgroundResource(R.color.bg_days_on);
            view.setTag("1");
        } else {
            view.setBackgroundResource(R.color.bg_days_off);
            view.setTag("0");
        }
    }

    /**
     * Opens a dialog with two time pickers preset from the tapped text, which must look like
     * "hh:mm AM - hh:mm PM" with " - " between the times. On save it writes the formatted range
     * back into that same TextView.
     */
    public void openClosesHandler(final View view) {
        String opensClosesTxt = ((TextView)view).getText().toString();
        Log.d("@ServingLoc",opensClosesTxt);
        String[] hoursBtwStr = opensClosesTxt.split(" - ");
        // getTimeParts is indexed as hour, minute and AM/PM marker, so each part is expected to
        // yield those three parts.
        String[] halfClkTimeParts_open = Helper.getTimeParts(hoursBtwStr[0]);
        String[] halfClkTimeParts_close = Helper.getTimeParts(hoursBtwStr[1]);
        final Dialog timerDialog = new Dialog(mContext);
        timerDialog.setContentView(R.layout.pick_timings);
        timerDialog.setTitle("Choose hours");
        timerDialog.show();
        final TimePicker timerOpensAt = (TimePicker) timerDialog.findViewById(R.id.timerOpensAt);
        final TimePicker timerClosesAt = (TimePicker) timerDialog.findViewById(R.id.timerClosesAt);
        // Converts 12-hour to 24-hour time: PM gives h % 12 + 12, so 12 PM is 12 and 5 PM is 17;
        // AM gives h % 12, so 12 AM is 0 and 8 AM is 8.
        if (halfClkTimeParts_open[2].equalsIgnoreCase("PM")) {
            timerOpensAt.setCurrentHour(Integer.valueOf(halfClkTimeParts_open[0]) % 12 + 12);
        } else {
            timerOpensAt.setCurrentHour(Integer.valueOf(halfClkTimeParts_open[0]) % 12);
        }
        timerOpensAt.setCurrentMinute(Integer.valueOf(halfClkTimeParts_open[1]));

        if (halfClkTimeParts_close[2].equalsIgnoreCase("PM")) {
            timerClosesAt.setCurrentHour(Integer.valueOf(halfClkTimeParts_close[0]) % 12 + 12);
        } else {
            timerClosesAt.setCurrentHour(Integer.valueOf(halfClkTimeParts_close[0]) % 12);
        }
        timerClosesAt.setCurrentMinute(Integer.valueOf(halfClkTimeParts_close[1]));

        Button btnSaveHours = (Button)timerDialog.findViewById(R.id.btnSaveHours);
        Button btnCancelHours = (Button)timerDialog.findViewById(R.id.btnCancelHours);
        btnCancelHours.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                timerDialog.dismiss();
            }
        });
        // Converts the pickers back to 12-hour text. Hours of 12 or more become PM: 12 stays "12",
        // and 13 to 23 drop by 12 with zero padding. Minutes under 10 get a leading zero. For
        // example, opens 10:00 and closes 17:05 gives "10:00 AM - 05:05 PM".
        btnSaveHours.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String oHours;
                String oMinutes;
                String oMrnEve = "AM";
                String cHours;
                String cMinutes;
                String cMrnEve = "AM";

                oHours = timerOpensAt.getCurrentHour().toString();
                oMinutes = timerOpensAt.getCurrentMinute().toString();
                cHours = timerClosesAt.getCurrentHour().toString();
                cMinutes = timerClosesAt.getCurrentMinute().toString();

                if(timerOpensAt.getCurrentHour()>=12) {
                    oMrnEve = "PM";
                    oHours = (timerOpensAt.getCurrentHour()==12) ? "12" : String.valueOf(((timerOpensAt.getCurrentHour()-12)<10) ? ("0"+(timerOpensAt.getCurrentHour()-12)) : (timerOpensAt.getCurrentHour()-12));
                }
                if(timerClosesAt.getCurrentHour()>=12) {
                    cMrnEve = "PM";
                    cHours = (timerClosesAt.getCurrentHour()==12) ? "12" : String.valueOf(((timerClosesAt.getCurrentHour()-12)<10) ? ("0"+(timerClosesAt.getCurrentHour()-12)) : (timerClosesAt.getCurrentHour()-12));
                }

                String hoursBtw = oHours + ":" + ((timerOpensAt.getCurrentMinute()<10) ? "0"+oMinutes : oMinutes) + " " + oMrnEve + " - " + cHours + ":" + ((timerClosesAt.getCurrentMinute()<10) ? "0"+cMinutes : cMinutes) + " " + cMrnEve;

                Log.d("@ServingLoc",hoursBtw);
                ((TextView)view).setText(hoursBtw);
                timerDialog.dismiss();
            }
        });
    }

    /**
     * Finds the map fragment in the layout and asks for the map asynchronously; the map arrives in
     * onMapReady. Nothing is done once serLocMap is set.
     */
    private void initMap() {
        if (serLocMap == null) {
            Log.d("@ServingLocation", "Map is initializing ...");
            servLocMapFragment = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_container));
            servLocMapFragment.getMapAsync(this);
            if (servLocMapFragment == null) {
                Toast.makeText(getApplicationContext(), "Sorry! unable to create map", Toast.LENGTH_SHORT).show();
            } else {
                Log.d("@ServingLocation", "Map is initialized");
            }
        }
    }

    /**
     * Runs when the map has finished loading. It puts the stored address into the search box, then
     * centers on the stored coordinates when both are present, or else on the device's location.
     */
    @Override
    public void onMapLoaded(){
        Log.d("@ServLoc","MAP LOADED!!!");
        txtSearchLocation.setText(servingLocation.getAddr());
        geoLastLocation = serLocMap.getMyLocation();
        // Both stay 0.0 when no location is found, so the camera then moves to latitude 0,
        // longitude 0.
        double lat = 0.0d, lng=0.0d ;
        try {
            if ((servingLocation == null) || (servingLocation.getLat() == null) || (servingLocation.getLng() == null)) {
                // get the current location
                if (geoLastLocation == null) {
                    // Waits one second and asks once more, in case the my-location layer had no
                    // fix yet.
                    Thread.sleep(1000);
                    geoLastLocation = serLocMap.getMyLocation();
                }
                if (geoLastLocation != null) {
                    Log.d("@ServingLocation", geoLastLocation.getLatitude() + "#N#" + geoLastLocation.getLongitude());
                    lat = geoLastLocation.getLatitude();
                    lng = geoLastLocation.getLongitude();
                }
            } else {
                Log.d("@ServingLocation", servingLocation.getLat()+"@@"+servingLocation.getLng());
                // Parses the strings stored by the search handler, e.g. "40.7128" gives 40.7128; a
                // parse failure is caught below and the camera does not move.
                lat = Double.parseDouble(servingLocation.getLat());
                lng = Double.parseDouble(servingLocation.getLng());
            }
            CameraPosition cameraPosition = new CameraPosition.Builder().target(new LatLng(lat, lng)).zoom(16).build();
            serLocMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        } catch (Exception mapLoadE) {
            Log.d("@ServLocMap", "Map Load error :" + mapLoadE.getMessage());
            mapLoadE.printStackTrace();
        }
    }

    /**
     * Stores the first non-null map and sets it up once: the my-location layer, the load callback,
     * the marker drag listener and zoom controls.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        Log.d("@ServLoc","MAP IS READY!!!");
        if (map != null && serLocMap == null) {
            serLocMap = map ;
            // Asks for the map again; the onMapReady call this causes finds serLocMap already set
            // and skips setup.
            servLocMapFragment.getMapAsync(this);
            try {
                // A SecurityException here is caught and printed; the rest of the map setup still
                // runs.
                serLocMap.setMyLocationEnabled(true);
            } catch (SecurityException e) {
                e.printStackTrace();
            }
            serLocMap.setOnMapLoadedCallback(this);
            serLocMap.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
                @Override
                public void onMarkerDrag(Marker marker) {
                }
                @Override
                public void onMarkerDragStart(Marker marker) {
                    return ;
                }
                @Override
                public void onMarkerDragEnd(Marker marker) {
                    LatLng position = marker.getPosition();
                    return ;
                }
            });
            serLocMap.getUiSettings().setZoomControlsEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow acts like the back button; the item is still passed to the
        // superclass.
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
