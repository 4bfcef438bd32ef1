/*
 * Hands AccountManager the binder of one authenticator made in onCreate, so account requests for
 * the app's account type reach addAccount through this service. addAccount adds the fixed-name
 * account itself and answers with its name and type, so no sign-in screen is ever shown. Every
 * other authenticator call throws UnsupportedOperationException.
 */
package com.zenvavan.glocomgo.ui.contacts;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * The authenticator of the app's account type (xml/authenticator.xml), which the app asks
 * AccountManager to add once the user has logged in and allowed contacts (BaseDrawerActivity). The
 * user is signed in by then, so the account (AccountConstants.ACCOUNT_NAME, the name the app's raw
 * contacts carry) is added at once; it holds no credentials.
 */
public class AccountAuthenticatorService extends Service {

    /**
     * Set in onCreate, which the system runs before any onBind, so onBind never sees it null.
     */
    private Authenticator authenticator;

    @Override
    public void onCreate() {
        super.onCreate();
        authenticator = new Authenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The authenticator's binder is what AccountManager calls into; the service adds nothing
        // of its own.
        return authenticator.getIBinder();
    }

    private static class Authenticator extends AbstractAccountAuthenticator {

        /**
         * Used only to reach AccountManager when an account is added.
         */
        private final Context context;

        Authenticator(Context context) {
            super(context);
            this.context = context;
        }

        @Override
        public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                                 String[] requiredFeatures, Bundle options) {
            // The name is fixed and the type comes from the request, so each add asks for the same
            // account.
            Account account = new Account(AccountConstants.ACCOUNT_NAME, accountType);
            // No password and no user data. addAccountExplicitly returns false when the account
            // already exists; that result is ignored, so a repeated add still answers as a
            // success.
            AccountManager.get(context).addAccountExplicitly(account, null, null);
            // A result with KEY_ACCOUNT_NAME and KEY_ACCOUNT_TYPE, rather than KEY_INTENT, tells
            // AccountManager the add is finished without any activity.
            Bundle result = new Bundle();
            result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            return result;
        }

        @Override
        public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
            // Like the other overrides below, this throws, so a caller such as account settings
            // gets an exception rather than a result.
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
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

        @Override
        public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
            throw new UnsupportedOperationException();
        }
    }
}
