/*
 * Stand-in for FirebaseUI Auth, whose sign-in screens belong to a sign-in service that can't be
 * had here. The intent names the chosen providers; nothing answers it here, and
 * FirebaseAuth.signIn stands for what its screen would do.
 */
package com.firebase.ui.auth;

import android.content.Intent;

import java.util.List;

public class AuthUI {
    public static final String ACTION_SIGN_IN = "com.firebase.ui.auth.SIGN_IN";

    public static AuthUI getInstance() {
        return new AuthUI();
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    public static class IdpConfig {
        private final String mProviderId;

        IdpConfig(String providerId) {
            mProviderId = providerId;
        }

        public static class EmailBuilder {
            public IdpConfig build() {
                return new IdpConfig("password");
            }
        }

        public static class GoogleBuilder {
            public IdpConfig build() {
                return new IdpConfig("google.com");
            }
        }
    }

    public static class SignInIntentBuilder {
        private String[] mProviders = new String[0];

        public SignInIntentBuilder setAvailableProviders(List<IdpConfig> providers) {
            mProviders = providers.stream().map(p -> p.mProviderId).toArray(String[]::new);
            return this;
        }

        public Intent build() {
            return new Intent(ACTION_SIGN_IN).putExtra("providers", mProviders);
        }
    }
}
