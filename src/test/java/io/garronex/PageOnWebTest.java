/*
 * Checks how a subscribed page opens on the web. setUp stores the page through
 * SubscribedPage.store() and registers two fake callables. The token handler answers ok only for
 * account u1 and always returns token tk9. The unsubscribe handler records its payload. Tapping
 * the page row starts a browser intent whose host comes from the channel's domain, with the token
 * passed as ukey. The call panel instead opens the in-app web view on the call path. Failure tests
 * check that nothing starts or loads and that a toast explains why.
 */
package io.garronex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.PopupMenu;
import androidx.appcompat.app.AlertDialog;
import com.google.firebase.functions.FirebaseFunctions;
import io.garronex.model.Domain;
import java.util.HashMap;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** Open a page on the web (the browser, signed in by token) or its web call page inside the app. */
@RunWith(RobolectricTestRunner.class)
public class PageOnWebTest {
    /**
     * Filled by the unsubscribe handler; JUnit makes a fresh instance per test.
     */
    private final Map<String, Object> unsubscribed = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        SubscribedPage.store();
        FirebaseFunctions.registerHandler("getToken", data -> {
            HashMap<String, Object> r = new HashMap<>();
            // Only the status depends on the account key; the token is the same either way, so a
            // refused request differs by status alone.
            r.put("status", "u1".equals(((Map<?, ?>) data).get("ukey")) ? "ok" : "fail");
            r.put("token", "tk9");
            return r;
        });
        FirebaseFunctions.registerHandler("userPageUnsubscribe", data -> {
            unsubscribed.putAll((Map<String, Object>) data);
            HashMap<String, Object> r = new HashMap<>();
            r.put("status", "ok");
            return r;
        });
    }

    @Test
    public void tappingThePageOpensItInTheBrowserSignedIn() {
        RapoMain main = SignedIn.home();
        // The tap fetches a token first. The idle lets that reply arrive before the started intent
        // is read.
        SubscribedPage.pageRow(main).performClick();
        TestBackend.idle();
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://acme.links.example/sales?ukey=tk9", web.getDataString());
    }

    @Test
    public void aCustomDomainIsTheWholeHost() {
        // A domain of type 1 added for ch1. The test expects its name to become the whole host of
        // the URL.
        Domain own = new Domain();
        own.setChKey("ch1");
        own.setName("acme-shop.example");
        own.setType(1);
        OwnChannel.dao().addDomain(own);
        RapoMain main = SignedIn.home();
        SubscribedPage.pageRow(main).performClick();
        TestBackend.idle();
        assertEquals("https://acme-shop.example/sales?ukey=tk9", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void aChannelWithoutADomainSaysThePageCannotOpen() {
        // Removes the first domain listed for ch1. The test then expects no intent, a toast, and
        // the progress bar hidden again.
        OwnChannel.dao().deleteChannelDomainById(OwnChannel.dao().getChannelDomainList("ch1", null).get(0).getId());
        RapoMain main = SignedIn.home();
        SubscribedPage.pageRow(main).performClick();
        TestBackend.idle();
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals("Open page in browser failed!", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, main.findViewById(R.id.progressBarMain).getVisibility());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void webCallPageLoadsInTheAppAndTheUserCanLeaveThePage() throws Exception {
        RapoMain main = SignedIn.home();
        // The page row's call panel offers the web call page beside the in-app call.
        SubscribedPage.tap(main, R.id.labelServiceCall);
        // Built from the intent home recorded, since Robolectric does not launch it. The idle lets
        // the token reply arrive before the loaded URL is read.
        RapoWebView screen = Robolectric.buildActivity(RapoWebView.class, shadowOf(main).getNextStartedActivity()).setup().get();
        TestBackend.idle();
        WebView web = screen.findViewById(R.id.webviewRapo);
        assertEquals("https://main.example/call/sales?ukey=tk9", shadowOf(web).getLastLoadedUrl());
        Screens.shot(screen, "page_web");

        screen.findViewById(R.id.btnOpenInBrowser).performClick();
        TestBackend.idle();
        assertEquals("https://main.example/call/sales?ukey=tk9", shadowOf(screen).getNextStartedActivity().getDataString());

        screen.findViewById(R.id.btnBrowserMenu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The menu hides the delete item; the test then unsubscribes through the menu's click
        // listener, invoked directly with that item.
        assertEquals(false, menu.getMenu().findItem(R.id.action_page_delete).isVisible());
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_page_unsubscribe));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestBackend.idle();
        // The call confirms before unsubscribing. The callable gets the channel and page keys, the
        // page leaves the store, and the web view closes.
        assertEquals("ch1", unsubscribed.get("chkey"));
        assertEquals("p1", unsubscribed.get("pagekey"));
        assertNull(OwnChannel.dao().getRapoChannelPageByKey("p1"));
        assertEquals(true, screen.isFinishing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void refusedTokenLoadsNothing() throws Exception {
        RapoMain main = SignedIn.home();
        SubscribedPage.tap(main, R.id.labelServiceCall);
        // The account key changes after the tap but before the web view is built. The web view's
        // token request therefore goes out for u2, and the handler refuses it.
        SignedIn.session().edit().putString("rapoAccountKey", "u2").commit();
        RapoWebView screen = Robolectric.buildActivity(RapoWebView.class, shadowOf(main).getNextStartedActivity()).setup().get();
        TestBackend.idle();
        // With the token refused, no URL reaches the WebView and an error toast is shown.
        assertNull(shadowOf((WebView) screen.findViewById(R.id.webviewRapo)).getLastLoadedUrl());
        assertEquals("Response Error", ShadowToast.getTextOfLatestToast());
        Screens.shot(screen, "page_web_loading");
    }
}
