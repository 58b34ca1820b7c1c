/*
 * Drives the signed-in user's settings screen: profile photo, display name and status message, the
 * sign-in providers that can be linked or unlinked, and one device panel each for Android, iOS and
 * web with remote logout and a multiple-device-login switch. onCreate loads the local account row
 * through UserAccountDAO and starts an asynchronous Firestore read of the user's settings
 * documents, then setupSettings binds views and listeners. When that read returns, the merged
 * account is saved locally and updateConnectedDevices draws the device panels. Profile edits go to
 * Firebase first and reach the local database and labels only after Firebase succeeds. The shared
 * userAccount field is the in-memory copy every callback mutates, and a receiver registered from
 * onResume to onPause keeps it current.
 */
package io.garronex;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;
import com.google.firebase.FirebaseTooManyRequestsException;
import com.google.firebase.auth.ActionCodeSettings;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseAuthUserCollisionException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.auth.TwitterAuthProvider;
import com.google.firebase.auth.UserInfo;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.DefaultLogger;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterConfig;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import io.garronex.adapter.LoginProvidersAdapter;
import io.garronex.adapter.UserStatusAdapter;
import io.garronex.api.FirebaseHelper;
import io.garronex.dao.RapoDBHelper;
import io.garronex.dao.UserAccountDAO;
import io.garronex.model.LoginProvider;
import io.garronex.model.UserAccount;
import io.garronex.util.AsyncTaskManager;
import io.garronex.util.NetworkUtil;
import io.garronex.util.SessionManager;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements LoginProvidersAdapter.LoginProviderHandler so each row of the connected-accounts list
 * can call back into onLink, onUnlink, onEmailLink, onSendMobileLink and onVerifyMobileLink, with
 * the row's holder passed in for the email and phone flows.
 */
public class SettingsActivity extends BaseAppCompatActivity implements LoginProvidersAdapter.LoginProviderHandler {
    private Context mContext;
    private FirebaseUser firebaseUser;
    private FirebaseFunctions mFunctions;
    private FirebaseFirestore firebaseFirestore;
    private FirebaseHelper firebaseHelper;
    /**
     * Realtime Database root; used here only by updateUserStatusMessage, which writes under
     * user_status/{loggedUserId}.
     */
    private DatabaseReference rapoFBaseRoot;

    private ProgressDialog mProgressDialog;
    private SharedPreferences mSession;
    private RapoDBHelper dbHelper;
    private UserAccountDAO userAccountDAO;
    /**
     * In-memory copy of the local account row. The Firestore settings callback, the broadcast
     * receiver and the edit callbacks all change it, and updateConnectedDevices draws the panels
     * from it alone. setupSettings guards against it being null, which happens when the DAO has no
     * row for the session key.
     */
    private UserAccount userAccount;
    /**
     * Session key read with an empty-string default. It is the Firestore user_details document id,
     * the Realtime Database path segment, the profile photo file name ({id}.jpg) and the value
     * copied to the clipboard.
     */
    private String loggedUserId;
    /**
     * btnLogout broadcasts a normal logout; btnCopyWhatIsMyId copies loggedUserId;
     * btnShowCallSettings opens the call settings screen.
     */
    private ImageView imgGoBack, btnLogout, btnCopyWhatIsMyId, btnEditProfilePhoto, btnEditProfileName, profileLogo,
            btnShowCallSettings;
    private LinearLayout panelEditProfileOptions, btnEditProfileFromGallery, btnEditProfileFromCamera, panelUpdateLoader;
    private TextView profileName, profileMsg, txt_settings_profile_joined, labelNoInternet, labelAndroidLoginDevice,
            labelAndroidLastLoginTime, labelAndroidLastLogoutTime, labelAndroidLastLoginCountry, labelIOSLoginDevice,
            labelIOSLastLoginTime, labelIOSLastLogoutTime, labelIOSLastLoginCountry, labelWebLastLoginTime,
            labelWebLastLogoutTime, labelWebLoginBrowser, labelWebLoginDevice, labelWebLastLoginCountry,
            labelIOSLogout, labelWebLogout, txtUserAndroidInstalledVersion, txtUserWebLastaccess,
            txtUserAndroidLastaccess;
    private EditText txtProfileUserName;
    /**
     * Each logout button sends deviceForceLogout for one platform and is shown only while that
     * platform counts as signed in.
     */
    private Button btnAndroidLogout, btnIOSLogout, btnWebLogout;
    private ImageView editProfileImage, imgWebDeviceType;
    private RecyclerView listConnectedAccounts;
    private RecyclerView listUserStatus;
    private RelativeLayout panelAndroidDevice, panelIOSDevice, panelWebDevice;
    private View bgAndroidDeviceStatus, bgIOSDeviceStatus, bgWebDeviceStatus;
    private LinearLayout panelAndroidLogin, panelAndroidLogout, panelIOSLogin, panelIOSLogout, panelWebLogin, panelWebLogout;
    private View lineAndroidDevice, lineIOSDevice;
    private SwitchCompat switchMultipleDeviceLoginStatus;
    private Spinner listLanguages;

    private List<String> languages = new ArrayList<>();

    /**
     * Debounce timer for display-name edits. Each qualifying keystroke cancels the pending one and
     * creates a new Timer, so only the last edit is saved.
     */
    private Timer profileTimer;
    /**
     * isTxtProfileUserNameTouched is set by a touch on the name field. afterTextChanged saves only
     * while it is true, so the setText done by btnEditProfileName does not start a save.
     */
    private boolean isTxtProfileUserNameTouched, isMemberOfChannelTouched = false;
    /**
     * Request code for the Google sign-in intent started by linkAccountWithGoogle;
     * onActivityResult matches it to finish linking.
     */
    private static final int GP_LINK = 2653;
    private Bitmap profileImage;
    private GoogleSignInClient mGoogleSignInClient;
    private GoogleSignInOptions gso;
    /**
     * Created anew by each linkAccountWithFacebook call that has no existing token;
     * onActivityResult forwards results to it while linkWith is "facebook.com".
     */
    private CallbackManager callbackManager;
    /**
     * Created by linkAccountWithTwitter; onActivityResult forwards results to it while linkWith is
     * "twitter.com".
     */
    private TwitterAuthClient twitterAuthClient;
    /**
     * Null until onCodeSent first runs. onSendMobileLink checks it to choose between a first send
     * and a resend, and onCodeSent checks it to choose the "sent" or "resent" toast.
     */
    private PhoneAuthProvider.ForceResendingToken mobileForceResendingToken;
    /**
     * Built by addMobileNumberCallback around one list row holder; mobileLoginHolder records which
     * holder that was.
     */
    private PhoneAuthProvider.OnVerificationStateChangedCallbacks mobileLoginCallback;
    private LoginProvidersAdapter.LoginProviderHolder mobileLoginHolder;
    /**
     * Verification id from onCodeSent; onVerifyMobileLink pairs it with the typed code to build
     * the phone credential.
     */
    private String mobileVerificationId;
    private String emailPattern = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@"
            + "[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
    /**
     * Provider id of the latest onLink call. onActivityResult uses it to route results that match
     * none of its own request codes to the Facebook or Twitter client.
     */
    private String linkWith;
    private SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMMM yyyy");
    /**
     * Formats the device-panel login and logout times on a 12-hour clock with an AM/PM marker.
     */
    private SimpleDateFormat deviceDateFormat = new SimpleDateFormat("dd MMM yyyy hh:mm:ss a");
    private SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a");
    /**
     * Formats the account creation time shown as the join date.
     */
    private SimpleDateFormat joinDateFormat = new SimpleDateFormat("d MMM yyyy");
    private StorageReference storageReference, imageStorageReference;
    private final CharSequence[] photoOptions = {"Take Photo", "Choose from Gallery", "Cancel"};

    private LoginProvidersAdapter loginProvidersAdapter;

    /**
     * Set by a touch on the multi-login switch. The checked listener calls the server only while
     * it is true, so setChecked from setupSettings or from a broadcast does not echo back.
     */
    private boolean isMultipleLoginStatusTouched = false;

