/*
 * Builds the dialog shown before calling a callee, and picks one of two forms from the profile's
 * stored phone number. If a number is stored, the dialog quotes it and its Confirm button starts
 * the call through CallbackConfirmListener. If none is stored, the dialog asks the user to set one
 * up, and its button opens the settings screen through SetupCallbackListener. Callers receive a
 * builder and must create and show it themselves.
 */
package com.zenvavan.glocomgo.ui.phone.call;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.pw.model.Profile;
import com.telcoswitch.callswitchcommunicator6.R;

public final class CallbackDialogs {
    public static final CallbackDialogs instance = new CallbackDialogs();

    private CallbackDialogs() {

    }

    public final AlertDialog.Builder buildCallDialog(Context context, String calleeNumber, String calleeName) {
        Profile profile = App.getInstance().profile;
        String callbackNumber = profile.getPhoneNumber();

        // Any non-empty number, even a single character, selects the confirm dialog; an empty
        // string selects the setup prompt.
        return callbackNumber.length() > 0
                ? buildCallbackDialog(context, callbackNumber, calleeNumber, calleeName)
                : buildSetupCallbackDialog(context);
    }

    private AlertDialog.Builder buildSetupCallbackDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialog);
        builder.setTitle(R.string.callback);
        builder.setMessage(R.string.setup_callback_first);
        builder.setPositiveButton(R.string.set_callback, new SetupCallbackListener(context));
        builder.setNegativeButton(R.string.cancel, SetupCancelListener.INSTANCE);
        return builder;
    }

    private AlertDialog.Builder buildCallbackDialog(Context context, String callbackNumber, String calleeNumber, String calleeName) {
        String title = context.getString(R.string.callback);
        // The stored callback number is substituted into the message format, so the dialog names
        // the number that will be used.
        String message = context.getString(R.string.use_callback_to_make_call, callbackNumber);
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialog);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.confirm, new CallbackConfirmListener(context, calleeNumber, calleeName));
        builder.setNegativeButton(R.string.cancel, CallbackCancelListener.INSTANCE);
        return builder;
    }
}
