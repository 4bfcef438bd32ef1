/*
 * Takes a tel: intent, extracts the number and hands it to OngoingCallActivity, first waiting for
 * a connection when needed. onStart parses the number and calls handleIntent. handleIntent rejects
 * the request when there is no network or the user is logged out, and calls at once when both SIP
 * and PW are connected. Otherwise it shows a non-cancelable progress dialog and starts PwService.
 * While waiting, each connectionStatus update re-runs checkConnectionAndCall until one of its
 * conditions holds, and leaving the screen before then drops the call.
 */
package com.zenvavan.glocomgo.ui.phone.call;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.pw.PwService;
import com.zenvavan.glocomgo.utils.Logger;
import com.telcoswitch.callswitchcommunicator6.R;

import java.util.Observable;
import java.util.Observer;

/**
 * Handles external "tel:" intents:
 * starts the call right away when connected (handleIntent),
 * otherwise shows progress while connecting
 * and starts the call once the connection is ready.
 */

public class ExternalCallIntentHandlerActivity extends AppCompatActivity implements Observer {

    private SharedPreferences preferences;
    private ProgressDialog progressDialog;
    private String phoneNumber;
    /**
     * Set once a call has been started, after which status updates only finish the activity;
     * onStart resets it.
     */
    private boolean callLaunched = false;
    /**
     * Every branch needs PW connected, plus one of these: callback-always mode with a non-empty
     * profile number, mobile data with sipOverMobile (default true), or SIP connected too. When
     * none holds, nothing happens and the next update tries again; synchronized serializes updates
     * arriving on different threads.
     */
    private synchronized void checkConnectionAndCall() {
        boolean useCallback = preferences.getBoolean("useCallbackAlways", false);

        boolean sipOverMobile = preferences.getBoolean("sipOverMobile", true);

        if (App.getInstance().connectionStatus.isPwConnected() && useCallback && !App.getInstance().profile.getPhoneNumber().isEmpty()) startOngoingCall(phoneNumber);
        else if (App.getInstance().isOnMobileData() && sipOverMobile && App.getInstance().connectionStatus.isPwConnected()) startOngoingCall(phoneNumber);
        else if (App.getInstance().connectionStatus.isSipConnected() && App.getInstance().connectionStatus.isPwConnected()) startOngoingCall(phoneNumber);
    }

    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Handle required operations before call
     *
     * @param phoneNumber phoneNumber to dial
     */
    private void handleIntent(String phoneNumber) {
        Logger.log("ExternalCallIntentHandlerActivity", "[handleIntent]");
        if (!App.getInstance().isNetworkAvailable()) {
            Toast.makeText(this, R.string.cant_make_call_without_network, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        if (App.getInstance().profile.isLoggedOut()) {
            Toast.makeText(this, R.string.cant_make_call_when_logged_out, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        boolean sipConnected = App.getInstance().connectionStatus.isSipConnected();
        boolean pwConnected = App.getInstance().connectionStatus.isPwConnected();
        Logger.info("ExternalCallIntentHandlerActivity", "sipConnected: " + sipConnected);
        Logger.info("ExternalCallIntentHandlerActivity", "pwConnected: " + pwConnected);

        // Clears the appQuit flag before any call or connection attempt.
        App.getInstance().preferences.edit().putBoolean("appQuit", false).apply();

        if (pwConnected && sipConnected) {
            startOngoingCall(phoneNumber);
            finish();
        } else {
            // Not connected yet: the call now waits for update() from connectionStatus, which
            // onStart registered this activity with.
            showProgress();
            PwService.moveToStartedState(this);
        }
    }
    private void startOngoingCall(String phoneNumber) {
        // Stops observing first so later status changes cannot launch a second call.
        App.getInstance().connectionStatus.deleteObserver(this);
        dismissProgress();
        callLaunched = true;
        startActivity(OngoingCallActivity.createMakeCallIntent(this, phoneNumber, "", false));
        finish();
    }

    /**
     * Start progress on pwService connecting to sip server
     */
    private void showProgress() {
        // The dialog is built even when the activity is finishing, but shown only when it is not.
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.connecting_to_server));

        if (isFinishing()) {
            return;
        }

        progressDialog.show();
    }

    /**
     * Parses the number and observes status, but the call is started only from onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.log("ExternalCallIntentHandlerActivity", "[onCreate]");

        App.getInstance().connectionStatus.addObserver(this);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        Intent intent = getIntent();
        Uri uri = intent.getData();
        if (uri != null) {
            String scheme = uri.getScheme();
            if ("tel".equals(scheme)) {
                phoneNumber = PhoneNumberUtils.getNumberFromIntent(intent, this);
                if (phoneNumber != null) {
                    Logger.info("ExternalCallIntentHandlerActivity", "number: " + phoneNumber);
                } else {
                    Toast.makeText(this, R.string.couldnt_extract_number, Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        App.getInstance().connectionStatus.deleteObserver(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        callLaunched = false;
        // Observable ignores an observer that is already registered, so repeating the onCreate
        // registration here adds no duplicate.
        App.getInstance().connectionStatus.addObserver(this);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        Intent intent = getIntent();
        Uri uri = intent.getData();
        if (uri != null) {
            String scheme = uri.getScheme();
            if ("tel".equals(scheme)) {
                phoneNumber = PhoneNumberUtils.getNumberFromIntent(intent, this);
                if (!TextUtils.isEmpty(phoneNumber)) {
                    Logger.info("ExternalCallIntentHandlerActivity", "number: " + phoneNumber);
                    handleIntent(phoneNumber);
                } else {
                    Toast.makeText(this, R.string.couldnt_extract_number, Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        App.getInstance().connectionStatus.deleteObserver(this);
        // Leaving the screen before the call starts dismisses the dialog and finishes, so the
        // pending call is dropped.
        if (!isFinishing()) {
            dismissProgress();
            finish();
        }
    }
    @Override
    public void update(Observable o, Object arg) {
        Logger.log("ExternalCallIntentHandlerActivity", "update from " + o.getClass().getSimpleName());
        // After launch, updates only close the screen; before launch, each update checks the
        // connection again.
        if (callLaunched) finish();
        else checkConnectionAndCall();
    }
}
