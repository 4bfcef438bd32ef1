/*
 * Hosts the login screen by placing a LoginFragment in the content container, and holds the shared
 * pwConnection field that its fragments assign and use for server requests. The activity tears
 * that connection down when it stops or is destroyed. Each stop also schedules a check 5000 ms
 * later that finishes the activity if the app has not come back to the foreground by then.
 */
package com.zenvavan.glocomgo.ui.setup;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.pw.PwConnection;
import com.zenvavan.glocomgo.utils.Logger;
import com.telcoswitch.callswitchcommunicator6.R;

public class LoginActivity extends AppCompatActivity {

	public static final String TAG = LoginActivity.class.getSimpleName();
	/**
	 * Set by fragments such as NewPasswordFragment before they send requests; may be null, so
	 * every use here checks for null first.
	 */
	public PwConnection pwConnection;
	private TimeoutHandler timeoutHandler = new TimeoutHandler();

	@Override
	protected void attachBaseContext(Context newBase) {
		// Wrapping the base context with ViewPump routes this activity's view inflation through
		// ViewPump before any layout is set.
		super.attachBaseContext(io.github.inflationx.viewpump.ViewPumpContextWrapper.wrap(newBase));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		FragmentManager fragmentManager = getSupportFragmentManager();

		FragmentTransaction transaction = fragmentManager.beginTransaction();
		Fragment f = new LoginFragment();
		// The replace runs even when savedInstanceState is non-null, so a recreated activity swaps
		// in a fresh LoginFragment.
		transaction.replace(R.id.activity_login_content, f);
		transaction.commit();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Disconnects only a connection whose socket is still up; the field is cleared either way
		// so no fragment reuses it.
		if (pwConnection != null && pwConnection.isSocketConnected()) {
			pwConnection.disconnect(new PwConnection.DisconnectCallback() {
				@Override
				public void onDisconnected() {
				}
			});
		}

		pwConnection = null;
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Message 0 fires after 5000 ms; if the user returns within that time, handleMessage sees
		// inForeground set and leaves the activity alone.
		Message message = timeoutHandler.obtainMessage(0);
		timeoutHandler.sendMessageDelayed(message, 5000);
		// Unlike onDestroy, this disconnects any non-null connection without checking the socket
		// state.
		if (pwConnection != null) {
			pwConnection.disconnect(new PwConnection.DisconnectCallback() {
				@Override
				public void onDisconnected() {
				}
			});
		}
	}

	private class TimeoutHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			if (!App.getInstance().inForeground) { // if we still in background, close app
				Logger.d(TAG, "handleMessage: app not it foreground so finish");
				finish();
			}
		}
	}
}
