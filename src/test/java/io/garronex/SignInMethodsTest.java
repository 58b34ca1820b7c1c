/*
 * Drives the Settings list of sign-in methods using Firebase Auth and Functions test hooks.
 * emailUser signs in by an email link and opens Settings; row finds a provider's row by its label;
 * click idles the backend after each tap so results are in place before any assertion. setUp
 * resets the backend, clears any Twitter session set by an earlier test and counts every
 * userProvidersUpdated call. A successful link is expected to make that call exactly once.
 */
package io.garronex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.google.firebase.auth.ActionCodeSettings;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.auth.UserInfo;
import com.google.firebase.functions.FirebaseFunctions;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Link and unlink sign-in methods in Settings (email link, mobile number, Twitter, Google). */
@RunWith(RobolectricTestRunner.class)
public class SignInMethodsTest {
    /**
     * JUnit makes a new instance per test, so the count starts at zero each time; the handler
     * registered in setUp closes over this instance.
     */
    private int providersUpdated;
    private SettingsActivity settings;

    @Before
    public void setUp() throws Exception {
        TestBackend.reset();
        // Passing null clears any session a previous test set, so only the test that sets one can
        // link Twitter.
        TwitterAuthClient.setSignInForTests(null);
        FirebaseFunctions.registerHandler("userProvidersUpdated", data -> {
            providersUpdated++;
            return new HashMap<String, Object>();
        });
    }

    /** Signed in by an email link (LoginMainActivity's way; SignInTest runs that screen), then Settings. */
    private void emailUser() {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        auth.sendSignInLinkToEmail("ann@example.com", ActionCodeSettings.newBuilder().setUrl("https://console.login.example/finishSignUp").build());
        // The link comes from the test hook for that address, so no mail is needed to sign in.
        auth.signInWithEmailLink("ann@example.com", FirebaseAuth.lastSignInLinkForTests("ann@example.com"));
        SignedIn.account(auth.getCurrentUser(), "Ann");
        settings = SignedIn.settings();
    }

    private static List<String> providers() {
        List<String> ids = new ArrayList<>();
        for (UserInfo info : FirebaseAuth.getInstance().getCurrentUser().getProviderData()) ids.add(info.getProviderId());
        return ids;
    }

