/*
 * Binds the account framework to a minimal authenticator: onCreate builds one Authenticator per
 * service instance and onBind hands out its binder. Adding an account is delegated to
 * AccountActivity, four operations throw UnsupportedOperationException, credential confirmation
 * returns null and every feature query answers false.
 */
package com.lorvalor.rainbow.services;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.lorvalor.rainbow.activities.AccountActivity;

/** Authenticator of the app's sync account; the account holds no credentials. */
public class AuthenticatorService extends Service {
    private Authenticator authenticator;

    @Override
    public void onCreate() {
        super.onCreate();
        authenticator = new Authenticator(this);
    }

    /**
     * Relies on onCreate having run first, which the service lifecycle ensures before any bind.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return authenticator.getIBinder();
    }

    static final class Authenticator extends AbstractAccountAuthenticator {
        private final Context context;

        Authenticator(Context context) {
            super(context);
            this.context = context;
        }

        @Override
        public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                                 String[] requiredFeatures, Bundle options) {
            // The response travels in the intent so AccountActivity can report the outcome back to
            // AccountManager.
            Intent intent = new Intent(context, AccountActivity.class);
            intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
            Bundle bundle = new Bundle();
            // Returning KEY_INTENT makes AccountManager launch that activity instead of receiving
            // an account result directly.
            bundle.putParcelable(AccountManager.KEY_INTENT, intent);
            return bundle;
        }

        @Override
        public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
            return null;
        }

        @Override
        public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
            // Any token request ends in this exception, as do a request for a token label and a
            // credential update.
            throw new UnsupportedOperationException();
        }

        @Override
        public String getAuthTokenLabel(String authTokenType) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
            throw new UnsupportedOperationException();
        }

        /**
         * Answers false whatever features are asked for, so a caller that requires any feature
         * gets a negative answer.
         */
        @Override
        public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
            Bundle result = new Bundle();
            result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
            return result;
        }
    }
}
