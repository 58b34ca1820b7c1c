/*
 * Shows one subscribed channel, loaded from the local database by the Firebase id passed in the
 * launching intent. It fills both the large header and the small collapsed header with the logo or
 * two-letter initials, plus the title and description. If the stored row has no domain unique id
 * yet, it hands the channel to AsyncTaskManager to fetch its details from Firebase. While the
 * screen is resumed, a receiver for "io.garronex.channel" broadcasts reloads the channel, applies
 * a new QR code, or closes the screen when this channel is deleted. The toolbar menu button opens
 * a popup whose delete item asks for confirmation, then unsubscribes in the background through
 * FirebaseHelper.
 */
package io.garronex;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.makeramen.roundedimageview.RoundedImageView;

import io.garronex.api.FirebaseHelper;
import io.garronex.dao.ChannelDAO;
import io.garronex.dao.ContactDAO;
import io.garronex.dao.RapoDBHelper;
import io.garronex.dao.UserAccountDAO;
import io.garronex.model.Channel;
import io.garronex.model.ChannelEmailItem;
import io.garronex.model.ChannelURLItem;
import io.garronex.model.Domain;
import io.garronex.model.UserAccount;
import io.garronex.util.AsyncTaskManager;
import io.garronex.util.Helper;
import io.garronex.util.SessionManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Detail screen for a subscribed channel. It shows the logo or initials, title and description,
 * copies channel URLs and emails to the clipboard, and offers unsubscribe from a popup menu. It
 * reacts to "io.garronex.channel" broadcasts while resumed.
 */
public class ChannelSubscriberActivity extends BaseAppCompatActivity {

    private ImageView btnChannelMenu;
    private SharedPreferences mSession;
    private AppBarLayout channelAppbarLayout;
    private Toolbar channelToolbar;
    private NestedScrollView nestedScrollView;
    private LinearLayout channelSteps;
    private ArrayAdapter<Domain> channelURLDomainAdapter;
    private RecyclerView listChannelEmail;
    private RecyclerView listChannelUrl;
    private CardView cardInfo;
    private RelativeLayout panelChannelInfo;
    private ImageView channelPhoto;
    private TextView txtChannelInitDefault;
    private ImageView imgQRCode;
    private EditText txtChannelTitle;
    private EditText txtChannelDesc;
    private TextView txtChannelStatus;
    private RelativeLayout panelChannelInfoSM;
    private TextView channelInitDefaultSM;
    private RoundedImageView imgChannelSM;
    private TextView txtChannelNameSM;
    private StorageReference storageReference;
    private FirebaseStorage storage;
    private UserAccount userAccount;
    private Channel channel;
    private long channelId;
    /**
     * Position matters: copyChannelUrl uses an item's domain number as an index into this list, so
     * entries 0, 1 and 2 must keep the order in which onCreate adds them.
     */
    private List<Domain> channelURLDomainList;
    private Context mContext;
    // Firebase impl
    private DatabaseReference rapoFirebaseRef;
    private RapoDBHelper dbHelper;
    private ChannelDAO channelDAO;
    private ContactDAO contactDAO;
    /**
     * Account key read from the session under "rapoAccountKey"; it is the empty string when
     * nothing is stored, and it selects the UserAccount passed to the unsubscribe call.
     */
    private String loggedInUserId;
    private UserAccountDAO userAccountDAO;
    private FirebaseHelper firebaseHelper;
    /**
     * Firebase id from the intent extras; initUI and the broadcast receiver both use it to re-read
     * the channel from the local database.
     */
    private String channelFBId;
    private String[] colors;
    private boolean isUrlDomainsSelect = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        // The slide transition is set here, before the layout is inflated, so it applies to this
        // activity's entrance.
        this.overridePendingTransition(R.anim.anim_slide_in_left,
                R.anim.anim_slide_out_left);

