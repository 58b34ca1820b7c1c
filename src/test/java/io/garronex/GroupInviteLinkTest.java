/*
 * Robolectric tests of the invite dialog of a group chat. setUp stores group g1 (Team, members Ann
 * and Bob) in the local database and opens RapoChatActivity on it. openInviteAndSwitchOn presses
 * the invite button, finds the dialog fragment tagged group_invite and flips its link switch. Each
 * test registers an updateGroupInvite handler, then checks the call's payload, the link panel, the
 * QR code web view, the share intent or the error toast.
 */
package io.garronex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import androidx.fragment.app.DialogFragment;
import com.google.firebase.functions.FirebaseFunctions;
import io.garronex.dao.RapoChannelDAO;
import io.garronex.dao.RapoDBHelper;
import io.garronex.model.RapoChat;
import io.garronex.model.RapoChatUser;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The invite button of a group chat turns on the group's invite link and shares it. */
@RunWith(RobolectricTestRunner.class)
public class GroupInviteLinkTest {
    /**
     * Collects every updateGroupInvite payload in call order; only the first test's handler fills
     * it, and each test gets a fresh list.
     */
    private final List<Map<?, ?>> calls = new ArrayList<>();
    private RapoChatActivity chat;

    @Before
    public void setUp() throws Exception {
        // The backend is reset before the group is stored, so each test starts from the same data.
        TestBackend.reset();
        SignedIn.account("u1", "Ann");
        // The group and its two members are written through RapoChannelDAO straight into the app's
        // database rather than fetched.
        RapoChannelDAO chats = RapoChannelDAO.getInstance(RapoDBHelper.getRapoDBInstance(RuntimeEnvironment.getApplication()));
        RapoChat group = new RapoChat();
        group.setChatKey("g1");
        group.setType(2);
        group.setTitle("Team");
        chats.addOrUpdatePageConversation(group);
        for (String user : new String[]{"u1", "u2"}) {
            RapoChatUser chatUser = new RapoChatUser();
            chatUser.setUserKey(user);
            chatUser.setChatKey("g1");
            chatUser.setUserName(user.equals("u1") ? "Ann" : "Bob");
            chats.addOrUpdateConversationUser(chatUser);
        }
        // conv_key selects the stored group g1, and "from" is set to personal.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), RapoChatActivity.class).putExtra("conv_key", "g1").putExtra("from", "personal");
        chat = Robolectric.buildActivity(RapoChatActivity.class, open).setup().get();
        TestBackend.idle();
    }

    private View openInviteAndSwitchOn() throws Exception {
        View invite = chat.findViewById(R.id.btnChatGroupInvite);
        assertEquals(View.VISIBLE, invite.getVisibility());
        invite.performClick();
        TestBackend.idle();
        // The dialog is looked up by its tag; requireView fails the test if the fragment has no
        // view. The link panel must start hidden, before the switch is flipped.
        View dialog = ((DialogFragment) chat.getSupportFragmentManager().findFragmentByTag("group_invite")).requireView();
        assertEquals(View.GONE, dialog.findViewById(R.id.panelPersonalInviteOn).getVisibility());
        shot("group-invite-off");
        View status = dialog.findViewById(R.id.switchInviteViaLinkStatus);
        // The switch gets a touch that is pressed and then cancelled before the click that toggles
        // it.
        status.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        status.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 1, 1, 0));
        status.performClick();
        // Idling lets the updateGroupInvite call finish and its result reach the dialog before the
        // caller asserts.
        TestBackend.idle();
        return dialog;
    }

    /**
     * Captures the dialog's own window rather than the activity, after OnScreen.frames has run.
     */
    private void shot(String name) throws Exception {
        OnScreen.frames();
        Screens.shot(((DialogFragment) chat.getSupportFragmentManager().findFragmentByTag("group_invite")).getDialog(), name);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void switchingTheGroupLinkOnShowsItWithItsQrCodeAndSharesIt() throws Exception {
        FirebaseFunctions.registerHandler("updateGroupInvite", data -> {
            calls.add((Map<?, ?>) data);
            HashMap<String, Object> r = new HashMap<>();
            r.put("status", "ok");
            r.put("key", "gk1");
            return r;
        });
        View dialog = openInviteAndSwitchOn();

        // Switching on sends the group key g1 and action 1.
        assertEquals("g1", calls.get(0).get("conkey"));
        assertEquals(1, calls.get(0).get("action"));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.panelPersonalInviteOn).getVisibility());
        shot("group-invite-on");
        // The returned key gk1 shows up in the displayed link, in the page the QR web view loads
        // and in the shared text, each built from it.
        assertEquals("https://invite.example/join/gk1", ((TextView) dialog.findViewById(R.id.labelPersonalnviteViaLinkURL)).getText().toString());
        assertEquals("https://console.invite.example/joinqrcode/gk1.96",
                shadowOf((WebView) dialog.findViewById(R.id.webviewPersonalLinkQRCode)).getLastLoadedUrl());
        // Share starts an ACTION_SEND intent whose text carries the link.
        dialog.findViewById(R.id.btnPersonalInviteViaShare).performClick();
        Intent share = shadowOf(chat).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("https://www.invite.example/join/gk1", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void theGroupLinkQrCodeGoesOutAsAReadableContentUri() throws Exception {
        FirebaseFunctions.registerHandler("updateGroupInvite", data -> {
            HashMap<String, Object> r = new HashMap<>();
            r.put("status", "ok");
            r.put("key", "gk1");
            return r;
        });
        // The shared QR code checks live in CircleShareTest.sharedQrCodes; here they get the chat
        // activity and the switched-on dialog.
        CircleShareTest.sharedQrCodes(chat, openInviteAndSwitchOn());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void aFailedUpdateShowsTheErrorAndNoLink() throws Exception {
        FirebaseFunctions.registerHandler("updateGroupInvite", data -> {
            // A thrown exception makes the call fail; the toast shows "Error :" followed by its
            // message, and neither the link panel nor the progress bar is left showing.
            throw new Exception("not a member");
        });
        View dialog = openInviteAndSwitchOn();

        assertEquals("Error :not a member", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, dialog.findViewById(R.id.panelPersonalInviteOn).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.connectViaLinkProgressbar).getVisibility());
        shot("group-invite-failed");
    }
}
