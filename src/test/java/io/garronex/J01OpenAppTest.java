package io.garronex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import io.garronex.util.SessionManager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J01: open the app and be routed by MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class J01OpenAppTest {
    private SharedPreferences session;

    @Before
    public void setUp() throws Exception {
        TestBackend.reset();
        session = new SessionManager(RuntimeEnvironment.getApplication()).getSharedPreferences();
    }

    private Intent routeOf(Intent launch) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        TestBackend.idle();
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void signedOutOpensLoginAndKeepsTheLinkForLater() {
        Intent next = routeOf(new Intent(Intent.ACTION_VIEW, Uri.parse("https://acme.links.example/join/k1")));
        assertEquals(LoginMainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("https://acme.links.example/join/k1", session.getString(SessionManager.APP_LINK_URL, null));
    }

    @Test
    public void signedInWithoutProfileOpensProfileThenWithProfileOpensHome() {
        TestBackend.signIn("u1");
        session.edit().putBoolean(SessionManager.IS_INSTALLED, true).commit();
        assertEquals(ProfileMainActivity.class.getName(), routeOf(new Intent()).getComponent().getClassName());
        session.edit().putBoolean(SessionManager.IS_PROFILE_UPDATED, true).commit();
        assertEquals(RapoMain.class.getName(), routeOf(new Intent()).getComponent().getClassName());
    }
}
