/*
 * Runs a transfer screen. On creation it places a second call to the callee, and it shows that
 * call's progress from call-state callbacks. Finish hands the source and new call ids to
 * replaceCall and returns RESULT_OK. Cancel, back and home re-invite the source call and hang up
 * the new one. The result defaults to RESULT_CANCELED, and the activity listens for call states
 * from onCreate until onDestroy.
 */
package com.zenvavan.glocomgo.ui.phone.call.transfer;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.pw.PwService;
import com.zenvavan.glocomgo.roomdb.Extension;
import com.zenvavan.glocomgo.utils.AppUtils;
import com.zenvavan.glocomgo.utils.GlideUtils;
import com.zenvavan.glocomgo.utils.Logger;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.telcoswitch.callswitchcommunicator6.R;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import org.pjsip.call.CallInfo;
import org.pjsip.utils.PjSipException;

public class SupervisedCallTransferActivity extends AppCompatActivity implements View.OnClickListener, PwService.CallStateListener {
    private static String TAG = SupervisedCallTransferActivity.class.getSimpleName();
    /**
     * Private extra key, so only createIntent can supply the source call id that onCreate reads
     * back.
     */
    private static String EXTRA_SOURCE_CALL_ID = "EXTRA_SOURCE_CALL_ID";

    public static String ACTION_TRANSFER_CALL = "ACTION_TRANSFER_CALL";
    public static String EXTRA_CALLEE = "EXTRA_CALLEE";
    public static String EXTRA_CALLEE_NAME = "EXTRA_CALLEE_NAME";

    private ImageView avatarView;
    private TextView nameView;
    private TextView statusView;
    private TextView extensionView;
    private View finishButton;
    private String calleeName;
    private String calleeNumber;
    /**
     * -1 stands for no call: sourceCallId keeps it when the extra is missing, and transferCallId
     * keeps it if makeCall throws in onCreate.
     */
    private int sourceCallId = -1;
    private int transferCallId = -1;

