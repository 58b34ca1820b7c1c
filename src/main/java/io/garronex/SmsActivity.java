/*
 * Runs number verification in two stages that share the session preferences. sendSmsOTP checks the
 * input, asks for SMS permissions if needed, writes isoCode, rapoMobileNo and sms_otp, and sends
 * the text. Then either the local broadcast receiver or the verify button calls
 * onMobileNoVerified. That method reads the number back from the session, not from the fields, and
 * marks it verified. It posts the number to checkOauth and, on an ok status, stores the returned
 * account keys before opening VerifyEmailActivity. The verified flag lets sign-in run once per
 * attempt, and onLoginFailed clears it so that a later code or tap can retry.
 */
package io.garronex;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import io.garronex.util.Helper;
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
 * Legacy sign-in with a mobile number. A 4-digit code is kept in the session ("sms_otp") and sent
 * by SMS to the entered number itself; SmsReceiver broadcasts it back only when the code and the
 * sender match, which proves the number is this phone's. The code can also be typed in. Then the
 * account is fetched from the server (checkOauth, as the other providers on WelcomActivity) and
 * VerifyEmailActivity continues with the recovery email.
 */
public class SmsActivity extends AppCompatActivity {
    private static final String LOG_TAG = "@SmsLogin";
    /**
     * Request code that onRequestPermissionsResult matches, so it can tell its own permission
     * prompt apart from others.
     */
    private static final int SMS_PERMISSION_REQ = 7576;

    private Context mContext;
    private SharedPreferences mSession;
    private EditText txtIsoCode;
    private EditText txtMobileNo;
    private EditText txtSmsOTP;
    private Button btnSendSmsOTP;
    private Button btnVerifySmsOTP;
    private LinearLayout panelSmsOTP;
    private TextView labelSmsMsg;
    private ProgressDialog mProgressDialog;
    /**
     * Set when a sign-in request starts and cleared only by onLoginFailed. It keeps the broadcast
     * and the verify button from both starting a request.
     */
    private boolean verified = false;

