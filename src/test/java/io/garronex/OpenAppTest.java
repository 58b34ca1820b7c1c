/*
 * Robolectric tests of start-up routing. Each test seeds the backend and the stored session,
 * launches MainActivity with a plain or deep-link intent, and checks which activity it starts
 * next. Link tests then pass that intent on to RapoMain, either through next() or by building it
 * directly, and check the callable home invoked, the screen it opened, any toast, and whether the
 * saved link was cleared. Callable replies are registered through answer(), which records each
 * request's data in sent, so a test can check both what was asked of the server and what was done
 * with the reply.
 */
package io.garronex;

import static io.garronex.SignedIn.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.Button;
import android.widget.TextView;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.functions.FirebaseFunctions;
import io.garronex.util.SessionManager;
import java.util.HashMap;
import java.util.Map;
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

/** Open the app and be routed by MainActivity, deep links included, to their handlers in RapoMain. */
@RunWith(RobolectricTestRunner.class)
public class OpenAppTest {
    /**
     * Session preferences read through SessionManager; tests seed and read keys such as
     * APP_LINK_URL, IS_INSTALLED and IS_PROFILE_UPDATED directly.
     */
    private SharedPreferences session;
    /**
     * Last request data per callable name, filled by the handlers answer() registers; a second
     * call to the same callable overwrites the first entry.
     */
    private final Map<String, Object> sent = new HashMap<>();
    /**
     * MainActivity from the latest routeOf(), kept so a test can screenshot it or check that it
     * started nothing else.
     */
    private MainActivity start;

    @Before
    public void setUp() throws Exception {
        TestBackend.reset();
        session = new SessionManager(RuntimeEnvironment.getApplication()).getSharedPreferences();
    }

    private Intent routeOf(Intent launch) {
        // setup() runs create, start and resume before the backend is idled, so the started intent
        // is read only after both have run.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        start = main;
        TestBackend.idle();
        // getNextStartedActivity removes the intent it returns, so asking again later yields the
        // next start, or null when there was only one.
        return shadowOf(main).getNextStartedActivity();
    }

