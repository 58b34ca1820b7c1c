// Stand-in for Firebase Auth (com.google.firebase.auth.EmailAuthProvider): a credential for the address a sign-in link was sent to.
package com.google.firebase.auth;

public class EmailAuthProvider {
    public static AuthCredential getCredentialWithLink(String email, String emailLink) {
        // Uses up the link's code here; Firebase's checks it only at sign-in.
        String sentTo = FirebaseAuth.emailForLink(emailLink);
        return new AuthCredential("password", sentTo != null && sentTo.equalsIgnoreCase(email) ? sentTo.toLowerCase() : null);
    }
}
