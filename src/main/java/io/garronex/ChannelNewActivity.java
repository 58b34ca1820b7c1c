/*
 * Shows one stored channel's settings and lets the user edit them, picking the channel by the
 * "channelFBId" extra. onCreate reads the session, then initUI binds the views, initActions
 * attaches the listeners and initUIData loads the channel and fills the screen, always in that
 * order. Title, description and unique-name edits wait on short timers before they reach
 * FirebaseHelper or a callable Cloud Function. Domain assignment, unassignment, default choice,
 * deletion and unsubscription go through named callable functions and change local state only when
 * the result's "status" is "ok". A Firestore snapshot listener and a broadcast receiver feed
 * remote changes back into the shared channel object and the domain lists.
 */
package io.garronex;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.FirebaseFunctionsException;
import com.google.firebase.functions.HttpsCallableResult;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import io.garronex.adapter.RapoChannelDomainsAdapter;
import io.garronex.api.FirebaseHelper;
import io.garronex.custom.ChannelIconView;
import io.garronex.dao.ChannelDAO;
import io.garronex.dao.ContactDAO;
import io.garronex.dao.RapoDBHelper;
import io.garronex.dao.UserAccountDAO;
import io.garronex.model.Channel;
import io.garronex.model.ChannelPage;
import io.garronex.model.Domain;
import io.garronex.model.RapoChannel;
import io.garronex.model.UserAccount;
import io.garronex.receiver.RapoDownloadChannelsReceiver;
import io.garronex.service.RapoDownloadChannelsService;
import io.garronex.util.Helper;
import io.garronex.util.NetworkUtil;
import io.garronex.util.SessionManager;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;

import javax.annotation.Nullable;

/**
 * Implements the domain adapter's callback, so rows in listChannelDomains call back into
 * unAssignDomain and makeItDefaultDomain on this activity; the other three callback methods have
 * empty bodies here.
 */
public class ChannelNewActivity extends BaseAppCompatActivity implements RapoChannelDomainsAdapter.DomainCallback {
    /**
     * Created in initUIData only when still null; onBackPressed and onDestroy test it before they
     * remove channelListener.
     */
    private FirebaseFirestore firebaseFirestore;
    /**
     * Client for every callable function used on this screen; it is assigned in initUIData, which
     * initUI calls after initActions, so listeners that use it work only once initUIData has got
     * past that line.
     */
    private FirebaseFunctions mFunctions;
    private Context mContext;
    private RecyclerView listChannelDomains;
    private Switch switchAssignNewDomain;
    private TextView labelAssignChannelName;
    /**
     * listAssignAvailDomains shows either availDefaultDomains or availCustomDomains, as
     * switchAssignNewDomain decides; the two URL spinners both index into channelURLDomainList.
     */
    private Spinner listAssignAvailDomains, listChannelDomainsUniqueName, listChannelDomainsUniqueID;
    private Button btnAssignDomain, btnCancelChannelPage, btnCreateChannelPage;
    private LinearLayout panelAssignDomainDot, panelNavBar, channelSteps;
    private ImageView btnNavHome, imgChannelUniqueNameComplete, imgChannelUniqueNameSave, btnChannelGoBack, stepInfoArrow,
    imgChannelDomainsStepArrow, imgCallList, btnCopyChannelUniqueNameUrl, btnShareChannelUniqueNameUrl, btnCopyChannelURLUniqueID, btnShareChannelURLUniqueID, btnEditChannelPhoto, imgChannelOwner;
    private ImageView btnEditChannelPagePhoto, btnChannelMenu, btnReloadChannelURLUniqueID, imgClosePageNewPopup, imgPageUniqueNameComplete, imgSupportStatus;
    private TextView labelCallChannelTitle, txtChannelUrlUniqueName, actionBarChannelTitle, channelInitDefaultSM,
    txtChannelInitDefault, txtChannelNameSM, labelNoDomains, txtChannelURLUniqueID, labelNoInternet, labelChannelOwner,
    labelChannelDomainsCount, labelChannelPageUniqueName;
    private ProgressBar progressChannelUnique, progressChannelPageUnique;
    private RelativeLayout panelChannelDataLoading, panelChannelInfo,  panelChannelDomains, panelChannelInfoSM;
    private CardView cardInfo,  cardChannelDomains;
    private ArrayAdapter<Domain> availableAssignDefaultDomains, availableAssignCustomDomains, channelURLDomainUniqueNameAdapter,
    channelURLDomainUniqueIdAdapter;
    private RapoChannelDomainsAdapter rapoChannelDomainsAdapter;
    /**
     * The channel on screen, loaded by Firebase id in initUIData and replaced by a fresh local
     * copy on a "ch_data_update" broadcast; it stays null when the extras name no stored channel,
     * and the menu handler then returns early.
     */
    private Channel channel;
    private ChannelDAO channelDAO;
    /**
     * Touched only by the photo upload when imgUploadFor is "page"; the upload creates it on
     * demand and keeps the uploaded logo URL and bitmap on it.
     */
    private ChannelPage channelPage;
    private RapoDBHelper dbHelper;
    private UserAccountDAO userAccountDAO;
    private ContactDAO contactDAO;
    private UserAccount userAccount;
    private Toolbar channelToolbar;
    /**
     * Wait timers for the title and description fields; each qualifying keystroke cancels the
     * pending timer and starts a new one, so only the last edit within 4 seconds triggers a save.
     */
    private Timer titleTimer, descTimer;
    private FirebaseHelper firebaseHelper;
    private EditText txtChannelUniqueName, txtChannelTitle, txtChannelDesc, txtChannelPageTitle, txtChannelPageUniqueName, txtChannelPageDesc;
    /**
     * Set by the touch listeners. The setText calls in initUIData run before any touch, so they do
     * not start a save or a uniqueness check; the two flags left without an initializer default to
     * false.
     */
    private boolean isChannelTitleTouched = false, isChannelDescTouched, isChannelUniqueTouched;
    private ChannelIconView imgChannelInfoSm, imgChannelPageLogo;
    public EditText lastEditView = null;
    private TextView txtChannelPageInitLetter;
    /**
     * action is handed back to the caller by closeActivity and becomes "delete" after a successful
     * deletion; imgUploadFor is set to "channel" by the photo dialog and tells onActivityResult
     * which logo views and storage name to use.
     */
    private String loggedInUserId, action, imgUploadFor;
    /**
     * Shared progress dialog used by showProgressDialog and hideProgressDialog; onStop dismisses
     * it and sets it to null, after which both helpers do nothing.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Root reference of the Firebase Realtime Database; the channel logo URL is written below it
     * under rapo_channels/<creator>/<channel id>/logo.
     */
    private DatabaseReference rapoFirebaseRef;
    private FirebaseStorage storage;
    private StorageReference storageReference;
    private String[] colors;
    private SharedPreferences mSession;
    private long channelId;
    /**
     * Set when checkChannelUniqueName writes a suggested name into the field. When the text change
     * from that write reaches its timer, the flag is cleared and the check is skipped, so the
     * suggestion is not checked a second time.
     */
    private boolean isRecommendedWord = false;
    /**
     * Holds the pending uniqueness-check timer in its single slot; afterTextChanged cancels the
     * timer in the slot and stores a new one on each non-empty edit.
     */
    private Timer[] channelUniqueNameTimer = new Timer[1];
    /**
     * Firestore snapshot registration for the channel document; initChannelListener registers only
     * when this is null, and onBackPressed removes it and sets it back to null.
     */
    private ListenerRegistration channelListener;
    /**
     * channelURLDomainList is the fixed host list built in initUIData. availDefaultDomains holds
     * the session's static domains minus those the channel already has, and availCustomDomains is
     * reloaded from the DAO by updateDomainSelection.
     */
    private List<Domain> channelURLDomainList, availDefaultDomains = new ArrayList<>(), availCustomDomains = new ArrayList<>();
    private NestedScrollView nestedScrollView;
    private String emailPattern = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
    /**
     * While true, onChannelStepClickHandler ignores step taps.
     */
    public boolean isPopupOpened = false;
    private PopupMenu popupMenu;
    private AlertDialog newPageDialog;

    /**
     * Items of the photo dialog. The click handler compares the chosen item's text with these
     * literals, so renaming an item here also means changing the matching equals check.
     */
    private final CharSequence[] photoOptions = {
            "Take Photo",
            "Choose from Gallery",
            "Cancel",
    };

    private String channelFBId, agentPhotoPath;
    /**
     * Set to true just before a timed save runs and cleared only when the local update reports a
     * positive row count.
     */
    private boolean isInfoUpdated = false;
    /**
     * Wait in milliseconds before a title or description save; each new qualifying edit restarts
     * it.
     */
    private long _4SecTimer= 4000;
    private boolean isPageUniqueTestDone = false;