        setContentView(R.layout.channel_subscriber_activity);
        mSession = new SessionManager(mContext).getSharedPreferences();
        loggedInUserId = mSession.getString("rapoAccountKey", "");
        firebaseHelper = new FirebaseHelper(mContext);
        channelAppbarLayout = findViewById(R.id.channelAppBarLayout);
        channelToolbar = findViewById(R.id.channelToolbar);
        // The toolbar has to be installed as the action bar before getSupportActionBar is called
        // on the next line, otherwise that call returns null.
        setSupportActionBar(channelToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        colors = mContext.getResources().getStringArray(R.array.colors);
        rapoFirebaseRef = FirebaseDatabase.getInstance().getReference();
        storage = FirebaseStorage.getInstance();
        storageReference = storage.getReferenceFromUrl("gs://storage-bucket.example");
        channelURLDomainList = new ArrayList<>();
        // The three share domains are created in a fixed order, giving indexes 0, 1 and 2 for
        // copyChannelUrl.
        Domain DOMAIN = new Domain();
        DOMAIN.setName("https://share-one.example");
        Domain DOMAIN_IO = new Domain();
        DOMAIN_IO.setName("https://share-two.example");
        Domain DOMAIN_US = new Domain();
        DOMAIN_US.setName("https://share-three.example");
        channelURLDomainList.add(DOMAIN);
        channelURLDomainList.add(DOMAIN_IO);
        channelURLDomainList.add(DOMAIN_US);
        // initUI runs last because it relies on channelToolbar, loggedInUserId and the domain
        // list, all of which are set above.
        initUI();
    }

