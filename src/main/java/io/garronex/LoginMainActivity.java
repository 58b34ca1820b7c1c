/*
 * Runs the sign-in screen, offering three ways to sign in: an emailed sign-in link, an SMS
 * one-time code, or the FirebaseUI provider picker. When the activity is opened with a "data"
 * bundle holding a sign-in link, it completes that email-link sign-in. Before each path it asks
 * for READ_PHONE_STATE; with the permission it stores the SIM's dial code and device id in the
 * session preferences. Without it, loginWith records the chosen path so onRequestPermissionsResult
 * can replay the matching button click. Each successful sign-in reaches onLoginHandler, which
 * copies the Firebase user and its ID-token claims into the session; saveAndContinueToProfile then
 * turns those session values into a local UserAccount row and opens either the profile screen or
 * the main screen. The phone path carries mobileVerificationId and mobileForceResendingToken
 * across the send, resend and code-entry steps.
 */
package io.garronex;

import android.Manifest;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.firebase.ui.auth.AuthUI;
import com.firebase.ui.auth.IdpResponse;
import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;
import com.google.firebase.FirebaseTooManyRequestsException;
import com.google.firebase.auth.ActionCodeSettings;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthActionCodeException;
import com.google.firebase.auth.FirebaseAuthEmailException;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseAuthUserCollisionException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.functions.FirebaseFunctions;

