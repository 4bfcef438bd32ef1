/*
 * Runs the dialpad screen, handling the call, voicemail, SMS and add-contact requests that come
 * from the Dialpad widget. While resumed, it observes serviceOne and mirrors its SIP and
 * isPwConnected flags, plus the useCallbackAlways preference, as a connection state on the
 * dialpad. The same flags decide in onCallRequested whether the user must first set a phone
 * number. SMS numbers are normalized and checked against the PBX country prefix, and an invalid
 * one opens an input dialog whose validate and onConfirm callbacks check it again. Adding a
 * contact launches an insert intent under request 1024, resolves the result on the disk executor
 * and writes it back on the main executor.
 */
package com.zenvavan.glocomgo.ui.phone;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.roomdb.SmsConversation;
import com.zenvavan.glocomgo.ui.chat.chatinfo.InputDialogFragment;
import com.zenvavan.glocomgo.ui.contacts.Contact;
import com.zenvavan.glocomgo.ui.phone.call.OngoingCallActivity;
import com.zenvavan.glocomgo.ui.phone.recent.ContactResolver;
import com.zenvavan.glocomgo.ui.phone.recent.InsertContactUtil;
import com.zenvavan.glocomgo.ui.settings.countryphonecallback.CountryAndPhoneActivity;
import com.zenvavan.glocomgo.ui.sms.SmsActivity;
import com.zenvavan.glocomgo.ui.widgets.Dialpad;
import com.zenvavan.glocomgo.utils.Logger;
import com.zenvavan.glocomgo.utils.PhoneNumbers;
import com.telcoswitch.callswitchcommunicator6.R;

import java.util.Observable;
import java.util.Observer;

