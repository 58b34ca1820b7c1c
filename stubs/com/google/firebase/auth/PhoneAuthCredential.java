// Stand-in for Firebase Auth (com.google.firebase.auth.PhoneAuthCredential): a verification id and the code typed for it.
package com.google.firebase.auth;

/**
 * Lacks getSmsCode, which Firebase's credential has.
 */
public class PhoneAuthCredential extends AuthCredential {
    private final String verificationId;
    private final String smsCode;

    PhoneAuthCredential(String verificationId, String smsCode) {
        super("phone", null);
        this.verificationId = verificationId;
        this.smsCode = smsCode;
    }

    // The verified phone number; the code is used up.
    @Override
    String key() throws FirebaseAuthException {
        return PhoneAuthProvider.verify(verificationId, smsCode);
    }
}
