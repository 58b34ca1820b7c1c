// Stand-in for Firebase Auth (com.google.firebase.auth.FirebaseUser): a user kept in this process; its profile is what the app set.
package com.google.firebase.auth;

import android.net.Uri;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseUser implements UserInfo {
    private final String uid;
    private final long created = System.currentTimeMillis();
    private final List<Info> linked = new ArrayList<>();
    private String email, phone, displayName, idToken;
    private Uri photoUrl;

    FirebaseUser(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }

    public String getProviderId() {
        return "firebase";
    }

    public String getEmail() {
        synchronized (FirebaseAuth.LOCK) {
            return email;
        }
    }

    public String getPhoneNumber() {
        synchronized (FirebaseAuth.LOCK) {
            return phone;
        }
    }

    public String getDisplayName() {
        synchronized (FirebaseAuth.LOCK) {
            return displayName;
        }
    }

    public Uri getPhotoUrl() {
        synchronized (FirebaseAuth.LOCK) {
            return photoUrl;
        }
    }

    public FirebaseUserMetadata getMetadata() {
        return new FirebaseUserMetadata() {
            @Override
            public long getCreationTimestamp() {
                return created;
            }
        };
    }

    // This user's own entry ("firebase") first, then one per linked sign-in provider.
    public List<? extends UserInfo> getProviderData() {
        synchronized (FirebaseAuth.LOCK) {
            List<UserInfo> list = new ArrayList<>();
            list.add(this);
            list.addAll(linked);
            return list;
        }
    }

    /**
     * The token is a plain string, not a signed JWT, and the claims come from local fields;
     * Firebase gets a signed token from its servers.
     */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        synchronized (FirebaseAuth.LOCK) {
            if (idToken == null || forceRefresh) {
                idToken = "idtoken-" + uid + "-" + FirebaseAuth.idTokens.size();
                FirebaseAuth.idTokens.put(idToken, this);
            }
            Map<String, Object> claims = new HashMap<>();
            claims.put("sub", uid);
            claims.put("user_id", uid);
            if (email != null) claims.put("email", email);
            if (phone != null) claims.put("phone_number", phone);
            if (displayName != null) claims.put("name", displayName);
            return Tasks.forResult(new GetTokenResult(idToken, claims));
        }
    }

    /**
     * Does nothing, unlike Firebase, which fetches the profile again from the server.
     */
    public Task<Void> reload() {
        return Tasks.forResult(null);
    }

    public Task<Void> updateProfile(@NonNull UserProfileChangeRequest request) {
        synchronized (FirebaseAuth.LOCK) {
            if (request.nameSet) displayName = request.displayName;
            if (request.photoSet) photoUrl = request.photoUri;
        }
        return Tasks.forResult(null);
    }

    public Task<Void> updatePhoneNumber(@NonNull PhoneAuthCredential credential) {
        try {
            String number = credential.key();
            synchronized (FirebaseAuth.LOCK) {
                FirebaseUser owner = FirebaseAuth.keys.get("phone:" + number);
                if (owner != null && owner != this)
                    throw new FirebaseAuthUserCollisionException("This credential is already associated with a different user account.");
                unlinkProvider("phone");
                link("phone", number, null, number);
            }
            return Tasks.forResult(null);
        } catch (FirebaseAuthException e) {
            return Tasks.forException(e);
        }
    }

    public Task<AuthResult> linkWithCredential(@NonNull AuthCredential credential) {
        try {
            String key = credential.key();
            synchronized (FirebaseAuth.LOCK) {
                if (FirebaseAuth.keys.containsKey(credential.provider + ":" + key))
                    throw new FirebaseAuthUserCollisionException("This credential is already associated with a different user account.");
                if (find(credential.provider) != null)
                    throw new FirebaseAuthException("User has already been linked to the given provider.");
                link(credential.provider, key, credential.email(key), credential.phone(key));
            }
            return Tasks.forResult(FirebaseAuth.RESULT);
        } catch (FirebaseAuthException e) {
            return Tasks.forException(e);
        }
    }

    public Task<AuthResult> unlink(@NonNull String provider) {
        synchronized (FirebaseAuth.LOCK) {
            if (!unlinkProvider(provider))
                return Tasks.forException(new FirebaseAuthException("User was not linked to an account with the given provider."));
        }
        return Tasks.forResult(FirebaseAuth.RESULT);
    }

    // Callers hold FirebaseAuth.LOCK.
    void link(String provider, String key, String infoEmail, String infoPhone) {
        linked.add(new Info(provider, key, infoEmail, infoPhone));
        FirebaseAuth.keys.put(provider + ":" + key, this);
        if (email == null && infoEmail != null) email = infoEmail;
        if (infoPhone != null) phone = infoPhone;
    }

    private boolean unlinkProvider(String provider) {
        Info info = find(provider);
        if (info == null) return false;
        linked.remove(info);
        FirebaseAuth.keys.remove(provider + ":" + info.key);
        if ("phone".equals(provider)) phone = null;
        return true;
    }

    private Info find(String provider) {
        for (Info info : linked) if (info.provider.equals(provider)) return info;
        return null;
    }

    private static class Info implements UserInfo {
        final String provider, key, email, phone;

        Info(String provider, String key, String email, String phone) {
            this.provider = provider;
            this.key = key;
            this.email = email;
            this.phone = phone;
        }

        public String getProviderId() {
            return provider;
        }

        public String getEmail() {
            return email;
        }

        public String getPhoneNumber() {
            return phone;
        }
    }
}
