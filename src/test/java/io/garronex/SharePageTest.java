/*
 * Covers the page-sharing views reached from the BUSINESS tab of an owned channel. The call
 * counter opens RapoPageCallHistory, and the chat counter opens RapoChatList, whose Share button
 * shows RapoSharePageFragmentDialog. Both views ask the getPageInfo function for a share link and
 * the serving teams. answerPageInfo registers a handler that records the request's fields into
 * asked and answers with two teams; the tests then check those fields, the link, the team count,
 * the QR code URL and the copy action.
 */
package io.garronex;

import static io.garronex.OnScreen.row;
import static io.garronex.SignedIn.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.google.firebase.functions.FirebaseFunctions;
import java.util.HashMap;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** Share a page — its link, QR code and serving teams (RapoPageCallHistory, RapoSharePageFragmentDialog). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class SharePageTest {
    /**
     * The handler fills this with the request's fields, so tests can check which channel, page and
     * service were asked for.
     */
    private final Map<String, Object> asked = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        OwnChannel.store();
    }

    /** The backend's page info: two teams, one member each. */
    private void answerPageInfo(String shareUrl) {
        FirebaseFunctions.registerHandler("getPageInfo", data -> {
            // The cast is unchecked; the handler assumes the request is a map with string keys.
            asked.putAll((Map<String, Object>) data);
            HashMap<String, Object> teams = new HashMap<>();
            // Both teams get the same single member, so only the team titles differ.
            for (String name : new String[]{"Billing", "Support"}) {
                teams.put("t-" + name, map("title", name, "color_code", "#123456", "countries", "[]", "languages", "[]",
                        "visitors", "[]", "timeslots", "[]", "members", map("u2", map("name", "Bob", "color_code", "#654321",
                                "availability", 1, "status", 1, "logo_url", "", "role", 2))));
            }
            return map("status", "ok", "share_url", shareUrl, "teams", teams);
        });
    }

    /** BUSINESS tab: open the channel, tap the page's call counter. */
    private RapoPageCallHistory openCallHistory() {
        RapoMain main = SignedIn.home();
        OwnChannel.pageRow(main).findViewById(R.id.panelChannelPageCallCounts).performClick();
        // The screen is built from the exact intent RapoMain started, and the backend is then
        // idled so the page-info answer is in before the screen is read.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(RapoPageCallHistory.class.getName(), next.getComponent().getClassName());
        RapoPageCallHistory history = Robolectric.buildActivity(RapoPageCallHistory.class, next).setup().get();
        TestBackend.idle();
        return history;
    }

    @Test
    public void callPageShowsItsLinkQrAndServingTeams() throws Exception {
        answerPageInfo("https://acme.links.example/call/sales");
        RapoPageCallHistory history = openCallHistory();
        assertEquals("c1", asked.get("chkey"));
        assertEquals("p1", asked.get("pagekey"));
        assertEquals("call", asked.get("service"));
        assertEquals("https://acme.links.example/call/sales", ((TextView) history.findViewById(R.id.labelClick2ChatURL)).getText().toString());
        // The number in brackets is the count of teams the handler returned.
        assertEquals("THIS PAGE IS SERVED BY TEAMS(2)", ((TextView) history.findViewById(R.id.labelPageServedTeams)).getText().toString());
        RecyclerView teams = history.findViewById(R.id.listPageTeams);
        // Row 0 shows Support although Billing was put in first, so the rows do not keep insertion
        // order.
        assertEquals("Support", ((TextView) row(teams, 0).findViewById(R.id.labelTeamName)).getText().toString());
        Screens.shot(history, "page_call_history");
        // The QR code is loaded from a URL built from the page key; its host differs between the
        // call and chat views.
        assertEquals("https://console.vendor.example/pagecallqrcode/p1.96",
                shadowOf((WebView) history.findViewById(R.id.webviewScan2ChatQRCode)).getLastLoadedUrl());
        assertEquals(View.GONE, history.findViewById(R.id.chatListProgressbar).getVisibility());
    }

    @Test
    public void pageInfoFailureIsShownAndStopsTheSpinner() {
        // This test registers no getPageInfo handler, so the request fails. The screen must toast
        // the error, hide the spinner and leave the link empty.
        RapoPageCallHistory history = openCallHistory();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error :"));
        assertEquals(View.GONE, history.findViewById(R.id.chatListProgressbar).getVisibility());
        assertEquals("", ((TextView) history.findViewById(R.id.labelClick2ChatURL)).getText().toString());
    }

    @Test
    public void chatShareDialogShowsTheLinkAndCopiesIt() throws Exception {
        answerPageInfo("https://acme.connect.example/chat/sales");
        // BUSINESS tab: the page's chat counter opens its conversations, whose Share shows the dialog
        RapoMain main = SignedIn.home();
        OwnChannel.pageRow(main).findViewById(R.id.panelChannelPageChatCounts).performClick();
        RapoChatList chats = Robolectric.buildActivity(RapoChatList.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // The backend is idled once so the chat list loads, and again after Share so the dialog's
        // page-info request is answered before the dialog is looked up by its tag.
        TestBackend.idle();
        chats.findViewById(R.id.btnSharePage).performClick();
        TestBackend.idle();
        RapoSharePageFragmentDialog share = (RapoSharePageFragmentDialog) chats.getSupportFragmentManager().findFragmentByTag("share_page");
        assertEquals("c1", asked.get("chkey"));
        assertEquals("p1", asked.get("pagekey"));
        assertEquals("chat", asked.get("service"));
        OnScreen.frames();
        Screens.shot(share.getDialog(), "share-page");
        View view = share.getView();
        assertEquals("THIS PAGE IS SERVED BY TEAMS(2)", ((TextView) view.findViewById(R.id.labelPageServedTeams)).getText().toString());
        assertEquals("https://console.connect.example/pagechatqrcode/p1.96",
                shadowOf((WebView) view.findViewById(R.id.webviewScan2ChatQRCode)).getLastLoadedUrl());
        // Copy puts the share link on the system clipboard as the first item of the primary clip.
        view.findViewById(R.id.btnClick2ChatViaCopy).performClick();
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://acme.connect.example/chat/sales", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
