/*
 * Shows a dialog that offers to send a password reset link to the stored user email. A tap on the
 * button shows a progress dialog. If the server address is still empty, a DNS resolution event is
 * posted and the request waits for a DnsResolutionDone event. Otherwise the email is posted as a
 * form to the recovery URL built from the server address. EventBus delivery works only between
 * onResume and onPause. A response of 200 shows a confirmation, any other code shows an error
 * chosen by that code, and the fragment then closes.
 */
package com.zenvavan.glocomgo.ui.settings;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.network.ApiProvider;
import com.zenvavan.glocomgo.pw.model.Profile;
import com.zenvavan.glocomgo.pw.model.PwEvents;
import com.zenvavan.glocomgo.utils.Logger;
import com.zenvavan.glocomgo.utils.keystore.CredentialStore;
import com.telcoswitch.callswitchcommunicator6.R;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PasswordResetFragment extends DialogFragment implements View.OnClickListener {

	public static final String TAG = PasswordResetFragment.class.getSimpleName();

	private TextView messageView;
	private TextView resetButton;
	/**
	 * Loaded in onActivityCreated and sent as the "email" form field; onClick reads a separate
	 * local copy for the DNS event.
	 */
	private String email;
	/**
	 * Holds the latest progress dialog from showProgressDialog, which is closed again by
	 * dismissProgressDialog.
	 */
	private ProgressDialog progressDialog;

	private void dismissProgressDialog() {
		// The null check covers a call before any progress dialog exists; only a dialog that is
		// showing is cancelled.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.cancel();
		}
	}

	/**
	 * Re-reads the server address from the profile, so after a successful DNS resolution it uses
	 * the newly known address.
	 */
	private void sendResetRequest() {
		Logger.debug(TAG, "sendResetRequest");

		String serverAddress = App.getInstance().profile.getServerAddress();

		Map<String, String> fields = new HashMap<String, String>();
		fields.put("email", email);

		// enqueue runs the request asynchronously; Retrofit on Android delivers these callbacks on
		// the main thread.
		ApiProvider.getUploadApi()
				.postFormUrlEncoded(Profile.buildPasswordRecoveryUrl(serverAddress), fields)
				.enqueue(new Callback<com.google.gson.JsonObject>() {
					@Override
					public void onResponse(Call<com.google.gson.JsonObject> call, Response<com.google.gson.JsonObject> response) {

						Logger.debug(TAG, "requestPasswordRest onResponse " + response.body());

						// The progress dialog is closed before the isAdded check so that it does
						// not stay on screen when the fragment is gone.
						dismissProgressDialog();
						// An answer after the dialog has gone (the screen turned) has no screen
						// left to show it on.
						if (!isAdded()) {
							return;
						}
						int responseCode = response.code();

						Logger.info(TAG, "responseCode: " + responseCode);

						// Only exactly 200 counts as success; a 201 or 204 would go to the error
						// dialog with its default message.
						if (responseCode == 200) {
							showLinkSentDialog();
						} else {
							showServerErrorDialog(responseCode);
						}
						// Any exception here is ignored so the dismiss below still runs.
						try {
							response.raw().body().close();
						} catch (Exception e) {
						}

						// dismissAllowingStateLoss avoids an exception if the response arrives
						// after the activity's state was saved.
						dismissAllowingStateLoss();
					}

					@Override
					public void onFailure(Call<com.google.gson.JsonObject> call, Throwable throwable) {
						Logger.debug(TAG, "requestPasswordRest onFailure " + throwable);
						dismissProgressDialog();
						if (!isAdded()) {
							return;
						}
						// Network failures show the throwable's own message, and this path does
						// not call dismiss().
						showErrorMessageDialog(throwable.getMessage());
					}
				});
	}

	private void showServerErrorDialog(int errorCode) {
		Logger.debug(TAG, "showErrorMessage errorCode=" + errorCode);
		// Any code without a case below keeps this default message; for example 404 and 500 both
		// show "not found".
		int messageId = R.string.dialog_message_password_reset_not_found;

		switch (errorCode) {
		case 409:
			messageId = R.string.dialog_message_password_reset_conflict;
			break;
		case 501:
			messageId = R.string.dialog_message_password_reset_multitenant;
			break;
		case 503:
			messageId = R.string.dialog_message_password_reset_limit_exceeded;
			break;
		}

		// The dialog cannot be cancelled, so it closes only through OK, whose null listener just
		// closes it.
		AlertDialog.Builder b = new AlertDialog.Builder(getActivity(), R.style.AlertDialog);
		b.setTitle(R.string.dialog_title_password_reset_error);
		b.setCancelable(false);
		b.setMessage(messageId);
		b.setNeutralButton(R.string.dialog_button_ok, null);
		b.show();
	}

	private void showErrorMessageDialog(String errorMessage) {
		Logger.debug(TAG, "showErrorMessage errorMessage=" + errorMessage);

		AlertDialog.Builder b = new AlertDialog.Builder(getActivity(), R.style.AlertDialog);
		b.setTitle(R.string.dialog_title_password_reset_error);
		b.setCancelable(false);
		// The message comes from the throwable and may be null.
		b.setMessage(errorMessage);
		b.setNeutralButton(R.string.dialog_button_ok, null);
		b.show();
	}

	private void showLinkSentDialog() {
		Logger.debug(TAG, "showLinkSentMessage");

		AlertDialog.Builder b = new AlertDialog.Builder(getActivity(), R.style.AlertDialog);
		b.setTitle(R.string.dialog_title_password_reset_link_sent);
		b.setCancelable(false);
		b.setMessage(R.string.dialog_message_password_reset_link_sent);
		b.setNeutralButton(R.string.dialog_button_ok, null);
		b.show();
	}

	private void showProgressDialog() {
		// Creates a new dialog on every call, replacing the previous reference.
		progressDialog = new ProgressDialog(getActivity(), R.style.MyDialogTheme);

		progressDialog.setCancelable(false);
		progressDialog.setMessage(getString(R.string.dialog_message_requesting_reset_link));
		progressDialog.show();
	}

	@Override
	public void onPause() {
		super.onPause();
		Logger.info(TAG, "onPause called");
		// Matches the register in onResume, so while the fragment is paused onEvent gets no
		// DnsResolutionDone events.
		EventBus.getDefault().unregister(PasswordResetFragment.this);
	}

	@Override
	public void onResume() {
		super.onResume();
		Logger.info(TAG, "onResume called");
		EventBus.getDefault().register(PasswordResetFragment.this);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Logger.info(TAG, "onActivityCreated savedInstanceState is null:" + (savedInstanceState == null));

		getDialog().setTitle(R.string.dialog_title_password_reset);

		email = CredentialStore.UserEmailProvider.getEmail();
		// The email is put into an HTML-formatted string resource and rendered as styled text.
		messageView.setText(Html.fromHtml(getString(R.string.label_reset_password_message, email)));
		resetButton.setOnClickListener(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 1: dialog without a title bar
		setStyle(1, R.style.ResetPasswordAlertDialog);
	}

	@Override
	public void onClick(View view) {
		// Only the reset button has a case; clicks on any other view are ignored.
		switch (view.getId()) {
		case R.id.fragment_password_reset_btn:

			String email = CredentialStore.UserEmailProvider.getEmail();

			String serverAddress = App.getInstance().profile.getServerAddress();

			showProgressDialog();
			// An empty address means the server is not known yet. Resolution is requested with the
			// email, and the answer arrives in onEvent, which then sends the request.
			if (serverAddress.isEmpty()) {
				EventBus.getDefault().post(new PwEvents.ResolveDnsEvent(email));
			} else {
				sendResetRequest();
			}
			break;
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(PwEvents.DnsResolutionDone event) {
		Logger.debug(TAG, "onEvent " + event);
		dismissProgressDialog();

		// On failure the fragment closes without showing any message.
		if (event.success) {
			sendResetRequest();
		} else {
			dismiss();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The message view and button are cached here for onActivityCreated to fill in and wire
		// up.
		View root = inflater.inflate(R.layout.fragment_password_reset, container, false);
		Logger.info(TAG, "onCreateView called");
		messageView = root.findViewById(R.id.fragment_password_reset_message);
		resetButton = root.findViewById(R.id.fragment_password_reset_btn);

		return root;
	}

}