    /** The row of the Settings list for a provider. */
    private View row(String provider) {
        RecyclerView list = settings.findViewById(R.id.listConnectedAccounts);
        // The list is measured and laid out by hand at 720x4000 so that every adapter position has
        // a bound view holder. findViewHolderForAdapterPosition returns null for rows that were
        // never laid out.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 4000);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View v = list.findViewHolderForAdapterPosition(i).itemView;
            // Rows are matched by their provider label text rather than by position.
            if (provider.equals(((TextView) v.findViewById(R.id.labelLoginProvider)).getText().toString())) return v;
        }
        throw new AssertionError("no row " + provider);
    }

    private void click(View row, int id) {
        row.findViewById(id).performClick();
        TestBackend.idle();
    }

    private void type(View row, int id, String text) {
        ((EditText) row.findViewById(id)).setText(text);
    }

    @Test
    public void mobileNumberIsLinkedWithItsCode() {
        emailUser();
        View phone = row("phone");
        click(phone, R.id.btnLinkProvider);
        assertEquals(View.VISIBLE, phone.findViewById(R.id.panelLinkMobile).getVisibility());
        ((android.widget.Spinner) phone.findViewById(R.id.listCounryISO)).setSelection(1);
        type(phone, R.id.txtLinkMobileNumber, "7700900123");
        click(phone, R.id.btnLinkMobileReq);
        assertEquals("OTP has been sent", ShadowToast.getTextOfLatestToast());
        SignedIn.later(30000);
        assertEquals(View.VISIBLE, phone.findViewById(R.id.panelLinkMobileOTP).getVisibility());

        // A two-digit code is refused with a toast. providersUpdated ends at 1, so this refused
        // code made no update call.
        type(phone, R.id.txtLinkMobileOTP, "12");
        click(phone, R.id.btnLinkMobileOTPReq);
        assertEquals("Please enter valid OTP!!!", ShadowToast.getTextOfLatestToast());
        type(phone, R.id.txtLinkMobileOTP, PhoneAuthProvider.lastCodeForTests("+447700900123"));
        click(phone, R.id.btnLinkMobileOTPReq);
        assertEquals("Mobile number updated to account successfully!!!", ShadowToast.getTextOfLatestToast());
        assertEquals("+447700900123", FirebaseAuth.getInstance().getCurrentUser().getPhoneNumber());
        // The session's isoCode follows the country code chosen in the spinner.
        assertEquals(44, SignedIn.session().getInt("isoCode", 0));
        assertEquals(1, providersUpdated);
        assertEquals(View.VISIBLE, row("phone").findViewById(R.id.btnUnlinkProvider).getVisibility());
    }

    @Test
    public void twitterIsLinkedThenUnlinkedAndTheLastMethodCannotBe() {
        emailUser();
        TwitterAuthClient.setSignInForTests(new TwitterSession(new TwitterAuthToken("tw-token", "tw-secret"), 7L, "ann"));
        click(row("twitter.com"), R.id.btnLinkProvider);
        assertEquals("Twitter account linked successfully!", ShadowToast.getTextOfLatestToast());
        assertTrue(providers().contains("twitter.com"));

        // After Twitter is unlinked only email is left, and its Unlink button is hidden, so the
        // last method cannot be removed.
        click(row("twitter.com"), R.id.btnUnlinkProvider);
        assertEquals("Unlink successfully!!!", ShadowToast.getTextOfLatestToast());
        assertTrue(!providers().contains("twitter.com"));
        assertEquals(View.GONE, row("email").findViewById(R.id.btnUnlinkProvider).getVisibility());
    }

    @Test
    public void emailLinkedFromSettingsIsCompletedWhenItsLinkOpensTheApp() {
        // A user with no email method adds one: the link is mailed, and opening it completes the linking.
        SignedIn.account("u1", "Ann");
        settings = SignedIn.settings();
        View email = row("email");
        click(email, R.id.btnLinkProvider);
        assertEquals(View.VISIBLE, email.findViewById(R.id.panelLinkEmailID).getVisibility());
        // This address is rejected while the same address ending in .com passes, so the check
        // needs more than an @.
        type(email, R.id.txtLinkEmail, "ann.work@example");
        click(email, R.id.btnLinkEmailReq);
        assertEquals("Please enter valid email id", ShadowToast.getTextOfLatestToast());
        type(email, R.id.txtLinkEmail, "ann.work@example.com");
        click(email, R.id.btnLinkEmailReq);
        assertEquals("Email has been sent!", ShadowToast.getTextOfLatestToast());
        // The session records that the mailed link is for linking; the opened link below then ends
        // in Settings rather than on a sign-in screen.
        assertEquals("link", SignedIn.session().getString("email_req_for", null));

        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(FirebaseAuth.lastSignInLinkForTests("ann.work@example.com")));
        // The link enters through MainActivity as an ACTION_VIEW intent and goes on to RapoMain.
        // Once the backend idles, RapoMain starts SettingsActivity, where the linking is finished.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, link).setup().get();
        Intent home = shadowOf(main).getNextStartedActivity();
        assertEquals(RapoMain.class.getName(), home.getComponent().getClassName());
        RapoMain rapoMain = Robolectric.buildActivity(RapoMain.class, home).setup().get();
        TestBackend.idle();
        Intent linked = shadowOf(rapoMain).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), linked.getComponent().getClassName());
        Robolectric.buildActivity(SettingsActivity.class, linked).setup();
        TestBackend.idle();
        assertTrue(providers().contains("password"));
        // providerEmail returns null when no password provider entry exists, which would fail this
        // check.
        assertEquals("ann.work@example.com", providerEmail("password"));
        assertEquals(1, providersUpdated);
    }

    @Test
    public void aGoogleSignInThatGivesNoAccountIsReported() {
        emailUser();
        click(row("google.com"), R.id.btnLinkProvider);
        Intent google = shadowOf(settings).getNextStartedActivityForResult().intent;
        // A cancelled result with an empty intent carries no Google account, and the screen
        // reports it as a failed link.
        shadowOf(settings).receiveResult(google, Activity.RESULT_CANCELED, new Intent());
        assertEquals("Google linking failed!!!", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Returns the email of the first provider entry with that id, or null when the user has no
     * such entry.
     */
    private static String providerEmail(String provider) {
        for (UserInfo info : FirebaseAuth.getInstance().getCurrentUser().getProviderData())
            if (provider.equals(info.getProviderId())) return info.getEmail();
        return null;
    }
}
