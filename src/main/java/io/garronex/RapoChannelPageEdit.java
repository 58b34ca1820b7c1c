/*
 * Builds the edit screen in a fixed order: onCreate first reads the channel, the current user's
 * team member entry and the page from RapoChannelDAO, then initUI binds the views and attaches the
 * listeners, and loadPageData copies the page fields into those views. The channel, the page and
 * the member are held in fields that the click handlers, the broadcast receiver and the server
 * callbacks all read, and the receiver can swap in a fresh page from the database. Changes go to
 * Firebase callable functions, and only an "ok" status in the reply is mirrored into the local
 * database. After a delete or an unsubscribe, the screen closes with a result that names the
 * dropped page.
 */
package io.garronex;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;

import io.garronex.custom.FoldedPageView;
import io.garronex.dao.RapoChannelDAO;
import io.garronex.dao.RapoDBHelper;
import io.garronex.model.Domain;
import io.garronex.model.RapoChannel;
import io.garronex.model.RapoChannelPage;
import io.garronex.model.RapoChannelTeamMember;
import io.garronex.util.Helper;
import io.garronex.util.NetworkUtil;
import io.garronex.util.SessionManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

/**
 * Screen for viewing and editing one page of a channel. Both are looked up from the local database
 * by the "channel_id" and "page_id" extras. It listens for "io.garronex.channel" broadcasts while in
 * the foreground and calls cloud functions to change the page's status, delete it or unsubscribe
 * from it.
 */
public class RapoChannelPageEdit extends AppCompatActivity {
    /**
     * Looked up by the "channel_id" extra in onCreate; it must be loaded before getChannelMember
     * and loadPageData, because both read its member list, type and unique name.
     */
    private RapoChannel rapoChannel;
    private ImageView imgGoBack, btnPageMenu, imgQRCode, imgPageVisibility, imgChannelOwner, imgChannelPageInfoStepArrow, btnCopyChannelPageUrl, btnShareChannelPageUrl, imgPageUniqueNameComplete;
    private TextView labelNoInternet, labelCallChannelTitle, labelCallPageTitle, labelPageUniqueUrl, labelChannelOwner, labelChannelPageUniqueName, txtPageStatus, txtChannelPageInitLetter;
    private EditText txtChannelPageUniqueName, txtChannelPageTitle, txtChannelPageDesc;
    private SharedPreferences mSession;
    /**
     * loggedInUserId is the "rapoAccountKey" session value, or "" when none is stored; pageKey is
     * the "page_id" extra and is the key sent to updatePageStatus and matched against
     * "ch_page_data_downloaded" broadcasts.
     */
    private String loggedInUserId, pageKey;
    private ProgressBar progressChannelPageUnique, pageProgressbar;
    private RapoDBHelper dbHelper;
    private RapoChannelDAO rapoChannelDAO;
    private boolean isTxtChannelPageTitleTouched = false;
    private boolean isTxtChannelPageDescTouched = false;
    private Timer txtChannelPageTitleTimer;
    private Timer txtChannelPageDescTimer;
    private PopupMenu popupMenu;
    private RelativeLayout panelChannelPageInfo;
    private Context mContext;
    /**
     * The page being shown. The "ch_page_data_downloaded" broadcast replaces it with a fresh copy
     * read from the database, so handlers that read it later see the reloaded values.
     */
    private RapoChannelPage rapoChannelPage;
    private LinearLayout panelChannelPageInfoSM;
    private FoldedPageView imgChannelPageLogo;
    private Toolbar channelPageToolbar;
    private FirebaseFunctions mFunctions;
    private SwitchCompat switchChannelPageLive;
    /**
     * Null when the logged-in user is not in the channel's member list; loadPageData then hides
     * the live switch.
     */
    private RapoChannelTeamMember channelMember;
    /**
     * Domain list from the channel, after onCreate has prefixed each name with the channel's
     * unique name.
     */
    private List<Domain> channelURLDomainList;
    private ArrayAdapter<Domain> channelPageUniqueNameDomainAdapter;

