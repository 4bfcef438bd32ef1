/*
 * Shows a lock screen and opens the system biometric prompt as soon as the activity is created,
 * with device PIN, pattern or password accepted as well. On success it sets the shared
 * App.wasInBackground flag and closes, and onStart closes the screen the same way whenever that
 * flag is already set. Errors meaning no biometrics, no hardware or no device credential show a
 * message and log the user out two seconds later. Other errors only show a message, and the unlock
 * view starts the prompt again. Pressing back twice within three seconds ends the whole app.
 */
package com.zenvavan.glocomgo;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import com.zenvavan.glocomgo.utils.Logger;
import com.telcoswitch.callswitchcommunicator6.R;

import java.util.concurrent.Executor;

final public class BiometricAuthenticationActivity extends AppCompatActivity {

    private final String tag = BiometricAuthenticationActivity.class.getSimpleName();
    private BiometricPrompt.PromptInfo promptInfo;
    private BiometricPrompt biometricPrompt;

    private Executor executor;
    /**
     * True only between a first back press and the delayed reset three seconds later.
     */
    private boolean exitPending;
    private Handler mainThreadHandler;

    private View authenticateWithBiometricView;
    private View logOutView;

    private void onUnlockClicked(View view) {
        startBiometricAuth();
    }

    private void onLogOutClicked(View view) {
        App.getInstance().logoutAsync(this);
    }


    private void startBiometricAuth() {
        biometricPrompt.authenticate(promptInfo);
    }

    @Override
    public void onBackPressed() {
        // Example: a press at 0 s shows the toast and sets the flag; a second press at 2 s exits,
        // but a press at 4 s finds the flag reset and shows the toast again.
        if (exitPending) {
            exitApp();
        } else {
            exitPending = true;
            Toast.makeText(this, getString(R.string.app_close_confirmation), Toast.LENGTH_SHORT).show();
            mainThreadHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    exitPending = false;
                }
            }, 3000);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_biometric_authentication);
        TextView biometricAuthenticationTitleTextView = findViewById(R.id.biometricAuthenticationTitleTextView);
        biometricAuthenticationTitleTextView.setText(String.format(getString(R.string.biometric_locked), getString(R.string.app_name)));
        mainThreadHandler = new Handler(Looper.getMainLooper());
        // The main executor delivers prompt callbacks on the main thread, so they can show toasts
        // and post to mainThreadHandler directly.
        executor = ContextCompat.getMainExecutor(this);
        biometricPrompt = new BiometricPrompt(BiometricAuthenticationActivity.this,
                executor, new BiometricAuthCallback());
        BiometricPrompt.PromptInfo.Builder promptInfoBuilder = new BiometricPrompt.PromptInfo.Builder();
        promptInfoBuilder.setTitle(this.getString(R.string.biometric_unlock));
        promptInfoBuilder.setSubtitle(this.getString(R.string.biometric_prompt_subtitle));

        promptInfoBuilder.setConfirmationRequired(false);
        // Allowing the device credential is why no negative button text is set; the prompt builder
        // requires one or the other.
        promptInfoBuilder.setDeviceCredentialAllowed(true);

        promptInfo = promptInfoBuilder.build();


        authenticateWithBiometricView = findViewById(R.id.biometricAuthenticationUnlockWithBiometricsView);
        logOutView = findViewById(R.id.biometricAuthenticationLogOutTextView);

        authenticateWithBiometricView.setOnClickListener(this::onUnlockClicked);
        logOutView.setOnClickListener(this::onLogOutClicked);

        // The prompt opens immediately, so the user does not have to tap the unlock view the first
        // time.
        startBiometricAuth();
    }


    @Override
    protected void onStart() {
        super.onStart();
        // The flag is set on successful authentication; if it is already true when the screen
        // becomes visible, the screen closes without waiting for a new result.
        if (App.getInstance().wasInBackground) {
            finish();
        }
    }

    private void exitApp() {
        // finishAffinity closes this task's activities before System.exit ends the process.
        finishAffinity();
        System.exit(0);
    }

    private final class BiometricAuthCallback extends BiometricPrompt.AuthenticationCallback {

        @Override
        public void onAuthenticationError(int errorCode, CharSequence errString) {
            super.onAuthenticationError(errorCode, errString);
            biometricPrompt.cancelAuthentication();
            Logger.log(tag, "Biometric auth failed with errCode " + errorCode);
            // Only these three codes lead to logout, since each says authentication cannot happen
            // on this device; every other code, such as a cancel, just shows the failure message.
            switch (errorCode) {
                case BiometricPrompt.ERROR_NO_BIOMETRICS:
                case BiometricPrompt.ERROR_HW_NOT_PRESENT:
                case BiometricPrompt.ERROR_NO_DEVICE_CREDENTIAL: {
                    showAuthError(true);
                    break;
                }
                default:
                    showAuthError(false);
            }
        }

        @Override
        public void onAuthenticationFailed() {
            // A rejected attempt does nothing beyond the superclass call, and the prompt stays
            // open for another try.
            super.onAuthenticationFailed();
        }

        @Override
        public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
            super.onAuthenticationSucceeded(result);
            Logger.log(tag, "Biometric auth successful");
            // Set before finish so that onStart, the next time this screen starts, closes it
            // straight away.
            App.getInstance().wasInBackground = true;
            finish();
        }

        private void showAuthError(boolean logOut) {
            if (logOut) {
                Toast.makeText(BiometricAuthenticationActivity.this, R.string.biometric_auth_not_available, Toast.LENGTH_SHORT).show();
                // The two-second delay lets the toast appear before logout starts.
                mainThreadHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        App.getInstance().logoutAsync(BiometricAuthenticationActivity.this);
                    }
                }, 2000);
            } else {
                Toast.makeText(BiometricAuthenticationActivity.this, R.string.biometric_auth_failed, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
