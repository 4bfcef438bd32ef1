/*
 * Builds one settings screen inside a preference fragment, picked by the SettingsItem that
 * newInstance puts in the argument bundle. onActivityCreated caches the application, activity and
 * default shared preferences, then inflates the matching XML and wires its listeners. Many
 * checkboxes route changes through the shared onPreferenceChange, which may restart the SIP stack
 * after a delay, toggle a dialer component, remove the SIP account or post bus events. Custom
 * dialogs write DTMF delay and echo tail length straight into the app's preferences. The storage
 * screen schedules WorkManager clearing jobs, and the security screen turns biometric lock on only
 * after a prompt succeeds.
 */
package com.zenvavan.glocomgo.ui.settings;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.preference.SwitchPreference;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.events.sip.ForceTcpChangedEvent;
import com.zenvavan.glocomgo.events.sip.SipOverMobileDisabledEvent;
import com.zenvavan.glocomgo.pw.PwService;
import com.zenvavan.glocomgo.ui.settings.countryphonecallback.CountryAndPhoneActivity;
import com.zenvavan.glocomgo.ui.settings.SettingsItem;
import com.zenvavan.glocomgo.utils.Logger;
import com.zenvavan.glocomgo.workers.ClearMediaStorageWorker;
import com.telcoswitch.callswitchcommunicator6.R;

import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.pjsip.utils.PjSipException;

