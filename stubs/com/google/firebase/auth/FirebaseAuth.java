// Stand-in for Firebase Auth (com.google.firebase.auth.FirebaseAuth): users kept in this process; each sign-in answers from what the app gave.
package com.google.firebase.auth;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    static final Object LOCK = new Object();
    static final AuthResult RESULT = new AuthResult() {
    };
    static final Map<String, FirebaseUser> users = new HashMap<>();
    // Sign-in key ("password:" + email, "phone:" + number, provider id + ":" + token) -> user.
    static final Map<String, FirebaseUser> keys = new HashMap<>();
    // ID token -> its user: the app keeps a user's ID token and later signs in with it.
    static final Map<String, FirebaseUser> idTokens = new HashMap<>();
    private static final Map<String, String> linkCodes = new HashMap<>();
    private static final Map<String, String> lastLinks = new HashMap<>();
    private static final List<AuthStateListener> listeners = new ArrayList<>();
    private static FirebaseUser current;

    public interface AuthStateListener {
        void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth);
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public static void resetForTests() {
        synchronized (LOCK) {
            users.clear();
            keys.clear();
            idTokens.clear();
            linkCodes.clear();
            lastLinks.clear();
            listeners.clear();
            current = null;
        }
        PhoneAuthProvider.resetForTests();
    }

    // The link sendSignInLinkToEmail last "mailed" to this address (there is no mail here).
    public static String lastSignInLinkForTests(String email) {
        synchronized (LOCK) {
            return lastLinks.get(email);
        }
    }

    public FirebaseUser getCurrentUser() {
        synchronized (LOCK) {
            return current;
        }
    }

    public void addAuthStateListener(@NonNull final AuthStateListener listener) {
        synchronized (LOCK) {
            listeners.add(listener);
        }
        notify(listener);
    }

    public void removeAuthStateListener(@NonNull AuthStateListener listener) {
        synchronized (LOCK) {
            listeners.remove(listener);
        }
    }

    public void signOut() {
        setCurrent(null);
    }

    /**
     * Accepts any string. An ID token from getIdToken signs that user back in, and anything else
     * becomes the uid of a user made on first use. Firebase instead has its servers check a signed
     * custom token, and it fails on a bad one.
     */
    public Task<AuthResult> signInWithCustomToken(@NonNull String token) {
        FirebaseUser user;
        synchronized (LOCK) {
            user = idTokens.containsKey(token) ? idTokens.get(token) : users.get(token);
            if (user == null) {
                user = new FirebaseUser(token);
                users.put(token, user);
            }
        }
        setCurrent(user);
        // The returned task is already complete, whereas Firebase's completes later, after a
        // network round trip.
        return Tasks.forResult(RESULT);
    }

    /**
     * Any token is taken as it is and names the account, whereas Firebase checks it with the
     * provider and fails on a bad one.
     */
    public Task<AuthResult> signInWithCredential(@NonNull AuthCredential credential) {
        String key;
        try {
            key = credential.key();
        } catch (FirebaseAuthException e) {
            return Tasks.forException(e);
        }
        FirebaseUser user;
        synchronized (LOCK) {
            user = keys.get(credential.provider + ":" + key);
            if (user == null) {
                user = newUser();
                user.link(credential.provider, key, credential.email(key), credential.phone(key));
            }
        }
        setCurrent(user);
        return Tasks.forResult(RESULT);
    }

    public boolean isSignInWithEmailLink(@NonNull String link) {
        Uri uri = Uri.parse(link);
        return uri.isHierarchical() && "signIn".equals(uri.getQueryParameter("mode")) && uri.getQueryParameter("oobCode") != null;
    }

    /**
     * Nothing is mailed: the link is only stored for lastSignInLinkForTests, whereas Firebase
     * emails it.
     */
    public Task<Void> sendSignInLinkToEmail(@NonNull String email, @NonNull ActionCodeSettings settings) {
        String code = UUID.randomUUID().toString().replace("-", "");
        String link = Uri.parse(settings.url).buildUpon().appendQueryParameter("mode", "signIn")
                .appendQueryParameter("oobCode", code).build().toString();
        synchronized (LOCK) {
            linkCodes.put(code, email);
            lastLinks.put(email, link);
        }
        return Tasks.forResult(null);
    }

    public Task<AuthResult> signInWithEmailLink(@NonNull String email, @NonNull String link) {
        String sentTo = null;
        if (isSignInWithEmailLink(link)) {
            synchronized (LOCK) {
                sentTo = linkCodes.get(Uri.parse(link).getQueryParameter("oobCode"));
            }
        }
        if (sentTo == null)
            return Tasks.forException(new FirebaseAuthActionCodeException("The action code is invalid. It may be malformed, expired, or already used."));
        if (!sentTo.equalsIgnoreCase(email))
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException("The email provided does not match the sign-in email address."));
        synchronized (LOCK) {
            linkCodes.remove(Uri.parse(link).getQueryParameter("oobCode"));
        }
        return signInWithCredential(new AuthCredential("password", sentTo.toLowerCase()));
    }

    // The address a sign-in link was sent to; the link's code is used up.
    static String emailForLink(String link) {
        if (!INSTANCE.isSignInWithEmailLink(link)) return null;
        synchronized (LOCK) {
            return linkCodes.remove(Uri.parse(link).getQueryParameter("oobCode"));
        }
    }

    static FirebaseUser newUser() {
        FirebaseUser user = new FirebaseUser(UUID.randomUUID().toString().replace("-", "").substring(0, 28));
        users.put(user.getUid(), user);
        return user;
    }

    private static void setCurrent(FirebaseUser user) {
        List<AuthStateListener> toCall;
        synchronized (LOCK) {
            if (current == user) return;
            current = user;
            toCall = new ArrayList<>(listeners);
        }
        for (AuthStateListener l : toCall) INSTANCE.notify(l);
    }

    private void notify(final AuthStateListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                synchronized (LOCK) {
                    if (!listeners.contains(listener)) return;
                }
                listener.onAuthStateChanged(FirebaseAuth.this);
            }
        });
    }
}
