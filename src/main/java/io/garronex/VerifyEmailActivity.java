/*
 * Runs the recovery-email verification screen: the user confirms or enters an address, requests a
 * four-digit OTP for it, enters the OTP on an in-app keypad, and on success the screen records the
 * address, marks it verified in the session and reports it to the server. Each step is an
 * asynchronous OkHttp POST whose callback switches to the UI thread before touching views. The
 * SharedPreferences session carries the state between steps: recovery_email,
 * recovery_email_verified and rapoAccountKey are written or read along the way. userRegNContinue
 * then builds a local UserAccount from those session values and starts the next activity, either
 * after verification or straight away from the do-it-later button.
 */
package io.garronex;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import io.garronex.dao.RapoDBHelper;
import io.garronex.dao.UserAccountDAO;
import io.garronex.model.UserAccount;
import io.garronex.util.OKHttpSingleTon;
import io.garronex.util.SessionManager;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Network callbacks run off the main thread, so each view change inside them is posted with
 * runOnUiThread. The fields below are shared between onCreate, the keypad handler and those
 * callbacks.
 */
public class VerifyEmailActivity extends AppCompatActivity {

    private static String LOG_TAG = "@VerifyEmail";

    /**
     * otpDigitClickHandler fills and clears these one character at a time, in order from 1 to 4,
     * and sends the check once all four hold text.
     */
    private EditText txtOTPDigit1, txtOTPDigit2,txtOTPDigit3,txtOTPDigit4;
    private Button btnDoItLater;
    private Context mContext;
    private LinearLayout panelVerifyEmail;
    private EditText txtVerifyEmail;
    private Button btnVerifyEmail;
    private RelativeLayout panelValidateVerifyEmailOTP;
    private RapoDBHelper dbHelper;
    private UserAccountDAO userAccountDAO;
    private Bitmap profPhoto;
    private TextView labelAccountRecovery;
    private final String emailPattern = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";

    /**
     * Starts as the stored recovery_email and is replaced with the typed address when Verify is
     * pressed. The OTP check and the session write on success both use it.
     */
    private String verifyEmail;
    SharedPreferences mSession;
    private RelativeLayout panelEmailHasAccount;
    private CheckBox chkAddItAsConnectedAccount;
    /**
     * Set from the send-OTP response's emailUser value. Only 0 shows the connected-account panel
     * and lets the checkbox send addaccont=1. The default of 1 keeps that option off until a
     * response arrives.
     */
    private int emailHasAccount = 1;

    /**
     * Created once here and reused for every request. showProgressDialog changes only its message.
     */
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept so the anonymous listeners and callbacks can reach the activity context, since this
        // inside them refers to the inner object.
        mContext = this;
        mProgressDialog = new ProgressDialog(this);
        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
        setContentView(R.layout.verify_email_activity);
        Toolbar backupToolbar = (Toolbar) findViewById(R.id.backupToolbar);
        setSupportActionBar(backupToolbar);
        setTitle("Email Verification");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mSession = new SessionManager(this).getSharedPreferences();
        // An absent key yields "", which still passes the null check below, so the field and label
        // are filled with an empty address.
        verifyEmail = mSession.getString("recovery_email", "");
        dbHelper = RapoDBHelper.getRapoDBInstance(mContext);
        userAccountDAO = UserAccountDAO.getInstance(dbHelper);
        labelAccountRecovery = (TextView) findViewById(R.id.labelAccountRecovery);
        txtOTPDigit1 = (EditText) findViewById(R.id.txtOTPDigit1);
        txtOTPDigit2 = (EditText) findViewById(R.id.txtOTPDigit2);
        txtOTPDigit3 = (EditText) findViewById(R.id.txtOTPDigit3);
        txtOTPDigit4 = (EditText) findViewById(R.id.txtOTPDigit4);
        btnDoItLater = (Button)findViewById(R.id.btnDoItLater);
        panelVerifyEmail = (LinearLayout) findViewById(R.id.panelVerifyEmail);
        txtVerifyEmail = (EditText) findViewById(R.id.txtVerifyEmail);
        btnVerifyEmail = (Button) findViewById(R.id.btnVerifyEmail);
        panelValidateVerifyEmailOTP = (RelativeLayout) findViewById(R.id.panelValidateVerifyEmailOTP);
        panelEmailHasAccount = (RelativeLayout) findViewById(R.id.panelEmailHasAccount);
        chkAddItAsConnectedAccount = (CheckBox) findViewById(R.id.chkAddItAsConnectedAccount);

