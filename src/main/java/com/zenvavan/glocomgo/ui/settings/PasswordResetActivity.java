/*
 * Shows the password reset form as a PasswordResetFragment dialog on top of its layout, and
 * otherwise only logs its lifecycle callbacks and the extras it was launched with.
 */
package com.zenvavan.glocomgo.ui.settings;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.zenvavan.glocomgo.utils.Logger;
import com.telcoswitch.callswitchcommunicator6.R;

public class PasswordResetActivity extends FragmentActivity {
    private static String TAG = PasswordResetActivity.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logInfo(TAG, "onCreate called");

        setContentView(R.layout.activity_password_reset);
        // The reset form, shown as the dialog it is on the login screen.
        if (savedInstanceState == null) {
            new PasswordResetFragment().show(getSupportFragmentManager(), PasswordResetFragment.TAG);
        }

        // Extras are only logged; a launch without extras logs "null".
        Bundle extrss = getIntent().getExtras();
        Logger.logInfo(TAG, "extras: "+extrss);
    }

    /**
     * This override and onSaveInstanceState only call super, so the restored dialog comes from the
     * fragment manager.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The remaining callbacks call super and add one log line each.
        Logger.logInfo(TAG, "onPause called");
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.logInfo(TAG, "onResume called");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger.logInfo(TAG, "onStart called");
    }

    @Override
    public void onStop() {
        super.onStop();
        Logger.logInfo(TAG, "onStop called");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.logInfo(TAG, "onDestroy called");
    }
}
