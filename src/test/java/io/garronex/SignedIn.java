package io.garronex;

import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import io.garronex.dao.RapoDBHelper;
import io.garronex.dao.UserAccountDAO;
import io.garronex.model.UserAccount;
import io.garronex.util.Helper;
import io.garronex.util.SessionManager;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Test support: a user signed in as LoginMainActivity leaves one (session keys and the local account row). */
final class SignedIn {
    private SignedIn() {
    }

    static SharedPreferences session() {
        return new SessionManager(RuntimeEnvironment.getApplication()).getSharedPreferences();
    }

    static UserAccountDAO accounts() {
        return UserAccountDAO.getInstance(RapoDBHelper.getRapoDBInstance(RuntimeEnvironment.getApplication()));
    }

    static UserAccount account(String uid, String name) {
        return account(TestBackend.signIn(uid), name);
    }

    /** The account for a user already signed in (e.g. by email link, as the stand-in's sign-in gives). */
    static UserAccount account(FirebaseUser user, String name) {
        String uid = user.getUid();
        user.updateProfile(new UserProfileChangeRequest.Builder().setDisplayName(name).build());
        session().edit().putString("rapoAccountKey", uid).putString("userName", name).putString("loginProvider", "firebase")
                .putString("user_fb_token", "t-" + uid).putBoolean("isInstalled", true).putBoolean("isProfileUpdated", name != null).commit();
        Helper.initRapoApp(session());
        UserAccount a = new UserAccount();
        a.setRapoId(uid);
        a.setUserName(name);
        a.setUserLoginProvider("firebase");
        a.setColorCode("#336699");
        a.setId((int) accounts().addUserAccount(a));
        return a;
    }

    /** Home (RapoMain) as the signed-in user sees it. */
    static RapoMain home() {
        RapoMain main = Robolectric.buildActivity(RapoMain.class).setup().get();
        TestBackend.idle();
        return main;
    }

    /** SettingsActivity, opened from home's menu. */
    static SettingsActivity settings() {
        RapoMain main = home();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        TestBackend.idle();
        return settings;
    }

    /** The Realtime Database value at path, as a listener reads it. */
    static Object rtdb(String path) {
        Object[] value = new Object[1];
        FirebaseDatabase.getInstance().getReference().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        TestBackend.idle();
        return value[0];
    }

    /** Idles the main looper until done holds, for work on other threads (OkHttp calls, java.util.Timer debounces). */
    static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            if (done.getAsBoolean()) return;
            Thread.sleep(10);
            TestBackend.idle();
        }
        throw new AssertionError("not reached in 10 s");
    }
}