    /**
     * Handles every "io.garronex.channel" broadcast. The action is chosen by the "receiver" string
     * extra, and its payload sits in the nested "data" bundle. Any exception is caught and
     * printed, so a malformed broadcast is dropped.
     */
    private BroadcastReceiver channelPageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without extras is ignored entirely.
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                try {
                    if (bundle.containsKey("receiver")) {
                        Log.d("@PageTeamDebug", "Receiver :" + bundle.getString("receiver"));
                        // The comparison ignores case, so "Network_Status" matches too. A missing
                        // "receiver" key is checked first, so this getString call never returns
                        // null here.
                        if (bundle.getString("receiver").equalsIgnoreCase("network_status")) {
                            //---network status exist start-----------
                            try {
                                Bundle bundle1 = bundle.getBundle("data");
                                // If the payload has no "status" key, the banner is hidden, the
                                // same as for a connected status. Only status 0 shows the
                                // no-internet label.
                                if (bundle1 != null && bundle1.containsKey("status")) {
                                    int status = bundle1.getInt("status");
                                    if (status == 0) {
                                        labelNoInternet.setVisibility(View.VISIBLE);
                                    } else {
                                        labelNoInternet.setVisibility(View.GONE);
                                    }
                                } else {
                                    labelNoInternet.setVisibility(View.GONE);
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            //---network status exist end-----------
                        } else if (bundle.getString("receiver").equalsIgnoreCase("ch_page_qr_code")) {
                            //---QR code fetching start----------
                            Bundle bundle1 = bundle.getBundle("data");
                            // The page is read again from the database by the broadcast's key. The
                            // cached bitmap and URL are copied only when the ids match, so a QR
                            // code for another page of the channel leaves this screen unchanged.
                            RapoChannelPage _rapoChannelPage = rapoChannelDAO.getRapoChannelPageByKey(bundle1.getString("channel_page_fbid"));
                            if (_rapoChannelPage != null && rapoChannelPage.getId() == _rapoChannelPage.getId()) {
                                if (_rapoChannelPage.getQrCode() != null) {
                                    imgQRCode.setImageBitmap(_rapoChannelPage.getQrCode());
                                    rapoChannelPage.setQrCode(_rapoChannelPage.getQrCode());
                                    rapoChannelPage.setQrCodeURL(_rapoChannelPage.getQrCodeURL());
                                }
                            }
                            //---QR code fetching end----------
                        } else if (bundle.getString("receiver").equalsIgnoreCase("ch_page_info_thumb")) {
                            //---Page thumb fetching start----------
                            Bundle bundle1 = bundle.getBundle("data");
                            // This works the same way as the QR case: the logo replaces the
                            // initials view only for this page's id and only when the stored logo
                            // is not null.
                            RapoChannelPage _rapoChannelPage = rapoChannelDAO.getRapoChannelPageByKey(bundle1.getString("channel_page_fbid"));
                            if (_rapoChannelPage != null && rapoChannelPage.getId() == _rapoChannelPage.getId()) {
                                if (_rapoChannelPage.getLogo() != null) {
                                    imgChannelPageLogo.setPageIcon(_rapoChannelPage.getLogo());
                                    txtChannelPageInitLetter.setVisibility(View.GONE);
                                    imgChannelPageLogo.invalidate();
                                    rapoChannelPage.setLogo(_rapoChannelPage.getLogo());
                                    rapoChannelPage.setLogoUrl(_rapoChannelPage.getLogoUrl());
                                }
                            }
                            //---Page thumb fetching end----------
                        } else if (bundle.getString("receiver").equalsIgnoreCase("ch_page_data_downloaded")) {
                            Bundle bundle1 = bundle.getBundle("data");
                            String pageFBID = bundle1.getString("page_fbid");
                            // Only a download for the page on this screen triggers a reload;
                            // broadcasts for other pages are ignored.
                            if (pageFBID.equals(pageKey)) {
                                // A no-argument Handler posts to the looper of the calling thread,
                                // which is the main thread for this receiver. The reload runs 2000
                                // ms later and then reads the page again from the database before
                                // refreshing the views.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        rapoChannelPage = rapoChannelDAO.getRapoChannelPageByKey(pageKey);
                                        loadPageData();
                                    }
                                }, 2000);
                            }
                        } else if (bundle.getString("receiver").equalsIgnoreCase("channel_page_deleted")) {
                            Bundle bundle1 = bundle.getBundle("data");
                            String pageFBID = bundle1.getString("page_fbid");
                            Log.d("@PageDelDebug", pageFBID);

                            // A null key or a null current page ends the handling here. A matching
                            // key closes the screen without setting a result, unlike
                            // finishWithPageDropped.
                            if (pageFBID != null) {
                                if (rapoChannelPage == null) {
                                    return;
                                }
                                if (rapoChannelPage.getKey().equals(pageFBID)) {
                                    Toast.makeText(mContext, "Channel page is deleted successfully!!!", Toast.LENGTH_SHORT).show();
                                    finish();
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    };

    /**
     * The bundle read has to come before initUI and loadPageData, because loadPageData reads the
     * channel, member and page fields that this step fills.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rapo_channel_page_edit);
        // mContext is kept as the activity itself, so later toasts, dialogs and adapters use the
        // activity context.
        mContext = RapoChannelPageEdit.this;
        dbHelper = RapoDBHelper.getRapoDBInstance(mContext);
        rapoChannelDAO = RapoChannelDAO.getInstance(dbHelper);
        SessionManager sessionManager = new SessionManager(mContext);
        mSession = sessionManager.getSharedPreferences();
        loggedInUserId = mSession.getString("rapoAccountKey", "");
        mFunctions = FirebaseFunctions.getInstance();

        Bundle bundle = getIntent().getExtras();
        //Bundle is NULL check
        if (bundle != null) {
            pageKey = bundle.getString("page_id");
            Log.d("@PageEditDebug", "Page key:" + pageKey);

            // getChannelMember needs this channel already loaded, because it walks
            // rapoChannel.getMemberList().
            rapoChannel = rapoChannelDAO.getRapoChannelByKey(bundle.getString("channel_id"));
            channelMember = getChannelMember(loggedInUserId);
            rapoChannelPage = rapoChannelDAO.getRapoChannelPageByKey(pageKey);

            // Each Domain name in the list the channel returns is rewritten to "<channel unique
            // name>.<name>". For example, channel "acme" with domain "shop" gives "acme.shop".
            // Running this loop a second time on the same objects would prefix them again.
            for (Domain d : rapoChannel.getDomainList()) {
                d.setName(rapoChannel.getUniqueName() + "." + d.getName());
            }
            channelURLDomainList = (rapoChannel.getDomainList());
        }
        // Without extras, the fields stay null. loadPageData then hides the live switch and skips
        // the page section, because the page is null.
        initUI();
        loadPageData();
    }

    /**
     * Returns the first member whose key matches the given key, ignoring case, or null if none
     * matches. An empty session key matches only a member whose key is also empty.
     */
    private RapoChannelTeamMember getChannelMember(String key) {
        for (RapoChannelTeamMember m : rapoChannel.getMemberList()) {
            if (m.getKey().equalsIgnoreCase(key)) {
                return m;
            }
        }
        return null;
    }

    /**
     * Binds every view field from R.layout.rapo_channel_page_edit. It must run before loadPageData
     * and the receiver, which write to these fields.
     */
    private void initUI() {
        imgGoBack = (ImageView) findViewById(R.id.imgGoBack);
        btnPageMenu = (ImageView) findViewById(R.id.btnPageMenu);
        pageProgressbar = (ProgressBar) findViewById(R.id.pageProgressbar);
        labelNoInternet = (TextView) findViewById(R.id.labelNoInternet);
        imgChannelOwner = (ImageView) findViewById(R.id.imgChannelOwner);
        labelChannelOwner = (TextView) findViewById(R.id.labelChannelOwner);
        labelCallChannelTitle = (TextView) findViewById(R.id.labelCallChannelTitle);
        labelCallPageTitle = (TextView) findViewById(R.id.labelCallPageTitle);
        switchChannelPageLive = (SwitchCompat) findViewById(R.id.switchChannelPageLive);
        imgChannelPageInfoStepArrow = (ImageView) findViewById(R.id.imgChannelPageInfoStepArrow);
        txtChannelPageInitLetter = (TextView) findViewById(R.id.txtChannelInitDefault);
        imgChannelPageLogo = (FoldedPageView) findViewById(R.id.imgChannelPageLogo);
        panelChannelPageInfoSM = (LinearLayout) findViewById(R.id.panelChannelPageInfoSM);
        labelPageUniqueUrl = (TextView) findViewById(R.id.labelPageUniqueUrl);
        txtPageStatus = (TextView) findViewById(R.id.txtPageStatus);
        progressChannelPageUnique = (ProgressBar) findViewById(R.id.progressChannelPageUnique);
        txtChannelPageUniqueName = (EditText) findViewById(R.id.txtChannelPageUniqueName);
        labelChannelPageUniqueName = (TextView) findViewById(R.id.labelChannelPageUniqueName);
        imgPageUniqueNameComplete = (ImageView) findViewById(R.id.imgPageUniqueNameComplete);
        txtChannelPageTitle = (EditText) findViewById(R.id.txtChannelPageTitle);
        txtChannelPageDesc = (EditText) findViewById(R.id.txtChannelPageDesc);

        btnCopyChannelPageUrl = (ImageView) findViewById(R.id.btnCopyChannelPageUrl);
        btnShareChannelPageUrl = (ImageView) findViewById(R.id.btnShareChannelPageUrl);

        panelChannelPageInfo = (RelativeLayout) findViewById(R.id.panelChannelPageInfo);
        imgQRCode = (ImageView) findViewById(R.id.imgQRCode);
        imgPageVisibility = (ImageView) findViewById(R.id.imgPageVisibility);

        // Listeners are attached only after every view field above is bound, because they
        // reference those fields.
        initListeners();
    }

    private void initListeners() {
        try {

            //---------------------------Go Back Click start-----------------------
            imgGoBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
            //---------------------------Go Back Click end-----------------------

            //---------------------------Page Menu Click start-----------------------
            btnPageMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A new PopupMenu is built on each click, so the visible items always reflect
                    // the channel type at click time.
                    popupMenu = new PopupMenu(mContext, v);
                    popupMenu.getMenuInflater().inflate(R.menu.menu_page, popupMenu.getMenu());
                    // Channel type 0 is treated as owned by the user. It shows Delete and hides
                    // Unsubscribe, and every other type shows the reverse.
                    if (rapoChannel.getcType() == 0) {
                        //As channel owner, delete option is shown
                        popupMenu.getMenu().findItem(R.id.action_page_delete).setVisible(true);
                        popupMenu.getMenu().findItem(R.id.action_page_unsubscribe).setVisible(false);
                    } else
                        //Otherwise, unsubscribe option is shown
                    {
                        popupMenu.getMenu().findItem(R.id.action_page_delete).setVisible(false);
                        popupMenu.getMenu().findItem(R.id.action_page_unsubscribe).setVisible(true);
                    }
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.action_page_delete:
                                    //Delete page dialog
                                    {
                                        String msg = "Are you sure, do you want to delete this page?";
                                        // When the channel's page list holds exactly one page, the
                                        // dialog warns that the channel goes too. The same
                                        // deleteChannelPage call runs in both cases.
                                        if (rapoChannel.getPageList().size() == 1) {
                                            msg = "Channel should have at least one page. Are you sure, do you want to delete this page and channel?";
                                        }
                                        new AlertDialog.Builder(mContext)
                                                .setTitle("Delete page")
                                                .setMessage(msg)
                                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        deleteChannelPage();
                                                    }
                                                })
                                                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                    }
                                                })
                                                .show();
                                        break;
                                    }
                                case R.id.action_page_unsubscribe:
                                    //unsubscribe page dialog
                                    {
                                        new AlertDialog.Builder(mContext)
                                                .setTitle("UnSubscribe page")
                                                .setMessage("Are you sure, do you want to UnSubscribe this page?")
                                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        unsubscribeChannelPage();
                                                    }
                                                })
                                                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                    }
                                                })
                                                .show();
                                        break;
                                    }
                            }

                            // Returning false means the click is not reported as consumed; the
                            // dialogs are already shown by then.
                            return false;
                        }
                    });

                    popupMenu.show();
                }
            });
            //---------------------------Page Menu Click end-----------------------

            //------------Copy URL Click start---------------------------------
            btnCopyChannelPageUrl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String url = "https://" + rapoChannel.getUniqueName() + ".pages.example/" + rapoChannelPage.getUniqueName();
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    // The label "page_unique_name_url" is only the clip's description; the URL
                    // itself is the clipboard text.
                    ClipData clip = ClipData.newPlainText("page_unique_name_url", url);
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(mContext, "URL Copied!!!", Toast.LENGTH_SHORT).show();
                }
            });
            //------------Copy URL Click end---------------------------------

            //------------Share URL Click start---------------------------------
            btnShareChannelPageUrl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String url = "https://" + rapoChannel.getUniqueName() + ".pages.example/" + rapoChannelPage.getUniqueName();
                    // A plain ACTION_SEND intent with text/plain content, started directly without
                    // a chooser, so the system picks or asks for the target app.
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, url);
                    sendIntent.setType("text/plain");
                    startActivity(sendIntent);
                }
            });
            //------------Share URL Click end---------------------------------

            //-------------------- Channel Page Live start-----------------------
            switchChannelPageLive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The label and the icon change as soon as the user taps, before the server
                    // replies. The server result only shows a toast and does not move the switch
                    // back.
                    if (switchChannelPageLive.isChecked()) {
                        switchChannelPageLive.setText("ONLINE ");
                        imgPageVisibility.setImageResource(R.drawable.ic_visibility_show);
                    } else {
                        switchChannelPageLive.setText("OFFLINE ");
                        imgPageVisibility.setImageResource(R.drawable.ic_visibility_hide);
                    }
                    // The server gets 1 for checked and 0 for unchecked. updatePageStatus maps
                    // these to local page statuses 2 and 1.
                    updatePageStatus(switchChannelPageLive.isChecked() ? 1 : 0);
                }
            });
            //-------------------- Channel Page Live end-----------------------
        } catch (
                Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Called from the switch's click handler. The progress bar change is still wrapped in
     * runOnUiThread, which runs it at once when the caller is already on the main thread.
     */
    @WorkerThread
    private void updatePageStatus(final int status) {
        try {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pageProgressbar.setVisibility(View.VISIBLE);
                }
            });
            // The payload sent to "updatePageStatus" is {page_key: pageKey, status: 0 or 1}.
            Map<String, Object> map = new HashMap<>();
            map.put("page_key", pageKey);
            map.put("status", new Integer(status));
            Log.d("@PageEditDebug", "" + map);
            mFunctions.getHttpsCallable("updatePageStatus").call(map).addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                @Override
                public void onComplete(@NonNull Task<HttpsCallableResult> task) {
                    // A failed task, a null data map and a status other than "ok" all hide the
                    // progress bar and show the same failure toast. Nothing is written locally in
                    // those cases.
                    if (task.isSuccessful()) {
                        HashMap<String, Object> data = (HashMap<String, Object>) task.getResult().getData();
                        // The comparison is case-sensitive here, while unsubscribeChannelPage uses
                        // equalsIgnoreCase for the same check.
                        if (data != null && data.get("status").toString().equals("ok"))
                            //channel page status updated at server
                        {
                            // The server value is translated to the local scale that loadPageData
                            // reads. Sent 1 (online) stores pageStatus 2, and sent 0 stores 1. A
                            // later loadPageData then sets the switch checked only for 2.
                            if (status == 1) {
                                rapoChannelPage.setPageStatus(2);
                            } else {
                                rapoChannelPage.setPageStatus(1);
                            }
                            // The DAO result is only logged. The success toast appears even if the
                            // local row update returned false.
                            if (rapoChannelDAO.updateChannelPageStatus(pageKey, rapoChannelPage.getPageStatus())) {
                                Log.d("@PageDebug", "Page status get updated!!!");
                            }
                            RapoChannelPageEdit.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    pageProgressbar.setVisibility(View.GONE);
                                    Toast.makeText(mContext, "Page status updated successfully", Toast.LENGTH_SHORT).show();
                                }
                            });

                        } else {
                            RapoChannelPageEdit.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    pageProgressbar.setVisibility(View.GONE);
                                    Toast.makeText(mContext, "Page status update failed!!!", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    } else {
                        RapoChannelPageEdit.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                pageProgressbar.setVisibility(View.GONE);
                                Toast.makeText(mContext, "Page status update failed!!!", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Rebuilds the view state from the page, channel and member fields. It is called from onCreate
     * and again after a "ch_page_data_downloaded" reload. Any exception ends it early, leaving the
     * views that were not yet set as they were.
     */
    private void loadPageData() {
        try {
            //Channel Owner logic start
            if (channelMember != null) {
                Log.d("@PageEditDebug", "#" + channelMember.getRole() + "#" + channelMember.getSuperAdminStatus());
                // The switch is shown when the member's channel role is 0, or when the member's
                // super-admin status is 2 or more. For example, role 1 with status 1 hides it,
                // role 0 shows it, and role 1 with status 2 shows it.
                if (channelMember.getChannelRole() != 0 && channelMember.getSuperAdminStatus() < 2) {
                    switchChannelPageLive.setVisibility(View.GONE);
                } else {
                    switchChannelPageLive.setVisibility(View.VISIBLE);
                }
            } else {
                // A user who is not a channel member never sees the live switch.
                switchChannelPageLive.setVisibility(View.GONE);
            }
            //Channel Owner logic end

            if (rapoChannelPage != null && rapoChannelPage.getId() > 0) {
                // This block runs only for a loaded page with a positive id. The switch is checked
                // only for pageStatus 2, and every other value shows OFFLINE.
                switchChannelPageLive.setChecked(rapoChannelPage.getPageStatus() == 2);
                switchChannelPageLive.setText(rapoChannelPage.getPageStatus() == 2 ? "ONLINE " : "OFFLINE ");


                //Page visibility start
                if (rapoChannelPage.getPageStatus() == 2) {
                    // The status dot and the visibility icon follow the same rule, pageStatus 2
                    // meaning on.
                    txtPageStatus.setBackgroundResource(R.drawable.bg_circle_on);
                    imgPageVisibility.setImageResource(R.drawable.ic_visibility_show);
                } else {
                    txtPageStatus.setBackgroundResource(R.drawable.bg_circle_off);
                    imgPageVisibility.setImageResource(R.drawable.ic_visibility_hide);
                }
                //Page visibility end

                //Page Unique name start
                labelChannelPageUniqueName.setText(rapoChannelPage.getUniqueName());
                // The unique name is shown read-only: the label is visible and its edit field is
                // hidden. Title and description fall back to "". The background color falls back
                // to #f4f4f4 when the page's color code has one character or fewer. A code that
                // Color.parseColor cannot read throws, and the catch then skips the rest of this
                // load.
                txtChannelPageUniqueName.setVisibility(View.GONE);
                labelChannelPageUniqueName.setVisibility(View.VISIBLE);
                //Page Unique name end

                //Page Title start
                txtChannelPageTitle.setText(rapoChannelPage.getTitle() != null ? rapoChannelPage.getTitle() : "");
                //Page Title end

                //Page description start
                txtChannelPageDesc.setText(rapoChannelPage.getDesc() != null ? rapoChannelPage.getDesc() : "");
                //Page description end

                //Page init name start
                txtChannelPageInitLetter.setText(Helper.getFirstTwoChars(rapoChannelPage.getUniqueName()));
                //Page init name end

                //Page Image start
                imgChannelPageLogo.setBackgroundColor(Color.parseColor(rapoChannelPage.getColorCode().length() > 1 ? rapoChannelPage.getColorCode() : "#f4f4f4"));
                //Page Image end

                //Channel page info title & initials start
                labelCallChannelTitle.setText(rapoChannel.getTitle());
                // The header pairs the channel title with the page's unique name, not the page
                // title.
                labelCallPageTitle.setText(rapoChannelPage.getUniqueName());

                //Channel owner info start
                if (rapoChannel.getcType() == 0) {
                    // Channel type 0 shows the user's own icon and "ME : ". Types 1 and 2 get the
                    // same icon and label with the owner's name, and type 3 uses the subscribed
                    // icon. Any other type leaves both views as they were.
                    imgChannelOwner.setImageResource(R.drawable.ic_my_businesses);
                    labelChannelOwner.setText("ME : ");
                } else if (rapoChannel.getcType() == 1 || rapoChannel.getcType() == 2) {
                    imgChannelOwner.setImageResource(R.drawable.ic_member_channel_support_on);
                    if (rapoChannel.getcType() == 1) {
                        labelChannelOwner.setText(rapoChannel.getOwnerName() + "'s : ");
                    } else if (rapoChannel.getcType() == 2) {
                        labelChannelOwner.setText(rapoChannel.getOwnerName() + "'s : ");
                    }
                } else if (rapoChannel.getcType() == 3) {
                    imgChannelOwner.setImageResource(R.drawable.ic_subscribed_businesses);
                    labelChannelOwner.setText(rapoChannel.getOwnerName() + "'s : ");
                }
                //Channel owner info end

                //Channel page info title & initials end

                //Page Logo / init start
                if (rapoChannelPage.getLogo() != null) {
                    // A stored logo hides the initials. Without one, the initials text set earlier
                    // stays visible over the colored background.
                    txtChannelPageInitLetter.setVisibility(View.GONE);
                    imgChannelPageLogo.setPageIcon(rapoChannelPage.getLogo());
                } else
                //Page init letter
                {
                    txtChannelPageInitLetter.setVisibility(View.VISIBLE);
                }
                // invalidate forces the custom page view to redraw with the new icon or
                // background.
                imgChannelPageLogo.invalidate();
                //Page Logo / init end

                //Channel URL Domain List start
                channelPageUniqueNameDomainAdapter = new ArrayAdapter<Domain>(mContext, R.layout.spinner_textview2, channelURLDomainList);
                // This is the same URL form that the copy and share buttons build, so all three
                // stay in step.
                labelPageUniqueUrl.setText("https://" + rapoChannel.getUniqueName() + ".pages.example/" + rapoChannelPage.getUniqueName());
                //Channel URL Domain List end
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        // The banner is set from the current connectivity here. Broadcasts keep it in step only
        // while the screen is resumed.
        super.onResume();
        try {
            //---network error start-----------
            int status = NetworkUtil.getConnectivityStatus(getApplicationContext());
            // Only TYPE_NOT_CONNECTED shows the no-internet label; every other connectivity type
            // hides it.
            if (status == NetworkUtil.TYPE_NOT_CONNECTED) {
                labelNoInternet.setVisibility(View.VISIBLE);
            } else {
                labelNoInternet.setVisibility(View.GONE);
            }
            //---network error end-----------

            // Register channelPageReceiver to receive channel broadcasts.
            ContextCompat.registerReceiver(this, channelPageReceiver, new IntentFilter("io.garronex.channel"), ContextCompat.RECEIVER_NOT_EXPORTED);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        // Pairs with the registration in onResume. The catch also covers the case where
        // deleteChannelPage has already unregistered the receiver.
        super.onPause();
        try {
            // Unregister since the activity is not visible
            unregisterReceiver(channelPageReceiver);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void deleteChannelPage() {
        try {
            // The progress bar is shown directly, because this runs from the dialog's button
            // handler on the main thread.
            pageProgressbar.setVisibility(View.VISIBLE);
            // The payload sent to "deletePage" is {chkey, pagekey}, taken from the page itself
            // rather than from the intent extras.
            Map<String, Object> map = new HashMap<>();
            map.put("chkey", rapoChannelPage.getChKey());
            map.put("pagekey", rapoChannelPage.getKey());

            mFunctions.getHttpsCallable("deletePage").call(map).addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                @Override
                public void onComplete(@NonNull Task<HttpsCallableResult> task) {
                    // A failed task, a null data map and a status other than "ok" all end with the
                    // same "Delete page error" toast.
                    if (task.isSuccessful()) {
                        HashMap<String, Object> data = (HashMap<String, Object>) task.getResult().getData();
                        if (data != null && data.get("status").toString().equals("ok"))
                        //channel page deleted at server
                        {
                            // The local delete runs on the main thread. The receiver is
                            // unregistered, the toast shown and the screen finished only when the
                            // DAO reports that the row was removed.
                            RapoChannelPageEdit.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (rapoChannelDAO.deleteRapoChannelPageByKey(rapoChannelPage.getKey())) {
                                        pageProgressbar.setVisibility(View.GONE);
                                        if (channelPageReceiver != null) {
                                            // The receiver is removed before finishing, so a
                                            // "channel_page_deleted" broadcast for this same page
                                            // cannot also finish the screen and show a second
                                            // toast.
                                            unregisterReceiver(channelPageReceiver);
                                        }
                                        Toast.makeText(mContext, "Page deleted successfully!!!", Toast.LENGTH_SHORT).show();

                                        finishWithPageDropped();
                                    }
                                }
                            });
                        } else {
                            RapoChannelPageEdit.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    pageProgressbar.setVisibility(View.GONE);
                                    Toast.makeText(mContext, "Delete page error!!!", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    } else {
                        RapoChannelPageEdit.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                pageProgressbar.setVisibility(View.GONE);
                                Toast.makeText(mContext, "Delete page error!!!", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Hands RapoMain the page to drop from the BUSINESS tab (request 2123) and closes the screen.
     */
    private void finishWithPageDropped() {
        Bundle bundle = new Bundle();
        Intent intent = new Intent();
        bundle.putString("channel_fbid", rapoChannelPage.getChKey());
        bundle.putString("page_fbid", rapoChannelPage.getKey());
        bundle.putString("action", "delete");
        intent.putExtras(bundle);
        // RESULT_OK, with channel_fbid, page_fbid and action "delete", is set before finish so the
        // launching activity receives it. Delete and unsubscribe both end here, so the caller
        // cannot tell them apart from the result.
        RapoChannelPageEdit.this.setResult(RESULT_OK, intent);
        finish();
    }

    private void unsubscribeChannelPage() {
        try {
            Map<String, Object> map = new HashMap<>();
            // Both "ekey" and "userkey" carry the logged-in user's key, alongside the page's
            // channel key and page key.
            map.put("ekey", loggedInUserId);
            map.put("chkey", rapoChannelPage.getChKey());
            map.put("pagekey", rapoChannelPage.getKey());
            map.put("userkey", loggedInUserId);

            Log.d("@UserDebug", String.valueOf(map));
            // Channel type 3 uses the "userPageUnsubscribe" function, and every other type uses
            // "agentPageUnsubscribe". The payload is the same for both.
            String cloudFunc = "agentPageUnsubscribe";
            if (rapoChannel.getcType() == 3) {
                cloudFunc = "userPageUnsubscribe";
            }
            Log.d("@Unsubscribe", cloudFunc + "#" + map);
            pageProgressbar.setVisibility(View.VISIBLE);

            mFunctions.getHttpsCallable(cloudFunc).call(map).addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                @Override
                public void onComplete(@NonNull Task<HttpsCallableResult> task) {
                    try {
                        // getResult throws on a failed task. That case goes to the catch below,
                        // which shows the failure toast with the exception message, so it takes no
                        // separate isSuccessful check.
                        HashMap<String, Object> data = (HashMap<String, Object>) task.getResult().getData();
                        Log.d("@PageDelete", String.valueOf(data));
                        // The status check ignores case, so "OK" counts as success here.
                        if (data != null && data.get("status").toString().equalsIgnoreCase("ok")) {
                            // The local page row is removed only after the server confirms. Then
                            // the screen closes through finishWithPageDropped, the same path as a
                            // delete.
                            if (rapoChannelDAO.deleteRapoChannelPageByKey(rapoChannelPage.getKey())) {
                                pageProgressbar.setVisibility(View.GONE);
                                Toast.makeText(mContext, "Page unsubscribed successfully!!!", Toast.LENGTH_SHORT).show();

                                finishWithPageDropped();
                            }

                        } else {
                            pageProgressbar.setVisibility(View.GONE);
                            Toast.makeText(mContext, "Page unsubscribe failed!!!" + task.getException().getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception ex) {
                        // Any exception in this callback, including a failed task, hides the
                        // progress bar and shows the failure toast with the exception's message.
                        pageProgressbar.setVisibility(View.GONE);
                        Toast.makeText(mContext, "Page unsubscribe failed!!!" + ex.getMessage(), Toast.LENGTH_SHORT).show();

                        ex.printStackTrace();
                    }
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
