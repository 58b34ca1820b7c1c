/*
 * Robolectric tests drive ChannelNewDefault against a MockWebServer whose URL is passed in the
 * garronex.http.host system property. The dispatcher records each request and answers
 * checkAliasUnique with aliasAnswer, and every other path with status ok. setUp also stores
 * rapoAccountKey k1 in the session, which the create request carries as ekey. tearDown clears the
 * property and stops the server, so each test's setUp starts a new one.
 */
package io.garronex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import java.util.ArrayList;
import java.util.List;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** Legacy "create your first channel" (ChannelNewDefault) after sign-up, or skip it; HTTP via MockWebServer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class FirstChannelTest {
    /**
     * Each request as path, a question mark and its body, in arrival order. Tests compare this
     * list to the exact requests expected.
     */
    private final List<String> asked = new ArrayList<>();
    /**
     * The body returned for checkAliasUnique. Each test sets it before typing, because the check
     * runs after the typing.
     */
    private String aliasAnswer;
    private MockWebServer server;
    private ChannelNewDefault screen;

    @Before
    public void setUp() throws Exception {
        TestBackend.reset();
        SignedIn.session().edit().putString("rapoAccountKey", "k1").commit();
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                asked.add(request.getPath() + "?" + request.getBody().readUtf8());
                return new MockResponse().setBody(request.getPath().endsWith("checkAliasUnique") ? aliasAnswer : "{\"status\":\"ok\"}");
            }
        });
        server.start();
        // The property is set before the activity is built, and the screen's requests go to this
        // server.
        System.setProperty("garronex.http.host", server.url("/").toString());
        screen = Robolectric.buildActivity(ChannelNewDefault.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty("garronex.http.host");
        server.shutdown();
    }

    private void type(int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    @Test
    public void pageNameIsProposedCheckedAndTheChannelCreated() throws Exception {
        aliasAnswer = "{\"status\":\"ok\"}";
        type(R.id.txtChannelTitle, "Ann's Shop");
        type(R.id.txtChannelPageTitle, "Main Desk");
        // Two seconds after typing the page title, its unique name is proposed and checked two seconds later.
        SignedIn.until(() -> screen.findViewById(R.id.imgPageUniqueNameComplete).getVisibility() == View.VISIBLE);
        // main.desk is the name proposed for the page title Main Desk: lower case, with a dot in
        // place of the space.
        assertEquals("main.desk", ((EditText) screen.findViewById(R.id.txtChannelPageUniqueName)).getText().toString());
        assertEquals("Channel page name is available!", ShadowToast.getTextOfLatestToast());
        OnScreen.frames();
        Screens.shot(screen, "first_channel");

        screen.findViewById(R.id.btnSaveChannel).performClick();
        SignedIn.until(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals(RapoMain.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // The create body is URL-encoded: the apostrophe becomes %27, a space becomes %20, the
        // empty description stays as cdesc=, and ekey is the k1 saved in setUp.
        assertEquals(List.of("/channel/checkAliasUnique?alias=main.desk",
                "/channel/create?ctitle=Ann%27s%20Shop&ptitle=Main%20Desk&cdesc=&puname=main.desk&ekey=k1"), asked);
    }

    @Test
    public void aTakenNameCannotBeSavedButTheStepCanBeSkipped() throws Exception {
        aliasAnswer = "{\"status\":\"fail\"}";
        type(R.id.txtChannelTitle, "Ann's Shop");
        type(R.id.txtChannelPageTitle, "Main Desk");
        SignedIn.until(() -> screen.findViewById(R.id.imgPageUniqueNameComplete).getVisibility() == View.VISIBLE);
        assertEquals("Channel page has been taken. Please try with another name!", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.btnSaveChannel).performClick();
        // Save is refused on the device, so only the alias check reached the server.
        assertEquals("Page name availability not verified!!!", ShadowToast.getTextOfLatestToast());
        assertEquals(1, asked.size());

        // Even after a refused save, skipping opens home.
        screen.findViewById(R.id.btnSkipDefaultChannel).performClick();
        Intent home = shadowOf(screen).getNextStartedActivity();
        assertEquals(RapoMain.class.getName(), home.getComponent().getClassName());
    }

    /** A checked name that is edited afterwards (here cut below three letters) is not sent before a new check. */
    @Test
    public void aNameEditedAfterItsCheckIsNotSent() throws Exception {
        aliasAnswer = "{\"status\":\"ok\"}";
        type(R.id.txtChannelTitle, "Ann's Shop");
        type(R.id.txtChannelPageTitle, "Main Desk");
        SignedIn.until(() -> screen.findViewById(R.id.imgPageUniqueNameComplete).getVisibility() == View.VISIBLE);
        // Cutting the checked name to two letters, then changing the channel title, leaves the
        // earlier check stale. Save then sends nothing beyond that first check.
        type(R.id.txtChannelPageUniqueName, "ma");
        type(R.id.txtChannelTitle, "Ann's Store");
        screen.findViewById(R.id.btnSaveChannel).performClick();
        assertEquals("Page name availability not verified!!!", ShadowToast.getTextOfLatestToast());
        assertEquals(1, asked.size());
    }
}