import io.garronex.dao.RapoDBHelper;
import io.garronex.dao.UserAccountDAO;
import io.garronex.model.ISOcode;
import io.garronex.model.UserAccount;
import io.garronex.util.AsyncTaskManager;
import io.garronex.util.Helper;
import io.garronex.util.NetworkUtil;
import io.garronex.util.SessionManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class LoginMainActivity extends AppCompatActivity {
    /**
     * Request codes that tell results apart: the FirebaseUI sign-in and the account picker come
     * back through onActivityResult, and the single-permission READ_PHONE_STATE request comes back
     * through onRequestPermissionsResult; the three-permission request in onLoginHandler uses the
     * literal 7575 instead.
     */
    private static final int RC_SIGN_IN = 4523;
    private static final int ACCOUNT_PIC_REQ = 3577;
    private static final int ACT_MNG_REQ = 3235;

    private FirebaseFunctions mFunctions;
    /**
     * Shared preferences from SessionManager; every step of the flow talks to the others through
     * keys written here with commit, which writes synchronously before the next step reads them.
     */
    private SharedPreferences mSession;
    private TextView labelLoginMsg, labelTermsAndConditions;
    private Button btnLoginWithEmail, btnLoginWithMobile;
    private EditText txtEmailLoginId, txtEmailLoginIdOTP;
    private Spinner listCounryISO;
    private ImageView btnMobileOTPLoginReq, btnMobileLoginReq, btnEmailLoginOTPReq, btnEmailLoginReq, btnUpdateMobileUserName;
    private ProgressBar progressEmailLogin;

    private EditText txtMobileLoginNumber, txtMobileUserName, txtMobileLoginIdOTP;
    private LinearLayout panelEmailOTPLogin, panelEmailLogin, panelMobileUserName, panelMobileNumber, panelMobileLogin, panelMobileOTPLogin, btnLoginWithOther;
    /**
     * Set by onCodeSent and read when the user submits a typed code; cleared whenever the phone
     * number text changes, so a code is only checked against the verification started for the
     * number currently shown.
     */
    private String mobileVerificationId;
    /**
     * Built in initListeners after the click listeners are registered, but before any click can
     * run, so the send button always passes a non-null callback object to verifyPhoneNumber.
     */
    private PhoneAuthProvider.OnVerificationStateChangedCallbacks mobileLoginCallback;
    /**
     * Null means the next send is a first request; once onCodeSent stores a token, the send button
     * passes it back to force a fresh SMS. Editing the number resets it to null.
     */
    private PhoneAuthProvider.ForceResendingToken mobileForceResendingToken;
    private List<Integer> isoCodes = new ArrayList<Integer>();
    /**
     * One entry per country from the paired resource arrays, sorted once in onCreate; the spinner
     * adapter wraps this same list, so an index from indexOf is directly usable as a spinner
     * position.
     */
    private List<ISOcode> isoCodeList = new ArrayList<ISOcode>();
    private ArrayAdapter<ISOcode> isoCodesAdapter;
    private String[] countryNames, isoCodesPlus;

    private UserAccountDAO userAccountDAO;
    private RapoDBHelper dbHelper;
    private ProgressBar progressMobileOTP;
    private TelephonyManager telephonyManager;
    private CheckBox chkRapoTermsNConditions;
    private Button btn_agree_n_continue;

    /**
     * Remembers which button was waiting on the permission dialog, as "email", "mobile" or
     * "others"; onRequestPermissionsResult reads it to replay that button's click after a grant.
     * It is never cleared.
     */
    private String loginWith;
    private String emailPattern="^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The session, database helper and DAO are set up before initUI, because listeners and the
        // email-link handler started from initUI can write to them straight away.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.login_main_activity);
        SessionManager mSessionManager = new SessionManager(getApplicationContext());
        mSession=mSessionManager.getSharedPreferences();
        dbHelper= RapoDBHelper.getRapoDBInstance(getApplicationContext());
        userAccountDAO = UserAccountDAO.getInstance(dbHelper);
        mFunctions = FirebaseFunctions.getInstance();
        
        // The name and code arrays are paired by index; the loop runs over countryNames.length, so
        // the integer array must have at least that many entries. The log prints both lengths for
        // checking.
        countryNames = getResources().getStringArray(R.array.country_names);
        int[] ciso= getResources().getIntArray(R.array.country_iso_codes);
        Log.d("@Login", countryNames.length +" == " + ciso.length);
        ISOcode iSOcode;
        // Each ISOcode stores the country name string as its country code, alongside the integer
        // from the paired array; later lookups build a probe with only the SIM country string and
        // rely on ISOcode equality to find it here.
        for (int a=0; a<countryNames.length; a++){
            iSOcode = new ISOcode();
            iSOcode.setCountryCode(countryNames[a]);
            iSOcode.setIsoCode(ciso[a]);
            isoCodeList.add(iSOcode);
        }
        // Sorting must finish before initUI creates the adapter over this list, so that the
        // spinner shows the list in this order and the indexes agree.
        Collections.sort(isoCodeList, new ISOcode.SortByISOASC());
        initUI();
    }

    /**
     * Binds every view field first; initData and initListeners both dereference these fields, so
     * they must run after binding and in this order.
     */
    private void initUI(){
        labelLoginMsg = findViewById(R.id.labelLoginMsg);
        btnLoginWithEmail = findViewById(R.id.btnLoginWithEmail);
        panelEmailLogin = findViewById(R.id.panelEmailLogin);
        txtEmailLoginId = findViewById(R.id.txtEmailLoginId);
        panelEmailOTPLogin = findViewById(R.id.panelEmailOTPLogin);
        btnEmailLoginOTPReq = findViewById(R.id.btnEmailLoginOTPReq);
        txtEmailLoginIdOTP = findViewById(R.id.txtEmailLoginIdOTP);
        btnEmailLoginReq = findViewById(R.id.btnEmailLoginReq);
        progressEmailLogin = findViewById(R.id.progressEmailLogin);

        btnLoginWithMobile = findViewById(R.id.btnLoginWithMobile);
        panelMobileLogin = findViewById(R.id.panelMobileLogin);
        txtMobileLoginNumber = findViewById(R.id.txtMobileLoginNumber);
        panelMobileUserName = findViewById(R.id.panelMobileUserName);
        txtMobileUserName = findViewById(R.id.txtMobileUserName);
        btnUpdateMobileUserName = findViewById(R.id.btnUpdateMobileUserName);
        panelMobileNumber = findViewById(R.id.panelMobileNumber);
        listCounryISO = findViewById(R.id.listCounryISO);
        panelMobileOTPLogin = findViewById(R.id.panelMobileOTPLogin);
        btnMobileOTPLoginReq = findViewById(R.id.btnMobileOTPLoginReq);
        txtMobileLoginIdOTP = findViewById(R.id.txtMobileLoginIdOTP);
        btnMobileLoginReq = findViewById(R.id.btnMobileLoginReq);
        btnLoginWithOther = findViewById(R.id.btnLoginWithOther);
        progressMobileOTP=findViewById(R.id.progressMobileOTP);
        
        chkRapoTermsNConditions=findViewById(R.id.chkRapoTermsNConditions);
        btn_agree_n_continue=findViewById(R.id.btn_agree_n_continue);
        labelTermsAndConditions=findViewById(R.id.labelTermsAndConditions);
        initData();
        // Listeners are attached after initData, so an email-link sign-in started in initData runs
        // before the buttons are wired; its completion still arrives later on the main thread.
        initListeners();
    }

    /**
     * Renders the terms text, attaches the country spinner, and, when the launch intent carries a
     * "data" bundle, finishes an email-link sign-in.
     */
    private void initData() {
        // The two-argument fromHtml overload with a mode flag exists only from API 24 (N); older
        // devices use the one-argument form.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N)
            labelTermsAndConditions.setText(Html.fromHtml(getString(R.string.terms_and_conditions), Html.FROM_HTML_MODE_COMPACT));
        else
            labelTermsAndConditions.setText(Html.fromHtml(getString(R.string.terms_and_conditions)));

        // Without LinkMovementMethod the anchors in the terms HTML would render but not respond to
        // taps.
        labelTermsAndConditions.setMovementMethod(LinkMovementMethod.getInstance());
        // The adapter shows each ISOcode through its toString; the phone code later reads
        // getSelectedItem().toString() as the dialling prefix, so that string format is shared by
        // both uses.
        isoCodesAdapter = new ArrayAdapter<ISOcode>(LoginMainActivity.this, R.layout.spinner_textview6, isoCodeList);
        listCounryISO.setAdapter(isoCodesAdapter);

        // The bundle is expected to carry "email", "link" and "reqFor"; without it only a log line
        // is written.
        Bundle data = getIntent().getBundleExtra("data");
        if (data != null) {
            String email = data.getString("email");
            String link = data.getString("link");
            String reqFor = data.getString("reqFor");
            // A link that FirebaseAuth does not recognise as an email sign-in link is ignored with
            // no message to the user.
            if (link!=null && FirebaseAuth.getInstance().isSignInWithEmailLink(link)) {
                Log.d("@EmailLink", "Req :" + email + "#" + link);
                // Only reqFor "login" signs in; any other value, including a missing one, shows a
                // toast asking the user to log in before linking an email.
                if(reqFor!=null && reqFor.equals("login")) {
                    FirebaseAuth.getInstance().signInWithEmailLink(email, link)
                            .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                                @Override
                                public void onComplete(@NonNull Task<AuthResult> task) {
                                    if (task.isSuccessful()) {
                                        Toast.makeText(LoginMainActivity.this, "Login success!!!", Toast.LENGTH_SHORT).show();
                                        // Passing false skips the three-permission check in
                                        // onLoginHandler and goes straight to Helper.initRapoApp
                                        // and the session writes.
                                        onLoginHandler(false);
                                    } else {
                                        // Email, collision and expired-link failures each get
                                        // their own toast; any other failure type is only logged
                                        // by the line after these branches.
                                        if (task.getException() instanceof FirebaseAuthEmailException) {
                                            Log.d("@EmailLink", "Error : Email exception!!");
                                            Toast.makeText(LoginMainActivity.this, "Login failed!!!", Toast.LENGTH_SHORT).show();
                                        } else if (task.getException() instanceof FirebaseAuthUserCollisionException) {
                                            Log.d("@EmailLink", "Error : User already exist with this email id!!");
                                            Toast.makeText(LoginMainActivity.this, "User already exist with this email id!!!", Toast.LENGTH_SHORT).show();
                                        } else if (task.getException() instanceof FirebaseAuthActionCodeException) {
                                            Log.d("@EmailLink", "Error : Link got expired. Please delete the email and resend it.!!");
                                            Toast.makeText(LoginMainActivity.this, "Link got expired. Please check the link which you trying to login.!!", Toast.LENGTH_SHORT).show();
                                        }
                                        Log.d("@EmailLink", "Error:" + task.getException().getMessage());
                                    }
                                }
                            });
                }else{
                    Toast.makeText(this, "Please login before to link email to your account!!", Toast.LENGTH_SHORT).show();
                }
            }
        }else {
            Log.d("@EmailLink","Data is null!!!");
        }
    }

    /**
     * Wires the buttons, the text watchers and the phone-verification callbacks. Each button first
     * checks the network and then READ_PHONE_STATE before it does its own work.
     */
    private void initListeners() {
        btnLoginWithEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Without a connection the click stops here and nothing is stored or shown apart
                // from the toast.
                if(NetworkUtil.getConnectivityStatus(getApplicationContext())==NetworkUtil.TYPE_NOT_CONNECTED){
                    Toast.makeText(LoginMainActivity.this, "Please check your network!", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Runtime permissions exist from API 23 (M); below that the permission is granted
                // at install, so the device details are saved straight away.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
                            != PackageManager.PERMISSION_GRANTED) {

                        // Both branches make the same request, so the rationale check does not
                        // change what happens; the result arrives in onRequestPermissionsResult
                        // under ACT_MNG_REQ.
                        if (!shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE)) {
                            requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, ACT_MNG_REQ);
                        } else {
                            requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, ACT_MNG_REQ);
                        }
                        // Unlike the other buttons, this branch does not return, so the email
                        // panel opens and the account picker may launch while the permission
                        // dialog is still pending. After a grant, the replayed click runs this
                        // handler again.
                        loginWith="email";
                    }else{
                        saveISOAndIMEI();
                    }
                }else {
                    saveISOAndIMEI();
                }

                panelEmailLogin.setVisibility(View.VISIBLE);
                panelMobileLogin.setVisibility(View.GONE);
                // The account picker opens only when the field is empty, offering accounts of type
                // "com.google" and always prompting; the chosen name is written into the field in
                // onActivityResult.
                if(txtEmailLoginId.getText().length()==0){
                    Intent intent = AccountPicker.newChooseAccountIntent(null, null, new String[]{"com.google"},
                            true, null, null, null, null);
                    startActivityForResult(intent, ACCOUNT_PIC_REQ);
                }
            }
        });

        // Any edit to the email, including the picker filling it, hides the code panel, resets the
        // button icon to send and hides the progress bar, so a previous "resend" state never
        // carries over to a new address.
        txtEmailLoginId.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                panelEmailOTPLogin.setVisibility(View.GONE);
                btnEmailLoginReq.setImageResource(R.drawable.ic_send);
                btnEmailLoginOTPReq.setBackgroundResource(R.drawable.bg_circle_call);
                progressEmailLogin.setVisibility(View.GONE);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                Log.d("@Mobile", "#AfterTextChanged:" + s.toString());
            }
        });

        // Validates the address and asks FirebaseAuth to email a sign-in link; the link later
        // comes back to this activity through the "data" bundle handled in initData.
        btnEmailLoginReq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(NetworkUtil.getConnectivityStatus(getApplicationContext())==NetworkUtil.TYPE_NOT_CONNECTED){
                    Toast.makeText(LoginMainActivity.this, "Please check your network!", Toast.LENGTH_SHORT).show();
                    return;
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
                            != PackageManager.PERMISSION_GRANTED) {

                        if (!shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE)) {
                            requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, ACT_MNG_REQ);
                        } else {
                            requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, ACT_MNG_REQ);
                        }
                        // Returning here means that after a grant the replay clicks
                        // btnLoginWithEmail, not this button, so the user has to tap send again.
                        loginWith="email";
                        return;
                    }else{
                        saveISOAndIMEI();
                    }
                }else {
                    saveISOAndIMEI();
                }

                // Empty input is reported first and a pattern mismatch second; in both cases focus
                // returns to the field and no request is sent.
                if(txtEmailLoginId.getText().toString().length()==0){
                    Toast.makeText(LoginMainActivity.this, "Please enter email id!!!", Toast.LENGTH_SHORT).show();
                    txtEmailLoginId.requestFocus();
                }
                else if(!txtEmailLoginId.getText().toString().matches(emailPattern)){
                    Toast.makeText(LoginMainActivity.this, "Please enter valid email id!!!", Toast.LENGTH_SHORT).show();
                    txtEmailLoginId.requestFocus();
                }else {
                    // The field and button are disabled, and a progress bar replaces the button,
                    // while the request is in flight; both completion branches restore them.
                    btnEmailLoginReq.setEnabled(false);
                    btnEmailLoginReq.setBackgroundResource(R.drawable.bg_circle_darkgray);
                    txtEmailLoginId.setEnabled(false);
                    btnEmailLoginReq.setVisibility(View.GONE);
                    panelEmailOTPLogin.setVisibility(View.GONE);
                    progressEmailLogin.setVisibility(View.VISIBLE);

                    // The settings ask for the link to be handled in the app, name the Android
                    // package, allow installing it if absent (true) and give a minimum app version
                    // string ("12").
                    ActionCodeSettings actionCodeSettings = ActionCodeSettings.newBuilder()
                            .setUrl("https://console.login.example/finishSignUp")
                            .setHandleCodeInApp(true)
                            .setAndroidPackageName(
                                    "io.garronex",
                                    true,
                                    "12")
                            .build();
                    // Captured as final for the completion callback, so later edits to the field
                    // do not change which address gets stored.
                    final String email=txtEmailLoginId.getText().toString();
                    FirebaseAuth.getInstance().sendSignInLinkToEmail(email, actionCodeSettings)
                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(@NonNull Task<Void> task) {
                                    if (task.isSuccessful()) {
                                        labelLoginMsg.setBackgroundResource(R.drawable.bg_rounded_rectangle_green);
                                        labelLoginMsg.setText("Email with login link has been sent!");
                                        labelLoginMsg.setVisibility(View.VISIBLE);
                                        // Stores what the link was requested for and the address
                                        // it was sent to; commit finishes before the controls are
                                        // re-enabled.
                                        mSession.edit().putString("email_req_for", "login").putString("rapoEmailId", email).commit();

                                        btnEmailLoginReq.setEnabled(true);
                                        btnEmailLoginReq.setBackgroundResource(R.drawable.bg_circle_call);
                                        // After a successful send the icon becomes a resend icon,
                                        // and tapping the button again sends another link to the
                                        // same field value.
                                        btnEmailLoginReq.setImageResource(R.drawable.ic_resend_mail);
                                        txtEmailLoginId.setEnabled(true);
                                        btnEmailLoginReq.setVisibility(View.VISIBLE);
                                        progressEmailLogin.setVisibility(View.GONE);
                                    }else{
                                        btnEmailLoginReq.setEnabled(true);
                                        btnEmailLoginReq.setBackgroundResource(R.drawable.bg_circle_call);
                                        btnEmailLoginReq.setImageResource(R.drawable.ic_send);
                                        txtEmailLoginId.setEnabled(true);
                                        btnEmailLoginReq.setVisibility(View.VISIBLE);
                                        progressEmailLogin.setVisibility(View.GONE);
                                        labelLoginMsg.setBackgroundResource(R.drawable.bg_rounded_rectangle_red);
                                        labelLoginMsg.setText("Sending Email login link request failed!");
                                        labelLoginMsg.setVisibility(View.VISIBLE);
                                    }
                                }
                            });
                }
            }
        });
        // Opens the phone panel and tries to pre-fill the country and number from the SIM before
        // the user types.
        btnLoginWithMobile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(NetworkUtil.getConnectivityStatus(getApplicationContext())==NetworkUtil.TYPE_NOT_CONNECTED){
                    Toast.makeText(LoginMainActivity.this, "Please check your network!", Toast.LENGTH_SHORT).show();
                    return;
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
                            != PackageManager.PERMISSION_GRANTED) {

                        if (!shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE)) {
                            requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, ACT_MNG_REQ);
                        } else {
                            requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, ACT_MNG_REQ);
                        }
                        // After a grant, the replay runs this handler again so the pre-fill
                        // happens with permission.
                        loginWith="mobile";
                        return;
                    }else{
                        try{
                            telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                            if(telephonyManager!=null){
                                telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

                                // The probe carries only the SIM country string; indexOf returns
                                // the matching spinner position, or -1 when no entry matches, in
                                // which case the spinner is left unchanged.
                                ISOcode iSOcode=new ISOcode();
                                iSOcode.setCountryCode(telephonyManager.getSimCountryIso());
                                int isoIndex = isoCodeList.indexOf(iSOcode);
                                Log.w("@LoginDebug",isoIndex +"#"+isoCodeList.size());
                                if(isoIndex!=-1 ) {
                                    listCounryISO.setSelection(isoIndex);
                                }
                                // The line number can be null or empty, depending on the SIM; in
                                // that case the field keeps whatever it had.
                                String mobileno=telephonyManager.getLine1Number();
                                if(mobileno!=null && mobileno.length()>0) {
                                    txtMobileLoginNumber.setText(mobileno);
                                    Log.w("@LoginDebug",isoIndex +"#" + mobileno + "#"+isoCodeList.size());
                                    if(isoIndex!=-1 ) {
                                        listCounryISO.setSelection(isoIndex);
                                        // Removes the country prefix so the field holds only the
                                        // local part. For example, with a dial code of 44,
                                        // "+445551234" becomes "5551234", and the spinner supplies
                                        // the prefix again when sending.
                                        if(mobileno.startsWith("+"+isoCodeList.get(isoIndex).getIsoCode())) {
                                            mobileno=mobileno.replace("+"+isoCodeList.get(isoIndex).getIsoCode(),"");
                                            txtMobileLoginNumber.setText(mobileno);
                                        }
                                    }
                                }
                                // Saved after the pre-fill, so the stored isoCode reflects the SIM
                                // country even if the user later picks another country in the
                                // spinner.
                                saveISOAndIMEI();
                            }else{
                                Toast.makeText(LoginMainActivity.this, "Telephone manager is not available", Toast.LENGTH_SHORT).show();
                            }
                        }catch(Exception ignored){
                            ignored.printStackTrace();

                        }
                    }
                }else {
                    // Before API 23 no runtime check is needed; unlike the newer branch, the raw
                    // line number is placed in the field even when it is null.
                    telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                    if(telephonyManager!=null){
                        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        Log.d("@Login", "ISO:" + telephonyManager.getSimCountryIso()+"#"+telephonyManager.getNetworkCountryIso());
                        String mobileno=telephonyManager.getLine1Number();
                        txtMobileLoginNumber.setText(mobileno);
                        ISOcode iSOcode=new ISOcode();
                        iSOcode.setCountryCode(telephonyManager.getSimCountryIso());
                        int isoIndex = isoCodeList.indexOf(iSOcode);
                        if(isoIndex!=-1 ) {
                            listCounryISO.setSelection(isoIndex);
                            if(mobileno!=null && mobileno.startsWith("+"+isoCodeList.get(isoIndex).getIsoCode())) {
                                mobileno=mobileno.replace("+"+isoCodeList.get(isoIndex).getIsoCode(),"");
                                txtMobileLoginNumber.setText(mobileno);
                            }
                        }
                        saveISOAndIMEI();
                    }else{
                        Toast.makeText(LoginMainActivity.this, "Telephone manager is not available", Toast.LENGTH_SHORT).show();
                    }
                }
                // Reached on every path that did not return early, including when the telephony
                // service is unavailable, so the phone panel still opens.
                panelEmailLogin.setVisibility(View.GONE);
                panelMobileLogin.setVisibility(View.VISIBLE);
            }
        });
        // Starts phone verification, or resends the code when a token from an earlier onCodeSent
        // is present.
        btnMobileLoginReq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try{

                    if(NetworkUtil.getConnectivityStatus(getApplicationContext())==NetworkUtil.TYPE_NOT_CONNECTED){
                        Toast.makeText(LoginMainActivity.this, "Please check your network!", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
                                != PackageManager.PERMISSION_GRANTED) {

                            if (!shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE)) {
                                requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, ACT_MNG_REQ);
                            } else {
                                requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, ACT_MNG_REQ);
                            }
                            loginWith="mobile";
                            return;
                        }else{
                            saveISOAndIMEI();
                        }
                    }else {
                        saveISOAndIMEI();
                    }


                    // Only emptiness is checked here; FirebaseAuth judges the number's format and
                    // reports a rejected number through onVerificationFailed.
                    if(txtMobileLoginNumber.getText().toString().length()==0){
                        Toast.makeText(LoginMainActivity.this, "Please enter mobile number!!!", Toast.LENGTH_SHORT).show();
                        txtMobileLoginNumber.requestFocus();
                    }else{
                        // On a first send the number field and button are disabled until
                        // onCodeSent or onVerificationFailed re-enables them.
                        if(mobileForceResendingToken == null) {
                            txtMobileLoginNumber.setEnabled(false);
                            btnMobileLoginReq.setEnabled(false);
                            btnMobileLoginReq.setBackgroundResource(R.drawable.bg_circle_darkgray);

                            // The full number is the selected spinner item's text followed by the
                            // typed digits.
                            String phoneNumber=listCounryISO.getSelectedItem().toString() + txtMobileLoginNumber.getText().toString();
                            Log.d("@Login","Mobile no:"+phoneNumber);
                            // A 30-second auto-retrieval timeout; if no SMS is read in that time,
                            // onCodeAutoRetrievalTimeOut opens manual entry. Passing the activity
                            // ties the callbacks to its lifecycle.
                            PhoneAuthProvider.getInstance().verifyPhoneNumber(phoneNumber, 30, TimeUnit.SECONDS,
                                    LoginMainActivity.this, mobileLoginCallback);
                        }else{
                            String phoneNumber=listCounryISO.getSelectedItem().toString() + txtMobileLoginNumber.getText().toString();
                            Log.d("@Login","Resending OTP to:"+phoneNumber);
                            // Passing the stored token makes this a resend for the same number,
                            // not a new verification.
                            PhoneAuthProvider.getInstance().verifyPhoneNumber(phoneNumber, 30, TimeUnit.SECONDS,
                                    LoginMainActivity.this, mobileLoginCallback, mobileForceResendingToken);
                        }

                    }
                }catch(Exception exce){
                    exce.printStackTrace();
                }
            }
        });
        // Signs in with the code the user typed, against the verification id stored by onCodeSent.
        btnMobileOTPLoginReq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try{
                    if(NetworkUtil.getConnectivityStatus(getApplicationContext())==NetworkUtil.TYPE_NOT_CONNECTED){
                        Toast.makeText(LoginMainActivity.this, "Please check your network!", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
                                != PackageManager.PERMISSION_GRANTED) {

                            if (!shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE)) {
                                requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, ACT_MNG_REQ);
                            } else {
                                requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, ACT_MNG_REQ);
                            }
                            loginWith="mobile";
                            return;
                        }else{
                            saveISOAndIMEI();
                        }
                    }else {
                        saveISOAndIMEI();
                    }

                    // The button and field stay disabled until the sign-in fails, when
                    // signInWithPhoneAuthCredential re-enables them; on success the activity moves
                    // on.
                    btnMobileOTPLoginReq.setBackgroundResource(R.drawable.bg_circle_darkgray);
                    btnMobileOTPLoginReq.setEnabled(false);
                    txtMobileLoginIdOTP.setEnabled(false);
                    Log.d("@Login","#"+mobileVerificationId);
                    PhoneAuthCredential credential = PhoneAuthProvider.getCredential(mobileVerificationId, txtMobileLoginIdOTP.getText().toString());
                    signInWithPhoneAuthCredential(credential);
                }catch(Exception exce){
                    exce.printStackTrace();
                }
            }
        });

        // Changing the number invalidates any code in progress: the id and token are cleared, so
        // the next send is a first request for the new number.
        txtMobileLoginNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                Log.d("@Mobile", "#before:" + s.toString());
                panelMobileOTPLogin.setVisibility(View.GONE);
                txtMobileLoginNumber.setEnabled(true);
                btnMobileLoginReq.setEnabled(true);
                btnMobileLoginReq.setImageResource(R.drawable.ic_send);
                mobileVerificationId=null;
                mobileForceResendingToken=null;
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.d("@Mobile", "#onTextChanged:" + s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
                Log.d("@Mobile", "#afterTextChanged:" + s.toString());
            }
        });

        // Drives the phone-verification states: instant or automatic completion signs in directly,
        // a sent code enables manual entry, a timeout asks for manual entry, and a failure
        // restores the send controls.
        mobileLoginCallback = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
            @Override
            public void onVerificationCompleted(PhoneAuthCredential credential) {
                Log.d("@Login", "onVerificationCompleted:" + credential);
                signInWithPhoneAuthCredential(credential);
            }

            @Override
            public void onVerificationFailed(FirebaseException e) {
                Log.w("@Login", "onVerificationFailed", e);
                // Restores the number field and send button so the user can correct the number and
                // try again; the error types are told apart only in the empty branches below.
                txtMobileLoginNumber.setEnabled(true);
                btnMobileLoginReq.setEnabled(true);
                btnMobileLoginReq.setBackgroundResource(R.drawable.bg_circle_call);
                btnMobileLoginReq.setVisibility(View.VISIBLE);
                progressMobileOTP.setVisibility(View.GONE);
                labelLoginMsg.setBackgroundResource(R.drawable.bg_rounded_rectangle_red);
                labelLoginMsg.setText("SMS OTP verfication failed.");
                labelLoginMsg.setVisibility(View.VISIBLE);

                if (e instanceof FirebaseAuthInvalidCredentialsException) {
                    // Invalid request
                } else if (e instanceof FirebaseTooManyRequestsException) {
                    // The SMS quota for the project has been exceeded
                }
            }

            @Override
            public void onCodeSent(@NonNull String verificationId, @NonNull PhoneAuthProvider.ForceResendingToken token) {
                Log.d("@Login", "onCodeSent:" + verificationId);

                // The message depends on whether a token already existed, which tells a first send
                // from a resend; the token is replaced only after this check.
                if(mobileForceResendingToken==null){
                    labelLoginMsg.setBackgroundResource(R.drawable.bg_rounded_rectangle_green);
                    labelLoginMsg.setText("OTP has been sent. Auto verification in progress...");
                    labelLoginMsg.setVisibility(View.VISIBLE);
                }else{
                    labelLoginMsg.setBackgroundResource(R.drawable.bg_rounded_rectangle_green);
                    labelLoginMsg.setText("OTP has been resent. Auto verification in progress...");
                    labelLoginMsg.setVisibility(View.VISIBLE);
                }
                // These two values are what the code button and the resend path rely on; the
                // number watcher is the only place that clears them.
                mobileVerificationId = verificationId;
                mobileForceResendingToken = token;
                // Some visibility and enable calls are repeated with opposite values; the net
                // result is: send button visible with a resend icon, progress hidden, code panel
                // shown, and code entry enabled and focused.
                btnMobileLoginReq.setBackgroundResource(R.drawable.bg_circle_call);
                btnMobileLoginReq.setImageResource(R.drawable.ic_resend_sms);
                btnMobileLoginReq.setEnabled(true);
                btnMobileLoginReq.setVisibility(View.GONE);
                progressMobileOTP.setVisibility(View.VISIBLE);
                panelMobileOTPLogin.setVisibility(View.VISIBLE);
                txtMobileLoginNumber.setEnabled(true);
                btnMobileLoginReq.setEnabled(true);
                btnMobileLoginReq.setVisibility(View.VISIBLE);
                progressMobileOTP.setVisibility(View.GONE);
                txtMobileLoginIdOTP.setEnabled(true);
                btnMobileOTPLoginReq.setBackgroundResource(R.drawable.bg_circle_call);
                btnMobileOTPLoginReq.setEnabled(true);
                txtMobileLoginIdOTP.requestFocus();
            }

            @Override
            public void onCodeAutoRetrievalTimeOut(String verificationId) {
                panelMobileOTPLogin.setVisibility(View.VISIBLE);
                txtMobileLoginNumber.setEnabled(true);
                btnMobileLoginReq.setEnabled(true);
                btnMobileLoginReq.setVisibility(View.VISIBLE);
                progressMobileOTP.setVisibility(View.GONE);
                txtMobileLoginIdOTP.setEnabled(true);
                btnMobileOTPLoginReq.setBackgroundResource(R.drawable.bg_circle_call);
                btnMobileOTPLoginReq.setEnabled(true);
                txtMobileLoginIdOTP.requestFocus();
                labelLoginMsg.setBackgroundResource(R.drawable.bg_rounded_rectangle_red);
                labelLoginMsg.setText("SMS OTP auto verification timeout. Try manually.");
                labelLoginMsg.setVisibility(View.VISIBLE);
            }
        };

        // Hands sign-in to the FirebaseUI provider screen; its result returns through
        // onActivityResult with RC_SIGN_IN.
        btnLoginWithOther.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(NetworkUtil.getConnectivityStatus(getApplicationContext())==NetworkUtil.TYPE_NOT_CONNECTED){
                    Toast.makeText(LoginMainActivity.this, "Please check your network!", Toast.LENGTH_SHORT).show();
                    return;
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
                            != PackageManager.PERMISSION_GRANTED) {

                        if (!shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE)) {
                            requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, ACT_MNG_REQ);
                        } else {
                            requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, ACT_MNG_REQ);
                        }
                        loginWith="others";
                        return;
                    }else{
                        saveISOAndIMEI();
                    }
                }else {
                    saveISOAndIMEI();
                }

                // Both inline panels are hidden so only the FirebaseUI screen is in use for this
                // path.
                panelEmailLogin.setVisibility(View.GONE);
                panelMobileLogin.setVisibility(View.GONE);
                createSignInIntent();
            }
        });

    }

    /**
     * Stores the SIM's dial code and the device identifier in the session. Callers reach it only
     * after READ_PHONE_STATE is granted or on pre-M devices, which is what the lint suppression
     * relies on.
     */
    @SuppressLint("MissingPermission")
    private void saveISOAndIMEI() {
        try{
            telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                // The id starts as "", and a SecurityException leaves that empty string in the
                // session instead of failing the save.
                String imeiNumber = "";
                try {
                    // getImei exists from API 26 (O); older versions read getDeviceId.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        imeiNumber = telephonyManager.getImei();
                    } else {
                        imeiNumber = telephonyManager.getDeviceId();
                    }
                } catch (SecurityException idExce) {
                    idExce.printStackTrace();
                }
                ISOcode iSOcode=new ISOcode();
                iSOcode.setCountryCode(telephonyManager.getSimCountryIso());
                // For example, a SIM country with no entry in the list gives index -1, and 0 is
                // stored as isoCode.
                int indexPos = isoCodeList.indexOf(iSOcode);
                // Unknown SIM country falls back to code 0
                ISOcode matched = (indexPos!=-1) ? isoCodeList.get(indexPos) : null;
                mSession.edit().putInt("isoCode", (matched!=null)?matched.getIsoCode():0)
                        .putString("imei_number", imeiNumber)
                        .commit();
            } else {
                Toast.makeText(LoginMainActivity.this, "Telephone manager is null", Toast.LENGTH_SHORT).show();
            }
        }catch(Exception exce){
            exce.printStackTrace();
        }
    }

    /**
     * Exchanges a phone credential for a Firebase sign-in. The listener is bound to this activity,
     * so it is dropped if the activity stops before completion.
     */
    private void signInWithPhoneAuthCredential(PhoneAuthCredential credential) {
        FirebaseAuth.getInstance().signInWithCredential(credential)
            .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                @Override
                public void onComplete(@NonNull Task<AuthResult> task) {
                    if (task.isSuccessful()) {
                        labelLoginMsg.setBackgroundResource(R.drawable.bg_rounded_rectangle_green);
                        labelLoginMsg.setText("OTP verification done. Login.....");
                        labelLoginMsg.setVisibility(View.VISIBLE);
                        // Overwrites the SIM-derived isoCode with the spinner choice the user
                        // signed in with: the selected text has "+ " removed and is parsed, so "+
                        // 44" gives 44.
                        mSession.edit().putInt("isoCode", Integer.parseInt(listCounryISO.getSelectedItem().toString().replace("+ ",""))).commit();

                        // Passing true sends phone sign-in through the three-permission check in
                        // onLoginHandler before the session is filled.
                        onLoginHandler(true);

                        Log.d("@Login", "signInWithCredential:success" + FirebaseAuth.getInstance().getCurrentUser().getDisplayName());
                    }else {
                        // Sign in failed, display a message and update the UI
                        Log.w("@Login", "signInWithCredential:failure", task.getException());
                        labelLoginMsg.setBackgroundResource(R.drawable.bg_rounded_rectangle_red);
                        labelLoginMsg.setVisibility(View.VISIBLE);
                        // An invalid-credentials failure usually means a wrong code; a collision
                        // means the number already belongs to another account; anything else gets
                        // a general message.
                        if (task.getException() instanceof FirebaseAuthInvalidCredentialsException) {
                            labelLoginMsg.setText("Please check the OTP!!!");
                        }else if (task.getException() instanceof FirebaseAuthUserCollisionException) {
                            labelLoginMsg.setText("Login failed due to An account exist with this number!!!");
                        }else{
                            labelLoginMsg.setText("Login failed!!!");
                        }
                        // Re-enables code entry that the code button disabled, so the user can
                        // correct the code and submit again with the same verification id.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                btnMobileOTPLoginReq.setBackgroundResource(R.drawable.bg_circle_call);
                                btnMobileOTPLoginReq.setEnabled(true);
                                txtMobileLoginIdOTP.setEnabled(true);
                                txtMobileLoginIdOTP.requestFocus();
                            }
                        });
                    }
                }
            });
    }

    /**
     * Builds the FirebaseUI sign-in intent with the Google, Facebook and Twitter providers in that
     * list order. Smart Lock is off, so no saved credentials are offered.
     */
    public void createSignInIntent() {

        // The Google provider asks for the profile and email scopes, and Facebook for email and
        // public_profile, so the email and name read in onLoginHandler can be filled.
        AuthUI.IdpConfig googleIdp = new AuthUI.IdpConfig.GoogleBuilder().setScopes(
                Arrays.asList("profile", "email")).build();

        AuthUI.IdpConfig facebookIdp = new AuthUI.IdpConfig.FacebookBuilder().setPermissions(
                Arrays.asList("email", "public_profile")).build();

        AuthUI.IdpConfig emailIdp = new AuthUI.IdpConfig.EmailBuilder()
                .setAllowNewAccounts(true)
                .setRequireName(true)
                .build();
        AuthUI.IdpConfig twitterIdp=new AuthUI.IdpConfig.TwitterBuilder().build();

         List<AuthUI.IdpConfig> providers = Arrays.asList(
                 googleIdp,
                 facebookIdp,
                 twitterIdp
         );

        // The logo, theme and terms/privacy links only affect the FirebaseUI screen; the result is
        // handled in onActivityResult.
        startActivityForResult(
                AuthUI.getInstance()
                        .createSignInIntentBuilder()
                        .setIsSmartLockEnabled(false)
                        .setAvailableProviders(providers)
                        .setLogo(R.drawable.ic_rapo_logo_main)
                        .setTheme(R.style.FirebaseLoginTheme)
                        .setTosAndPrivacyPolicyUrls("https://site.example/terms","https://site.example/privacy")
                        .build(),
                RC_SIGN_IN);
    }

    /**
     * Finishes a sign-in by copying the current Firebase user into the session and continuing to
     * saveAndContinueToProfile. With isfederated true it first needs phone-state and storage
     * permissions; if any is missing it requests all three and returns, and the 7575 branch of
     * onRequestPermissionsResult then repeats the same session writes.
     */
    public void onLoginHandler(boolean isfederated) {
        try{
            String imeiNumber = "";
            if(isfederated){
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
                            != PackageManager.PERMISSION_GRANTED
                    ||
                          checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                != PackageManager.PERMISSION_GRANTED ||
                            checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                                    != PackageManager.PERMISSION_GRANTED) {

                        // All three permissions are requested together under 7575, whichever are
                        // missing.
                        if ((!shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE)) && (!shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) && (!shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE))) {
                            requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 7575);
                        } else {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 7575);
                            }
                        }
                        // Nothing below runs on this call; continuation depends entirely on the
                        // user granting all three in the permission result.
                        return;
                    }else{
                        Helper.initRapoApp(mSession);
                    }
                }else {
                    Helper.initRapoApp(mSession);
                }
            }else{
                Helper.initRapoApp(mSession);
            }

            // With no signed-in user nothing is stored and no screen opens, so the user stays on
            // this activity.
            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            if (user != null) {
                if(user.getPhoneNumber()!=null) {
                    // Writing null with putString removes the entry keyed by the phone number
                    // itself, clearing any value kept under that key.
                    mSession.edit().putString(user.getPhoneNumber(), null).commit();
                }
                Log.d("@LoginDebug", String.valueOf(user.getEmail()));

                // The device id is read only on the federated path; the email-link path stores an
                // empty string.
                if(isfederated){
                    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                    try {
                        imeiNumber = telephonyManager.getDeviceId();
                        if(imeiNumber!=null) {
                            // Only parsed; the stored value stays the raw device id
                            String.valueOf(Long.parseLong(imeiNumber) + 8);
                        }
                    } catch (SecurityException | NumberFormatException idExce) {
                        idExce.printStackTrace();
                    }
                }

                // Copied into an effectively final local so the anonymous token listener can
                // capture it.
                String finalImei = imeiNumber;
                // getIdToken(false) returns the cached token unless it has expired, and the custom
                // claims come from that token's payload.
                user.getIdToken(false).addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                    @Override
                    public void onComplete(@NonNull Task<GetTokenResult> task) {
                        // A failed token fetch stops the flow here: no session writes and no
                        // navigation.
                        if (!task.isSuccessful() || task.getResult() == null) {
                            Log.w("@LoginDebug", "Token fetch failed", task.getException());
                            return;
                        }
                        Map<String,Object> claims = task.getResult().getClaims();
                        if(claims!=null) {
                            // The default color is used when the token carries no "color_code"
                            // claim; when it does, the claim's string value replaces it.
                            String colorCode = "#336699";
                            if(claims.containsKey("color_code"))
                                colorCode =  claims.get("color_code").toString();
                            Log.d("@LoginDebug", user.getPhotoUrl() + "#" +colorCode + " #Claims :" + claims);
                            // Every field that saveAndContinueToProfile reads back from the
                            // session is written here first, with commit, so the read that follows
                            // sees these values.
                            mSession.edit().putString("user_color_code", colorCode)
                                    .putString("imei_number", (finalImei!=null?finalImei:""))
                                    .putBoolean("is_federated_login", true)
                                    .putString("user_fb_token", user.getIdToken(false).getResult().getToken())
                                    .putString("rapoAccountKey", user.getUid())
                                    .putString("userName", user.getDisplayName())
                                    .putString("rapoMobileNo", user.getPhoneNumber())
                                    .putString("rapoEmailId", user.getEmail())
                                    .putString("loginProvider", user.getProviderId())
                                    .putString("recovery_email", user.getEmail())
                                    .putString("user_photo_url", String.valueOf(user.getPhotoUrl()))
                                    .commit();

                            // Called only when claims are present; null claims leave the user on
                            // this screen.
                            saveAndContinueToProfile();
                        }
                    }
                });
            }
        }catch(Exception exce){
            exce.printStackTrace();
        }
    }

    /**
     * Builds a UserAccount from the session keys written during sign-in, inserts it through the
     * DAO, and opens the next screen depending on whether a user name is known. It does nothing
     * unless "rapoAccountKey" is set.
     */
    private void saveAndContinueToProfile(){
        if (mSession.getString("rapoAccountKey", null) != null) {

            Log.d("@LoginDebug", "#####"+mSession.getInt("isoCode",0));
            final UserAccount newAccount = new UserAccount();
            newAccount.setRapoId(mSession.getString("rapoAccountKey", null));
            newAccount.setMobileNo(mSession.getString("rapoMobileNo", null));
            // isoCode comes from saveISOAndIMEI, or from the spinner after phone sign-in; 0 means
            // no country was matched.
            newAccount.setCountryCode(mSession.getInt("isoCode", 0));
            newAccount.setUserName(mSession.getString("userName", null));
            newAccount.setEmailId(mSession.getString("rapoEmailId", null));
            // These keys are read with a null or 0 default, so a key that was never written leaves
            // the field null or 0.
            newAccount.setUserLoginId(mSession.getString("userLoginId", null));
            newAccount.setUserLoginProvider(mSession.getString("loginProvider", null));
            newAccount.setUserApiId(mSession.getString("api_user_id", null));
            newAccount.setProfileMsg(null);
            newAccount.setColorCode(mSession.getString("user_color_code", null));

            // The photo URL was stored with String.valueOf, so a user with no photo arrives here
            // as the text "null", which passes this check.
            if(mSession.getString("user_photo_url", null)!=null)
                newAccount.setPhoto_url(mSession.getString("user_photo_url", null));
            newAccount.setFbToken(mSession.getString("user_fb_token", null));
            newAccount.setRecoveryEmail(mSession.getString("recovery_email", null));
            newAccount.setRecoveryEmailVerified(mSession.getInt("recovery_email_verified", 0));
            try {
                // An id above 0 counts as a saved row; otherwise nothing is shown and the user
                // stays here, and an exception is only logged.
                long accountId = userAccountDAO.addUserAccount(newAccount);
                if (accountId > 0) {
                    newAccount.setId((int)accountId);
                    Log.d("@LoginDebug", "User account saved in DB!!!"+newAccount.getPhoto_url());
                    if(newAccount.getPhoto_url()!=null) {
                        // Only accounts with a photo URL start the thumbnail update, which
                        // receives the DAO so it can update the saved row.
                        AsyncTaskManager.updateUserThumbnail(LoginMainActivity.this, newAccount, userAccountDAO);
                    }

                    mSession.edit().putBoolean("isInstalled", true).commit();
                    // A null or empty display name sends the user to the profile screen to
                    // complete it; any other name goes straight to the main screen, and
                    // isProfileUpdated records which case applied.
                    if(newAccount.getUserName()==null || (newAccount.getUserName()!= null && newAccount.getUserName().length() == 0) ) {
                        mSession.edit().putBoolean("isProfileUpdated", false).commit();
                        Intent profile = new Intent(LoginMainActivity.this, ProfileMainActivity.class);
                        profile.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        // The second setFlags replaces the first, so only NEW_TASK and CLEAR_TASK
                        // apply; clearing the task means Back does not return to the login screen.
                        profile.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(profile);
                    }else{
                        mSession.edit().putBoolean("isProfileUpdated", true).commit();
                        Intent profile = new Intent(LoginMainActivity.this, RapoMain.class);
                        profile.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        // As in the profile branch, only NEW_TASK and CLEAR_TASK apply after the
                        // second setFlags.
                        profile.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(profile);
                    }
                }
            } catch (Exception exce) {
                Log.d("@Login", "Error:" + exce.getMessage());
            }

        } else {
            Log.d("@Login", "Registration key error");
        }
    }

    /**
     * Handles the account picker's result and the FirebaseUI sign-in result; any other request
     * code is ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode==ACCOUNT_PIC_REQ && resultCode==RESULT_OK){
            // For "com.google" accounts the account name is the address; setting it fires the
            // email TextWatcher, which resets the email controls.
            String accountName=data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
            txtEmailLoginId.setText(accountName);
        }else if(requestCode==RC_SIGN_IN){
            // A null response, as when the user backs out of the provider screen, leads to no
            // toast.
            IdpResponse response = IdpResponse.fromResultIntent(data);
            if (resultCode == RESULT_OK) {
                // Successfully signed in
                String email=response.getEmail();
                Log.d("@Twitter",response.getProviderType()+"@#@"+response.getEmail());

                // Treated as federated, so the three-permission check runs before the session is
                // filled.
                onLoginHandler(true);
            } else {
                if(response != null)
                    Toast.makeText(this, "Sign in failed!!!" + response.getError().getErrorCode(), Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * ACT_MNG_REQ results save the SIM details and replay the button that asked for the
     * permission; 7575 results finish a federated sign-in that onLoginHandler paused.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == ACT_MNG_REQ) {
            try{
                // Only the first result is checked; if the array is empty, the index throws into
                // the catch below and nothing else happens.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission is granted.
                    telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

                    // Returns only when all three phone permissions are missing; READ_PHONE_STATE
                    // has just been granted, so this normally falls through.
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED
                        && ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_NUMBERS) != PackageManager.PERMISSION_GRANTED
                        && ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    // Repeats the SIM pre-fill so the number and country are in place before the
                    // replayed click runs.
                    String mobileno=telephonyManager.getLine1Number();
                    txtMobileLoginNumber.setText(mobileno);
                    Log.d("@Login", "ISO:" + telephonyManager.getSimCountryIso()+"#"+telephonyManager.getNetworkCountryIso());
                    ISOcode iSOcode=new ISOcode();
                    iSOcode.setCountryCode(telephonyManager.getSimCountryIso());
                    int isoIndex = isoCodeList.indexOf(iSOcode);
                    if(isoIndex!=-1) {
                        listCounryISO.setSelection(isoIndex);
                        if(mobileno!=null && mobileno.startsWith("+"+isoCodeList.get(isoIndex).getIsoCode())){
                            mobileno=mobileno.replace("+"+isoCodeList.get(isoIndex).getIsoCode(),"");
                            txtMobileLoginNumber.setText(mobileno);
                        }
                    }

                    // Here the id starts as null rather than "", and getDeviceId is used on every
                    // API level.
                    String imeiNumber = null;
                    try {
                        imeiNumber = telephonyManager.getDeviceId();
                    } catch (SecurityException idExce) {
                        idExce.printStackTrace();
                    }
                    Log.d("@Login", "#"+imeiNumber);

                    // Writes the same keys as saveISOAndIMEI, taking the code from the spinner
                    // entry that matched the SIM country.
                    mSession.edit().putInt("isoCode", isoCodeList.get(isoIndex).getIsoCode())
                            .putString("imei_number", imeiNumber)
                            .commit();

                    // Replays the click that was waiting on the permission; the email and phone
                    // handlers then find the permission granted and continue.
                    if(loginWith!=null && loginWith.equals("email"))
                        btnLoginWithEmail.performClick();
                    else if(loginWith!=null && loginWith.equals("mobile"))
                        btnLoginWithMobile.performClick();
                    else if(loginWith!=null && loginWith.equals("others"))
                        btnLoginWithOther.performClick();

                }
            }catch(Exception exce){
                exce.printStackTrace();
            }
        }else if (requestCode == 7575) {
            try {
                // All three permissions must be granted; any denial shows the toast and the
                // federated sign-in stays unfinished.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && grantResults[1] == PackageManager.PERMISSION_GRANTED
                    && grantResults[2] == PackageManager.PERMISSION_GRANTED) {
                    // From here the steps repeat the federated part of onLoginHandler that its
                    // early return skipped.
                    Helper.initRapoApp(mSession);
                    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                    String imeiNumber = "";
                    // Sign-in continues only if READ_PHONE_STATE is still granted at this point;
                    // otherwise the method returns with nothing stored.
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    try {
                        imeiNumber = telephonyManager.getDeviceId();
                        if(imeiNumber!=null) {
                            // Only parsed; the stored value stays the raw device id
                            String.valueOf(Long.parseLong(imeiNumber) + 8);
                        }
                    } catch (SecurityException | NumberFormatException idExce) {
                        idExce.printStackTrace();
                    }
                    // With no signed-in user nothing further is stored, and no screen opens.
                    FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                    if (user != null) {
                        String finalImeiNumber = imeiNumber;
                        user.getIdToken(false).addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                            @Override
                            public void onComplete(@NonNull Task<GetTokenResult> task) {
                                // As in onLoginHandler, a failed token fetch stops the flow before
                                // anything is written.
                                if (!task.isSuccessful() || task.getResult() == null) {
                                    Log.w("@LoginDebug", "Token fetch failed", task.getException());
                                    return;
                                }
                                Map<String,Object> claims = task.getResult().getClaims();
                                if(claims!=null) {
                                    Log.d("@LoginDebug", "#Claims :" + claims);
                                    // The default color is used when the claims have no
                                    // "color_code" entry.
                                    String colorCode = "#336699";
                                    if(claims.containsKey("color_code"))
                                        colorCode =  claims.get("color_code").toString();
                                    Log.d("@LoginDebug", colorCode + " #Claims :" + claims);
                                    Log.d("@LoginDebug", String.valueOf(user.getEmail()));
                                    // Same keys and values as in onLoginHandler, so
                                    // saveAndContinueToProfile behaves the same whichever path
                                    // wrote them.
                                    mSession.edit().putString("user_color_code", colorCode)
                                            .putString("imei_number", (finalImeiNumber!=null?finalImeiNumber:""))
                                            .putBoolean("is_federated_login", true)
                                            .putString("user_fb_token", user.getIdToken(false).getResult().getToken())
                                            .putString("rapoAccountKey", user.getUid())
                                            .putString("userName", user.getDisplayName())
                                            .putString("rapoMobileNo", user.getPhoneNumber())
                                            .putString("rapoEmailId", user.getEmail())
                                            .putString("loginProvider", user.getProviderId())
                                            .putString("recovery_email", user.getEmail())
                                            .putString("user_photo_url", String.valueOf(user.getPhotoUrl()))
                                            .commit();
                                    // Reached only when the claims are non-null; it saves the
                                    // account row and opens the next screen.
                                    saveAndContinueToProfile();
                                }
                            }
                        });

                    }
                } else {
                    // Permission denied.
                    Toast.makeText(this, "Required permissions to continue!!!", Toast.LENGTH_SHORT).show();
                }
            }catch(Exception exce){
                exce.printStackTrace();
            }
        }
    }

}
