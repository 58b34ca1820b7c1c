/*
 * Builds the state the personal chat tests start from: a signed-in user, device contacts, and
 * conversation and message documents in the fake Firestore under personal_conversations. It also
 * registers two callable handlers that answer the chat screens' lookups and creations from those
 * same documents. NAMES is shared state: signInAs and contact fill it, and AddPersonalChat reads
 * it to turn uids into "uid:Name" entries for conversation. Call signInAs first in each test,
 * because it empties the backend, the queued jobs and NAMES. Then seed data, call serveChats if
 * needed, and finally call openHome, which starts the home screen, runs the services it started
 * and then the queued jobs.
 */
package io.garronex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.functions.FirebaseFunctions;
import io.garronex.dao.ContactDAO;
import io.garronex.dao.RapoDBHelper;
import io.garronex.model.Contact;
import io.garronex.model.UserAccount;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Test support for the personal chat jobs: a signed-in user and the backend's chat documents. */
final class PersonalChatData {
    private PersonalChatData() {
    }

    /** The backend's user records: uid to name. */
    static final Map<String, String> NAMES = new HashMap<>();

    /** Signs uid in (SignedIn), its account with an email, and no jobs left from an earlier test. */
    static void signInAs(String uid, String name) throws Exception {
        // Backend, jobs and names are cleared before anything is written, so data seeded by an
        // earlier test in the same JVM cannot carry into this one.
        TestBackend.reset();
        TestJobs.clear();
        NAMES.clear();
        NAMES.put(uid, name);
        UserAccount withEmail = new UserAccount();
        withEmail.setRapoId(uid);
        withEmail.setUserName(name);
        withEmail.setEmailId(uid + "@mail.example");
        withEmail.setUserLoginProvider("firebase");
        // The account with an email is stored before SignedIn.account signs the uid in.
        SignedIn.accounts().addUserAccount(withEmail);
        SignedIn.account(uid, name);
    }

    /** A device contact who is an app user (type 1). */
    static Contact contact(String uid, String name, String email, String mobile) {
        Contact c = new Contact();
        c.setRapoUserId(uid);
        c.setDispName(name);
        c.setEmail(email);
        c.setMobileNo(mobile);
        c.setType(1);
        c.setColorCode("#446688");
        NAMES.put(uid, name);
        // Stores the contact in the local database and keeps the row id that addContact returns,
        // so the returned Contact matches its stored row.
        c.setId(ContactDAO.getInstance(RapoDBHelper.getRapoDBInstance(RuntimeEnvironment.getApplication())).addContact(c));
        return c;
    }

