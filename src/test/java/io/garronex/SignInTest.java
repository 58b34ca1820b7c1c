/*
 * Walks the sign-in screen through each route the way the host would. open builds MainActivity
 * from a launch or link intent, idles the backend, and builds LoginMainActivity from the activity
 * MainActivity started. Email links, phone codes and FirebaseUI results come from Firebase test
 * hooks. Each test then checks the message, toast or next screen, and what was saved for the
 * signed-in account.
 */
package io.garronex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import com.firebase.ui.auth.FirebaseUiException;
import com.firebase.ui.auth.IdpResponse;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.auth.UserProfileChangeRequest;
import io.garronex.model.UserAccount;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Sign in from LoginMainActivity by email link, phone code or a FirebaseUI provider, and go on to the profile or home. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private LoginMainActivity login;

    @Before
    public void setUp() throws Exception {
        TestBackend.reset();
        // The grants are made before open() below builds the first screens, so those screens see
        // them from the start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        login = open(new Intent());
    }

    /** What the host does: MainActivity routes the launch (or a link) to the sign-in screen, which is started. */
    private LoginMainActivity open(Intent launch) {
        // The backend is idled after each build, so work a screen starts on creation finishes
        // before the next screen is taken from it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        TestBackend.idle();
        LoginMainActivity screen = Robolectric.buildActivity(LoginMainActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        TestBackend.idle();
        return screen;
    }

    private void type(int id, String text) {
        ((EditText) login.findViewById(id)).setText(text);
    }

    private void click(int id) {
        login.findViewById(id).performClick();
        TestBackend.idle();
    }

    /**
     * Reads the status text shown on the screen itself, as against toasts, which are read through
     * ShadowToast.
     */
    private String message() {
        return ((TextView) login.findViewById(R.id.labelLoginMsg)).getText().toString();
    }

    private String nextScreen(Activity a) {
        // Throws a NullPointerException if the activity started nothing.
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void emailLinkSignsInAndOpensTheFirstProfile() throws Exception {
        OnScreen.frames();
        Screens.shot(login, "sign-in");
        click(R.id.btnLoginWithEmail);
        type(R.id.txtEmailLoginId, "ann@example.com");
        click(R.id.btnEmailLoginReq);
        assertEquals("Email with login link has been sent!", message());
        OnScreen.frames();
        Screens.shot(login, "sign-in-email-sent");

        // Opening the mailed link builds a fresh MainActivity and sign-in screen; the link signs
        // in and leads to the profile screen.
        LoginMainActivity back = open(new Intent(Intent.ACTION_VIEW, Uri.parse(FirebaseAuth.lastSignInLinkForTests("ann@example.com"))));
        assertEquals(ProfileMainActivity.class.getName(), nextScreen(back));
        UserAccount saved = SignedIn.accounts().getUserAccount(FirebaseAuth.getInstance().getCurrentUser().getUid());
        assertEquals("ann@example.com", saved.getEmailId());
        // The session's isInstalled flag is set by this sign-in.
        assertTrue(SignedIn.session().getBoolean("isInstalled", false));
    }

    @Test
    public void badEmailIsRefusedAndAUsedLinkSaysItExpired() {
        // An address with no top-level domain is refused with a toast.
        type(R.id.txtEmailLoginId, "ann@example");
        click(R.id.btnEmailLoginReq);
        assertEquals("Please enter valid email id!!!", ShadowToast.getTextOfLatestToast());

        type(R.id.txtEmailLoginId, "ann@example.com");
        click(R.id.btnEmailLoginReq);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(FirebaseAuth.lastSignInLinkForTests("ann@example.com")));
        assertEquals(ProfileMainActivity.class.getName(), nextScreen(open(link)));
        FirebaseAuth.getInstance().signOut();
        // The same link is reused after sign-out. A toast says it expired, and no next screen is
        // started.
        LoginMainActivity again = open(link);
        assertEquals("Link got expired. Please check the link which you trying to login.!!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void phoneCodeSignsInWithTheSimCountry() throws Exception {
        TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        // SIM country gb selects +44 in the spinner, and the line number is shown without that
        // prefix: +447700900123 becomes 7700900123.
        shadowOf(tm).setSimCountryIso("gb");
        shadowOf(tm).setLine1Number("+447700900123");
        click(R.id.btnLoginWithMobile);
        assertEquals("7700900123", ((EditText) login.findViewById(R.id.txtMobileLoginNumber)).getText().toString());
        assertEquals("+ 44", ((Spinner) login.findViewById(R.id.listCounryISO)).getSelectedItem().toString());
        click(R.id.btnMobileLoginReq);
        assertEquals("OTP has been sent. Auto verification in progress...", message());
        OnScreen.frames();
        Screens.shot(login, "sign-in-mobile-code");

        // Picks a code that differs from the one sent: 000000, unless that was the real code, in
        // which case 111111. The wrong-code path is therefore always taken.
        type(R.id.txtMobileLoginIdOTP, "000000".equals(PhoneAuthProvider.lastCodeForTests("+447700900123")) ? "111111" : "000000");
        click(R.id.btnMobileOTPLoginReq);
        assertEquals("Please check the OTP!!!", message());

        type(R.id.txtMobileLoginIdOTP, PhoneAuthProvider.lastCodeForTests("+447700900123"));
        click(R.id.btnMobileOTPLoginReq);
        assertEquals(ProfileMainActivity.class.getName(), nextScreen(login));
        // The session's isoCode follows the SIM country chosen above.
        assertEquals(44, SignedIn.session().getInt("isoCode", 0));
        assertEquals("+447700900123", SignedIn.accounts().getUserAccount(FirebaseAuth.getInstance().getCurrentUser().getUid()).getMobileNo());
    }

    @Test
    public void providerSignInWithANameGoesHomeAndACancelSaysSo() {
        click(R.id.btnLoginWithOther);
        ShadowActivity.IntentForResult ui = shadowOf(login).getNextStartedActivityForResult();
        // FirebaseUI is asked for these three providers, in this order.
        assertEquals(Arrays.asList("google.com", "facebook.com", "twitter.com"), ui.intent.getStringArrayListExtra("providers"));

        // For a cancel, the toast ends with the error code, here 3, appended to the message.
        shadowOf(login).receiveResult(ui.intent, Activity.RESULT_CANCELED, new IdpResponse(null, null, new FirebaseUiException(3, "cancelled")).toIntent());
        assertEquals("Sign in failed!!!3", ShadowToast.getTextOfLatestToast());

        // FirebaseUI's part: the provider signs the user in with the provider's profile.
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("google-id-token", null));
        FirebaseAuth.getInstance().getCurrentUser().updateProfile(new UserProfileChangeRequest.Builder().setDisplayName("Ann Lee").build());
        shadowOf(login).receiveResult(ui.intent, Activity.RESULT_OK, new IdpResponse("google.com", "ann@example.com", null).toIntent());
        TestBackend.idle();
        assertEquals(RapoMain.class.getName(), nextScreen(login));
        assertEquals("Ann Lee", SignedIn.accounts().getUserAccount(FirebaseAuth.getInstance().getCurrentUser().getUid()).getUserName());
    }

    @Test
    public void providerSignInGoesHomeOnAPhoneWhoseDeviceIdIsNotANumber() {
        TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setDeviceId("A1000049B2C3D4"); // a CDMA phone's MEID is hexadecimal
        // Apart from the device id, this repeats the provider sign-in above; the route must still
        // end at RapoMain.
        click(R.id.btnLoginWithOther);
        ShadowActivity.IntentForResult ui = shadowOf(login).getNextStartedActivityForResult();
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("google-id-token", null));
        FirebaseAuth.getInstance().getCurrentUser().updateProfile(new UserProfileChangeRequest.Builder().setDisplayName("Ann Lee").build());
        shadowOf(login).receiveResult(ui.intent, Activity.RESULT_OK, new IdpResponse("google.com", "ann@example.com", null).toIntent());
        TestBackend.idle();
        assertEquals(RapoMain.class.getName(), nextScreen(login));
    }
}
