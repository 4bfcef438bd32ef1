/*
 * Runs the login screen. It reads an email, password and optional server address, checks them,
 * stores the credentials, opens a server connection and then sends an "auth" request. On first use
 * it generates a key pair before going on. With an empty server address it looks up an SRV record
 * for the email domain on a background executor and posts the answer back through a Handler made
 * on the calling thread. The connection sits in the host LoginActivity's pwConnection field:
 * ensurePwConnected closes any old one before connectPwService makes a new one, whose onConnected
 * calls login.
 */
package com.zenvavan.glocomgo.ui.setup;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.pw.PwCommand;
import com.zenvavan.glocomgo.pw.PwCommandBody;
import com.zenvavan.glocomgo.pw.PwConnection;
import com.zenvavan.glocomgo.pw.PwService;
import com.zenvavan.glocomgo.pw.model.LoginResponse;
import com.zenvavan.glocomgo.pw.model.Profile;
import com.zenvavan.glocomgo.ui.BaseDrawerActivity;
import com.zenvavan.glocomgo.ui.main.MainActivity;
import com.zenvavan.glocomgo.ui.settings.PasswordResetFragment;
import com.zenvavan.glocomgo.utils.AppUtils;
import com.zenvavan.glocomgo.utils.KeyGenerator2;
import com.zenvavan.glocomgo.utils.Logger;
import com.zenvavan.glocomgo.utils.PermissionUtils;
import com.zenvavan.glocomgo.utils.keystore.CredentialStore;
import com.google.gson.JsonObject;
import com.telcoswitch.callswitchcommunicator6.R;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.security.PrivateKey;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.minidns.hla.ResolverApi;
import org.minidns.hla.SrvResolverResult;
import org.minidns.record.SRV;

/**
 * Every view field below is bound in onCreateView, so the click, touch and callback handlers
 * assume that method has already run.
 */
@SuppressWarnings({"FieldCanBeLocal", "Convert2Lambda", "Convert2MethodRef"})
public class LoginFragment extends Fragment {

    public static final String TAG = LoginFragment.class.getSimpleName();

    private ScrollView scrollView;
    private EditText emailField;
    private EditText passwordField;
    private EditText serverAddressField;
    private TextView versionView;
    // Made on the first showProgressDialog call and reused after that. The login, key generation
    // and password reset flows all show and dismiss this one instance.
    ProgressDialog progressDialog;

    // A single worker thread, so DNS lookups from login and password reset run one at a time in
    // the order they were sent. It is the only place doResolveDns runs off the calling thread.
    private Executor executor = Executors.newSingleThreadExecutor();

    // Set from the host activity in onActivityCreated. Its pwConnection field is read, replaced
    // and disconnected by this fragment across login attempts.
    private LoginActivity loginActivity;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Logger.i(TAG, "onActivityCreated");

        // The cast needs the host to be a LoginActivity; any other host throws ClassCastException
        // here.
        loginActivity = (LoginActivity) getActivity();