    /**
     * Needs a signed-in Firebase user, since getCurrentUser() is null otherwise. Both handlers
     * below therefore fail unless signInAs ran first.
     */
    private static String me() {
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    /**
     * The backend's chat callables: getPersonalConv answers the caller's one-to-one chat with the user,
     * AddPersonalChat makes the chat ("users" JSON of uid to role, title "gname") with its first message.
     */
    static void serveChats() {
        // The query keeps conversations whose users_e holds the caller; conversation stores 0 for
        // every member, which passes the >= 0 test. Among those, only untitled ones that also hold
        // data.user count. If several match, the last one read wins; if none match, the reply has
        // no conkey.
        FirebaseFunctions.registerHandler("getPersonalConv", data -> {
            HashMap<String, Object> r = new HashMap<>();
            r.put("status", "ok");
            String other = (String) ((Map<?, ?>) data).get("user");
            for (DocumentSnapshot d : FirebaseFirestore.getInstance().collection("personal_conversations")
                    .whereGreaterThanOrEqualTo("users_e." + me(), 0).get().getResult().getDocuments()) {
                if (d.get("title") == null && d.get("users_e." + other) != null) r.put("conkey", d.getId());
            }
            return r;
        });
        FirebaseFunctions.registerHandler("AddPersonalChat", data -> {
            Map<?, ?> in = (Map<?, ?>) data;
            // The caller comes first, so conversation records the caller as cr_by and cr_name. The
            // other members come from the keys of the "users" JSON, and its role values are
            // ignored.
            List<String> users = new ArrayList<>(Collections.singletonList(me() + ":" + NAMES.get(me())));
            for (Iterator<String> it = new JSONObject((String) in.get("users")).keys(); it.hasNext(); ) {
                String uid = it.next();
                users.add(uid + ":" + NAMES.get(uid));
            }
            // Keys count the whole collection: with c1 already stored the new chat is "new2", and
            // with none stored it is "new1".
            String key = "new" + (FirebaseFirestore.getInstance().collection("personal_conversations").get().getResult().size() + 1);
            String title = (String) in.get("gname");
            // An empty or missing gname stores no title field, so the chat stays one-to-one and
            // getPersonalConv can find it afterwards.
            conversation(key, title == null || title.isEmpty() ? null : title, System.currentTimeMillis(), users.toArray(new String[0]));
            String[] ids = new String[users.size()];
            // Strips ":Name" to get each member's uid for the first message's users_e list.
            for (int i = 0; i < ids.length; i++) ids[i] = users.get(i).split(":")[0];
            message(key, "first", me(), (String) in.get("msg"), System.currentTimeMillis(), ids);
            HashMap<String, Object> r = new HashMap<>();
            r.put("status", "ok");
            r.put("conkey", key);
            return r;
        });
    }

    static Timestamp at(long millis) {
        // Splits milliseconds into whole seconds and nanoseconds: 4000 gives (4, 0), and 1234
        // gives (1, 234000000).
        return new Timestamp(millis / 1000, (int) (millis % 1000) * 1000000);
    }

    /** A personal conversation as the backend keeps it; names are "uid:Name", a title makes it a group. */
    static void conversation(String key, String title, long updated, String... users) {
        Map<String, Object> doc = new HashMap<>();
        Map<String, Object> userMap = new HashMap<>();
        Map<String, Object> usersE = new HashMap<>();
        // Each entry is split on ':', so a name containing ':' keeps only its part before the next
        // colon. users must not be empty, because users[0] becomes the creator.
        for (String u : users) {
            String[] idName = u.split(":");
            Map<String, Object> user = new HashMap<>();
            // Colors follow the member's position: the first gets "#336610", the second "#336621"
            // and the third "#336632".
            user.put("color_code", "#3366" + (10 + userMap.size() * 11));
            user.put("user_type", 1);
            user.put("user_cat", "R");
            user.put("user_name", idName[1]);
            user.put("join_date", at(1000));
            userMap.put(idName[0], user);
            // The value 0 is what getPersonalConv's whereGreaterThanOrEqualTo(0) query matches on.
            usersE.put(idName[0], 0);
        }
        // Title is left out rather than stored as null, so d.get("title") is null for one-to-one
        // chats.
        if (title != null) doc.put("title", title);
        doc.put("cr_by", users[0].split(":")[0]);
        doc.put("cr_name", users[0].split(":")[1]);
        doc.put("cr_date", 1000L);
        doc.put("last_msg_id", "");
        doc.put("last_update_date", at(updated));
        doc.put("users", userMap);
        doc.put("users_e", usersE);
        FirebaseFirestore.getInstance().collection("personal_conversations").document(key).set(doc, null);
    }

    /** A message as the chat screen posts it. */
    static void message(String conv, String key, String from, String text, long time, String... users) {
        Map<String, Object> msg = new HashMap<>();
        msg.put("conkey", conv);
        msg.put("crBy", from);
        msg.put("ed", "");
        msg.put("msg", text);
        msg.put("rrs", 0);
        msg.put("tp", 1);
        msg.put("time", at(time));
        // Copied into an ArrayList so the stored field is a list of uids, which the tests read
        // back with containsAll.
        msg.put("users_e", new ArrayList<>(Arrays.asList(users)));
        FirebaseFirestore.getInstance().collection("personal_conversations").document(conv).collection("messages").document(key).set(msg, null);
    }

    /** Opens the home screen and lets its services and the personal chat sync run (needs @Config(shadows = TestJobs.class)). */
    static RapoMain openHome() throws Exception {
        // Order matters: the home screen starts its services, those services run next, and only
        // then are the jobs they queued run.
        RapoMain main = SignedIn.home();
        runStartedServices();
        TestJobs.run();
        return main;
    }

    /** The activity of the given class that the screen asked for last. */
    static Intent started(android.app.Activity from, Class<?> cls) {
        Intent found = null;
        // Drains every started activity and keeps the last one of cls. A second call for the same
        // screen therefore returns null.
        for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) found = i;
        }
        return found;
    }

    /** Starts the activity of the given class that the screen asked for. */
    static <T extends android.app.Activity> T open(Class<T> cls, android.app.Activity from) {
        // Builds cls from the intent the screen fired, then idles the backend so the new
        // activity's first reads have been answered.
        T activity = Robolectric.buildActivity(cls, started(from, cls)).setup().get();
        TestBackend.idle();
        return activity;
    }

    /** Taps row pos of the PERSONAL tab's chat list and opens the chat. */
    static RapoChatActivity openChat(RapoMain main, int pos) {
        // The click goes to the row's myRapoItem view, not to the row itself.
        OnScreen.row(main.findViewById(R.id.myRaposListView), pos).findViewById(R.id.myRapoItem).performClick();
        return open(RapoChatActivity.class, main);
    }

    /** The host's part: runs every service the app started, then the personal chat sync it queued. */
    static void runStartedServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Pops each started service intent and runs it through create and one start command (flags
        // 0, startId 1). Each intent's component must be set, because its class name picks the
        // service class.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            Class<? extends android.app.Service> cls = Class.forName(i.getComponent().getClassName()).asSubclass(android.app.Service.class);
            Robolectric.buildService(cls, i).create().startCommand(0, 1);
        }
        // Idles the backend once all services have started, so their first reads have been
        // answered before the caller checks anything.
        TestBackend.idle();
    }
}
