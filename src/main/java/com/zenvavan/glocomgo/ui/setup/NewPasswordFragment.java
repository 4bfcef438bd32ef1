/*
 * Lets the user choose a new password, checks it locally, and then sends it to the server together
 * with the stored current password. The views come from onCreateView, onViewCreated wires the
 * visibility toggle and the criteria icon, and onActivityCreated stores the hosting LoginActivity,
 * which the network path needs. A tap on Done runs validatePasswords, shows progress, replaces the
 * activity's shared pwConnection with a new connection, and sends an "auth" request from its
 * onConnected callback. On success the new password and the returned account fields are saved and
 * MainActivity starts; failures are shown as alerts.
 */
package com.zenvavan.glocomgo.ui.setup;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.pw.PwCommand;
import com.zenvavan.glocomgo.pw.PwCommandBody;
import com.zenvavan.glocomgo.pw.PwConnection;
import com.zenvavan.glocomgo.pw.model.LoginResponse;
import com.zenvavan.glocomgo.pw.model.Profile;
import com.zenvavan.glocomgo.ui.main.MainActivity;
import com.zenvavan.glocomgo.utils.AppUtils;
import com.zenvavan.glocomgo.utils.Logger;
import com.zenvavan.glocomgo.utils.keystore.CredentialStore;
import com.telcoswitch.callswitchcommunicator6.R;

import com.google.gson.JsonObject;

