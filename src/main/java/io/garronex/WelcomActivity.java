/*
 * Runs the sign-in screen, where the terms checkbox gates four login routes: Facebook, Google,
 * mobile (handed to SmsActivity) and a one-time code sent by email. Each login button first makes
 * sure four runtime permissions are granted. If any is missing, it requests them with code 7575
 * and stops; onRequestPermissionsResult then replays the same button through tryingToLoginWith.
 * Facebook and Google identities both go to getRapoDetails, which posts them to the server, while
 * the email route uses validateEmailLoginOTP; either stores the returned keys in mSession. Both
 * then reach saveAndContinueToProfile, directly or after downloadProfileImage, and it rebuilds a
 * UserAccount from those preferences, inserts it through UserAccountDAO and opens the next screen.
 */
package io.garronex;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import io.garronex.dao.RapoDBHelper;
import io.garronex.dao.UserAccountDAO;
import io.garronex.model.UserAccount;
import io.garronex.util.Helper;
import io.garronex.util.OKHttpSingleTon;
import io.garronex.util.SessionManager;

import java.io.IOException;
import java.util.Arrays;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Implements OnConnectionFailedListener because enableAutoManage(this, this) in onCreate registers
 * this activity as the Google client's failure listener, which routes failures to
 * onConnectionFailed.
 */
public class WelcomActivity extends AppCompatActivity implements GoogleApiClient.OnConnectionFailedListener {

    private String emailPattern = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";

    // ********** Member Constant Variables ******************

    private final static int RC_SIGN_IN = 101;

    // ********** Member Components **************

    private Context mContext;
    private Button btnLoginWithFB;
    private Button btnLoginWithGP;
    private Button btnLoginWithEmail;
    private CheckBox chkRapoTermsNConditions;
    private Button btnLogout;
    private Button btnLoginWithMobile;
    private Button btnAgreeNContinue;
    /**
     * Created lazily by showProgressDialog and then reused; hideProgressDialog only hides it, and
     * onStop dismisses it if it is still showing.
     */
    private ProgressDialog mProgressDialog;

    // *********** Member Variables **************

    private String tryingToLoginWith = null;
    /**
     * Asks Google sign-in for the email and basic profile, which handleGoogleSignIn reads from the
     * returned account.
     */
    private GoogleSignInOptions googleSignInOptions;
    private GoogleApiClient googleApiClient;
    /**
     * Shared state for the whole login flow: values written before a network call, such as
     * userLoginId and userName, are read back later by saveAndContinueToProfile. Each key is
     * written in its own edit with commit(), so keys are stored one at a time.
     */
    private SharedPreferences mSession;
    /**
     * Receives every activity result whose request code is not RC_SIGN_IN and forwards it to the
     * callback registered with LoginManager at the end of onCreate.
     */
    private CallbackManager callbackManager;
    private RapoDBHelper dbHelper;
    private UserAccountDAO userAccountDAO;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.mContext = this;
        // The preferences must exist before updateAccountEmail runs below, because its background
        // task writes rapoEmailId into them.
        mSession = new SessionManager(WelcomActivity.this).getSharedPreferences();

        setContentView(R.layout.welcome_activity);

        dbHelper = RapoDBHelper.getRapoDBInstance(mContext);
        // The DAO wraps the shared database helper and is used only by saveAndContinueToProfile to
        // insert the signed-in account.
        userAccountDAO = UserAccountDAO.getInstance(dbHelper);

        // Starts a background scan of the device accounts. If GET_ACCOUNTS is not yet granted, the
        // task catches the failure; it runs again from onRequestPermissionsResult once the
        // permissions are granted.
        updateAccountEmail();

        // Initialises the Facebook SDK before any AccessToken, Profile or LoginManager call made
        // by the buttons and by the callback registration below.
        FacebookSdk.sdkInitialize(getApplicationContext());

        googleSignInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestProfile()
                .build();

        // enableAutoManage ties the client to this activity's lifecycle; onStart and onStop also
        // connect and disconnect it explicitly, and the logout button signs out only while it is
        // connected.
        googleApiClient = new GoogleApiClient.Builder(WelcomActivity.this)
                .enableAutoManage(this,this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, googleSignInOptions)
                .build();

        btnLoginWithFB = (Button) findViewById(R.id.btnLoginWithFB);
        btnLoginWithGP = (Button) findViewById(R.id.btnLoginWithGP);
        btnLoginWithMobile = (Button) findViewById(R.id.btnLoginWithMobile);
        btnLoginWithEmail = (Button) findViewById(R.id.btnLoginWithEmail);
        chkRapoTermsNConditions = (CheckBox) findViewById(R.id.chkRapoTermsNConditions);
        btnLogout = (Button) findViewById(R.id.btnLogout);

        btnLoginWithFB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Every login button starts with this same check. With the box unticked, the click
                // only shows the terms toast and tryingToLoginWith is left unchanged.
                if(chkRapoTermsNConditions.isChecked()) {

                    tryingToLoginWith = "fb";

                    try {
                        // From Android M on, the four permissions are granted at run time. On
                        // older versions they come with the install, so initRapoApp runs directly.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED
                                    || checkSelfPermission(Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED
                                    || checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                                    || checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                // Whichever way this rationale check goes, the same four
                                // permissions are requested with code 7575 and the click returns.
                                // The login resumes only when onRequestPermissionsResult sees all
                                // four granted and replays this button.
                                if (shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS)
                                        && shouldShowRequestPermissionRationale(Manifest.permission.GET_ACCOUNTS)
                                        && shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                        && shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                                    requestPermissions(new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.GET_ACCOUNTS, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 7575);
                                    return;
                                }

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    requestPermissions(new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.GET_ACCOUNTS, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 7575);
                                }

                                return;
                            }