    private Intent link(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    /** Starts home as the route asked for and returns the activity it starts in turn. */
    private Intent next(Intent route) {
        RapoMain home = Robolectric.buildActivity(RapoMain.class, route).setup().get();
        TestBackend.idle();
        return shadowOf(home).getNextStartedActivity();
    }

    private void answer(String callable, Map<String, Object> result) {
        // Every call records its data under the callable's name and gets back the same result map.
        FirebaseFunctions.registerHandler(callable, data -> {
            sent.put(callable, data);
            return result;
        });
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void signedOutOpensLoginAndKeepsTheLinkForLater() throws Exception {
        // The screenshot is taken at the fixed 360x640 dp xxhdpi size this test configures, while
        // no user is signed in.
        Intent next = routeOf(link("https://acme.links.example/join/k1"));
        Screens.shot(start, "loading");
        assertEquals(LoginMainActivity.class.getName(), next.getComponent().getClassName());
        // The link survives the detour through login because it is stored in the session under
        // APP_LINK_URL.
        assertEquals("https://acme.links.example/join/k1", session.getString(SessionManager.APP_LINK_URL, null));
    }

    @Test
    public void signedInWithoutProfileOpensProfileThenWithProfileOpensHome() {
        TestBackend.signIn("u1");
        // With IS_INSTALLED set and IS_PROFILE_UPDATED unset, an empty intent is routed to the
        // profile screen; setting only the profile flag then routes the same intent to home.
        session.edit().putBoolean(SessionManager.IS_INSTALLED, true).commit();
        assertEquals(ProfileMainActivity.class.getName(), routeOf(new Intent()).getComponent().getClassName());
        session.edit().putBoolean(SessionManager.IS_PROFILE_UPDATED, true).commit();
        assertEquals(RapoMain.class.getName(), routeOf(new Intent()).getComponent().getClassName());
    }

    @Test
    public void joinLinkIsResolvedByHomeAndOpensTheInvitersChat() throws Exception {
        SignedIn.account("u1", "Ann");
        answer("getInviteData", map("status", "ok", "type", "user", "conkey", "conv9"));
        Intent home = routeOf(link("https://acme.links.example/join/k1"));
        assertEquals(RapoMain.class.getName(), home.getComponent().getClassName());
        // MainActivity has only handed over to home at this point, and the link is still in the
        // session for home to resolve.
        assertEquals("https://acme.links.example/join/k1", session.getString(SessionManager.APP_LINK_URL, null));

        Intent chat = next(home);
        // The invite key sent as ikey is the last path segment of the link, k1 from /join/k1.
        assertEquals("k1", ((Map<?, ?>) sent.get("getInviteData")).get("ikey"));
        assertEquals(RapoChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("conv9", chat.getStringExtra("conv_key"));
        assertNull(session.getString(SessionManager.APP_LINK_URL, null));
    }

    @Test
    public void joinLinkTheServerRefusesIsShownAndForgotten() throws Exception {
        SignedIn.account("u1", "Ann");
        answer("getInviteData", map("status", "fail", "msg", "Invite expired"));
        // A fail status leaves home starting nothing, shows the server's msg as a toast, and still
        // clears the stored link.
        assertNull(next(routeOf(link("https://acme.links.example/join/old"))));
        assertEquals("Invite expired", ShadowToast.getTextOfLatestToast());
        assertNull(session.getString(SessionManager.APP_LINK_URL, null));
    }

    @Test
    public void callLinkPlacesThePageCallFromHome() throws Exception {
        SignedIn.account("u1", "Ann");
        // Audio and storage permissions are granted ahead of time, so home can place the call
        // without asking for them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.INTERNET);
        answer("getPageDetails", map("status", "ok", "data", map("callstatus", 1, "chkey", "ch1", "pkey", "p1", "ptitle", "Sales", "call", "1")));
        answer("addvoicecall", map("status", "fail"));
        Intent home = routeOf(link("https://acme.pages.example/call/sales"));
        assertEquals(map("uname", "sales", "chuname", "acme"), subMap(sent.get("getPageDetails"), "uname", "chuname"));
        assertEquals("url", home.getStringExtra("from"));

        next(home);
        // The call request takes chkey and pagekey from the page details, chname from the link
        // host, and username from the signed-in account.
        assertEquals(map("chkey", "ch1", "pagekey", "p1", "chname", "acme", "username", "Ann"),
                subMap(sent.get("addvoicecall"), "chkey", "pagekey", "chname", "username"));
        assertEquals("No Agent is online!!!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void chatLinkOpensThePageChatTheServerGives() {
        SignedIn.account("u1", "Ann");
        // For a chat link MainActivity itself asks getPageConversation and starts the chat, so
        // routeOf already returns the chat intent.
        answer("getPageDetails", map("status", "ok", "data", map("chkey", "ch1", "pkey", "p1", "chat", 1)));
        answer("getPageConversation", map("status", "ok", "conkey", "cv1"));
        Intent chat = routeOf(link("https://acme.pages.example/chat/sales"));
        assertEquals("p1", ((Map<?, ?>) sent.get("getPageConversation")).get("pagekey"));
        assertEquals(RapoChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("cv1", chat.getStringExtra("conv_key"));
        assertTrue(chat.getBooleanExtra("isURLChat", false));
        // new_conv_users is a JSON string; the check only needs the signed-in user's name to
        // appear in it.
        assertTrue(chat.getStringExtra("new_conv_users").contains("\"user_name\":\"Ann\""));
    }

    @Test
    public void chatLinkToTheUsersOwnPageGoesHomeOnly() throws Exception {
        // store() makes u1 the owner of channel c1 with unique name acme, the same name as the
        // link's host label.
        OwnChannel.store();
        answer("getPageDetails", map("status", "ok", "data", map("chkey", "c1", "pkey", "p1", "chat", 1)));
        answer("getPageConversation", map("status", "ok", "conkey", "cv1"));
        assertEquals(RapoMain.class.getName(), routeOf(link("https://acme.pages.example/chat/sales")).getComponent().getClassName());
        assertEquals("Self chat not allowed!", ShadowToast.getTextOfLatestToast());
        // This second read is null because routeOf already took the only started activity.
        assertNull(shadowOf(start).getNextStartedActivity());
        // No getPageDetails request is recorded, so the self-chat refusal is decided without
        // calling the server.
        assertNull(sent.get("getPageDetails"));
    }

    @Test
    public void circleLinkLetsANonMemberJoinAndOpensTheCircle() throws Exception {
        SignedIn.account("u1", "Ann");
        // isCircleUser false makes u1 a non-member, which is the case where home offers a join
        // dialog.
        answer("getChannelCircleDetails", map("cirkey", "c1", "ctype", 1, "isCircleUser", false,
                "meta_data", map("name", "Runners", "cr_name", "Bob", "ucount", 3)));
        answer("subscribeCircle", map("status", "ok", "msg", "user added"));
        // The circle's conversation document is seeded with Bob as its only user before the link
        // is opened.
        FirebaseFirestore.getInstance().collection("circle_conversations").document("c1").set(map("name", "Runners", "cr_name", "Bob",
                "cr_date", Timestamp.now(), "users", map("u2", map("color_code", "#112233", "user_type", 1, "user_name", "Bob"))), SetOptions.merge());
        Intent home = routeOf(link("https://acme.circles.example/circle/c1"));
        assertEquals("circle_url", home.getStringExtra("from"));

        // Home is built directly instead of through next(), because the join dialog has to be used
        // before the started activity is read.
        RapoMain main = Robolectric.buildActivity(RapoMain.class, home).setup().get();
        Dialog join = ShadowDialog.getLatestDialog();
        assertEquals("Runners", ((TextView) join.findViewById(R.id.labelJoinCircleName)).getText().toString());
        ((Button) join.findViewById(R.id.btnJoinCircle)).performClick();
        TestBackend.idle();
        // The cirkey sent to subscribeCircle is the circle key c1 from the link's path.
        assertEquals("c1", ((Map<?, ?>) sent.get("subscribeCircle")).get("cirkey"));
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(RapoChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("c1", chat.getStringExtra("conv_key"));
        assertEquals("Bob", chat.getStringExtra("chat_user_names"));
        // After a successful join the dialog is closed as well as the chat being opened.
        assertTrue(!join.isShowing());
    }

    /**
     * Copies only the named keys, so assertions ignore any other fields sent; a missing key
     * becomes a null value instead of being left out.
     */
    private static Map<String, Object> subMap(Object data, String... keys) {
        Map<String, Object> m = new HashMap<>();
        for (String k : keys) m.put(k, ((Map<?, ?>) data).get(k));
        return m;
    }
}