    /**
     * Only extras with msg_type "sms_pin" count. The code is put into the field before sign-in
     * starts, so the user can see what matched.
     */
    private final BroadcastReceiver smsPinReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("sms_pin".equals(intent.getStringExtra("msg_type"))) {
                txtSmsOTP.setText(intent.getStringExtra("sms_pin"));
                onMobileNoVerified();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
        setContentView(R.layout.sms_activity);
        mContext = this;
        mSession = new SessionManager(mContext).getSharedPreferences();
        mProgressDialog = new ProgressDialog(mContext);

        txtIsoCode = findViewById(R.id.txtIsoCode);
        txtMobileNo = findViewById(R.id.txtMobileNo);
        txtSmsOTP = findViewById(R.id.txtSmsOTP);
        btnSendSmsOTP = findViewById(R.id.btnSendSmsOTP);
        btnVerifySmsOTP = findViewById(R.id.btnVerifySmsOTP);
        panelSmsOTP = findViewById(R.id.panelSmsOTP);
        labelSmsMsg = findViewById(R.id.labelSmsMsg);

        // Prefills the country code saved by the last send. The default 0 for a missing key leaves
        // the field empty.
        if (mSession.getInt("isoCode", 0) > 0)
            txtIsoCode.setText(String.valueOf(mSession.getInt("isoCode", 0)));
        // The code field stays hidden until a text has been sent successfully.
        panelSmsOTP.setVisibility(View.GONE);

        // Registered here and unregistered in onDestroy, so codes can arrive for the whole life of
        // the activity, even before the panel shows.
        LocalBroadcastManager.getInstance(mContext).registerReceiver(smsPinReceiver, new IntentFilter("io.garronex.receiver.SmsReceiver"));

        btnSendSmsOTP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendSmsOTP();
            }
        });
        btnVerifySmsOTP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Compared as numbers, as SmsReceiver does
                String code = txtSmsOTP.getText().toString().trim();
                // The 1 to 9 digit check keeps parseInt from failing or overflowing. The -1
                // default never equals a parsed value, so with no stored code every entry is
                // rejected. Because the values are compared as numbers, typing 01234 still matches
                // a stored 1234.
                if (code.matches("\\d{1,9}") && Integer.parseInt(code) == mSession.getInt("sms_otp", -1)) {
                    onMobileNoVerified();
                } else {
                    labelSmsMsg.setText("Please enter a valid code!!!");
                }
            }
        });
    }

    /**
     * Stores the number and a new code in the session and texts the code to that number.
     */
    private void sendSmsOTP() {
        // Example: "+1 " becomes "1", and "5550100" passes the 6 to 15 digit check, so the text
        // goes to "+15550100".
        String isoCode = txtIsoCode.getText().toString().replace("+", "").trim();
        String mobileNo = txtMobileNo.getText().toString().trim();
        if (!isoCode.matches("\\d{1,4}") || !mobileNo.matches("\\d{6,15}")) {
            labelSmsMsg.setText("Please enter a valid mobile number!!!");
            return;
        }
        // Both permissions are needed: SEND_SMS for this text and RECEIVE_SMS so the incoming copy
        // can reach SmsReceiver. If either is missing, the prompt is shown and this call ends;
        // onRequestPermissionsResult calls sendSmsOTP again once both are granted.
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(mContext, Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS}, SMS_PERMISSION_REQ);
            return;
        }
        int smsOtp = Helper.getRandNum(1000, 9999);
        // The country code is stored as an int, so leading zeros are lost: "001" is kept as 1.
        // commit writes synchronously, so the code is stored before any incoming text or typed
        // entry is checked against it.
        mSession.edit().putInt("isoCode", Integer.parseInt(isoCode))
                .putString("rapoMobileNo", mobileNo)
                .putInt("sms_otp", smsOtp)
                .commit();
        try {
            // SmsReceiver takes the last 4 characters of the first sentence of a "Rapo" message
            SmsManager.getDefault().sendTextMessage("+" + isoCode + mobileNo, null,
                    "Your Rapo verification code is " + smsOtp + ". Do not share it.", null, null);
            // Reached only when sending did not throw. On failure the new code stays stored, but
            // the panel stays hidden.
            panelSmsOTP.setVisibility(View.VISIBLE);
            labelSmsMsg.setText("A verification code has been sent to +" + isoCode + " " + mobileNo);
        } catch (Exception e) {
            e.printStackTrace();
            labelSmsMsg.setText("Sending SMS failed. Please try again!!!");
        }
    }

    /**
     * Signs in with the verified number as the login id, keeps the account details in the
     * session and goes on to VerifyEmailActivity.
     */
    private void onMobileNoVerified() {
        // A second call returns here, whether a request is still pending or one has already
        // succeeded.
        if (verified) return;
        verified = true;
        // Built from the values sendSmsOTP stored, so edits made to the fields after sending do
        // not change the login id. For example, isoCode 1 and "5550100" give "+15550100".
        final String authKey = "+" + mSession.getInt("isoCode", 0) + mSession.getString("rapoMobileNo", "");
        final String userName = mSession.getString("rapoMobileNo", "");
        // The verified mark and the login id are saved before the server answers, and a failed
        // request does not clear them.
        mSession.edit().putBoolean("is_mobile_number_verified", true)
                .putString("userLoginId", authKey)
                .putString("loginProvider", "mobile")
                .putString("userName", userName)
                .commit();
        mProgressDialog.setMessage("Login...");
        mProgressDialog.show();

        RequestBody formBody = new FormBody.Builder()
                .add("authKey", authKey)
                .add("provider", "mobile")
                .add("name", userName)
                .add("email", mSession.getString("rapoEmailId", ""))
                .add("thumb", "")
                .build();
        Request request = new Request.Builder().url("https://www.chat-service.example/user/checkOauth").post(formBody).build();
        // enqueue runs these callbacks on an OkHttp background thread, so every UI change below
        // goes through runOnUiThread.
        OKHttpSingleTon.getInstance(mContext).getOkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                onLoginFailed();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // The body is parsed before the HTTP status is checked. A non-JSON error body
                    // therefore throws and ends in onLoginFailed through the catch.
                    JSONObject obj = new JSONObject(response.body().string());
                    Log.d(LOG_TAG, obj.optString("status"));
                    if (!response.isSuccessful() || !obj.getString("status").equalsIgnoreCase("ok")) {
                        onLoginFailed();
                        return;
                    }
                    // user_key, a_status and firebaseToken are required, because getString throws
                    // when one is missing and the login then fails. The other fields fall back to
                    // defaults, and a null color_code removes that key from the preferences.
                    mSession.edit().putString("rapoAccountKey", obj.getString("user_key"))
                            .putString("user_status", obj.getString("a_status"))
                            .putString("user_fb_token", obj.getString("firebaseToken"))
                            .putString("recovery_email", obj.optString("backup_emails", ""))
                            .putInt("recovery_email_verified", obj.optInt("backup_email_status", 0))
                            .putString("user_color_code", obj.optString("color_code", null))
                            .commit();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mProgressDialog.dismiss();
                            startActivity(new Intent(mContext, VerifyEmailActivity.class));
                            finish();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    onLoginFailed();
                }
            }
        });
    }

    /**
     * Shared by the network failure, a bad status and any parse error. It resets verified on the
     * UI thread so the user can retry with the same code.
     */
    private void onLoginFailed() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                verified = false;
                mProgressDialog.dismiss();
                Toast.makeText(mContext, "Login failed.Try again!!!", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // grantResults is empty when the prompt is dismissed, so the length check also treats that
        // case as a refusal.
        if (requestCode != SMS_PERMISSION_REQ) return;
        if (grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED)
            sendSmsOTP();
        else
            Toast.makeText(mContext, "SMS permissions are required to verify your number!!!", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(smsPinReceiver);
        super.onDestroy();
    }
}
