/*
 * Tests a page's circle list and the circle editor against a test backend. serverCircle writes
 * circle documents into circle_conversations, openList starts RapoCircleList for page p1 of
 * channel c1, and circleAction taps a row and picks a menu position; CircleShareTest reuses these
 * static helpers. setUp stores the own channel with an extra page p2 and registers one handler
 * each for createCircle, updateCircle and deleteCircle. All handlers append to calls, so a test
 * reads its requests in the order they were made.
 */
package io.garronex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.functions.FirebaseFunctions;
import io.garronex.model.RapoChat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;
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
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** A page's circles; create, edit, delete a circle, its email domains and its users. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class CirclesTest {
    /**
     * Each entry holds the data sent, plus fn naming the function that received it.
     */
    private final List<Map<String, Object>> calls = new ArrayList<>();
    private RapoCircleList list;

    @Before
    public void setUp() throws Exception {
        OwnChannel.store();
        OwnChannel.page("c1", "p2", "Support");
        // The lambda captures fn, so one handler body serves all three names and still labels its
        // entries.
        for (String fn : new String[]{"createCircle", "updateCircle", "deleteCircle"}) {
            FirebaseFunctions.registerHandler(fn, data -> {
                Map<String, Object> sent = new HashMap<>((Map<String, Object>) data);
                sent.put("fn", fn);
                calls.add(sent);
                HashMap<String, Object> r = new HashMap<>();
                r.put("status", "ok");
                // Echoes the cirkey sent by an update or delete; a create sends none and gets
                // cir9, which the create test then looks up locally.
                r.put("ckey", sent.containsKey("cirkey") ? sent.get("cirkey") : "cir9");
                return r;
            });
        }
    }

    /** A circle of channel c1 on the server, for the given pages (none: all pages). */
    static void serverCircle(String key, String title, String... pages) {
        // Every server circle has exactly one member, u1, so the users test expects two local
        // users after adding one.
        Map<String, Object> ann = new HashMap<>();
        ann.put("user_name", "Ann");
        ann.put("color_code", "#336699");
        ann.put("user_type", 2L);
        Map<String, Object> users = new HashMap<>();
        users.put("u1", ann);
        Map<String, Object> doc = new HashMap<>();
        doc.put("chkey", "c1");
        doc.put("title", title);
        doc.put("pages", Arrays.asList(pages));
        // allpages is 1 only when no pages are given; for example serverCircle("cirC", "all")
        // stores an empty page list with allpages 1, and the list test expects that circle to show
        // on page p1.
        doc.put("allpages", pages.length == 0 ? 1L : 0L);
        doc.put("users", users);
        doc.put("last_update_date", Timestamp.now());
        FirebaseFirestore.getInstance().collection("circle_conversations").document(key).set(doc, null);
    }

    /** The page's circle list, as RapoMain.showPageCircles opens it for page p1. */
    static RapoCircleList openList() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RapoCircleList.class).putExtra("sel_tab_type", "all")
                .putExtra("page_fbid", "p1").putExtra("channel_fbid", "c1").putExtra("channel_title", "Acme").putExtra("page_title", "Sales");
        RapoCircleList list = Robolectric.buildActivity(RapoCircleList.class, intent).setup().get();
        TestBackend.idle();
        return list;
    }

    static List<String> titles(RapoCircleList list) {
        RecyclerView circles = list.findViewById(R.id.listPageCircles);
        // Idling the main looper first lets the adapter's pending updates reach the RecyclerView;
        // only attached child views are read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < circles.getChildCount(); i++) {
            titles.add(((TextView) circles.getChildAt(i).findViewById(R.id.txt_contact_name)).getText().toString());
        }
        return titles;
    }

    /** Taps the circle row and picks the action from its menu. */
    static void circleAction(RapoCircleList list, int row, int action) {
        ((RecyclerView) list.findViewById(R.id.listPageCircles)).getChildAt(row).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, action, action);
        // Idles the backend so that whatever the chosen action started has finished before the
        // caller looks.
        TestBackend.idle();
    }

    private View circleDialog() {
        return list.getSupportFragmentManager().findFragmentByTag("circle_edit").getView();
    }

    /**
     * Idles after the tap so the function call and its response are handled before assertions run.
     */
    private void save() {
        circleDialog().findViewById(R.id.btnUpdateChannelCircle).performClick();
        TestBackend.idle();
    }

    @Test
    public void theListShowsTheServersCirclesOfThisPage() throws Exception {
        serverCircle("cirA", "vip", "p1");
        serverCircle("cirB", "staff", "p2");
        serverCircle("cirC", "all");
        list = openList();
        List<String> shown = titles(list);
        Screens.shot(list, "circle_list");
        // cirB belongs only to p2 and is left out, while cirC has no pages and counts for every
        // page, so two titles remain.
        assertEquals(2, shown.size());
        assertTrue(shown.contains("vip") && shown.contains("all"));
        assertEquals(View.GONE, list.findViewById(R.id.labelNoCircles).getVisibility());
    }

    @Test
    public void createACircleForAllPagesThatAnyoneCanJoin() throws Exception {
        list = openList();
        assertEquals(View.VISIBLE, list.findViewById(R.id.labelNoCircles).getVisibility());
        list.findViewById(R.id.btnAddCircle).performClick();
        TestBackend.idle();
        // A new circle is offered the default name room1.
        assertEquals("room1", ((EditText) circleDialog().findViewById(R.id.txtChannelCircleName)).getText().toString());
        circleDialog().findViewById(R.id.radioCircleJoinAnyone).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Screens.shot(((DialogFragment) list.getSupportFragmentManager().findFragmentByTag("circle_edit")).getDialog(), "circle_dialog");
        save();
        Map<String, Object> sent = calls.get(0);
        assertEquals("createCircle", sent.get("fn"));
        assertEquals("room1", sent.get("name"));
        // Choosing join by anyone sends canjoin 2; allpages 1 is sent although no page was picked
        // here.
        assertEquals(1, sent.get("allpages"));
        assertEquals(2, sent.get("canjoin"));
        // users is sent as JSON text keyed by user key, with u1 included as user_type 2.
        assertEquals(2, new JSONObject((String) sent.get("users")).getJSONObject("u1").getInt("user_type"));
        assertEquals("Circle Created Successfully!", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("room1"), titles(list));
        // The key cir9 returned by the handler is the key the new circle is stored under locally,
        // with type 5 and u1 as its first user.
        RapoChat stored = OwnChannel.dao().getPageConversationByKey("cir9");
        assertEquals(5, stored.getType());
        assertEquals("u1", stored.getRapoChatUserList().get(0).getUserKey());
    }

    @Test
    public void emailDomainJoiningNeedsADomain() {
        list = openList();
        list.findViewById(R.id.btnAddCircle).performClick();
        TestBackend.idle();
        circleDialog().findViewById(R.id.radioCircleEmailDomainUsers).performClick();
        // Email-domain joining with no domain is stopped by a toast before any request is made.
        save();
        assertEquals("Please add email domain(s)", ShadowToast.getTextOfLatestToast());
        assertTrue(calls.isEmpty());
        for (String domain : new String[]{"@acme.example", "@old.example"}) {
            ((EditText) circleDialog().findViewById(R.id.txtCircleEmailDomin)).setText(domain);
            circleDialog().findViewById(R.id.btnNewCircleEmailDomain).performClick();
        }
        RecyclerView domains = circleDialog().findViewById(R.id.listCircleEmailDomains);
        // The test measures and lays out the domain list by hand so that its two row views exist
        // before the second row is deleted.
        domains.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        domains.layout(0, 0, 1000, 4000);
        assertEquals(2, domains.getChildCount());
        domains.getChildAt(1).findViewById(R.id.btnDeleteCircleEmailDomain).performClick();
        assertEquals(1, domains.getAdapter().getItemCount());
        save();
        // Email-domain joining sends canjoin 1, and only the remaining domain is sent, as JSON
        // array text.
        assertEquals(1, calls.get(0).get("canjoin"));
        assertEquals("[\"@acme.example\"]", calls.get(0).get("email_domains").toString());
    }

    @Test
    public void aTakenNameIsRefused() throws Exception {
        serverCircle("cirA", "vip", "p1");
        list = openList();
        list.findViewById(R.id.btnAddCircle).performClick();
        TestBackend.idle();
        EditText name = circleDialog().findViewById(R.id.txtChannelCircleName);
        TeamInviteTest.touch(name);
        // The new name differs from the existing vip only in letter case, and it is still expected
        // to be refused.
        name.setText("VIP");
        // The name check finishes asynchronously, so this loop polls up to 100 times at 100 ms
        // each, about ten seconds, idling the backend each round until the refusal toast appears.
        for (int i = 0; i < 100 && !"Room name not available!".equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(100);
            TestBackend.idle();
        }
        assertEquals("Room name not available!", ShadowToast.getTextOfLatestToast());
        save();
        // A refused name also blocks saving, so no function is called.
        assertEquals("Circle name not verified!", ShadowToast.getTextOfLatestToast());
        assertTrue(calls.isEmpty());
    }

    @Test
    public void editThenDeleteTheLastCircle() {
        serverCircle("cirA", "vip", "p1");
        list = openList();
        // Menu position 3 opens the editor filled with the circle's current values.
        circleAction(list, 0, 3);
        assertEquals("vip", ((EditText) circleDialog().findViewById(R.id.txtChannelCircleName)).getText().toString());
        View anyone = circleDialog().findViewById(R.id.radioCircleJoinAnyone);
        TeamInviteTest.touch(anyone);
        anyone.performClick();
        save();
        assertEquals("updateCircle", calls.get(0).get("fn"));
        assertEquals("cirA", calls.get(0).get("cirkey"));
        // After the update succeeds, the local copy records join by anyone as 2.
        assertEquals(2, OwnChannel.dao().getPageConversationByKey("cirA").getWhoJoinCircle());
        circleAction(list, 0, 3);
        circleDialog().findViewById(R.id.btnDeleteChannelCircle).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestBackend.idle();
        assertEquals("deleteCircle", calls.get(1).get("fn"));
        // The deletion removes both the local copy and the list row.
        assertNull(OwnChannel.dao().getPageConversationByKey("cirA"));
        assertTrue(titles(list).isEmpty());
    }

    @Test
    public void addAContactToTheCircleUsers() throws Exception {
        // Stores u2 as a local contact so it is offered among the available circle users.
        PersonalChatData.contact("u2", "Bob", null, "");
        serverCircle("cirA", "vip", "p1");
        list = openList();
        circleAction(list, 0, 4);
        // Position 4 starts RapoUpdateCircleUsersActivity for a result; Robolectric only records
        // the start, so the test builds that activity from the captured intent.
        Intent start = shadowOf(list).getNextStartedActivityForResult().intent;
        RapoUpdateCircleUsersActivity users = Robolectric.buildActivity(RapoUpdateCircleUsersActivity.class, start).setup().get();
        StickyListHeadersListView rows = users.findViewById(R.id.listAvailCircleUsers);
        OnScreen.frames();
        Screens.shot(users, "circle_users");
        ListAdapter adapter = rows.getAdapter();
        // Rows come from the adapter's getView rather than from laid-out children, so every row is
        // checked whether or not it fits on screen.
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, rows);
            if ("Bob".equals(((TextView) row.findViewById(R.id.txtMemberName)).getText().toString())) row.performClick();
        }
        users.findViewById(R.id.btnUpdateCircleUsers).performClick();
        TestBackend.idle();
        // The users sent keep the existing u1 and add u2 with its name.
        JSONObject sent = new JSONObject((String) calls.get(0).get("users"));
        assertEquals("Bob", sent.getJSONObject("u2").getString("user_name"));
        assertTrue(sent.has("u1"));
        assertEquals(2, OwnChannel.dao().getConversationUsers("cirA").size());
        assertTrue(users.isFinishing());
        // The activity finishes with result code 4435 after the update succeeds.
        assertEquals(4435, shadowOf(users).getResultCode());
    }

    /** Renaming a circle: another circle's name is refused until checked, and its own name is accepted back. */
    @Test
    public void aRenamedCircleIsSavedOnlyUnderACheckedName() throws Exception {
        serverCircle("cirA", "vip", "p1");
        serverCircle("cirB", "staff", "p1");
        list = openList();
        // Picks vip's row by its title, so the test does not depend on row order.
        circleAction(list, titles(list).indexOf("vip"), 3);
        EditText name = circleDialog().findViewById(R.id.txtChannelCircleName);
        TeamInviteTest.touch(name);
        // Taking another circle's name makes the save fail with no request sent.
        name.setText("staff");
        save();
        assertEquals("Circle name not verified!", ShadowToast.getTextOfLatestToast());
        assertTrue(calls.isEmpty());
        // Restoring the circle's own name is accepted once the check completes; the loop waits up
        // to about ten seconds for the checked icon to appear.
        name.setText("vip");
        View checked = circleDialog().findViewById(R.id.imgCircleUniqueNameComplete);
        for (int i = 0; i < 100 && checked.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(100);
            TestBackend.idle();
        }
        save();
        assertEquals("updateCircle", calls.get(0).get("fn"));
        assertEquals("vip", calls.get(0).get("name"));
    }
}