    /**
     * Builds the launch intent; onCreate reads these three extras back with the same keys.
     */
    public static Intent createIntent(Context context, int sourceCallId,
                                      String calleeNumber, String calleeName) {
        Intent intent = new Intent(context, SupervisedCallTransferActivity.class);
        intent.setAction(ACTION_TRANSFER_CALL);
        intent.putExtra(EXTRA_SOURCE_CALL_ID, sourceCallId);
        intent.putExtra(EXTRA_CALLEE, calleeNumber);
        intent.putExtra(EXTRA_CALLEE_NAME, calleeName);
        return intent;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with ViewPump so views inflated by this activity pass through the
        // app's inflation interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_supervised_call_transfer_cancel:

                // Unlike back and home, the Cancel button relies on cancelTransfer's own finish,
                // so if hangup fails the screen stays open showing the error.
                cancelTransfer();

                break;
            case R.id.activity_supervised_call_transfer_finish:
                try {
                    // replaceCall takes the source id first and the new call's id second.
                    // RESULT_OK and finish only follow a successful replace; a failure keeps the
                    // screen open behind an error alert.
                    App.getInstance().pwService.replaceCall(sourceCallId, transferCallId);
                    setResult(Activity.RESULT_OK);
                    finish();
                } catch (PjSipException e) {
                    e.printStackTrace();
                    AppUtils.showAlertDialog(this, getResources().getString(R.string.error),
                            getResources().getString(R.string.error_transferring_call) + e.getMessage());
                }

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logInfo(TAG, "onCreate");

        sourceCallId = getIntent().getIntExtra(EXTRA_SOURCE_CALL_ID, -1);
        calleeNumber = getIntent().getStringExtra(EXTRA_CALLEE);
        calleeName = getIntent().getStringExtra(EXTRA_CALLEE_NAME);

        setContentView(R.layout.activity_supervised_call_transfer);

        Toolbar toolbar = findViewById(R.id.activity_module_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        avatarView = findViewById(R.id.activity_supervised_call_transfer_avatar);
        nameView = findViewById(R.id.activity_supervised_call_transfer_name);
        statusView = findViewById(R.id.activity_supervised_call_transfer_status);
        extensionView = findViewById(R.id.activity_supervised_call_transfer_extension);

        finishButton = findViewById(R.id.activity_supervised_call_transfer_finish);
        // Finish stays hidden until the new call reports state 5 in onCallInfo, and state 6 hides
        // it again.
        finishButton.setVisibility(View.GONE);
        finishButton.setOnClickListener(this);

        findViewById(R.id.activity_supervised_call_transfer_cancel).setOnClickListener(this);

        // listeners
        if (App.getInstance().pwService != null) {
            // Paired with unregisterCallStateListener in onDestroy; both are skipped when the
            // service is null.
            App.getInstance().pwService.registerCallStateListener(this);
        }

        // A known extension supplies name, extension and avatar. It also overwrites calleeName,
        // which the decline dialog later shows.
        Extension extension = App.getInstance().extensions.get(calleeNumber);

        Logger.logDebug(TAG, "extension=" + extension);

        if (extension != null) {
            nameView.setText(extension.getName());
            extensionView.setText(extension.getExtension());
            calleeName = extension.getName();

            GlideUtils.with(this)
                    .load(AppUtils.getAvatarGlideUrl(extension.getAvatar()))
                    .placeholder(R.drawable.ic_profile)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .apply(new RequestOptions().circleCrop())
                    .into(avatarView);
        } else {
            // For an unknown number, the raw number is shown as the name, the extension is blank,
            // and calleeName keeps the intent's value.
            nameView.setText(calleeNumber);
            extensionView.setText("");
        }


        try {
            // The returned id identifies the new call, and onCallInfo ignores every other id. If
            // makeCall throws, an alert is shown and the id stays -1.
            transferCallId = App.getInstance().pwService.makeCall(calleeNumber);
        } catch (PjSipException e) {
            Logger.logWarning(TAG, "Error making call: " + e);
            e.printStackTrace();
            AppUtils.showAlertDialog(this, getResources().getString(R.string.error),
                    getResources().getString(R.string.error_making_call_) + e.getMessage());
        }

        // Set last, so leaving by any route other than Finish reports RESULT_CANCELED; Finish
        // overrides it with RESULT_OK.
        setResult(Activity.RESULT_CANCELED);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.logDebug(TAG, "onDestroy");
        if (App.getInstance().pwService != null) {
            App.getInstance().pwService.unregisterCallStateListener(this);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                cancelTransfer();
                // cancelTransfer already finishes when hangup succeeds; this finish also closes
                // the screen when hangup threw.
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Same as the home button: the transfer is cancelled before the screen closes.
        cancelTransfer();
        finish();
    }

    /**
     * Two independent steps, each with its own error alert: re-invite the source call, then hang
     * up the new call. A failed re-invite does not stop the hangup, and the screen finishes only
     * if the hangup succeeds.
     */
    private void cancelTransfer() {
        try {
            App.getInstance().pwService.reinviteCall(sourceCallId);
        } catch (PjSipException e) {
            e.printStackTrace();
            AppUtils.showAlertDialog(this, getResources().getString(R.string.error),
                    getResources().getString(R.string.error_reinviting_call) + e.getMessage());
        }
        try {
            App.getInstance().pwService.hangupCall(transferCallId);
            finish();
        } catch (PjSipException e) {
            e.printStackTrace();
            AppUtils.showAlertDialog(this, getResources().getString(R.string.error),
                    getResources().getString(R.string.error_hanging_up_call) + e.getMessage());
        }
    }

    @Override
    public void onCallInfo(final CallInfo callInfo) {
        // Updates for any other call, including the source call, are ignored, and so are those
        // after the screen closed: the transfer call ends once Finish joined it, or Cancel hung it up.
        if (callInfo.getId() != transferCallId || isFinishing()) {
            return;
        }

        Logger.logDebug(TAG, "onCallStateChanged " + callInfo);
        Logger.logDebug(TAG, "inv state: " + callInfo.getInvState());

        // Raw invite-state numbers drive the display: 0 shows calling, 1, 3 and 4 show connecting,
        // 5 shows connected and reveals Finish, and 6 ends the transfer. Any other value leaves
        // the screen as it was.
        switch (callInfo.getInvState()) {
            case 1:
                // falls through
            case 3:
                // falls through
            case 4:
                statusView.setText(R.string.connecting);
                break;
            case 0:
                statusView.setText(R.string.calling);
                break;
            case 6:

                // Hidden again so a call that ends after connecting can no longer be joined.
                finishButton.setVisibility(View.GONE);
                statusView.setText(R.string.disconnected);

                try {
                    // The source call is re-invited before the dialog. If that fails, the error
                    // alert takes the dialog's place and the screen stays open.
                    App.getInstance().pwService.reinviteCall(sourceCallId);
                } catch (PjSipException e) {
                    e.printStackTrace();
                    AppUtils.showAlertDialog(this, getResources().getString(R.string.error),
                            getResources().getString(R.string.error_reinviting_call) + e.getMessage());

                    return;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialog);
                builder.setTitle(R.string.error);
                // Formatted with calleeName and calleeNumber, so a known extension's directory
                // name appears rather than the name passed in the intent.
                builder.setMessage(getString(R.string.didnt_accept_the_call, calleeName, calleeNumber));
                builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The screen closes only when the user acknowledges, leaving the result at
                        // RESULT_CANCELED.
                        finish();
                    }
                });
                builder.show();

                break;
            case 5:
                // Only now can the user join the two calls.
                finishButton.setVisibility(View.VISIBLE);
                statusView.setText(R.string.connected);
                break;
        }
    }

}