    @Override
    public void onCreate(Bundle savedState) {
        // In this lifecycle step the session, database helper and Firebase clients are prepared
        // first, because setupSettings and the Firestore callback below use them.
        super.onCreate(savedState);
        Log.d("@Settings", "onCreate!!!");
        mContext = SettingsActivity.this;
        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
        mSession = new SessionManager(SettingsActivity.this).getSharedPreferences();
        dbHelper = RapoDBHelper.getRapoDBInstance(mContext);
        userAccountDAO = UserAccountDAO.getInstance(dbHelper);
        // The DAO lookup gets a null key when there is no session, while loggedUserId falls back
        // to an empty string for the path-building code below.
        userAccount = userAccountDAO.getUserAccount(mSession.getString("rapoAccountKey", null));
        loggedUserId = mSession.getString("rapoAccountKey", "");
        mProgressDialog = new ProgressDialog(this);
        firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        firebaseHelper = new FirebaseHelper(getApplicationContext());
        if (firebaseFirestore == null)
            firebaseFirestore = FirebaseFirestore.getInstance();
        mFunctions = FirebaseFunctions.getInstance();
        // Spinner positions index into this list in the language listener.
        languages = Arrays.asList(getResources().getStringArray(R.array.supported_languages));
        // Twitter is initialised here, before any linkAccountWithTwitter call creates a
        // TwitterAuthClient, because the Twitter kit must be set up before its clients are used.
        TwitterAuthConfig authConfig = new TwitterAuthConfig(getResources().getString(R.string.twitter_consumer_key), getResources().getString(R.string.twitter_consumer_secret));
        Twitter.initialize(new TwitterConfig.Builder(this).logger(new DefaultLogger(Log.DEBUG)).twitterAuthConfig(authConfig).debug(true).build());
        // The layout must be set before setupSettings looks up views with findViewById.
        setContentView(R.layout.settings_activity);
        rapoFBaseRoot = FirebaseDatabase.getInstance().getReference();
        storageReference = FirebaseStorage.getInstance().getReference();
        // imageStorageReference is prepared here; uploads below use
        // storageReference.child("profile/...") instead.
        imageStorageReference = storageReference.child("images");
        // Reads every document under user_details/{loggedUserId}/settings. Ids "multi_login",
        // "android", "ios" and "web" are handled and any other id is ignored. The listener runs
        // later, so setupSettings below first draws from the local copy, and the device panels are
        // drawn only once this read succeeds and the local save returns true.
        firebaseFirestore.collection("user_details").document(loggedUserId).collection("settings").get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                if (task.isSuccessful()) {
                    for (DocumentSnapshot document : task.getResult().getDocuments()) {
                        if (document.exists()) {
                            String docId = document.getId();
                            Map<String, Object> docData = document.getData();
                            Log.d("@DeviceDebug", docId + "#" + docData);
                            // Zero means absent. updateConnectedDevices hides a platform panel
                            // whose login time is 0 and shows "N/A" for a logout time of 0.
                            long loginTime = 0, logoutTime = 0, forcedLoggedOut = 0;
                            int deviceStatus = 0;
                            if (docData.containsKey("last_login") && docData.get("last_login") != null)
                                loginTime = document.getTimestamp("last_login").toDate().getTime();
                            if (docData.containsKey("last_logout") && docData.get("last_logout") != null)
                                logoutTime = document.getTimestamp("last_logout").toDate().getTime();
                            if (docData.containsKey("force_logout") && docData.get("force_logout") != null)
                                forcedLoggedOut = document.getTimestamp("force_logout").toDate().getTime();
                            // The status value is read through toString, so a stored number 2
                            // becomes "2" and then 2, which updateConnectedDevices draws as live.
                            if (docData.containsKey("status") && docData.get("status") != null)
                                deviceStatus = Integer.parseInt(docData.get("status").toString());
                            // multi_login holds the switch option (1 turns the switch on in
                            // setupSettings) and the device that set it.
                            if (docId.equals("multi_login")) {
                                userAccount.setUserSimultaneousStatus(Integer.parseInt(docData.get("option").toString()));
                                userAccount.setUserSimultaneousStatusDoneBy(docData.get("device").toString());
                            } else if (docId.equals("android")) {
                                // The Android login time only moves forward. A newer local value,
                                // such as the "ts" from an updateMultiLogin response, is kept over
                                // an older server copy; the iOS and web values below are
                                // overwritten as read.
                                if (userAccount.getLastAndroidLogin() < loginTime)
                                    userAccount.setLastAndroidLogin(loginTime);
                                userAccount.setUserAndroidForcedLogout(forcedLoggedOut);
                                userAccount.setLastAndroidLogout(logoutTime);
                                // The device label is "device,version" joined with a comma, for
                                // example "PhoneX,13".
                                userAccount.setUserAndroidDevice(docData.get("device").toString() + "," + docData.get("version").toString());
                                userAccount.setUserAndroidFrom(docData.get("country").toString());
                                userAccount.setAndroidDeviceStatus(deviceStatus);
                            } else if (docId.equals("ios")) {
                                userAccount.setLastIOSLogin(loginTime);
                                userAccount.setLastIOSLogout(logoutTime);
                                userAccount.setUserIOSForcedLogout(forcedLoggedOut);
                                userAccount.setUserIOSDevice(docData.get("device").toString() + "," + docData.get("version").toString());
                                userAccount.setUserIOSFrom(docData.get("country").toString());
                                userAccount.setIOSDeviceStatus(deviceStatus);
                            } else if (docId.equals("web")) {
                                userAccount.setLastWebLogin(loginTime);
                                userAccount.setLastWebLogout(logoutTime);
                                userAccount.setUserWebForcedLogout(forcedLoggedOut);
                                userAccount.setWebDeviceStatus(deviceStatus);
                                // Empty parts are skipped: device "desktop" with empty version
                                // gives "desktop", and both set gives "desktop,V".
                                // updateConnectedDevices picks the desktop icon by checking this
                                // string's start.
                                String deviceInfo = "";
                                if (docData.get("device").toString().length() > 0) {
                                    deviceInfo = docData.get("device").toString();
                                }
                                if (docData.get("version").toString().length() > 0) {
                                    deviceInfo += "," + docData.get("version").toString();
                                }
                                userAccount.setUserWebDevice(deviceInfo);
                                userAccount.setUserWebFrom(docData.get("country").toString());
                            }
                        }
                    }
                    // The merged account is stored locally first. The panels are redrawn only if
                    // that write reports success, and nothing changes if the Firestore read itself
                    // failed.
                    if (userAccountDAO.updateUserDeviceSettings(userAccount)) {
                        Log.d("@DeviceDebug", "User device settings updated in db!!!");
                        updateConnectedDevices();
                    }
                }
            }
        });
        setupSettings();
        Log.d("@SettingActivity", String.valueOf(getResources().getDisplayMetrics().density) + "##" + String.valueOf(getResources().getDisplayMetrics().densityDpi));
        // Only the presence of the "isLinked" extra is checked, not its value; any launch carrying
        // it tells the server that the linked providers changed.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.containsKey("isLinked"))
                notifyServerAboutUserAccountLinkChange();
        }
    }

    /**
     * Looks up every view, fills the fields that need no network (connection banner, app version,
     * join date, provider list, photo, name, status message, switch), then attaches the listeners.
     * It must run after setContentView. The name-edit and provider code rely on firebaseUser being
     * non-null.
     */
    public void setupSettings() {
        labelNoInternet = (TextView) findViewById(R.id.labelNoInternet);
        imgGoBack = (ImageView) findViewById(R.id.imgGoBack);
        btnLogout = (ImageView) findViewById(R.id.btnLogout);
        profileLogo = (ImageView) findViewById(R.id.editProfileImage);
        profileName = (TextView) findViewById(R.id.txt_settings_profile_name);
        txtProfileUserName = (EditText) findViewById(R.id.txtProfileUserName);
        btnEditProfileName = (ImageView) findViewById(R.id.btnEditProfileName);
        profileMsg = (TextView) findViewById(R.id.txt_settings_profile_msg);
        txtUserAndroidInstalledVersion = (TextView) findViewById(R.id.txtUserAndroidInstalledVersion);
        btnCopyWhatIsMyId = (ImageView) findViewById(R.id.btnCopyWhatIsMyId);
        btnShowCallSettings = (ImageView) findViewById(R.id.btnShowCallSettings);
        txt_settings_profile_joined = (TextView) findViewById(R.id.txt_settings_profile_joined);
        listConnectedAccounts = (RecyclerView) findViewById(R.id.listConnectedAccounts);
        LinearLayoutManager llmAccounts = new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false);
        listConnectedAccounts.setLayoutManager(llmAccounts);
        listUserStatus = (RecyclerView) findViewById(R.id.listUserStatus);
        listUserStatus.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false));
        btnEditProfilePhoto = (ImageView) findViewById(R.id.btnEditProfilePhoto);
        panelEditProfileOptions = (LinearLayout) findViewById(R.id.panelEditProfileOptions);
        btnEditProfileFromGallery = (LinearLayout) findViewById(R.id.btnEditProfileFromGallery);
        btnEditProfileFromCamera = (LinearLayout) findViewById(R.id.btnEditProfileFromCamera);
        panelUpdateLoader = (LinearLayout) findViewById(R.id.panelUpdateLoader);
        bgAndroidDeviceStatus = findViewById(R.id.bgAndroidDeviceStatus);
        bgIOSDeviceStatus = findViewById(R.id.bgIOSDeviceStatus);
        bgWebDeviceStatus = findViewById(R.id.bgWebDeviceStatus);
        switchMultipleDeviceLoginStatus = (SwitchCompat) findViewById(R.id.switchMultipleDeviceLoginStatus);
        labelAndroidLoginDevice = (TextView) findViewById(R.id.labelAndroidLoginDevice);
        labelAndroidLastLoginTime = (TextView) findViewById(R.id.labelAnroidLastLoginTime);
        labelAndroidLastLogoutTime = (TextView) findViewById(R.id.labelAnroidLastLogoutTime);
        labelAndroidLastLoginCountry = (TextView) findViewById(R.id.labelAndroidLastLoginCountry);
        btnAndroidLogout = (Button) findViewById(R.id.btnAndroidLogout);
        labelIOSLoginDevice = (TextView) findViewById(R.id.labelIOSLoginDevice);
        labelIOSLastLoginTime = (TextView) findViewById(R.id.labelIOSLastLoginTime);
        labelIOSLastLogoutTime = (TextView) findViewById(R.id.labelIOSLastLogoutTime);
        labelIOSLastLoginCountry = (TextView) findViewById(R.id.labelIOSLastLoginCountry);
        btnIOSLogout = (Button) findViewById(R.id.btnIOSLogout);
        labelWebLoginDevice = (TextView) findViewById(R.id.labelWebLoginDevice);
        labelWebLastLoginTime = (TextView) findViewById(R.id.labelWebLastLoginTime);
        labelWebLastLogoutTime = (TextView) findViewById(R.id.labelWebLastLogoutTime);
        labelWebLastLoginCountry = (TextView) findViewById(R.id.labelWebLastLoginCountry);
        labelWebLoginBrowser = (TextView) findViewById(R.id.labelWebLoginBrowser);
        btnWebLogout = (Button) findViewById(R.id.btnWebLogout);
        panelAndroidLogin = (LinearLayout) findViewById(R.id.panelAndroidLogin);
        panelAndroidLogout = (LinearLayout) findViewById(R.id.panelAndroidLogout);
        panelIOSLogin = (LinearLayout) findViewById(R.id.panelIOSLogin);
        panelIOSLogout = (LinearLayout) findViewById(R.id.panelIOSLogout);
        panelWebLogin = (LinearLayout) findViewById(R.id.panelWebLogin);
        panelWebLogout = (LinearLayout) findViewById(R.id.panelWebLogout);
        labelIOSLogout = (TextView) findViewById(R.id.labelIOSLogout);
        labelWebLogout = (TextView) findViewById(R.id.labelWebLogout);
        panelAndroidDevice = (RelativeLayout) findViewById(R.id.panelAndroidDevice);
        lineAndroidDevice = (View) findViewById(R.id.lineAndroidDevice);
        panelIOSDevice = (RelativeLayout) findViewById(R.id.panelIOSDevice);
        lineIOSDevice = (View) findViewById(R.id.lineIOSDevice);
        panelWebDevice = (RelativeLayout) findViewById(R.id.panelWebDevice);
        imgWebDeviceType = (ImageView) findViewById(R.id.imgWebDeviceType);
        listLanguages = (Spinner) findViewById(R.id.listLanguages);
        // This sets only the first state of the banner; the network_status broadcast in
        // broadcastReceiver updates it afterwards.
        if (NetworkUtil.getConnectivityStatus(getApplicationContext()) == NetworkUtil.TYPE_NOT_CONNECTED)
            labelNoInternet.setVisibility(View.VISIBLE);
        else
            labelNoInternet.setVisibility(View.GONE);
        try {
            String appVersionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            if (appVersionName != null)
                txtUserAndroidInstalledVersion.setText("App Version : " + appVersionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // The creation time is in epoch milliseconds and is shown only when positive. The provider
        // list is built only when a Firebase user exists, which updateLoginProviders needs.
        if (firebaseUser != null) {
            long userSignUpTime = firebaseUser.getMetadata().getCreationTimestamp();
            if (userSignUpTime > 0) {
                String accountCreatedOn = joinDateFormat.format(new Date(userSignUpTime));
                txt_settings_profile_joined.setText("Join Date :" + accountCreatedOn);
            }
            updateLoginProviders();
        }

        if (userAccount != null) {
            Log.d("@Profile", "User profile URL:" + userAccount.getPhoto_url());
            if (userAccount.getPhoto() != null)
                profileLogo.setImageBitmap(userAccount.getPhoto());
            profileName.setText(userAccount.getUserName());
            // Falls back to a fixed greeting when the stored account has no status message.
            String statusMsg = "Hey there! I am using Rapo.";
            if (userAccount.getProfileMsg() != null)
                statusMsg = userAccount.getProfileMsg();
            profileMsg.setText(statusMsg);
            Log.d("@Settings", "IS RECOVERY VERIFIED:" + userAccount.getRecoveryEmailVerified());
            // These setChecked calls run before the checked listener is attached below, so setting
            // the first state never reaches the server.
            if (userAccount.getUserSimultaneousStatus() == 1)
                switchMultipleDeviceLoginStatus.setChecked(true);
            else
                switchMultipleDeviceLoginStatus.setChecked(false);

        }
        imgGoBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        btnLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends the app-wide "logout" action with force_logout false; whatever listens for
                // that action performs the logout. The action passed to the constructor is set
                // again by setAction.
                Intent logoutIntent = new Intent("logout");
                logoutIntent.setAction("logout");
                logoutIntent.putExtra("force_logout", false);
                sendBroadcast(logoutIntent);
            }
        });

        // Returning false leaves the touch to the switch's own handling; the listener only records
        // that a person touched it.
        switchMultipleDeviceLoginStatus.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                isMultipleLoginStatusTouched = true;
                return false;
            }
        });

        // Sends updateMultiLogin with option 1 or 0 and p="a", only for user toggles. The
        // multi_login_updated broadcast clears the touch flag before calling setChecked. The outer
        // catch keeps an exception from the call setup from escaping the listener.
        switchMultipleDeviceLoginStatus.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                try {
                    if (isMultipleLoginStatusTouched) {
                        Map<String, Object> data = new HashMap<>();
                        data.put("option", new Integer(b ? 1 : 0));
                        data.put("p", "a");
                        Log.d("@MultiLoginDebug", "#" + data);
                        mFunctions.getHttpsCallable("updateMultiLogin").call(data).addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                            @Override
                            public void onComplete(@NonNull Task<HttpsCallableResult> task) {
                                // On status "ok" the server's "ts" becomes the Android last-login
                                // time in memory and in the database, and
                                // am_i_updating_multi_login is committed to the session
                                // synchronously. Any other status ends silently. A missing status
                                // key throws inside the try and shows the error toast.
                                if (task.isSuccessful()) {
                                    try {
                                        HashMap<String, Object> resp = (HashMap) task.getResult().getData();
                                        Log.d("@DeviceDebug", "Switch Resp:#" + resp);
                                        if (resp != null) {
                                            if (resp.get("status").toString().equals("ok")) {
                                                userAccount.setLastAndroidLogin(Long.parseLong(resp.get("ts").toString()));
                                                if (userAccountDAO.updateUserAccountLastAccess(
                                                        loggedUserId, Long.parseLong(String.valueOf(resp.get("ts"))))) {
                                                    Log.d("@DeviceDebug", "Timestamp updated!!" + userAccount.getLastAndroidLogin());
                                                }
                                                mSession.edit().putBoolean("am_i_updating_multi_login", true).commit();
                                                Toast.makeText(mContext, "Status updated successfully!!!", Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    } catch (Exception e) {
                                        Toast.makeText(mContext, "updateMultiLogin Error:" + e.getMessage(), Toast.LENGTH_SHORT).show();
                                        e.printStackTrace();
                                    }
                                } else {
                                    Toast.makeText(mContext, "Error :" + task.getException().getMessage(), Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Tapping the pencil shows the camera and gallery choices, and tapping again hides them.
        btnEditProfilePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (panelEditProfileOptions.getVisibility() == View.GONE) {
                    panelEditProfileOptions.setVisibility(View.VISIBLE);
                } else {
                    panelEditProfileOptions.setVisibility(View.GONE);
                }
            }
        });
        // On API 23 and above, both CAMERA and WRITE_EXTERNAL_STORAGE must already be granted to
        // open the camera. Otherwise both are requested under code 8888 and
        // onRequestPermissionsResult opens it once both are granted. Below 23 the permissions come
        // with installation, so it opens directly. Results come back under 56456.
        btnEditProfileFromCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                panelEditProfileOptions.setVisibility(View.GONE);
                if (Build.VERSION.SDK_INT >= 23) {
                    if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                            && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        Intent acIntentCamera = new Intent(mContext, CaptureCameraActivity2.class);
                        startActivityForResult(acIntentCamera, 56456);
                    } else {
                        if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)
                                || shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        }
                        requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 8888);
                    }
                } else {
                    Intent acIntentCamera = new Intent(mContext, CaptureCameraActivity2.class);
                    startActivityForResult(acIntentCamera, 56456);
                }
            }
        });
        // Needs both storage permissions on API 23 and above. The permission request and the
        // activity launch share code 56457 but arrive in different callbacks, so the two do not
        // clash.
        btnEditProfileFromGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                panelEditProfileOptions.setVisibility(View.GONE);
                if (Build.VERSION.SDK_INT >= 23) {
                    if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                            && checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        Intent acIntentGallery = new Intent(mContext, PhotoGalleryActivity.class);
                        acIntentGallery.putExtra("title", "Gallery");
                        startActivityForResult(acIntentGallery, 56457);
                    } else {
                        if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                || shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        }
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 56457);
                    }
                } else {
                    Intent acIntentGallery = new Intent(mContext, PhotoGalleryActivity.class);
                    acIntentGallery.putExtra("title", "Gallery");
                    startActivityForResult(acIntentGallery, 56457);
                }
            }
        });
        profileMsg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles the list of preset status messages, the current one highlighted. A tap on
                // a row calls updateUserStatusMessage.
                if (listUserStatus.getVisibility() == View.GONE) {
                    listUserStatus.setAdapter(new UserStatusAdapter(mContext,
                            Arrays.asList(getResources().getStringArray(R.array.user_status_messages)), profileMsg.getText().toString()));
                    listUserStatus.setVisibility(View.VISIBLE);
                } else {
                    listUserStatus.setVisibility(View.GONE);
                }
            }
        });
        // Swaps the name label for the editor, filled with the Firebase display name. The setText
        // here does not start a save unless a touch has already set the touch flag.
        btnEditProfileName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                txtProfileUserName.setText(firebaseUser.getDisplayName());
                txtProfileUserName.setVisibility(View.VISIBLE);
                profileName.setVisibility(View.GONE);
            }
        });
        txtProfileUserName.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                isTxtProfileUserNameTouched = true;
                return false;
            }
        });
        txtProfileUserName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            // Saves after 3 seconds without change once the field was touched and holds more than
            // 2 characters. Typing "Ann" and pausing saves once; cutting it to "An" cancels any
            // pending save. The Timer thread posts the work to the UI thread, because the views
            // and the Firebase listener must run there.
            @Override
            public void afterTextChanged(Editable editable) {
                final String name = editable.toString();
                if (isTxtProfileUserNameTouched && name.length() > 2) {
                    if (profileTimer != null)
                        profileTimer.cancel();
                    // A cancelled java.util.Timer cannot take new tasks, so each edit needs a new
                    // instance.
                    profileTimer = new Timer();
                    profileTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    panelUpdateLoader.setVisibility(View.VISIBLE);
                                    final UserProfileChangeRequest profileUpdates = new UserProfileChangeRequest.Builder()
                                            .setDisplayName(name).build();
                                    // The Firebase Auth profile is updated first and then the
                                    // local row. Only when both succeed does the editor close, the
                                    // server get notified through updateUserName and other screens
                                    // get the profile_update broadcasts.
                                    firebaseUser.updateProfile(profileUpdates).addOnCompleteListener(new OnCompleteListener<Void>() {
                                        @Override
                                        public void onComplete(@NonNull Task<Void> task) {
                                            if (task.isSuccessful()) {
                                                panelUpdateLoader.setVisibility(View.GONE);
                                                if (userAccountDAO.updateUserName(userAccount.getId(), name)) {
                                                    // Clearing the flag means the next programmatic
                                                    // setText in this field will not be saved until a
                                                    // new touch.
                                                    isTxtProfileUserNameTouched = false;
                                                    txtProfileUserName.setVisibility(View.GONE);
                                                    profileName.setText(name);
                                                    profileName.setVisibility(View.VISIBLE);
                                                    firebaseUser.reload();
                                                    notifyUserNameUpdate(name);
                                                    broadcastProfileUpdate();
                                                    Toast.makeText(SettingsActivity.this, "Profile updated!!!", Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        }
                                    });
                                }
                            });
                        }
                    }, 3000);
                } else {
                    if (profileTimer != null) {
                        profileTimer.cancel();
                    }
                }

            }
        });
        // The button turns grey (bg_btn6) and is disabled while deviceForceLogout runs for p="a".
        // Success hides it and failure or an exception restores it. The login and logout panels
        // stay as they are until updateConnectedDevices runs again.
        btnAndroidLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btnAndroidLogout.setBackgroundResource(R.drawable.bg_btn6);
                btnAndroidLogout.setEnabled(false);
                Map<String, Object> data = new HashMap<>();
                data.put("p", "a");
                mFunctions.getHttpsCallable("deviceForceLogout").call(data).addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                    @Override
                    public void onComplete(@NonNull Task<HttpsCallableResult> task) {
                        try {
                            if (task.isSuccessful()) {
                                btnAndroidLogout.setBackgroundResource(R.drawable.bg_btn4);
                                btnAndroidLogout.setEnabled(true);
                                btnAndroidLogout.setVisibility(View.GONE);
                                Toast.makeText(mContext, "Logout successfully!!!", Toast.LENGTH_SHORT).show();
                            } else {
                                btnAndroidLogout.setBackgroundResource(R.drawable.bg_btn4);
                                btnAndroidLogout.setEnabled(true);
                                btnAndroidLogout.setVisibility(View.VISIBLE);
                                Toast.makeText(mContext, "Logout failed!!!", Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            btnAndroidLogout.setBackgroundResource(R.drawable.bg_btn4);
                            btnAndroidLogout.setEnabled(true);
                            btnAndroidLogout.setVisibility(View.VISIBLE);
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
        // Same as the Android button but with p="i". The outer try catches failures while starting
        // the call, which leaves the button disabled.
        btnIOSLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    btnIOSLogout.setBackgroundResource(R.drawable.bg_btn6);
                    btnIOSLogout.setEnabled(false);
                    Map<String, Object> data = new HashMap<>();
                    data.put("p", "i");
                    mFunctions.getHttpsCallable("deviceForceLogout").call(data).addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                        @Override
                        public void onComplete(@NonNull Task<HttpsCallableResult> task) {
                            try {
                                if (task.isSuccessful()) {
                                    btnIOSLogout.setBackgroundResource(R.drawable.bg_btn4);
                                    btnIOSLogout.setEnabled(true);
                                    btnIOSLogout.setVisibility(View.GONE);
                                    Toast.makeText(mContext, "Logout successfully!!!", Toast.LENGTH_SHORT).show();
                                } else {
                                    btnIOSLogout.setBackgroundResource(R.drawable.bg_btn4);
                                    btnIOSLogout.setEnabled(true);
                                    btnIOSLogout.setVisibility(View.VISIBLE);
                                    Toast.makeText(mContext, "Logout failed!!!", Toast.LENGTH_SHORT).show();
                                }
                            } catch (Exception e) {
                                btnIOSLogout.setBackgroundResource(R.drawable.bg_btn4);
                                btnIOSLogout.setEnabled(true);
                                btnIOSLogout.setVisibility(View.VISIBLE);
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Same as the Android button but with p="w" for the web session.
        btnWebLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    btnWebLogout.setBackgroundResource(R.drawable.bg_btn6);
                    btnWebLogout.setEnabled(false);
                    Map<String, Object> data = new HashMap<>();
                    data.put("p", "w");
                    mFunctions.getHttpsCallable("deviceForceLogout").call(data).addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                        @Override
                        public void onComplete(@NonNull Task<HttpsCallableResult> task) {
                            try {
                                if (task.isSuccessful()) {
                                    btnWebLogout.setBackgroundResource(R.drawable.bg_btn4);
                                    btnWebLogout.setEnabled(true);
                                    btnWebLogout.setVisibility(View.GONE);
                                    Toast.makeText(mContext, "Logout successfully!!!", Toast.LENGTH_SHORT).show();
                                } else {
                                    btnWebLogout.setBackgroundResource(R.drawable.bg_btn4);
                                    btnWebLogout.setEnabled(true);
                                    btnWebLogout.setVisibility(View.VISIBLE);
                                    Toast.makeText(mContext, "Logout failed!!!", Toast.LENGTH_SHORT).show();
                                }
                            } catch (Exception e) {
                                btnWebLogout.setBackgroundResource(R.drawable.bg_btn4);
                                btnWebLogout.setEnabled(true);
                                btnWebLogout.setVisibility(View.VISIBLE);
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        btnCopyWhatIsMyId.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Copies loggedUserId as plain text under the label "my_id".
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("my_id", loggedUserId);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(mContext, "ID Copied!!!", Toast.LENGTH_SHORT).show();
            }
        });
        btnShowCallSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent acCallSettings = new Intent(mContext, WebrtcCallSettings.class);
                startActivity(acCallSettings);
            }
        });
        // Only a toast shows the picked language here; position i indexes the languages list
        // loaded in onCreate.
        listLanguages.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                Toast.makeText(mContext, "#Language " + languages.get(i), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * Tells RapoMain that the stored profile changed, the way AsyncTaskManager does for the legacy
     * flow: "profile_update" on "io.garronex.channel" with an empty Bundle and on "io.garronex"
     * with "{}".
     */
    private void broadcastProfileUpdate() {
        Intent channelIntent = new Intent("io.garronex.channel");
        channelIntent.putExtra("type", "profile_update");
        channelIntent.putExtra("receiver", "profile_update");
        channelIntent.putExtra("data", new Bundle());
        sendBroadcast(channelIntent);
        AsyncTaskManager.broadCastMessage("io.garronex", mContext, "profile_update", "{}");
    }

    /**
     * Sends the new name to the updateUserName callable without waiting. The result is only
     * logged, because the Auth profile and the local row are already updated when this runs. A
     * reply without "status" throws inside the try and is logged.
     */
    private void notifyUserNameUpdate(String userName) {
        try {
            Map<String, Object> data = new HashMap<>();
            data.put("name", userName);
            Log.d("@UserNameDebug", String.valueOf(data));
            mFunctions.getHttpsCallable("updateUserName").call(data).addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                @Override
                public void onComplete(@NonNull Task<HttpsCallableResult> task) {
                    try {
                        if (task.isSuccessful()) {
                            HashMap<String, Object> resp = (HashMap) task.getResult().getData();
                            if (resp != null && resp.get("status").toString().equals("ok")) {
                                Log.d("@UserNameDebug", "User name update notified!!");
                            } else
                                Log.d("@UserNameDebug", "User name update notified failed!!");
                        } else {
                            Log.d("@UserNameDebug", "Error :" + task.getException().getMessage());
                        }
                    } catch (Exception e) {
                        Log.d("@UserNameDebug", "Error :" + e.getMessage());
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Redraws the Android, iOS and web panels from userAccount. A panel shows only if its
     * last-login time is above 0. A platform counts as signed in when its login time is later than
     * both its logout and forced-logout times: login 500, logout 400, forced 0 shows the login
     * panel and logout button; login 500, forced 600 shows the logged-out panel instead.
     */
    private void updateConnectedDevices() {
        // Device status: 1 = away, 2 = live
        if (userAccount.getLastAndroidLogin() > 0) {
            panelAndroidDevice.setVisibility(View.VISIBLE);
            lineAndroidDevice.setVisibility(View.VISIBLE);
            if (userAccount.getAndroidDeviceStatus() == 1) {
                bgAndroidDeviceStatus.setBackgroundResource(R.drawable.bg_away);
            } else if (userAccount.getAndroidDeviceStatus() == 2) {
                bgAndroidDeviceStatus.setBackgroundResource(R.drawable.bg_live);
            } else {
                bgAndroidDeviceStatus.setBackgroundResource(android.R.color.transparent);
            }
            // Null or empty text falls back to "N/A", and the same applies to every label in the
            // three blocks.
            if (userAccount.getUserAndroidDevice() != null && userAccount.getUserAndroidDevice().length() > 0) {
                labelAndroidLoginDevice.setText(userAccount.getUserAndroidDevice());
            } else {
                labelAndroidLoginDevice.setText("N/A");
            }
            if (userAccount.getLastAndroidLogin() > 0) {
                labelAndroidLastLoginTime.setText(deviceDateFormat.format(new Date(userAccount.getLastAndroidLogin())));
            } else {
                labelAndroidLastLoginTime.setText("N/A");
            }
            if (userAccount.getLastAndroidLogout() > 0) {
                labelAndroidLastLogoutTime.setText(deviceDateFormat.format(new Date(userAccount.getLastAndroidLogout())));
            } else {
                labelAndroidLastLogoutTime.setText("N/A");
            }
            if (userAccount.getUserAndroidFrom() != null && userAccount.getUserAndroidFrom().length() > 0) {
                labelAndroidLastLoginCountry.setText(userAccount.getUserAndroidFrom());
            } else {
                labelAndroidLastLoginCountry.setText("N/A");
            }
            // Equal times count as logged out, because the comparison is strictly greater.
            if (userAccount.getLastAndroidLogin() > userAccount.getLastAndroidLogout()
                    && userAccount.getLastAndroidLogin() > userAccount.getUserAndroidForcedLogout()) {
                panelAndroidLogin.setVisibility(View.VISIBLE);
                panelAndroidLogout.setVisibility(View.GONE);
                btnAndroidLogout.setVisibility(View.VISIBLE);
                btnAndroidLogout.setEnabled(true);
                // The button is reset to enabled and bg_btn4 here in case an earlier logout call
                // left it grey.
                btnAndroidLogout.setBackgroundResource(R.drawable.bg_btn4);
            } else {
                btnAndroidLogout.setVisibility(View.GONE);
                panelAndroidLogin.setVisibility(View.GONE);
                panelAndroidLogout.setVisibility(View.VISIBLE);
            }
        } else {
            panelAndroidDevice.setVisibility(View.GONE);
            lineAndroidDevice.setVisibility(View.GONE);
        }
        // The iOS block matches the Android one and also toggles labelIOSLogout with the
        // logged-out state.
        if (userAccount.getLastIOSLogin() > 0) {
            panelIOSDevice.setVisibility(View.VISIBLE);
            lineIOSDevice.setVisibility(View.VISIBLE);
            if (userAccount.getIOSDeviceStatus() == 1) {
                bgIOSDeviceStatus.setBackgroundResource(R.drawable.bg_away);
            } else if (userAccount.getIOSDeviceStatus() == 2) {
                bgIOSDeviceStatus.setBackgroundResource(R.drawable.bg_live);
            } else {
                bgIOSDeviceStatus.setBackgroundResource(android.R.color.transparent);
            }
            if (userAccount.getUserIOSDevice() != null && userAccount.getUserIOSDevice().length() > 0) {
                labelIOSLoginDevice.setText(userAccount.getUserIOSDevice());
            } else {
                labelIOSLoginDevice.setText("N/A");
            }
            if (userAccount.getLastIOSLogin() > 0) {
                labelIOSLastLoginTime.setText(deviceDateFormat.format(new Date(userAccount.getLastIOSLogin())));
            } else {
                labelIOSLastLoginTime.setText("N/A");
            }
            if (userAccount.getLastIOSLogout() > 0) {
                labelIOSLastLogoutTime.setText(deviceDateFormat.format(new Date(userAccount.getLastIOSLogout())));
            } else {
                labelIOSLastLogoutTime.setText("N/A");
            }
            if (userAccount.getUserIOSFrom() != null && userAccount.getUserIOSFrom().length() > 0) {
                labelIOSLastLoginCountry.setText(userAccount.getUserIOSFrom());
            } else {
                labelIOSLastLoginCountry.setText("N/A");
            }
            if (userAccount.getLastIOSLogin() > userAccount.getLastIOSLogout()
                    && userAccount.getLastIOSLogin() > userAccount.getUserIOSForcedLogout()) {
                panelIOSLogin.setVisibility(View.VISIBLE);
                panelIOSLogout.setVisibility(View.GONE);
                btnIOSLogout.setVisibility(View.VISIBLE);
                btnIOSLogout.setEnabled(true);
                btnIOSLogout.setBackgroundResource(R.drawable.bg_btn4);
                labelIOSLogout.setVisibility(View.GONE);
            } else {
                btnIOSLogout.setVisibility(View.GONE);
                panelIOSLogin.setVisibility(View.GONE);
                panelIOSLogout.setVisibility(View.VISIBLE);
                labelIOSLogout.setVisibility(View.VISIBLE);
            }
        } else {
            panelIOSDevice.setVisibility(View.GONE);
            lineIOSDevice.setVisibility(View.GONE);
        }
        // The web block has no separator line. Its browser label comes from the stored account,
        // because the Firestore read in onCreate does not set it.
        if (userAccount.getLastWebLogin() > 0) {
            panelWebDevice.setVisibility(View.VISIBLE);
            if (userAccount.getWebDeviceStatus() == 1) {
                bgWebDeviceStatus.setBackgroundResource(R.drawable.bg_away);
            } else if (userAccount.getWebDeviceStatus() == 2) {
                bgWebDeviceStatus.setBackgroundResource(R.drawable.bg_live);
            } else {
                bgWebDeviceStatus.setBackgroundResource(android.R.color.transparent);
            }
            if (userAccount.getUserWebDevice() != null && userAccount.getUserWebDevice().length() > 0) {
                labelWebLoginDevice.setText(userAccount.getUserWebDevice());
                // The web device string is built in onCreate with the device first, so "desktop"
                // or "desktop,V" selects the desktop icon and anything else the generic device
                // icon. When the string is empty the icon is left unchanged.
                if(userAccount.getUserWebDevice().startsWith("desktop"))
                    imgWebDeviceType.setImageResource(R.drawable.ic_desktop);
                else
                    imgWebDeviceType.setImageResource(R.drawable.ic_device);
            } else {
                labelWebLoginDevice.setText("N/A");
            }
            if (userAccount.getLastWebLogin() > 0) {
                labelWebLastLoginTime.setText(deviceDateFormat.format(new Date(userAccount.getLastWebLogin())));
            } else {
                labelWebLastLoginTime.setText("N/A");
            }
            if (userAccount.getLastWebLogout() > 0) {
                labelWebLastLogoutTime.setText(deviceDateFormat.format(new Date(userAccount.getLastWebLogout())));
            } else {
                labelWebLastLogoutTime.setText("N/A");
            }
            if (userAccount.getUserWebFrom() != null && userAccount.getUserWebFrom().length() > 0) {
                labelWebLastLoginCountry.setText(userAccount.getUserWebFrom());
            } else {
                labelWebLastLoginCountry.setText("N/A");
            }
            if (userAccount.getUserWebBrowser() != null && userAccount.getUserWebBrowser().length() > 0) {
                labelWebLoginBrowser.setText(userAccount.getUserWebBrowser());
            } else {
                labelWebLoginBrowser.setText("N/A");
            }
            if (userAccount.getLastWebLogin() > userAccount.getLastWebLogout()
                    && userAccount.getLastWebLogin() > userAccount.getUserWebForcedLogout()) {
                panelWebLogin.setVisibility(View.VISIBLE);
                panelWebLogout.setVisibility(View.GONE);
                btnWebLogout.setVisibility(View.VISIBLE);
                btnWebLogout.setEnabled(true);
                btnWebLogout.setBackgroundResource(R.drawable.bg_btn4);
                labelWebLogout.setVisibility(View.GONE);
            } else {
                btnWebLogout.setVisibility(View.GONE);
                panelWebLogin.setVisibility(View.GONE);
                panelWebLogout.setVisibility(View.VISIBLE);
                labelWebLogout.setVisibility(View.VISIBLE);
            }
        } else {
            panelWebDevice.setVisibility(View.GONE);
        }
    }

    /**
     * Lists all five supported providers as unchecked, then marks the ones in the Firebase user's
     * provider data with their phone and email. Firebase's "password" id is shown as "email" and
     * the "firebase" entry is skipped. Lookup goes through contains and indexOf on a new
     * LoginProvider holding only the id, so matching depends on LoginProvider's equals. Ids
     * outside the five are ignored.
     */
    private void updateLoginProviders() {
        String[] loginProviders = {"google.com", "facebook.com", "phone", "twitter.com", "email"};
        List<LoginProvider> providers = new ArrayList<>();
        for (int i = 0; i < loginProviders.length; i++) {
            LoginProvider loginProvider = new LoginProvider();
            loginProvider.setProvider(loginProviders[i]);
            loginProvider.setIsChecked(0);
            providers.add(loginProvider);
        }
        List<? extends UserInfo> providerData = firebaseUser.getProviderData();
        for (UserInfo info : providerData) {
            String providerId = info.getProviderId();
            Log.d("@LoginDebug", "#" + providerId);
            if (providerId != null && !providerId.equals("firebase")) {
                providerId = providerId.equals("password") ? "email" : providerId;
                LoginProvider provider = new LoginProvider();
                provider.setProvider(providerId);
                if (providers.contains(provider)) {
                    provider = providers.get(providers.indexOf(provider));
                    provider.setIsChecked(1);
                    provider.setMobileNumber(info.getPhoneNumber());
                    provider.setEmailId(info.getEmail());
                }
            }
        }
        // Collections.sort is stable, so after sorting by name and then by link the names stay
        // ascending within each link group.
        Collections.sort(providers, LoginProvider.SORT_BY_NAME_ASC);
        Collections.sort(providers, LoginProvider.SORT_BY_LINK);
        // A new adapter, with new row holders, replaces the list on every call. That is why
        // onSendMobileLink compares holders before reusing the phone callback.
        loginProvidersAdapter = new LoginProvidersAdapter(mContext, providers, SettingsActivity.this);
        listConnectedAccounts.setAdapter(loginProvidersAdapter);
    }

    /**
     * Writes user_status/{loggedUserId}/status_message in the Realtime Database. Only when that
     * write succeeds are the in-memory account and the local row updated, and the label and toast
     * follow only a successful local update. A database error changes nothing and shows nothing.
     */
    public void updateUserStatusMessage(final String statusMessage) {
        try {
            rapoFBaseRoot.child("user_status/" + loggedUserId + "/status_message").setValue(statusMessage,
                    new DatabaseReference.CompletionListener() {
                        @Override
                        public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                            if (databaseError == null) {
                                Log.d("@Settings", "User status updated!!!");
                                userAccount.setProfileMsg(statusMessage);
                                if (userAccountDAO.updateUserProfileMessage(userAccount)) {
                                    profileMsg.setText(statusMessage);
                                    Toast.makeText(mContext, "Status message updated!!!", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the message and spinner style on the shared dialog created in onCreate, then shows it.
     */
    private void showProgressDialog(String message) {
        if (mProgressDialog != null) {
            mProgressDialog.setMessage(message);
            mProgressDialog.setIndeterminate(true);
        }
        mProgressDialog.show();
    }

    /**
     * hide keeps the dialog object so it can be shown again by showProgressDialog.
     */
    private void hideProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.hide();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("@Settings", "Settings resumed!!!");
        // Listens only for the "io.garronex.settings" action, and RECEIVER_NOT_EXPORTED keeps
        // other apps from delivering to it. It is registered on resume and removed on pause, so
        // broadcasts are handled only while the screen is in front.
        ContextCompat.registerReceiver(this, broadcastReceiver, new IntentFilter("io.garronex.settings"), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; the catch absorbs that.
            this.unregisterReceiver(broadcastReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dispatches on the "receiver" extra. network_status shows the banner only for a data status
     * of exactly 0, and a missing bundle or key hides it. device_settings_updated reloads the
     * account from the database and redraws the panels. multi_login_updated updates the switch.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                Bundle intentExtra = intent.getExtras();
                Log.d("@Settings", "GOT Service response." + (intentExtra != null ? intentExtra.getString("receiver") : ""));
                if (intentExtra != null && intentExtra.containsKey("receiver")) {
                    if (intentExtra.getString("receiver").equalsIgnoreCase("network_status")) {
                        try {
                            Bundle statusBundle = intentExtra.getBundle("data");
                            if (statusBundle != null && statusBundle.containsKey("status")
                                    && statusBundle.getInt("status") == 0)
                                labelNoInternet.setVisibility(View.VISIBLE);
                            else
                                labelNoInternet.setVisibility(View.GONE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (intentExtra.get("receiver").toString().equals("device_settings_updated")) {
                        // The account is reread from the database rather than patched, so values
                        // written by other parts of the app replace the in-memory copy.
                        userAccount = userAccountDAO.getUserAccount(loggedUserId);
                        updateConnectedDevices();
                    } else if (intentExtra.get("receiver").toString().equals("multi_login_updated")) {
                        Bundle updateBundle = intentExtra.getBundle("data");
                        if (updateBundle != null) {
                            // Bundle.getInt returns 0 for a missing key, so a bundle without
                            // "status" turns the switch off. The touch flag is cleared first so
                            // this setChecked does not call updateMultiLogin again.
                            int status = updateBundle.getInt("status");
                            userAccount.setUserSimultaneousStatus(status);
                            isMultipleLoginStatusTouched = false;
                            if (status == 1)
                                switchMultipleDeviceLoginStatus.setChecked(true);
                            else
                                switchMultipleDeviceLoginStatus.setChecked(false);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home button goes back the same way as imgGoBack.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Both requests ask for two permissions, so the launch needs exactly two results, both
     * granted; any denial ends silently. The camera launched from here also gets a "title" extra,
     * and the gallery gets "isMulti" 0.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        try {
            if (grantResults.length > 0) {
                if (requestCode == 8888) {
                    if (grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                        Intent acIntentCamera = new Intent(mContext, CaptureCameraActivity2.class);
                        acIntentCamera.putExtra("title", "Profile photo");
                        startActivityForResult(acIntentCamera, 56456);
                    }
                } else if (requestCode == 56457) {
                    if (grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                        Intent acIntentGallery = new Intent(mContext, PhotoGalleryActivity.class);
                        acIntentGallery.putExtra("title", "Gallery");
                        acIntentGallery.putExtra("isMulti", 0);
                        startActivityForResult(acIntentGallery, 56457);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The camera screen must return status "ok"; a missing status throws and lands in the
        // outer catch. Only "filepath" is used for the upload, and a null path uploads nothing.
        if (requestCode == 56456 && data != null) {//Profile photo from camera
            String photoPath = "", caption = "", size = "", mimeType = "";
            try {
                if (data.getStringExtra("status").equals("ok")) {
                    try {
                        photoPath = data.getStringExtra("filepath");
                        caption = data.getStringExtra("caption");
                        size = data.getStringExtra("size");
                        mimeType = data.getStringExtra("mime");
                        if (photoPath != null) {
                            Log.d("@ProfileUpdate", "#" + photoPath);
                            uploadProfilePhoto(photoPath);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else {
                    Toast.makeText(mContext, "Image capture cancelled!!!", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (requestCode == 56457 && data != null) {//Profile photo from gallery
            try {
                if (data.getStringExtra("status").equals("ok")) {
                    // The gallery returns a JSON array string of objects with file_path, size and
                    // mime. Each entry is uploaded, and every upload writes the same
                    // profile/{loggedUserId}.jpg, so with several picks the last upload to finish
                    // wins. imgObj is built only for the log line.
                    JSONArray selectedPhotos = new JSONArray(data.getStringExtra("data"));
                    for (int i = 0; i < selectedPhotos.length(); i++) {
                        JSONObject image = selectedPhotos.getJSONObject(i);
                        String filePath = image.getString("file_path");
                        JSONObject imgObj = new JSONObject();
                        imgObj.put("img_url", filePath);
                        imgObj.put("size", image.getString("size"));
                        imgObj.put("mime", image.getString("mime"));
                        imgObj.put("blurry_thumb_url", "");
                        Log.d("@ProfileUpdate", "#" + imgObj.toString());
                        uploadProfilePhoto(image.getString("file_path"));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (requestCode == GP_LINK && data != null) {// Link to Google account
            try {
                // getResult(ApiException.class) throws when sign-in was cancelled or failed, which
                // the catch turns into a failure toast.
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                GoogleSignInAccount account = task.getResult(ApiException.class);
                if (account != null) {
                    // The ID token requested in linkAccountWithGoogle becomes a Firebase
                    // credential and is linked to the current user. On failure the Google client
                    // signs out so the next attempt starts without a cached account, and the
                    // provider list is rebuilt either way.
                    AuthCredential credential = GoogleAuthProvider.getCredential(account.getIdToken(), null);
                    firebaseUser.linkWithCredential(credential).addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(@NonNull Task<AuthResult> task) {
                            if (task.isSuccessful()) {
                                firebaseUser.reload();
                                Toast.makeText(SettingsActivity.this, "Google account linked successfully!", Toast.LENGTH_SHORT).show();
                                updateLoginProviders();
                                notifyServerAboutUserAccountLinkChange();
                            } else {
                                if (mGoogleSignInClient != null) {
                                    mGoogleSignInClient.signOut();
                                }
                                updateLoginProviders();
                                Toast.makeText(SettingsActivity.this, "Google linking failed!!", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(mContext, "Google linking failed!!!", Toast.LENGTH_SHORT).show();
            }
        } else {
            // Results that matched none of the codes above belong to the Facebook or Twitter login
            // started by onLink. Their SDK clients need this forwarding to complete, and linkWith
            // says which one to use.
            try {
                if (linkWith != null && linkWith.equals("facebook.com"))
                    callbackManager.onActivityResult(requestCode, resultCode, data);
                else if (linkWith != null && linkWith.equals("twitter.com"))
                    twitterAuthClient.onActivityResult(requestCode, resultCode, data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Decodes the file, compresses it as JPEG at quality 100 and uploads it to
     * profile/{loggedUserId}.jpg. The chain then fetches the download URL, sets it as the Auth
     * photo, merges it into the Firestore user document as "thumb", and finally stores the bitmap
     * and URL locally. Each step starts only after the one before succeeds. An exception before
     * the upload starts is only printed, leaving the loader visible.
     */
    private void uploadProfilePhoto(final String imgPath) {
        try {
            panelUpdateLoader.setVisibility(View.VISIBLE);
            Bitmap bitmap = BitmapFactory.decodeFile(imgPath);
            String imgName = loggedUserId + ".jpg";
            StorageReference avatarRef = storageReference.child("profile/" + imgName);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            byte[] data = baos.toByteArray();
            UploadTask uploadTask = avatarRef.putBytes(data);
            uploadTask.addOnCompleteListener(new OnCompleteListener<UploadTask.TaskSnapshot>() {
                @Override
                public void onComplete(@NonNull Task<UploadTask.TaskSnapshot> task) {
                    if (task.isSuccessful()) {
                        UploadTask.TaskSnapshot taskSnapshot = task.getResult();
                        StorageMetadata metadata = taskSnapshot.getMetadata();
                        StorageReference reference = metadata.getReference();
                        // The URL is read from the uploaded file's own reference in the snapshot
                        // metadata. A failure here hides the loader with the upload-failed toast.
                        reference.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                            @Override
                            public void onSuccess(final Uri uri) {
                                if (uri != null) {
                                    UserProfileChangeRequest profileUpdates = new UserProfileChangeRequest.Builder()
                                            .setPhotoUri(uri).build();
                                    firebaseUser.updateProfile(profileUpdates).addOnCompleteListener(new OnCompleteListener<Void>() {
                                        @Override
                                        public void onComplete(@NonNull Task<Void> task) {
                                            if (task.isSuccessful()) {
                                                Map<String, Object> _pImage = new HashMap<>();
                                                _pImage.put("thumb", uri.toString());
                                                firebaseFirestore.collection("user_details").document(loggedUserId)
                                                        .set(_pImage, SetOptions.merge()).addOnCompleteListener(new OnCompleteListener<Void>() {
                                                    @Override
                                                    public void onComplete(@NonNull Task<Void> task) {
                                                        if (task.isSuccessful()) {
                                                            panelUpdateLoader.setVisibility(View.GONE);
                                                            userAccount.setPhoto(bitmap);
                                                            userAccount.setPhoto_url(uri.toString());
                                                            // The label shows the new photo and other screens
                                                            // get the profile_update broadcasts only when the
                                                            // local photo update succeeds. The Auth user is
                                                            // reloaded and the toast shown either way.
                                                            if (userAccountDAO.updateProfilePhoto(
                                                                    userAccount.getRapoId(), bitmap, uri.toString())) {
                                                                profileLogo.setImageBitmap(bitmap);
                                                                broadcastProfileUpdate();
                                                            }
                                                            firebaseUser.reload();
                                                            Toast.makeText(SettingsActivity.this, "Profile updated!!!", Toast.LENGTH_SHORT).show();
                                                        } else {
                                                            Toast.makeText(SettingsActivity.this, "Profile updated failed!!!", Toast.LENGTH_SHORT).show();
                                                        }
                                                    }
                                                });
                                            }
                                        }
                                    });
                                }
                            }
                        }).addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                panelUpdateLoader.setVisibility(View.GONE);
                                Toast.makeText(mContext, "Upload failed!!!", Toast.LENGTH_SHORT).show();
                            }
                        });
                    } else {
                        panelUpdateLoader.setVisibility(View.GONE);
                        Toast.makeText(mContext, "Upload failed!!!", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLink(LoginProvider loginProvider) {
        try {
            // linkWith is recorded before any flow starts so onActivityResult can route the
            // Facebook or Twitter result. Only google.com, facebook.com and twitter.com start a
            // flow from here.
            linkWith = loginProvider.getProvider();
            switch (loginProvider.getProvider()) {
                case "google.com":
                    linkAccountWithGoogle();
                    break;
                case "facebook.com":
                    linkAccountWithFacebook();
                    break;
                case "twitter.com":
                    linkAccountWithTwitter();
                    break;
                case "phone":
                    break;
                case "email":
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUnlink(LoginProvider loginProvider) {
        try {
            // The list shows Firebase's "password" provider as "email", so it is mapped back
            // before unlinking; this changes the LoginProvider passed in. On success the user is
            // reloaded and the list rebuilt, and on failure only a toast appears.
            loginProvider.setProvider(loginProvider.getProvider().equals("email") ? "password" : loginProvider.getProvider());
            firebaseUser.unlink(loginProvider.getProvider()).addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                @Override
                public void onComplete(@NonNull Task<AuthResult> task) {
                    if (task.isSuccessful()) {
                        firebaseUser.reload();
                        Toast.makeText(mContext, "Unlink successfully!!!", Toast.LENGTH_SHORT).show();
                        updateLoginProviders();
                    } else {
                        Toast.makeText(mContext, "Unlink is failed!!!", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onEmailLink(@NonNull final LoginProvidersAdapter.LoginProviderHolder holder) {
        try {
            // Sends a Firebase sign-in link to the typed address, with the link opened in the app
            // through ActionCodeSettings. Only after the send succeeds are email_req_for="link"
            // and rapoEmailId committed to the session. On success the button shows a resend icon;
            // on failure it shows the send icon again and the list is rebuilt. Both paths
            // re-enable the button and field.
            final String email = holder.txtLinkEmail.getText().toString();
            ActionCodeSettings actionCodeSettings;
            actionCodeSettings = ActionCodeSettings.newBuilder()
                    .setUrl("https://console.sample.example/finishSignUp").setHandleCodeInApp(true)
                    .setAndroidPackageName("io.garronex", true, "12").build();
            FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
            firebaseAuth.sendSignInLinkToEmail(email, actionCodeSettings)
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            if (task.isSuccessful()) {
                                Toast.makeText(SettingsActivity.this, "Email has been sent!", Toast.LENGTH_SHORT).show();
                                mSession.edit().putString("email_req_for", "link").putString("rapoEmailId", email).commit();
                                holder.btnLinkEmailReq.setEnabled(true);
                                holder.btnLinkEmailReq.setBackgroundResource(R.drawable.bg_circle_call);
                                holder.btnLinkEmailReq.setImageResource(R.drawable.ic_resend_mail);
                                holder.txtLinkEmail.setEnabled(true);
                            } else {
                                holder.btnLinkEmailReq.setEnabled(true);
                                holder.btnLinkEmailReq.setBackgroundResource(R.drawable.bg_circle_call);
                                holder.btnLinkEmailReq.setImageResource(R.drawable.ic_send);
                                holder.txtLinkEmail.setEnabled(true);
                                Toast.makeText(SettingsActivity.this, "Email login request failed", Toast.LENGTH_SHORT).show();
                                updateLoginProviders();
                            }
                        }
                    });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSendMobileLink(@NonNull final LoginProvidersAdapter.LoginProviderHolder holder) {
        try {
            // The callback keeps the holder it was built with. It is rebuilt whenever a different
            // holder is passed, so UI updates reach the current row.
            if (mobileLoginCallback == null || mobileLoginHolder != holder) {
                mobileLoginHolder = holder;
                addMobileNumberCallback(holder);
            }
            // A first send disables the field and button and asks Firebase to send a code with a
            // 30-second auto-retrieval timeout. Once onCodeSent has stored a resend token, the
            // same call passes that token to send a new code. The number is the country item's
            // text followed by the typed digits: "+ 44" and "123456" give "+ 44123456".
            if (mobileForceResendingToken == null) {
                holder.txtLinkMobileNumber.setEnabled(false);
                holder.btnLinkMobileReq.setEnabled(false);
                holder.btnLinkMobileReq.setBackgroundResource(R.drawable.bg_circle_darkgray);
                String mobileNo = holder.listCounryISO.getSelectedItem().toString() + holder.txtLinkMobileNumber.getText().toString();
                Log.d("@Login", "Mobile no:" + mobileNo);
                PhoneAuthProvider.getInstance().verifyPhoneNumber(mobileNo, 30, TimeUnit.SECONDS, this, mobileLoginCallback);
            } else {
                String mobileNo = holder.listCounryISO.getSelectedItem().toString() + holder.txtLinkMobileNumber.getText().toString();
                Log.d("@Login", "Resending OTP to:" + mobileNo);
                PhoneAuthProvider.getInstance().verifyPhoneNumber(mobileNo, 30,
                        TimeUnit.SECONDS, this, mobileLoginCallback, mobileForceResendingToken);
            }
            // The country code is stored after the verification request starts. "+ 44" becomes 44,
            // and text that does not parse throws into the catch, which skips only this save.
            int isoCode = Integer.parseInt(holder.listCounryISO.getSelectedItem().toString().replace("+ ", ""));
            Log.d("@ReadContactsService", "ISO Code:" + isoCode);
            mSession.edit().putInt("isoCode", isoCode).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onVerifyMobileLink(@NonNull final LoginProvidersAdapter.LoginProviderHolder holder) {
        try {
            // The button and field are disabled and a spinner is shown before the async call. The
            // failure branch restores them; on success the list is rebuilt.
            holder.btnLinkMobileOTPReq.setBackgroundResource(R.drawable.bg_circle_darkgray);
            holder.btnLinkMobileOTPReq.setEnabled(false);
            holder.txtLinkMobileOTP.setEnabled(false);
            holder.progressVerifyMobileOTP.setVisibility(View.VISIBLE);
            holder.btnLinkMobileOTPReq.setVisibility(View.GONE);
            Log.d("@Login", "#" + mobileVerificationId);
            // Pairs the verification id from onCodeSent with the typed code. updatePhoneNumber
            // attaches or replaces the phone number on the current user. An invalid-credential
            // error points to a wrong code, and a collision error means another account already
            // has the number.
            PhoneAuthCredential credential = PhoneAuthProvider.getCredential(mobileVerificationId, holder.txtLinkMobileOTP.getText().toString());
            firebaseUser.updatePhoneNumber(credential).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    if (task.isSuccessful()) {
                        firebaseUser.reload();
                        Toast.makeText(SettingsActivity.this, "Mobile number updated to account successfully!!!", Toast.LENGTH_SHORT).show();
                        updateLoginProviders();
                        notifyServerAboutUserAccountLinkChange();
                    } else {
                        if (task.getException() instanceof FirebaseAuthInvalidCredentialsException) {
                            Toast.makeText(SettingsActivity.this, "Please check the OTP!!!", Toast.LENGTH_SHORT).show();
                        } else if (task.getException() instanceof FirebaseAuthUserCollisionException) {
                            Toast.makeText(SettingsActivity.this, "Update failed due to An account exist with this number!!!", Toast.LENGTH_SHORT).show();
                        } else
                            Toast.makeText(SettingsActivity.this, "Update failed!!!", Toast.LENGTH_SHORT).show();
                        holder.btnLinkMobileOTPReq.setBackgroundResource(R.drawable.bg_circle_call);
                        holder.btnLinkMobileOTPReq.setEnabled(true);
                        holder.txtLinkMobileOTP.setEnabled(true);
                        holder.progressVerifyMobileOTP.setVisibility(View.GONE);
                        holder.btnLinkMobileOTPReq.setVisibility(View.VISIBLE);
                        updateLoginProviders();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void linkAccountWithGoogle() {
        try {
            // Asks for an ID token for the app's web client id, because onActivityResult turns
            // that token into the Google credential to link, and asks for the email too.
            gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(getString(R.string.default_web_client_id))
                    .requestEmail()
                    .build();
            mGoogleSignInClient = GoogleSignIn.getClient(getApplicationContext(), gso);
            startActivityForResult(mGoogleSignInClient.getSignInIntent(), GP_LINK);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void linkAccountWithFacebook() {
        try {
            // An existing Facebook access token is linked straight away. Without one, a login is
            // started and linking happens in onSuccess, after onActivityResult forwards the result
            // to callbackManager.
            AccessToken accessToken = AccessToken.getCurrentAccessToken();
            Profile profile = Profile.getCurrentProfile();
            if (accessToken == null) {
                // Login with Facebook
                callbackManager = CallbackManager.Factory.create();
                LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                    private ProfileTracker profileTracker;

                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        Log.d("@Login", "Facebook login success...");
                        if (loginResult != null) {
                            AuthCredential credential = FacebookAuthProvider.getCredential(loginResult.getAccessToken().getToken());
                            if (credential != null) {
                                firebaseUser.linkWithCredential(credential).addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                                    @Override
                                    public void onComplete(@NonNull Task<AuthResult> task) {
                                        if (task.isSuccessful()) {
                                            firebaseUser.reload();
                                            Toast.makeText(SettingsActivity.this, "Facebook account linked successfully!", Toast.LENGTH_SHORT).show();
                                            updateLoginProviders();
                                            notifyServerAboutUserAccountLinkChange();
                                        } else {
                                            Toast.makeText(SettingsActivity.this, "Facebook account linking failed!", Toast.LENGTH_SHORT).show();
                                            updateLoginProviders();
                                        }
                                    }
                                });
                            } else {
                                Toast.makeText(SettingsActivity.this, "Facebook account linking failed!", Toast.LENGTH_SHORT).show();
                                updateLoginProviders();
                            }

                        } else {
                            Toast.makeText(SettingsActivity.this, "Facebook account linking failed!", Toast.LENGTH_SHORT).show();
                            updateLoginProviders();
                        }
                    }

                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onError(FacebookException e) {
                        Toast.makeText(SettingsActivity.this, "Facebook account linking failed!", Toast.LENGTH_SHORT).show();
                    }
                });
                // Asks Facebook for the email and public_profile read permissions; the outcome
                // arrives in the callback registered above.
                LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("email", "public_profile"));
            } else {
                // Already logged in
                final AuthCredential credential = FacebookAuthProvider.getCredential(accessToken.getToken());
                if (credential != null) {
                    firebaseUser.linkWithCredential(credential).addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(@NonNull Task<AuthResult> task) {
                            if (task.isSuccessful()) {
                                firebaseUser.reload();
                                Toast.makeText(SettingsActivity.this, "Facebook account linked successfully!", Toast.LENGTH_SHORT).show();
                                updateLoginProviders();
                                notifyServerAboutUserAccountLinkChange();
                            } else {
                                Toast.makeText(SettingsActivity.this, "Facebook account linking failed!", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } else {
                    Toast.makeText(SettingsActivity.this, "Facebook account linking failed!", Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void linkAccountWithTwitter() {
        try {
            twitterAuthClient = new TwitterAuthClient();
            // A one-element array lets the anonymous callback store the session it receives,
            // because Java only lets lambdas and anonymous classes capture effectively final
            // locals.
            final TwitterSession[] session = {TwitterCore.getInstance().getSessionManager().getActiveSession()};
            if (session[0] == null) {
                // With no active Twitter session, authorize opens the Twitter login; its result
                // comes back through onActivityResult and then this callback. Missing data, a
                // missing credential, an exception or a failure cancels the authorization or
                // rebuilds the list so the row goes back to unlinked.
                twitterAuthClient.authorize(SettingsActivity.this, new Callback<TwitterSession>() {
                    @Override
                    public void success(Result<TwitterSession> twitterAuthResult) {
                        try {
                            if (twitterAuthResult.data != null) {
                                session[0] = twitterAuthResult.data;
                                final TwitterAuthToken authToken = session[0].getAuthToken();
                                AuthCredential credential = TwitterAuthProvider.getCredential(authToken.token, authToken.secret);
                                if (credential != null) {
                                    firebaseUser.linkWithCredential(credential).addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                                        @Override
                                        public void onComplete(@NonNull Task<AuthResult> task) {
                                            if (task.isSuccessful()) {
                                                firebaseUser.reload();
                                                Toast.makeText(SettingsActivity.this, "Twitter account linked successfully!", Toast.LENGTH_SHORT).show();
                                                updateLoginProviders();
                                                notifyServerAboutUserAccountLinkChange();
                                            } else {
                                                Toast.makeText(SettingsActivity.this, "Twitter account linking failed!", Toast.LENGTH_SHORT).show();
                                                updateLoginProviders();
                                            }
                                        }
                                    });
                                } else {
                                    Toast.makeText(SettingsActivity.this, "Twitter account linking failed!", Toast.LENGTH_SHORT).show();
                                    updateLoginProviders();
                                }
                            } else
                                twitterAuthClient.cancelAuthorize();
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.d("@TwitterLink", "#Error:" + e.getMessage());
                            updateLoginProviders();
                            twitterAuthClient.cancelAuthorize();
                        }
                    }

                    @Override
                    public void failure(TwitterException e) {
                        Log.d("@TwitterLink", "#Error:" + e.getMessage());
                        updateLoginProviders();
                        twitterAuthClient.cancelAuthorize();
                    }
                });
            } else {
                // An existing Twitter session is linked right away with its token and secret, with
                // no login screen.
                final TwitterAuthToken authToken = session[0].getAuthToken();
                AuthCredential credential = TwitterAuthProvider.getCredential(authToken.token, authToken.secret);
                if (credential != null) {
                    firebaseUser.linkWithCredential(credential).addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(@NonNull Task<AuthResult> task) {
                            if (task.isSuccessful()) {
                                firebaseUser.reload();
                                Toast.makeText(SettingsActivity.this, "Twitter account linked successfully!", Toast.LENGTH_SHORT).show();
                                updateLoginProviders();
                                notifyServerAboutUserAccountLinkChange();
                            } else {
                                Toast.makeText(SettingsActivity.this, "Twitter account linking failed!", Toast.LENGTH_SHORT).show();
                                updateLoginProviders();
                            }
                        }
                    });
                } else {
                    Toast.makeText(SettingsActivity.this, "Twitter account linking failed!", Toast.LENGTH_SHORT).show();
                    updateLoginProviders();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void addMobileNumberCallback(@NonNull final LoginProvidersAdapter.LoginProviderHolder holder) {
        // Every callback updates the holder captured here, which is why onSendMobileLink rebuilds
        // this object when the list hands it a different holder.
        mobileLoginCallback = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {

            @Override
            public void onVerificationCompleted(PhoneAuthCredential credential) {
                Log.d("@Login", "onVerificationCompleted:" + credential);
                firebaseUser.updatePhoneNumber(credential).addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            firebaseUser.reload();
                            updateLoginProviders();
                            notifyServerAboutUserAccountLinkChange();
                            Toast.makeText(SettingsActivity.this, "Mobile number updated to account successfully!!!", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(SettingsActivity.this, "Mobile number update to account failed!!!", Toast.LENGTH_SHORT).show();
                            updateLoginProviders();
                        }
                    }
                });
            }

            @Override
            public void onVerificationFailed(FirebaseException e) {
                // A failed send re-enables the number field and send button and hides the progress
                // spinner, so the user can correct the number and try again.
                Log.w("@Login", "onVerificationFailed", e);
                holder.txtLinkMobileNumber.setEnabled(true);
                holder.btnLinkMobileReq.setEnabled(true);
                holder.btnLinkMobileReq.setBackgroundResource(R.drawable.bg_circle_call);
                holder.btnLinkMobileReq.setVisibility(View.VISIBLE);
                holder.progressMobileOTP.setVisibility(View.GONE);
                updateLoginProviders();
                if (e instanceof FirebaseAuthInvalidCredentialsException) {
                } else if (e instanceof FirebaseTooManyRequestsException) {
                }
            }

            @Override
            public void onCodeSent(String verificationId, PhoneAuthProvider.ForceResendingToken token) {
                Log.d("@Login", "onCodeSent:" + verificationId);
                if (mobileForceResendingToken == null) {
                    Toast.makeText(SettingsActivity.this, "OTP has been sent", Toast.LENGTH_SHORT).show();
                } else
                    Toast.makeText(SettingsActivity.this, "OTP has been resent", Toast.LENGTH_SHORT).show();
                mobileVerificationId = verificationId;
                mobileForceResendingToken = token;
                holder.btnLinkMobileReq.setBackgroundResource(R.drawable.bg_circle_call);
                holder.btnLinkMobileReq.setImageResource(R.drawable.ic_resend_sms);
                holder.btnLinkMobileReq.setEnabled(true);
                holder.progressMobileOTP.setVisibility(View.VISIBLE);
                holder.btnLinkMobileReq.setVisibility(View.GONE);
            }

            @Override
            public void onCodeAutoRetrievalTimeOut(String verificationId) {
                holder.panelLinkMobileOTP.setVisibility(View.VISIBLE);
                holder.txtLinkMobileNumber.setEnabled(true);
                holder.btnLinkMobileReq.setEnabled(true);
                holder.btnLinkMobileReq.setVisibility(View.VISIBLE);
                holder.progressMobileOTP.setVisibility(View.GONE);
                holder.txtLinkMobileOTP.setEnabled(true);
                holder.btnLinkMobileOTPReq.setBackgroundResource(R.drawable.bg_circle_call);
                holder.btnLinkMobileOTPReq.setEnabled(true);
                holder.txtLinkMobileOTP.requestFocus();
                Toast.makeText(SettingsActivity.this, "SMS verification timeout!!!", Toast.LENGTH_SHORT).show();
            }
        };
    }

    /**
     * Calls the userProvidersUpdated callable with no payload and only logs the outcome. It runs
     * after each successful Google, Facebook, Twitter or phone link and when the screen opens with
     * the "isLinked" extra.
     */
    private void notifyServerAboutUserAccountLinkChange() {
        try {
            mFunctions.getHttpsCallable("userProvidersUpdated").call().addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                @Override
                public void onComplete(@NonNull Task<HttpsCallableResult> task) {
                    try {
                        if (task.isSuccessful()) {
                            Log.d("@ProvidersDebug", "Updated!!!");
                        } else {
                            Log.d("@ProvidersDebug", "Update failed!!!");
                        }
                    } catch (Exception e) {
                        Log.d("@ProvidersDebug", "Update failed!!!");
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void deleteUserBackupEmail(String backupEmail) {

    }
}
