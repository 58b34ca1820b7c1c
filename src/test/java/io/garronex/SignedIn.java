package io.garronex;

import android.content.SharedPreferences;
import com.google.firebase.auth.UserProfileChangeRequest;
import io.garronex.dao.RapoDBHelper;
import io.garronex.dao.UserAccountDAO;
import io.garronex.model.UserAccount;
import io.garronex.util.SessionManager;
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
        TestBackend.signIn(uid).updateProfile(new UserProfileChangeRequest.Builder().setDisplayName(name).build());
        session().edit().putString("rapoAccountKey", uid).putString("userName", name).putString("loginProvider", "firebase")
                .putString("user_fb_token", "t-" + uid).putBoolean("isInstalled", true).putBoolean("isProfileUpdated", name != null).commit();
        UserAccount a = new UserAccount();
        a.setRapoId(uid);
        a.setUserName(name);
        a.setUserLoginProvider("firebase");
        a.setColorCode("#336699");
        a.setId((int) accounts().addUserAccount(a));
        return a;
    }
}