        // versionView is already bound because onCreateView runs before onActivityCreated.
        versionView.setText(getString(R.string.version_, "6.4+build.240"));
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_login, container, false);

        scrollView = view.findViewById(R.id.fragment_login_scrollView);
        emailField = view.findViewById(R.id.fragment_login_email);
        passwordField = view.findViewById(R.id.fragment_login_password);
        serverAddressField = view.findViewById(R.id.fragment_login_serverAddress);
        versionView = view.findViewById(R.id.fragment_login_version);
        Button doneButton = view.findViewById(R.id.fragment_login_done);
        TextView forgotPasswordButton = view.findViewById(R.id.fragment_login_forgotPasswordBtn);
        ImageButton scanQrCodeButton = view.findViewById(R.id.fragment_login_scan_qr_code);

        // Each listener only forwards to a private handler below, which gets the clicked view.
        doneButton.setOnClickListener(view1 -> onLoginClick(view1));
        forgotPasswordButton.setOnClickListener(view12 -> onForgotPasswordClick(view12));
        scanQrCodeButton.setOnClickListener(view13 -> onScanQrClick(view13));

        // The handler toggles password visibility when the touch lands on the right-hand icon. It
        // returns false, so the field still handles the touch itself.
        passwordField.setOnTouchListener((view14, motionEvent) -> onPasswordTouch(view14, motionEvent));

        // The listener is never removed, so it runs on every layout pass, including the one after
        // the soft keyboard shrinks the view. Each time, it scrolls the forgot-password link back
        // into sight.
        view.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            scrollToForgotPassword(view, forgotPasswordButton);
        });

        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        Logger.i(TAG, "onRequestPermissionsResult");
        // 102 is the request code passed to requestPermissions in requestCameraPermission and
        // showCameraRationaleDialog. A denial or an empty result does nothing.
        if (requestCode == 102) {
            // Received permission result for camera permission.
            // Check if the only required permission has been granted
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                startQrCodeScan();
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Prefills the fields from stored credentials and the saved profile, so a returning user
        // can log in again without retyping.
        emailField.setText(CredentialStore.UserEmailProvider.getEmail());
        passwordField.setText(CredentialStore.UserEmailProvider.getPassword());
        serverAddressField.setText(App.getInstance().profile.getServerAddress());

        // Puts the cursor after the last character of the prefilled email.
        emailField.setSelection(emailField.length());
    }

    private boolean onPasswordTouch(View view, MotionEvent motionEvent) {
        // Only the finger lift acts. Down and move events pass through with no change.
        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            // getCompoundDrawables returns left, top, right and bottom drawables in that order, so
            // index 2 is the eye icon set in the branches below.
            int drawableRightIndex = 2;
            float x = motionEvent.getRawX();
            float rightDrawableWidth = passwordField.getCompoundDrawables()[drawableRightIndex].getBounds().width();
            // A touch counts as on the icon when its x is within the icon width plus 40 px of the
            // field's right edge. Example: right edge 1000 and a 48 px icon accept x of 952 - 40 =
            // 912 and above.
            if (x >= (passwordField.getRight() - rightDrawableWidth - 40)) { // added 40 px for touchable area
                // A null transformation means the text is shown plainly, so this branch masks it
                // and shows the visibility icon. The else branch unmasks it and shows
                // visibility_off.
                if (passwordField.getTransformationMethod() == null) {
                    passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    passwordField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_visibility_24dp, 0);
                } else {
                    passwordField.setTransformationMethod(null);
                    passwordField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_visibility_off_24dp, 0);
                }
                // Moves the cursor back to the end after the masking change, so typing continues
                // after the last character.
                passwordField.setSelection(passwordField.getText().length());
            }
        }
        // Never consumes the event, so focus, cursor placement and keyboard display still happen
        // as usual.
        return false;
    }

    private void scrollToForgotPassword(View view, TextView forgotPasswordButton) {
        scrollToKeepVisible(view, forgotPasswordButton);
    }

    // Uses the gap between the root view height and this view's height as a sign that the keyboard
    // is open. Only then does it scroll the ScrollView by the amount visibleView's bottom, plus a
    // 32 px margin, overhangs the visible area.
    private void scrollToKeepVisible(View view, View visibleView) {
        int screenHeight = view.getRootView().getHeight();

        int visibleScreenHeight = view.getHeight();

        // Example: root 2000 px and view 1200 px give 800, above the 150 threshold, so the
        // keyboard branch runs. A gap of 100 px from bars alone would skip it.
        int diffSize = screenHeight - visibleScreenHeight;

        Logger.i(TAG, "wholeScreenHeight: " + view.getRootView().getHeight());
        Logger.i(TAG, "screenHeightWithTheBottomButtons: " + view.getHeight());
        Logger.i(TAG, "differenceInHeight: " + diffSize);
        Logger.i(TAG, "forgotPasswordButtonBottom: " + visibleView.getBottom());

        final int HEIGHT_WITHOUT_KEYBOARD = 150;
        if (diffSize > HEIGHT_WITHOUT_KEYBOARD) {
            //keyboard active
            int alreadyScrolledFromTheTopBy = scrollView.getScrollY();
            Logger.i(TAG, "alreadyScrolledFromTheTopBy: " + alreadyScrolledFromTheTopBy);

            int SOME_SPACE_FOR_FUTURE = 32;
            //if there is overlap scroll down over the overlap size
            if (((visibleView.getBottom() + SOME_SPACE_FOR_FUTURE) - alreadyScrolledFromTheTopBy) > visibleScreenHeight) {
                int scrollBy = (visibleView.getBottom() + SOME_SPACE_FOR_FUTURE) - alreadyScrolledFromTheTopBy - visibleScreenHeight;
                Logger.i(TAG, "scrollBy: " + scrollBy);
                scrollView.scrollBy(0, scrollBy);
            }
        }
    }

    // Request code 1 is the one onActivityResult checks to read the scanned credentials.
    private void startQrCodeScan() {
        Intent intent = new Intent(getActivity(), QrCodeReaderActivity.class);
        startActivityForResult(intent, 1);
    }

    // Sends the auth command over the host's existing connection. The credentials come from the
    // credential store, not from the fields, so onLoginClick must save them there first. Results
    // arrive through the callback, which updates the profile or shows an error.
    private void login() {
        Logger.i(TAG, "login");

        PwCommandBody body = new PwCommandBody("auth");

        CredentialStore storage = CredentialStore.UserEmailProvider;

        String email = storage.getEmail();
        String password = storage.getPassword();

        body.getAction().addProperty("email", email);
        body.getAction().addProperty("password", password);
        body.getAction().addProperty("client_type", "glocom_android");
        body.getAction().addProperty("client_name", AppUtils.getAppVersionLabel());
        // The build number and edition go as JSON numbers, while internal_version goes as a
        // string.
        body.getAction().addProperty("client_build_number", 240);
        body.getAction().addProperty("internal_version", "7");
        body.getAction().addProperty("edition", 8);

        // With no connection nothing is sent and neither callback runs.
        if (loginActivity.pwConnection == null) return;

        loginActivity.pwConnection.createTypedRequest(body, LoginResponse.class)
                .send(new PwCommand.PwCommandCallback<LoginResponse>() {
                    @Override
                    public void onCompleted(LoginResponse result) {
                        Logger.i(TAG, "ACTION_AUTH call.enqueue onCompleted: " + result);

                        // The reply can arrive after the fragment is detached. The guard stops
                        // getString and getActivity from running on a detached fragment.
                        if (!isAdded()) return;

                        dismissProgressDialog();

                        // On success the server-issued identity fields are copied into the shared
                        // Profile. Setup is then marked complete and saved before the login
                        // activity finishes and MainActivity opens, so the next start sees a
                        // completed profile.
                        if (result.isSuccessful()) {
                            Logger.i(TAG, "Login successful");

                            Profile profile = App.getInstance().profile;
                            profile.setExtension(result.getExtension());
                            profile.setUserId(result.getChatUserId());
                            profile.setSecret(result.getSecret());
                            profile.setPbxVersion(result.getPbxwareVersion());
                            profile.setProtocolVersion(String.valueOf(result.getProtocolVersion()));
                            profile.setTenantCode(result.getTenantCode());
                            // Stores the same "7" that the request sent as internal_version.
                            profile.setPasswordProxyAuthVersion("7");

                            profile.setCompleted(true);
                            profile.setLoggedOut(false);
                            profile.saveToPreferences();
                            getActivity().finish();

                            Intent loginIntent = new Intent(getActivity(), MainActivity.class);
                            startActivity(loginIntent);
                        } else {
                            int errorCode = result.getErrorCode();
                            // Each server error code picks its own response. -11 toasts the server
                            // message. 103 only logs. 104 swaps this fragment for
                            // NewPasswordFragment in the login container. -13 and 163 show the
                            // incompatible-versions dialog. 110 shows showServerError. Any other
                            // code gets the generic connection error dialog.
                            switch (errorCode) {
                                case -11:
                                    Toast.makeText(getActivity(),
                                            getString(R.string.toast_login_failed, result.getErrorMessage()),
                                            Toast.LENGTH_SHORT)
                                            .show();
                                    break;
                                case 103:
                                    Logger.w(TAG, "waiting for login timeout to expire to try again...");
                                    break;
                                case 104:
                                    FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                                    fragmentTransaction.replace(R.id.activity_login_content, new NewPasswordFragment());
                                    fragmentTransaction.commit();
                                    break;
                                case -13:
                                case 163:
                                    BaseDrawerActivity.showIncompatibleVersionsDialog(getActivity(), result.getErrorMessage());
                                    break;
                                case 110:
                                    showServerError(result.getErrorMessage());
                                    break;
                                default:
                                    BaseDrawerActivity.showPwConnectionErrorDialog(getActivity(), result.getErrorMessage());
                                    break;
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        Logger.i(TAG, "ACTION_AUTH call.enqueue onError " + throwable);

                        if (!isAdded()) return;

                        dismissProgressDialog();
                        AppUtils.showAlertDialog(
                                getContext(),
                                getString(R.string.error),
                                throwable.getMessage());
                    }
                });
    }

    // Checks the email format, then that the password is not empty, then network access; each
    // failure returns before anything is saved. After that there are two paths: with a stored
    // public key it saves and connects at once, otherwise it generates keys first and then does
    // the same steps.
    private void onLoginClick(View view) {

        AppUtils.hideKeyboard(view.getContext());
        // The keyboard is hidden first so the error marker or toast below is not covered.
        if (!AppUtils.isValidEmail(emailField.getText().toString())) {
            emailField.setError(getString(R.string.not_valid_email_address));
            return;
        }
        if (passwordField.getText().toString().isEmpty()) {
            Toast.makeText(getContext(), getString(R.string.password_is_missing), Toast.LENGTH_SHORT).show();
            return;
        }

        if (!App.getInstance().isNetworkAvailable()) {
            Toast.makeText(getContext(), R.string.network_disconnected, Toast.LENGTH_SHORT).show();
            return;
        }

        // A non-empty public key in the profile means a key pair was made on an earlier run, so
        // generation is skipped.
        if (!TextUtils.isEmpty(App.getInstance().profile.getPublicKey())) {

            final String email = emailField.getText().toString();
            final String password = passwordField.getText().toString();
            final String serverAddress = serverAddressField.getText().toString();

            // Saved before connecting because login() reads the email and password from this store
            // when the connection opens.
            CredentialStore storage = CredentialStore.UserEmailProvider;
            storage.setEmail(email);
            storage.setPassword(password);

            Profile profile = App.getInstance().profile;
            profile.setServerAddress(serverAddress);
            profile.saveToPreferences();

            showProgressDialog(getString(R.string.logging_in));

            App.getInstance().profile.setLoggedOut(false);

            // An empty server address makes the app find the server from the email domain;
            // resolveDns then saves the address and connects. Otherwise it connects to the typed
            // address saved just above.
            if (TextUtils.isEmpty(serverAddress)) {
                resolveDns(email);
            } else {
                ensurePwConnected();
            }

            return;
        }

        // A separate non-cancelable dialog covers key generation. Both callbacks dismiss it before
        // anything else is shown.
        final ProgressDialog dialog = new ProgressDialog(getContext(), R.style.MyDialogTheme);
        dialog.setCancelable(false);
        dialog.setMessage(getString(R.string.generating_keys));
        dialog.show();

        // onKeysGenerated repeats the save-and-connect steps of the branch above. It reads the
        // fields only when keys are ready, so any edits made during generation are the ones used.
        KeyGenerator2.generateKeys(getContext(), new KeyGenerator2.KeyGenerationCallback() {

            @Override
            public void onKeysGenerated(String publicKey, @NonNull PrivateKey privateKey) {
                Logger.i(TAG, "onKeysGenerated");
                Logger.i(TAG, "publicKey: " + publicKey);

                Profile profile = App.getInstance().profile;
                profile.setPublicKey(publicKey);
                profile.saveToPreferences();

                // Only the public key goes through saveToPreferences here. The private key is
                // handed to the in-memory profile afterwards.
                App.getInstance().profile.setPrivateKey(privateKey);

                // Skips dismissing when the host is finishing, since its window may already be
                // closing.
                if (dialog != null && dialog.isShowing() && !getActivity().isFinishing()) {
                    dialog.dismiss();
                }

                final String email = emailField.getText().toString();
                final String password = passwordField.getText().toString();
                final String serverAddress = serverAddressField.getText().toString();

                CredentialStore storage = CredentialStore.UserEmailProvider;
                storage.setEmail(email);
                storage.setPassword(password);

                Profile p = App.getInstance().profile;
                p.setServerAddress(serverAddress);
                p.saveToPreferences();

                App.getInstance().profile.setLoggedOut(false);

                showProgressDialog(getString(R.string.logging_in));

                if (TextUtils.isEmpty(serverAddress)) {
                    resolveDns(email);
                } else {
                    ensurePwConnected();
                }
            }

            @Override
            public void onError(Throwable error) {
                Logger.e(TAG, "onErrorGeneratingKeys " + error);

                if (dialog != null && dialog.isShowing() && !getActivity().isFinishing()) {
                    dialog.dismiss();
                }

                // A key generation failure ends setup: the dialog's OK button finishes the host
                // activity.
                new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                        .setTitle(R.string.error_generating_keys)
                        .setMessage(getString(R.string.error_generating_keys_app_will_exit_, error.getMessage()))
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                getActivity().finish();
                            }
                        })
                        .show();
            }
        });
    }

    // Builds a new connection to the address now saved in the profile, which is typed or from DNS.
    // It is stored on the host before connect() so later calls and ensurePwConnected can reach it.
    // Only a successful connect leads to login().
    private void connectPwService() {
        loginActivity.pwConnection = new PwConnection(
                App.getInstance().profile.getServerAddress(),
                10009,
                new PwConnection.PwConnectionListener() {

                    @Override
                    public void onConnected() {
                        Logger.i(TAG, "onPwConnected");
                        // The auth request is sent only once the connection reports it is open.
                        login();
                    }

                    @Override
                    public void onConnectFailed(boolean manualDisconnect, Throwable throwable) {
                        Logger.w(TAG, "onPwDisconnected manualDisconnect=" + manualDisconnect + " " + throwable);

                        if (!isAdded()) return;

                        dismissProgressDialog();

                        // Disconnects and socket errors are reported without a dialog. Any other
                        // failure shows its message.
                        if (!(throwable instanceof PwConnection.DisconnectedException)
                                && !(throwable instanceof SocketException)) {
                            AppUtils.showAlertDialog(
                                    getContext(),
                                    getString(R.string.error),
                                    throwable.getMessage());
                        }
                    }

                    // Init messages and general messages are not used on the login screen, so both
                    // handlers are empty.
                    @Override
                    public void onInitResponse(List<JsonObject> messages) {

                    }

                    @Override
                    public void onError(Throwable error) {
                        Logger.w(TAG, "onPwConnectionError error=" + error);

                        dismissProgressDialog();

                        if (!isAdded()) return;

                        // For DisconnectedException or SocketException, only a ConnectException,
                        // which is a SocketException subtype, gets a toast and a manual-disconnect
                        // mark. The others stay silent. Any other error shows a dialog and marks
                        // the connection as manually disconnected.
                        if (error instanceof PwConnection.DisconnectedException
                                || error instanceof SocketException) {
                            if (error instanceof ConnectException) {
                                showConnectionRefused(error);
                            }
                        } else {
                            AppUtils.showAlertDialog(
                                    getContext(),
                                    getString(R.string.error),
                                    error.getMessage());

                            if (loginActivity != null && loginActivity.pwConnection != null) {
                                loginActivity.pwConnection.setManualDisconnect();
                            }
                        }
                    }
                },
                new PwConnection.MessageHandler() {
                    @Override
                    public void onMessage(Object message) {

                    }
                },
                new Handler()
        );
        loginActivity.pwConnection.connect();
    }

    // When a connection already exists, the new one is made only inside onDisconnected. The old
    // connection is fully closed before the shared field is overwritten.
    private void ensurePwConnected() {
        if (loginActivity.pwConnection != null) {
            loginActivity.pwConnection.disconnect(new PwConnection.DisconnectCallback() {
                @Override
                public void onDisconnected() {
                    connectPwService();
                }
            });
        } else {
            connectPwService();
        }
    }

    // The Handler is made here on the main thread and captured, so doResolveDns, running on the
    // executor thread, can post its outcome back to the main thread.
    private void resolveDns(String emailAddress) {
        Logger.i(TAG, "resolveDns email=" + emailAddress);

        Handler handler = new Handler();

        executor.execute(new Runnable() {
            @Override
            public void run() {
                doResolveDns(handler, emailAddress, new PwService.DnsResolveListener() {
                    @Override
                    public void onError() {
                        Logger.w(TAG, "onDnsResolutionFailed");

                        // Only the failure path checks isAdded. The resolved path saves the
                        // address and reconnects even if the fragment is detached.
                        if (!isAdded()) return;

                        dismissProgressDialog();
                        showDnsResolutionFailedDialog();
                    }

                    @Override
                    public void onResolved(String serverAddress, int port) {
                        Logger.i(TAG, "onDone serverAddress=" + serverAddress + " serverPort=" + port);

                        // Only the host name is saved. The resolved port is logged, and
                        // connectPwService passes its own fixed value.
                        Profile p = App.getInstance().profile;
                        p.setServerAddress(serverAddress);
                        p.saveToPreferences();

                        // Called after saving because connectPwService reads the server address
                        // from the profile.
                        ensurePwConnected();
                    }
                });
            }
        });
    }

    /**
     * Attempts to get the DNS Lookup result (Host, Port)
     *
     * @param emailAddress    Input field user entered.
     */
    private boolean doResolveDns(final Handler handler, final String emailAddress, final PwService.DnsResolveListener listener) {
        // Does a blocking SRV lookup and posts exactly one listener call to the given Handler:
        // onError for an unsuccessful lookup, an empty answer set, a record with no target or an
        // IOException, and onResolved otherwise. Neither caller uses the boolean return value.
        Logger.i(TAG, "doResolveDns emailAddress=" + emailAddress);

        String emailDomain = emailAddress.split("@")[1];

        // Example: domain "example.com" gives the query "_pwproxy._tcp.example.com".
        final String srvName = "_pwproxy._tcp." + emailDomain;
        Logger.d(TAG, "looking up dns: query=" + srvName);

        try {
            SrvResolverResult dnsLookupResult = ResolverApi.INSTANCE.resolveSrv(srvName);
            if (dnsLookupResult == null || !dnsLookupResult.wasSuccessful()) {
                Logger.w(TAG, "No SRV records found for specified domain");
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onError();
                    }
                });
                return false;
            }

            Set<SRV> results = dnsLookupResult.getAnswers();
            if (results == null || results.isEmpty()) {
                Logger.w(TAG, "SRV result set is empty");
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onError();
                    }
                });
                return false;
            }

            // use the record with the smallest priority value (the most preferred one)
            SRV resultRecord = null;
            for (SRV record : results) {
                // Keeps the record with the smallest priority value; on a tie the first record met
                // in set iteration wins, and weight is not considered. Example: priorities 10 and
                // 20 give the record with 10.
                if (resultRecord == null || record.priority < resultRecord.priority) {
                    resultRecord = record;
                }
            }

            // A target that renders as an empty string is treated as having no usable host.
            if (resultRecord == null || resultRecord.target == null || resultRecord.target.toString().isEmpty()) {
                Logger.w(TAG, "Problem with SRV record domain name");
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onError();
                    }
                });
                return false;
            }

            // Removes one trailing dot from the fully qualified name: "pbx.example.com." becomes
            // "pbx.example.com", so the stored address has no root dot.
            final String serverAddress = resultRecord.target.toString().replaceFirst("\\.$", "");
            final int serverPort = resultRecord.port;

            Logger.d(TAG, "DNS resolved, serverAddress=" + serverAddress + " serverPort=" + serverPort);

            // This still logs the earlier address, because the resolved one is saved only in
            // onResolved on the main thread.
            Logger.d(TAG, "serverAddress=" + App.getInstance().profile.getServerAddress());

            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onResolved(serverAddress, serverPort);
                }
            });

            return true;
        } catch (IOException e) {
            e.printStackTrace();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onError();
                }
            });
            return false;
        }
    }

    // An empty email and a badly formed email each show their own field error. Otherwise the email
    // is saved. A typed server address is saved and the reset dialog opens at once. An empty
    // address is first resolved from the email domain.
    private void onForgotPasswordClick(View view) {

        final String email = emailField.getText().toString();
        final String serverAddress = serverAddressField.getText().toString();

        // check for correct format of entered address and report error if incorrect
        if (TextUtils.isEmpty(email)) {
            emailField.setError(getString(R.string.label_field_neccessary));
        } else if (!AppUtils.isValidEmail(email)) {
            emailField.setError(getString(R.string.label_field_invalid_email_address));
        } else {
            // without a server address, look it up from the email domain
            if (serverAddress.isEmpty()) {
                CredentialStore.UserEmailProvider.setEmail(email);

                showProgressDialog(getString(R.string.please_wait));
                // The progress dialog stays up until the lookup result is handled in
                // resolveDnsForPasswordReset.
                resolveDnsForPasswordReset(email);
            } else {
                // start password reset dialog
                CredentialStore.UserEmailProvider.setEmail(email);

                Profile p = App.getInstance().profile;
                p.setServerAddress(serverAddress);
                p.saveToPreferences();

                new PasswordResetFragment().show(getChildFragmentManager(), PasswordResetFragment.TAG);
            }
        }

    }

    // Shown when no server could be found from the email. The dialog cannot be cancelled. OK
    // scrolls to the bottom and focuses the server address field so it can be filled in by hand.
    private void showDnsResolutionFailedDialog() {
        Logger.i(TAG, "showDnsResolutionFailedDialog");
        new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                .setTitle(R.string.dns_resoultion_failed)
                .setCancelable(false)
                .setMessage(R.string.couldnt_resolve_dns_using_email_address)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Posted so the scroll and focus run on a later turn of the UI thread,
                        // after the click handling finishes.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                                serverAddressField.requestFocus();
                            }
                        });
                    }
                })
                .show();
    }

    // Uses the same lookup as resolveDns, but a resolved address opens PasswordResetFragment
    // instead of connecting. Both outcomes check isAdded before touching the UI.
    private void resolveDnsForPasswordReset(String emailAddress) {
        Logger.i(TAG, "resolveDnsForPasswordReset email=" + emailAddress);

        Handler handler = new Handler();

        executor.execute(new Runnable() {
            @Override
            public void run() {
                doResolveDns(handler, emailAddress, new PwService.DnsResolveListener() {
                    @Override
                    public void onError() {
                        Logger.w(TAG, "onDnsResolutionFailed");

                        if (!isAdded()) return;

                        dismissProgressDialog();
                        showDnsResolutionFailedDialog();
                    }

                    @Override
                    public void onResolved(String serverAddress, int port) {
                        Logger.i(TAG, "onDone serverAddress=" + serverAddress + " serverPort=" + port);

                        if (!isAdded()) return;

                        dismissProgressDialog();

                        Profile p =App.getInstance().profile;
                        p.setServerAddress(serverAddress);
                        p.saveToPreferences();

                        // Shown through the child fragment manager, so the dialog belongs to this
                        // fragment.
                        new PasswordResetFragment().show(getChildFragmentManager(), PasswordResetFragment.TAG);
                    }
                });
            }
        });
    }

    // No camera gives a toast. An existing camera permission starts the scan at once. Otherwise
    // permission is requested, and onRequestPermissionsResult starts the scan if it is granted.
    private void onScanQrClick(View view) {
        if (App.getInstance().hasCamera()) {
            // Check if the Camera permission is already available.
            if (PermissionUtils.hasPermission(getContext(), Manifest.permission.CAMERA)) {
                // Camera permission has been granted, preview can be displayed
                startQrCodeScan();
            } else {
                // Camera permission is missing and must be requested.
                requestCameraPermission();
            }
        } else {
            Toast.makeText(App.getInstance(), R.string.cannot_scan_qr_code_no_camera, Toast.LENGTH_SHORT).show();
        }
    }

    private void requestCameraPermission() {
        // The rationale dialog appears when the system reports the user declined before. Its OK
        // button repeats the same request with code 102.
        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)) {
            showCameraRationaleDialog(getString(R.string.rationale_camera_, getString(R.string.app_name)));
        } else {
            // Camera permission has not been granted yet. Request it directly.
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 102);
        }
    }

    private void showCameraRationaleDialog(String rationaleDetailedMessage) {
        new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                .setTitle(R.string.permission_needed)
                .setMessage(rationaleDetailedMessage)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Camera permission has not been granted, request it directly
                        requestPermissions(new String[]{Manifest.permission.CAMERA}, 102);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        Logger.i(TAG, "onActivityResult data=" + data);
        // Request code 1 comes from startQrCodeScan. The scan must return a "RESULT" extra holding
        // a JSON object with string members email, password and server.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    String result = data.getStringExtra("RESULT");
                    try {
                        // A missing extra or a missing member throws, which the catch turns into a
                        // toast. The fields are only filled in; login waits for the user to press
                        // done.
                        JsonObject jo = App.getInstance().gson.fromJson(result, JsonObject.class);
                        String email = jo.get("email").getAsString();
                        String pw = jo.get("password").getAsString();
                        String server = jo.get("server").getAsString();
                        emailField.setText(email);
                        passwordField.setText(pw);
                        serverAddressField.setText(server);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(App.getInstance(), R.string.qr_code_not_recognized, Toast.LENGTH_SHORT).show();
                    }
                    // the code carries the password, so its content is not logged
                    Logger.i(TAG, "Barcode read");
                } else {
                    Logger.i(TAG, "No barcode captured, intent data is null");
                }
            } else {
                // A cancelled or failed scan shows the same not-recognized toast as a bad code.
                Toast.makeText(App.getInstance(), R.string.qr_code_not_recognized, Toast.LENGTH_SHORT).show();
            }
        } else {
            // Other request codes go to the default handling.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    // Used for server error code 110. The dialog cannot be cancelled and is closed only with its
    // OK button.
    public void showServerError(final String error) {
        new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                .setTitle(getString(R.string.couldnt_connect_to_server))
                .setCancelable(false)
                .setMessage(error)
                .setNeutralButton(R.string.ok, null)
                .show();
    }

    // Does nothing when there is no connection. Otherwise it toasts and marks the connection as
    // manually disconnected.
    private void showConnectionRefused(Throwable throwable) {
        if (loginActivity != null && loginActivity.pwConnection != null) {
            String alertMessage = getString(R.string.connection_refused);
            Toast.makeText(getContext(), alertMessage, Toast.LENGTH_SHORT).show();
            loginActivity.pwConnection.setManualDisconnect();
        }
    }

    // Reuses one dialog for the fragment's life. A dialog already showing is dismissed before the
    // new message is set, so a later call replaces the text rather than stacking a second dialog.
    public void showProgressDialog(String message) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getContext(), R.style.MyDialogTheme);
        }
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    public void dismissProgressDialog() {
        // Skips when there is no host or it is finishing, and also when no dialog was ever
        // created, so calling this twice or before showing is harmless.
        if (progressDialog != null && getActivity() != null && !getActivity().isFinishing()) {
            progressDialog.dismiss();
        }
    }
}
