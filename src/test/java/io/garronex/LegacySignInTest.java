/*
 * Runs the legacy sign-in screens under Robolectric against a MockWebServer. setUp starts the
 * server and points the app at it through a system property. A dispatcher answers each path from
 * answers and records each request body in asked. Tests fill answers first, drive the views by
 * clicks, wait for the next started activity, and then check the saved UserAccount and session.
 * The SMS test builds a real incoming PDU so the app reads back the very text it sent, and only a
 * message from the number it sent to completes the sign-in.
 */
package io.garronex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.telephony.SmsManager;
import android.widget.EditText;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.firebase.ui.auth.IdpResponse;
import io.garronex.model.UserAccount;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The legacy sign-in (LoginFederatedFragment's choice, WelcomActivity's email code, SmsActivity's number read back
 * from its SMS) and VerifyEmailActivity's recovery email; its HTTP backend is a MockWebServer.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class LegacySignInTest {
    /**
     * Response body per request path; a path with no entry gets a 404.
     */
    private final Map<String, String> answers = new HashMap<>();
    /**
     * The last request body per path, read after a call to check the form parameters the app sent.
     */
    private final Map<String, String> asked = new HashMap<>();
    private MockWebServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestBackend.reset();
        // An executor that drops every task keeps the Facebook SDK from running background work,
        // and explicit-only flushing stops app events from being sent on their own.
        FacebookSdk.setExecutor(r -> { });
        AppEventsLogger.setFlushBehavior(AppEventsLogger.FlushBehavior.EXPLICIT_ONLY);
        // Granted up front so the sign-in fragment goes on without asking. The permission test
        // denies them again.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.GET_ACCOUNTS,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // The body is read on the server's thread and stored under the bare path, so a
                // second call to the same path overwrites the first.
                asked.put(request.getPath(), request.getBody().readUtf8());
                String body = answers.get(request.getPath());
                return body == null ? new MockResponse().setResponseCode(404) : new MockResponse().setBody(body);
            }
        });
        server.start();
        // The server's root URL, so the app's /user/... requests reach the dispatcher. tearDown
        // clears the property and stops the server.
        System.setProperty("garronex.http.host", server.url("/").toString());
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty("garronex.http.host");
        server.shutdown();
    }

    private static String started(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        // Returns null when nothing was started. getNextStartedActivity removes the intent it
        // returns, so each call sees the next start.
        return next == null ? null : next.getComponent().getClassName();
    }

    private static void waitForStart(Activity from, Class<?> expected) throws Exception {
        // A one-slot array, because the lambda cannot assign a local variable. It keeps the class
        // name that the poll consumed.
        String[] seen = new String[1];
        // Polls until any activity is started, then checks that it is the expected one.
        SignedIn.until(() -> (seen[0] = started(from)) != null);
        assertEquals(expected.getName(), seen[0]);
    }

    @Test
    public void federatedLoginOffersTheOldScreenOrSignsInWithFirebaseUi() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        LoginFederatedFragment login = new LoginFederatedFragment();
        host.getFragmentManager().beginTransaction().add(android.R.id.content, login).commitNow();
        // The fragment shows its choice dialog when it is attached, and the same dialog is used
        // for both buttons below.
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        OnScreen.frames();
        Screens.shot(host, "legacy-federated-login");
        // The positive button opens WelcomActivity; the negative button starts FirebaseUI for a
        // result.
        choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestBackend.idle();
        assertEquals(WelcomActivity.class.getName(), started(host));

        choice.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestBackend.idle();
        Intent ui = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals(5, ui.getStringArrayListExtra("providers").size());
        TestBackend.signIn("u7"); // FirebaseUI's part: the chosen provider signs the user in
        // An IdpResponse's intent is passed straight to onActivityResult in place of FirebaseUI's
        // return. Because the user is already signed in, the fragment stores an account under u7
        // and starts RapoMain.
        login.onActivityResult(4523, Activity.RESULT_OK, new IdpResponse("phone", null, null).toIntent());
        assertEquals(RapoMain.class.getName(), started(host));
        assertEquals("u7", SignedIn.accounts().getUserAccount("u7").getRapoId());
        assertTrue(SignedIn.session().getBoolean("isInstalled", false));
    }

    @Test
    public void federatedLoginGoesOnOnceTheAskedPermissionsAreGranted() throws Exception {
        String[] asked = {Manifest.permission.READ_CONTACTS, Manifest.permission.GET_ACCOUNTS,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        // With these four permissions denied, the same sign-in stops at a permission request
        // instead of opening RapoMain.
        shadowOf(app).denyPermissions(asked);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        LoginFederatedFragment login = new LoginFederatedFragment();
        host.getFragmentManager().beginTransaction().add(android.R.id.content, login).commitNow();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Consumes the FirebaseUI start, so the next started activity that is read is the
        // permission request.
        shadowOf(host).getNextStartedActivityForResult();
        TestBackend.signIn("u7");
        login.onActivityResult(4523, Activity.RESULT_OK, new IdpResponse("phone", null, null).toIntent());
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(host).getNextStartedActivity().getAction());

        shadowOf(app).grantPermissions(asked); // the system's part: the user allows them
        // Each grant result of 0 is PackageManager.PERMISSION_GRANTED, and with all four granted
        // the fragment goes on to RapoMain.
        login.onRequestPermissionsResult(7575, asked, new int[]{0, 0, 0, 0});
        assertEquals(RapoMain.class.getName(), started(host));
    }

    @Test
    public void emailCodeOnTheWelcomeScreenSignsInANewUserToTheirFirstChannel() throws Exception {
        answers.put("/user/sendOPT", "{\"status\":\"ok\"}");
        answers.put("/user/validateOPT", "{\"status\":\"ok\",\"user_name\":\"Ann\",\"user_key\":\"k1\",\"a_status\":\"n\",\"firebaseToken\":\"t1\",\"color_code\":\"#445566\"}");
        WelcomActivity welcome = Robolectric.buildActivity(WelcomActivity.class).setup().get();
        OnScreen.frames();
        Screens.shot(welcome, "legacy-welcome");
        welcome.findViewById(R.id.btnLoginWithEmail).performClick();
        // Without accepted terms, the button only shows a toast.
        assertEquals("Please Accept Terms of Service!!!", ShadowToast.getTextOfLatestToast());
        welcome.findViewById(R.id.chkRapoTermsNConditions).performClick();
        welcome.findViewById(R.id.btnLoginWithEmail).performClick();
        Dialog email = ShadowDialog.getLatestDialog();
        ((EditText) email.findViewById(R.id.txtLoginEmail)).setText("ann@example.com");
        email.findViewById(R.id.btnSendOTP).performClick();
        // Waits until the dialog shows the entered address on its code step, which happens after
        // the sendOPT answer.
        SignedIn.until(() -> "ann@example.com".equals(((TextView) email.findViewById(R.id.txtEditLoginEmail)).getText().toString()));
        // The form body URL-encodes the at sign as %40, and chid is m in this flow.
        assertEquals("email=ann%40example.com&chid=m", asked.get("/user/sendOPT"));
        OnScreen.frames();
        Screens.shot(email, "legacy-email-login");

        ((EditText) email.findViewById(R.id.txtEmailLoginOTP)).setText("12");
        // A two-digit code is refused with a toast, while the four-digit code below goes on to
        // validateOPT.
        email.findViewById(R.id.btnEmailLogin).performClick();
        assertEquals("Please enter OTP", ShadowToast.getTextOfLatestToast());
        ((EditText) email.findViewById(R.id.txtEmailLoginOTP)).setText("4821");
        email.findViewById(R.id.btnEmailLogin).performClick();
        // The validateOPT answer with a_status "n" leads to ChannelNewDefault. The account is
        // stored under its user_key, with the name, email and color taken from the answers.
        waitForStart(welcome, ChannelNewDefault.class);
        UserAccount saved = SignedIn.accounts().getUserAccount("k1");
        assertEquals("Ann", saved.getUserName());
        assertEquals("ann@example.com", saved.getEmailId());
        assertEquals("#445566", saved.getColorCode());
    }

    /** An incoming SMS as the system delivers it (SMS-DELIVER PDU, GSM 7-bit text). */
    private static byte[] smsPdu(String from, String body) {
        ByteArrayOutputStream p = new ByteArrayOutputStream();
        // Drops the leading plus sign, so the caller must pass exactly one character before the
        // digits.
        String digits = from.substring(1);
        p.write(0);
        p.write(0x04);
        // The address length counts digits, not bytes.
        p.write(digits.length());
        p.write(0x91);
        // Packs two digits per byte, the first in the low nibble. For example, "12345" gives 0x21,
        // 0x43, 0xF5, where an odd last digit gets 0xF as its high nibble.
        for (int i = 0; i < digits.length(); i += 2)
            p.write((i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF) << 4 | (digits.charAt(i) - '0'));
        p.write(0);
        p.write(0);
        p.write(new byte[]{0x42, 0x10, 0x10, 0, 0, 0, 0}, 0, 7);
        // The user-data length is the character count, not the number of packed bytes.
        p.write(body.length());
        // Each character adds its low seven bits above the bits already held, and whole bytes are
        // written as they fill. For "ab" (0x61, 0x62) the output is 0x61 then 0x31: 'a' leaves
        // seven bits waiting, 'b' brings the total to fourteen, one byte goes out, and six bits
        // remain.
        int acc = 0, bits = 0;
        for (char c : body.toCharArray()) {
            acc |= (c & 0x7F) << bits;
            for (bits += 7; bits >= 8; bits -= 8, acc >>>= 8) p.write(acc & 0xFF);
        }
        // Writes the leftover bits that do not fill a whole byte.
        if (bits > 0) p.write(acc);
        return p.toByteArray();
    }

    private void receiveSms(String from, String body) {
        // pdus and format are the extras SmsMessage reads from SMS_RECEIVED, and "3gpp" matches
        // the PDU layout built above.
        app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{smsPdu(from, body)}).putExtra("format", "3gpp"));
        TestBackend.idle();
    }

    @Test
    public void mobileNumberIsProvedByItsOwnSmsThenTheRecoveryEmailIsVerified() throws Exception {
        answers.put("/user/checkOauth", "{\"status\":\"ok\",\"user_key\":\"k2\",\"a_status\":\"o\",\"firebaseToken\":\"t2\",\"backup_emails\":\"ann@example.com\",\"backup_email_status\":0}");
        WelcomActivity welcome = Robolectric.buildActivity(WelcomActivity.class).setup().get();
        welcome.findViewById(R.id.chkRapoTermsNConditions).performClick();
        // Agree-and-continue opens the terms dialog, which is closed before mobile login is
        // chosen.
        welcome.findViewById(R.id.btn_agree_n_continue).performClick();
        Dialog terms = ShadowDialog.getLatestDialog();
        OnScreen.frames();
        Screens.shot(terms, "legacy-terms");
        terms.findViewById(R.id.btnCloseTermsOfService).performClick();
        welcome.findViewById(R.id.btnLoginWithMobile).performClick();
        SmsActivity sms = Robolectric.buildActivity(SmsActivity.class, shadowOf(welcome).getNextStartedActivity()).setup().get();
        // The SMS permissions are granted only after the screen is up and before the send.
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS);
        ((EditText) sms.findViewById(R.id.txtIsoCode)).setText("44");
        ((EditText) sms.findViewById(R.id.txtMobileNo)).setText("7700900123");
        sms.findViewById(R.id.btnSendSmsOTP).performClick();
        // The text of the sent SMS is captured so it can be delivered back as if it had been
        // received.
        String text = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText();
        assertEquals("+447700900123", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        OnScreen.frames();
        Screens.shot(sms, "legacy-sms");

        // The same text from a different number starts nothing; only the number the app sent to
        // completes the sign-in.
        receiveSms("+447700900999", text);
        assertNull(started(sms));
        receiveSms("+447700900123", text);
        waitForStart(sms, VerifyEmailActivity.class);
        // The full number, with its plus sign encoded as %2B, is the authKey. name is the number
        // without its country code, and email and thumb are empty.
        assertEquals("authKey=%2B447700900123&provider=mobile&name=7700900123&email=&thumb=", asked.get("/user/checkOauth"));
        assertEquals("k2", SignedIn.session().getString("rapoAccountKey", null));
        assertTrue(sms.isFinishing());

        // validateOPT fails at first so the wrong-code path is checked before the success path.
        answers.put("/user/sendOPT", "{\"status\":\"ok\",\"emailUser\":1}");
        answers.put("/user/validateOPT", "{\"status\":\"fail\"}");
        answers.put("/user/updateEmailStatus", "{\"status\":\"ok\"}");
        VerifyEmailActivity verify = Robolectric.buildActivity(VerifyEmailActivity.class).setup().get();
        // Prefilled from backup_emails in the checkOauth answer.
        assertEquals("ann@example.com", ((EditText) verify.findViewById(R.id.txtVerifyEmail)).getText().toString());
        verify.findViewById(R.id.btnVerifyEmail).performClick();
        SignedIn.until(() -> verify.findViewById(R.id.panelValidateVerifyEmailOTP).getVisibility() == android.view.View.VISIBLE);
        // Four keypad taps enter the code, and the screen submits by itself after the fourth
        // digit, with no separate button.
        for (int key : new int[]{R.id.otpKey4, R.id.otpKey0, R.id.otpKey7, R.id.otpKey2}) verify.findViewById(key).performClick();
        SignedIn.until(() -> "Please enter valid token!!!".equals(ShadowToast.getTextOfLatestToast()));
        // After a refused code the digit fields are cleared, beginning with the first.
        assertEquals("", ((EditText) verify.findViewById(R.id.txtOTPDigit1)).getText().toString());

        answers.put("/user/validateOPT", "{\"status\":\"ok\"}");
        for (int key : new int[]{R.id.otpKey4, R.id.otpKey0, R.id.otpKey7, R.id.otpKey1}) verify.findViewById(key).performClick();
        waitForStart(verify, RapoMain.class);
        // The request carries the code typed on the keypad, chid r, and uid set to the account key
        // from the checkOauth answer.
        assertEquals("email=ann%40example.com&otp=4071&chid=r&uid=k2&addaccont=0", asked.get("/user/validateOPT"));
        UserAccount saved = SignedIn.accounts().getUserAccount("k2");
        assertEquals("ann@example.com", saved.getRecoveryEmail());
        // The saved account holds the recovery email with verified flag 1, and its login id is the
        // full number the SMS was sent to.
        assertEquals(1, saved.getRecoveryEmailVerified());
        assertEquals("+447700900123", saved.getUserLoginId());
    }
}