    public void initUI() {
        // Every view lookup, DAO call and header fill sits in one try block; an exception is
        // printed and leaves the rest of the screen unbound.
        try {
            // The menu button is searched inside the toolbar rather than in the whole activity
            // layout.
            btnChannelMenu = channelToolbar.findViewById(R.id.menuChannel);
            imgQRCode = findViewById(R.id.imgQRCode);
            nestedScrollView = findViewById(R.id.panelChannel);
            channelSteps = findViewById(R.id.channelSteps);
            cardInfo = findViewById(R.id.cardChannelInfo);
            panelChannelInfo = findViewById(R.id.panelChannelPageInfo);
            channelPhoto = findViewById(R.id.imgChannelPageLogo);
            txtChannelInitDefault = findViewById(R.id.txtChannelInitDefault);
            txtChannelTitle = findViewById(R.id.txtChannelPageTitle);
            txtChannelDesc = findViewById(R.id.txtChannelPageDesc);
            txtChannelStatus = findViewById(R.id.txtChannelStatus);
            panelChannelInfoSM = findViewById(R.id.panelChannelInfoSM);
            channelInitDefaultSM = findViewById(R.id.channelInitDefaultSM);
            imgChannelSM = findViewById(R.id.imgChannelInfoSm);
            txtChannelNameSM = findViewById(R.id.labelChannelName);
            listChannelUrl = findViewById(R.id.listChannelUrl);
            LinearLayoutManager layoutUrlManager = new LinearLayoutManager(mContext,
                    LinearLayoutManager.VERTICAL, false);
            listChannelUrl.setLayoutManager(layoutUrlManager);
            listChannelEmail = findViewById(R.id.listChannelEmail);
            LinearLayoutManager layoutEmailManager = new LinearLayoutManager(mContext,
                    LinearLayoutManager.VERTICAL, false);
            listChannelEmail.setLayoutManager(layoutEmailManager);
            // The three DAOs are obtained as instances over one shared database helper.
            dbHelper = RapoDBHelper.getRapoDBInstance(mContext);
            contactDAO = ContactDAO.getInstance(dbHelper);
            userAccountDAO = UserAccountDAO.getInstance(dbHelper);
            channelDAO = ChannelDAO.getInstance(dbHelper);
            // The logged-in user's account is loaded here and held for the unsubscribe call in
            // deleteChannel.
            userAccount = userAccountDAO.getUserAccount(loggedInUserId);
            Bundle extras = getIntent().getExtras();

            // Without extras, or when no stored channel matches the id, the channel field stays
            // null and the header is left unfilled, but the menu listener below is still attached.
            if (extras != null) {
                channelFBId = extras.getString("channelFBId");
                channel = channelDAO.getChannelByFBId(channelFBId);
                if (null != channel) {
                    channelId = channel.getId();
                    setTitle("Channel details");
                    // Initials are written to both headers even when a logo exists, so the text
                    // views already hold a value if they are shown again later.
                    txtChannelInitDefault.setText(Helper.getFirstTwoChars(channel.getTitle()));
                    channelInitDefaultSM.setText(Helper.getFirstTwoChars(channel.getTitle()));
                    // A stored logo bitmap switches both headers to image mode; without one, both
                    // show the initials and hide the image views.
                    if (channel.getChannelLogo() != null) {
                        txtChannelInitDefault.setVisibility(View.GONE);
                        channelPhoto.setVisibility(View.VISIBLE);
                        channelPhoto.setImageBitmap(channel.getChannelLogo());
                        channelInitDefaultSM.setVisibility(View.GONE);
                        imgChannelSM.setVisibility(View.VISIBLE);
                        imgChannelSM.setImageBitmap(channel.getChannelLogo());
                    } else {
                        txtChannelInitDefault.setVisibility(View.VISIBLE);
                        channelPhoto.setVisibility(View.GONE);
                        channelInitDefaultSM.setVisibility(View.VISIBLE);
                        imgChannelSM.setVisibility(View.GONE);
                    }
                    txtChannelNameSM.setText(channel.getTitle());
                    txtChannelTitle.setText(channel.getTitle());
                    txtChannelDesc.setText(channel.getDesc());
                    // A null domain unique id means the channel's URL details are not stored yet.
                    // The fetch is given the DAO and the channel so that the stored row can be
                    // updated.
                    if (null == channel.getDomainUniqueId()) {
                        Log.d("@ChannelActivity", "Loading subscribed channel url details!!!");
                        AsyncTaskManager.getNUpdateChannelDetailsFromFB(mContext, channelDAO, channel, channel.getFbId());
                    }
                }
            }

            btnChannelMenu.setOnClickListener(new ChannelMenuClickHandler());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void copyChannelUrl(ChannelURLItem item) {
        // The URL is the domain name at index item.getDomain() plus "/" and the unique name. For
        // example, domain 1 with unique name "team" gives the second list entry followed by
        // "/team". An index outside 0 to 2 makes get throw IndexOutOfBoundsException.
        String urlToCopy = channelURLDomainList.get(item.getDomain()).getName() + "/" + item.getUniqueName();
        Log.d("@ChannelURL", "#" + urlToCopy);
        ClipboardManager clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
        // "channel_url" is only the clip's label; the text placed on the clipboard is the
        // assembled URL.
        ClipData clip = ClipData.newPlainText("channel_url", urlToCopy );
        clipboard.setPrimaryClip(clip);
        Toast.makeText(mContext, "URL Copied!!!", Toast.LENGTH_SHORT).show();
    }

    public void copyChannelEmail(ChannelEmailItem item) {
        ClipboardManager clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
        // The email is copied as plain text under the label "channel_email", with no formatting.
        ClipData clip = ClipData.newPlainText("channel_email", item.getEmail());
        clipboard.setPrimaryClip(clip);
        Toast.makeText(mContext, "Email Copied!!!", Toast.LENGTH_SHORT).show();
    }

    public void shareChannelUrl(ChannelURLItem item) {

    }

    public void shareChannelEmail(ChannelEmailItem item) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The home id comes from the up arrow enabled in onCreate and is mapped to back
        // navigation. The item is still passed on to super.
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Listens only between onResume and onPause. The "receiver" extra, compared
     * case-insensitively, picks one of three actions.
     */
    private BroadcastReceiver channelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            try {
                Log.d("@ChannelActivity", "Type:" + bundle.getString("receiver"));
                if (bundle != null && bundle.getString("receiver").equalsIgnoreCase("ch_data_update")) {
                    // ch_data_update replaces the in-memory channel with the fresh database row;
                    // the header views are not redrawn here.
                    channel = channelDAO.getChannelByFBId(channelFBId);
                } else if (bundle != null && bundle.getString("receiver").equalsIgnoreCase("ch_qr_code")) {
                    // ch_qr_code re-reads the row and copies only the QR bitmap and its URL into
                    // the current channel, keeping the held object in line with the image shown.
                    Channel channelImg = channelDAO.getChannelByFBId(channelFBId);
                    if (channelImg != null && channelImg.getQrCode() != null) {
                        imgQRCode.setImageBitmap(channelImg.getQrCode());
                        channel.setQrCode(channelImg.getQrCode());
                        channel.setQrCodeUrl(channelImg.getQrCodeUrl());
                    }
                } else if (bundle != null && bundle.getString("receiver").equalsIgnoreCase("ch_delete")) {
                    // ch_delete carries a nested "data" bundle; the screen finishes only when its
                    // channelFBId matches the current channel's Firebase id, ignoring case.
                    Bundle channelBundle = bundle.getBundle("data");
                    if (channelBundle != null) {
                        String channelFBId = channelBundle.getString("channelFBId");
                        if (channelFBId.equalsIgnoreCase(channel.getFbId())) {
                            finish();
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception while handling a broadcast is printed instead of propagating out
                // of onReceive.
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from inside this app.
        ContextCompat.registerReceiver(this, channelReceiver, new IntentFilter("io.garronex.channel"), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // This must stay paired with the registration in onResume, because unregistering a
        // receiver that is not registered throws IllegalArgumentException.
        unregisterReceiver(channelReceiver);
    }

    /**
     * Shows a Yes/No confirmation first. Only Yes starts the background unsubscribe, and No just
     * closes the dialog.
     */
    public void deleteChannel(final Channel channelToDelete) {
        try {
            AlertDialog unSubscribeAlert = null;
            // The progress dialog is built up front so that the background task can show it and
            // the Firebase helper can receive it.
            final ProgressDialog progressDialog = new ProgressDialog(mContext);
            progressDialog.setTitle("Un-Subscribe channel");
            progressDialog.setMessage("Un-Subscribe channel"+ " in progress...");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

            unSubscribeAlert = new AlertDialog.Builder(mContext)
                    .setTitle("Un-Subscribe channel")
                    .setMessage("Are you sure, you want to un-subscribe this channel?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The AsyncTask moves the Firebase call off the main thread, while
                            // onPreExecute shows the spinner on the main thread beforehand.
                            new AsyncTask<Void, Void, Void>() {
                                @Override
                                protected void onPreExecute() {
                                    super.onPreExecute();
                                    progressDialog.show();
                                }

                                @Override
                                protected Void doInBackground(Void... voids) {
                                    try {
                                        // Only subscribed channels (type 3) are removed here
                                        if (channelToDelete.getcType() == 3) {
                                            // Invokes core functionality of firebase deletion
                                            firebaseHelper.deleteUserChannel(channelToDelete, userAccount, rapoFirebaseRef, loggedInUserId,
                                                    progressDialog, mContext);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        // doInBackground runs off the main thread, so dismissing
                                        // the dialog after a failure is posted back to the UI
                                        // thread.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                progressDialog.dismiss();
                                            }
                                        });
                                    }

                                    return null;
                                }
                            }.execute();
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create();

            // The anonymous listener can capture only effectively final locals, and
            // unSubscribeAlert was first set to null and then reassigned, so a final copy is
            // taken.
            final AlertDialog finalUnSubscribeAlert = unSubscribeAlert;
            unSubscribeAlert.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    // getButton returns the dialog's buttons only after the dialog has been shown,
                    // so their colours are set from the show listener.
                    finalUnSubscribeAlert.getButton(AlertDialog.BUTTON_NEGATIVE)
                            .setTextColor(ContextCompat.getColor(mContext, R.color.primaryColor));
                    finalUnSubscribeAlert.getButton(AlertDialog.BUTTON_POSITIVE)
                            .setTextColor(ContextCompat.getColor(mContext, R.color.primaryColor));
                }
            });
            unSubscribeAlert.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private PopupMenu popupMenu;

    /**
     * A new popup is inflated from menu_user_channel on every tap and anchored to the tapped view;
     * the field keeps the latest one.
     */
    public class ChannelMenuClickHandler implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            popupMenu = new PopupMenu(mContext, view);
            popupMenu.getMenuInflater().inflate(R.menu.menu_user_channel, popupMenu.getMenu());
            popupMenu.setOnMenuItemClickListener(new ChannelMenuItemClickHandler());
            popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
                @Override
                public void onDismiss(PopupMenu menu) {

                }
            });
            popupMenu.show();
        }
    }

    /**
     * Of the menu items, only action_channel_delete has an action, passing the currently held
     * channel to deleteChannel.
     */
    public class ChannelMenuItemClickHandler implements PopupMenu.OnMenuItemClickListener {

        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            switch (menuItem.getItemId()) {
                case R.id.action_channel_delete:
                    deleteChannel(channel);
                    break;
            }
            // Returns false for every item, including the delete item after it has been handled.
            return false;
        }
    }
}
