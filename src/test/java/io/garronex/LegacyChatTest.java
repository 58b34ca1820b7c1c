/*
 * Robolectric tests of the chat paths built on the Realtime Database: page chat, the agent's
 * waiting queue, the personal chat lists, and the services that sync channels, pages and unread
 * counts. Each test seeds server data with server(), which writes slash paths in one multi-path
 * update. It then builds an activity or fragment, or runs a service directly, and idles the
 * backend. Results are read from the screen's lists, the local DAOs, the RTDB message nodes or the
 * app's broadcasts. setUp resets the backend, signs in u1 "Bob" and opens the ChannelDAO the tests
 * use to seed and read channels and pages.
 */
package io.garronex;

import static io.garronex.SignedIn.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import com.google.firebase.database.FirebaseDatabase;
import io.garronex.dao.ChannelConversationDAO;
import io.garronex.dao.ChannelDAO;
import io.garronex.dao.ContactDAO;
import io.garronex.dao.ConversationDAO;
import io.garronex.dao.MessageDAO;
import io.garronex.dao.RapoDBHelper;
import io.garronex.model.Channel;
import io.garronex.model.ChannelConversation;
import io.garronex.model.ChannelPage;
import io.garronex.model.Contact;
import io.garronex.model.Conversation;
import io.garronex.model.Message;
import io.garronex.service.DownloadChannelPagesService;
import io.garronex.service.DownloadChannelsService;
import io.garronex.service.DownloadPendingPageRequestService;
import io.garronex.service.UpdateChannelPageUnreadCounts;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.function.Function;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The legacy chat on the Realtime Database: page chat, the agent's queue, the chat list and the channel sync. */
@RunWith(RobolectricTestRunner.class)
public class LegacyChatTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set in setUp after the backend reset; seeds channels and pages and reads back what the
     * screens and services store.
     */
    private ChannelDAO channels;

    @Before
    public void setUp() throws Exception {
        TestBackend.reset();
        SignedIn.account("u1", "Bob");
        channels = ChannelDAO.getInstance(RapoDBHelper.getRapoDBInstance(app));
    }

    /**
     * The arguments alternate between paths and values, and all are written in one updateChildren
     * call with no completion listener. A path such as c_messages/cv1/m1 creates the nested nodes,
     * so several branches can be seeded at once.
     */
    private static void server(Object... pathValue) {
        FirebaseDatabase.getInstance().getReference().updateChildren(map(pathValue), null);
    }

    /**
     * A message node in the shape the chat screens read: creator uid, text, tp 1 and a time in
     * milliseconds.
     */
    private static Map<String, Object> message(String by, String text, long time) {
        return map("crBy", by, "msg", text, "tp", 1, "time", time);
    }

    /** Types a message in a chat screen and sends it; returns the conversation's messages on the server. */
    private static Map<?, ?> send(View screen, int field, int button, String text, String conv) {
        ((EditText) screen.findViewById(field)).setText(text);
        screen.findViewById(button).performClick();
        TestBackend.idle();
        // The whole message node of the conversation is read after idling, so its size includes
        // the message just sent.
        return (Map<?, ?>) SignedIn.rtdb("c_messages/" + conv);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void pageChatShowsTheConversationAndPostsToIt() throws Exception {
        // Page pA of channel chA is stored locally so the chat screen can show its name, while its
        // messages come only from the server.
        ChannelPage page = new ChannelPage();
        page.setFbID("pA");
        page.setChannelFBID("chA");
        page.setTitle("Support");
        page.setColorCode("#223344");
        channels.addChannelPage(page);
        // Conversation cv1 starts with two messages, one from another user and one from u1.
        server("c_messages/cv1/m1", message("x9", "Hi", 1000L), "c_messages/cv1/m2", message("u1", "Hello", 2000L));

        ChannelPageChat screen = Robolectric.buildActivity(ChannelPageChat.class,
                new Intent().putExtra("channel_id", "chA").putExtra("page_id", "pA").putExtra("conv_fbid", "cv1")).setup().get();
        TestBackend.idle();
        assertEquals("Support", ((TextView) screen.findViewById(R.id.txtPageChatName)).getText().toString());
        ListView list = screen.findViewById(R.id.listChannelPageChatMessages);
        assertEquals(2, list.getAdapter().getCount());

        Map<?, ?> sent = send(screen.getWindow().getDecorView(), R.id.edit_message, R.id.img_send, "Thanks", "cv1");
        // The send adds exactly one node, written by u1, and the list grows to three as well, so
        // the screen follows the server.
        assertEquals(3, sent.size());
        assertTrue(sent.values().stream().anyMatch(m -> "Thanks".equals(((Map<?, ?>) m).get("msg")) && "u1".equals(((Map<?, ?>) m).get("crBy"))));
        assertEquals(3, list.getAdapter().getCount());
        Screens.shot(screen, "legacy_page_chat");
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void agentOpensAWaitingConversationFromTheQueueAndAnswers() throws Exception {
        // The queue entry sits under channel_q for channel chC, one level below r1, and points at
        // conversation cv2 from Eve, which has a single message.
        server("channel_q/chC/r1/q1", map("conversation_id", "cv2", "user_id", "u2", "user_name", "Eve", "cr_date", 1000L),
                "c_messages/cv2/m1", message("u2", "Need help", 1500L));
        ChannelPageConversationList queue = Robolectric.buildActivity(ChannelPageConversationList.class,
                new Intent().putExtra("channel_fbid", "chC")).setup().get();
        TestBackend.idle();
        // Eve's row shows her name from the queue entry and her last message from c_messages.
        View waiting = OnScreen.row(queue.findViewById(R.id.listChannelQue), 0);
        assertEquals("Eve", ((TextView) waiting.findViewById(R.id.txt_contact_name)).getText().toString());
        assertEquals("Need help", ((TextView) waiting.findViewById(R.id.txt_contact_last_msg)).getText().toString());
        Screens.shot(queue, "legacy_chat_queue");

        waiting.findViewById(R.id.myRapoItem).performClick();
        // The intent that tapping the row started is used to build the chat screen, so the test
        // follows the app's own navigation.
        ChannelChatConversation chat = Robolectric.buildActivity(ChannelChatConversation.class, shadowOf(queue).getNextStartedActivity()).setup().get();
        TestBackend.idle();
        assertEquals(1, ((ListView) chat.findViewById(R.id.listChatMessages)).getAdapter().getCount());
        // One message plus the reply makes two on the server, and the list shows two as well.
        assertEquals(2, send(chat.getWindow().getDecorView(), R.id.txtChatMessage, R.id.imgSendMessage, "On it", "cv2").size());
        assertEquals(2, ((ListView) chat.findViewById(R.id.listChatMessages)).getAdapter().getCount());
        Screens.shot(chat, "legacy_channel_chat");
    }

    @Test
    public void groupChatsAreFetchedListedAndOpened() {
        // The session's personal channel key pc1 selects which branch of the agent's conversations
        // is read. Entry cv3 there names channel dch, whose conversation node supplies the title
        // Team and the two members.
        SignedIn.session().edit().putString("personal_channel_fbid", "pc1").commit();
        server("c_agent_conversations/u1/status:1/pc1/cv3", map("channel_id", "dch", "unread_count", 2),
                "c_conversations/dch/cv3", map("title", "Team", "cr_by", "u2", "cr_name", "Eve", "cr_date", 1000L, "last_update_date", 3000L,
                        "users", map("u1", map("user_name", "Bob", "user_type", 0), "u2", map("user_name", "Eve", "user_type", 0))),
                "c_messages/cv3/m1", message("u2", "Lunch?", 3000L));
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        PersonalChatListFragment list = PersonalChatListFragment.getInstance();
        // commitNow attaches the fragment synchronously, so its view exists before the backend is
        // idled and the list is read.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, list).commitNow();
        TestBackend.idle();
        RecyclerView chats = list.getView().findViewById(R.id.myRaposListView);
        assertEquals(1, chats.getAdapter().getItemCount());
        View chat = OnScreen.row(chats, 0);
        assertEquals("Team", ((TextView) chat.findViewById(R.id.txt_contact_name)).getText().toString());
        chat.findViewById(R.id.myRapoItem).performClick();
        // The fragment starts the chat through the application, so the intent is taken from the
        // application shadow.
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(ChannelChatConversation.class.getName(), open.getComponent().getClassName());
        assertEquals("cv3", open.getStringExtra("channel_conv_fbid"));
    }

    @Test
    public void channelSyncStoresOwnedAndSubscribedChannels() throws Exception {
        // chA is owned by u1; chS belongs to o1 and reaches u1 only through user_channels. After
        // the sync, chA is stored with cType 0 and chS with cType 3 and the title Cafe.
        server("rapo_channels/u1/chA", map("title", "Bob's shop", "desc", "", "cr_by", "u1", "cr_date", 5L, "color_code", "#112233", "logo", ""),
                "rapo_channels/o1/chS", map("title", "Cafe", "desc", "", "cr_by", "o1", "cr_date", 6L, "color_code", "#445566", "logo", ""),
                "user_channels/u1/chS", map("cr_by", "o1", "cr_date", 7L, "status", 1));
        Intent work = new Intent(app, DownloadChannelsService.class).putExtra("loggedInUserId", "u1").putExtra("fb_token", "u1");
        DownloadChannelsService service = Robolectric.buildService(DownloadChannelsService.class, work).create().get();
        // onHandleIntent is looked up with reflection and made accessible so it can run on the
        // created service; later tests use buildIntentService and handleIntent instead.
        Method handle = DownloadChannelsService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, work);
        TestBackend.idle();
        assertEquals(0, channels.getChannelByFBId("chA").getcType());
        Channel subscribed = channels.getChannelByFBId("chS");
        assertEquals("Cafe", subscribed.getTitle());
        assertEquals(3, subscribed.getcType());
        // The completion broadcast is found by its action; get throws if none was sent, which
        // fails the test.
        Intent done = shadowOf(app).getBroadcastIntents().stream().filter(i -> "io.garronex.channel".equals(i.getAction())).findFirst().get();
        assertEquals("channels_downloaded", done.getStringExtra("receiver"));
    }

    @Test
    public void channelSyncCompletesWhenASubscribedChannelIsGone() {
        // chS is listed for u1 but has no rapo_channels node, so the sync must still broadcast
        // channels_downloaded.
        server("user_channels/u1/chS", map("cr_by", "o1", "cr_date", 7L, "status", 1));
        Intent work = new Intent(app, DownloadChannelsService.class).putExtra("loggedInUserId", "u1").putExtra("fb_token", "u1");
        Robolectric.buildIntentService(DownloadChannelsService.class, work).create().handleIntent();
        TestBackend.idle();
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "channels_downloaded".equals(i.getStringExtra("receiver"))));
    }

    @Test
    public void pendingPagesOfSeveralChannelsAreAllStored() {
        // Only chA is stored locally. chB's owner has to be found on the server through
        // channel_details and then rapo_channels, and pages of both channels must still be stored.
        Channel shop = new Channel();
        shop.setFbId("chA");
        shop.setTitle("Shop");
        channels.addChannel(shop);
        // Builds a server page node with every field the pending-page sync reads, varying only the
        // title.
        Function<String, Map<String, Object>> page = title -> map("title", title, "desc", "", "unique_id", "u", "unique_name", "n", "color_code", "#112233", "qr_code_url", "");
        server("agent_pending_channels/u1/chA/pA", map("role", 1), "agent_pending_channels/u1/chB/pB", map("role", 1),
                "channel_details/chB", map("cr_by", "o1"), "rapo_channels/o1/chB", map("title", "Cafe", "cr_by", "o1", "cr_date", 6L),
                "channel_pages/chA/pA", page.apply("Desk"), "channel_pages/chB/pB", page.apply("Menu"));
        Intent work = new Intent(app, DownloadPendingPageRequestService.class).putExtra("loggedInUserId", "u1");
        Robolectric.buildIntentService(DownloadPendingPageRequestService.class, work).create().handleIntent();
        TestBackend.idle();
        assertEquals("Desk", channels.getChannelPageByFBID("pA").getTitle());
        assertEquals("Menu", channels.getChannelPageByFBID("pB").getTitle());
    }

    /** A member channel's page sync after the agent lost one of its two stored pages. */
    @Test
    public void pageSyncOfAMemberChannelDropsAPageTheAgentLost() {
        // Member channel chM (cType 1) starts with two stored pages, pA and pGone, but the server
        // lists only pA among the agent's pages.
        Channel shop = new Channel();
        shop.setFbId("chM");
        shop.setcType(1);
        channels.addChannel(shop);
        for (String key : new String[]{"pA", "pGone"}) {
            ChannelPage stored = new ChannelPage();
            stored.setFbID(key);
            stored.setChannelFBID("chM");
            stored.setTitle(key);
            channels.addChannelPage(stored);
        }
        server("agent_channels/u1/chM/pages/pA", map("role", 1),
                "channel_pages/chM/pA", map("title", "Desk", "desc", "", "unique_id", "u", "unique_name", "n", "logo_url", "", "color_code", "#112233", "qr_code_url", ""));
        // With type "all", the sync must update pA from the server and delete pGone, the page the
        // agent no longer has.
        Intent work = new Intent(app, DownloadChannelPagesService.class).putExtra("loggedInUserId", "u1").putExtra("channel_fbid", "chM").putExtra("type", "all");
        Robolectric.buildIntentService(DownloadChannelPagesService.class, work).create().handleIntent();
        TestBackend.idle();
        assertEquals("Desk", channels.getChannelPageByFBID("pA").getTitle());
        assertNull(channels.getChannelPageByFBID("pGone"));
    }

    @Test
    public void personalChatListShowsStoredChatsAndFollowsUnreadCounts() {
        // Seeds a one-to-one chat: contact Eve linked to conversation cvP, the conversation
        // itself, and a last message whose JSON metadata holds the text.
        RapoDBHelper db = RapoDBHelper.getRapoDBInstance(app);
        Contact eve = new Contact();
        eve.setDispName("Eve");
        eve.setMobileNo("");
        eve.setRapoUserId("u2");
        eve.setConversationId("cvP");
        ContactDAO.getInstance(db).addContact(eve);
        Conversation conv = new Conversation();
        conv.setFbId("cvP");
        conv.setTitle("Eve");
        conv.setType(0);
        ConversationDAO conversations = new ConversationDAO(app, db);
        conversations.addConversation(conv);
        Message last = new Message();
        last.setFbId("mP");
        // The message is tied to the conversation through conv.getId(), which is read after
        // addConversation.
        last.setConvId(conv.getId());
        last.setMetaData("{\"msg\":\"See you\",\"crBy\":\"u2\"}");
        last.setMsgDate(System.currentTimeMillis());
        last.setCreatedBy("u2");
        new MessageDAO(app, db).addMessage(last);

        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        RapoListFragment list = RapoListFragment.getInstance();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, list).commitNow();
        RecyclerView chats = list.getView().findViewById(R.id.myRaposListView);
        // No idle is needed here: the row shows the stored last message's text as soon as the
        // fragment is attached.
        assertEquals("See you", ((TextView) OnScreen.row(chats, 0).findViewById(R.id.txt_contact_last_msg)).getText().toString());

        // Raises cvP's stored unread count. The unreadCount broadcast with convFBId cvP then makes
        // the list refresh that row, which shows 1.
        conversations.updateUnreadMessageCount("cvP", false);
        Bundle data = new Bundle();
        data.putString("convFBId", "cvP");
        app.sendBroadcast(new Intent("io.garronex").putExtra("type", "unreadCount").putExtra("data", data));
        TestBackend.idle();
        assertEquals("1", ((TextView) OnScreen.row(chats, 0).findViewById(R.id.txt_unread_msg_count)).getText().toString());
    }

    @Test
    public void unreadCountsOfAChannelsConversationsReachItsPageCount() {
        // A local conversation cv1 of channel chA on page pA is stored; the server holds unread
        // counts for it (3) and for cv9 of channel chB (7).
        ChannelConversationDAO conversations = ChannelConversationDAO.getInstance(RapoDBHelper.getRapoDBInstance(app));
        ChannelConversation conv = new ChannelConversation();
        conv.setFbId("cv1");
        conv.setChannelFBID("chA");
        conv.setPageFBID("pA");
        conv.setPageTitle("Support");
        conv.setTitle("Eve");
        conv.setType(0);
        conversations.saveChannelConversation(conv);
        server("c_agent_conversations/u1/status:1/chA/cv1", map("unread_count", 3), "c_agent_conversations/u1/status:1/chB/cv9", map("unread_count", 7));

        // as DownloadChannelPagesService starts it for a channel
        Intent intent = new Intent(app, UpdateChannelPageUnreadCounts.class).putExtra("channel_key", "chA").putExtra("loggedInUserId", "u1");
        // The service runs for chA only, so chB's 7 must not reach pA.
        Robolectric.buildIntentService(UpdateChannelPageUnreadCounts.class, intent).create().handleIntent();
        TestBackend.idle();

        // The page count equals cv1's 3, and the last broadcast sent is ch_conv_count_upd naming
        // cv1.
        assertEquals(3, channels.getPageUnreadCount("pA", 0));
        Intent sent = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("ch_conv_count_upd", sent.getStringExtra("receiver"));
        assertEquals("cv1", sent.getBundleExtra("data").getString("channel_conv_fbid"));
    }
}
