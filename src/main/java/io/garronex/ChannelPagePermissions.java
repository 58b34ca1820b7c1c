/*
 * Lets a user edit the access permissions of one channel page, loaded from the database by ids in
 * the launching intent, across two PagePermissionsFragment tabs. Callers use the public add,
 * update and delete methods, which forward each edit to the matching fragment and reveal the done
 * button that marks unsaved changes. Done collects link and custom sharing from the first fragment
 * and login domains and locations from the second, posts them as JSON, and saves them locally only
 * after the server answers status ok. A breadcrumb bar is rebuilt on every tab change, and a
 * receiver live between onResume and onPause refreshes the page's permission lists.
 */
package io.garronex;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;
import androidx.core.content.ContextCompat;

import com.google.android.material.tabs.TabLayout;

import io.garronex.api.FirebaseHelper;
import io.garronex.dao.ChannelDAO;
import io.garronex.dao.RapoDBHelper;
import io.garronex.model.Channel;
import io.garronex.model.ChannelPage;
import io.garronex.model.Contact;
import io.garronex.model.PagePermissionCustomSharing;
import io.garronex.model.PagePermissionLinkSharing;
import io.garronex.model.PagePermissionLocation;
import io.garronex.model.PagePermissionLoginDomain;
import io.garronex.util.OKHttpSingleTon;
import io.garronex.util.SessionManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChannelPagePermissions extends BaseAppCompatActivity {

    private Context mContext;
    /**
     * Account key read from the session in onCreate, empty string when absent, and sent as the
     * ekey form field with every update.
     */
    private String loggedInUserId;
    /**
     * Page being edited; the done handler fills its four data setters, and the broadcast receiver
     * replaces its permission lists when a broadcast names the same page.
     */
    private ChannelPage channelPage ;
    private Channel channel;

    private SharedPreferences mSession;
    private RapoDBHelper dbHelper;
    private ChannelDAO channelDAO;
    private FirebaseHelper firebaseHelper;

    private Toolbar channelPagePermissionsToolbar;
    private ImageView imgGoBack, btnNavHome, btnDonePagePermissions;
    private HorizontalScrollView navBarScrollView;
    private LinearLayout panelNavBar;

    private TabLayout tabPagePermissions;
    private ViewPager viewPagerPagePermissions;
    private PagePermissionsViewPagerAdapter permissionsViewPagerAdapter;
    /**
     * Only the length is used here, to size the offscreen page limit; the tab titles come from
     * addFragment in setUpViewPager.
     */
    private String[] tabs = {"Page Access", "Page Access Restrictions"};

    /**
     * Created once in initUI and reused for every upload.
     */
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        overridePendingTransition(R.anim.anim_slide_in_left,
                R.anim.anim_slide_out_left);
        setContentView(R.layout.channel_page_permissions);
        channelPagePermissionsToolbar = (Toolbar) findViewById(R.id.channelPagePermissionsToolbar);
        setSupportActionBar(channelPagePermissionsToolbar);
        SessionManager sessionManager = new SessionManager(mContext);
        mSession = sessionManager.getSharedPreferences();
        loggedInUserId = mSession.getString("rapoAccountKey", "");

        firebaseHelper = new FirebaseHelper(mContext);

        // Runs after loggedInUserId is set, because the done listener installed in initUI reads it
        // for the ekey field.
        initUI();
    }

    public void initUI(){
        mProgressDialog = new ProgressDialog(this);
        imgGoBack = (ImageView) findViewById(R.id.imgGoBack);
        navBarScrollView = (HorizontalScrollView) findViewById(R.id.navBarScrollView);
        panelNavBar = (LinearLayout) findViewById(R.id.panelNavBar);
        btnNavHome = (ImageView) findViewById(R.id.btnNavHome);
        btnDonePagePermissions = (ImageView) findViewById(R.id.btnDonePagePermissions);

        tabPagePermissions = (TabLayout) findViewById(R.id.tabPagePermissions);
        viewPagerPagePermissions = (ViewPager) findViewById(R.id.viewPagerPagePermissions);

        dbHelper = RapoDBHelper.getRapoDBInstance(mContext);
        channelDAO = ChannelDAO.getInstance(dbHelper);

        // Launchers must pass chFBID and chPageFBID; without the extras, channel and channelPage
        // stay null and both setUpViewPager and updateNavigation below dereference them.
        if (getIntent().getExtras() != null) {
            String chfbID = getIntent().getExtras().getString("chFBID");
            String chPagefbID = getIntent().getExtras().getString("chPageFBID");
            channel = channelDAO.getChannelByFBId(chfbID);
            channelPage = channelDAO.getChannelPageByFBID(chPagefbID);
        }

        // With two tabs the limit is 2, so neither fragment is destroyed when swiped away and
        // getItem(0) and getItem(1) keep returning fragments that still hold the user's edits for
        // the done handler.
        viewPagerPagePermissions.setOffscreenPageLimit(tabs.length);
        setUpViewPager(viewPagerPagePermissions);
        // setupWithViewPager creates the tabs from the adapter's titles, so setUpTabIcons can only
        // run after it, once getTabAt(0) and getTabAt(1) exist.
        tabPagePermissions.setupWithViewPager(viewPagerPagePermissions);
        setUpTabIcons();
        // Builds the initial breadcrumbs; the listener below rebuilds them so the third item
        // follows the selected tab.
        updateNavigation();

        tabPagePermissions.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                updateNavigation();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        imgGoBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Builds the pdata payload, copies each part into channelPage, and posts it; the database
        // write waits for the server's reply.
        btnDonePagePermissions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {

                    JSONObject pdata = new JSONObject();
                    JSONObject link_sharing = new JSONObject();
                    JSONArray login_domains = new JSONArray();
                    JSONArray custom_sharing = new JSONArray();
                    JSONArray locations = new JSONArray();

                    // Position 0 holds the Page Access fragment and position 1 the Restrict Access
                    // fragment, so link and custom sharing come from 0 while login domains and
                    // locations come from 1.
                    PagePermissionsFragment linkSharingFrag = ((PagePermissionsFragment)permissionsViewPagerAdapter.getItem(0));
                    PagePermissionLinkSharing linkSharing = linkSharingFrag.getPageLinkSharing();
                    // When linkSharing is null, link_sharing stays an empty JSON object.
                    if(linkSharing != null){
                        link_sharing.put("type", linkSharing.getLinkSharingType());
                        link_sharing.put("status", linkSharing.getLinkSharingStatus());
                    }

                    PagePermissionsFragment loginDomFrag = ((PagePermissionsFragment)permissionsViewPagerAdapter.getItem(1));
                    List<PagePermissionLoginDomain> loginDomains = loginDomFrag.getPagePermissionLoginDomainList();
                    if(loginDomains != null){
                        for(PagePermissionLoginDomain loginDomain: loginDomains){
                            // Entries whose item type is 0 are left out of the payload; every
                            // other entry becomes one object with its domain and permission.
                            if(loginDomain.getItemType() != 0) {
                                JSONObject loginDom = new JSONObject();
                                loginDom.put("domain", loginDomain.getDomain_name());
                                loginDom.put("permission", loginDomain.getPermission());
                                login_domains.put(loginDom);
                            }
                        }
                    }

                    PagePermissionsFragment customSharingFrag = ((PagePermissionsFragment)permissionsViewPagerAdapter.getItem(0));
                    List<PagePermissionCustomSharing> customSharingPermissions = customSharingFrag.getPagePermissionCustomSharingList();
                    Log.d("@CustomSharing", "Custom Sharing list:"+customSharingPermissions.size());
                    // custom sharing entries are only sent for private pages (type 2)
                    if(customSharingPermissions != null && linkSharing.getLinkSharingType() == 2){
                        // With type 1 and three entries in the list, this loop is skipped and
                        // custom_sharing stays an empty array, so a page switched away from
                        // private uploads no custom entries.
                        for(PagePermissionCustomSharing customSharing: customSharingPermissions){
                            JSONObject custom = new JSONObject();
                            custom.put("ukey", customSharing.getRapo_user_id());
                            custom.put("name", customSharing.getName());
                            custom.put("color_code", customSharing.getColorCode());
                            custom.put("permission", customSharing.getPermission());
                            custom_sharing.put(custom);
                        }
                    }

                    PagePermissionsFragment pageLocationFrag = ((PagePermissionsFragment)permissionsViewPagerAdapter.getItem(1));
                    List<PagePermissionLocation> pageLocations = pageLocationFrag.getPagePermissionLocationList();
                    if(pageLocations != null){
                        for(PagePermissionLocation location: pageLocations){
                            // Entries with id -1 are skipped; each kept location sends only its
                            // type and country, with region and city empty and lat, lng, radius
                            // and radius_in fixed at 0. Two locations, one of them with id -1,
                            // yield a one-element array.
                            if(location.getId() != -1L) {
                                JSONObject locationJson = new JSONObject();
                                locationJson.put("type", location.getType());
                                locationJson.put("country", location.getCountry());
                                locationJson.put("region", "");
                                locationJson.put("city", "");
                                locationJson.put("lat", 0);
                                locationJson.put("lng", 0);
                                locationJson.put("radius", 0);
                                locationJson.put("radius_in", 0);
                                locations.put(locationJson);
                            }
                        }
                    }

                    // Resulting shape: a link_sharing object, the login_domains, custom_sharing
                    // and locations arrays, and page_access_type repeating the link sharing type
                    // at top level.
                    pdata.put("link_sharing", link_sharing);
                    pdata.put("login_domains", login_domains);
                    pdata.put("custom_sharing", custom_sharing);
                    pdata.put("locations", locations);
                    pdata.put("page_access_type", linkSharing.getLinkSharingType());
                    Log.d("@PagePermissions", "Permission Data:"+pdata);


                    // The model gets the serialized parts before the request is sent, but they
                    // reach the database only through updatePagePermissionsData after a status ok
                    // reply.
                    channelPage.setLinkSharingData(link_sharing.toString());
                    channelPage.setLoginDomainData(login_domains.toString());
                    channelPage.setCustomSharingData(custom_sharing.toString());
                    channelPage.setLocationData(locations.toString());

                    // pagekey carries the page's fbID, ekey the logged-in account key, and pdata
                    // the whole payload as one JSON string.
                    FormBody formEncBody = new FormBody.Builder()
                            .add("pagekey", channelPage.getFbID())
                            .add("ekey", loggedInUserId)
                            .add("pdata", String.valueOf(pdata))
                            .build();

                    Request request = new Request.Builder()
                            .url("https://www.app.example/page/updatePermissions")
                            .post(formEncBody)
                            .build();

                    OKHttpSingleTon httpSingleTon = OKHttpSingleTon.getInstance(mContext);
                    OkHttpClient okHttpClient = httpSingleTon.getOkHttpClient();
                    // Called from the click handler on the UI thread, runOnUiThread runs this at
                    // once, so the dialog is showing before the call is enqueued.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showProgressDialog("Updating page permissions");
                        }
                    });
                    // enqueue runs the request on OkHttp's worker threads, so every callback below
                    // routes its UI work through runOnUiThread.
                    okHttpClient.newCall(request).enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, final IOException e) {
                            // A network failure only hides the dialog; the done button stays
                            // visible, so the changes still count as unsaved.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    hideProgressDialog();
                                }
                            });
                            e.printStackTrace();
                        }

                        @Override
                        public void onResponse(Call call, final Response response) throws IOException {
                            if (response == null || response.isSuccessful()) {

                                // The body is parsed as JSON; a non-JSON body, a missing status
                                // key or any other exception lands in the catch and shows the
                                // failure toast.
                                try {
                                    JSONObject serverData = new JSONObject(response.body().string());
                                    Log.d("@PagePermissions", String.valueOf(serverData));
                                    // Because of the && order the database is written only when
                                    // status is ok, and a false result from the local write also
                                    // shows the failure toast.
                                    if(serverData.getString("status").equals("ok")
                                            && channelDAO.updatePagePermissionsData(channelPage)){
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    hideProgressDialog();
                                                    Toast.makeText(mContext, "Page permissions updated successfully!", Toast.LENGTH_SHORT).show();
                                                    // The activity finishes 500 ms after the success
                                                    // toast is queued.
                                                    new Handler().postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            finish();
                                                        }
                                                    }, 500);
                                                }
                                            });
                                    } else {
                                        showUpdateFailed();
                                    }
                                } catch (Exception e) {
                                    showUpdateFailed();
                                    e.printStackTrace();
                                }
                            } else {
                                // For a non-success HTTP code the dialog is hidden and an
                                // IOException is thrown out of onResponse.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        hideProgressDialog();
                                    }
                                });
                                throw new IOException("Error :" + response);
                            }
                        }
                    });
                }catch (Exception e){
                    // Exceptions raised while building or enqueueing the request are only logged,
                    // leaving the done button visible.
                    e.printStackTrace();
                }
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within this app;
            // registering here and removing in onPause means updates apply only while the activity
            // is in the foreground.
            ContextCompat.registerReceiver(this, pageReceiver, new IntentFilter("io.garronex.channel"), ContextCompat.RECEIVER_NOT_EXPORTED);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered, for example if registration in onResume failed; the catch absorbs it.
            unregisterReceiver(pageReceiver);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Listens for "io.garronex.channel" broadcasts and acts only when the receiver extra is
     * "ch_page_permissions_updated". It reloads that page from the database. If the reloaded page
     * has the same id as the page shown here, it copies the four permission lists into the field.
     * Broadcasts with any other receiver value are ignored.
     */
    private BroadcastReceiver pageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle data = intent.getExtras();
            if (data != null) {
                try {
                    if (data.containsKey("receiver")) {
                        Log.d("@ChatActivity", "Type:" + data.getString("receiver"));
                        if (data.getString("receiver").equalsIgnoreCase("ch_page_permissions_updated")) {
                            Bundle bundle = data.getBundle("data");
                            // This local channelPage shadows the field, which is why the field is
                            // reached through ChannelPagePermissions.this below.
                            ChannelPage channelPage = channelDAO.getChannelPageByFBID(bundle.getString("channel_page_fbid"));
                            if(channelPage != null){
                                // Pages are matched by local database id, not by the fbID carried
                                // in the broadcast.
                                if(ChannelPagePermissions.this.channelPage != null && ChannelPagePermissions.this.channelPage.getId() == channelPage.getId()){
                                    ChannelPagePermissions.this.channelPage.setPagePermissionLinkSharingList(channelPage.getPagePermissionLinkSharingList());
                                    ChannelPagePermissions.this.channelPage.setPagePermissionLoginDomainList(channelPage.getPagePermissionLoginDomainList());
                                    ChannelPagePermissions.this.channelPage.setPagePermissionCustomSharingList(channelPage.getPagePermissionCustomSharingList());
                                    ChannelPagePermissions.this.channelPage.setPagePermissionLocationList(channelPage.getPagePermissionLocationList());
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    @Override
    public void onBackPressed() {
        // The done button's visibility serves as the unsaved-changes flag:
        // pagePermissionsGotChanged shows it, and only Discard hides it here.
        if(btnDonePagePermissions.getVisibility() == View.VISIBLE){
            new AlertDialog.Builder(mContext)
                    .setTitle("Unsaved changes")
                    .setMessage("Changes have not been saved. Do you want to save changes?")
                    .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                            // Save runs the same path as tapping done; the activity finishes only
                            // if that upload succeeds.
                            btnDonePagePermissions.performClick();
                        }
                    })
                    .setNegativeButton("Discard", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Hiding the button first makes the recursive call fall through to
                            // super.onBackPressed instead of showing the dialog again.
                            btnDonePagePermissions.setVisibility(View.GONE);
                            onBackPressed();
                        }
                    })
                    .show();
        }else {
            super.onBackPressed();
        }
    }

    /**
     * Keeps the two tab fragments in order with their titles, so the activity reaches them by
     * position through getItem.
     */
    class PagePermissionsViewPagerAdapter extends FragmentPagerAdapter {

        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public PagePermissionsViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // After recreation the FragmentManager can return a restored fragment rather than the
            // one added in setUpViewPager; storing it back makes getItem return the instance
            // actually attached.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            mFragmentList.set(position, fragment);
            return fragment;
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }

        /**
         * Must be called before the adapter is set on the pager, because getCount and getPageTitle
         * read these lists.
         */
        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }
    }

    /**
     * Rebuilds the breadcrumb bar from scratch: channel at index 0, page at index 1 when
     * channelPage is set, and a third item chosen by the selected tab.
     */
    public void updateNavigation(){
        if (panelNavBar.getChildCount() > 0) {
            panelNavBar.removeAllViews();
        }
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View navItemChannel = inflater.inflate(R.layout.nav_bar_item, null);
        TextView txtNavItemTitle = (TextView) navItemChannel.findViewById(R.id.txtNavItemTitle);
        TextView txtNavItemType = (TextView) navItemChannel.findViewById(R.id.txtNavItemType);
        // Concatenating with an empty string turns a null title into the text null instead of
        // throwing.
        txtNavItemTitle.setText("" + channel.getTitle());
        txtNavItemType.setText("CHANNEL");
        navItemChannel.setTag("c");

        LayoutInflater pageInflater = LayoutInflater.from(mContext);
        View navItemPage = pageInflater.inflate(R.layout.nav_bar_item, null);
        TextView txtPageNavItemTitle = (TextView) navItemPage.findViewById(R.id.txtNavItemTitle);
        TextView txtPageNavItemType = (TextView) navItemPage.findViewById(R.id.txtNavItemType);

        panelNavBar.addView(navItemChannel, 0);
        if(channelPage != null) {
            txtPageNavItemTitle.setText("" + channelPage.getUniqueName());
            txtPageNavItemType.setText("PAGE");
            navItemPage.setTag("p");
            panelNavBar.addView(navItemPage, 1);

            // getSelectedTabPosition returns -1 when no tab is selected, in which case neither
            // branch adds a third item.
            int active_tab = tabPagePermissions.getSelectedTabPosition();
            if (active_tab == 0) {

                LayoutInflater inflaterPagePermission = LayoutInflater.from(mContext);
                View navItemPagePermission = inflaterPagePermission.inflate(R.layout.nav_bar_item, null);
                TextView txtPagePermissionNavItemTitle = (TextView) navItemPagePermission.findViewById(R.id.txtNavItemTitle);
                TextView txtPagePermissionNavItemType = (TextView) navItemPagePermission.findViewById(R.id.txtNavItemType);
                // get(0) needs a non-empty list. Example: if the fragment's copy has type 1 and
                // the stored list has type 0, the item reads Anyone with link; any value other
                // than 1 or 2 shows Public.
                int linkSharingType = channelPage.getPagePermissionLinkSharingList().get(0).getLinkSharingType();
                // prefer the fragment's working copy of the page, if it has one
                if(((PagePermissionsFragment)permissionsViewPagerAdapter.getItem(0)).getChannelPage() != null){
                    linkSharingType = ((PagePermissionsFragment) permissionsViewPagerAdapter.getItem(0)).getChannelPage().getPagePermissionLinkSharingList().get(0).getLinkSharingType();
                }
                String pageAccess;
                switch (linkSharingType){
                    case 1:
                        pageAccess = "Anyone with link";
                        break;
                    case 2:
                        pageAccess = "Private";
                        break;
                    default:
                        pageAccess = "Public";
                }
                txtPagePermissionNavItemTitle.setText(pageAccess);
                txtPagePermissionNavItemType.setText("PAGE ACCESS");

                panelNavBar.addView(navItemPagePermission, 2);

            } else if (active_tab == 1) {

                LayoutInflater inflaterPagePermission = LayoutInflater.from(mContext);
                View navItemPagePermission = inflaterPagePermission.inflate(R.layout.nav_bar_item, null);
                TextView txtPagePermissionNavItemTitle = (TextView) navItemPagePermission.findViewById(R.id.txtNavItemTitle);
                TextView txtPagePermissionNavItemType = (TextView) navItemPagePermission.findViewById(R.id.txtNavItemType);
                // Reads the selected tab of the fragment's own inner TabLayout: position 1 shows
                // User Location, and any other position, including -1, shows Email Domains.
                int active_tab_2 = ((PagePermissionsFragment)permissionsViewPagerAdapter.getItem(1)).getTabPageAccessRestrictions().getSelectedTabPosition();
                txtPagePermissionNavItemTitle.setText(active_tab_2 == 1 ? "User Location" : "Email Domains");
                txtPagePermissionNavItemType.setText("RESTRICT ACCESS");

                panelNavBar.addView(navItemPagePermission, 2);

            }
        }
        // The 500 ms delay lets the new items be laid out before scrolling, so the last breadcrumb
        // ends up in view.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                navBarScrollView.fullScroll(View.FOCUS_RIGHT);
            }
        }, 500);
        // Listeners are attached again on every rebuild because removeAllViews discards the
        // previously inflated items along with their listeners.
        btnNavHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, RapoMain.class);
                // CLEAR_TOP removes activities above an existing RapoMain instance before it is
                // shown, and finish closes this one as well.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });
        navItemChannel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, ChannelNewActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("channelFBId", channel.getFbId());
                startActivity(intent);
            }
        });
        navItemPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, ChannelPageEdit.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("channel_id", channel.getFbId());
                intent.putExtra("page_id", channelPage.getFbID());
                startActivity(intent);
            }
        });
    }

    private void showProgressDialog(String message) {
        if (mProgressDialog != null) {
            mProgressDialog.setMessage(message);
            mProgressDialog.setIndeterminate(true);
        }
        mProgressDialog.show();
    }

    private void hideProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            // hide keeps the dialog instance, so showProgressDialog can show it again for the next
            // upload.
            mProgressDialog.hide();
        }
    }

    /**
     * Callable from the OkHttp callback thread, since it posts its UI work with runOnUiThread.
     */
    private void showUpdateFailed() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideProgressDialog();
                Toast.makeText(mContext, "Could not update page permissions", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Both fragments receive pos and page_id arguments; pos 0 is Page Access and pos 1 Restrict
     * Access, matching the indices the activity casts through getItem. channelPage must be
     * non-null here.
     */
    private void setUpViewPager(ViewPager viewPager) {
        permissionsViewPagerAdapter = new PagePermissionsViewPagerAdapter(getSupportFragmentManager());

        PagePermissionsFragment pageAccessFrag = new PagePermissionsFragment();
        Bundle bdPageAccessFrag = new Bundle();
        bdPageAccessFrag.putInt("pos", 0);
        bdPageAccessFrag.putString("page_id", channelPage.getFbID());
        pageAccessFrag.setArguments(bdPageAccessFrag);
        permissionsViewPagerAdapter.addFragment(pageAccessFrag, "Page Access");

        PagePermissionsFragment accessRestrictions = new PagePermissionsFragment();
        Bundle bdPageRestrictionsFrag = new Bundle();
        bdPageRestrictionsFrag.putInt("pos", 1);
        bdPageRestrictionsFrag.putString("page_id", channelPage.getFbID());
        accessRestrictions.setArguments(bdPageRestrictionsFrag);
        permissionsViewPagerAdapter.addFragment(accessRestrictions, "Restrict Access");

        viewPager.setAdapter(permissionsViewPagerAdapter);
    }

    private void setUpTabIcons() {
        tabPagePermissions.getTabAt(0).setIcon(R.drawable.ic_page_access);
        tabPagePermissions.getTabAt(1).setIcon(R.drawable.ic_page_restrictions);
    }

    /**
     * The login domain and location methods all forward to the fragment at index 1 and always mark
     * the page as changed.
     */
    public void addNewCustomLoginDomain(PagePermissionLoginDomain permissionLoginDomain){
        ((PagePermissionsFragment)permissionsViewPagerAdapter.getItem(1)).updateCustomLoginDomain(permissionLoginDomain);
        pagePermissionsGotChanged(1);
    }
    public void deleteCustomLoginDomain(PagePermissionLoginDomain permissionLoginDomain){
        ((PagePermissionsFragment)permissionsViewPagerAdapter.getItem(1)).deleteCustomLoginDomain(permissionLoginDomain);
        pagePermissionsGotChanged(1);
    }
    public void addNewPageLocation(PagePermissionLocation pagePermissionLocation){
        ((PagePermissionsFragment)permissionsViewPagerAdapter.getItem(1)).updatePageLocation(pagePermissionLocation);
        pagePermissionsGotChanged(1);
    }
    public void deletePageLocation(PagePermissionLocation pagePermissionLocation){
        ((PagePermissionsFragment)permissionsViewPagerAdapter.getItem(1)).deletePageLocation(pagePermissionLocation);
        pagePermissionsGotChanged(1);
    }

    /**
     * Sets the touched flag on the Page Access fragment, which addCustomSharing and
     * updateCustomSharingPermissions check before revealing the done button.
     */
    public void customSharingTouchUpdate(){
        ((PagePermissionsFragment)permissionsViewPagerAdapter.getItem(0)).setCustomSharingTouched(true);
    }

    /**
     * Builds a custom sharing entry for the contact under this page and its channel, using the
     * contact's role as the permission; the done button appears only once custom sharing has been
     * touched.
     */
    public void addCustomSharing(Contact contact){
        PagePermissionCustomSharing customSharing = new PagePermissionCustomSharing();
        customSharing.setChannel_id(channelPage.getChannelId());
        customSharing.setChannel_page_id(channelPage.getId());
        customSharing.setRapo_user_id(contact.getRapoUserId());
        customSharing.setPermission(contact.getRole());
        ((PagePermissionsFragment)permissionsViewPagerAdapter.getItem(0)).updateCustomSharing(customSharing);
        if(((PagePermissionsFragment)permissionsViewPagerAdapter.getItem(0)).isCustomSharingTouched()){
            pagePermissionsGotChanged(0);
        }
    }
    /**
     * Same entry building and touched check as addCustomSharing, with the flag also written to the
     * log.
     */
    public void updateCustomSharingPermissions(Contact contact){
        Log.d("@CustomSharing", "Updating custom sharing permission!!!"+((PagePermissionsFragment)permissionsViewPagerAdapter.getItem(0)).isCustomSharingTouched());
        PagePermissionCustomSharing customSharing = new PagePermissionCustomSharing();
        customSharing.setChannel_id(channelPage.getChannelId());
        customSharing.setChannel_page_id(channelPage.getId());
        customSharing.setRapo_user_id(contact.getRapoUserId());
        customSharing.setPermission(contact.getRole());
        ((PagePermissionsFragment)permissionsViewPagerAdapter.getItem(0)).updateCustomSharing(customSharing);
        if(((PagePermissionsFragment)permissionsViewPagerAdapter.getItem(0)).isCustomSharingTouched()){
            pagePermissionsGotChanged(0);
        }
    }
    /**
     * Unlike add and update, deletion marks the page changed whether or not custom sharing was
     * touched.
     */
    public void deleteCustomSharing(Contact contact){
        PagePermissionCustomSharing customSharing = new PagePermissionCustomSharing();
        customSharing.setChannel_id(channelPage.getChannelId());
        customSharing.setChannel_page_id(channelPage.getId());
        customSharing.setRapo_user_id(contact.getRapoUserId());
        customSharing.setPermission(contact.getRole());
        ((PagePermissionsFragment)permissionsViewPagerAdapter.getItem(0)).deleteCustomSharing(customSharing);
        pagePermissionsGotChanged(0);
    }

    /**
     * Forwards the current contact selection to the Page Access fragment and marks the page
     * changed.
     */
    public void updateSelectionToolbar(List<Contact> selectedContacts){
        ((PagePermissionsFragment)permissionsViewPagerAdapter.getItem(0)).updateSelectionToolbar(selectedContacts);
        pagePermissionsGotChanged(0);
    }

    public void pagePermissionsGotChanged(int fragmentPosition){
        // Making done visible is what onBackPressed reads as unsaved changes; the delayed scroll
        // then keeps the end of the breadcrumb bar in view.
        btnDonePagePermissions.setVisibility(View.VISIBLE);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                navBarScrollView.fullScroll(View.FOCUS_RIGHT);
            }
        }, 500);
    }

}