        // Registered before the setText call below, so prefilling the field also runs this watcher
        // and sets the button's look to match the stored address.
        txtVerifyEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {    }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {    }

            @Override
            public void afterTextChanged(Editable s) {
                // A valid address gives the active style and makes the button clickable. Anything
                // else greys it out and blocks taps.
                if (s != null && s.toString().matches(emailPattern)) {
                    btnVerifyEmail.setBackgroundResource(R.drawable.bg_btn);
                    btnVerifyEmail.setTextColor(ContextCompat.getColor(mContext, R.color.colorWhite));
                    btnVerifyEmail.setClickable(true);
                }else{
                    btnVerifyEmail.setBackgroundResource(R.drawable.bg_btn6);
                    btnVerifyEmail.setTextColor(ContextCompat.getColor(mContext, R.color.clr_dark_gray));
                    btnVerifyEmail.setClickable(false);
                }
            }
        });

        Log.d(LOG_TAG, "Verify email is:" + verifyEmail);

        // Prefills the editable field with the unmasked address. The label may show a masked copy
        // when user_status is "e".
        if(verifyEmail!=null){
            txtVerifyEmail.setText(verifyEmail);
            String displayVerifyEmail = verifyEmail;
            // Mask the local part after its first three characters
            if(mSession.getString("user_status", "").equals("e"))
                displayVerifyEmail = verifyEmail.replaceAll("(^[^@]{3}|(?!^)\\G)[^@]", "$1*");
            final String displayMsg = "An OTP has been sent to your recovery email "+displayVerifyEmail+". Please check and enter OTP.";
            labelAccountRecovery.setText(displayMsg);
        }

        // Skips verification and continues registration with the session as it stands, so
        // recovery_email_verified keeps its stored value or 0.
        btnDoItLater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                userRegNContinue(null);
            }
        });

        btnVerifyEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checked again here because the button's clickable state comes only from the
                // watcher and the layout. An invalid address sends nothing.
                if (!txtVerifyEmail.getText().toString().matches(emailPattern)) {
                    return;
                }
                showProgressDialog("Sending email OTP...");
                final String vEmail = txtVerifyEmail.getText().toString();
                // Stored before the request is sent, so a later OTP check uses this address even
                // if sending fails.
                verifyEmail = txtVerifyEmail.getText().toString();
                // The same chid value goes with the validate request, so both calls describe the
                // same channel.
                RequestBody formBody = new FormBody.Builder()
                        .add("email", vEmail)
                        .add("chid", "r")
                        .build();

                Request request = new Request.Builder()
                        .url("https://api.service.example/user/sendOPT")
                        .post(formBody)
                        .build();

                // enqueue returns at once. The callbacks run on an OkHttp worker thread, which is
                // why each UI change below is wrapped.
                OKHttpSingleTon.getInstance(mContext).getOkHttpClient().newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // A network failure only closes the dialog. No toast appears and the email
                        // panel stays visible for another try.
                        VerifyEmailActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                hideProgressDialog();
                            }
                        });
                        e.printStackTrace();
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        try {
                            // A non-2xx reply is turned into an exception so it reaches the shared
                            // catch block and its "Unable to send OTP" toast.
                            if (response != null && !response.isSuccessful()){
                                Log.d(LOG_TAG, "Send OTP Got Server response Error!!!");
                                throw new IOException("Unexpected code " + response);
                            }


                            // Malformed JSON or a missing status or emailUser key throws
                            // JSONException, which is also handled by the catch below.
                            JSONObject jObject = new JSONObject(response.body().string());
                            Log.d(LOG_TAG, jObject.toString());
                            if(jObject.getString("status").equalsIgnoreCase("ok")){

                                // Assigned on the worker thread before the UI runnable reads it to
                                // decide whether the connected-account panel appears.
                                emailHasAccount = jObject.getInt("emailUser");
                                VerifyEmailActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Swaps the email-entry panel for the OTP keypad panel.
                                        // The connected-account panel is shown only when emailUser
                                        // was 0.
                                        if(emailHasAccount==0){
                                            panelEmailHasAccount.setVisibility(View.VISIBLE);
                                        }else{
                                            panelEmailHasAccount.setVisibility(View.GONE);
                                        }
                                        panelVerifyEmail.setVisibility(View.GONE);
                                        panelValidateVerifyEmailOTP.setVisibility(View.VISIBLE);
                                        String displayVerifyEmail = vEmail;
                                        if(mSession.getString("user_status", "").equals("e"))
                                            displayVerifyEmail = vEmail.replaceAll("(^[^@]{3}|(?!^)\\G)[^@]", "$1*");
                                        final String displayMsg = "An OTP has been sent to your recovery email "+displayVerifyEmail+". Please check and enter OTP.";
                                        labelAccountRecovery.setText(displayMsg);
                                        hideProgressDialog();
                                        Toast.makeText(mContext, "OTP has been sent to verify email!", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }else{
                                // Any status other than ok, in any letter case, goes to the catch
                                // block, so the user sees the same retry toast as for a
                                // network-level error.
                                throw new IOException("Send OTP status " + jObject.getString("status"));
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                            VerifyEmailActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    hideProgressDialog();
                                    Toast.makeText(mContext, "Unable to send OTP. Please try again.", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }

                });

            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // Handles the toolbar's up arrow as a back press, then still passes the item to the
        // superclass.
        if(id == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Posts to the UI thread, so it can be called from any thread. The message replaces whatever
     * the shared dialog showed before.
     */
    private void showProgressDialog(final String loadMsg){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mProgressDialog != null) {
                    mProgressDialog.setMessage(loadMsg);
                    mProgressDialog.setIndeterminate(true);
                }
                mProgressDialog.show();
            }
        });
    }

    /**
     * Touches the dialog directly, so callers must already be on the UI thread. Each caller here
     * is inside a runOnUiThread block or a click handler.
     */
    private void hideProgressDialog(){
        if(mProgressDialog!=null && mProgressDialog.isShowing()){
            mProgressDialog.hide();
        }
    }

    /**
     * Keypad handler. Each key's tag decides the action: "c" clears all four fields, "b" deletes
     * the rightmost filled field, and any other tag is written into the first empty field.
     */
    public void otpDigitClickHandler(View view) {
        // getText is never used here; the tag text itself becomes the digit, so a multi-character
        // tag would fill one field with several characters.
        String val = view.getTag().toString();
        if (val != null){
            Log.d(LOG_TAG, "Val:" + val);
            Log.d(LOG_TAG, txtOTPDigit1.getText().toString() +"#" + txtOTPDigit2.getText().toString() +"#" + txtOTPDigit3.getText().toString() +"#" + txtOTPDigit4.getText().toString());

            if(val.equals("c")){
                txtOTPDigit1.setText("");
                txtOTPDigit2.setText("");
                txtOTPDigit3.setText("");
                txtOTPDigit4.setText("");
            }else if(val.equals("b")){
                // Backspace checks from field 4 down to 1, so only the last filled field is
                // cleared. With all fields empty, nothing changes.
                if(!txtOTPDigit4.getText().toString().equals("")){
                    txtOTPDigit4.setText("");
                }else if(!txtOTPDigit3.getText().toString().equals("")){
                    txtOTPDigit3.setText("");
                }else if(!txtOTPDigit2.getText().toString().equals("")){
                    txtOTPDigit2.setText("");
                }else if(!txtOTPDigit1.getText().toString().equals("")){
                    txtOTPDigit1.setText("");
                }
            }else{
                // With all four fields filled, a further digit changes nothing, but the
                // completeness check below still passes and sends the same OTP again.
                if(txtOTPDigit1.getText().toString().equals("")){
                    txtOTPDigit1.setText(val);
                }else if(txtOTPDigit2.getText().toString().equals("")){
                    txtOTPDigit2.setText(val);
                }else if(txtOTPDigit3.getText().toString().equals("")){
                    txtOTPDigit3.setText(val);
                }else if(txtOTPDigit4.getText().toString().equals("")){
                    txtOTPDigit4.setText(val);
                }

                // The OTP is sent only after all four fields hold text, so entering the fourth
                // digit submits it without a separate button.
                if(txtOTPDigit1.getText().toString().length() > 0 && txtOTPDigit2.getText().toString().length() > 0 && txtOTPDigit3.getText().toString().length() > 0 && txtOTPDigit4.getText().toString().length() > 0){
                    try{
                        showProgressDialog("Checking OTP...");
                        // Joined in field order, so keys 4, 7, 0 and 2 give "4702".
                        String otp = txtOTPDigit1.getText().toString()+txtOTPDigit2.getText().toString()+txtOTPDigit3.getText().toString()+txtOTPDigit4.getText().toString();
                        String rapoKey = mSession.getString("rapoAccountKey", "");
                        int chkAddItAsAccount = 0;
                        // The checkbox counts only when the send-OTP reply reported emailUser 0.
                        // Otherwise addaccont is sent as 0 whatever the box shows.
                        if(emailHasAccount == 0 && chkAddItAsConnectedAccount.isChecked()){
                            chkAddItAsAccount = 1;
                        }

                        Log.d(LOG_TAG, "OTP entered##"+verifyEmail+"##"+rapoKey +"#"+chkAddItAsAccount);
                        RequestBody formBody = new FormBody.Builder()
                                .add("email", verifyEmail)
                                .add("otp", otp)
                                .add("chid", "r")
                                .add("uid", rapoKey)
                                .add("addaccont", String.valueOf(chkAddItAsAccount))
                                .build();

                        Request request = new Request.Builder()
                                .url("https://api.service.example/user/validateOPT")
                                .post(formBody)
                                .build();

                        OKHttpSingleTon.getInstance(mContext).getOkHttpClient().newCall(request).enqueue(new Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                e.printStackTrace();
                                VerifyEmailActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        hideProgressDialog();
                                    }
                                });
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                try {
                                    if (response != null && !response.isSuccessful()){
                                        Log.d(LOG_TAG, "Validate OTP Got Server response Error!!!");
                                        throw new IOException("Unexpected code " + response);
                                    }

                                    JSONObject jObject = new JSONObject(response.body().string());
                                    Log.d(LOG_TAG, "#@"+jObject.toString());
                                    // On ok the dialog stays open, and
                                    // updateEmailStatusAndContinue hides it once its own request
                                    // ends.
                                    if(jObject.getString("status").equalsIgnoreCase("ok")){
                                        VerifyEmailActivity.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {

                                                // These writes must come before
                                                // updateEmailStatusAndContinue, which reads
                                                // recovery_email back from the session, and before
                                                // userRegNContinue, which copies both values into
                                                // the UserAccount.
                                                mSession.edit().putString("recovery_email", verifyEmail).commit();
                                                mSession.edit().putInt("recovery_email_verified", 1).commit();

                                                Toast.makeText(mContext, "OTP validation done!!!", Toast.LENGTH_SHORT).show();
                                                updateEmailStatusAndContinue();
                                            }
                                        });
                                    }else{
                                        // A rejected OTP clears all four fields so the user can
                                        // type a fresh code from the first box.
                                        VerifyEmailActivity.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(mContext, "Please enter valid token!!!", Toast.LENGTH_SHORT).show();
                                                txtOTPDigit1.setText("");
                                                txtOTPDigit2.setText("");
                                                txtOTPDigit3.setText("");
                                                txtOTPDigit4.setText("");
                                                hideProgressDialog();
                                            }
                                        });
                                    }

                                }catch (Exception e){
                                    // Parse errors and non-2xx replies also clear the digits, but
                                    // show a different toast from a rejected OTP.
                                    e.printStackTrace();
                                    VerifyEmailActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(mContext, "Unable to check OTP. Please try again.", Toast.LENGTH_SHORT).show();
                                            txtOTPDigit1.setText("");
                                            txtOTPDigit2.setText("");
                                            txtOTPDigit3.setText("");
                                            txtOTPDigit4.setText("");
                                            hideProgressDialog();
                                        }
                                    });
                                }

                            }
                        });
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Sends the account key and the just-verified address, both read back from the session. On an
     * ok status it hands off to userRegNContinue. Every failure path hides the progress dialog
     * left open by the OTP check.
     */
    private void updateEmailStatusAndContinue() {
        RequestBody sendFormBody = new FormBody.Builder()
                .add("uid", mSession.getString("rapoAccountKey", null))
                .add("email", mSession.getString("recovery_email", null))
                .build();

        Log.d(LOG_TAG, "UID:"+mSession.getString("rapoAccountKey", null)+"##"+mSession.getString("recovery_email", null));

        Request sendRequest = new Request.Builder()
                .url("https://api.service.example/user/updateEmailStatus")
                .post(sendFormBody)
                .build();

        OKHttpSingleTon.getInstance(mContext).getOkHttpClient().newCall(sendRequest).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                VerifyEmailActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideProgressDialog();
                    }
                });
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The success branch is empty and falls through to the parsing below. Otherwise
                // the dialog is hidden on the UI thread and an IOException is thrown from the
                // callback.
                if (response!=null && response.isSuccessful()) {

                }else{
                    VerifyEmailActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideProgressDialog();
                        }
                    });
                    throw new IOException("Error " + response.message());
                }

                try {
                    JSONObject sendJsonObject = new JSONObject(response.body().string());
                    // Uses exact equals, unlike the two OTP calls, so only a lowercase "ok"
                    // continues. Any other value reaches the catch block and its toast.
                    if (sendJsonObject.getString("status").equals("ok")) {
                        VerifyEmailActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Registration starts the next activity before the dialog is
                                // hidden on the same UI-thread pass.
                                userRegNContinue(null);
                                hideProgressDialog();
                            }
                        });
                    } else {
                        throw new IOException("Status " + sendJsonObject.getString("status"));
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    VerifyEmailActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideProgressDialog();
                            Toast.makeText(mContext, "Unable to update email status. Please try again.", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }


    /**
     * Copies the stored profile fields from the session into a new UserAccount, inserts it through
     * userAccountDAO and, when the insert returns a positive id, sets the isInstalled and
     * isProfileUpdated flags and moves on. Each caller in this class passes null for photo.
     */
    private void userRegNContinue(Bitmap photo) {
        // Without an account key nothing is inserted and the screen stays as it is. Only a log
        // line records it.
        if(mSession.getString("rapoAccountKey", null) != null){
        UserAccount userAcc = new UserAccount();
            userAcc.setRapoId(mSession.getString("rapoAccountKey", null));
            userAcc.setMobileNo(mSession.getString("rapoMobileNo", null));
            // A missing isoCode is stored as country code 0.
            int isoCode = mSession.getInt("isoCode", 0);

            userAcc.setCountryCode(isoCode);
            userAcc.setUserName(mSession.getString("userName", null));
            userAcc.setEmailId(mSession.getString("rapoEmailId", null));
            userAcc.setUserLoginId(mSession.getString("userLoginId", null));
            userAcc.setUserLoginProvider(mSession.getString("loginProvider", null));
            userAcc.setUserApiId(mSession.getString("api_user_id", null));
            userAcc.setColorCode(mSession.getString("user_color_code", null));
            userAcc.setProfileMsg(null);


            String imei = mSession.getString("imei_number", null);
            userAcc.setImei(imei);

            userAcc.setRecoveryEmail(mSession.getString("recovery_email", null));
            userAcc.setRecoveryEmailVerified(mSession.getInt("recovery_email_verified", 0));

            // With a null photo the account's photo setter is not called.
            if(photo != null) {
                userAcc.setPhoto(photo);
            }

            userAcc.setFbToken(mSession.getString("user_fb_token", null));

            try {
                // A return of 0 or less is neither an exception nor a success, so the user stays
                // on this screen with no message. Exceptions are only logged below.
                long insUserId = userAccountDAO.addUserAccount(userAcc);
                if(insUserId > 0){
                    //User Registration done successfully.
                    userAcc.setId((int)insUserId);
                    mSession.edit().putBoolean("isInstalled", true).commit();
                    String userStatus = mSession.getString("user_status", null);
                    mSession.edit().putBoolean("isProfileUpdated", true).commit();
                    if(userStatus != null) {
                        // User status "n" goes to ChannelNewDefault. Any other status, or none,
                        // goes to RapoMain.
                        if(userStatus.equals("n")) {
                            Intent intent = new Intent(mContext, ChannelNewDefault.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            // setFlags replaces the earlier value instead of adding to it, so the
                            // intent carries NEW_TASK and CLEAR_TASK. The target then starts in a
                            // cleared task, and this screen is not left on the back stack.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        }else{
                            Intent intent = new Intent(mContext, RapoMain.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        }
                    }else{
                        Intent intent = new Intent(mContext, RapoMain.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }

                }
            } catch (Exception e) {
                Log.d("@Recovery", "Error:"+e.getMessage());
            }
        }else {
            // Reached when the session has no rapoAccountKey, whether the call came from
            // do-it-later or after verification.
            Log.d("@Recovery", "Registration key error");
        }
    }
}