import java.net.SocketException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class NewPasswordFragment extends Fragment implements View.OnClickListener {

	public static final String TAG = NewPasswordFragment.class.getSimpleName();
	private EditText passwordInput;
	private EditText retypePasswordInput;
	private ImageView strengthInfoIcon;
	private Button visibilityToggle;

	/**
	 * Null until onActivityCreated; the network path reads and writes its pwConnection field, so a
	 * tap on Done assumes the fragment is attached.
	 */
	private LoginActivity loginActivity;

	/**
	 * Created lazily by showProgress and reused; onDestroyView clears it so a later view builds
	 * one from its own context.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Stays non-null after the user presses OK, because the button only dismisses the dialog;
	 * showPasswordCriteria relies on this to decide between building a dialog and rebuilding it.
	 */
	private AlertDialog criteriaDialog;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		visibilityToggle.setOnClickListener(this);
		// The info icon shows the criteria for whatever is typed, even an empty field, without
		// running the other checks.
		strengthInfoIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String password = passwordInput.getText().toString();
				ArrayList<Integer> failedCriteria = AppUtils.getPasswordProblems(password);
				showPasswordCriteria(failedCriteria);
			}
		});
	}
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.fragment_new_password, container, false);
		((TextView) v.findViewById(android.R.id.title)).setText(R.string.new_password);
		passwordInput = v.findViewById(R.id.fragment_new_password);
		retypePasswordInput = v.findViewById(R.id.fragment_retype_password);
		strengthInfoIcon = v.findViewById(R.id.pwd_strength_info);
		visibilityToggle = v.findViewById(R.id.fragment_new_password_visibility_toggle);

		// Done and the visibility toggle share this fragment's onClick, which tells them apart by
		// view id.
		v.findViewById(R.id.fragment_new_password_done).setOnClickListener(this);

		return v;
	}

	public void dismissProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	public void showProgress(String message) {
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(getContext(), R.style.MyDialogTheme);
		}
		// A dialog already on screen is dismissed before the new message is set, then shown again.
		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		progressDialog.setMessage(message);
		progressDialog.show();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		this.loginActivity = (LoginActivity) getActivity();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.fragment_new_password_done) {
			AppUtils.hideKeyboard(getContext());
			// Nothing is sent unless every local check passes; validatePasswords has already set
			// the error on the offending field.
			if (!validatePasswords())
				return;

			Context context = getContext();
			if (App.getInstance().isNetworkAvailable()) {
				showProgress(getString(R.string.changing_password));
				// This reads the stored password because the request must carry the current one; it
				// is replaced only after a successful reply.
				String oldPassword = CredentialStore.userEmailProvider.getPassword();
				final String newPassword = passwordInput.getText().toString();

				runWhenConnected(oldPassword, newPassword);

			} else {
				AppUtils.showAlertByResId(context, R.string.network_disconnected, R.string.check_network_connection);
			}
		}

		if (v.getId() == R.id.fragment_new_password_visibility_toggle) {
			// A null transformation means both fields currently show plain text; the two fields
			// are always switched together, and the button text changes to offer the opposite
			// action.
			if (passwordInput.getTransformationMethod() == null) {
				passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
				retypePasswordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
				visibilityToggle.setText(R.string.show_passwords);
			} else {
				passwordInput.setTransformationMethod(null);
				retypePasswordInput.setTransformationMethod(null);
				visibilityToggle.setText(R.string.hide_passwords);
			}
			// Puts the cursor back at the end of each field after the display mode changes.
			passwordInput.setSelection(passwordInput.getText().length());
			retypePasswordInput.setSelection(retypePasswordInput.getText().length());
		}
	}

	/**
	 * Creates a new connection from the profile's server address and stores it on the activity
	 * before connecting. changePassword reads the connection back from that field, so the field
	 * must still hold this connection when onConnected fires.
	 */
	private void connectAndChangePassword(final String oldPassword, final String newPassword) {
		loginActivity.pwConnection = new PwConnection(App.getInstance().profile.getServerAddress(), 10009, new PwConnection.PwConnectionListener() {

			@Override
			public void onConnected() {
				Logger.d(TAG, "onPwConnected");
				changePassword(oldPassword, newPassword);

			}

			@Override
			public void onConnectFailed(boolean manualDisconnect, Throwable e) {
				Logger.w(TAG, "onPwDisconnected manualDisconnect=" + manualDisconnect + " " + e);
				// Returns before touching dialogs or resources once the fragment is detached.
				if (!isAdded()) {
					return;
				}
				dismissProgress();
				// DisconnectedException and SocketException only close the progress dialog; any
				// other failure also shows its message.
				if (!(e instanceof PwConnection.DisconnectedException) && !(e instanceof SocketException)) {
					AppUtils.showAlertDialog(getContext(), getResources().getString(R.string.error), e.getMessage());
				}
			}

			@Override
			public void onError(Throwable e) {
				Logger.w(TAG, "onPwConnectionError error=" + e);

				dismissProgress();
				if (!isAdded()) {
					return;
				}
				if (!(e instanceof PwConnection.DisconnectedException) && !(e instanceof SocketException)) {
					AppUtils.showAlertDialog(getContext(), getResources().getString(R.string.error), e.getMessage());
					// Only errors that were shown to the user set the manual-disconnect flag on
					// the shared connection.
					if (loginActivity != null && loginActivity.pwConnection != null) {
						loginActivity.pwConnection.setManualDisconnect();
					}
				}
			}

			@Override
			public void onInitResponse(List<JsonObject> list) {
			}
		}, new PwConnection.MessageHandler() {
			@Override
			public void onMessage(Object message) {
			}
		}, new Handler());
		loginActivity.pwConnection.connect();
	}

	/**
	 * Turns one problem id from AppUtils.getPasswordProblems into text: 1 minimum length with 8 as
	 * the format argument, 2 uppercase, 3 lowercase, 4 digit, 5 special character, 6 allowed
	 * characters. Any other id yields an empty string, which would add a blank line to the error
	 * built in validatePasswords.
	 */
	private String getPasswordErrorMessage(int errorId) {
		String errorMessage = "";
		switch (errorId) {
			case 1:
				errorMessage = getString(R.string.password_strength_error_min_chars, 8);
				break;
			case 2:
				errorMessage = getString(R.string.password_strength_error_uppercase);
				break;
			case 3:
				errorMessage = getString(R.string.password_strength_error_lowercase);
				break;
			case 4:
				errorMessage = getString(R.string.password_strength_error_digit);
				break;
			case 5:
				errorMessage = getString(R.string.password_strength_error_special_char);
				break;
			case 6:
				errorMessage = getString(R.string.password_strength_error_allowed_chars);
				break;
		}
		return errorMessage;
	}

	/**
	 * Builds a fresh criteria view on each call and marks each of the six rows on its own. A row
	 * whose id is in the list turns red with a close icon, and every other row gets the normal
	 * color and a check, so the order of the list does not matter.
	 */
	private void showPasswordCriteria(ArrayList<Integer> passwordProblems) {
		LinearLayout criteriasContent = (LinearLayout)getLayoutInflater().inflate(R.layout.view_password_strength_criterias, null);

		int failColor = ContextCompat.getColor(getContext(), R.color.red);
		int goodColor = ContextCompat.getColor(getContext(), R.color.grey_black_1000);

		TextView minChars = criteriasContent.findViewById(R.id.tv_min_chars);
		ImageView minCharsIcon = criteriasContent.findViewById(R.id.ci_min_chars);
		if(passwordProblems.contains(1)){
			minChars.setTextColor(failColor);
			minCharsIcon.setImageResource(R.drawable.ic_close_red_24dp);
		} else{
			minChars.setTextColor(goodColor);
			minCharsIcon.setImageResource(R.drawable.ic_check_black_24dp);
		}

		TextView lowercase = criteriasContent.findViewById(R.id.tv_lowercase);
		ImageView lowercaseIcon = criteriasContent.findViewById(R.id.ci_lowercase);
		if(passwordProblems.contains(3)){
			lowercase.setTextColor(failColor);
			lowercaseIcon.setImageResource(R.drawable.ic_close_red_24dp);
		} else {
			lowercase.setTextColor(goodColor);
			lowercaseIcon.setImageResource(R.drawable.ic_check_black_24dp);
		}

		TextView uppercase = criteriasContent.findViewById(R.id.tv_uppercase);
		ImageView uppercaseIcon = criteriasContent.findViewById(R.id.ci_uppercase);
		if(passwordProblems.contains(2)) {
			uppercase.setTextColor(failColor);
			uppercaseIcon.setImageResource(R.drawable.ic_close_red_24dp);
		}else {
			uppercase.setTextColor(goodColor);
			uppercaseIcon.setImageResource(R.drawable.ic_check_black_24dp);
		}

		TextView digit = criteriasContent.findViewById(R.id.tv_digit);
		ImageView digitIcon = criteriasContent.findViewById(R.id.ci_digit);
		if(passwordProblems.contains(4)) {
			digit.setTextColor(failColor);
			digitIcon.setImageResource(R.drawable.ic_close_red_24dp);
		}else {
			digit.setTextColor(goodColor);
			digitIcon.setImageResource(R.drawable.ic_check_black_24dp);
		}

		TextView specialChar = criteriasContent.findViewById(R.id.tv_special);
		ImageView specialCharIcon = criteriasContent.findViewById(R.id.ci_special);
		if(passwordProblems.contains(5)) {
			specialChar.setTextColor(failColor);
			specialCharIcon.setImageResource(R.drawable.ic_close_red_24dp);

		}else {
			specialChar.setTextColor(goodColor);
			specialCharIcon.setImageResource(R.drawable.ic_check_black_24dp);
		}

		TextView allowdChars = criteriasContent.findViewById(R.id.tv_allowed);
		ImageView allowedCharsIcon = criteriasContent.findViewById(R.id.ci_allowed);

		if(passwordProblems.contains(6)) {
			allowedCharsIcon.setImageResource(R.drawable.ic_close_red_24dp);
			allowdChars.setTextColor(failColor);
		}else {
			allowdChars.setTextColor(goodColor);
			allowedCharsIcon.setImageResource(R.drawable.ic_check_black_24dp);
		}

		// The first call builds and shows the dialog; later calls dismiss it and build a new one
		// with the current criteria.
		if(criteriaDialog == null) {

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialog);
			builder.setTitle(R.string.password_criteria_info);
			builder.setView(criteriasContent);
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			criteriaDialog = builder.show();
		}else {
			criteriaDialog.dismiss();
			criteriaDialog = null;
			// The recursion goes only one level deep, because criteriaDialog is null at this point
			// and the inner call takes the building branch.
			showPasswordCriteria(passwordProblems);
		}
	}

	/**
	 * Sends a typed "auth" request with the stored email, the old and new passwords, and client
	 * fields; the reply is parsed as a LoginResponse. It must run after connectAndChangePassword
	 * has set loginActivity.pwConnection.
	 */
	private void changePassword(final String oldPassword, final String newPassword) {

		PwCommandBody request = new PwCommandBody("auth");
		String email = CredentialStore.userEmailProvider.getEmail();
		request.getAction().addProperty("email", email);
		request.getAction().addProperty("password", oldPassword);
		request.getAction().addProperty("new_password", newPassword);
		request.getAction().addProperty("client_type", "glocom_android");
		request.getAction().addProperty("client_name", AppUtils.getAppVersionLabel());
		request.getAction().addProperty("client_build_number", 240);
		request.getAction().addProperty("skip_init", 1);
		request.getAction().addProperty("internal_version", "7");
		request.getAction().addProperty("edition", 8);
		PwCommand<LoginResponse> call = loginActivity.pwConnection.createTypedRequest(request, LoginResponse.class);

		call.send(new PwCommand.PwCommandCallback<LoginResponse>() {
			@Override
			public void onCompleted(LoginResponse response) {
				Logger.d(TAG, "ACTION_AUTH call.enqueue onCompleted: " + response);
				dismissProgress();
				if (response.isSuccessful()) {
					// The new password is stored only after the server accepts the change, before
					// the account fields are copied.
					CredentialStore.userEmailProvider.setPassword(newPassword);

					Profile profile = App.getInstance().profile;
					profile.setUserId(response.getChatUserId());
					profile.setExtension(response.getExtension());
					profile.setSecret(response.getSecret());
					profile.setPbxVersion(response.getPbxwareVersion());
					profile.setProtocolVersion(String.valueOf(response.getProtocolVersion()));
					profile.setTenantCode(response.getTenantCode());
					profile.setPasswordProxyAuthVersion("7");

					profile.setCompleted(true);
					profile.setLoggedOut(false);
					// The profile is saved before the isAdded check, so a successful change is
					// kept even if the fragment is already gone.
					profile.saveToPreferences();

					if (!isAdded()) {
						return;
					}
					Intent mainActivityIntent = new Intent(getActivity(), MainActivity.class);
					startActivity(mainActivityIntent);
					// Finishing the host means Back from MainActivity does not return to this
					// screen.
					getActivity().finish();

				} else {
					if (!isAdded()) {
						return;
					}
					// edition not allowed for this user
					if (response.getErrorCode() == 102) {
						AlertDialog.Builder alert = new AlertDialog.Builder(getActivity(), R.style.AlertDialog);
						alert.setTitle(R.string.android_edition_not_allowed);
						alert.setMessage(response.getErrorMessage());
						alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Closes the current login stack and opens a new LoginActivity
								// once the user acknowledges the alert.
								getActivity().finish();
								startActivity(new Intent(getActivity(), LoginActivity.class));

							}
						});
						alert.show();

					} else {
						AppUtils.showAlertDialog(getContext(), getString(R.string.error), response.getErrorMessage());
					}
				}
			}

			@Override
			public void onError(Throwable t) {
				Logger.d(TAG, "ACTION_AUTH call.enqueue onError " + t);
				dismissProgress();
				if (!isAdded()) {
					return;
				}
				AppUtils.showAlertDialog(getContext(), getString(R.string.error), t.getMessage());
			}
		});
	}

	/**
	 * When a connection already exists, the new one is created only from the old one's disconnect
	 * callback, so the shared field is not replaced while the old connection is still closing.
	 */
	private void runWhenConnected(final String oldPassword, final String newPassword) {
		if (loginActivity.pwConnection != null) {
			loginActivity.pwConnection.disconnect(new PwConnection.DisconnectCallback() {
				@Override
				public void onDisconnected() {
					connectAndChangePassword(oldPassword, newPassword);
				}
			});
		} else {
			connectAndChangePassword(oldPassword, newPassword);
		}
	}

	/**
	 * Checks run in a fixed order and stop at the first failure, which puts an error on a single
	 * field. For example, new "Abc" with retype "Abd" fails at the mismatch check, so strength is
	 * never tested. A matching but weak password gets a combined message plus the criteria dialog.
	 */
	private boolean validatePasswords() {

		String newPassword = passwordInput.getText().toString();
		String retypePassword = retypePasswordInput.getText().toString();
		if (newPassword.isEmpty()) {
			passwordInput.setError(getString(R.string.label_field_neccessary));
			return false;
		}

		if (retypePassword.isEmpty()) {
			retypePasswordInput.setError(getString(R.string.label_field_neccessary));
			return false;
		}

		// check if new password is not same as current password
		if (newPassword.equals(CredentialStore.userEmailProvider.getPassword())) {
			passwordInput.setError(getString(R.string.password_cant_be_same_as_old));
			return false;
		}

		if (!newPassword.equals(retypePassword)) {
			retypePasswordInput.setError(getString(R.string.password_missmatch));
			return false;
		}

		// check password strength
		ArrayList<Integer> passwordProblems = AppUtils.getPasswordProblems(newPassword);
		if (!passwordProblems.isEmpty()) {
			String errorMessage = getString(R.string.password_not_strong_enough);
			Iterator<Integer> iterator = passwordProblems.iterator();
			while (iterator.hasNext()) {
				// Each failed criterion adds one line; for example ids 1 and 4 produce the
				// heading, then the minimum-length line, then the digit line.
				errorMessage += "\n" + getPasswordErrorMessage(iterator.next());
			}
			passwordInput.setError(errorMessage);

			// show criteria dialog
			showPasswordCriteria(passwordProblems);
			return false;
		}

		return true;
	}

	@Override
	public void onDestroyView() {
		// The dialog is dismissed only when the hosting activity is present and not finishing.
		dismissProgress();
		progressDialog = null;
		// The criteria dialog is dismissed only while an activity is attached and not finishing.
		Dialog dialog = criteriaDialog;
		if (dialog != null) {
			Activity activity = getActivity();
			if (activity != null && !activity.isFinishing()) {
				criteriaDialog.dismiss();
			}
		}
		super.onDestroyView();
	}
}
