/*
 * Checks, under Robolectric, leaving a channel from the subscribed channel details screen and from
 * the legacy screen. setUp stores the subscribed channel through SubscribedPage, and answer stubs
 * userChannelUnsubscribe, copying each request into asked. unsubscribeFromDetails goes from the
 * home screen's channel row to the details screen, opens its popup menu, calls the menu handler
 * for unsubscribe and confirms the dialog. The agent and legacy tests build their screens straight
 * from a channelFBId extra; the legacy test checks Realtime Database paths afterwards.
 */
package io.garronex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.Menu;
import androidx.appcompat.widget.PopupMenu;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.functions.FirebaseFunctions;
import io.garronex.dao.ChannelDAO;
import io.garronex.dao.RapoDBHelper;
import io.garronex.model.Channel;
import io.garronex.model.RapoChannel;
import java.lang.reflect.Field;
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

/** View a subscribed channel and unsubscribe from it (RapoSubscriberChannelActivity; legacy ChannelSubscriberActivity). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class SubscribedChannelTest {
    /**
     * Fields of the last unsubscribe request, filled by whichever handler a test registers; tests
     * check chkey and userkey.
     */
    private final Map<String, Object> asked = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        SubscribedPage.store();
    }

    private void answer(String status) {
        // The status string is the whole reply, so ok and fail pick the success and refused paths.
        FirebaseFunctions.registerHandler("userChannelUnsubscribe", data -> {
            asked.putAll((Map<String, Object>) data);
            HashMap<String, Object> r = new HashMap<>();
            r.put("status", status);
            return r;
        });
    }

    /** Opens the channel's details from the BUSINESS tab and confirms "unsubscribe" in its menu. */
    private RapoSubscriberChannelActivity unsubscribeFromDetails(RapoMain main) throws Exception {
        SubscribedPage.pageRow(main);
        SubscribedPage.channelRow(main).findViewById(R.id.btnEditChannel).performClick();
        // Peek rather than get leaves the intent queued, so the first test can still take it to
        // deliver the result to home.
        Intent details = shadowOf(main).peekNextStartedActivityForResult().intent;
        // Checks the request code under which the details screen's result comes back to home.
        assertEquals(2122, shadowOf(main).peekNextStartedActivityForResult().requestCode);
        RapoSubscriberChannelActivity screen = Robolectric.buildActivity(RapoSubscriberChannelActivity.class, details).setup().get();
        // The owner label is the owner's name followed by the separator text.
        assertEquals("Ann's : ", ((TextView) screen.findViewById(R.id.labelChannelOwner)).getText().toString());
        assertEquals("acme", ((TextView) screen.findViewById(R.id.labelChannelTitle)).getText().toString());
        OnScreen.frames();
        Screens.shot(screen, "subscribed-channel");
        screen.findViewById(R.id.menuChannel).performClick();
        Menu menu = shownMenu(screen);
        // Delete stays hidden for this subscribed channel, leaving unsubscribe as the way out.
        assertFalse(menu.findItem(R.id.action_channel_delete).isVisible());
        // Calls the handler directly with the unsubscribe item from the same menu; this opens the
        // confirmation dialog confirmed on the next line.
        screen.new ChannelMenuItemClickHandler().onMenuItemClick(menu.findItem(R.id.action_channel_unsubscribe));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idle lets the unsubscribe function answer before the caller checks the screen.
        TestBackend.idle();
        return screen;
    }

    @Test
    public void unsubscribedChannelLeavesTheBusinessTab() throws Exception {
        answer("ok");
        RapoMain main = SignedIn.home();
        RapoSubscriberChannelActivity screen = unsubscribeFromDetails(main);
        assertEquals("ch1", asked.get("chkey"));
        assertEquals("u1", asked.get("userkey"));
        // A finishing screen with RESULT_OK is what home receives after a successful unsubscribe.
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // Robolectric does not pass results back by itself, so the queued intent and the screen's
        // result are delivered to home here. After that, home shows its no-channels label.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        TestBackend.idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.labelNoChannels).getVisibility());
    }

    @Test
    public void refusedUnsubscribeKeepsTheChannel() throws Exception {
        answer("fail");
        RapoSubscriberChannelActivity screen = unsubscribeFromDetails(SignedIn.home());
        // A fail status shows this toast and keeps the screen open.
        assertEquals("UnSubscribe to channel request failed!!!", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
    }

    /** An agent's channel (type 1) shown on this screen is left through agentUnsubscribe. */
    @Test
    public void agentChannelIsLeftFromItsMenu() throws Exception {
        RapoChannel channel = new RapoChannel();
        channel.setKey("ch2");
        // cType 1 marks the channel as an agent's, which sends the request to agentUnsubscribe
        // instead of userChannelUnsubscribe.
        channel.setcType(1);
        channel.setTitle("Beta");
        channel.setUniqueName("beta");
        channel.setOwnerName("Cy");
        channel.setColorCode("#112233");
        OwnChannel.dao().addChannel(channel);
        FirebaseFunctions.registerHandler("agentUnsubscribe", data -> {
            asked.putAll((Map<String, Object>) data);
            return SignedIn.map("status", "ok");
        });
        RapoSubscriberChannelActivity screen = Robolectric.buildActivity(RapoSubscriberChannelActivity.class,
                new Intent().putExtra("channelFBId", "ch2")).setup().get();
        screen.findViewById(R.id.menuChannel).performClick();
        Menu menu = shownMenu(screen);
        // Here the unsubscribe item is shown, and it is used below like the subscribed one.
        assertTrue(menu.findItem(R.id.action_channel_unsubscribe).isVisible());
        screen.new ChannelMenuItemClickHandler().onMenuItemClick(menu.findItem(R.id.action_channel_unsubscribe));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestBackend.idle();
        assertEquals("ch2", asked.get("chkey"));
        assertEquals("u1", asked.get("userkey"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void legacyScreenUnsubscribesInTheRealtimeDatabase() throws Exception {
        // The legacy channel goes into ChannelDAO, backed by the app's local database, and is
        // found by its fbId chL.
        ChannelDAO legacy = ChannelDAO.getInstance(RapoDBHelper.getRapoDBInstance(RuntimeEnvironment.getApplication()));
        Channel channel = new Channel();
        channel.setFbId("chL");
        channel.setTitle("Old shop");
        channel.setcType(3);
        channel.setDomainUniqueId("x1");
        legacy.addChannel(channel);
        // Seeds the subscription under both the user path and the channel path, plus an access
        // count of 5 to check the decrement.
        Map<String, Object> server = new HashMap<>();
        server.put("user_channels/u1/chL", true);
        server.put("channel_subscribers/chL/accept/u1", true);
        server.put("channel_details/chL/access_count", 5L);
        // updateChildren writes all three paths in one call; no completion listener is passed.
        FirebaseDatabase.getInstance().getReference().updateChildren(server, null);

        ChannelSubscriberActivity screen = Robolectric.buildActivity(ChannelSubscriberActivity.class,
                new Intent().putExtra("channelFBId", "chL")).setup().get();
        assertEquals("Old shop", ((TextView) screen.findViewById(R.id.labelChannelName)).getText().toString());
        OnScreen.frames();
        Screens.shot(screen, "legacy-subscribed-channel");
        screen.findViewById(R.id.menuChannel).performClick();
        // On this screen the delete item is the one that unsubscribes.
        screen.new ChannelMenuItemClickHandler().onMenuItemClick(shownMenu(screen).findItem(R.id.action_channel_delete));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestBackend.idle();
        // Both subscription paths are removed, so value reads each back as the text null.
        assertEquals("null", value("user_channels/u1/chL"));
        assertEquals("null", value("channel_subscribers/chL/accept/u1"));
        // The access count drops by one, from 5 to 4.
        assertEquals("4", value("channel_details/chL/access_count"));
        assertEquals("Channel un-subscribed successfully!!!", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }

    /** The screen's popup menu (androidx), as the user sees it after tapping the menu button. */
    private static Menu shownMenu(Activity screen) throws Exception {
        // getDeclaredField searches only the screen's own class, and it throws
        // NoSuchFieldException if popupMenu is renamed or moved to a superclass.
        Field popup = screen.getClass().getDeclaredField("popupMenu");
        popup.setAccessible(true);
        return ((PopupMenu) popup.get(screen)).getMenu();
    }

    private static String value(String path) {
        // String.valueOf turns a missing value into the text null, which the legacy test compares
        // against.
        return String.valueOf(SignedIn.rtdb(path));
    }
}