public class SettingsPreferenceFragment extends PreferenceFragment implements
        Preference.OnPreferenceChangeListener,
        Preference.OnPreferenceClickListener {

    /**
     * Log tag for every Logger call in this fragment.
     */
    public static final String TAG = SettingsPreferenceFragment.class.getSimpleName();

    /**
     * Passed as the Cancel listener of the country dialog; EditTextPreference is a
     * DialogPreference and so implements DialogInterface.OnClickListener.
     */
    public EditTextPreference numberPreference;

    /**
     * These three are set in onActivityCreated and stay null until then, so every screen builder
     * must run after that point.
     */
    AppCompatActivity activity;
    SharedPreferences prefs;
    App app;

    /**
     * Loads the advanced screen. The WEB_RTC_EC checkbox goes through onPreferenceChange, which
     * restarts the SIP stack. The tail length is edited through a custom dialog rather than a
     * stock editor.
     */
    private void showAdvancedPreferences() {
        addPreferencesFromResource(R.xml.preferences_advanced);

        CheckBoxPreference webRtcEcPref = (CheckBoxPreference) getPreferenceScreen().findPreference("WEB_RTC_EC");
        webRtcEcPref.setOnPreferenceChangeListener(this);

        // WebRTC EC tail length preference
        final Preference webRtcEcTailPref = getPreferenceScreen().findPreference("WEB_RTC_EC_TAIL");
        // The summary shows the stored tail in milliseconds, falling back to 30, which shows as
        // "30ms".
        webRtcEcTailPref.setSummary(App.getInstance().preferences.getInt("WEB_RTC_EC_TAIL", 30) + "ms");
        webRtcEcTailPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference arg0) {
                // The layout carries its own OK and Cancel buttons, so the dialog is built without
                // builder buttons and these views close it by hand.
                View ecView = LayoutInflater.from(getActivity()).inflate(R.layout.view_dialog_webrtc_tail, null);

                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity(), R.style.AlertDialog);
                dialog.setTitle(R.string.webrtc_tail_length);
                dialog.setView(ecView);
                // The dialog is shown before its fields are filled; the inflated view already
                // exists, so the text can still be set afterwards.
                final AlertDialog alert = dialog.create();
                alert.show();
                int wetTailVal = App.getInstance().preferences.getInt("WEB_RTC_EC_TAIL", 30);

                final EditText webRtcTail = ecView.findViewById(R.id.view_dialog_webrtc_tail);
                webRtcTail.setText(String.valueOf(wetTailVal));
                // Puts the cursor after the current value so typing appends to it.
                webRtcTail.setSelection(webRtcTail.getText().length());

                ecView.findViewById(R.id.view_dialog_webrtc_tail_cancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alert.dismiss();
                    }
                });
                ecView.findViewById(R.id.view_dialog_webrtc_tail_ok).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String valStr = webRtcTail.getText().toString();
                        // Blank or non-digit text keeps the dialog open with an error on the
                        // field; "-5" or "3.5" fail isDigitsOnly, while "40" is stored as 40 and
                        // shown as "40ms".
                        if (TextUtils.isEmpty(valStr) || !TextUtils.isDigitsOnly(valStr)) {
                            webRtcTail.setError(getString(R.string.invalid_value_for_webrtc_tail));
                        } else {
                            App.getInstance().preferences.edit().putInt("WEB_RTC_EC_TAIL", Integer.parseInt(valStr)).apply();
                            webRtcEcTailPref.setSummary(Integer.parseInt(valStr) + "ms");
                            alert.dismiss();
                        }
                    }
                });

                // Returning false reports the click as unhandled to the framework; the dialog is
                // already shown by then.
                return false;
            }
        });
    }

    /**
     * Loads the general screen: DTMF delay dialog, several checkboxes sent to onPreferenceChange,
     * callback and auto-formatting rules, links to codec and Opus activities, and removal of
     * softphone entries.
     */
    private void showGeneralPreferences() {
        addPreferencesFromResource(R.xml.preferences_general);

        // DTMF delay
        final Preference dtmfDelayPref = getPreferenceScreen().findPreference("DTMF_DELAY");
        // The stored value is a number of seconds. 0 shows the default label, 1 the one-second
        // label, and any other value goes through a format string, so 2 gives dtmf_delay_s_ filled
        // with 2.
        int dtmfDelay = App.getInstance().preferences.getInt("DTMF_DELAY", 0);
        if (dtmfDelay == 0) {
            dtmfDelayPref.setSummary(R.string.dtmf_delay_default);
        } else if (dtmfDelay == 1) {
            dtmfDelayPref.setSummary(R.string.dtmf_delay_1_s);
        } else {
            dtmfDelayPref.setSummary(getString(R.string.dtmf_delay_s_, dtmfDelay));
        }
        dtmfDelayPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                final int dtmfDelay = App.getInstance().preferences.getInt("DTMF_DELAY", 0);
                // Array index equals the stored seconds, so picking the third entry stores 2. The
                // stored value is also passed as the checked index.
                final String[] delays = {
                        getString(R.string.dtmf_delay_default),
                        getString(R.string.dtmf_delay_1_s),
                        getString(R.string.dtmf_delay_2_s),
                        getString(R.string.dtmf_delay_3_s)
                };

                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity(), R.style.AlertDialog);
                dialog.setTitle(R.string.dtmf_delay);
                dialog.setSingleChoiceItems(delays, dtmfDelay,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The choice is saved and the dialog closed on the first tap; no
                                // OK button is needed.
                                App.getInstance().preferences.edit().putInt("DTMF_DELAY", which).apply();
                                dtmfDelayPref.setSummary(delays[which]);
                                dialog.dismiss();
                            }
                        }
                );

                // Cancel only closes the dialog; the stored delay stays as it was.
                dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

                dialog.show();

                return false;
            }
        });

        // QOS_ENABLED restarts the SIP stack in onPreferenceChange. sipOverMobile drops or
        // restores registration there, PUSH_NOTIFICATIONS_ENABLED notifies sipStatus observers,
        // DIALER_INTEGRATION toggles a component, and CALL_WAITING_ENABLED is just logged and
        // accepted.
        CheckBoxPreference qosEnabledPref = (CheckBoxPreference) getPreferenceScreen().findPreference("QOS_ENABLED");
        qosEnabledPref.setOnPreferenceChangeListener(this);

        CheckBoxPreference sipOverMobilePref = (CheckBoxPreference) getPreferenceScreen().findPreference("sipOverMobile");
        sipOverMobilePref.setOnPreferenceChangeListener(this);

        CheckBoxPreference pushPref = (CheckBoxPreference) getPreferenceScreen().findPreference("PUSH_NOTIFICATIONS_ENABLED");
        pushPref.setOnPreferenceChangeListener(this);

        CheckBoxPreference callWaitingEnabledPref = (CheckBoxPreference) getPreferenceScreen().findPreference("CALL_WAITING_ENABLED");
        callWaitingEnabledPref.setOnPreferenceChangeListener(this);

        CheckBoxPreference dialerIntegrationPref = (CheckBoxPreference) getPreferenceScreen().findPreference("DIALER_INTEGRATION");
        dialerIntegrationPref.setOnPreferenceChangeListener(this);

        // Call back
        PreferenceCategory categoryPreferenceCamera = (PreferenceCategory) getPreferenceScreen().findPreference("CALLBACK");
        // On a device that is not phone-capable the callback checkbox is taken out of its
        // category. The lookup below then returns null, which is why it is null-checked.
        CheckBoxPreference useCallbackAlways = (CheckBoxPreference) getPreferenceScreen().findPreference("useCallbackAlways");
        if (!app.isPhoneCapable()) {
            categoryPreferenceCamera.removePreference(useCallbackAlways);
        }
        Preference cbImNumberPref = getPreferenceScreen().findPreference("useCallbackAlways");
        // The callback option stays visible but greyed out when the profile has no phone number.
        if (TextUtils.isEmpty(app.profile.getPhoneNumber()) && cbImNumberPref != null) {
            cbImNumberPref.setEnabled(false);
        }

        //Auto number formatting
        Preference autoNumberFormatting = getPreferenceScreen().findPreference("AUTO_NUMBER_FORMATTING");
        // Auto formatting needs a country code. With none, returning false rejects the toggle and
        // the dialog offers to open country settings. With one, the change is accepted as is.
        autoNumberFormatting.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (TextUtils.isEmpty(app.profile.getCountryCode())) {
                    showCountrySettingsDialog();
                    return false;
                } else {
                    return true;
                }
            }
        });

        Preference codecPriorityPref = getPreferenceScreen().findPreference("CODEC_PRIORITIES");
        codecPriorityPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                startActivity(new Intent(getActivity(), CodecPriorityActivity.class));
                return true;
            }
        });

        Preference opusConfig = getPreferenceScreen().findPreference("OPUS_CONFIG");
        opusConfig.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                startActivity(new Intent(getActivity(), OpusConfigActivity.class));
                return true;
            }
        });

        // Remove hidden softphone preferences
        PreferenceCategory categoryPreferenceSoftphone = (PreferenceCategory) getPreferenceScreen().findPreference("SOFTPHONE");
        // Six entries defined in the softphone XML are removed from the SOFTPHONE category, so
        // they never appear on this screen.
        Preference recordedCalls = getPreferenceScreen().findPreference("IGNORE_INCOMING_CALLS");
        categoryPreferenceSoftphone.removePreference(recordedCalls);

        Preference callStats = getPreferenceScreen().findPreference("RECORDED_CALL_STATS");
        categoryPreferenceSoftphone.removePreference(callStats);

        Preference recordCalls = getPreferenceScreen().findPreference("RECORD_CALLS");
        categoryPreferenceSoftphone.removePreference(recordCalls);

        Preference recordCallStats = getPreferenceScreen().findPreference("RECORD_CALL_STATS");
        categoryPreferenceSoftphone.removePreference(recordCallStats);

        Preference ps = getPreferenceScreen().findPreference("PROXIMITY_CONTROLS_SCREEN");
        categoryPreferenceSoftphone.removePreference(ps);

        Preference cr = getPreferenceScreen().findPreference("CALLS_DRY_RUN");
        categoryPreferenceSoftphone.removePreference(cr);
    }

    /**
     * Loads the security screen and guards the biometric switch so it can only be turned on
     * through a successful prompt.
     */
    private void showSecurityPreferences() {
        addPreferencesFromResource(R.xml.preferences_security);

        final Preference biometricPreference = getPreferenceScreen().findPreference("BIOMETRIC_AUTHENTICATION");
        biometricPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Turning off shows a toast and returns true, so false is stored. Turning on
                // always returns false here: either an error toast explains why, or the prompt
                // opens and its success callback stores true and checks the switch itself.
                boolean newValueBool = (boolean) newValue;
                boolean isBiometricEnabled = true;
                String errorMessage = null;

                if (!newValueBool) {
                    errorMessage = getString(R.string.biometric_disabled);
                } else {
                    final BiometricManager biometricManager = BiometricManager.from(activity);
                    // Capability is checked for strong biometrics only, while the prompt itself
                    // also accepts device credentials.
                    final int canAuthenticate = biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG);
                    switch (canAuthenticate) {
                        case BiometricManager.BIOMETRIC_SUCCESS:
                            // The preference is switched on by the prompt after a successful authentication
                            showBiometricPrompt();
                            isBiometricEnabled = false;
                            break;
                        case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
                            errorMessage = getString(R.string.biometric_hardware_unavailable);
                            isBiometricEnabled = false;
                            break;
                        case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
                            errorMessage = getString(R.string.biometric_not_enrolled);
                            isBiometricEnabled = false;
                            break;
                        case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
                            errorMessage = getString(R.string.biometric_no_hardware);
                            isBiometricEnabled = false;
                            break;
                        default:
                            errorMessage = getString(R.string.biometric_unable_to_turn_on);
                            isBiometricEnabled = false;
                    }
                }

                if (errorMessage != null) {
                    Toast.makeText(activity, errorMessage, Toast.LENGTH_SHORT).show();
                }

                return isBiometricEnabled;
            }
        });
    }

    /**
     * Loads the sounds screen and shows the title of the ringtone stored under "ringtoneUri",
     * defaulting to the system ringtone URI.
     */
    private void showSoundsPreferences() {
        addPreferencesFromResource(R.xml.preferences_sounds);

        Uri uri = Uri.parse(prefs.getString("ringtoneUri", RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE).toString()));
        Ringtone ringtone = RingtoneManager.getRingtone(activity, uri);
        // RingtoneManager can return null for a URI it cannot resolve; the summary is then left
        // blank.
        String ringtoneTitle = ringtone != null ? ringtone.getTitle(activity) : "";

        Logger.d(TAG, "ringtone uri: " + uri);
        RingtonePreference pref1 = (RingtonePreference) getPreferenceScreen().findPreference("ringtone");
        pref1.setSummary(ringtoneTitle);
        // Later picks go through the ringtone branch of onPreferenceChange, which updates the
        // summary and "ringtoneUri".
        pref1.setOnPreferenceChangeListener(this);
    }

    /**
     * Loads the storage screen: CLEAR_NOW asks for confirmation before a one-time clear, and
     * CLEAR_WHEN reschedules the periodic clear.
     */
    private void showStorageAndMediaPreferences() {
        addPreferencesFromResource(R.xml.preferences_storage_and_media);

        final Preference clearNowPreference = getPreferenceScreen().findPreference("CLEAR_NOW");
        clearNowPreference.setOnPreferenceClickListener(preference -> onClearNowClick(preference));

        final ListPreference clearWhenPreference = (ListPreference)getPreferenceScreen().findPreference("CLEAR_WHEN");
        clearWhenPreference.setOnPreferenceChangeListener((preference, newValue) -> onClearWhenChanged(clearWhenPreference, preference, newValue));
    }

    /**
     * Returns false after opening the confirmation dialog, so the click is reported as unhandled.
     */
    private boolean onClearNowClick(Preference clearNowPreference) {
        showClearConfirmationDialog();
        return false;
    }

    /**
     * Acts only when the choice really changes, and then sets the value itself and returns true.
     * "0" or "1" schedules clearing every 7 days, while "2" or "3" schedules it daily. Any other
     * value is stored without touching the existing job. Picking the same value returns false and
     * does nothing.
     */
    private boolean onClearWhenChanged(ListPreference clearWhenPreference, Preference preference, Object newValue) {
        final String newValStr = (String)newValue;
        final String oldValStr = clearWhenPreference.getValue();
        if (!newValStr.equals(oldValStr)) {
            clearWhenPreference.setValue(newValStr);

            if (newValStr.equals("0") || newValStr.equals("1")) {
                scheduleClearingWorker(TimeUnit.DAYS, 7);
            } else if (newValStr.equals("2") || newValStr.equals("3")) {
                scheduleClearingWorker(TimeUnit.DAYS, 1);
            }

            return true;
        }

        return false;
    }

    /**
     * Enqueues unique periodic work named "VALUE_CLEAR_WHEN" with REPLACE, so each new schedule
     * cancels the previous one rather than adding a second job. The input string tells the worker
     * it was started by this schedule.
     */
    private void scheduleClearingWorker(final TimeUnit timeUnit, final int amount) {
        Logger.log(TAG, "scheduleClearingWorker: ");
        final Data inputData = new Data.Builder()
                .putString("clearstorageuid", "VALUE_CLEAR_WHEN")
                .build();
        final Constraints workConstraints = createWorkConstraints();
        final PeriodicWorkRequest clearStorageWorkRequest = new PeriodicWorkRequest.Builder(ClearMediaStorageWorker.class, amount, timeUnit)
                .setInputData(inputData)
                .setConstraints(workConstraints)
                .addTag("CLEAR_STORAGE_PERIODIC_TAG")
                .build();
        WorkManager.getInstance(App.getInstance()).enqueueUniquePeriodicWork("VALUE_CLEAR_WHEN", ExistingPeriodicWorkPolicy.REPLACE, clearStorageWorkRequest);
    }

    /**
     * Periodic clearing runs only while charging with battery not low. From API 23, where
     * setRequiresDeviceIdle exists, it also waits until the device is idle.
     */
    private Constraints createWorkConstraints() {
        final Constraints.Builder constraintsBuilder = new Constraints.Builder();
        constraintsBuilder.setRequiresBatteryNotLow(true);
        constraintsBuilder.setRequiresCharging(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            constraintsBuilder.setRequiresDeviceIdle(true);
        }

        return constraintsBuilder.build();
    }

    /**
     * Yes starts the background check-and-clear; Cancel just closes the dialog.
     */
    private void showClearConfirmationDialog() {
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity, R.style.AlertDialog);
        dialogBuilder.setTitle(R.string.confirmation_message);
        dialogBuilder.setMessage(R.string.confirmation_delete_internal_media);
        dialogBuilder.setPositiveButton(R.string.yes, (dialog, which) -> onClearConfirmed(dialog, which));
        dialogBuilder.setNegativeButton(R.string.cancel, (dialog, which) -> {
            dialog.dismiss();
        });

        dialogBuilder.create().show();
    }

    private void onClearConfirmed(final DialogInterface dialog, int anInt) {
        clearMediaStorageInBackground();
    }

    /**
     * Shown instead of clearing when clearMediaStorage finds messages counted as still being sent.
     */
    private void showFilesBeingSentDialog() {
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity, R.style.AlertDialog);
        dialogBuilder.setTitle(R.string.files_being_sent);
        dialogBuilder.setMessage(R.string.files_not_yet_sent);
        dialogBuilder.setPositiveButton(R.string.ok, (dialog, which) -> {
           dialog.dismiss();
        });

        dialogBuilder.create().show();
    }

    /**
     * The database count must not run on the main thread, so the whole check-and-enqueue step runs
     * on the disk IO executor.
     */
    private void clearMediaStorageInBackground() {
        App.getInstance().getExecutors().getDiskIoExecutor().execute(() -> clearMediaStorage());
    }

    private void clearMediaStorage() {
        // Any count above zero cancels the clear. The warning dialog is posted back to the main
        // thread because dialogs cannot be shown from the IO thread.
        int filesBeingSentCount = App.database.getMessageDao().count();
        Logger.log(TAG, "filesBeingSent: " + filesBeingSentCount);
        if (filesBeingSentCount > 0) {
            App.getInstance().getExecutors().getMainThreadExecutor().execute(() -> showFilesBeingSentDialog());
        } else {
            // The input string marks this run as a manual clear, separate from the periodic
            // "VALUE_CLEAR_WHEN" job.
            final Data inputData = new Data.Builder()
                    .putString("clearstorageuid", "VALUE_CLEAR_NOW")
                    .build();
            final OneTimeWorkRequest clearStorageWorkRequest = new OneTimeWorkRequest.Builder(ClearMediaStorageWorker.class)
                    .setInputData(inputData)
                    .addTag("CLEAR_STORAGE_ONE_TIME_TAG")
                    .build();
            // Unique one-time work with REPLACE and no constraints, so it runs as soon as
            // WorkManager allows. A second confirmation replaces a pending run instead of queueing
            // another.
            WorkManager.getInstance(App.getInstance()).enqueueUniqueWork("VALUE_CLEAR_NOW", ExistingWorkPolicy.REPLACE, clearStorageWorkRequest);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.log(TAG, "onActivityCreated");
        app = (App) getActivity().getApplicationContext();
        activity = (AppCompatActivity) getActivity();
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);

        // The SettingsItem from newInstance picks the screen: type 0 general, 3 sounds, 8
        // advanced, 10 storage and 12 security. Any other type sets the title but loads no
        // preferences.
        final SettingsItem settingsItem = getArguments().getParcelable("EXTRA_SETTINGS_ITEM");
        activity.getSupportActionBar().setTitle(settingsItem.getTitle());
        switch (settingsItem.getType()) {
            case 0:
                showGeneralPreferences();
                break;

            case 3:
                showSoundsPreferences();
                break;

            case 8:
                showAdvancedPreferences();
                break;

            case 12:
                showSecurityPreferences();
                break;

            case 10:
                showStorageAndMediaPreferences();
                break;
        }
    }

    /**
     * Only logs the key and reports the click as handled.
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        Logger.log(TAG, "onPreferenceClick key=" + preference.getKey());

        return true;
    }

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the fragment; the delayed SIP restarts run there.
     */
    private Handler handler = new Handler();
    @Override
    public boolean onPreferenceChange(final Preference preference, Object newValue) {
        Logger.log(TAG, "onPreferenceChange " + preference.getKey() + " newValue=" + newValue.toString());

        // The framework saves a new value only after this listener returns true, so the pjsua
        // restart is delayed 500 ms to read the saved setting. getActivity can be null by then if
        // the fragment has been detached, so both it and the service are checked.
        if (preference.getKey().equals("STUN_ENABLED") || preference.getKey().equals("STUN_SERVERS")) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    SubSettingsActivity act = (SubSettingsActivity) getActivity();
                    PwService service = act != null ? act.getService() : null;
                    if (service != null) {
                        try {
                            service.restartPjsua(false);
                        } catch (PjSipException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }, 500);

        } else if (preference.getKey().equals("QOS_ENABLED") || preference.getKey().equals("WEB_RTC_EC")) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    SubSettingsActivity act = (SubSettingsActivity) getActivity();
                    PwService service = act != null ? act.getService() : null;
                    if (service != null) {
                        try {
                            service.restartPjsua(false);
                        } catch (PjSipException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }, 500);

        } else if (preference.getKey().equals("DIALER_INTEGRATION")) {
            // Enables or disables the external call intent handler activity so dialer integration
            // takes effect. DONT_KILL_APP keeps the running process alive through the change.
            boolean enabled = (Boolean) newValue;

            PackageManager pm = getActivity().getApplicationContext().getPackageManager();
            pm.setComponentEnabledSetting(
                    new ComponentName("com.telcoswitch.callswitchcommunicator6", "com.zenvavan.glocomgo.ui.phone.call.ExternalCallIntentHandlerActivity"),
                    (enabled) ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
            return true;
        } else if (preference.getKey().equals("sipOverMobile")) {
            // Switching SIP-over-mobile off while on a mobile network removes the SIP account,
            // sets the status to disabled with a message and posts SipOverMobileDisabledEvent.
            // Switching it on, or any change off mobile, calls moveToStartedState instead.
            if (app.isOnMobileNetwork() && !Boolean.parseBoolean(newValue.toString())) {
                SubSettingsActivity activity = (SubSettingsActivity)getActivity();
                PwService pwService = activity.getService();
                if (pwService != null) {
                    pwService.removeAccount();
                    App.getInstance().sipStatus.setSipStatus(false, 0, getString(R.string.sip_disabled_on_mobile));
                }

                EventBus.getDefault().post(new SipOverMobileDisabledEvent());
            } else {
                PwService.moveToStartedState(this.activity);
            }
        }

        // The new value is not passed along; listeners of ForceTcpChangedEvent only learn that the
        // setting changed.
        if (preference.getKey().equals("FORCE_TCP")) {
            EventBus.getDefault().post(new ForceTcpChangedEvent());
        }

        if (preference.getKey().equals("PUSH_NOTIFICATIONS_ENABLED")) {
            App.getInstance().sipStatus.notifyObservers();
        }

        // RingtonePreference reports an empty string when Silent is picked; that case only sets
        // the silent label. A real URI is resolved to its title and copied to "ringtoneUri" for
        // showSoundsPreferences.
        if (preference.getKey().equals("ringtone")) {
            Logger.d(TAG, "new ringtone: " + newValue.toString());

            String title;

            if (newValue.toString().isEmpty()) {
                title = getString(R.string.prefs_silent);
            } else {
                Uri uri = Uri.parse(newValue.toString());
                Ringtone r = RingtoneManager.getRingtone(this.activity, uri);
                title = r != null ? r.getTitle(this.activity) : "";
                prefs.edit().putString("ringtoneUri", uri.toString()).apply();
            }
            preference.setSummary(title);
        }

        return true;
    }

    /**
     * Runs biometric authentication with callbacks on the main thread, and stores true for
     * BIOMETRIC_AUTHENTICATION only when it succeeds.
     */
    private void showBiometricPrompt() {
        final Executor executor = ContextCompat.getMainExecutor(activity);
        final BiometricPrompt biometricPrompt = new BiometricPrompt(activity, executor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                Logger.log(TAG, "Error authenticating, errCode: " + errorCode);
                // Errors, including the user cancelling, show a toast and leave the switch off.
                Toast.makeText(activity, getString(R.string.biometric_auth_failed), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
                // A single failed match only logs; the prompt stays open for another try.
                Logger.log(TAG, "Authenticating failed");
            }

            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);

                Logger.log(TAG, "Authentication successful");

                // commit writes synchronously and returns whether the write succeeded, so the
                // switch is checked only when true was really stored. It also sets
                // App.wasInBackground.
                boolean isBiometricEnabled = prefs.edit().putBoolean("BIOMETRIC_AUTHENTICATION", true).commit();
                if (isBiometricEnabled) {
                    final SwitchPreference biometricPreference = (SwitchPreference) findPreference("BIOMETRIC_AUTHENTICATION");
                    biometricPreference.setChecked(true);
                    App.getInstance().wasInBackground = true;
                    Toast.makeText(activity, getString(R.string.biometric_successful), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(activity, getString(R.string.biometric_unable_to_turn_on), Toast.LENGTH_SHORT).show();
                }
            }
        });

        final BiometricPrompt.PromptInfo.Builder promptInfoBuilder = new BiometricPrompt.PromptInfo.Builder();
        promptInfoBuilder.setTitle(getString(R.string.biometric_unlock));
        promptInfoBuilder.setSubtitle(getString(R.string.biometric_prompt_authorization_subtitle));
        promptInfoBuilder.setConfirmationRequired(false);
        // Allowing device credentials lets the user fall back to a PIN, pattern or password
        // instead of a biometric.
        promptInfoBuilder.setDeviceCredentialAllowed(true);

        biometricPrompt.authenticate(promptInfoBuilder.build());
    }

    /**
     * Not cancelable by back press or outside tap, so the user must choose Cancel or open the
     * country and phone settings.
     */
    private void showCountrySettingsDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialog);
        builder.setCancelable(false);
        builder.setTitle(R.string.set_country);
        builder.setMessage(R.string.set_country_to_enable_auto_formatting);
        builder.setNegativeButton(R.string.cancel, numberPreference);
        builder.setPositiveButton(R.string.open_settings, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                startActivity(CountryAndPhoneActivity.newIntent(getActivity()));
            }
        });
        builder.show();
    }

    /**
     * Factory that stores the SettingsItem in the arguments; onActivityCreated reads it back under
     * the same "EXTRA_SETTINGS_ITEM" key.
     */
    public static SettingsPreferenceFragment newInstance(final SettingsItem settingsItem) {
        Bundle args = new Bundle();
        args.putParcelable("EXTRA_SETTINGS_ITEM", settingsItem);

        SettingsPreferenceFragment fragment = new SettingsPreferenceFragment();
        fragment.setArguments(args);

        return fragment;
    }
}
