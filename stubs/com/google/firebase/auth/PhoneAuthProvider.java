// Stand-in for Firebase Auth (com.google.firebase.auth.PhoneAuthProvider): no SMS is sent; the code "sent" for a verification is kept here.
package com.google.firebase.auth;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.google.firebase.FirebaseException;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;

public class PhoneAuthProvider {
    private static final PhoneAuthProvider INSTANCE = new PhoneAuthProvider();
    private static final Random RANDOM = new Random();
    // Verification id -> {phone number, code}.
    private static final Map<String, String[]> sent = new HashMap<>();
    private static final Map<String, String> lastCodes = new HashMap<>();
    private static int seq;

    public static PhoneAuthProvider getInstance() {
        return INSTANCE;
    }

    public static PhoneAuthCredential getCredential(String verificationId, String smsCode) {
        return new PhoneAuthCredential(verificationId, smsCode);
    }

    // The code last "sent" to this number (as given to verifyPhoneNumber, spaces ignored).
    public static synchronized String lastCodeForTests(String phoneNumber) {
        return lastCodes.get(normalize(phoneNumber));
    }

    static synchronized void resetForTests() {
        sent.clear();
        lastCodes.clear();
    }

    public void verifyPhoneNumber(@NonNull String phoneNumber, long timeout, @NonNull TimeUnit unit, @NonNull Activity activity,
                                  @NonNull OnVerificationStateChangedCallbacks callbacks) {
        verifyPhoneNumber(phoneNumber, timeout, unit, activity, callbacks, null);
    }

    /**
     * Never calls onVerificationCompleted or onVerificationFailed. Any number gets a six-digit
     * code, and the activity and resend token are ignored. Firebase instead sends a real SMS, may
     * verify at once, and fails on invalid numbers.
     */
    public void verifyPhoneNumber(@NonNull String phoneNumber, long timeout, @NonNull TimeUnit unit, @NonNull Activity activity,
                                  @NonNull final OnVerificationStateChangedCallbacks callbacks, ForceResendingToken token) {
        Handler main = new Handler(Looper.getMainLooper());
        final String number = normalize(phoneNumber);
        final String id;
        synchronized (PhoneAuthProvider.class) {
            id = "verification-" + (++seq);
            String code = String.format(Locale.US, "%06d", RANDOM.nextInt(1000000));
            sent.put(id, new String[]{number, code});
            lastCodes.put(number, code);
        }
        main.post(() -> callbacks.onCodeSent(id, new ForceResendingToken()));
        main.postDelayed(() -> callbacks.onCodeAutoRetrievalTimeOut(id), unit.toMillis(timeout));
    }

    // The phone number the code was sent to; a right code is used up.
    static synchronized String verify(String verificationId, String smsCode) throws FirebaseAuthException {
        String[] s = verificationId == null ? null : sent.get(verificationId);
        if (s == null)
            throw new FirebaseAuthInvalidCredentialsException("The verification ID used to create the phone auth credential is invalid.");
        if (!s[1].equals(smsCode))
            throw new FirebaseAuthInvalidCredentialsException("The sms verification code used to create the phone auth credential is invalid.");
        sent.remove(verificationId);
        return s[0];
    }

    private static String normalize(String phoneNumber) {
        return phoneNumber == null ? "" : phoneNumber.replaceAll("[\\s()-]", "");
    }

    public static class ForceResendingToken {
        ForceResendingToken() {
        }
    }

    public abstract static class OnVerificationStateChangedCallbacks {
        public abstract void onVerificationCompleted(@NonNull PhoneAuthCredential credential);

        public abstract void onVerificationFailed(@NonNull FirebaseException e);

        public void onCodeSent(@NonNull String verificationId, @NonNull ForceResendingToken token) {
        }

        public void onCodeAutoRetrievalTimeOut(@NonNull String verificationId) {
        }
    }
}
