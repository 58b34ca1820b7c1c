/*
 * Drives the subscriber approval screen against the Realtime Database. setUp signs in the owner
 * and stores channel c1, created by that user. subscriber() writes entries under
 * channel_subscribers/c1/<list>/<uid>, and open() launches the list on a chosen tab. Tests then
 * click row buttons and check the toast, the database paths written for the subscriber, and how
 * many rows each tab shows. Each write and click is followed by idling the main looper, so
 * listeners have delivered their data before the asserts run.
 */
package io.garronex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.database.FirebaseDatabase;
import io.garronex.dao.ChannelDAO;
import io.garronex.dao.RapoDBHelper;
import io.garronex.model.Channel;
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

/** The channel owner approves or declines subscribers (legacy Realtime Database). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class SubscribersTest {
    /**
     * The activity under test. open() sets it; it stays null until a test calls open().
     */
    private SubscriberChannelList list;

    @Before
    public void setUp() throws Exception {
        TestBackend.reset();
        SignedIn.account("u1", "Ann");
        Channel channel = new Channel();
        channel.setFbId("c1");
        channel.setTitle("Acme");
        channel.setCrBy("u1");
        channel.setUserAccessType(2);
        // Stores the channel locally under the same fbId that open() passes as channel_fbid.
        ChannelDAO.getInstance(RapoDBHelper.getRapoDBInstance(RuntimeEnvironment.getApplication())).addChannel(channel);
    }

    private static void subscriber(String list, String uid, String name, int status) {
        Map<String, Object> s = new HashMap<>();
        s.put("name", name);
        s.put("status", status);
        // Writes the whole entry at once with no completion listener; the idle below delivers it
        // to any listener already attached. In these tests, status 0 under accept shows on the New
        // tab and status 1 on the Approved tab.
        FirebaseDatabase.getInstance().getReference().child("channel_subscribers/c1/" + list + "/" + uid).setValue(s, null);
        TestBackend.idle();
    }

    /** Opens the list on a tab (0 All, 1 Approved, 2 New, 3 Decline). */
    private void open(int tab) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SubscriberChannelList.class)
                .putExtra("channel_fbid", "c1").putExtra("sel_tab", tab);
        // setup() takes the activity through create, start and resume. The idle after it lets the
        // database query deliver rows before the caller reads the list.
        list = Robolectric.buildActivity(SubscriberChannelList.class, intent).setup().get();
        TestBackend.idle();
    }

    private RecyclerView rows() {
        return list.findViewById(R.id.channelSubscriberListView);
    }

    private View row(int i) {
        return OnScreen.row(rows(), i);
    }

    private String name(int i) {
        return ((TextView) row(i).findViewById(R.id.txt_subscriber_name)).getText().toString();
    }

    @Test
    public void approveANewSubscriber() throws Exception {
        // Subscriber u2 is under accept with status 1 and u3 with status 0. The New tab (index 2)
        // lists only u3, so the count is 1.
        subscriber("accept", "u2", "Bob", 1);
        subscriber("accept", "u3", "Cy", 0);
        open(2);
        assertEquals(1, rows().getAdapter().getItemCount());
        assertEquals("Cy", name(0));
        Screens.shot(list, "subscribers_new");
        // Accepting writes status 1 to three places: the subscriber entry, the user's channel
        // entry and a notification, all checked below.
        row(0).findViewById(R.id.btnAcceptSubscription).performClick();
        TestBackend.idle();
        assertEquals("Subscriber request accepted successfully!!!", ShadowToast.getTextOfLatestToast());
        assertEquals(1L, SignedIn.rtdb("channel_subscribers/c1/accept/u3/status"));
        assertEquals(1L, SignedIn.rtdb("user_channels/u3/c1/status"));
        assertEquals(1L, SignedIn.rtdb("notifications/u3/c1/csa/subscriber"));
        ((TabLayout) list.findViewById(R.id.tabChannelSubscribers)).getTabAt(1).select();
        assertEquals(2, rows().getAdapter().getItemCount());
        OnScreen.frames();
        Screens.shot(list, "subscribers_approved");
    }

    @Test
    public void declineASubscriberAsSpamThenApproveAgain() throws Exception {
        subscriber("accept", "u3", "Cy", 0);
        open(2);
        // The row's reject button opens a dialog instead of declining at once. The spam checkbox
        // is ticked before the decline is confirmed.
        row(0).findViewById(R.id.btnRejectSubscription).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.checkboxSpamSubscription).performClick();
        OnScreen.frames();
        Screens.shot(dialog, "subscriber_decline");
        // This confirm button has the same id as the row's reject button, but it is looked up in
        // the dialog, so the dialog's button is clicked.
        dialog.findViewById(R.id.btnRejectSubscription).performClick();
        TestBackend.idle();
        assertEquals("Subscriber request declined successfully!!!", ShadowToast.getTextOfLatestToast());
        // Declining moves the entry: it is written under decline with status 3 and removed from
        // accept, so the New tab becomes empty.
        assertEquals(3L, SignedIn.rtdb("channel_subscribers/c1/decline/u3/status"));
        assertNull(SignedIn.rtdb("channel_subscribers/c1/accept/u3"));
        assertEquals(0, rows().getAdapter().getItemCount());

        ((TabLayout) list.findViewById(R.id.tabChannelSubscribers)).getTabAt(3).select();
        assertEquals("Cy", name(0));
        Screens.shot(list, "subscribers_declined");
        // Accepting from the Decline tab moves the entry back under accept with status 1, and the
        // Decline tab then has no rows.
        row(0).findViewById(R.id.btnAcceptSubscription).performClick();
        TestBackend.idle();
        assertNull(SignedIn.rtdb("channel_subscribers/c1/decline/u3"));
        assertEquals(1L, SignedIn.rtdb("channel_subscribers/c1/accept/u3/status"));
        assertEquals(0, rows().getAdapter().getItemCount());
    }

    @Test
    public void aChannelWithoutSubscribersSaysSo() {
        open(0);
        // With no entries at all the screen shows this toast. The adapter may never be set, so
        // both a null adapter and an empty one count as no rows.
        assertEquals("No subscriptions found for this channel!!!", ShadowToast.getTextOfLatestToast());
        assertTrue(rows().getAdapter() == null || rows().getAdapter().getItemCount() == 0);
    }
}