public class DialerFragment extends PhoneFragment
        implements Dialpad.DialpadListener, Observer, InputDialogFragment.ConfirmListener, InputDialogFragment.InputValidator {

    static String TAG = DialerFragment.class.getSimpleName();
    private Dialpad dialpad;
    /**
     * Set when a call screen is launched, this blocks further call requests until onResume clears
     * it, so a double tap starts only one call.
     */
    private boolean ignoreCallClicks;

    private void insertContactNumber(Contact contact) {
        dialpad.setAddNumberText(contact.getName());
    }
    /**
     * Runs on the disk IO executor, started by onActivityResult. A null contact ends it quietly,
     * and the dialpad update is posted to the main thread because it touches a view.
     */
    private void resolveContact(ContactResolver resolver, Context context, Intent data) {
        Contact contact = resolver.getContact(context, data.getData());

        if (contact == null) {
            return;
        }

        App.getInstance().getAppExecutors().getMainThreadExecutor().execute(() -> insertContactNumber(contact));
    }

    /**
     * The dialog is prefilled with the normalized number. setTargetFragment links it back to this
     * fragment, which implements the dialog's confirm and validator interfaces.
     */
    private void showInvalidNumberDialog(String number) {
        androidx.fragment.app.FragmentManager fragmentManager = getParentFragmentManager();

        InputDialogFragment fragment = InputDialogFragment.newInstanceWithRequired(
                getString(R.string.sms_number_invalid),
                getString(R.string.sms_number_invalid_description, PhoneNumbers.formatCountryCode(App.getInstance().profile.getPbxCountryPrefix())),
                number, true
        );
        fragment.setInputType(InputType.TYPE_CLASS_PHONE);
        fragment.setTargetFragment(this, 300);
        fragment.show(fragmentManager, "fragment_edit_number");
    }

    /**
     * Back or a tap outside cannot dismiss this dialog. The positive button opens
     * CountryAndPhoneActivity to set the phone number, and the neutral button only closes it.
     */
    private void showMissingNumberDialog() {
        final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity(), R.style.AlertDialog);
        builder.setTitle(R.string.missing_phone_number);
        builder.setMessage(R.string.missing_phone_number_message);
        builder.setCancelable(false);
        builder.setNeutralButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.open_settings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                startActivity(new Intent(getActivity(), CountryAndPhoneActivity.class));
            }
        });
        builder.show();
    }

    /**
     * Checks run in priority order: no network, then a pw connection with always-callback, then
     * SIP, then pw alone, then the fallback. For example, with SIP and pw both connected and
     * callbackAlways false, the state is 0; with callbackAlways true it becomes 2.
     */
    private void updateCallIndicator() {

        Logger.logDebug(TAG, "updateCallIndicator");
        boolean sipRegistered = App.getInstance().serviceOne.isSipConnected();
        boolean pwRegistered = App.getInstance().serviceOne.isPwConnected();
        boolean callbackAlways = App.getInstance().preferences.getBoolean("useCallbackAlways", false);

        Logger.logInfo(TAG, "sipRegistered: " + sipRegistered);
        Logger.logInfo(TAG, "callbackAlways: " + callbackAlways);
        Logger.logInfo(TAG, "pwRegistered: " + pwRegistered);
        Logger.logInfo(TAG, "phone number empty: " + App.getInstance().profile.getPhoneNumber().isEmpty());

        if (!App.getInstance().isNetworkAvailable()) {
            dialpad.setConnectionState(1);
        } else if (pwRegistered && callbackAlways) {
            dialpad.setConnectionState(2); // Always Callback
        } else if (sipRegistered) {
            dialpad.setConnectionState(0); // SIP
        } else if (pwRegistered) {
            dialpad.setConnectionState(2); // Callback
        } else {
            dialpad.setConnectionState(1); // Unable to connect
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with addObserver in onResume, so update is not called while the fragment is
        // paused.
        App.getInstance().serviceOne.deleteObserver(this);
        Logger.logDebug(TAG, "onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.logDebug(TAG, "onResume");
        App.getInstance().serviceOne.addObserver(this);
        // Cleared here so the call button works again after returning from the call screen.
        ignoreCallClicks = false;
        updateCallIndicator();

        // Tones are read from preferences on each resume, so a change in settings applies on
        // return.
        dialpad.setTonesEnabled(App.getInstance().preferences.getBoolean("DIALPAD_TONES", false));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Logger.logDebug(TAG, "onSaveInstanceState");
    }


    @Override
    public String getTitle() {
        return App.getInstance().getBaseContext().getString(R.string.dialpad);
    }

    @Override
    public void onCallRequested(String number, boolean callback) {
        if (ignoreCallClicks) {
            // Ignore accidental
            Logger.logWarning(TAG, "Ignoring accidental call button click");
            return;
        }

        boolean sipRegistered = App.getInstance().serviceOne.isSipConnected();
        boolean pwRegistered = App.getInstance().serviceOne.isPwConnected();
        boolean callbackAlways = App.getInstance().preferences.getBoolean("useCallbackAlways", false);
        Logger.logInfo(TAG, "sipRegistered: " + sipRegistered);
        Logger.logInfo(TAG, "callbackAlways: " + callbackAlways);
        Logger.logInfo(TAG, "pwRegistered: " + pwRegistered);
        Logger.logInfo(TAG, "phone number empty: " + App.getInstance().profile.getPhoneNumber().isEmpty());
        if (!App.getInstance().isNetworkAvailable()) {
            Toast.makeText(getActivity(), getString(R.string.cant_make_call_without_network), Toast.LENGTH_SHORT).show();
        } else if (pwRegistered && (callbackAlways || !sipRegistered)) {
            if (App.getInstance().isPhoneCapable() && App.getInstance().profile.getPhoneNumber().isEmpty()) {
                showMissingNumberDialog();
            } else {
                ignoreCallClicks = true;
                final Intent intent = OngoingCallActivity.createMakeCallIntent(getActivity(), number, "", callback);
                startActivity(intent);
            }
        } else {
            ignoreCallClicks = true;
            final Intent intent = OngoingCallActivity.createMakeCallIntent(getActivity(), number, "", callback);
            startActivity(intent);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Logger.logDebug(TAG, "onStop");
    }

    @Override
    public void onVoicemailRequested() {
        Logger.logDebug(TAG, "onVoicemailButtonPressed");

        // An empty voicemail command shows a toast instead of dialing.
        if (App.getInstance().profile.getVoicemailCommand().isEmpty()) {
            Toast.makeText(getActivity(), R.string.voicemail_number_not_configured, Toast.LENGTH_SHORT).show();
        } else {
            Intent intent = OngoingCallActivity.createMakeCallIntent(getActivity(),
                     App.getInstance().profile.getVoicemailCommand(),
                    getString(R.string.voicemail), false);
            startActivity(intent);
        }
    }

    @Override
    public void onSendSmsRequested(String number) {
        Context context = getContext();
        int phoneCountryCode = App.getInstance().profile.getPbxCountryPrefix();
        // The number is normalized first and then validated for the PBX country. An invalid number
        // opens the edit dialog prefilled with the normalized value; a valid one is formatted as
        // E.164 and opened as a conversation.
        String e164number = SmsConversation.Companion.normalizeNumber(number);
        if (!PhoneNumbers.isValidNumberForCountry(e164number, phoneCountryCode)) {
            showInvalidNumberDialog(e164number);
            return;
        }

        if (context != null) {
            SmsConversation conversation = new SmsConversation(
                    PhoneNumbers.formatE164(
                            e164number, phoneCountryCode));
            SmsActivity.SmsLauncher.openConversation(getContext(), conversation);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Context context = getContext();
        // A canceled pick usually has no data, so the null check also stops cancellations. context
        // is null if the fragment has detached.
        if (context == null || data == null) return;

        // 1024 is the request code that onAddNumberRequested uses. Resolving the contact URI runs
        // off the main thread, on the disk executor.
        if (1024 == requestCode) {
            if (resultCode == Activity.RESULT_OK) {
                ContactResolver resolver = new ContactResolver();
                App.getInstance().getAppExecutors().getDiskIoExecutor().execute(() -> resolveContact(resolver, context, data));
            }
        }

    }

    @Override
    public void onAddNumberRequested(String number) {
        startActivityForResult(
            InsertContactUtil.INSTANCE.createInsertIntent(number),
            1024
        );
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logDebug(TAG, "onCreate");
        getResources().getBoolean(R.bool.landscape);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.logDebug(TAG, "onCreateView");

        View root = inflater.inflate(R.layout.fragment_dialer, container, false);
        dialpad = root.findViewById(R.id.fragment_dialer_dialpad);
        dialpad.setDialpadListener(this);
        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.logDebug(TAG, "onDestroy");
    }

    @Override
    public String validate(String inputText) {
        if (inputText == null || inputText.isEmpty()) {
            return getString(R.string.sms_validate_empty_number);
        }
        int phoneCountryCode = App.getInstance().profile.getPbxCountryPrefix();
        String e164number = SmsConversation.Companion.normalizeNumber(inputText);

        if (!e164number.matches("^\\+?[1-9]\\d{1,14}$")) {
            return getString(R.string.sms_validate_e164);
        }

        if (!PhoneNumbers.isPossibleNumberForCountry(e164number, phoneCountryCode)) {
            return getString(R.string.sms_number_corrected_invalid);
        }

        return null;
    }


    @Override
    public void onDetach() {
        super.onDetach();
        Logger.logDebug(TAG, "onDetach");
    }

    @Override
    public void update(Observable observable, final Object o) {
        Logger.logDebug(TAG, "update from " + observable.getClass().getSimpleName());
        dialpad.post(new Runnable() {
            @Override
            public void run() {
                updateCallIndicator();
            }
        });

    }

    @Override
    public void onNumberChanged(String text) {
       // No-op
    }

    @Override
    public void onConfirm(String input) {
        Context context = getContext();
        if (context == null || input == null || input.isEmpty()) return;

        String e164number = SmsConversation.Companion.normalizeNumber(input);
        int phoneCountryCode = App.getInstance().profile.getPbxCountryPrefix();

        if (!PhoneNumbers.isPossibleNumberForCountry(e164number, phoneCountryCode)) {
            Toast.makeText(context, getString(R.string.sms_number_corrected_invalid), Toast.LENGTH_LONG).show();
            return;
        }

        SmsConversation conversation = new SmsConversation(
                PhoneNumbers.formatE164(
                        e164number, phoneCountryCode));
        SmsActivity.SmsLauncher.openConversation(context, conversation);
    }
}
