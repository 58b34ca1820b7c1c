/*
 * Checks how an invite is joined, both from a link opened as the system would open it and from a
 * scanned QR code that is handed back as a result. The fake getInviteData function always returns
 * the shared invite map, and each test fills that map for one kind of invite: a person, a group, a
 * circle or a team. The link and the QR code both carry key k1, which the fake function asserts.
 * Each test then reads the card dialog, taps its button and checks the chat that was opened, the
 * toast or the stored state.
 */
package io.garronex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.functions.FirebaseFunctions;
import io.garronex.dao.RapoChannelDAO;
import io.garronex.dao.RapoDBHelper;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** An invite link or a scanned invite QR code joins a person, a group, a team or a circle. */
@RunWith(RobolectricTestRunner.class)
public class JoinByLinkTest {
    /**
     * The answer of getInviteData; setup gives it status ok and exp_ts 0, and each test adds the
     * fields of its invite type.
     */
    private final HashMap<String, Object> invite = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        TestBackend.reset();
        SignedIn.account("u1", "Ann");
        invite.put("status", "ok");
        invite.put("exp_ts", 0);
        FirebaseFunctions.registerHandler("getInviteData", data -> {
            // Both the link path /join/k1 and the scanned code's key k1 must reach the function as
            // ikey.
            assertEquals("k1", ((Map<?, ?>) data).get("ikey"));
            return invite;
        });
    }

    /**
     * Builds a successful function answer with one extra field.
     */
    private static HashMap<String, Object> ok(String key, Object value) {
        HashMap<String, Object> r = new HashMap<>();
        r.put("status", "ok");
        r.put(key, value);
        return r;
    }

    /** Opens the link as the system would: MainActivity routes it to the home screen. */
    private RapoMain openLink() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://acme.links.example/join/k1"));
        // The link enters through MainActivity, and the home screen is then built from the intent
        // that MainActivity started, so routing the link is part of what is tested.
        MainActivity start = Robolectric.buildActivity(MainActivity.class, link).setup().get();
        TestBackend.idle();
        RapoMain main = Robolectric.buildActivity(RapoMain.class, shadowOf(start).getNextStartedActivity()).setup().get();
        TestBackend.idle();
        return main;
    }

    /** Scans an invite QR code from the home menu; the camera part is the device's, its result is handed back. */
    private RapoMain scan() throws Exception {
        // The camera permission is granted first, so the menu item starts the scanner screen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        RapoMain main = SignedIn.home();
        shadowOf(main).clickMenuItem(R.id.action_scan_to_connect);
        Intent scanner = shadowOf(main).getNextStartedActivity();
        assertEquals(RapoScanToConnect.class.getName(), scanner.getComponent().getClassName());
        shotScanner(scanner);
        // The scanner's answer is handed straight back under request code 5444: status ok and a
        // JSON join payload with key k1.
        shadowOf(main).receiveResult(scanner, 5444, new Intent().putExtra("status", "ok").putExtra("data", "{\"type\":\"join\",\"key\":\"k1\"}"));
        TestBackend.idle();
        return main;
    }

    /** The scanner screen itself, as the home menu opens it (a look only: the test hands its result back). */
    private static void shotScanner(Intent scanner) throws Exception {
        RapoScanToConnect screen = Robolectric.buildActivity(RapoScanToConnect.class, scanner).setup().get();
        OnScreen.frames();
        Screens.shot(screen, "scan-to-connect");
    }

    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        TestBackend.idle();
    }

    /**
     * Takes the next started activity and requires it to be the chat screen, returning it so that
     * its extras can be checked.
     */
    private static Intent chatOpened(RapoMain main) {
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(RapoChatActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void aPersonsLinkShowsTheirCardAndChatStartsAChatWithThem() throws Exception {
        invite.put("type", "user");
        invite.put("name", "Bob");
        invite.put("color_code", "#123456");
        invite.put("service", 3);
        invite.put("userkey", "u2");
        RapoMain main = openLink();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Bob", ((TextView) dialog.findViewById(R.id.labelJoinUserName)).getText().toString());
        OnScreen.frames();
        Screens.shot(dialog, "join-person-card");
        // Once the person card is shown, the link is no longer in the session under app_link_url.
        assertNull(SignedIn.session().getString("app_link_url", null));
        click(dialog, R.id.btnPersonalInviteChat);
        Intent chat = chatOpened(main);
        assertEquals("u2", chat.getStringExtra("contact_id"));
        assertEquals("contacts", chat.getStringExtra("from"));
        // The chat is started from the contacts side, with Bob's name taken from the invite and
        // passed in new_conv_users.
        assertEquals("Bob", new JSONArray(chat.getStringExtra("new_conv_users")).getJSONObject(0).getString("user_name"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void aScannedGroupCodeAsksToJoinAndOpensTheGroup() throws Exception {
        invite.put("type", "group");
        invite.put("conkey", "g1");
        invite.put("contitle", "Team");
        Map<String, Object> users = new HashMap<>();
        users.put("u2", new HashMap<>());
        users.put("u3", new HashMap<>());
        Map<String, Object> group = new HashMap<>();
        group.put("color_code", "#123456");
        group.put("cr_by", "u2");
        group.put("cr_date", Timestamp.now());
        group.put("cr_name", "Bob");
        group.put("users", users);
        // The group card reads its members from this Firestore document, not from the invite
        // answer.
        FirebaseFirestore.getInstance().collection("personal_conversations").document("g1").set(group, SetOptions.merge());
        FirebaseFunctions.registerHandler("JoinChat", data -> ok("conkey", "g1"));
        RapoMain main = scan();

        Dialog dialog = ShadowDialog.getLatestDialog();
        OnScreen.frames();
        Screens.shot(dialog, "join-group-card");
        // The stored users map holds u2 and u3 and cr_name is Bob, so the card shows Bob and 1
        // more.
        assertEquals("Bob and 1 more users available in this group.", ((TextView) dialog.findViewById(R.id.labelGroupChatMembers)).getText().toString());
        click(dialog, R.id.btnJoinGroup);
        // JoinChat answers with conkey g1, and the chat opened afterwards is that group.
        assertEquals("g1", chatOpened(main).getStringExtra("conv_key"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void aCircleLinkSubscribesStoresTheCircleAndOpensIt() throws Exception {
        invite.put("type", "circle");
        invite.put("cirkey", "c9");
        invite.put("cirtitle", "Runners");
        invite.put("cir_color", "#123456");
        invite.put("ctype", 0);
        invite.put("ch_title", "acme");
        invite.put("cir_cr_name", "Bob");
        invite.put("user_count", 4);
        Map<String, Object> user = new HashMap<>();
        user.put("color_code", "#123456");
        user.put("user_type", 0);
        user.put("user_name", "Bob");
        Map<String, Object> users = new HashMap<>();
        users.put("u2", user);
        Map<String, Object> circle = new HashMap<>();
        circle.put("name", "Runners");
        circle.put("cr_date", Timestamp.now());
        circle.put("cr_name", "Bob");
        circle.put("users", users);
        // The circle card reads this Firestore document, while the title, colour and user count
        // come from the invite map.
        FirebaseFirestore.getInstance().collection("circle_conversations").document("c9").set(circle, SetOptions.merge());
        FirebaseFunctions.registerHandler("subscribeCircle", data -> ok("msg", "user added"));
        RapoMain main = openLink();

        OnScreen.frames();
        Screens.shot(ShadowDialog.getLatestDialog(), "join-circle-card");
        click(ShadowDialog.getLatestDialog(), R.id.btnJoinCircle);
        Intent chat = chatOpened(main);
        assertEquals("c9", chat.getStringExtra("conv_key"));
        assertEquals("circle", chat.getStringExtra("from"));
        // Joining also saves the circle in the local database under key c9.
        assertNotNull(RapoChannelDAO.getInstance(RapoDBHelper.getRapoDBInstance(main)).getPageConversationByKey("c9"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void aTeamLinkSendsAJoinRequestThatWaitsForApproval() throws Exception {
        // An invite of type agent is a team invite; the field names, team_tile among them, are
        // read exactly as spelled here.
        invite.put("type", "agent");
        invite.put("ch_color", "#123456");
        invite.put("ch_title", "acme");
        invite.put("ch_owner", "Bob");
        invite.put("domain", "acme.channels.example");
        invite.put("team_tile", "Support");
        invite.put("members", 3);
        invite.put("service", "chat");
        FirebaseFunctions.registerHandler("openInviteLink", data -> ok("msg", "pending"));
        openLink();

        OnScreen.frames();
        Screens.shot(ShadowDialog.getLatestDialog(), "join-team-card");
        click(ShadowDialog.getLatestDialog(), R.id.btnJoinTeam);
        // Joining a team only sends a request: the toast says it is pending, and no chat is
        // opened.
        assertEquals("Team join request submitted successfully. Request in pending...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anExpiredLinkSaysWhyAndIsForgotten() {
        // A fail status carries its reason in msg, which is shown as a toast without any card.
        invite.put("status", "fail");
        invite.put("msg", "This link has expired");
        openLink();

        assertEquals("This link has expired", ShadowToast.getTextOfLatestToast());
        // A failed link is also removed from the session, so it is not handled again.
        assertNull(SignedIn.session().getString("app_link_url", null));
    }
}