    /**
     * Reads the account key and the static domain list from the session before initUI runs,
     * because initUI ends in initUIData, which uses both.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.channel_activity);
        mContext= this;
        mSession = new SessionManager(getApplicationContext()).getSharedPreferences();
        // An empty string when no account key is stored; initUIData still passes it to
        // userAccountDAO.getUserAccount, and the unsubscribe calls send it as ekey and userkey.
        loggedInUserId= mSession.getString("rapoAccountKey", "");
        firebaseHelper= new FirebaseHelper(mContext);
        channelToolbar= (Toolbar) findViewById(R.id.channelToolbar);
        setSupportActionBar(channelToolbar);

        colors= mContext.getResources().getStringArray(R.array.colors);
        mProgressDialog= new ProgressDialog(this);

        Log.d("@DomainDebug", "#"+ mSession.getString("static_domains_data", ""));
        // Splits the session value on commas; a missing or empty value yields no tokens and leaves
        // availDefaultDomains empty. The contains check relies on Domain.equals to drop repeats,
        // so "a,b,a" yields two entries when equal names compare equal.
        StringTokenizer staticDomains= new StringTokenizer(mSession.getString("static_domains_data", ""), ",");
        while (staticDomains.hasMoreTokens()) {
            Domain domain= new Domain();
            domain.setName(staticDomains.nextToken());
            if(!availDefaultDomains.contains(domain)) {
                availDefaultDomains.add(domain);
            }
        }
        initUI();
    }


    /**
     * Binds every view field, gives the domain RecyclerView a vertical layout manager, then calls
     * initActions before initUIData. The listeners therefore exist when initUIData fills the
     * fields, and the touched flags keep those fills from starting saves or checks.
     */
    public void initUI() {
        labelNoInternet= (TextView) findViewById(R.id.labelNoInternet);
        btnChannelGoBack= (ImageView) findViewById(R.id.btnChannelGoBack);
        panelChannelDataLoading= (RelativeLayout) findViewById(R.id.panelChannelDataLoading);
        actionBarChannelTitle= (TextView) findViewById(R.id.actionBarChannelTitle);
        // The menu button is looked up inside the toolbar, not the activity layout.
        btnChannelMenu= (ImageView) channelToolbar.findViewById(R.id.menuChannel);
        nestedScrollView= (NestedScrollView) findViewById(R.id.panelChannel);
        btnNavHome= (ImageView) findViewById(R.id.btnNavHome);
        panelNavBar= (LinearLayout) findViewById(R.id.panelNavBar);
        channelSteps= (LinearLayout) findViewById(R.id.channelSteps);
        cardInfo= (CardView) findViewById(R.id.cardChannelInfo);
        panelChannelInfo= (RelativeLayout) findViewById(R.id.panelChannelInfo);
        stepInfoArrow= (ImageView) findViewById(R.id.imgChannelPageInfoStepArrow);
        labelCallChannelTitle= (TextView) findViewById(R.id.labelCallChannelTitle);
        imgChannelPageLogo= (ChannelIconView) findViewById(R.id.imgChannelPageLogo);
        txtChannelInitDefault= (TextView) findViewById(R.id.txtChannelInitDefault);
        // This field is bound to the view with id btnEditChannelPagePhoto.
        btnEditChannelPhoto= (ImageView) findViewById(R.id.btnEditChannelPagePhoto);
        txtChannelTitle= (EditText) findViewById(R.id.txtChannelTitle);
        txtChannelDesc= (EditText) findViewById(R.id.txtChannelDesc);
        panelChannelInfoSM= (RelativeLayout) findViewById(R.id.panelChannelInfoSM);
        channelInitDefaultSM= (TextView) findViewById(R.id.channelInitDefaultSM);
        imgChannelInfoSm= (ChannelIconView) findViewById(R.id.imgChannelInfoSm);
        txtChannelNameSM= (TextView) findViewById(R.id.labelChannelName);
        listChannelDomainsUniqueName= (Spinner) findViewById(R.id.listChannelDomainsUniqueName);
        txtChannelUrlUniqueName= (TextView) findViewById(R.id.txtChannelUrlUniqueName);
        btnCopyChannelUniqueNameUrl= (ImageView) findViewById(R.id.btnCopyChannelUniqueNameUrl);
        btnShareChannelUniqueNameUrl= (ImageView) findViewById(R.id.btnShareChannelUniqueNameUrl);
        listChannelDomainsUniqueID= (Spinner) findViewById(R.id.listChannelDomainsUniqueID);
        txtChannelURLUniqueID= (TextView) findViewById(R.id.txtChannelURLUniqueID);
        btnReloadChannelURLUniqueID= (ImageView) findViewById(R.id.btnReloadChannelURLUniqueID);
        btnCopyChannelURLUniqueID= (ImageView) findViewById(R.id.btnCopyChannelURLUniqueID);
        btnShareChannelURLUniqueID= (ImageView) findViewById(R.id.btnShareChannelURLUniqueID);
        imgCallList= (ImageView) findViewById(R.id.imgCallList);
        imgChannelOwner= (ImageView) findViewById(R.id.imgChannelOwner);
        labelChannelOwner= (TextView) findViewById(R.id.labelChannelOwner);
        cardChannelDomains= (CardView) findViewById(R.id.cardChannelDomains);
        labelChannelDomainsCount= (TextView) findViewById(R.id.labelChannelDomainsCount);
        imgChannelDomainsStepArrow= (ImageView) findViewById(R.id.imgChannelDomainsStepArrow);
        panelChannelDomains= (RelativeLayout) findViewById(R.id.panelChannelDomains);
        txtChannelUniqueName= (EditText) findViewById(R.id.txtChannelUniqueName);
        progressChannelUnique= (ProgressBar) findViewById(R.id.progressChannelUnique);
        imgChannelUniqueNameComplete= (ImageView) findViewById(R.id.imgChannelUniqueNameComplete);
        imgChannelUniqueNameSave= (ImageView) findViewById(R.id.imgChannelUniqueNameSave);
        listChannelDomains= (RecyclerView) findViewById(R.id.listChannelDomains);

        // The RecyclerView needs its layout manager before showChannelDomains sets an adapter, or
        // it shows no rows.
        LinearLayoutManager channelDomainsLayoutManager
                = new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false);
        listChannelDomains.setLayoutManager(channelDomainsLayoutManager);

        switchAssignNewDomain= (Switch) findViewById(R.id.switchAssignNewDomain);
        labelAssignChannelName= (TextView) findViewById(R.id.labelAssignChannelName);
        panelAssignDomainDot= (LinearLayout) findViewById(R.id.panelAssignDomainDot);
        listAssignAvailDomains= (Spinner) findViewById(R.id.listAssignAvailDomains);
        btnAssignDomain= (Button) findViewById(R.id.btnAssignDomain);
        labelNoDomains= (TextView) findViewById(R.id.labelNoDomains);

