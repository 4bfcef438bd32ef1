/*
 * Shows the callback settings: the saved callback numbers from the Room database in a list, and a
 * switch bound to the "useCallbackAlways" preference. onCreate registers on EventBus and onDestroy
 * unregisters. onViewCreated finds the views, and only afterwards does onActivityCreated start
 * LiveData observers on the number list and the count, whose callbacks reset label visibility and
 * the switch. Each branch that sees an empty profile phone number, an empty list or a count not
 * above zero writes false to "useCallbackAlways" and disables the switch, so the stored flag
 * matches the UI. Picking a number writes it into the shared Profile and passes its id to the DAO.
 */
package com.zenvavan.glocomgo.ui.settings.countryphonecallback;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.pw.model.Profile;
import com.zenvavan.glocomgo.pw.model.PwEvents;
import com.zenvavan.glocomgo.utils.AppUtils;
import com.zenvavan.glocomgo.utils.Logger;
import com.zenvavan.glocomgo.utils.PhoneInfo;
import com.telcoswitch.callswitchcommunicator6.R;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CallbackSettingsFragment extends Fragment implements CallbackNumbersAdapter.OnNumberClickListener {
    public static final String TAG = CallbackSettingsFragment.class.getSimpleName();

    private TextView callBackNotSetLabel;
    private TextView noNumbersLabel;
    private TextView addNumberText;
    private SwitchCompat forceCallbackSwitch;
    private RecyclerView numbersRecyclerView;

    /**
     * Holds a country code rather than a dialled number. loadCallbackNumber fills it from the SIM
     * or the profile; it is passed to AddPhoneNumberActivity and saved as the profile's country
     * code when a number is picked.
     */
    private String callbackNumber = "";
    /**
     * Created once with the fragment, so it survives view recreation and is reattached by
     * setupRecyclerView. Its row count also decides label and menu state in onCallbackCountChanged
     * and onCreateOptionsMenu.
     */
    private CallbackNumbersAdapter numbersPresenter = new CallbackNumbersAdapter(this);

    /**
     * Makes the switch follow the profile phone number. With none set, it shows the not-set label,
     * stores false and disables the switch; otherwise it hides the label and enables the switch.
     * It returns early when the fragment has no view.
     */
    private void updateForceCallbackState() {
        if (getView() == null) {
            return;
        }

        if (TextUtils.isEmpty(App.getInstance().profile.getPhoneNumber())) {
            callBackNotSetLabel.setVisibility(View.VISIBLE);
            App.getInstance().preferences
                    .edit()
                    .putBoolean("useCallbackAlways", false)
                    .apply();
            forceCallbackSwitch.setChecked(false);
            forceCallbackSwitch.setEnabled(false);
        } else {
            callBackNotSetLabel.setVisibility(View.GONE);
            forceCallbackSwitch.setEnabled(true);
        }
    }

    /**
     * Looks the switch up again locally and sets it from the stored flag. The click handler
     * toggles from the stored value rather than the switch's own state and writes the inverse
     * back, so the preference and the switch agree after each click: stored false, click, and the
     * switch is checked and true is stored.
     */
    private void setupForceCallbackSwitch(View view) {
        SharedPreferences preferences = App.getInstance().preferences;
        SwitchCompat forceCallbackSwitch = view.findViewById(R.id.forceCallbackSwitch);

        forceCallbackSwitch.setChecked(preferences.getBoolean("useCallbackAlways", false));

        forceCallbackSwitch.setOnClickListener(v -> {
            boolean isSellected = preferences.getBoolean("useCallbackAlways", false);
            forceCallbackSwitch.setChecked(!isSellected);
            preferences.edit().putBoolean("useCallbackAlways", !isSellected).apply();
        });
    }

    private void setupRecyclerView(View view) {
        numbersRecyclerView = view.findViewById(R.id.numbersRecyclerView);
        numbersRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        numbersRecyclerView.setAdapter(numbersPresenter);
    }

    /**
     * Called by the count observer. Above zero, it enables the switch and hides the not-set label.
     * At zero, the flag is forced off and the label shows only if the list still has rows: count 0
     * with 3 listed numbers shows it, while an empty list keeps it hidden because
     * updateViewsVisibility shows the empty-state text instead.
     */
    private void onCallbackCountChanged(Integer count) {
        if (count > 0) {
            callBackNotSetLabel.setVisibility(View.GONE);
            forceCallbackSwitch.setEnabled(true);
        } else {
            if (numbersPresenter.getItemCount() > 0) {
                callBackNotSetLabel.setVisibility(View.VISIBLE);
            } else {
                callBackNotSetLabel.setVisibility(View.GONE);
            }
            App.getInstance().preferences
                    .edit()
                    .putBoolean("useCallbackAlways", false)
                    .apply();
            forceCallbackSwitch.setChecked(false);
            forceCallbackSwitch.setEnabled(false);
        }
    }

    /**
     * Feeds each database emission to the adapter, then switches between the list and the
     * empty-state views.
     */
    private void onNumbersLoaded(List<CallbackNumber> numbers) {
        numbersPresenter.setItems(numbers);

        updateViewsVisibility(numbers.isEmpty());
    }

    private void onSelectNumberInfoClick(View v) {
        showInfoDialog(R.string.select_callback_number, R.string.selected_callback_description);
    }

    private void onForceCallbackInfoClick(View v) {
        showInfoDialog(R.string.force_callback, R.string.force_callback_description);
    }

    /**
     * Passes the country code from loadCallbackNumber to the add screen.
     */
    private void onAddNumberClick(View v) {
        startActivity(AddPhoneNumberActivity.newIntent(getContext(), callbackNumber));
    }

    /**
     * Observing with the view lifecycle owner stops delivery once the view is destroyed, so these
     * callbacks only reach views of the current layout.
     */
    private void observeCallbackCount() {
        App.getInstance()
                .roomDb
                .getCallbackPhoneNumberDao()
                .getCount()
                .observe(getViewLifecycleOwner(), this::onCallbackCountChanged);
    }

    private void observeNumbers() {
        App.getInstance()
                .roomDb
                .getCallbackPhoneNumberDao()
                .observeAll()
                .observe(getViewLifecycleOwner(), this::onNumbersLoaded);
    }

    /**
     * Guards against registering twice, which EventBus rejects with an exception.
     */
    private void registerEventBus() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * Prefers the SIM's country code. The profile's code replaces it only when the SIM value is
     * empty and the profile's is not; otherwise the SIM value stays, even if empty.
     */
    private void loadCallbackNumber() {
        callbackNumber = PhoneInfo.INSTANCE.getSimCountryCode(requireContext());
        String profileCallback = App.getInstance().profile.getCountryCode();
        if (TextUtils.isEmpty(callbackNumber) && !TextUtils.isEmpty(profileCallback)) {
            callbackNumber = profileCallback;
        }
    }

    /**
     * Tells the hosting activity whether its edit-number control should show; a host of any other
     * type is ignored.
     */
    private void notifyParentActivity(Boolean editNumberVisible) {
        FragmentActivity activity = getActivity();
        if (activity instanceof CountryAndPhoneActivity) {
            ((CountryAndPhoneActivity) activity).setEditNumberVisible(editNumberVisible);
        }
    }

    /**
     * Does nothing when the fragment has no context. The OK button only dismisses the dialog.
     */
    private void showInfoDialog(int titleResId, int messageResId) {
        Context context = getContext();
        if (context == null) {
            return;
        }

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context, R.style.AlertDialog);
        builder.setTitle(titleResId);
        builder.setMessage(messageResId);

        builder.setPositiveButton(getString(R.string.ok), (dialog, which) -> dialog.dismiss());

        builder.create().show();
    }

    /**
     * With an empty list it hides the list, shows the empty-state label and add link, hides the
     * not-set label, forces the flag off, disables the switch and hides the parent's edit control.
     * Otherwise it applies the same profile-phone rule as updateForceCallbackState, shows the
     * list, hides the empty-state views and shows the parent's edit control.
     */
    private void updateViewsVisibility(boolean hideNumbers) {
        if (hideNumbers) {
            notifyParentActivity(false);

            numbersRecyclerView.setVisibility(View.GONE);
            noNumbersLabel.setVisibility(View.VISIBLE);
            addNumberText.setVisibility(View.VISIBLE);
            callBackNotSetLabel.setVisibility(View.GONE);

            App.getInstance().preferences
                    .edit()
                    .putBoolean("useCallbackAlways", false)
                    .apply();
            forceCallbackSwitch.setChecked(false);
            forceCallbackSwitch.setEnabled(false);
        } else {
            if (TextUtils.isEmpty(App.getInstance().profile.getPhoneNumber())) {
                callBackNotSetLabel.setVisibility(View.VISIBLE);
                App.getInstance().preferences
                        .edit()
                        .putBoolean("useCallbackAlways", false)
                        .apply();
                forceCallbackSwitch.setChecked(false);
                forceCallbackSwitch.setEnabled(false);
            } else {
                callBackNotSetLabel.setVisibility(View.GONE);
                forceCallbackSwitch.setEnabled(true);
            }

            numbersRecyclerView.setVisibility(View.VISIBLE);
            noNumbersLabel.setVisibility(View.GONE);
            addNumberText.setVisibility(View.GONE);

            notifyParentActivity(true);
        }
    }

    private void unregisterEventBus() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * The view fields assigned here must exist before onActivityCreated starts the observers that
     * use them. updateForceCallbackState runs before setupForceCallbackSwitch, so with no profile
     * phone number the stored flag is already false when the switch reads it.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ImageView infoImageView1 = view.findViewById(R.id.selectCallBackNumberInfo);
        ImageView infoImageView2 = view.findViewById(R.id.forceCallbackInfo);
        callBackNotSetLabel = view.findViewById(R.id.callBackNumberNotSetLabel);
        noNumbersLabel = view.findViewById(R.id.noNumbersAddedLabel);
        addNumberText = view.findViewById(R.id.addNumberTextView);
        forceCallbackSwitch = view.findViewById(R.id.forceCallbackSwitch);

        TextView selectNumberLabel = view.findViewById(R.id.selectNumberLabel);
        TextView forceCallbackLabel = view.findViewById(R.id.forceCallbackLabel);
        selectNumberLabel.setTypeface(null, Typeface.BOLD);
        forceCallbackLabel.setTypeface(null, Typeface.BOLD);

        infoImageView1.setOnClickListener(this::onSelectNumberInfoClick);
        infoImageView2.setOnClickListener(this::onForceCallbackInfoClick);
        addNumberText.setOnClickListener(this::onAddNumberClick);

        updateForceCallbackState();
        setupForceCallbackSwitch(view);
        setupRecyclerView(view);
    }

    /**
     * Shows the info dialog, then passes the number's id to the DAO's changeAsync. It writes the
     * number as both the phone and the formatted number and saves, then sets the country code and
     * saves again. The final state update enables the switch when the picked number is non-empty.
     */
    @Override
    public void onNumberClicked(CallbackNumber number) {
        showInfoDialog(R.string.select_callback_number, R.string.on_callback_selected_info);

        App.getInstance().roomDb.getCallbackPhoneNumberDao().changeAsync(number.getId());

        Profile profile = App.getInstance().profile;
        profile.setPhoneNumber(number.getNumber());
        profile.setFormattedNumber(number.getNumber());
        profile.saveToPreferences();

        profile = App.getInstance().profile;
        profile.setCountryCode(callbackNumber);
        profile.saveToPreferences();

        updateForceCallbackState();
    }

    /**
     * Runs after onViewCreated, so the country code loads and the observers start only once the
     * view fields are assigned.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Logger.logDebug(TAG, "onActivityCreated");

        loadCallbackNumber();
        observeNumbers();
        observeCallbackCount();
    }

    /**
     * Registering here pairs with unregistering in onDestroy, so events arrive for the fragment's
     * whole life, even while its view is gone.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        registerEventBus();
        setHasOptionsMenu(true);
    }

    /**
     * Sets the parent's edit control from the adapter's current row count each time the menu is
     * built, so it matches rows already loaded.
     */
    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.menu_callback, menu);

        notifyParentActivity(numbersPresenter.getItemCount() > 0);
    }

    /**
     * A successful login posts a fresh request for the mobile phone list; MAIN mode delivers this
     * handler on the UI thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.LoginSuccessful event) {
        Logger.logDebug(TAG, "onEvent " + event.getClass().getSimpleName());

        EventBus.getDefault().post(new PwEvents.GetMobilePhones());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_callback, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        unregisterEventBus();
    }

    /**
     * Handled items still fall through: the superclass result is returned for every id.
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_item_edit_number:
                startActivity(MyPhoneNumbersActivity.companion.createIntent(getContext(), true));
                break;
            case R.id.menu_item_add_number:
                startActivity(AddPhoneNumberActivity.newIntent(requireContext(), callbackNumber));
                break;
            case R.id.menu_item_about_callback:
                showInfoDialog(R.string.callback, R.string.callback_help_description);
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Only failures produce UI, an alert carrying the event's error message; success is just
     * logged.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.SetPhoneNumbersResponse event) {
        Logger.logDebug(TAG, "onEvent " + event.getClass().getSimpleName());

        if (!event.successful) {
            String title = getContext().getString(R.string.error);
            AppUtils.showAlertDialog(getActivity(), title, event.errorMessage);
        }
    }
}
