package io.garronex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.FirebaseFirestore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Test support for the personal chat jobs (J14-J20): a signed-in user and the backend's chat documents. */
final class PersonalChatData {
    private PersonalChatData() {
    }

    /** Signs uid in (SignedIn) with no jobs left from an earlier test. */
    static void signInAs(String uid, String name) throws Exception {
        TestBackend.reset();
        TestJobs.clear();
        SignedIn.account(uid, name);
    }

    static Timestamp at(long millis) {
        return new Timestamp(millis / 1000, (int) (millis % 1000) * 1000000);
    }

    /** A personal conversation as the backend keeps it; names are "uid:Name", a title makes it a group. */
    static void conversation(String key, String title, long updated, String... users) {
        Map<String, Object> doc = new HashMap<>();
        Map<String, Object> userMap = new HashMap<>();
        Map<String, Object> usersE = new HashMap<>();
        for (String u : users) {
            String[] idName = u.split(":");
            Map<String, Object> user = new HashMap<>();
            user.put("color_code", "#3366" + (10 + userMap.size() * 11));
            user.put("user_type", 1);
            user.put("user_cat", "R");
            user.put("user_name", idName[1]);
            user.put("join_date", at(1000));
            userMap.put(idName[0], user);
            usersE.put(idName[0], 0);
        }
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
        msg.put("users_e", new ArrayList<>(Arrays.asList(users)));
        FirebaseFirestore.getInstance().collection("personal_conversations").document(conv).collection("messages").document(key).set(msg, null);
    }

    /** Row pos of a list as its adapter binds it (the generated layouts leave lists no room to lay out). */
    static android.view.View row(androidx.recyclerview.widget.RecyclerView list, int pos) {
        androidx.recyclerview.widget.RecyclerView.Adapter a = list.getAdapter();
        androidx.recyclerview.widget.RecyclerView.ViewHolder h = a.createViewHolder(list, a.getItemViewType(pos));
        a.bindViewHolder(h, pos);
        return h.itemView;
    }

    static String text(android.view.View root, int id) {
        return ((android.widget.TextView) root.findViewById(id)).getText().toString();
    }

    /** Opens the home screen and lets its services and the personal chat sync run (needs @Config(shadows = TestJobs.class)). */
    static RapoMain openHome() throws Exception {
        RapoMain main = Robolectric.buildActivity(RapoMain.class).setup().get();
        TestBackend.idle();
        runStartedServices();
        TestJobs.run();
        return main;
    }

    /** The activity of the given class that the screen asked for last. */
    static Intent started(android.app.Activity from, Class<?> cls) {
        Intent found = null;
        for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) found = i;
        }
        return found;
    }

    /** The host's part: runs every service the app started, then the personal chat sync it queued. */
    static void runStartedServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            Class<? extends android.app.Service> cls = Class.forName(i.getComponent().getClassName()).asSubclass(android.app.Service.class);
            Robolectric.buildService(cls, i).create().startCommand(0, 1);
        }
        TestBackend.idle();
    }
}