        initActions();
        initUIData();
    }

    /**
     * Removes the Firestore listener and sets the field to null before leaving, so onDestroy later
     * finds nothing to remove. Any exception is only logged, and the back navigation still
     * happens.
     */
    @Override
    public void onBackPressed() {
            try {
                if (firebaseFirestore != null && channelListener != null) {
                    channelListener.remove();
                    channelListener = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.onBackPressed();
    }


    /**
     * Attaches every click, touch, text and switch listener; it runs before initUIData, so the
     * handlers that read channel or mFunctions rely on initUIData having set them before the first
     * user action.
     */
    public void initActions() {
        btnChannelGoBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        imgCallList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap shows a new call-queue dialog fragment under the tag "call_list".
                FragmentManager fragmentManager= getSupportFragmentManager();
                RapoCallQueueDialogFragment callQueueDialogFragment= new RapoCallQueueDialogFragment();
                fragmentManager.findFragmentByTag("call_list");
                callQueueDialogFragment.show(fragmentManager, "call_list");
            }
        });

        // Returning false leaves the touch to the EditText as usual; the listener only records
        // that the user has touched the field.
        txtChannelTitle.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                isChannelTitleTouched= true;
                return false;
            }
        });

        txtChannelTitle.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Saves only after a touch and only for titles longer than 3 characters, so "abcd"
                // schedules a save while "abc" does not. A short title also leaves a pending timer
                // in place: typing "abcd" and then deleting to "abc" within 4 seconds still saves
                // "abc", since updateChannelInfo reads the field when the timer fires.
                if (isChannelTitleTouched) {
                    if (s != null && s.length() > 3) {
                        if (titleTimer != null) {
                            titleTimer.cancel();
                        }
                        titleTimer= new Timer();
                        // java.util.Timer runs its task on its own thread, so the save is posted
                        // back with runOnUiThread, because updateChannelInfo reads views and shows
                        // a dialog.
                        titleTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        isInfoUpdated = true;
                                        // The label only changes the progress and toast text;
                                        // updateChannelInfo always sends the current title and
                                        // description together.
                                        updateChannelInfo("title");
                                    }
                                });
                            }
                        }, _4SecTimer);
                    }
                }
            }
        });

        txtChannelDesc.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                isChannelDescTouched= true;
                return false;
            }
        });

        txtChannelDesc.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Unlike the title, a description of any length, empty included, schedules a save
                // once the field has been touched.
                if (isChannelDescTouched) {
                    if (s != null) {
                        if (descTimer != null) {
                            descTimer.cancel();
                        }
                        descTimer= new Timer();
                        descTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        isInfoUpdated = true;
                                        updateChannelInfo("Description");
                                    }
                                });
                            }
                        }, _4SecTimer);
                    }
                }
            }
        });

        btnEditChannelPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Builds the three-item photo dialog. Both photo choices set imgUploadFor to
                // "channel", so onActivityResult treats the result as the channel logo.
                AlertDialog.Builder photoDialog = new AlertDialog.Builder(mContext);
                photoDialog.setTitle("Add Photo");
                photoDialog.setItems(photoOptions, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int option) {
                        imgUploadFor = "channel";
                        if (photoOptions[option].equals("Take Photo")) {
                            // From API 23 the camera permission is checked first; below that there
                            // are no runtime permissions and the capture intent starts at once.
                            if (Build.VERSION.SDK_INT >= 23) {
                                List<String> permissionsNeeded = new ArrayList<>();
                                List<String> permissionsList = new ArrayList<>();
                                // addRequiredPermission puts CAMERA into permissionsNeeded when it
                                // is not granted and returns false when no rationale should be
                                // shown; a false result adds the label "Camera" for the
                                // explanation message.
                                if (!addRequiredPermission(permissionsNeeded, Manifest.permission.CAMERA))
                                    permissionsList.add("Camera");
                                // With the permission missing and a label present, an OK/Cancel
                                // dialog is shown and OK requests it; without a label it is
                                // requested straight away. Request code 8888 comes back to
                                // onRequestPermissionsResult, which starts the camera on a grant.
                                if (permissionsNeeded.size() > 0) {
                                    if (permissionsList.size() > 0) {
                                        // Joins the labels with ", "; with the single label here
                                        // the loop does not run, which gives "You have to grant
                                        // access to Camera".
                                        String message = "You have to grant access to " + permissionsList.get(0);
                                        for (int i = 1; i < permissionsList.size(); i++)
                                            message = message + ", " + permissionsList.get(i);
                                        showMessageOKCancel(message,
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        if (Build.VERSION.SDK_INT >= 23) {
                                                            requestPermissions(permissionsNeeded.toArray(new String[permissionsNeeded.size()]), 8888);
                                                        }
                                                    }
                                                });
                                        return;
                                    }
                                    if (Build.VERSION.SDK_INT >= 23) {
                                        requestPermissions(permissionsNeeded.toArray(new String[permissionsNeeded.size()]), 8888);
                                    }
                                    return;
                                } else
                                if (permissionsNeeded.size() == 0 && permissionsList.size() == 0) {
                                    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                    // resolveActivity returns null when no installed app handles
                                    // image capture, and then nothing starts; request code 999 is
                                    // read in onActivityResult for the thumbnail bitmap in the
                                    // "data" extra.
                                    if (cameraIntent.resolveActivity(getPackageManager()) != null) {
                                        startActivityForResult(cameraIntent, 999);
                                    }
                                }
                            } else {
                                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                if (cameraIntent.resolveActivity(getPackageManager()) != null) {
                                    startActivityForResult(cameraIntent, 999);
                                }
                            }
                        } else if (photoOptions[option].equals("Choose from Gallery")) {
                            if (Build.VERSION.SDK_INT >= 23) {
                                List<String> permissionsNeeded = new ArrayList<>();
                                List<String> permissionsList = new ArrayList<>();
                                // The gallery choice checks WRITE_EXTERNAL_STORAGE with the same
                                // steps as the camera, using request code 8889, whose grant opens
                                // the picker in onRequestPermissionsResult.
                                if (!addRequiredPermission(permissionsNeeded, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                                    permissionsList.add("Storage");
                                if (permissionsNeeded.size() > 0) {
                                    if (permissionsList.size() > 0) {
                                        String message = "You have to grant access to " + permissionsList.get(0);
                                        for (int i = 1; i < permissionsList.size(); i++)
                                            message = message + ", " + permissionsList.get(i);
                                        showMessageOKCancel(message,
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        if (Build.VERSION.SDK_INT >= 23) {
                                                            requestPermissions(permissionsNeeded.toArray(new String[permissionsNeeded.size()]), 8889);
                                                        }
                                                    }
                                                });
                                        return;
                                    }
                                    if (Build.VERSION.SDK_INT >= 23) {
                                        requestPermissions(permissionsNeeded.toArray(new String[permissionsNeeded.size()]), 8889);
                                    }
                                    return;
                                } else
                                if (permissionsNeeded.size() == 0 && permissionsList.size() == 0) {
                                    Intent pickPhoto = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                    pickPhoto.setType("image/*");
                                    startActivityForResult(Intent.createChooser(pickPhoto, "Select File"),777);
                                }
                            } else {
                                Intent pickPhoto = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                pickPhoto.setType("image/*");
                                startActivityForResult(Intent.createChooser(pickPhoto, "Select File"),777);
                            }
                        } else if (photoOptions[option].equals("Cancel")) {
                            dialog.dismiss();
                        }
                    }
                });
                photoDialog.show();
            }
        });


        // Copy and share both take a type: 1 builds the URL from the unique-id spinner and the
        // domain unique id, 2 from the unique-name spinner and the domain URI.
        btnCopyChannelURLUniqueID.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                copyChannelUrl(1);
            }
        });

        btnCopyChannelUniqueNameUrl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                copyChannelUrl(2);
            }
        });

        btnShareChannelUniqueNameUrl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareChannelUrl(2);
            }
        });

        btnShareChannelURLUniqueID.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareChannelUrl(1);
            }
        });

        // Records a user touch so that later setText calls by updateDomainSelection can start a
        // uniqueness check, while those made before any touch cannot.
        txtChannelUniqueName.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                isChannelUniqueTouched= true;
                return false;
            }
        });

        txtChannelUniqueName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only edits after a touch act. A non-empty text restarts the 2-second timer;
                // clearing the field hides the save icon, the status icon and the progress bar at
                // once.
                if (isChannelUniqueTouched) {
                    if (s.toString().length() > 0) {
                        if (channelUniqueNameTimer[0] != null) {
                            channelUniqueNameTimer[0].cancel();
                        }
                        channelUniqueNameTimer[0] = new Timer();
                        // s is the field's live Editable, so when the timer fires the check
                        // lowercases whatever the field holds at that moment; typing "MyShop" and
                        // pausing checks "myshop".
                        channelUniqueNameTimer[0].schedule(new TimerTask() {
                            @Override
                            public void run() {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // A server suggestion written into the field reaches here
                                        // with the flag set; the flag is cleared and the check
                                        // skipped, so the suggested name is not sent again.
                                        if (!isRecommendedWord) {
                                            checkChannelUniqueName(s.toString().toLowerCase());
                                        } else {
                                            isRecommendedWord = false;
                                        }
                                    }
                                });
                            }
                        }, 2000);
                    } else {
                        imgChannelUniqueNameSave.setVisibility(View.GONE);
                        imgChannelUniqueNameComplete.setVisibility(View.GONE);
                        progressChannelUnique.setVisibility(View.GONE);
                    }
                }
            }
        });

        // Stores the field's current text on the channel as its unique id and rebuilds the domain
        // rows, so they show the new id straight away.
        imgChannelUniqueNameSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                channel.setDomainUniqueId(txtChannelUniqueName.getText().toString());
                showChannelDomains();
            }
        });

        // Checked shows the custom domains and hides the dot panel, unchecked shows the default
        // domains. Each toggle builds a new adapter over the same list, and an empty list swaps
        // the spinner for labelNoDomains.
        switchAssignNewDomain.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    panelAssignDomainDot.setVisibility(View.GONE);
                    availableAssignCustomDomains = new ArrayAdapter<Domain>(mContext, R.layout.spinner_textview, availCustomDomains);
                    listAssignAvailDomains.setAdapter(availableAssignCustomDomains);
                    if (availCustomDomains.size() == 0) {
                        labelNoDomains.setVisibility(View.VISIBLE);
                        listAssignAvailDomains.setVisibility(View.GONE);
                    } else {
                        labelNoDomains.setVisibility(View.GONE);
                        listAssignAvailDomains.setVisibility(View.VISIBLE);
                    }
                } else {
                    panelAssignDomainDot.setVisibility(View.VISIBLE);
                    availableAssignDefaultDomains = new ArrayAdapter<Domain>(mContext, R.layout.spinner_textview, availDefaultDomains);
                    listAssignAvailDomains.setAdapter(availableAssignDefaultDomains);
                    if (availDefaultDomains.size() == 0) {
                        labelNoDomains.setVisibility(View.VISIBLE);
                        listAssignAvailDomains.setVisibility(View.GONE);
                    } else {
                        labelNoDomains.setVisibility(View.GONE);
                        listAssignAvailDomains.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        btnAssignDomain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // domainType is 1 for a custom domain and 0 for a default one. A custom domain is
                // sent as domainkey by its Firebase id, a default one by its toString text, with
                // the channel's Firebase id as chkey.
                try {
                    int selectedPos, domainType;
                    domainType= switchAssignNewDomain.isChecked() ? 1 : 0;
                    Map<String, Object> assignDomainParamMap= new HashMap<>();
                    assignDomainParamMap.put("type", domainType);
                    assignDomainParamMap.put("chkey", channel.getFbId());
                    if (switchAssignNewDomain.isChecked()) {
                        // getSelectedItemPosition returns -1 when nothing is selected, as with an
                        // empty list; get(-1) then throws, and the catch at the end shows the
                        // error toast.
                        selectedPos= listAssignAvailDomains.getSelectedItemPosition();
                        assignDomainParamMap.put("domainkey", availCustomDomains.get(selectedPos).getFbId());
                    } else {
                        selectedPos= listAssignAvailDomains.getSelectedItemPosition();
                        assignDomainParamMap.put("domainkey", availDefaultDomains.get(selectedPos).toString());
                    }

                    // The selected domain and type are captured at tap time. The success callback
                    // therefore removes that domain from the list that was shown when the request
                    // was sent, even if the switch is toggled meanwhile.
                    Domain finalDomain= domainType == 1 ? availCustomDomains.get(selectedPos) : availDefaultDomains.get(selectedPos);
                    // type carries domainType into the completion callback.
                    int type= domainType;
                    Log.d("@DomainDebug", "#" + assignDomainParamMap);
                    // The button is greyed and disabled while the call runs, so a second tap
                    // cannot send the same request again; each of the three outcome branches below
                    // restores bg_btn2 and enables it again.
                    btnAssignDomain.setBackgroundResource(R.drawable.bg_btn6);
                    btnAssignDomain.setEnabled(false);
                    mFunctions.getHttpsCallable("assignDomain")
                            .call(assignDomainParamMap)
                            .addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                                @Override
                                public void onComplete(@NonNull Task<HttpsCallableResult> task) {
                                    if (task.isSuccessful()) {
                                        HashMap<String, Object> result = (HashMap<String, Object>) task.getResult().getData();
                                        if (result != null && result.get("status").toString().equals("ok")) {
                                            // Type 0 updates the default list and its adapter,
                                            // type 1 the custom ones; when the last entry is
                                            // removed, the spinner is hidden and labelNoDomains is
                                            // shown.
                                            if (type == 0) {
                                                // The removal is by domain, so a list rebuilt between
                                                // the tap and this callback still loses the right entry.
                                                availDefaultDomains.remove(finalDomain);
                                                availableAssignDefaultDomains.notifyDataSetChanged();
                                                if (availDefaultDomains.size() == 0) {
                                                    labelNoDomains.setVisibility(View.VISIBLE);
                                                    listAssignAvailDomains.setVisibility(View.GONE);
                                                }
                                            } else {
                                                availCustomDomains.remove(finalDomain);
                                                availableAssignCustomDomains.notifyDataSetChanged();
                                                if (availCustomDomains.size() == 0) {
                                                    labelNoDomains.setVisibility(View.VISIBLE);
                                                    listAssignAvailDomains.setVisibility(View.GONE);
                                                }
                                            }
                                            btnAssignDomain.setBackgroundResource(R.drawable.bg_btn2);
                                            btnAssignDomain.setEnabled(true);
                                            Toast.makeText(mContext, "Domain assigned successfully!!!", Toast.LENGTH_SHORT).show();
                                        } else {
                                            Toast.makeText(mContext, "Assign domain is failed!!!", Toast.LENGTH_SHORT).show();
                                            btnAssignDomain.setBackgroundResource(R.drawable.bg_btn2);
                                            btnAssignDomain.setEnabled(true);
                                        }
                                    } else {
                                        Toast.makeText(mContext, "Assign domain is failed!!!", Toast.LENGTH_SHORT).show();
                                        btnAssignDomain.setBackgroundResource(R.drawable.bg_btn2);
                                        btnAssignDomain.setEnabled(true);
                                    }
                                }
                            });
                } catch (Exception ex) {
                    Toast.makeText(mContext, "Error :" + ex.getMessage(), Toast.LENGTH_SHORT).show();
                    ex.printStackTrace();
                }
            }
        });
    }


    /**
     * Sends the name to the checkChannelUnique function and shows the result: a green tick and the
     * save icon when status is "ok" in any letter case, an invalid icon and a toast otherwise.
     * When the returned "chname" differs, it is written into the field with isRecommendedWord set.
     * Callers already run on the main thread, where runOnUiThread runs its block at once, so the
     * progress block runs before the call is made.
     */
    public void checkChannelUniqueName(String channelUniqueName) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressChannelUnique.setVisibility(View.VISIBLE);
                // The title field is disabled during the check and enabled again by each outcome
                // handled below.
                txtChannelTitle.setEnabled(false);
                imgChannelUniqueNameComplete.setVisibility(View.GONE);
            }
        });

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> domainParamMap = new HashMap<>();
                domainParamMap.put("chname", channelUniqueName);
                mFunctions.getHttpsCallable("checkChannelUnique")
                        .call(domainParamMap)
                        .addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                            @Override
                            public void onComplete(@NonNull Task<HttpsCallableResult> task) {
                                Log.d("@FuncDebug", "Task executed!!!" + task.isSuccessful());
                                // A failure updates the screen only when it is a
                                // FirebaseFunctionsException; the code and details are read but
                                // are not shown to the user.
                                if (!task.isSuccessful()) {
                                    Exception e = task.getException();
                                    if (e instanceof FirebaseFunctionsException) {
                                        FirebaseFunctionsException ffe = (FirebaseFunctionsException) e;
                                        FirebaseFunctionsException.Code code = ffe.getCode();
                                        Object details = ffe.getDetails();
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                progressChannelUnique.setVisibility(View.GONE);
                                                txtChannelTitle.setEnabled(true);
                                                imgChannelUniqueNameComplete.setImageResource(R.drawable.ic_invalid);
                                                imgChannelUniqueNameComplete.setVisibility(View.VISIBLE);
                                                imgChannelUniqueNameSave.setVisibility(View.GONE);
                                                Toast.makeText(mContext, "Calling error ", Toast.LENGTH_SHORT).show();
                                                isRecommendedWord = false;
                                            }
                                        });
                                    }
                                }
                                if (task.isSuccessful()) {
                                    HashMap<String, Object> result = (HashMap<String, Object>) task.getResult().getData();
                                    Log.d("@FuncDebug", String.valueOf(result));

                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                // equalsIgnoreCase accepts "OK" as well as "ok"
                                                // here, while the other callbacks on this screen use
                                                // equals.
                                                if (result != null && result.get("status").toString().equalsIgnoreCase("ok")) {

                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // Checking "myshop" when the server answers chname
                                                            // "myshop1" writes "myshop1" into the field and
                                                            // flags it as suggested; the tick and the save icon
                                                            // still appear for it.
                                                            if (!channelUniqueName.equals(result.get("chname").toString())) {
                                                                isRecommendedWord = true;
                                                                txtChannelUniqueName.setText(result.get("chname").toString());
                                                            } else {
                                                                isRecommendedWord = false;
                                                            }
                                                            imgChannelUniqueNameComplete.setImageResource(R.drawable.ic_tick_complete_green);
                                                            imgChannelUniqueNameComplete.setVisibility(View.VISIBLE);
                                                            progressChannelUnique.setVisibility(View.GONE);
                                                            txtChannelTitle.setEnabled(true);
                                                            imgChannelUniqueNameSave.setVisibility(View.VISIBLE);
                                                        }
                                                    });

                                                } else {
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            Toast.makeText(mContext, "Channel page " + channelUniqueName + " has been taken. Please try with another name!", Toast.LENGTH_SHORT).show();
                                                            progressChannelUnique.setVisibility(View.GONE);
                                                            txtChannelTitle.setEnabled(true);
                                                            imgChannelUniqueNameComplete.setImageResource(R.drawable.ic_invalid);
                                                            imgChannelUniqueNameComplete.setVisibility(View.VISIBLE);
                                                            imgChannelUniqueNameSave.setVisibility(View.GONE);
                                                        }
                                                    });
                                                }
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }
                                        }
                                    });
                                }
                            }
                        }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                    }
                });
            }
        });
    }


    /**
     * Sets the offline label, gets the DAOs and Firebase clients, builds the URL spinners and
     * loads the channel named by "channelFBId". For a stored channel it fills the header, logo and
     * fields, shows cached URL data or asks for a download, applies the cType 3 read-only layout
     * or the domain lists, and starts the Firestore listener. An exception is logged and stops the
     * rest of the setup, including the menu listener.
     */
    public void initUIData() {
        try {
            if (NetworkUtil.getConnectivityStatus(getApplicationContext()) == NetworkUtil.TYPE_NOT_CONNECTED) {
                labelNoInternet.setVisibility(View.VISIBLE);
            } else {
                labelNoInternet.setVisibility(View.GONE);
            }

            // Each DAO comes from the one shared database helper instance.
            dbHelper= RapoDBHelper.getRapoDBInstance(mContext);
            contactDAO= ContactDAO.getInstance(dbHelper);
            channelDAO= ChannelDAO.getInstance(dbHelper);
            userAccountDAO= UserAccountDAO.getInstance(dbHelper);
            userAccount= userAccountDAO.getUserAccount(loggedInUserId);

            // Created only when still null, so a repeated call keeps the same Firestore instance
            // and the listener check in onDestroy still applies.
            if (firebaseFirestore == null) {
                firebaseFirestore = FirebaseFirestore.getInstance();
            }

            mFunctions= FirebaseFunctions.getInstance();
            rapoFirebaseRef= FirebaseDatabase.getInstance().getReference();
            storage= FirebaseStorage.getInstance();
            // All photo uploads in onActivityResult are placed under this storage reference.
            storageReference= storage.getReferenceFromUrl("gs://storage-bucket.example");


            // Three fixed hosts shared by both URL spinners. copyChannelUrl and shareChannelUrl
            // index this list with the spinner positions, so both adapters must stay built over
            // this same list in this order.
            channelURLDomainList= new ArrayList<>();
            Domain domain1= new Domain();
            domain1.setName("https://links-one.example");

            Domain domain2= new Domain();
            domain2.setName("https://links-two.example");

            Domain domain3= new Domain();
            domain3.setName("https://links-three.example");

            channelURLDomainList.add(domain1);
            channelURLDomainList.add(domain2);
            channelURLDomainList.add(domain3);

            channelURLDomainUniqueNameAdapter=
                    new ArrayAdapter<Domain>(mContext, R.layout.spinner_textview2, channelURLDomainList);
            listChannelDomainsUniqueName.setAdapter(channelURLDomainUniqueNameAdapter);

            channelURLDomainUniqueIdAdapter=
                    new ArrayAdapter<Domain>(mContext, R.layout.spinner_textview2, channelURLDomainList);
            listChannelDomainsUniqueID.setAdapter(channelURLDomainUniqueIdAdapter);

            // Without extras the block is skipped: channel stays null, no title is set, and the
            // menu still gets its handler, which returns early for a null channel.
            Bundle extras= getIntent().getExtras();
            if (extras != null) {
                channelFBId= extras.getString("channelFBId");
                Log.d("@Channel", "Channel ID:"+ channelFBId);

                // getChannelByFBId gives null when no local row matches, which leaves the screen
                // titled "New Channel" with no domain data and no Firestore listener.
                channel= channelDAO.getChannelByFBId(channelFBId);
                if (channel != null) {
                    channelId= channel.getId();
                    Log.d("@Channel", "CHANNEL DEFAULT GROUP FBID :"+ channel.getDefaultGroupFbId());
                    // The owner label reads "ME : " for cType 0 and "<owner>'s : " for cTypes 1, 2
                    // and 3, each group with its own icon; any other value leaves the label and
                    // icon as the layout has them.
                    actionBarChannelTitle.setText("Channel Settings");

                    // cType: 0 own, 1 agent, 2 admin, 3 subscribed
                    if (channel.getcType() == 0) {
                        imgChannelOwner.setImageResource(R.drawable.ic_my_businesses);
                        labelChannelOwner.setText("ME : ");
                    } else if (channel.getcType() == 1
                        || channel.getcType() == 2) {
                        imgChannelOwner.setImageResource(R.drawable.ic_member_channel_support_on);
                        if(channel.getcType() == 1) {
                            labelChannelOwner.setText(channel.getOwnerName() + "'s" + " : ");
                        } else if(channel.getcType() == 2) {
                            labelChannelOwner.setText(channel.getOwnerName() + "'s" + " : ");
                        }
                    } else if (channel.getcType() == 3) {
                        imgChannelOwner.setImageResource(R.drawable.ic_subscribed_businesses);
                        labelChannelOwner.setText(channel.getOwnerName() + "'s" + " : ");
                    }

                    // The first two characters of the title are shown as initials in both logo
                    // views and hidden when a logo bitmap is stored. Color.parseColor throws on a
                    // malformed color code, and the method's catch then stops the rest of the
                    // setup.
                    txtChannelInitDefault.setText(Helper.getFirstTwoChars(channel.getTitle()));
                    channelInitDefaultSM.setText(Helper.getFirstTwoChars(channel.getTitle()));
                    imgChannelPageLogo.setColorCode(Color.parseColor(channel.getColorCode()));
                    imgChannelInfoSm.setColorCode(Color.parseColor(channel.getColorCode()));
                    if (channel.getChannelLogo() != null) {
                        txtChannelInitDefault.setVisibility(View.GONE);
                        imgChannelPageLogo.setChannelIcon(channel.getChannelLogo());

                        channelInitDefaultSM.setVisibility(View.GONE);
                        imgChannelInfoSm.setChannelIcon(channel.getChannelLogo());
                    } else {
                        txtChannelInitDefault.setVisibility(View.VISIBLE);
                        channelInitDefaultSM.setVisibility(View.VISIBLE);
                    }
                    imgChannelPageLogo.invalidate();
                    imgChannelInfoSm.invalidate();
                    labelCallChannelTitle.setText(channel.getTitle());
                    txtChannelNameSM.setText(channel.getTitle());
                    // These setText calls fire the text watchers, but the touched flags are still
                    // false, so no save is scheduled.
                    txtChannelTitle.setText(channel.getTitle());
                    txtChannelDesc.setText(channel.getDesc());

                    // Channels of cType 1 do not get the assign button.
                    if (channel.getcType() == 1) {
                        btnAssignDomain.setVisibility(View.GONE);
                    }

                    Log.d("@ChannelActivity", "Unique name:"+ channel.getDomainURI()+ "#"+ channel.getDomainUniqueId());

                    // A null unique id means the URL data is not cached locally. When online, the
                    // loading panel is shown and, for any cType but 3, a "channel_details" job is
                    // queued with the channel's list, details and order timestamps. Offline,
                    // nothing is queued and the panel keeps its layout visibility.
                    if (channel.getDomainUniqueId() == null) {
                        if (NetworkUtil.getConnectivityStatus(getApplicationContext()) != NetworkUtil.TYPE_NOT_CONNECTED) {
                            panelChannelDataLoading.setVisibility(View.VISIBLE);
                            if (channel.getcType() != 3) {
                                Log.d("@ChannelActivity", "Downloading channel details....");
                                Bundle params = new Bundle();
                                params.putString("loggedInUserId", loggedInUserId);
                                params.putString("channelKey", channel.getFbId());
                                params.putString("action", "channel_details");
                                params.putInt("type", channel.getcType());
                                params.putLong("lts", channel.getListChangeTimestamp());
                                params.putLong("dts", channel.getDetailsChangeTimestamp());
                                params.putLong("orderTimestamp", channel.getOrderTimestamp());

                                // The completion comes back to this screen as a
                                // "channel_details_downloaded" broadcast, handled in
                                // channelReceiver, which fills the URLs and hides the loading
                                // panel.
                                RapoDownloadChannelsService.enqueueWork(getApplicationContext(), params,
                                        new RapoDownloadChannelsReceiver(new Handler()));
                            }
                        }
                    } else {
                        // The URL data is cached, so the panel is hidden and the URL labels are
                        // filled now.
                        panelChannelDataLoading.setVisibility(View.GONE);
                        updateChannelData();
                    }

                    // cType 3 gets a read-only screen with no photo edit, a disabled title and
                    // description, and no domain card; every other type builds the domain lists.
                    if (channel.getcType() == 3) {
                        btnEditChannelPhoto.setVisibility(View.GONE);
                        txtChannelTitle.setEnabled(false);
                        txtChannelTitle.setBackgroundResource(R.drawable.disabled_textbox);
                        txtChannelDesc.setEnabled(false);
                        txtChannelDesc.setBackgroundResource(R.drawable.disabled_textbox);

                        cardChannelDomains.setVisibility(View.GONE);
                    } else {
                        updateDomainSelection();
                    }

                    // The Firestore listener starts for every stored channel, cType 3 included.
                    initChannelListener();
                } else {
                    actionBarChannelTitle.setText("New Channel");
                }
            }

            btnChannelMenu.setOnClickListener(new ChannelMenuClickHandler());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Rebuilds the assignable domain lists. The session's static domains are added back, custom
     * domains are reloaded, the unique id is shown, the channel's rows are rebuilt and assigned
     * domains are taken out of the defaults. Because each pass first restores the static set, a
     * freed domain returns: static "a,b,c" with "b" assigned gives [a, c], and after "b" is
     * unassigned the next pass gives [a, c, b].
     */
    private void updateDomainSelection() {
        StringTokenizer staticDomains= new StringTokenizer(mSession.getString("static_domains_data", ""), ",");
        while (staticDomains.hasMoreTokens()) {
            Domain domain= new Domain();
            domain.setName(staticDomains.nextToken());
            if(!availDefaultDomains.contains(domain)) {
                availDefaultDomains.add(domain);
            }
        }

        // availCustomDomains is replaced by a new list from the DAO, so the custom adapter must be
        // rebuilt, not just notified.
        availCustomDomains= channelDAO.getAvailableCustomDomainList();
        Log.d("@DomainDebug", "Size :"+ availCustomDomains.size());
        // Once the unique-name field has been touched, this setText also schedules a uniqueness
        // check of the stored id through the text watcher.
        txtChannelUniqueName.setText(channel.getDomainUniqueId());
        labelAssignChannelName.setText(channel.getDomainUniqueId());
        showChannelDomains();
        Log.d("@DomainDebug", "Before availDefaults size:"+ availDefaultDomains.size());

        // Domains the channel already has are removed from the default choices, so they are not
        // offered for assignment a second time; the match relies on Domain.equals.
        for (Domain domain: channel.getDomainList()) {
            if (availDefaultDomains.contains(domain)) {
                availDefaultDomains.remove(domain);
            }
        }

        Log.d("@DomainDebug", "Available size:"+ availDefaultDomains.size());
        // The spinner follows the switch: the default list when unchecked, the custom list when
        // checked. Both adapters are rebuilt here from the current lists.
        availableAssignDefaultDomains = new ArrayAdapter<Domain>(mContext, R.layout.spinner_textview, availDefaultDomains);
        availableAssignCustomDomains = new ArrayAdapter<Domain>(mContext, R.layout.spinner_textview, availCustomDomains);
        listAssignAvailDomains.setAdapter(switchAssignNewDomain.isChecked() ? availableAssignCustomDomains : availableAssignDefaultDomains);

        if ((switchAssignNewDomain.isChecked() ? availCustomDomains : availDefaultDomains).size() == 0) {
            labelNoDomains.setVisibility(View.VISIBLE);
            listAssignAvailDomains.setVisibility(View.GONE);
        } else {
            labelNoDomains.setVisibility(View.GONE);
            listAssignAvailDomains.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Lists the channel's domains under its unique id. A new adapter is set each time, so the rows
     * follow the current channel object and unique id.
     */
    private void showChannelDomains() {
        RapoChannel domainsChannel= new RapoChannel();
        domainsChannel.setUniqueName(channel.getDomainUniqueId() == null ? "" : channel.getDomainUniqueId());
        domainsChannel.setcType(channel.getcType());
        // The adapter gets channel.getDomainList() itself, which is why unAssignDomain can change
        // that list and then only call notifyDataSetChanged.
        rapoChannelDomainsAdapter= new RapoChannelDomainsAdapter(mContext, domainsChannel, channel.getDomainList(), this);
        listChannelDomains.setAdapter(rapoChannelDomainsAdapter);
    }


    /**
     * Saves title and description together, with status 0, through FirebaseHelper, then writes
     * both to the local row. Only a positive local row count clears isInfoUpdated, shows the
     * success toast and, after 2 seconds, sends the channel-info notifications and hides the
     * progress dialog.
     */
    private void updateChannelInfo(String attr) {
        try {
            showProgressDialog("Saving channel "+ attr+ "...");
            Map<String, Object> values= new HashMap<>();
            values.put("title", txtChannelTitle.getText().toString());
            values.put("desc", txtChannelDesc.getText().toString());
            values.put("status", 0);

            // The remote update gets the channel creator's id and channelFBId along with the
            // values map.
            firebaseHelper.updateChannelInfo(channel.getCrBy(), channelFBId, values);

            // A new Channel holding only id, title and description is passed to the DAO, so no
            // other cached field takes part in the local update.
            Channel channelDetails= new Channel();
            channelDetails.setId(channel.getId());
            channelDetails.setTitle(txtChannelTitle.getText().toString());

            channelDetails.setDesc(txtChannelDesc.getText().toString());

            long updatedCount= channelDAO.updateChannelInfo(channelDetails);
            if (updatedCount > 0) {
                isInfoUpdated = false;
                Log.d("@Channel", "Channel updated successfully!!!!");
                Toast.makeText(mContext, "Channel " + attr + " updated successfully!!!", Toast.LENGTH_SHORT).show();

                // new Handler() binds to the calling thread's looper; this method is reached from
                // the timers through runOnUiThread, so the delayed block runs on the main thread.
                new Handler().postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            addChannelInfoUpdateNotification(true);
                            hideProgressDialog();
                        }
                    }, 2000);
            }
        } catch (Exception ex) {
            hideProgressDialog();
            ex.printStackTrace();
        }
    }


    /**
     * Adds the permission to neededPermissions when it is not granted and returns false when no
     * rationale should be shown; it returns true when the permission is granted, when a rationale
     * applies, or below API 23. A permission never asked for gives false, one denied once gives
     * true.
     */
    private boolean addRequiredPermission(List<String> neededPermissions, String permission) {
        if (Build.VERSION.SDK_INT >= 23) {
            if (checkSelfPermission(permission)
                    != PackageManager.PERMISSION_GRANTED) {
                neededPermissions.add(permission);
                if (!shouldShowRequestPermissionRationale(permission))
                    return false;
            }
        }
        return true;
    }


    /**
     * OK runs the given listener; Cancel has no listener and only closes the dialog.
     */
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", null)
                .create()
                .show();
    }


    /**
     * Sends "ciu" notifications on the AsyncTask thread pool. The user's own notification is
     * cleared and added again only when a recorded web or iOS login is fewer than 11 days old by
     * Helper.getNumberOfDays: a web login 10 days back qualifies, 11 days back does not. Agents
     * always get one; subscribers only when isItForSubscribers is true, which both callers here
     * pass.
     */
    public void addChannelInfoUpdateNotification(boolean isItForSubscribers) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    // A last-login time of 0 means no login on that platform and keeps its day
                    // count at 0; the check below also needs a positive login time, so that 0
                    // never qualifies.
                    long numOfWebDays = 0, numOfIOSDays= 0;
                    if(userAccount.getLastWebLogin() > 0) {
                        numOfWebDays = Helper.getNumberOfDays(userAccount.getLastWebLogin(), System.currentTimeMillis());
                    }
                    Log.d("@Notifications", "WEB LAST ACCESS DAYS:"+numOfWebDays);

                    if(userAccount.getLastIOSLogin() > 0) {
                        numOfIOSDays = Helper.getNumberOfDays(userAccount.getLastIOSLogin(), System.currentTimeMillis());
                    }
                    Log.d("@Notifications", "ios LAST ACCESS DAYS:"+numOfIOSDays);

                    if((userAccount.getLastWebLogin() > 0 && numOfWebDays < 11) ||
                            (userAccount.getLastIOSLogin() > 0 && numOfIOSDays < 11)) {
                        Map<String, Object> data = new HashMap<>();
                        // ServerValue.TIMESTAMP is a placeholder that the Realtime Database
                        // replaces with the server's time when it writes the value.
                        data.put("cr_date", ServerValue.TIMESTAMP);
                        data.put("any", 1);

                        firebaseHelper.clearNotificationAcknowledgement(loggedInUserId, channel.getFbId(), "ciu");
                        firebaseHelper.addNotification(loggedInUserId, channel.getFbId(), "ciu", data, false);
                    }

                    // A second map with the same fields is built for the agent and subscriber
                    // notifications.
                    Map<String, Object> data= new HashMap<>();
                    data.put("cr_date", ServerValue.TIMESTAMP);
                    data.put("any", 1);

                    firebaseHelper.addAgentNotification(loggedInUserId, channel.getFbId(), channel.getChannelAgentList(), "ciu", data);

                    if(isItForSubscribers) {
                        firebaseHelper.addSubscriberNotification(loggedInUserId, channel.getFbId(), "ciu", data);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * Builds "<host>/c/<value>": type 1 takes the host from the unique-id spinner and the domain
     * unique id, type 2 from the unique-name spinner and the domain URI. Host H and unique id
     * "myshop" give "H/c/myshop". The host text is the Domain's toString, and a null id is joined
     * as the text "null".
     */
    public void copyChannelUrl(int type) {
        String channelUrl= channelURLDomainList.get(listChannelDomainsUniqueID.getSelectedItemPosition()) + "/c/"+ channel.getDomainUniqueId();
        if(type == 2) {
            channelUrl= channelURLDomainList.get(listChannelDomainsUniqueName.getSelectedItemPosition()) + "/c/"+ channel.getDomainURI();
        }

        Log.d("@ChannelURL", "#" + channelUrl);

        // Puts the URL on the system clipboard as plain text labelled "channel_url".
        ClipboardManager clipMan = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData url = ClipData.newPlainText("channel_url", channelUrl);
        clipMan.setPrimaryClip(url);

        Toast.makeText(mContext, "URL Copied!!!", Toast.LENGTH_SHORT).show();
    }

    /**
     * Uses the same URL rule as copyChannelUrl and hands the result to any app that accepts an
     * ACTION_SEND plain-text intent.
     */
    public void shareChannelUrl(int type) {
        String channelUrl= channelURLDomainList.get(listChannelDomainsUniqueID.getSelectedItemPosition()) + "/c/"+ channel.getDomainUniqueId();
        if(type == 2) {
            channelUrl= channelURLDomainList.get(listChannelDomainsUniqueName.getSelectedItemPosition()) + "/c/"+ channel.getDomainURI();
        }

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, channelUrl);
        sendIntent.setType("text/plain");
        startActivity(sendIntent);
    }

    /**
     * Opens the page editor with the channel's and the page's Firebase ids as extras.
     */
    public void openChannelPage(ChannelPage page) {
        Intent pageIntent= new Intent(mContext, ChannelPageEdit.class);
        pageIntent.putExtra("channel_id", channel.getFbId());
        pageIntent.putExtra("page_id", page.getFbID());
        startActivity(pageIntent);
    }


    /**
     * Opens the page chat with the same two ids as openChannelPage.
     */
    public void openPageChat(ChannelPage page) {
        Intent pageChatIntent= new Intent(mContext, ChannelPageChat.class);
        pageChatIntent.putExtra("channel_id", channel.getFbId());
        pageChatIntent.putExtra("page_id", page.getFbID());
        startActivity(pageChatIntent);
    }

    /**
     * Called from initUIData when the unique id is cached; it logs the agent count and refreshes
     * the URL labels, and logs any exception from that refresh.
     */
    public void updateChannelData() {
        Log.d("@ChannelActivity", "Updating UI :"+ channel.getChannelAgentList().size());
        try {
            updateChannelURLData();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Shows only the path parts "/c/<URI>" and "/c/<unique id>", since the host comes from the
     * spinner beside each label; a null value shows as "/c/null".
     */
    public void updateChannelURLData() {
        try {
            Log.d("@ChannelPage", "Updating Info and pages data!!!");
            txtChannelUrlUniqueName.setText("/c/"+ channel.getDomainURI());
            txtChannelURLUniqueID.setText("/c/"+ channel.getDomainUniqueId());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Adapter callback. A domain flagged default is refused with a toast. Otherwise unAssignDomain
     * is called with the domain's type and the channel key, sending the Firebase id for type 1 and
     * the name for any other type. On status "ok" the domain leaves the channel list, the rows
     * refresh, and updateDomainSelection puts a static default back into the assign list.
     */
    @Override
    public void unAssignDomain(Domain domain) {
        try {
            if (domain.getIsDefault() == 1) {
                Toast.makeText(mContext, "Default domain can not be un assigned!!!", Toast.LENGTH_SHORT).show();
            } else {
                Map<String, Object> assignDomainParamMap= new HashMap<>();
                assignDomainParamMap.put("type", domain.getType());
                assignDomainParamMap.put("chkey", channel.getFbId());
                if(domain.getType() == 1) {
                    assignDomainParamMap.put("domainkey", domain.getFbId());
                } else {
                    assignDomainParamMap.put("domainkey", domain.getName());
                }
                Log.d("@DomainDebug", "#" + assignDomainParamMap);

                mFunctions.getHttpsCallable("unAssignDomain")
                        .call(assignDomainParamMap)
                        .addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                            @Override
                            public void onComplete(@NonNull Task<HttpsCallableResult> task) {
                                try {
                                    if (task.isSuccessful()) {
                                        HashMap<String, Object> result = (HashMap<String, Object>) task.getResult().getData();
                                        if (result != null && result.get("status").toString().equals("ok")) {
                                            // Removal uses Domain.equals on the same list the
                                            // adapter shows, so the following notify is enough to
                                            // refresh the rows.
                                            channel.getDomainList().remove(domain);
                                            rapoChannelDomainsAdapter.notifyDataSetChanged();
                                            updateDomainSelection();

                                            Toast.makeText(mContext, "Domain unassigned successfully", Toast.LENGTH_SHORT).show();
                                        } else {
                                            Toast.makeText(mContext, "Domain UnAssign failed!!!", Toast.LENGTH_SHORT).show();
                                        }
                                    } else {
                                        Toast.makeText(mContext, "Domain UnAssign failed!!!", Toast.LENGTH_SHORT).show();
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                    Toast.makeText(mContext, "Error :" + ex.getMessage(), Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void addDomainDNS(Domain domainDetails) {
    }

    @Override
    public void deleteDomain(Domain domainDetails) {
    }

    @Override
    public void verifyDomain(Domain domain) {
    }

    /**
     * Flags the chosen domain as default in memory before the server call and clears the flag on
     * every other channel domain, then refreshes the rows at once. The makeDefaultDomain call
     * follows; a failed call shows an error toast and leaves the in-memory flags as set here.
     */
    @Override
    public void makeItDefaultDomain(Domain domain) {
        for (Domain channelDomain: channel.getDomainList()) {
            channelDomain.setIsDefault(0);
        }

        domain.setIsDefault(1);
        rapoChannelDomainsAdapter.notifyDataSetChanged();

        try {
            Map<String, Object> domainParamMap= new HashMap<>();
            domainParamMap.put("dname", domain.getName());
            // chkey is taken from the domain object, not from the channel field.
            domainParamMap.put("chkey", domain.getChKey());

            showProgressDialog("Updating channel default domain...");
            mFunctions.getHttpsCallable("makeDefaultDomain")
                    .call(domainParamMap)
                    .addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                        @Override
                        public void onComplete(@NonNull Task<HttpsCallableResult> task) {
                            try {
                                if(task.isSuccessful()) {
                                    HashMap<String, Object> result = (HashMap<String, Object>) task.getResult().getData();
                                    if(result != null && result.get("status").toString().equals("ok")) {
                                        // commit writes "is_channel_data_updated" to the session
                                        // at once and only when the status is "ok"; the progress
                                        // dialog is hidden either way.
                                        mSession.edit().putBoolean("is_channel_data_updated", true).commit();
                                        Toast.makeText(mContext, "Default domain updated!!!", Toast.LENGTH_SHORT).show();
                                    }
                                    hideProgressDialog();
                                } else {
                                    hideProgressDialog();
                                    Toast.makeText(mContext, "Error :"+ task.getException().getMessage(), Toast.LENGTH_SHORT).show();
                                }
                            } catch (Exception ex) {
                                hideProgressDialog();
                                Toast.makeText(mContext, "Error :"+ ex.getMessage(), Toast.LENGTH_SHORT).show();
                                ex.printStackTrace();
                            }
                        }
                    });

        } catch (Exception ex) {
            Toast.makeText(mContext, "Error :"+ ex.getMessage(), Toast.LENGTH_SHORT).show();
            ex.printStackTrace();
        }
    }


    /**
     * Picks the function by cType: 1 and 2 call agentUnsubscribe, 3 calls userChannelUnsubscribe,
     * and 0 or any other value does nothing. Both send the same map, with the account key as both
     * ekey and userkey. Only the cType 3 path shows the progress dialog first, and both paths hide
     * it on every outcome.
     */
    public void unSubscribeChannel(Channel channel, DialogInterface di) {
        if(channel.getcType() == 1
            || channel.getcType() == 2) {
            Map<String, Object> data= new HashMap<>();
            data.put("ekey", loggedInUserId);
            data.put("chkey", channel.getFbId());
            data.put("userkey", loggedInUserId);

            Log.d("@MemberDebug", String.valueOf(data));
            mFunctions.getHttpsCallable("agentUnsubscribe")
                    .call(data)
                    .addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                        @Override
                        public void onComplete(@NonNull Task<HttpsCallableResult> task) {
                            try {
                                // getResult throws when the task failed, so a failed call ends in
                                // the catch below and shows the failure toast with the exception
                                // message.
                                HashMap<String, Object> result = (HashMap<String, Object>) task.getResult().getData();
                                if(result != null && result.get("status").toString().equals("ok")) {
                                    hideProgressDialog();
                                    Toast.makeText(mContext, "Channel unsubscribed successfully!!!", Toast.LENGTH_SHORT).show();
                                } else {
                                    hideProgressDialog();
                                    Toast.makeText(mContext, "UnSubscribe to channel request failed!!!"+ task.getException().getMessage(), Toast.LENGTH_SHORT).show();
                                }
                            } catch(Exception ex) {
                                hideProgressDialog();
                                Toast.makeText(mContext, "UnSubscribe to channel request failed!!!"+ ex.getMessage(), Toast.LENGTH_SHORT).show();
                                ex.printStackTrace();
                            }
                        }
                    });
        } else if(channel.getcType() == 3) {
            Map<String, Object> data= new HashMap<>();
            data.put("ekey", loggedInUserId);
            data.put("chkey", channel.getFbId());
            data.put("userkey", loggedInUserId);
            Log.d("@UserChannel", String.valueOf(data));

            showProgressDialog("UnSubscribing channel");
            mFunctions.getHttpsCallable("userChannelUnsubscribe")
                    .call(data)
                    .addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                        @Override
                        public void onComplete(@NonNull Task<HttpsCallableResult> task) {
                            try {
                                HashMap<String, Object> result = (HashMap<String, Object>) task.getResult().getData();
                                if (result != null && result.get("status").toString().equals("ok")) {
                                    hideProgressDialog();
                                    Toast.makeText(mContext, "Channel unsubscribed successfully!!!", Toast.LENGTH_SHORT).show();
                                } else {
                                    hideProgressDialog();
                                    Toast.makeText(mContext, "UnSubscribe to channel request failed!!!", Toast.LENGTH_SHORT).show();
                                }
                            } catch (Exception ex) {
                                hideProgressDialog();
                                Toast.makeText(mContext, "UnSubscribe to channel request failed!!!", Toast.LENGTH_SHORT).show();
                                ex.printStackTrace();
                            }
                        }
                    });
        }
    }


    /**
     * cType 0 deletes through the deleteChannel function behind its own spinner dialog, and on
     * status "ok" action becomes "delete" for the result closeActivity returns. cTypes 1 and 2
     * pass FirebaseHelper.removeMemberChannel a spinner dialog not yet shown, plus the
     * confirmation dialog. Any other type does nothing; the key comes from the channel field,
     * which is the object the menu passes.
     */
    public void deleteChannel(Channel channel, DialogInterface di) {
        if(channel.getcType() == 0) {
            ProgressDialog progressDialog= new ProgressDialog(mContext);
            progressDialog.setTitle("Delete Channel");
            progressDialog.setMessage("Deleting channel.....");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();

            Map<String, Object> data= new HashMap<>();
            data.put("chkey", this.channel.getFbId());

            mFunctions.getHttpsCallable("deleteChannel")
                    .call(data)
                    .addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                        @Override
                        public void onComplete(@NonNull Task<HttpsCallableResult> task) {
                            // Task completion listeners run on the main thread by default, so the
                            // runOnUiThread calls in this callback run their blocks at once.
                            if(task.isSuccessful()) {
                                HashMap<String, Object> result = (HashMap<String, Object>) task.getResult().getData();
                                if (result.get("status").toString().equals("ok")) {
                                    action= "delete";
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            progressDialog.dismiss();
                                            Toast.makeText(mContext, "Channel deleted successfully!!!", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                } else {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            progressDialog.dismiss();
                                            Toast.makeText(mContext, "Delete channel request failed!!!", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressDialog.dismiss();
                                        Toast.makeText(mContext, "Delete channel request failed!!!", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    });
        } else if(channel.getcType() == 1
            || channel.getcType() == 2) {
            ProgressDialog progressDialog = new ProgressDialog(mContext);
            progressDialog.setTitle("Delete Channel");
            progressDialog.setMessage("Deleting channel...");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

            firebaseHelper.removeMemberChannel(channel, userAccount, loggedInUserId, mContext, rapoFirebaseRef, progressDialog, di);
        }
    }


    /**
     * Does nothing once onStop has set the dialog to null; otherwise it replaces the message and
     * shows the dialog as indeterminate.
     */
    private void showProgressDialog(String msg) {
        if(mProgressDialog != null) {
            mProgressDialog.setMessage(msg);
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.show();
        }
    }

    /**
     * Hides instead of dismissing, so the same dialog can be shown again; onStop is where it is
     * dismissed.
     */
    private void hideProgressDialog() {
        if(mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.hide();
        }
    }

    /**
     * Handles taps on the step headers by the view's tag. "i" switches between the full info panel
     * and its small summary and closes the domains panel; "cdom" shows the info summary and
     * toggles the domains panel; other tags change nothing. After a matched step, the card's top
     * is read 200 ms later, once the new visibility has been laid out, and the card is scrolled to
     * 14 pixels below the top edge.
     */
    public void onChannelStepClickHandler(View step) {
        if (!isPopupOpened) {
            String stepId= (String) step.getTag();
            CardView stepCard= null;
            if(stepId.equals("i")) {
                if(panelChannelInfo.getVisibility() == View.VISIBLE) {
                    panelChannelInfo.setVisibility(View.GONE);
                    panelChannelInfoSM.setVisibility(View.VISIBLE);
                } else {
                    panelChannelInfo.setVisibility(View.VISIBLE);
                    panelChannelInfoSM.setVisibility(View.GONE);
                }
                panelChannelDomains.setVisibility(View.GONE);
                stepCard= cardInfo;
            } else if(stepId.equals("cdom")) {
                panelChannelInfo.setVisibility(View.GONE);
                panelChannelInfoSM.setVisibility(View.VISIBLE);

                if(panelChannelDomains.getVisibility() == View.VISIBLE) {
                    panelChannelDomains.setVisibility(View.GONE);
                } else {
                    panelChannelDomains.setVisibility(View.VISIBLE);
                }
                stepCard= cardChannelDomains;
            }

            if (stepCard != null) {
                setStepArrowUp(stepId);
                Log.d("@Channel", "TOP: " + stepCard.getTop());

                CardView finalSelCard= stepCard;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (finalSelCard != null) {
                            // smoothScrollTo sets the scroll offset, so an offset of the card's
                            // top minus 14 leaves the card 14 pixels below the top of the scroll
                            // view.
                            nestedScrollView.smoothScrollTo(0, finalSelCard.getTop() - 14);
                        }
                    }
                }, 200);
            }
        }
    }

    /**
     * Only the info arrow changes: it points up when step "i" left the info panel visible and down
     * in every other case, including any "cdom" tap, which hides the info panel anyway.
     */
    public void setStepArrowUp(String step) {
        if(step.equals("i") && panelChannelInfo.getVisibility() == View.VISIBLE) {
            stepInfoArrow.setImageDrawable(ContextCompat.getDrawable(mContext,
                    R.drawable.ic_arrow_up));
        } else {
            stepInfoArrow.setImageDrawable(ContextCompat.getDrawable(mContext,
                    R.drawable.ic_arrow_down));
        }
    }

    /**
     * Registers channelReceiver for the "io.garronex.channel" action as not exported, so other
     * apps cannot reach it, and refreshes the call-list icon from the session. onPause unregisters
     * it, so broadcasts are handled only while the screen is in the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        try {
            ContextCompat.registerReceiver(this, channelReceiver, new IntentFilter("io.garronex.channel"), ContextCompat.RECEIVER_NOT_EXPORTED);
            if(mSession.getBoolean("has_call_queues", false)) {
                imgCallList.setVisibility(View.VISIBLE);
            } else {
                imgCallList.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Pairs with the registration in onResume. Unregistering a receiver that is not registered
     * throws IllegalArgumentException, as after closeActivity has already unregistered it; the
     * catch logs that.
     */
    @Override
    protected void onPause() {
        super.onPause();
        try {
            unregisterReceiver(channelReceiver);
            Log.d("@ChannelDebug", "Pause-1");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Dismisses the shared progress dialog and sets it to null; no later lifecycle step creates it
     * again, so further show and hide calls do nothing.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if(mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog= null;
        }
    }


    /**
     * Unregisters the receiver, then returns action and channelFBId to the caller with RESULT_OK
     * and finishes. channelReceiver calls it when a "ch_delete" broadcast names this channel.
     */
    private void closeActivity() {
        if(channelReceiver != null) {
            unregisterReceiver(channelReceiver);
        }
        Log.d("@EditChannel", "Closing activity");
        Bundle data= new Bundle();
        Intent channelIntent= new Intent();
        data.putString("action", action);
        data.putString("channel_fbid", channelFBId);
        channelIntent.putExtras(data);

        setResult(RESULT_OK, channelIntent);
        finish();
    }


    /**
     * 8888 is the camera request and opens the camera on a grant; 8889 is the storage request and
     * opens the gallery picker on a grant, with a toast on a denial. The 7676 branch recreates the
     * activity only when both location permissions end up granted. An empty grantResults makes
     * grantResults[0] throw, and the catch logs it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults){
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        try {
            if(requestCode == 7676) {
                Map<String, Integer> perms= new HashMap<String, Integer>();
                // Both location permissions start as granted, so only those present in the result
                // can deny.
                perms.put(Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.ACCESS_COARSE_LOCATION, PackageManager.PERMISSION_GRANTED);
                for(int i=0; i< permissions.length; i++) {
                    perms.put(permissions[i], grantResults[i]);
                }
                if(perms.get(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && perms.get(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    Log.d("@Permissions", "Request Came here!!!!");
                    // recreate rebuilds the activity, running onCreate and initUI again.
                    recreate();
                } else {
                    Toast.makeText(mContext, "Some Permission is denied", Toast.LENGTH_SHORT).show();
                }
            } else if(requestCode == 8888) {
                if(grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    if (cameraIntent.resolveActivity(getPackageManager()) != null) {
                        startActivityForResult(cameraIntent, 999);
                    }
                }
            } else if(requestCode == 8889) {
                if(grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(mContext, "Writting permissions granted!!!", Toast.LENGTH_SHORT).show();
                    Intent pickPhoto = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    pickPhoto.setType("image/*");
                    startActivityForResult(Intent.createChooser(pickPhoto, "Select File"),777);
                } else if(grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    Toast.makeText(mContext, "It is denied!!", Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Turns a camera (999) or gallery (777) result into a bitmap, shows it and uploads it. The
     * camera path takes the small bitmap in the "data" extra; the gallery path reads the image id
     * from the returned row and loads its MINI_KIND thumbnail. Either request code starts the task
     * even when the user cancelled; the null bitmap then resets the logo preview to the default
     * icon and uploads nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            Bitmap finalBitmap= null;
            if(requestCode == 999 && resultCode == RESULT_OK) {
                if(data != null) {
                    Bundle extras = data.getExtras();
                    finalBitmap= (Bitmap) extras.get("data");
                }
            } else if(requestCode == 777 && resultCode == RESULT_OK) {
                if(data != null) {
                    Uri selectedImage= data.getData();
                    String[] filePath = { MediaStore.Images.Media.DATA };
                    // Queries every column of the returned Uri; getColumnIndexOrThrow throws when
                    // the DATA column is absent, and the outer catch logs it.
                    Cursor cursor = getContentResolver().query(selectedImage,null, null, null, null);
                    int columnIndex = cursor.getColumnIndexOrThrow(filePath[0]);
                    cursor.moveToFirst();
                    String picturePath = cursor.getString(columnIndex);

                    long imageId = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                    // The upload uses this thumbnail, not the full image file.
                    Bitmap thumbnail = MediaStore.Images.Thumbnails.getThumbnail(getContentResolver(), imageId, MediaStore.Images.Thumbnails.MINI_KIND, null);
                    finalBitmap= thumbnail;
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                }
            }

            if(requestCode == 999 || requestCode == 777 ) {
                // finalBitmap is assigned more than once, so this single-assignment copy is what
                // the anonymous task can capture.
                Bitmap finalBitmap1 = finalBitmap;
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected void onPreExecute() {
                        // For the channel, the new bitmap goes into both logo views after a
                        // 1-second delay, which also shows the progress dialog. For any other
                        // target only the page logo view and txtChannelPageInitLetter are used.
                        if(imgUploadFor != null && imgUploadFor.equals("channel")) {
                            if (finalBitmap1 == null) {
                                imgChannelPageLogo.setChannelIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_channel_info_bw));
                                imgChannelPageLogo.invalidate();
                                txtChannelInitDefault.setVisibility(View.VISIBLE);
                                channelInitDefaultSM.setVisibility(View.VISIBLE);
                            } else {
                                new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            imgChannelPageLogo.setChannelIcon(finalBitmap1);
                                            imgChannelPageLogo.invalidate();
                                            txtChannelInitDefault.setVisibility(View.GONE);

                                            imgChannelInfoSm.setChannelIcon(finalBitmap1);
                                            channelInitDefaultSM.setVisibility(View.GONE);
                                            imgChannelInfoSm.invalidate();

                                            showProgressDialog("Updating photo....");
                                        }
                                    }, 1000);
                            }
                            Log.d("@ChannelInit", "New image updated!!!");
                        } else {
                            if (finalBitmap1 == null) {
                                imgChannelPageLogo.setChannelIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_channel_info_bw));
                                imgChannelPageLogo.invalidate();
                                txtChannelPageInitLetter.setVisibility(View.VISIBLE);
                            } else {
                               new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        imgChannelPageLogo.setChannelIcon(finalBitmap1);
                                        imgChannelPageLogo.invalidate();
                                        txtChannelPageInitLetter.setVisibility(View.GONE);
                                    }
                                }, 1000);
                            }
                        }
                        super.onPreExecute();
                    }

                    @Override
                    protected Void doInBackground(Void... voids) {
                        try {
                            if (finalBitmap1 != null) {
                                String imgName;
                                if(imgUploadFor != null && imgUploadFor.equals("channel")) {
                                    // A channel logo is stored under the channel's Firebase id, so
                                    // each new upload overwrites the same object; other uploads
                                    // get a random 10-character name with ".jpg".
                                    imgName= channel.getFbId();
                                } else {
                                    imgName= Helper.getRandomString(10) + ".jpg";
                                }

                                StorageReference photoStorageRef= storageReference.child("channel/"+ imgName);

                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                // Compressed in memory as JPEG at quality 100 before the byte
                                // upload.
                                finalBitmap1.compress(Bitmap.CompressFormat.JPEG, 100, baos);

                                // putBytes is started from the background thread; its listeners
                                // are delivered on the main thread, where runOnUiThread runs its
                                // block at once.
                                photoStorageRef.putBytes(baos.toByteArray()).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                                    @Override
                                    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                                        // After the upload, the download URL is asked of the
                                        // stored object's reference, and only that URL is saved.
                                        Task<Uri> downloadUriTask = taskSnapshot.getMetadata().getReference().getDownloadUrl();
                                        downloadUriTask.addOnSuccessListener(new OnSuccessListener<Uri>() {
                                        @Override
                                        public void onSuccess(Uri imageUrl) {

                                        Log.d("@ChannelURL", "Download URL:"+ imageUrl);
                                        if (imageUrl != null) {
                                            if(imgUploadFor != null && imgUploadFor.equals("channel")) {
                                                // The URL is written under
                                                // rapo_channels/<creator>/<channel id>/logo. Only
                                                // after that write succeeds are the bitmap and URL
                                                // put on the channel and in the local row, and only
                                                // when the local update succeeds do the
                                                // notifications, the dialog hide and the toast
                                                // follow.
                                                rapoFirebaseRef.child("rapo_channels/"+ channel.getCrBy() +"/"+ channel.getFbId() + "/logo")
                                                    .setValue(imageUrl.toString(), new DatabaseReference.CompletionListener() {
                                                        @Override
                                                        public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                                                            if (databaseError == null) {
                                                                channel.setChannelLogo(finalBitmap1);
                                                                channel.setChannelLogoUrl(imageUrl.toString());
                                                                if (channelDAO.updateChannelLogo(channel)) {
                                                                    runOnUiThread(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            addChannelInfoUpdateNotification(true);
                                                                            hideProgressDialog();
                                                                            Toast.makeText(mContext, "Channel logo updated!!!", Toast.LENGTH_SHORT).show();
                                                                        }
                                                                    });
                                                                }
                                                            }
                                                        }
                                            });
                                        } else if(imgUploadFor != null && imgUploadFor.equals("page")){
                                            // For a page, the URL and bitmap are only kept on
                                            // channelPage; nothing is written to the database
                                            // here.
                                            if(channelPage == null) {
                                                channelPage= new ChannelPage();
                                            }
                                            channelPage.setLogoUrl(imageUrl.toString());
                                            channelPage.setLogo(finalBitmap1);
                                        }
                                    }
                                        }
                                        });
                                }
                            }).addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception exception) {
                                    // A failed upload hides the progress dialog that the delayed
                                    // preview block opened.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            hideProgressDialog();
                                            Toast.makeText(mContext, "Upload failed!!!", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            });
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        return null;
                    }
                }.execute();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.d("@Profile", "Error :"+ex.getMessage());
        }
    }

    /**
     * Removes the listener unless onBackPressed has already removed it and set it to null.
     */
    @Override
    protected void onDestroy() {
        try {
            if (firebaseFirestore != null && channelListener != null) {
                channelListener.remove();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }




    /**
     * Registers one Firestore snapshot listener on channels/<channelFBId>, only when none is
     * registered yet. Each snapshot's "domains" map is mirrored into the local store and into the
     * channel's list, stored domains missing from it are removed, and the rows and assign lists
     * are rebuilt. Any exception while handling a snapshot is logged, and that snapshot is
     * dropped.
     */
    private void initChannelListener() {
        try {
            if(channelListener == null) {
                Log.d("@ChDebug", "#Channel ID:"+ channelFBId);
                channelListener = firebaseFirestore.collection("channels").document(channelFBId)
                        .addSnapshotListener(new EventListener<DocumentSnapshot>() {
                            @Override
                            public void onEvent(@Nullable DocumentSnapshot documentSnapshot, @Nullable FirebaseFirestoreException e) {
                                // Events with no snapshot, as on an error, and snapshots of a
                                // missing document are ignored.
                                if (documentSnapshot != null && documentSnapshot.exists()) {
                                    try {
                                            Map<String, Object> snapshotMap = documentSnapshot.getData();
                                            Log.d("@ChDebug", "#" + snapshotMap);
                                            if (snapshotMap != null) {
                                                // existingDomains starts as every stored domain of
                                                // the channel; each snapshot entry saved below is
                                                // taken out of it, so what is left afterwards is
                                                // what the snapshot no longer has.
                                                List<Domain> existingDomains= channelDAO.getChannelDomainList(channel.getFbId(), channel.getDefaultDomain());

                                                if(snapshotMap.containsKey("domains")) {
                                                    Map<String, Object> domains = (HashMap<String, Object>) snapshotMap.get("domains");
                                                    for (Map.Entry<String, Object> entry : domains.entrySet()) {
                                                        // Each key is the domain name; its value holds
                                                        // numeric "type" and "status" and, for type 1, an id
                                                        // read only under the key "domiankey".
                                                        String defaultUrl = entry.getKey();

                                                        Map<String, Object> domainMap = (HashMap<String, Object>) entry.getValue();
                                                        Domain domain = new Domain();
                                                        domain.setChId(channel.getId());
                                                        domain.setChKey(channel.getFbId());
                                                        domain.setName(defaultUrl);
                                                        // type and status are parsed from their text, so a
                                                        // value whose text is not a whole number, such as
                                                        // 1.0, throws, and the catch drops the rest of the
                                                        // snapshot.
                                                        domain.setType(Integer.parseInt(domainMap.get("type").toString()));
                                                        domain.setStatus(Integer.parseInt(domainMap.get("status").toString()));
                                                        if (domain.getType() == 1 && domainMap.containsKey("domiankey")) {
                                                            domain.setFbId(domainMap.get("domiankey").toString());
                                                        }
                                                        domain.setCrDate(System.currentTimeMillis());
                                                        // Only a positive row id from addDomain adds the
                                                        // domain to the channel list and takes it out of
                                                        // existingDomains; with any other result the domain
                                                        // stays in existingDomains and reaches the removal
                                                        // loop below.
                                                        long domainId = channelDAO.addDomain(domain);

                                                        if (domainId > 0) {
                                                            domain.setId(domainId);
                                                            if(!channel.getDomainList().contains(domain)) {
                                                                channel.getDomainList().add(domain);
                                                            }

                                                            if(existingDomains.contains(domain)) {
                                                                existingDomains.remove(domain);
                                                            }

                                                            Log.d("@DomainDebug", "Domain saved !!!" + domainId+"#"+domain.getChKey()+"##"+domain.getName());
                                                        }
                                                    }
                                                }

                                            // Domains no longer present remotely: custom ones are unassigned, others deleted
                                            for(Domain domain: existingDomains) {
                                                // A custom domain is only unassigned in the DAO and
                                                // stays in the in-memory channel list; a default one
                                                // is deleted and also removed from that list.
                                                if(domain.getType() == 1) {
                                                    if (channelDAO.unAssignChannelCustomDomain(domain.getId())) {
                                                        Log.d("@DomainDebug", "Domain un assigned!!!" + domain.getFbId());
                                                    }
                                                } else {
                                                    if (channelDAO.deleteChannelDomainById(domain.getId())) {
                                                        channel.getDomainList().remove(domain);
                                                        Log.d("@DomainDebug", "Domain deleted!!!" + domain.getFbId());
                                                    }
                                                }
                                            }

                                            // The adapter is notified of the list changes, then
                                            // updateDomainSelection rebuilds it along with the
                                            // assign lists and restores any freed static domain.
                                            rapoChannelDomainsAdapter.notifyDataSetChanged();
                                            updateDomainSelection();
                                        }
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }
                        });
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Dispatches on the "receiver" extra: network status, downloaded channel details, a new logo,
     * refreshed channel data, deletion, call-queue changes and an assigned domain. Each
     * channel-specific case compares the broadcast's channel id with the current channel, ignoring
     * case, before acting. It runs on the main thread and only between onResume and onPause.
     */
    private BroadcastReceiver channelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle= intent.getExtras();
            if(bundle != null) {
                try {
                    if(bundle.containsKey("receiver")) {
                        Log.d("@ChannelActivity", "Type:"+bundle.getString("receiver"));
                        if(bundle.getString("receiver").equalsIgnoreCase("network_status")) {
                            try {
                                Bundle netStatusData= bundle.getBundle("data");
                                if(netStatusData != null && netStatusData.containsKey("status")) {
                                    // Status 0 shows the offline label; any other status, or a
                                    // missing one, hides it.
                                    if(netStatusData.getInt("status") == 0) {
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
                        } else if(bundle.getString("receiver").equalsIgnoreCase("channel_details_downloaded")) {
                            // This case reads "channel_fbid" from the top-level extras, while
                            // ch_info_thumb and ch_data_update read it from the nested "data"
                            // bundle; the local variable shadows the field of the same name.
                            String channelFBId= bundle.getString("channel_fbid");
                            if(channelFBId != null && channelFBId.equalsIgnoreCase(channel.getFbId())) {
                                // Copies the downloaded unique id and name onto the channel, then
                                // fills the URL labels and hides the loading panel shown by
                                // initUIData.
                                channel.setDomainUniqueId(bundle.getString("unique_id"));
                                channel.setDomainURI(bundle.getString("unique_name"));
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        updateChannelURLData();
                                        panelChannelDataLoading.setVisibility(View.GONE);
                                    }
                                });
                            }
                        } else if(bundle.getString("receiver").equalsIgnoreCase("ch_info_thumb")) {
                            Bundle bData= bundle.getBundle("data");
                            if(bData != null && bData.getString("channel_fbid").equalsIgnoreCase(channel.getFbId())) {
                                // The new logo is read back from this channel's local row and
                                // copied, URL and bitmap, onto the channel object before both logo
                                // views are redrawn.
                                Channel updatedChannel = channelDAO.getChannelByFBId(bData.getString("channel_fbid"));
                                if (updatedChannel != null) {
                                    channel.setChannelLogoUrl(updatedChannel.getChannelLogoUrl());
                                    channel.setChannelLogo(updatedChannel.getChannelLogo());

                                    imgChannelPageLogo.setChannelIcon(channel.getChannelLogo());
                                    // Only the small view's initials are hidden here;
                                    // txtChannelInitDefault keeps its current visibility.
                                    channelInitDefaultSM.setVisibility(View.GONE);

                                    imgChannelInfoSm.setChannelIcon(channel.getChannelLogo());
                                    imgChannelPageLogo.invalidate();
                                    imgChannelInfoSm.invalidate();
                                }
                            }
                        } else if (bundle.getString("receiver").equalsIgnoreCase("ch_data_update")) {
                            Bundle bData= bundle.getBundle("data");
                            if(bData != null && bData.getString("channel_fbid").equalsIgnoreCase(channel.getFbId())) {
                                // Replaces the channel object with a fresh local copy found by the
                                // channelFBId field; updateDomainSelection then rebuilds the
                                // domain rows and assign lists from that new object.
                                channel= channelDAO.getChannelByFBId(channelFBId);
                                runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            updateChannelURLData();
                                            updateDomainSelection();
                                            panelChannelDataLoading.setVisibility(View.GONE);
                                        }
                                    });
                            }
                        } else if(bundle.getString("receiver").equalsIgnoreCase("ch_delete")) {
                            Bundle bData= bundle.getBundle("data");
                            // Deletion notices carry the id under "channelFBId" in the data
                            // bundle, unlike the "channel_fbid" key the other cases use.
                            if(bData != null && bData.getString("channelFBId").equalsIgnoreCase(channel.getFbId())) {
                                closeActivity();
                            }
                        } else if(bundle.getString("receiver").equalsIgnoreCase("call_queue_updated")) {
                            // Reads the same session flag as onResume, so the call-list icon
                            // follows queue changes while the screen is open.
                            if(mSession.getBoolean("has_call_queues", false)) {
                                imgCallList.setVisibility(View.VISIBLE);
                            } else {
                                imgCallList.setVisibility(View.GONE);
                            }
                        } else if(bundle.getString("receiver").equalsIgnoreCase("ch_domain_assigned")) {
                            Bundle cData = bundle.getBundle("data");
                            // The domain is loaded by its local row id "dId" and added only if the
                            // channel does not already list it.
                            long dId = cData.getLong("dId");
                            Domain domain= channelDAO.getDomainById(dId);
                            if(domain != null) {
                                if(!channel.getDomainList().contains(domain)) {
                                    channel.getDomainList().add(domain);
                                    // Only the channel's rows are refreshed; the assign lists are
                                    // not rebuilt for this broadcast.
                                    rapoChannelDomainsAdapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Log.d("@EditChannel", "Error :"+ex.getMessage());
                }
            }
        }
    };

    /**
     * Builds the menu again on each tap of the toolbar menu button. Any cType other than 0 and 2
     * sees only unsubscribe, cType 0 only delete; cType 2 matches neither branch and keeps the
     * visibility the menu resource declares.
     */
    public class ChannelMenuClickHandler implements View.OnClickListener {
        @Override
        public void onClick(View btnMenu) {
            if (channel == null) {
                return;
            }
            popupMenu = new PopupMenu(mContext, btnMenu);
            popupMenu.getMenuInflater().inflate(R.menu.menu_channel, popupMenu.getMenu());
            if(channel.getcType() != 0 && channel.getcType() != 2) {
                popupMenu.getMenu().findItem(R.id.action_channel_delete).setVisible(false);
                popupMenu.getMenu().findItem(R.id.action_channel_unsubscribe).setVisible(true);
            } else if(channel.getcType() == 0) {
                popupMenu.getMenu().findItem(R.id.action_channel_delete).setVisible(true);
                popupMenu.getMenu().findItem(R.id.action_channel_unsubscribe).setVisible(false);
            }

            // Item clicks go to ChannelMenuItemClickHandler; the dismiss listener has nothing to
            // do.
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
     * Asks for a Yes/No confirmation before deleteChannel or unSubscribeChannel, passing the
     * current channel and the confirmation dialog. Button colors are set in onShow because
     * AlertDialog.getButton returns null until the dialog is shown. Returns false for every item.
     */
    public class ChannelMenuItemClickHandler implements PopupMenu.OnMenuItemClickListener {
        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            int itemId = menuItem.getItemId();
            if (itemId == R.id.action_channel_delete) {
                    AlertDialog dialog= new AlertDialog.Builder(mContext)
                            .setTitle("Delete Channel")
                            .setMessage("Are you sure, do you want to remove channel?")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    deleteChannel(channel, dialog);
                                }
                            }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).create();

                    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface arg0) {
                            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(mContext, R.color.primaryColor));
                            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mContext, R.color.primaryColor));
                        }
                    });
                    dialog.show();
            } else if (itemId == R.id.action_channel_unsubscribe) {
                    AlertDialog dialog2= new AlertDialog.Builder(mContext)
                            .setTitle("Unsubscripe Channel")
                            .setMessage("Are you sure, do you want to unsubscribe channel?")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    unSubscribeChannel(channel, dialog);
                                }
                            }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).create();

                    dialog2.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface arg0) {
                            dialog2.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(mContext, R.color.primaryColor));
                            dialog2.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mContext, R.color.primaryColor));
                        }
                    });
                    dialog2.show();
            }
            return false;
        }
    }
}