                            // Reached only when all four permissions are already granted, so
                            // initRapoApp always runs before the login proceeds.
                            Helper.initRapoApp(mSession);
                        } else {
                            Helper.initRapoApp(mSession);
                        }
                    }catch (Exception e) {
                        // An exception in the permission step is only printed, and the login still
                        // continues below.
                        e.printStackTrace();
                    }

                    // The cached token and profile pick the path: with no token a fresh login
                    // starts; an expired token is refreshed asynchronously; a token without a
                    // profile also starts a fresh login; a token with a profile goes straight to
                    // updateFacebookProfile.
                    final AccessToken accessToken = AccessToken.getCurrentAccessToken();
                    final Profile profile = Profile.getCurrentProfile();

                    Log.d("@Login","Token :-" + accessToken);

                    if (accessToken == null) {
                        // Opens the Facebook login for email and public profile. Its result comes
                        // back through onActivityResult to callbackManager and then to the
                        // FacebookCallback registered at the end of onCreate.
                        LoginManager.getInstance().logInWithReadPermissions((Activity) mContext, Arrays.asList("email", "public_profile"));
                    } else if (accessToken.isExpired()) {
                        // The refresh is asynchronous, so this click returns at once and one of
                        // the two callbacks runs later. A failed refresh falls back to a full
                        // login.
                        AccessToken.refreshCurrentAccessTokenAsync(new AccessToken.AccessTokenRefreshCallback() {
                            @Override
                            public void OnTokenRefreshed(AccessToken refreshToken) {
                                final Profile profile = Profile.getCurrentProfile();
                                if (profile == null) {
                                    LoginManager.getInstance().logInWithReadPermissions((Activity) mContext, Arrays.asList("email", "public_profile"));
                                    return;
                                }
                                // Asks for a 200 by 200 pixel picture URI; here it is only logged,
                                // and updateFacebookProfile reads the profile again on its own.
                                String profImgUrl = profile.getProfilePictureUri(200, 200).toString();
                                String profName = profile.getName();
                                String profUserId = profile.getId();

                                Log.d("@Login", "User Id:" + profUserId + "#@#" + profName + "@" + profImgUrl + "#" + refreshToken.getUserId() + "#" + refreshToken.getExpires().toString());

                                Toast.makeText(mContext, "Token refreshed and User already logged in!!!", Toast.LENGTH_SHORT).show();

                                // Passes the refreshed token, not the expired one, so the Graph
                                // request in updateFacebookProfile is made with a valid token.
                                updateFacebookProfile(profUserId,refreshToken);
                            }

                            @Override
                            public void OnTokenRefreshFailed(FacebookException e) {
                                LoginManager.getInstance().logInWithReadPermissions((Activity) mContext, Arrays.asList("email", "public_profile"));
                            }
                        });
                    } else if (profile == null) {
                        LoginManager.getInstance().logInWithReadPermissions((Activity) mContext, Arrays.asList("email", "public_profile"));
                    } else {
                        String profImgUrl = profile.getProfilePictureUri(200, 200).toString();
                        String profName = profile.getName();
                        String profUserId = profile.getId();

                        Log.d("@Login", "User ID:" + profUserId + "#@#" + profName + "@" + profImgUrl + "#~~#" + accessToken.getUserId() + "#" + accessToken.getExpires().toString());

                        Toast.makeText(mContext, "User already logged in!!!", Toast.LENGTH_SHORT).show();

                        // A still-valid token with a cached profile skips the login dialog and
                        // goes straight to the Graph request for the email.
                        updateFacebookProfile(profUserId,accessToken);
                    }

                } else {
                    Toast.makeText(mContext, "Please Accept Terms of Service!!!", Toast.LENGTH_SHORT).show();
                }
            }
        });

        btnLoginWithGP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(chkRapoTermsNConditions.isChecked()) {

                    tryingToLoginWith = "gp";

                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED
                                    || checkSelfPermission(Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED
                                    || checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                                    || checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                if (shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS)
                                        && shouldShowRequestPermissionRationale(Manifest.permission.GET_ACCOUNTS)
                                        && shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                        && shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                                    requestPermissions(new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.GET_ACCOUNTS, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 7575);
                                    return;
                                }
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    requestPermissions(new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.GET_ACCOUNTS, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 7575);
                                }

                                return;
                            }

                            Helper.initRapoApp(mSession);
                        } else {
                            Helper.initRapoApp(mSession);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The sign-in screen's result comes back to onActivityResult under RC_SIGN_IN
                    // and is turned into a GoogleSignInResult for handleGoogleSignIn.
                    Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
                    startActivityForResult(signInIntent, RC_SIGN_IN);

                } else {
                    Toast.makeText(mContext, "Please Accept Terms of Service!!!", Toast.LENGTH_SHORT).show();
                }
            }
        });

        btnLoginWithMobile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(chkRapoTermsNConditions.isChecked()) {

                    tryingToLoginWith = "mb";

                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED
                                    || checkSelfPermission(Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED
                                    || checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                                    || checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                if (shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS)
                                        && shouldShowRequestPermissionRationale(Manifest.permission.GET_ACCOUNTS)
                                        && shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                        && shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                                    requestPermissions(new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.GET_ACCOUNTS, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 7575);
                                    return;
                                }
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    requestPermissions(new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.GET_ACCOUNTS, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 7575);
                                }

                                return;
                            }

                            Helper.initRapoApp(mSession);
                        } else {
                            Helper.initRapoApp(mSession);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The mobile route hands off to SmsActivity with a plain intent, so this
                    // activity stays on the back stack underneath it.
                    Intent intent = new Intent(WelcomActivity.this, SmsActivity.class);
                    startActivity(intent);
                } else {
                    Toast.makeText(mContext, "Please Accept Terms of Service!!!", Toast.LENGTH_SHORT).show();
                }
            }
        });

        btnLoginWithEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(chkRapoTermsNConditions.isChecked()) {

                    tryingToLoginWith = "ep";

                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED
                                    || checkSelfPermission(Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED
                                    || checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                                    || checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                if (shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS)
                                        && shouldShowRequestPermissionRationale(Manifest.permission.GET_ACCOUNTS)
                                        && shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                        && shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                                    requestPermissions(new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.GET_ACCOUNTS, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 7575);
                                    return;
                                }

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    requestPermissions(new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.GET_ACCOUNTS, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 7575);
                                }

                                return;
                            }

                            Helper.initRapoApp(mSession);
                        } else {
                            Helper.initRapoApp(mSession);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The email dialog is built from scratch on every click, with a newly inflated
                    // view, so no state carries over from an earlier attempt.
                    try {

                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(WelcomActivity.this.mContext);
                        // Inflated with a null parent because the view is handed to the dialog
                        // builder instead of being attached to this activity's layout.
                        final View loginWithEmailView = getLayoutInflater().inflate(R.layout.email_login, null);
                        final ImageView imgCloseEmailLoginPopup = (ImageView) loginWithEmailView.findViewById(R.id.imgCloseEmailLoginPopup);
                        final EditText txtLoginEmail = (EditText) loginWithEmailView.findViewById(R.id.txtLoginEmail);
                        final LinearLayout panelEditEmail = (LinearLayout) loginWithEmailView.findViewById(R.id.panelEditEmail);
                        final TextView txtEditLoginEmail = (TextView) loginWithEmailView.findViewById(R.id.txtEditLoginEmail);
                        final ImageView btnEditLoginEmail = (ImageView) loginWithEmailView.findViewById(R.id.btnEditLoginEmail);
                        final EditText txtEmailLoginOTP = (EditText) loginWithEmailView.findViewById(R.id.txtEmailLoginOTP);
                        final Button btnSendOTP = (Button) loginWithEmailView.findViewById(R.id.btnSendOTP);
                        final Button btnEmailLogin = (Button) loginWithEmailView.findViewById(R.id.btnEmailLogin);
                        final Button btnReSendOTP = (Button) loginWithEmailView.findViewById(R.id.btnReSendOTP);

                        alertDialogBuilder.setView(loginWithEmailView);

                        // The dialog is created before the listeners are wired so the close button
                        // and the login handler can capture it as a final local.
                        final Dialog loginWithEmailDialog = alertDialogBuilder.create();

                        // Only afterTextChanged does work: it restyles and enables or disables the
                        // send button on every edit. Until the first edit, the button keeps
                        // whatever state the layout gave it.
                        txtLoginEmail.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                            }

                            @Override
                            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                            }

                            @Override
                            public void afterTextChanged(Editable editable) {

                                // Example: "info@mail" leaves the button grey and unclickable;
                                // adding ".co" makes the whole text match emailPattern and turns
                                // the button live.
                                if (editable != null && editable.toString().matches(emailPattern)) {
                                    btnSendOTP.setBackgroundResource(R.drawable.bg_btn);
                                    btnSendOTP.setTextColor(ContextCompat.getColor(WelcomActivity.this.mContext, R.color.colorWhite));
                                    btnSendOTP.setClickable(true);
                                } else {
                                    btnSendOTP.setBackgroundResource(R.drawable.bg_btn6);
                                    btnSendOTP.setTextColor(ContextCompat.getColor(WelcomActivity.this.mContext, R.color.clr_dark_gray));
                                    btnSendOTP.setClickable(false);
                                }
                            }
                        });

                        // The edit icon returns the dialog to its first step: it shows the email
                        // field and send button and hides the confirmed-email panel, code field,
                        // login and resend buttons.
                        btnEditLoginEmail.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                txtLoginEmail.setVisibility(View.VISIBLE);
                                btnSendOTP.setVisibility(View.VISIBLE);
                                panelEditEmail.setVisibility(View.GONE);
                                txtEmailLoginOTP.setVisibility(View.GONE);
                                btnEmailLogin.setVisibility(View.GONE);
                                btnReSendOTP.setVisibility(View.GONE);
                            }
                        });

                        imgCloseEmailLoginPopup.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                loginWithEmailDialog.dismiss();
                            }
                        });

                        // Passes the dialog's root view so the asynchronous response handler can
                        // find the same widgets and switch the dialog to its second step.
                        btnSendOTP.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                sendEmailLoginOTP(loginWithEmailView, txtLoginEmail.getText().toString(), false);
                            }
                        });

                        // Resend calls the same method with the current text of the email field.
                        btnReSendOTP.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                sendEmailLoginOTP(loginWithEmailView, txtLoginEmail.getText().toString(), true);
                            }
                        });

                        // Validates against the address shown in txtEditLoginEmail, which
                        // sendEmailLoginOTP filled after a successful send, not against the
                        // editable field.
                        btnEmailLogin.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String emailOTP = txtEmailLoginOTP.getText().toString();
                                // The code must be exactly four characters: "123" shows the toast
                                // and refocuses the field, while "1234" is sent for validation.
                                // Content is not checked here.
                                if (emailOTP != null && emailOTP.length() == 4) {
                                    validateEmailLoginOTP(loginWithEmailDialog, txtEditLoginEmail.getText().toString(), emailOTP);
                                } else {
                                    Toast.makeText(WelcomActivity.this.mContext, "Please enter OTP", Toast.LENGTH_SHORT).show();
                                    txtEmailLoginOTP.requestFocus();
                                }
                            }
                        });

                        loginWithEmailDialog.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(mContext, "Please Accept Terms of Service!!!", Toast.LENGTH_SHORT).show();
                }
            }
        });

        btnAgreeNContinue = (Button) findViewById(R.id.btn_agree_n_continue);

        btnAgreeNContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The terms dialog opens only when the box is already ticked; otherwise the same
                // toast as the login buttons appears.
                if(chkRapoTermsNConditions.isChecked()) {

                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(WelcomActivity.this.mContext);

                    LayoutInflater inflater = LayoutInflater.from(WelcomActivity.this.mContext);
                    View termsView = inflater.inflate(R.layout.terms_of_service, null);
                    Button btnCloseTermsOfService = (Button) termsView.findViewById(R.id.btnCloseTermsOfService);

                    dialogBuilder.setView(termsView);

                    final Dialog termsOfServiceDialog = dialogBuilder.create();

                    btnCloseTermsOfService.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if(termsOfServiceDialog != null) {
                                termsOfServiceDialog.dismiss();
                            }
                        }
                    });

                    termsOfServiceDialog.show();

                } else {
                    Toast.makeText(mContext, "Please Accept Terms of Service!!!", Toast.LENGTH_SHORT).show();
                }
            }
        });

        btnLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Logs out of Facebook only when a token is cached. Google sign-out runs only
                // while the client is connected. No stored preferences are cleared here.
                if(AccessToken.getCurrentAccessToken() != null) {
                    LoginManager.getInstance().logOut();
                    Log.d("@Login","Facebook logout !!!");
                }

                if(googleApiClient != null && googleApiClient.isConnected()){
                    Auth.GoogleSignInApi.signOut(googleApiClient)
                            .setResultCallback(new ResultCallback<Status>() {
                                @Override
                                public void onResult(@NonNull Status status) {
                                    Log.d("@Login","Google logout !!!" + status.getStatusMessage());
                                }
                            });
                }
            }
        });

        // Created at the end of onCreate; before this point onActivityResult would have no
        // callbackManager to forward Facebook results to.
        callbackManager = CallbackManager.Factory.create();

        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            // Kept as a field of the callback so the tracker built in onSuccess stays referenced
            // until the profile arrives.
            private ProfileTracker profileTracker;
            @Override
            public void onSuccess(LoginResult loginResult) {

                Log.d("@Login","Facebook login success...");

                final LoginResult loginResultConstant = loginResult;

                if(loginResult != null) {
                    // Right after login the SDK may not have loaded the profile yet. In that case
                    // the tracker waits for it, and only then calls updateFacebookProfile, which
                    // reads the current profile.
                    if(Profile.getCurrentProfile() == null) {
                        profileTracker = new ProfileTracker() {
                            @Override
                            protected void onCurrentProfileChanged(Profile profile, Profile profile2) {

                                // Uses the user id and token from the login result rather than the
                                // profile passed to the tracker.
                                updateFacebookProfile(loginResultConstant.getAccessToken().getUserId(),loginResultConstant.getAccessToken());
                            }
                        };
                    } else {
                        updateFacebookProfile(loginResult.getAccessToken().getUserId(),loginResult.getAccessToken());
                    }
                }
            }

            @Override
            public void onCancel() {

                // A cancelled login only logs; the screen stays as it was and the user can tap
                // again.
                Log.d("@Login","Facebook login cancel...");
            }

            @Override
            public void onError(FacebookException e) {

                Log.d("@Login","Facebook login error...");
                // Errors show a retry toast; nothing is stored and no request is made.
                Toast.makeText(mContext,"Try again!!!",Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

        if(googleApiClient != null) {
            // Connects the Google client each time the activity becomes visible; logout relies on
            // the connected state.
            googleApiClient.connect();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if(googleApiClient != null && googleApiClient.isConnected()) {
            // Disconnects only if connected, and dismisses a progress dialog still left from
            // getRapoDetails so it does not outlive the window.
            googleApiClient.disconnect();
        }

        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    // ********* Custom Methods ******************

    private void sendEmailLoginOTP(final View loginWithEmailView, final String emailId, final boolean resend) {

        // Posts the email with the fixed "chid" value "m". The call is enqueued, so the callbacks
        // run on an OkHttp worker thread, and every UI change below goes through runOnUiThread.
        try {
            RequestBody formBody = new FormBody.Builder()
                    .add("email",emailId)
                    .add("chid","m")
                    .build();
            Request request = new Request.Builder().url("https://www.chat-service.example/user/sendOPT").post(formBody).build();
            OKHttpSingleTon.getInstance(mContext).getOkHttpClient().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // A network failure is only logged; the dialog stays on the first step with no
                    // message to the user.
                    Log.d("@Login","Send OTP Request failed!!!");

                    e.printStackTrace();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        // A non-2xx response is turned into an IOException that lands in the catch
                        // below, which only prints it.
                        if (response != null && !response.isSuccessful()) {
                            Log.d("@Login","Send OTP Got Server response Error!!!");
                            throw new IOException("Unexpected code " + response);
                        }

                        // The body is read once as a string and must be a JSON object with a
                        // "status" key; a missing key throws JSONException into the same catch.
                        JSONObject obj = new JSONObject(response.body().string());

                        Log.d("@Login",obj.toString());

                        String status = obj.getString("status");

                        // Any case of "ok" counts as success and moves the dialog to the
                        // code-entry step; any other status shows a retry toast.
                        if (status.equalsIgnoreCase("ok")) {

                            WelcomActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The widgets are looked up again from the passed root view
                                    // because this method cannot see the locals declared in the
                                    // click handler.
                                    final EditText txtLoginEmail = (EditText) loginWithEmailView.findViewById(R.id.txtLoginEmail);
                                    LinearLayout panelEditEmail = (LinearLayout) loginWithEmailView.findViewById(R.id.panelEditEmail);
                                    TextView txtEditLoginEmail = (TextView) loginWithEmailView.findViewById(R.id.txtEditLoginEmail);
                                    EditText txtEmailLoginOTP = (EditText) loginWithEmailView.findViewById(R.id.txtEmailLoginOTP);
                                    Button btnSendOTP = (Button) loginWithEmailView.findViewById(R.id.btnSendOTP);
                                    Button btnEmailLogin = (Button) loginWithEmailView.findViewById(R.id.btnEmailLogin);
                                    Button btnReSendOTP = (Button) loginWithEmailView.findViewById(R.id.btnReSendOTP);

                                    txtLoginEmail.setVisibility(View.GONE);
                                    // Copies the address that was sent into the read-only label,
                                    // which the login button later reads as the address to
                                    // validate.
                                    txtEditLoginEmail.setText(emailId);
                                    panelEditEmail.setVisibility(View.VISIBLE);
                                    txtEmailLoginOTP.setVisibility(View.VISIBLE);
                                    btnSendOTP.setVisibility(View.GONE);
                                    btnEmailLogin.setVisibility(View.VISIBLE);
                                    btnReSendOTP.setVisibility(View.VISIBLE);

                                    Toast.makeText(WelcomActivity.this.mContext, "OTP has been sent to your email id!!!", Toast.LENGTH_SHORT).show();
                                }
                            });

                        } else {
                            WelcomActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(WelcomActivity.this.mContext, "Please try again!!!", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void validateEmailLoginOTP(final Dialog loginDialog, final String emailId, final String emailOtp) {

        try {
            // Sends the email, the four-character code and the same "chid" value as the send
            // request. The response is handled on the OkHttp worker thread.
            RequestBody formBody = new FormBody.Builder()
                    .add("email",emailId)
                    .add("otp",emailOtp)
                    .add("chid","m")
                    .build();

            Request request = new Request.Builder().url("https://www.chat-service.example/user/validateOPT").post(formBody).build();

            OKHttpSingleTon.getInstance(mContext).getOkHttpClient().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.d("@Login","Validate login OTP Error!!!");
                    e.printStackTrace();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        if (response != null && !response.isSuccessful()) {
                            Log.d("@Login","Validate OTP Got Server response Error!!!");
                            throw new IOException("Unexpected code " + response);
                        }

                        JSONObject obj = new JSONObject(response.body().string());
                        // The response carries the account key and tokens, so only its status is logged
                        Log.d("@Login","#@" + obj.optString("status"));

                        String status = obj.getString("status");
                        if (status.equalsIgnoreCase("ok")) {
                            String rapoEmailId = emailId;
                            String userName = rapoEmailId.split("@")[0];
                            if (obj.has("user_name") && !obj.getString("user_name").equals("")) {
                                userName = obj.getString("user_name");
                            }

                            // These three keys are required; if any is missing, getString throws,
                            // nothing below is stored and the dialog stays open.
                            String userKey = obj.getString("user_key");
                            String aStatus = obj.getString("a_status");
                            String fbToken = obj.getString("firebaseToken");
                            String thumbURL = null;
                            if (obj.has("thumbnail_url") && !obj.getString("thumbnail_url").equals("")) {
                                thumbURL = obj.getString("thumbnail_url");
                            }

                            //Store details to preference.
                            mSession.edit().putString("loginProvider", "email").commit();
                            mSession.edit().putString("rapoEmailId", rapoEmailId).commit();
                            mSession.edit().putString("userName", userName).commit();
                            // Resets the contacts flag to 0 for the new login; the email route
                            // does not reset the backup, channel or contacts-loaded flags that
                            // getRapoDetails clears.
                            mSession.edit().putInt("is_contacts_rapo_id_updated", 0).commit();
                            mSession.edit().putString("rapoAccountKey", userKey).commit();
                            mSession.edit().putString("user_status", aStatus).commit();
                            mSession.edit().putString("user_fb_token", fbToken).commit();

                            // Here the backup email fields are optional, unlike in getRapoDetails
                            // where a missing one aborts the login.
                            if(obj.has("backup_emails")) {
                                mSession.edit().putString("recovery_email", obj.getString("backup_emails")).commit();
                                mSession.edit().putInt("recovery_email_verified", obj.getInt("backup_email_status")).commit();
                            }

                            if(obj.has("color_code")) {
                                mSession.edit().putString("user_color_code", obj.getString("color_code")).commit();
                            }

                            // With a thumbnail, saving waits for downloadProfileImage to finish;
                            // without one, the account is saved at once with no photo. Either way
                            // the save runs off the main thread.
                            if (thumbURL != null && !thumbURL.equals("")) {
                                downloadProfileImage(thumbURL);
                            } else {
                                saveAndContinueToProfile(thumbURL, null);
                            }

                            // The dialog is dismissed on the UI thread once saving has been
                            // started. When an image is downloading, this can happen before the
                            // account is stored.
                            WelcomActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (loginDialog != null && loginDialog.isShowing()) {
                                        loginDialog.dismiss();
                                    }
                                }
                            });

                        } else {
                            WelcomActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Shown for any non-ok status, for example a wrong or expired
                                    // code; the dialog stays open so the code can be retyped.
                                    Toast.makeText(WelcomActivity.this.mContext, "Please enter valid token!!!", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateAccountEmail() {
        // Scans the device's Google accounts on a background thread, because AccountManager is
        // accessed here outside the UI.
        AsyncTask<Void,Void,Void> updateAccountEmailTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    String profileEmailAddress = null;

                    Log.d("@ACCOUNT_DETAILS","It is called!!!");
                    Pattern emailPatternRegex = Patterns.EMAIL_ADDRESS;
                    // Without GET_ACCOUNTS this call can throw; the catch logs it and the task
                    // ends with nothing written.
                    Account[] accounts = AccountManager.get(mContext).getAccountsByType("com.google");

                    for (Account account : accounts) {
                        Log.d("@ACCOUNT_DETAILS",account.name);
                        // Takes the first account whose name is a full email by
                        // Patterns.EMAIL_ADDRESS and stores it as rapoEmailId. If none matches,
                        // the key keeps its previous value. An email-code login later overwrites
                        // it.
                        if (emailPatternRegex.matcher(account.name).matches()) {
                            profileEmailAddress = account.name;
                            mSession.edit().putString("rapoEmailId", profileEmailAddress).commit();
                            break;
                        }
                    }
                } catch (Exception e) {
                    Log.d("@ACCOUNT_DETAILS","ERROR:" + e.getMessage());
                    e.printStackTrace();

                    return null;
                }
                return null;
            }
        };
        // Runs asynchronously, so onCreate continues before the scan finishes.
        updateAccountEmailTask.execute();
    }

    private void updateFacebookProfile(final String profUserId,final AccessToken token) {

        try {
            // Name and picture come from the cached profile; the token decides whose data the
            // Graph request returns.
            final Profile profile = Profile.getCurrentProfile();
            final String photoURL = profile.getProfilePictureUri(200, 200).toString();
            final String name = profile.getName();

            GraphRequest request = GraphRequest.newMeRequest(token, new GraphRequest.GraphJSONObjectCallback() {
                @Override
                public void onCompleted(JSONObject jsonObject, GraphResponse graphResponse) {
                    if (jsonObject != null) {
                        try {
                            // The email comes only from the Graph response. If the account returns
                            // no email, getString throws, the catch only prints and getRapoDetails
                            // is never called.
                            String email = jsonObject.getString("email");
                            Log.d("@Login",jsonObject.getString("id") + "##" + jsonObject.getString("email"));
                            // Passes the Facebook user id as the auth key with provider
                            // "facebook"; the name and picture were captured before the request.
                            getRapoDetails(profUserId, "facebook", name, email, photoURL);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });

            Bundle parameters = new Bundle();
            // Limits the "me" request to id and email, which are the only fields read in the
            // callback.
            parameters.putString("fields", "id,email");
            request.setParameters(parameters);
            request.executeAsync();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showProgressDialog(String msg) {
        // The message is set only when the dialog is first created, so later calls reuse it with
        // the first message.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setMessage(msg);
            mProgressDialog.setIndeterminate(true);
        }

        mProgressDialog.show();
    }

    private void hideProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            // hide() keeps the instance so a later showProgressDialog can show it again; onStop is
            // what dismisses it.
            mProgressDialog.hide();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.d("@Login","Request Code:" + requestCode);

        // Both Google sign-in and connection-resolution results arrive under RC_SIGN_IN; every
        // other code is handed to the Facebook callbackManager.
        if(requestCode == RC_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleGoogleSignIn(result);
        } else {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void handleGoogleSignIn(GoogleSignInResult result) {

        // On failure only the status message is logged and no progress dialog is shown.
        if(result.isSuccess()) {

            GoogleSignInAccount account = result.getSignInAccount();
            String profUserId = account.getId();
            String name = account.getDisplayName();
            String email = account.getEmail();
            // A Google account without a photo gives null here, and getRapoDetails then sends an
            // empty thumb and saves without downloading an image.
            String photoURL = account.getPhotoUrl() == null ? null : String.valueOf(account.getPhotoUrl());

            Log.d("@Login", "ID:" + profUserId + "##" + name + "##" + email + "##" + photoURL);

            // Passes the Google account id as the auth key with provider "google", through the
            // same server check as Facebook.
            getRapoDetails(profUserId, "google", name, email, photoURL);

        } else {
            Log.d("@Login","Login failed!!!" + result.getStatus().getStatusMessage());
        }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.d("@Login","Google Plus login failed:" + connectionResult.getErrorMessage());

        // Without a resolution the error is only shown as a toast. Otherwise the resolution
        // starts, and its result returns under RC_SIGN_IN through onActivityResult.
        if(!connectionResult.hasResolution()) {
            Toast.makeText(mContext,"Error:" + connectionResult.getErrorMessage(),Toast.LENGTH_SHORT).show();
            return;
        }

        resolveSignInError(connectionResult);
    }

    private void resolveSignInError(ConnectionResult connectionResult){
        if (connectionResult.hasResolution()) {
            try {
                // Starts the resolution screen with the same request code as sign-in, so its
                // result is handled as a sign-in result.
                connectionResult.startResolutionForResult(this, RC_SIGN_IN);
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
                // If the resolution intent cannot be sent, the client simply tries to connect
                // again.
                googleApiClient.connect();
            }
        }
    }

    private void getRapoDetails(final String authKey, final String provider, final String profName, final String email, final String photoURL) {

        try {
            // The identity is stored before the network call, because saveAndContinueToProfile
            // later reads userLoginId, loginProvider and userName back from the preferences.
            mSession.edit().putString("userLoginId", authKey).commit();
            mSession.edit().putString("loginProvider", provider).commit();
            mSession.edit().putString("userName", profName).commit();
            // Resets the backup, channel and contacts-loaded flags to 0 so the screens after login
            // treat this as a fresh session.
            mSession.edit().putInt("is_backup", 0).commit();

            mSession.edit().putInt("is_channels_loaded", 0).commit();
            mSession.edit().putInt("is_contacts_loaded", 0).commit();

            // Shown here and hidden on failure, on a non-ok status and on exceptions; onStop
            // dismisses it if it is still showing.
            showProgressDialog("Login...");
            // Sends the provider's user id, provider name, display name, email and picture URL; a
            // null picture is sent as an empty string.
            RequestBody formBody = new FormBody.Builder()
                    .add("authKey",authKey)
                    .add("provider",provider)
                    .add("name",profName)
                    .add("email",email)
                    .add("thumb",photoURL == null ? "" : photoURL)
                    .build();

            Request request = new Request.Builder().url("https://www.chat-service.example/user/checkOauth").post(formBody).build();
            OkHttpClient ohc = OKHttpSingleTon.getInstance(mContext).getOkHttpClient();

            if(ohc != null) {
                ohc.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.d("@Login","Getting details from rapo failed!!!");

                        WelcomActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideProgressDialog();
                                Toast.makeText(WelcomActivity.this.mContext,"Please try again!!!",Toast.LENGTH_SHORT).show();
                            }
                        });

                        e.printStackTrace();
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        try {
                            // A non-2xx response becomes an IOException that reaches the catch
                            // below, which hides the progress dialog.
                            if (response != null && !response.isSuccessful()) {
                                Log.d("@Login","Got Server response Error!!!");
                                throw new IOException("Unexpected code " + response);
                            }

                            Log.d("@Login",String.valueOf(response));
                            Log.d("@Login",String.valueOf(response.body()));

                            JSONObject obj = new JSONObject(response.body().string());

                            // The response carries the account key and tokens, so only its status is logged
                            Log.d("@Login",obj.optString("status"));

                            String status = obj.getString("status");
                            String userKey;
                            String aStatus;
                            String fbToken;

                            // On "ok" six keys are required: user_key, a_status, firebaseToken,
                            // backup_emails, backup_email_status and color_code. If any is
                            // missing, getString or getInt throws and the catch hides the dialog,
                            // leaving the keys read so far stored.
                            if (status.equalsIgnoreCase("ok")) {

                                userKey = obj.getString("user_key");
                                aStatus = obj.getString("a_status");
                                fbToken = obj.getString("firebaseToken");

                                mSession.edit().putString("rapoAccountKey", userKey).commit();
                                mSession.edit().putString("user_status", aStatus).commit();
                                mSession.edit().putString("user_fb_token", fbToken).commit();
                                mSession.edit().putString("recovery_email", obj.getString("backup_emails")).commit();
                                mSession.edit().putInt("recovery_email_verified", obj.getInt("backup_email_status")).commit();
                                mSession.edit().putString("user_color_code", obj.getString("color_code")).commit();

                                // With a picture URL the save waits for the image download;
                                // otherwise the account is saved straight away without a photo.
                                if (photoURL != null && !photoURL.equals("")) {
                                    downloadProfileImage(photoURL);
                                } else {
                                    saveAndContinueToProfile(photoURL, null);
                                }

                            } else {
                                // Any other status hides the dialog and shows a failure toast. The
                                // identity written before the call stays in the preferences.
                                WelcomActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        hideProgressDialog();
                                        Toast.makeText(WelcomActivity.this.mContext, "Login failed.Try again!!!", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Any exception while parsing or storing hides the progress dialog, so
                            // the user is not left behind a spinner.
                            WelcomActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    hideProgressDialog();
                                }
                            });
                        }
                    }
                });
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void downloadProfileImage(final String profPhotoUrl) {

        try {
            Log.d("@Login","PHOTO URL:" + profPhotoUrl);
            // Only a non-null URL starts a download; with null, nothing is saved and only a log
            // line is written.
            if(profPhotoUrl != null) {
                Request request = new Request.Builder().url(profPhotoUrl).build();
                OKHttpSingleTon.getInstance(mContext).getOkHttpClient().newCall(request).enqueue(new Callback() {
                    // A failed download only logs, so the account is not saved on this path.
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.d("@Login","Download profile image error!!!");
                        e.printStackTrace();
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {

                        try {
                            if (response != null && !response.isSuccessful()) {
                                Log.d("@Login","Got Server response Error!!!");
                                throw new IOException("Unexpected code " + response);
                            }

                            // decodeStream returns null for data it cannot decode;
                            // saveAndContinueToProfile then stores the account without a photo or
                            // photo URL.
                            Bitmap bmp = BitmapFactory.decodeStream(response.body().byteStream());

                            Log.d("@Login","Profile image downloaded!!!");
                            // Runs on the OkHttp worker thread, so the database insert and the
                            // activity start that follow happen off the main thread.
                            saveAndContinueToProfile(profPhotoUrl, bmp);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else {
                Log.d("@Login","Profile image url is null!!!");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the local account entirely from mSession, including keys set elsewhere (rapoMobileNo,
     * isoCode, api_user_id) that read as null or 0 when absent. It runs only when the server has
     * stored rapoAccountKey.
     */
    private void saveAndContinueToProfile(String profPhotoUrl, Bitmap bmp) {
        // *********** Save Details To Local DB & Continue ******************

        if (mSession.getString("rapoAccountKey", null) != null) {
            UserAccount account = new UserAccount();

            account.setRapoId(mSession.getString("rapoAccountKey", null));
            account.setMobileNo(mSession.getString("rapoMobileNo", null));
            account.setCountryCode(mSession.getInt("isoCode", 0));
            account.setUserName(mSession.getString("userName", null));
            account.setEmailId(mSession.getString("rapoEmailId", null));
            account.setUserLoginId(mSession.getString("userLoginId", null));
            account.setUserLoginProvider(mSession.getString("loginProvider", null));
            account.setUserApiId(mSession.getString("api_user_id", null));
            account.setProfileMsg(null);
            account.setColorCode(mSession.getString("user_color_code", null));

            // The photo URL is stored only together with a decoded bitmap, so a failed decode
            // leaves both empty.
            if (bmp != null) {
                account.setPhoto_url(profPhotoUrl);
                account.setPhoto(bmp);
            }

            account.setFbToken(mSession.getString("user_fb_token", null));
            account.setRecoveryEmail(mSession.getString("recovery_email", null));
            account.setRecoveryEmailVerified(mSession.getInt("recovery_email_verified", 0));

            try {
                // addUserAccount returns the new row id; a value above 0 means the insert
                // succeeded, and only then are the flags set and the next screen started.
                long userid = userAccountDAO.addUserAccount(account);

                if (userid > 0) {
                    account.setId((int) userid);

                    Log.d("@Login","User account saved in DB!!!");

                    // isInstalled and isProfileUpdated are both set to true after a successful
                    // insert, before the next screen opens.
                    mSession.edit().putBoolean("isInstalled", true).commit();

                    String user_status = mSession.getString("user_status", null);

                    mSession.edit().putBoolean("isProfileUpdated", true).commit();

                    if (user_status != null) {
                        // An account status of "n" opens ChannelNewDefault; any other status, or
                        // none, opens RapoMain.
                        if (user_status.equals("n")) {
                            Intent intent = new Intent(mContext, ChannelNewDefault.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            // setFlags replaces the flags set on the line before, so the intent
                            // carries NEW_TASK and CLEAR_TASK, which starts the screen in a
                            // cleared task without this activity.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(mContext, RapoMain.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        }
                    } else {
                        Intent intent = new Intent(mContext, RapoMain.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }
                }
            } catch (Exception e) {
                // A failed insert is only logged; the preferences keep the server keys and the
                // user stays on this screen.
                Log.d("@Login","Error:" + e.getMessage());
            }
        } else {
            Log.d("@Login","Registration key error");
        }
    }

    /**
     * Fetches an OAuth token for the account name in params[0] with the profile scope on a
     * background thread. Any of the three caught exceptions ends with null, and onPostExecute only
     * logs the result.
     */
    private class RetrieveGPTokenTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            String accountName = params[0];

            String accessToken = null;

            try {
                accessToken = GoogleAuthUtil.getToken(getApplicationContext(), accountName,"oauth2:https://www.googleapis.com/auth/userinfo.profile");
                return accessToken;
            } catch (IOException e) {
                e.printStackTrace();
            } catch (UserRecoverableAuthException e) {
                e.printStackTrace();
            } catch (GoogleAuthException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(final String token) {
            super.onPostExecute(token);

            Log.d("@Login","Token  is :" + token);
        }
    }

    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        // Builds a two-button dialog: OK runs the given listener, and Cancel has no listener, so
        // it only closes the dialog.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", null)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int permsRequestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(permsRequestCode, permissions, grantResults);

        // Only request code 7575 is handled; all four login buttons use it.
        switch(permsRequestCode){
            case 7575:{
                boolean contactsPermission = false;
                boolean accountsPermission = false;
                boolean writeStoragePermission = false;
                boolean readStoragePermission = false;
                try {
                    // The results follow the order of the request array: contacts, accounts, write
                    // storage, read storage. If the prompt was interrupted, the array can be
                    // empty; the index error is caught, so nothing runs.
                    contactsPermission = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    accountsPermission = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                    writeStoragePermission = grantResults[2] == PackageManager.PERMISSION_GRANTED;
                    readStoragePermission = grantResults[3] == PackageManager.PERMISSION_GRANTED;

                    if(contactsPermission && accountsPermission && writeStoragePermission && readStoragePermission){
                        // With all four granted, initRapoApp runs and the account scan is repeated
                        // now that GET_ACCOUNTS is allowed. The replayed click then passes its
                        // permission check, so it does not prompt again.
                        Helper.initRapoApp(mSession);
                        updateAccountEmail();

                        // Resume the login that was interrupted by the permission prompt
                        if(tryingToLoginWith != null) {
                            if(tryingToLoginWith.equals("gp")) {
                                btnLoginWithGP.performClick();
                            } else if(tryingToLoginWith.equals("fb")) {
                                btnLoginWithFB.performClick();
                            } else if(tryingToLoginWith.equals("mb")) {
                                btnLoginWithMobile.performClick();
                            } else if(tryingToLoginWith.equals("ep")) {
                                btnLoginWithEmail.performClick();
                            }
                        }
                    } else {
                        // Any denial only shows this toast; the interrupted login is not resumed,
                        // and tapping the button again prompts again.
                        Toast.makeText(mContext,"Required permissions to continue!!!",Toast.LENGTH_SHORT).show();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
        }
    }
}
