// Stand-in for FirebaseUI Auth (com.firebase.ui.auth.IdpResponse): the provider, email and error carried back in a result Intent.
package com.firebase.ui.auth;

import android.content.Intent;

public class IdpResponse {
    private final String providerType;
    private final String email;
    private final FirebaseUiException error;

    public IdpResponse(String providerType, String email, FirebaseUiException error) {
        this.providerType = providerType;
        this.email = email;
        this.error = error;
    }

    public static IdpResponse fromResultIntent(Intent resultIntent) {
        // Reads separate extras, while FirebaseUI carries the whole response as one parcelable
        // extra.
        if (resultIntent == null || !resultIntent.hasExtra("extra_idp_provider")) return null;
        // A code of 0, or none, gives no error.
        int code = resultIntent.getIntExtra("extra_idp_error_code", 0);
        return new IdpResponse(resultIntent.getStringExtra("extra_idp_provider"), resultIntent.getStringExtra("extra_idp_email"),
                code == 0 ? null : new FirebaseUiException(code, resultIntent.getStringExtra("extra_idp_error_message")));
    }

    // The result Intent a sign-in screen would give back with this response.
    public Intent toIntent() {
        Intent intent = new Intent().putExtra("extra_idp_provider", providerType).putExtra("extra_idp_email", email);
        if (error != null)
            intent.putExtra("extra_idp_error_code", error.getErrorCode()).putExtra("extra_idp_error_message", error.getMessage());
        return intent;
    }

    public String getProviderType() {
        return providerType;
    }

    public String getEmail() {
        return email;
    }

    public FirebaseUiException getError() {
        return error;
    }
}
