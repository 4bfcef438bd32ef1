/*
 * Adding an account routes through the app's own authenticator service. The app's services that
 * answer the authenticator action are matched by the account type in their meta-data xml. The
 * first match is bound through the context and called once, with its result or error stored in an
 * Answer future. The Answer then posts the app's callback on the given handler, or on the main
 * looper when none is given. addAccount returns that future before the binding has happened, so it
 * is not done until the service has connected and answered.
 */
package com.zenvavan.glocomgo;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.os.RemoteException;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowBinder;

import java.util.concurrent.TimeUnit;

/**
 * The device's account manager service where the app asks it to add an account (registered for
 * every test in robolectric.properties): the authenticator service that the app declares for the
 * account type is bound and asked, as the system asks it (uid 1000, holding ACCOUNT_MANAGER); an
 * intent it answers with is started from the calling activity, and its answer reaches the
 * callback. Robolectric's shadow keeps the accounts.
 */
@Implements(AccountManager.class)
public class DeviceAccounts extends ShadowAccountManager {

    /**
     * Returns at the first service whose declared type matches, so any later matching service is
     * never tried; with no match, the future fails straight away.
     */
    @Implementation
    @Override
    protected AccountManagerFuture<Bundle> addAccount(String accountType, String authTokenType, String[] requiredFeatures,
            Bundle options, Activity activity, AccountManagerCallback<Bundle> callback, Handler handler) {
        Application app = RuntimeEnvironment.getApplication();
        Answer answer = new Answer(callback, handler);
        Intent intent = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage(app.getPackageName());
        for (ResolveInfo info : app.getPackageManager().queryIntentServices(intent, PackageManager.GET_META_DATA)) {
            // The meta-data value is the resource id of the authenticator's xml, which
            // declaredType reads for its accountType.
            if (!accountType.equals(declaredType(app, info.serviceInfo.metaData.getInt(AccountManager.AUTHENTICATOR_META_DATA_NAME)))) {
                continue;
            }
            app.bindService(intent.setClassName(app, info.serviceInfo.name), new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder binder) {
                    // The call is made in-process, so without the granted permission and the
                    // system uid the authenticator's permission check would see the test's own
                    // uid.
                    shadowOf(app).grantPermissions(Process.myPid(), Process.SYSTEM_UID, Manifest.permission.ACCOUNT_MANAGER);
                    ShadowBinder.setCallingUid(Process.SYSTEM_UID);
                    try {
                        IAccountAuthenticator.Stub.asInterface(binder).addAccount(new IAccountAuthenticatorResponse.Stub() {
                            @Override
                            public void onResult(Bundle result) {
                                // The intent is only started when the caller passed an activity,
                                // but the bundle holding it still goes to the callback either way.
                                if (result.containsKey(AccountManager.KEY_INTENT) && activity != null) {
                                    activity.startActivity(result.getParcelable(AccountManager.KEY_INTENT));
                                }
                                // An answer that carries an intent also completes the future, so
                                // the app's callback runs once for it.
                                answer.give(result, null);
                            }

                            @Override
                            public void onRequestContinued() {
                            }

                            @Override
                            public void onError(int code, String message) {
                                answer.give(null, new AuthenticatorException(message));
                            }
                        }, accountType, authTokenType, requiredFeatures, options);
                    } catch (RemoteException e) {
                        // A failed call completes the future with an error, so the callback still
                        // runs and getResult throws.
                        answer.give(null, new AuthenticatorException(e));
                    } finally {
                        // The calling uid is restored and the service unbound whatever the
                        // outcome, so later binder calls in the test are not seen as the system's
                        // and the service can be destroyed once it has no other connections.
                        ShadowBinder.reset();
                        app.unbindService(this);
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                }
            }, Context.BIND_AUTO_CREATE);
            return answer;
        }
        // The callback is still posted, not run here, so it sees the error on a later turn of the
        // handler's looper.
        answer.give(null, new AuthenticatorException("no authenticator for " + accountType));
        return answer;
    }

    /** The account type in an authenticator's xml. */
    private static String declaredType(Context context, int xml) {
        // The first start tag is the xml's root element, which carries android:accountType; a
        // parse failure becomes an IllegalStateException, so an unreadable xml fails the test
        // instead of counting as no match.
        try (XmlResourceParser parser = context.getResources().getXml(xml)) {
            while (parser.next() != XmlResourceParser.START_TAG) {
            }
            return parser.getAttributeValue("http://schemas.android.com/apk/res/android", "accountType");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The future that the app's callback is handed, once the authenticator has answered. */
    private static final class Answer implements AccountManagerFuture<Bundle> {
        /**
         * Exactly one of result and error is set by each call to give; done marks that give has
         * run.
         */
        private final AccountManagerCallback<Bundle> callback;
        private final Handler handler;
        private Bundle result;
        private AuthenticatorException error;
        private boolean done;

        Answer(AccountManagerCallback<Bundle> callback, Handler handler) {
            this.callback = callback;
            // With no handler, the callback runs on the main looper, where AccountManager also
            // runs callbacks given without a handler.
            this.handler = handler != null ? handler : new Handler(Looper.getMainLooper());
        }

        /**
         * All three fields are set before the callback is posted, because the callback reads the
         * outcome back through getResult on this same object.
         */
        void give(Bundle result, AuthenticatorException error) {
            this.result = result;
            this.error = error;
            done = true;
            if (callback != null) {
                handler.post(() -> callback.run(this));
            }
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            // Cancelling is not supported, so the future always reports that it was not cancelled.
            return false;
        }

        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public boolean isDone() {
            return done;
        }

        @Override
        public Bundle getResult() throws AuthenticatorException {
            // Does not wait: it returns the stored outcome at once, throwing the authenticator's
            // error when one was given.
            if (error != null) {
                throw error;
            }
            return result;
        }

        @Override
        public Bundle getResult(long timeout, TimeUnit unit) throws AuthenticatorException {
            // The timeout is ignored, since the outcome is either already stored or not.
            return getResult();
        }
    }
}
